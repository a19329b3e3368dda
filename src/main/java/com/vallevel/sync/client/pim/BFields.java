package com.vallevel.sync.client.pim;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Utility class for managing fields and sub-fields of a PIM list.
 * In other terms, if a field corresponds to "tel" of a contacts the sub-field may be "home", "work"...
 *
 */
public class BFields implements IFields, Serializable {

    private static final long serialVersionUID = 4994501093376705463L;
    private transient Context _context;
    private static final String TAG = "BFields - ";
    private static boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
    private transient boolean _loadedSuccesfully;
    private transient boolean _hasChanged;
    private transient PIMList _pimList;
    private transient String _objectId;
    private transient boolean _oldEncoding;
    /** Attribute id stored to mark that the preferred flag is supported */
    public static final int ATTR_PREFERRED = 128;
    /** This special value is indicating that the given attribute is empty */
    public static final String EMPTY_ATTRIBUTE_NAME = "EMPTY-ATTR-NAME";
    /**
     * Keyed by field id; _fieldsByName must hold the same TField objects, as every add puts into
     * both maps.
     */
    private SparseArray<TField> _fieldsById;
    /**
     * Transient, unlike _fieldsById, so after Java deserialization this map is null and name
     * lookups are skipped or fail.
     */
    private transient HashMap<String, TField> _fieldsByName;
    
    
    static class TField {
        private TNamedId id;
        private SparseArray<TNamedId> attributesById;
        private boolean preferred;
        private boolean preferredSupported;
        private TNamedId components[];
        private boolean extended;
        //this map may also contain combined attribute names such as cell,pager
        private HashMap<String, TNamedId> attributesByName;
        private HashMap<String, ArrayList<TNamedId>> extendedAttributes;
    }
    
    private static class TNamedId {
        private int id;
        private String name;
        private boolean supported;
        
        private TNamedId(int id, String name, boolean supported) {
            this.id = id;
            this.name = name;
            this.supported = supported;
        }
    }

    /**
     * 
     * @param pimList  PIM list used for properties getting.
     * @param oldEncoding true to use the old attribute encoding
     */
    public BFields(PIMList pimList, boolean oldEncoding) {
        // The PIM list parameters are expected to be the Android Context used for file access in
        // load and save.
        _context = (Context) pimList.getParameters();
        _pimList = pimList;
        _oldEncoding = oldEncoding;
        _fieldsById = new SparseArray<TField>();
        _fieldsByName = new HashMap<String, TField>();
    }

    /**
     * Checks if load has succeeded.
     * 
     * @return true if loaded succesfully, false otherwise
     */
    public boolean isLoadSuccessfully() {
        return _loadedSuccesfully;
    }

    /**
     * Sets object Id which is then used to identify infos to save/retrieve
     * 
     * @param objectId : a String used as an identifier to save and load informations
     */
    public void setObjectId(String objectId) {
        _objectId = objectId;
    }

    /**
     * Adds field<br>
     * The field is only added when the PIM list supports it
     *
     * @param fieldId : the id of the field
     * @param fieldName : the name of the field
     * @see IPIMList supported fields
     * @return boolean : return false if the field hasn't been added (invalid or not supported), otherwise the return value is true
     */
    public boolean addField(int fieldId, String fieldName) {
        return addField(fieldId, fieldName, false);
    }

    /**
     * Adds an extended field<br> The PIM list support is not checked for extended fields
     * 
     * @param fieldId : the id of the field
     * @param fieldName : the name of the field
     * @return boolean : return false if the field hasn't been added (invalid arguments), otherwise the return value is true
     */
    public boolean addExtendedField(int fieldId, String fieldName) {
        return addField(fieldId, fieldName, true);
    }

    private boolean addField(int fieldId, String fieldName, boolean extended) {
        TField field;
        if (fieldName == null || fieldName.length() < 1 || fieldId < 0) {
            return false;
        }
        if (!extended && !_pimList.isSupportedField(fieldId)) {
            return false;
        }
        field = new TField();
        field.id = new TNamedId(fieldId, fieldName, true);
        field.preferred = false;
        field.preferredSupported = false;
        field.extended = extended;
        // Re-adding an id or name replaces the earlier field with a new one, dropping its
        // attributes, components and flags.
        _fieldsById.put(fieldId, field);
        _fieldsByName.put(fieldName, field);
        return true;
    }

    /**
     * Adds <code>attrName</code> attribute to the <code>fieldId</code>.
     *
     * @param fieldId : Id of the targeted field
     * @param attrId : Id of the <code>attrName</code>
     * @param attrName : the name of the attribute
     * @see IBContact attributes
     * @return boolean : return false if the attribute hasn't been added (invalid arguments, unknown
     * field or not supported), otherwise the return value is true
     */
    public boolean addAttributes(int fieldId, int attrId, String attrName) {
        return addAttributes(fieldId, attrId, attrName, false);
    }

    /**
     * Adds <code>attrName</code> attribute to the <code>fieldId</code>.
     *
     * @param fieldId : Id of the targeted field
     * @param attrId : Id of the <code>attrName</code>
     * @param attrName : the name of the attribute
     * @param extendedAttribute : true when the added attribute is "extended" i.e. it's not defined
     * in the IBContact constants
     * @return boolean : return false if the attribute hasn't been added (invalid arguments, unknown
     * field or not supported), otherwise the return value is true
     */
    public boolean addAttributes(int fieldId, int attrId, String attrName, boolean extendedAttribute) {
        TField field;
        TNamedId attributeNew;
        int[] supportedAttributes;
        int i;
        int attrSupported = 0;

        if (fieldId < 0 || attrId < 0 || attrName == null || attrName.length() < 1) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return false;
        }
        supportedAttributes = _pimList.getSupportedAttributes(fieldId);
        
        if(supportedAttributes != null){
            // The attribute must be one of the ids the PIM list reports for this field;
            // attrSupported starting at 0 means attrId 0 passes even when the list reports
            // nothing.
            for (i = 0; i < supportedAttributes.length; i++) {
                if (attrId == supportedAttributes[i]) {
                    attrSupported =  supportedAttributes[i];
                    break;
                }
            }
        }
        
        if (attrSupported != attrId) {
            return false;
        }
        attributeNew = new TNamedId(attrId, attrName, true);
        if (field.attributesById == null) {
            field.attributesById = new SparseArray<BFields.TNamedId>();
        }
        // The id map always gets the attribute; the name map gets it only when not extended, so
        // extended attributes cannot be found by getAttributesId.
        field.attributesById.put(Integer.valueOf(attrId), attributeNew);
        if (extendedAttribute) {
            if (field.extendedAttributes == null) {
                field.extendedAttributes = new HashMap<String, ArrayList<TNamedId>>();
            }
            ArrayList<TNamedId> extendedAttributeList = field.extendedAttributes.get(attrName);
            if (null == extendedAttributeList) {
                extendedAttributeList = new ArrayList<TNamedId>();
                field.extendedAttributes.put(attrName, extendedAttributeList);
            }
            extendedAttributeList.add(attributeNew);
        } else {
            if (field.attributesByName == null) {
                field.attributesByName = new HashMap<String, TNamedId>();
            }
            field.attributesByName.put(attrName, attributeNew);
        }
        return true;
    }

    /**
     * Adds components. e.g.:<br> Phone could be composed of "ccode", "acode", "number".<br>
     * Components are driven by the platform specifications evolutions.
     * 
     * @param fieldId : Id of the field.
     * @param components : components names e.g. for phone: "ccode", "acode", "number"
     * @return boolean : return false if no field corresponds to the Id
     */
    public boolean setComponents(int fieldId, String[] components) {
        TField field;
        int i;
        if (fieldId < 0 || components == null) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return false;
        }
        // Each component's id is its index in the given array; the persisted stream and
        // setComponentAsSupported rely on these indices.
        field.components = new TNamedId[components.length];
        for (i = 0; i < components.length; i++) {
            field.components[i] = new TNamedId(i, components[i], true);
        }
        return true;
    }

    /**
     * Defines field to be preferred
     * 
     * @param fieldId : Id of the field.
     * @param isPreferred : true if the field is preferred
     * @return boolean : return false if no field corresponds to the Id
     */
    public boolean setPreferred(int fieldId, boolean isPreferred) {
        TField field;
        if (fieldId < 0) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return false;
        }
        field.preferred = isPreferred;
        return true;
    }

    /**
     * Check if a field is preferred
     * 
     * @param fieldId : Id of the field.
     * @param attributeId : Id of the field attribute.
     * @return boolean : return false if the attribute is not preferred
     */
    public boolean hasPreferred(int fieldId, int attributeId) {
        TField field;
        if (fieldId < 0) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return false;
        }
        // True only when the field was set preferred and preferred support was declared, through
        // "PREF" or ATTR_PREFERRED in the saved data.
        return (field.preferred && field.preferredSupported);
    }
    @Override
    /**
     * Check if a field is supported
     * 
     * @param fieldId : Id of the field.
     * @param attributeId : Id of the field attribute.
     * @return boolean : return false if the attribute is not supported
     */
    public boolean isSupported(int fieldId, int attributeId) {
        TField field;
        TNamedId attr;
        if (fieldId < 0) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null || field.id == null || !field.id.supported) {
            return false;
        }
        // Attribute id 0 means "no attribute", so only the field's own support counts.
        if (attributeId == 0) {
            return true;
        }
        if (field.attributesById == null) {
            return false;
        }
        attr = field.attributesById.get(Integer.valueOf(attributeId));
        if (attr == null) {
            return false;
        }
        return attr.supported;
    }

    @Override
    /**
     * Check if a field has attributes
     *
     * @param fieldId : Id of the field.
     * @return boolean : return false if the field has not attributes
     */
    public boolean hasAttributes(int fieldId) {
        TField field;
        if (fieldId < 0) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        return field != null && field.id != null && field.id.supported && field.attributesById != null;
    }

    /**
     * Check if a field is extended.<br> Extended field mean that this field is defined
     * by the implementation. It give a way to manage specific platform implementation items.
     * 
     * @param fieldId : Id of the field.
     * @return boolean : return false if it is not extended field
     */
    public boolean isExtended(int fieldId) {
        TField field;
        if (fieldId < 0) {
            return false;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return false;
        }
        return field.extended;
    }

    @Override
    /**
     * Get a field name
     * 
     * @param fieldId : Id of the field.
     * @return String : return the name of the field, or null if the field doesn't exist
     */
    public String getFieldName(int fieldId) {
        TField field;
        if (fieldId < 0) {
            return null;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return null;
        }
        return field.id.name;
    }

    /**
     * Get a field Id
     * 
     * @param fieldName : name of the field.
     * @return int : return the Id of the field, or -1
     */
    public int getFieldId(String fieldName) {
        TField field;
        if (fieldName == null || fieldName.length() < 1) {
            return -1;
        }
        field = _fieldsByName.get(fieldName);
        if (field == null) {
            return -1;
        }
        return field.id.id;
    }

    /**
     * Get a field attribute Name
     * 
     * @param fieldId : Id of the field.
     * @param attributeId : Id of the attribute.
     * @return String : the name of the attribute, or null
     */
    public String getAttributesName(int fieldId, int attributeId) {
        TField field;
        TNamedId attr;
        if (fieldId < 0 || attributeId < 0) {
            return null;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null) {
            return null;
        }
        if (field.attributesById == null) {
            return null;
        }
        attr = field.attributesById.get(Integer.valueOf(attributeId));
        if (attr == null) {
            return null;
        }
        //the empty attribute placeholder is reported as null
        if (attr.name.equals(EMPTY_ATTRIBUTE_NAME)) {
            return null;
        }  
        return attr.name;
    }

    /**
     * Get the Id of an attribute from the name
     * 
     * @param fieldName : name of the field.
     * @param attributeName : name of the targeted attribute.
     * @return int : the attribute Id
     */
    public int getAttributesId(String fieldName, String attributeName) {
        TField field;
        TNamedId attr;
        int value = -1;
        // A null attribute name returns 0 on failure instead of -1 and is looked up as
        // EMPTY_ATTRIBUTE_NAME.
        if (attributeName == null) {
            value = 0;
        }
        if (fieldName == null || fieldName.length() < 1) {
            return value;
        }
        field = _fieldsByName.get(fieldName);
        if (field == null) {
            return value;
        }
        if (field.attributesByName == null) {
            return value;
        }
        attributeName = (attributeName == null) ? EMPTY_ATTRIBUTE_NAME : attributeName;
        attr = getAttributesByName(field, attributeName);

        if (attr == null) {
            return value;
        }
        return attr.id;
    }

    /**
     * Gets the attribute from the attribute name
     * @param field - the field object
     * @param attributeName - the name attribute
     * @return the matching attribute, or null
     */
    private TNamedId getAttributesByName(TField field, String attributeName) {
        TNamedId attr;
        
        // Combined names such as "cell,pager" are first looked up as given, then with the first
        // two parts swapped, so "pager,cell" finds the same entry; parts beyond the second are
        // ignored on the swapped lookup.
        attr = field.attributesByName.get(attributeName);            
        //a combined attribute like "cell,pager" may be registered in the reverse order
        if(attr ==null && attributeName.indexOf(',') != -1){
            String array[] = attributeName.split(",");
            StringBuilder stringBuilder = new StringBuilder(attributeName.length());
            stringBuilder.append(array[1]).append(',').append(array[0]);
            
            attr = field.attributesByName.get(stringBuilder.toString());
        }
        return attr;
    }

    /**
     * Gets the list of registered Ids.
     * 
     * @return int[] Ids
     */
    public int[] getSupportedFields() {
        ArrayList<TNamedId> fieldsIds;
        int[] fields;
        int i = 0;
        TField field;
        Iterator<TNamedId> iter;

        if (_fieldsById == null) {
            return null;
        }
        if (_fieldsById.size() <= 0) {
            return null;
        }
        fieldsIds = new ArrayList<TNamedId>();
        for (i=0; i<_fieldsById.size(); i++) {
            field = _fieldsById.valueAt(i);
            if (field != null && field.id != null && field.id.supported) {
                fieldsIds.add(field.id);
            }
        }
        if (fieldsIds.size() < 1) {
            return null;
        }
        fields = new int[fieldsIds.size()];
        i = 0;
        iter = fieldsIds.iterator();
        while(iter.hasNext()) {
            fields[i] = iter.next().id;
            i++;
        }
        return fields;
    }

    @Override
    /**
     * Gets the list of supported components.
     * @param fieldId - filed Identifier
     * @return the supported flag of each component, or null
     */
    public boolean[] getSupportedComponents(int fieldId) {
        boolean[] supportedArray;
        TField field;
        int i = 0;
        if (fieldId < 0) {
            return null;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null || field.components == null || field.components.length < 1) {
            return null;
        }
        supportedArray = new boolean[field.components.length];

        while (i < field.components.length) {
            if (field.components[i] != null) {
                supportedArray[i] = field.components[i].supported;
            }
            i++;
        }
        return supportedArray;
    }

    /**
     * Gets the list of supported components.
     * 
     * @param fieldId : the field Id to look for
     * @return String[] : the components name
     */
    public String[] getSupportedComponentsName(int fieldId) {
        String[] componentsArray = null;
        TField field;
        int i = 0;
        int ii = 0;
        int cpt = 0;
        if (fieldId < 0) {
            return null;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        if (field == null || field.components == null || field.components.length < 1) {
            return null;
        }
        
        while (i < field.components.length) {
            if (field.components[i] != null && field.components[i].supported) {
                cpt++;
            }
            i++;
        }
        if (cpt == 0) {
            return null;
        }
        componentsArray = new String[cpt];
        i = 0;
        while (i < field.components.length) {
            if (field.components[i] != null && field.components[i].supported) {
                componentsArray[ii] = field.components[i].name;
                ii++;
            }
            i++;
        }
        
        return componentsArray;
    }

    /**
     * Gets the registered fields name. This is mainly to get all fields that may be supported and
     * to let application to display their list And allow customers to select which of them will be
     * treated.
     * 
     * @return String[] : return all field names
     */
    public String[] getFieldsList() {
        ArrayList<String> fieldNames;
        String[] fields;
        TField field;
        Iterator<TField> iter;

        if (_fieldsByName == null) {
            return null;
        }
        iter = _fieldsByName.values().iterator();
        if (iter == null) {
            return null;
        }
        fieldNames = new ArrayList<String>();
        while (iter.hasNext()) {
            field = iter.next();
            if (field != null && field.id != null && field.id.name != null) {
                // Fields are listed whether or not they are marked supported; non-extended ones
                // must still be supported by the PIM list.
                if (field.extended || _pimList.isSupportedField(field.id.id)) {
                    fieldNames.add(field.id.name);
                }
            }
        }
        if (fieldNames.size() < 1) {
            return null;
        }
        fields = new String[fieldNames.size()];
        fieldNames.toArray(fields);
        return fields;
    }

    /**
     * Gets the attributes list of a field. For instance for url one wants to get "blog", "login"
     * and "url".
     * 
     * @param fieldName - the field name that one looks for
     * @return String[] : all the attribute names corresponding to the field
     */
    public String[] getAttributesList(String fieldName) {
        ArrayList<String> attrNames = null;
        String[] fields = null;
        TField field;
        TNamedId attr;
        int i;
        int mask = 0;
        int[] supportedAttributes;
        Iterator<TNamedId> iter;

        // Throws NullPointerException when fieldName is not registered.
        field = _fieldsByName.get(fieldName);
        if(field.attributesByName == null){
            return null;
        }
        iter = field.attributesByName.values().iterator();
        if (iter == null) {
            return null;
        }

        // To compute the mask one build an bitwise OR of all constants
        supportedAttributes = _pimList.getSupportedAttributes(field.id.id);
        
        if(supportedAttributes != null && supportedAttributes.length >= 1){
            for (i = 0; i < supportedAttributes.length; i++) {
                mask |= supportedAttributes[i];
            }
        }else{ //field does not support attributes
            return null;
        }

        attrNames = new ArrayList<String>();
        while (iter.hasNext()) {
            attr = iter.next();
            if (attr != null && attr.name != null) {
                if (!attr.name.equals(BFields.EMPTY_ATTRIBUTE_NAME)) {
                    //If confirms to constants (part of the mask) added to the list
                    if ((attr.id & mask) == attr.id) {
                        attrNames.add(attr.name);
                    }
                }

            }
        }

        // If the PREF is supported by the field one add it to the list
        if(field.preferred){
            attrNames.add("PREF");
        }
            
        if (attrNames.size() < 1) {
            return null;
        }
        fields = new String[attrNames.size()];
        attrNames.toArray(fields);
        return fields;
    }

    /**
     * Gets the components list of a field.
     * e.g. check phone number component list of any.phone
     * @param fieldName - the filed name
     * @return component list
     */
    public String[] getComponentsList(String fieldName) {
        ArrayList<String> componentNames;
        String[] components = null;
        TField field;
        int i = 0;

        // Throws NullPointerException when fieldName is not registered.
        field = _fieldsByName.get(fieldName);
        if (field.components == null && !field.preferred) {
            return null;
        }
        componentNames = new ArrayList<String>();
        
        if(field.preferred) {
            componentNames.add("PREF");
        }
        
        if(field.components != null){
            while (i < field.components.length) {
                if (field.components[i] != null && field.components[i].name != null) {
                    // Components are filtered by the PIM list's current support, not by their
                    // stored supported flags.
                    if (_pimList.isSupportedArrayElement(field.id.id, field.components[i].id)) {
                        componentNames.add(field.components[i].name);
                    }
                }
                i++;
            }
        }
        if (componentNames.size() < 1) {
            return null;
        }
        components = new String[componentNames.size()];
        componentNames.toArray(components);
        return components;
    }

    /**
     * Removes all entry from supported items.
     */
    public void resetSupported() {
        int i = 0;
        int ii = 0;
        TField field;
        TNamedId attr;

        if (_fieldsById == null) {
            return;
        }
        if (_fieldsById.size() < 1) {
            return;
        }
        while (i < _fieldsById.size()) {
            field = _fieldsById.valueAt(i);
            if (field != null) {
                // reset attributes supported
                if (field.id != null) {
                    field.id.supported = false;
                    field.preferredSupported = false;
                }
                if (field.attributesById != null && field.attributesById.size() > 0) {
                    ii = 0;
                    while (ii < field.attributesById.size()) {
                        attr = field.attributesById.valueAt(ii);
                        // The empty-attribute placeholder keeps its supported flag, so it stays
                        // valid across resets and loads.
                        if (attr != null && !attr.name.equals(EMPTY_ATTRIBUTE_NAME)) {
                            attr.supported = false;
                        }
                        ii++;
                    }
                }
                // reset components supported
                if (field.components != null) {
                    ii = 0;
                    //components are kept when the old encoding is used
                    if (!_oldEncoding) {
                        while (ii < field.components.length) {
                            if (field.components[ii] != null) {
                                field.components[ii].supported = false;
                            }
                            ii++;
                        }
                    }
                }
            }
            i++;
        }
        setHasChanged(true);
    }

    /**
     * Defines the supported field
     * 
     * @param fieldName : name of the field
     */
    public void setSupportedField(String fieldName) {
        TField field;

        if (_fieldsByName == null) {
            return;
        }
        field = _fieldsByName.get(fieldName);
        if (field != null) {
            if (field.id != null) {
                field.id.supported = true;
            }
        }
    }

    /**
     * Defines the supported attributes for a field
     * 
     * @param fieldName : name of the field
     * @param fields : new supported attributes
     */
    public void setSupportedAttributes(String fieldName, String[] fields) {
        TField field;
        TNamedId attr;
        int i = 0;

        if (_fieldsByName == null) {
            return;
        }
        field = _fieldsByName.get(fieldName);
        if (field == null) {
            return;
        }
        if (field.attributesByName == null && field.extendedAttributes == null) {
            return;
        }
        while (i < fields.length) {
            String attribute = fields[i];

            // Without the old encoding, plain TEL types are mapped to the combined names they are
            // registered under, e.g. "HOME" becomes "HOME,VOICE" and "CELL" becomes
            // "X-UNTYPED,CELL".
            if (!_oldEncoding && fieldName.equalsIgnoreCase("TEL")) {
                if (attribute.equalsIgnoreCase("HOME")) {
                    attribute = "HOME,VOICE";

                } else if (attribute.equalsIgnoreCase("WORK")) {
                    attribute = "WORK,VOICE";
                } else if (attribute.equalsIgnoreCase("CELL")) {
                    attribute = "X-UNTYPED,CELL";
                }

            }
            attr = (field.attributesByName != null) ? getAttributesByName(field, attribute) : null;
            if(attr != null) {
                attr.supported = true;
            } else {
                // PREF is not a registered attribute, it marks the preferred support
                if(attribute.equalsIgnoreCase("PREF")) {
                    field.preferredSupported = true;
                }
            }
            // Extended attributes are kept in a list per name, because several attribute ids may
            // share a name; every entry under the name is marked supported.
            if (field.extendedAttributes != null) {
                ArrayList<TNamedId> list = field.extendedAttributes.get(attribute);
                if (list != null) {
                    Iterator<TNamedId> it = list.iterator();
                    while (it.hasNext()) {
                        TNamedId element = it.next();
                        element.supported = true;
                    }
                }
            }
            i++;
        }
    }

    /**
     * Defines the supported components for a field
     * 
     * @param fieldName : name of the field
     * @param components : new supported components
     */
    public void setSupportedComponents(String fieldName, String[] components) {
        TField field;
        int i = 0;
        int ii = 0;

        if (_fieldsByName == null) {
            return;
        }
        field = _fieldsByName.get(fieldName);
        if (field == null) {
            return;
        }
        if (field.components == null) {
            return;
        }
        while (i < field.components.length) {
            ii = 0;
            // Names are compared exactly, case-sensitively; components not listed keep their
            // current flag.
            while (ii < components.length) {
                if (field.components[i] != null && field.components[i].name != null) {
                    if (field.components[i].name.equals(components[ii])) {
                        field.components[i].supported = true;
                        break;
                    }
                }
                ii++;
            }
            i++;
        }
    }


    /**
     * Set the component flag as supported.
     * 
     * @param fieldId : Id of the field.
     * @param componentIndex : component index
     * @param isSupported : true if the component is supported
     */
    public void setComponentAsSupported(int fieldId, int componentIndex, boolean isSupported) {
        TField field;
        if (_fieldsById == null) {
            return;
        }
        field = _fieldsById.get(Integer.valueOf(fieldId));
        // Only the upper bound is checked; a negative index, or a null entry, throws.
        if (field == null || field.components == null || field.components.length <= componentIndex) { return; }
        field.components[componentIndex].supported = isSupported;
    }

    /**
     * Gets the object Id.
     * 
     * @return String - the identifier used to save the object in the settings
     */
    public String getObjectId() {
        return _objectId;
    }

    /**
     * Gets the basic informations from an input stream.
     * 
     * @param dis : stream used to retrieve the informations
     * @throws IOException : thrown when an error occurs while reading the data from the Stream
     */
    private void readInfosFromInputStream(DataInputStream dis) throws IOException {
        TField field;
        TNamedId attr;
        int id;
        boolean processed = false;
        boolean foundField = false;
        try {
            if (_fieldsById == null) {
                setLoadedSuccesfully(false);
                return;
            }
            // All supported flags are cleared first, so after loading only what the stream names
            // is marked supported; this also sets the changed flag, so a later save rewrites the
            // file.
            resetSupported();
            // BEGIN = FIELD ==> ATTRIBUTES ==> COMPONENTS ==> FIELD
            while (dis.available() > 3) {
                id = dis.readInt();
                field = _fieldsById.get(Integer.valueOf(id));

                if (field != null && field.id != null) {
                    foundField = true;
                } else {
                    foundField = false;
                }
                if (foundField) {
                    field.id.supported = true;
                    processed = true;
                }
                // Attribute ids for the current field follow until a -1 marker; ids of an unknown
                // field are still consumed so the stream stays aligned with the next record.
                while (dis.available() > 3) {
                    id = dis.readInt();
                    if (id == -1) {
                        break;
                    }
                    if (!foundField || field.attributesById == null) {
                        continue;
                    }
                    attr = field.attributesById.get(Integer.valueOf(id));
                    if (attr == null) {

                        // ATTR_PREFERRED is not stored in attributesById, so an unknown id equal
                        // to it restores preferredSupported instead of being dropped.
                        if (id == ATTR_PREFERRED) {
                            field.preferredSupported = true;
                        }

                        continue;
                    }
                    attr.supported = true;
                }
                // Component ids follow the attributes up to a second -1 marker; they are matched
                // against each component's id, which is its index from setComponents.
                while (dis.available() > 3) {
                    id = dis.readInt();
                    if (id == -1) {
                        break;
                    }
                    if (!foundField || field.components == null) {
                        continue;
                    }
                    for (int i = 0; i < field.components.length; i++) {
                        if(field.components[i] != null && field.components[i].id == id) {
                            field.components[i].supported = true;
                        }
                    }
                }
            }
            // Loading nothing that matches a registered field counts as a failed load, but load()
            // sets the success flag to true again right after this returns.
            if (!processed) {
                setLoadedSuccesfully(false);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Writes the basic informations to an output stream.
     * 
     * @param dos : stream to "write" in.
     * @throws IOException IOException thrown when an error occurs while writing to the Stream
     */
    private void writeInfosToOutputStream(DataOutputStream dos) throws IOException {
        TField field;
        TNamedId attr;
        int i;
        if (_fieldsById == null) { return; }

        if (_fieldsById.size() <= 0) { return; }
        try {
            // BEGIN = FIELD ==> ATTRIBUTES ==> COMPONENTS ==> FIELD
            for (i = 0; i < _fieldsById.size(); i++) {
                field = _fieldsById.valueAt(i);
                if (field != null && field.id != null && field.id.supported) {
                    dos.writeInt(field.id.id);
                    if (field.attributesById != null) {
                        for (int ii = 0; ii < field.attributesById.size(); ii++) {
                            attr = field.attributesById.valueAt(ii);
                            if (attr != null && attr.supported) {
                                dos.writeInt(attr.id);
                            }
                        }
                    }
                    // Preferred is written only when both set and supported, matching
                    // hasPreferred; it is read back only into preferredSupported, because
                    // preferred is not part of the stream.
                    if (field.preferred && field.preferredSupported) {
                        dos.writeInt(ATTR_PREFERRED);
                    }
                    dos.writeInt(-1);
                    if (field.components != null) {
                              for (int ii = 0; ii < field.components.length; ii++) {
                          if (field.components[ii] == null || field.components[ii].supported==false) {
                              continue;
                                            }
                                  dos.writeInt(field.components[ii].id);
                    }
                    }
                    dos.writeInt(-1);
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Loads base informations from memory
     */
    public void load() {
        DataInputStream dis = null;
        FileInputStream bais = null;
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SYNC - load infos for " + getObjectId());
        }
        try {
            bais = _context.openFileInput(getObjectId());
            if (bais != null) {
                dis = new DataInputStream(bais);
                readInfosFromInputStream(dis);
                bais.close();
                bais = null;
            } else {
                if(CoreConfig.DEBUG) {
                    Log.d(CoreConfig.TAG_APP, "SYNC - No record found for recordStore " + getObjectId());
                }
            }
            // A missing stream still counts as a successful load; failure is reported only when
            // opening or reading throws.
            setLoadedSuccesfully(true);
        } catch (Exception ex) {
            Log.w(CoreConfig.TAG_APP ,"SYNC - Can not get infos for " + this.getClass().getName() + ":" + ex.getMessage());
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, "SYNC - RecordStoreException => deleteSettings()  " + getObjectId());
            }
            setLoadedSuccesfully(false);
        }finally{
            if(dis != null){
                try {
                    dis.close();
                } catch (IOException e) {
                    Log.e(CoreConfig.TAG_APP, "SYNC - IOException: can not close inpuStream");
                }
            }
        }
    }
    /**
     * Saves modifications to memory.
     */
    public void save() {
      DataOutputStream dos = null;
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, "SYNC - save() " + getObjectId());
      }
      // Nothing is written unless resetSupported has run since the last successful save; the
      // setSupported* methods do not mark the data as changed.
      if (!hasChanged()) {
        if (LOCAL_DEBUG) {
          Log.d(CoreConfig.TAG_APP, "SYNC - No need to save infos " + getObjectId()
              + ", they haven't changed");
        }
        return;
      }
      FileOutputStream bais = null;
      try {
        bais = _context.openFileOutput(getObjectId(), Context.MODE_PRIVATE);
        dos = new DataOutputStream(bais);
        writeInfosToOutputStream(dos);
        if (LOCAL_DEBUG) {
          Log.d(CoreConfig.TAG_APP, "SYNC - Infos saved");
        }
        // The changed flag is cleared only after a complete write; on an exception it stays set,
        // so the next save tries again.
        setHasChanged(false);
      } catch (Exception ex) {
        Log.e(CoreConfig.TAG_APP, "SYNC - Can not save " + getObjectId() + ":" + ex.getMessage(), ex);
      }finally{
          if(bais != null){
              try {
                  bais.close();
              } catch (IOException e) {
                  Log.e(CoreConfig.TAG_APP, "SYNC - IOException: can not close ByteArrayOutputStream ", e);
              }
          }
          if(dos != null){
              try {
                dos.close();
            } catch (IOException e) {
                Log.e(CoreConfig.TAG_APP, "SYNC - IOException: can not close DataOutputStream ", e);
            } 
          }
      }
    }

    /**
     * Sets a flag to indicate if data was successfully or not from the memory
     * @param loadedSuccesfully
     */
    private void setLoadedSuccesfully(boolean loadedSuccesfully) {
        _loadedSuccesfully = loadedSuccesfully;
    }

    /**
     * Checks if the data was changed or not
     *
     * @return - true if the data has changed, false otherwise
     */
    private boolean hasChanged() {
        return _hasChanged;
    }

    /**
     * Sets a flag to indicate that the data was changed
     * @param hasChanged setter value
     */
    private void setHasChanged(boolean hasChanged) {
        _hasChanged = hasChanged;
    }

}
