package com.bridato.lcc;

import com.bridato.serialization.PropertyInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A data model object: named properties with metadata (type, and whether each is written as an
 * XML attribute, child element or element text), in one namespace. Subclasses declare their
 * properties; values set under undeclared names are kept as other attributes, and XML the reader
 * could not map is kept as skipped XML. Setting a declared Vector property adds one element.
 */
public class LCCObject {

    private final String _namespace;
    private final Vector _declared = new Vector();
    private final Hashtable _values = new Hashtable();
    private final Hashtable _otherAttributes = new Hashtable();
    private final Vector _skippedXml = new Vector();

    public LCCObject() {
        this(null);
    }

    protected LCCObject(String namespace) {
        _namespace = namespace;
    }

    /**
     * Declares a property. Vector properties name the type of their elements.
     */
    protected void addProperty(String name, String type, String elementType, int flags) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.namespace = _namespace;
        info.type = type;
        info.elementType = elementType;
        info.flags = flags;
        _declared.addElement(info);
        if (PropertyInfo.VECTOR_CLASS.equals(type)) {
            _values.put(name, new Vector());
        }
    }

    protected void addProperty(String name, String type, int flags) {
        addProperty(name, type, null, flags);
    }

    public String getNamespace() {
        return _namespace;
    }

    /**
     * The simple class name; the serializer derives the XML tag from it.
     */
    public String getClassName() {
        return getClass().getSimpleName();
    }

    /**
     * Names of the declared properties, in declaration order.
     */
    public String[] getNames() {
        String[] names = new String[_declared.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((PropertyInfo) _declared.elementAt(i)).name;
        }
        return names;
    }

    private PropertyInfo find(String name) {
        for (Enumeration e = _declared.elements(); e.hasMoreElements();) {
            PropertyInfo info = (PropertyInfo) e.nextElement();
            if (info.name.equals(name)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Copies the metadata of the named property into info. For an undeclared name the type
     * becomes null and the rest of info is left as it is.
     */
    public void getPropertyInfo(String name, PropertyInfo info) {
        PropertyInfo declared = find(name);
        if (declared == null) {
            info.type = null;
            return;
        }
        info.name = declared.name;
        info.namespace = declared.namespace;
        info.type = declared.type;
        info.elementType = declared.elementType;
        info.flags = declared.flags;
    }

    public Object getProperty(String name) {
        if (find(name) != null) {
            return _values.get(name);
        }
        return _otherAttributes.get(name);
    }

    public void setProperty(String name, Object value) {
        PropertyInfo declared = find(name);
        Hashtable target = declared == null ? _otherAttributes : _values;
        if (declared != null && PropertyInfo.VECTOR_CLASS.equals(declared.type) && !(value instanceof Vector)) {
            if (value != null) {
                ((Vector) _values.get(name)).addElement(value);
            }
        } else if (value == null) {
            target.remove(name);
        } else {
            target.put(name, value);
        }
    }

    /**
     * Values set under undeclared names.
     */
    public Hashtable getOtherAttributes() {
        return _otherAttributes;
    }

    public void addSkippedXml(String xml) {
        _skippedXml.addElement(xml);
    }

    public Vector getSkippedXml() {
        return _skippedXml;
    }
}
