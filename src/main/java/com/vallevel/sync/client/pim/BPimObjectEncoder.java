/*
 * Maps between a PIM item and the VObject encoder base class. Getters read values from _pimItem,
 * and setters write decoded values back into it. Field ids of 5000 and above are routed to
 * _ListIAdditionalPIM whenever it is set. encode(PIMItem) and decode(...) store the item before
 * delegating to the base encode/decode, so the getters and setters only see an item during those
 * calls. The CLASS field is translated between its text values and the integers this encoder was
 * built with. Fields that cannot be decoded are collected in a list that the caller supplies.
 */
package com.vallevel.sync.client.pim;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TUnsupportedField;
import com.vallevel.sync.client.pim.api.FieldFullException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.BUtils;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base encoder for VObjects backed by a PIM item.
 */
public abstract class BPimObjectEncoder extends BVObjectEncoder {
	
	/**
	 * Set by encode and decode. Getters return null, 0 or false-like defaults while it is unset,
	 * but the setters dereference it directly, so it must be set before decoding.
	 */
	protected PIMItem 				_pimItem	= null;
	protected PIMList				_pimList	= null;
	/**
	 * When non-null, every accessor that checks field >= 5000 sends such ids here instead of to
	 * the item or list.
	 */
	protected ListIAdditionalPIM	_ListIAdditionalPIM = null;
	
	private static boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	
    /**
     * Text forms of the CLASS field, matched case-insensitively after trimming in setClassField
     * and returned by getClassField.
     */
    private static final String CLASS_PRIVATE		= "PRIVATE";
    private static final String CLASS_PUBLIC		= "PUBLIC";
    private static final String CLASS_CONFIDENTIAL	= "CONFIDENTIAL";
	
    // Collects the fields and attributes that could not be decoded.
    protected List<TUnsupportedField> _listOfUnsupportedFieldAttribute;

	
    /**
     * Used as the object id of the lazily built field table in getFields.
     */
    protected abstract String getDbId();

    /**
     * Passed to DeviceFactory so it can fill the field table for this kind of item.
     */
    protected abstract int getItemType();

    // Index of the CLASS field and the values it maps to
    protected int _classIndex = -1;
    /**
     * Integers stored in the CLASS field for each text value. With the defaults of -1, no stored
     * value matches.
     */
    protected int _classPrivateIndex = -1;
    protected int _classPublicIndex = -1;
    protected int _classConfidentialIndex = -1;
    
	/**
	 * classIndex serves two roles: get compares it with the parameter offset, while setInt
	 * compares it with the field id.
	 */
	public BPimObjectEncoder(PIMList pimList, String objectName, String charset, int classIndex, int classPrivateIndex, int classPublicIndex, int classConfidentialIndex, Map<String, String> defaultValues){
		super(objectName, charset, defaultValues);
		_pimList = pimList;
		this._classIndex				= classIndex;
		this._classPrivateIndex			= classPrivateIndex;
		this._classPublicIndex			= classPublicIndex;
		this._classConfidentialIndex	= classConfidentialIndex;
	}
	
	/**
	 * Only the CLASS offset is answered here, as text from getClassField. Every other offset goes
	 * to the base lookup.
	 */
	protected String get(int name, int paramOffset, int index) throws SyncException{
		if (paramOffset == _classIndex){
			return this.getClassField(index);
		}
		else {
			return super.get(name, paramOffset, index);
		}
	}
	
	/**
	 * The table is built once and cached in _fields. The device fields are added first, then the
	 * additional list's fields, so later calls reuse the same instance.
	 */
	public BFields getFields() {
		if (_fields == null){
			_fields = new BFields(_pimList, _oldEncoding);
			_fields.setObjectId(this.getDbId());
			DeviceFactory.getInstance().getFields(_pimList, 
					_fields, getItemType());
			if (_ListIAdditionalPIM != null){
				_ListIAdditionalPIM.getFields(_fields);
			}
		}
    	return _fields;
	}	
	
	/**
	 * Returns the filled fields of the item, followed by the filled
	 * fields of the additional PIM list if any.
	 */
    protected int[] getFilledFields() {
    	// With no item there is nothing to report, so callers get null rather than an empty array.
    	if (_pimItem == null)
    		return null;
    	int itemFields[] = _pimItem.getFields();
		if (_ListIAdditionalPIM != null) {
			int addFieldsLen = _ListIAdditionalPIM.supportedFieldsCount();
			if (addFieldsLen > 0) {
				// Sized for the case where every supported additional field is filled.
				int tmpFields[] = new int[itemFields.length + addFieldsLen];
				System.arraycopy(itemFields, 0, tmpFields, 0, itemFields.length);
				int tmpFillingPtr = itemFields.length;
				// The additional list writes its filled ids starting at the pointer and returns
				// the next free position.
				tmpFillingPtr = _ListIAdditionalPIM.getFilledFields(tmpFields, tmpFillingPtr);
				// The array is trimmed when fewer additional fields were filled. Example: 3 item
				// fields and 4 supported additional fields with 2 filled give a pointer of 5,
				// which is less than 7, so a 5-element array is returned.
				if (tmpFillingPtr < tmpFields.length) {
					int returnFields[] = new int[tmpFillingPtr];
					for (int k = 0; k < returnFields.length; k++) {
						returnFields[k] = tmpFields[k];
					}
					return returnFields;
				}
				return tmpFields;
			}
		}
		return itemFields;
	}

	protected void removeField(int name) {
		if(_pimItem == null){
			return;
		}
		try{
			// The count is taken once before the loop, and index 0 is removed that many times. A
			// failed removal is logged and the loop continues.
			int nbValues = _pimItem.countValues(name);
			for (int i = 0; nbValues > i; i++) {
				try {
					_pimItem.removeValue(name, 0);
				} catch (Exception e) {
					Log.e(CoreConfig.TAG_APP, "SYNC - Exception while removing field : " + _pimList.getFieldLabel(name), e);
				}
			}
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "SYNC - Exception while removing field", e);
		}	
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void setForUpdate(boolean yesNo){
	}

	/**
	 * Translates the PIM data type into the encoder's own type code. For example, PIM type 1 gives
	 * 6, and any type outside 0 to 5 gives 0.
	 */
	public int getFieldType(int field) {
		
		int fieldType = 0;
		// Ids of 5000 and above come from the additional list only when it exists. Without it,
		// every id is looked up in _pimList.
		if (_ListIAdditionalPIM != null && field >= 5000) {
			fieldType = _ListIAdditionalPIM.getFieldDataType(field);
		} else
			fieldType = _pimList.getFieldDataType(field);
		// map the PIM data type to the encoder type
		switch (fieldType){
		case 0:
			return 1;
		case 1:
			return 6;
		case 2:
			return 3;
		case 3:
			return 2;
		case 4:
			return 4;
		case 5:
			return 5;
		}
		return 0;
	}

	protected int countValues(int field) {
		if(_pimItem == null){
			return 0;
		}
		if (_ListIAdditionalPIM != null && field >= 5000) {
			return _ListIAdditionalPIM.countValues(field);
		}
		return _pimItem.countValues(field);
	}

	protected int getAttributes(int field, int index) {
		if(_pimItem == null){
			return 0;
		}
		if (_ListIAdditionalPIM != null && field >= 5000) {
			return _ListIAdditionalPIM.getAttributes(field, index);
		}		
		return _pimItem.getAttributes(field, index);
	}

	/**
	 * Binary and int values are read from the item only, whatever the field id.
	 */
	protected byte[] getBinary(int field, int index) {
		if(_pimItem == null){
			return null;
		}
		return _pimItem.getBinary(field, index);
	}
	
	protected int getInt(int field, int index) {
		if(_pimItem == null){
			return 0;
		}
		return _pimItem.getInt(field, index);
	}
	
	protected long getDate(int field, int index) {
		if(_pimItem == null){
			return 0;
		}
		long date = 0;
		if (_ListIAdditionalPIM != null && field >= 5000) {
			date = _ListIAdditionalPIM.getDate(field, index); 
		} else
			date= _pimItem.getDate(field, index);
		// The debug flag is copied from BPimConnector when the class loads.
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SYNC - the field " + field + " returns the date " + date); //$NON-NLS-1$ //$NON-NLS-2$
		}
			
		return date;
	}
	
	protected String getString(int field, int index) {
		if(_pimItem == null){
			return null;
		}
		if (_ListIAdditionalPIM != null && field >= 5000) {
			return _ListIAdditionalPIM.getString(field, index);
		} 
		return _pimItem.getString(field, index);
	}
	
	protected boolean isGroupingField(int field) {
		if(_pimList == null){
			return false;
		}
		return _pimList.isGroupingField(field);
	}
	

	/**
	 * Goes through getFields(), so the first call may build and cache the field table.
	 */
	protected int getGroupingField(PIMList pim, int field) {
		if(pim == null){
			return -1;
		}
		return pim.getGroupingField(field, getFields());
	}

	public int getGroupingField(int field) {
		if(_pimList == null){
			return -1;
		}
		return _pimList.getGroupingField(field, getFields());
	}
	
	protected int groupingArrayPos(int field, int subField) {
		if(_pimList == null){
			return -1;
		}
		return _pimList.groupingArrayPos(field,subField, getFields());
	}

	/**
     * Returns the size of the String array associated with the given field.
     * @param field The field ID.
     * @return The size of the String array associated with the given field
     * or -1 if no PIM list is set. 
     */
    public int stringArraySize(int field) {
		if(_pimList == null){
			return -1;
		}
		return _pimList.stringArraySize(field);
	}
    
	protected String[] getStringArray(int field, int index) {
		if(_pimItem == null){
			return null;
		}
		if (_ListIAdditionalPIM != null && field >= 5000) {
			return _ListIAdditionalPIM.getStringArray(field, index);
		} 
		return _pimItem.getStringArray(field, index);
	}
	
	/**
	 * The boolean is returned as the text "true" or "false" so it fits the string-based encoder.
	 */
	protected String getBoolean(int field, int index) {
		if(_pimItem == null){
			return null;
		}
		return String.valueOf(_pimItem.getBoolean(field, index));
	}	
	
	protected void setInt(int field, int index, String value) {
		// The CLASS field takes its own path, because its text value must be mapped to an integer.
		if (field == _classIndex){
			setClassField(index, value);
		}
		else {
			if (value == null || value.length() == 0)
				return;
			
			// Integer.parseInt throws an unchecked NumberFormatException for non-numeric text, and
			// that exception leaves this method.
			int intValue = Integer.parseInt(value);
			try {
				// If the field already holds its maximum number of values, the value is logged and
				// dropped.
				_pimItem.addInt(field, index, intValue);
			} catch (FieldFullException fe) {
				Log.e(CoreConfig.TAG_APP, "", fe); //$NON-NLS-1$
			}
		}
	}	

    protected Date UTCToDate(String utc){
    	Date date = BUtils.UTCToDate(utc, false, false);
    	return date;
    }
    
    /**
     * Subclasses can convert differently per field. Here the field is ignored.
     */
    protected Date UTCToDate(String utc, int field){
    	return UTCToDate(utc);
    }
    
	protected void setDate(int field, int index, String value) {
		if (value == null || value.length() == 0)
			return;

		Date date = UTCToDate(value,field);
		long longValue = date.getTime();
		
		try{
			// Date conversion failures are logged, and the field is left unset.
			if (_ListIAdditionalPIM != null && field >= 5000) {
				_ListIAdditionalPIM.setDate(field, 0, index, longValue);
			} else
				_pimItem.addDate(field, index, longValue);
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, "SYNC - date of field " + field + "/" + getFieldName(field) +
						" set to " + longValue); //$NON-NLS-1$
			}
		}catch (FieldFullException fe){
			Log.e(CoreConfig.TAG_APP, "", fe); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			Log.e(CoreConfig.TAG_APP, "", e); //$NON-NLS-1$
		} catch (UnsupportedFieldException e) {
			Log.e(CoreConfig.TAG_APP, "", e); //$NON-NLS-1$			
		}
	}

	protected void setString(int field, int index, String value) {
		
		// Unlike the other setters, this one performs no empty-value check before writing.
		if (_ListIAdditionalPIM != null && field >= 5000) {			
			_ListIAdditionalPIM.setString(field, 0, index, value);
		} else		
			try {
				// When the field is full, it falls back to the item's setString with 0 as the
				// second argument. The full condition is logged whether or not the fallback
				// succeeds.
				_pimItem.addString(field, index, value);
			} catch (FieldFullException fe) {
				try {
					_pimItem.setString(field, 0, index, value);
				}
				catch (Exception e) {
					Log.e(CoreConfig.TAG_APP, "SYNC - encoder.pim.BPimObjectEncoder.java.setString --> setString() failed with Excn: ", fe);
				}
				Log.e(CoreConfig.TAG_APP, "SYNC - Max nb of values reached for field " + field + " attributes " + index, fe);
			
			}
	}

	protected void setStringArray(int field, int index, String[] value) {
		// The whole array is skipped unless at least one element is non-null and non-empty.
		boolean validValue = false;
		if(value != null){
			for (int i = 0; i < value.length; i++) {
				if(value[i] != null && value[i].length() > 0){
					validValue = true;
					break;
				}
			}
		}
		if(validValue == false){
			return;
		}
		int stringArraySize;
		if (_ListIAdditionalPIM != null && field >= 5000) {
			stringArraySize = _ListIAdditionalPIM.stringArraySize(field);			
		}
		else {
			// The array length follows the list's schema size, so elements beyond it are dropped.
			stringArraySize = _pimItem.getPIMList().stringArraySize(field);
			// take into account the extra field for the
			// lable if grouping is defined in the schema
			if (value.length > stringArraySize) {
				// One extra slot is allowed for the label when the value is longer than the schema
				// and the grouping field is supported. Example: schema size 7, an 8-element value
				// and a supported grouping field give 8 slots. Without grouping support, the 8th
				// element is dropped.
				if (isSupported(getGroupingField(_pimItem.getPIMList(), field), 0)){
					stringArraySize++;
				}

			}
		}
		if (stringArraySize > 0) {
			String[] array = new String[stringArraySize];
			for (int i = 0; i < stringArraySize; i++) {
				// Empty strings are stored as null, and positions past the end of the value stay
				// null.
				if ((i < value.length) && (value[i] != null) && (value[i].length() > 0))
					array[i] = value[i];
				else
					array[i] = null;
			}

			try {
				if (_ListIAdditionalPIM != null && field >= 5000) {
					_ListIAdditionalPIM.setStringArray(field, 0, index, array);
				} else
					_pimItem.addStringArray(field, index, array);
			} catch (FieldFullException fe) {
				Log.e(CoreConfig.TAG_APP, "SYNC - Max nb of values reached for field " + field + " attributes " + index, fe);
			}
		}
	}
	
	protected void setBoolean(int field, int index, String value) {
		if (value == null || value.length() == 0)
			return;

		if (_pimList.isSupportedField(field)) {
			try {
				// Boolean.parseBoolean yields true only for "true" ignoring case, so any other
				// text is stored as false.
				_pimItem.addBoolean(field, index, Boolean.parseBoolean(value));
			} catch (FieldFullException fe) {
				try {
					_pimItem.setBoolean(field, 0, index, Boolean.parseBoolean(value));
				}
				catch (Exception e) {
					Log.e(CoreConfig.TAG_APP, "SYNC - encoder.pim.BPimObjectEncoder.java.setString --> setBoolean() failed with Excn: ", fe);
				}
				Log.e(CoreConfig.TAG_APP, "SYNC - encoder.pim.BPimObjectEncoder.java ", fe);

				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, "SYNC - Max nb of values reached for field " + field + " attributes " + index);
				}
			}
		} else {
			// An unsupported field is only warned about, never written.
			Log.w(CoreConfig.TAG_APP, "setBoolean: unsupported field " + field);
		}
	}

	
	protected void setBinary(int field, int index, byte[] value) {
		if (value == null || value.length == 0)
			return;

		try {
			_pimItem.addBinary(field, index, value, 0, value.length);
		} catch (FieldFullException fe) {
			Log.e(CoreConfig.TAG_APP, "setBinary ", fe); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			Log.e(CoreConfig.TAG_APP, "setBinary ", e); //$NON-NLS-1$
		} catch (UnsupportedFieldException e) {
			Log.e(CoreConfig.TAG_APP, "setBinary ", e); //$NON-NLS-1$			
		}		
	}
	
	public byte[] encode(PIMItem pimItem) throws SyncException {
		// Unlike decode, this does not hand the item to the additional list.
		_pimItem = pimItem;
		return encode();
	}
	
    /**
     * Empty hook that subclasses may override.
     */
    protected void checkUnsupported(int fieldIds[], OutputStream out,
			int ext_field_index, int syncMode) throws SyncException {
    }

	public void convertItemBeforeCommit(PIMItem item){}

	protected void onUnsupportedFieldAttribute(TField field, int fieldNameId, int fieldAttrId, int reason)
	{
		// Nothing is recorded when the caller gave no list. The BEGIN, END and VERSION framing
		// lines are never reported.
		if(_listOfUnsupportedFieldAttribute != null && !"END".equals(field.Name) && !"BEGIN".equals(field.Name) && !"VERSION".equals(field.Name))
		{
			TUnsupportedField unsupportedFieldNameAttr = new TUnsupportedField();
			unsupportedFieldNameAttr.FieldName = field.Name;
			// The field's Type parameter text is kept as the attribute, alongside the numeric ids
			// and the reason code.
			unsupportedFieldNameAttr.FieldAttr = field.Type;
			unsupportedFieldNameAttr.FieldId = fieldNameId;
			unsupportedFieldNameAttr.AttrId = fieldAttrId;
			unsupportedFieldNameAttr.Reason = reason;
			_listOfUnsupportedFieldAttribute.add(unsupportedFieldNameAttr);
		}
	}
	
	public List<TUnsupportedField> getUnsupportedFields(){
		return _listOfUnsupportedFieldAttribute;
	}

	public int decode(boolean receive,byte[] data, PIMItem pimItem){
		// With a null list, unsupported fields are not collected.
		return decode(receive, data, pimItem, null);
	}
	
	public int decode(boolean receive,byte[] data, PIMItem pimItem, List<TUnsupportedField> listOfUnSupportedField){
		// The item, the list and the additional list's item must all be set before the base decode
		// runs, because the base decode calls the setters above.
		_pimItem = pimItem;
		_listOfUnsupportedFieldAttribute = listOfUnSupportedField;
		if (_ListIAdditionalPIM != null)
			_ListIAdditionalPIM.setPimItem(pimItem);
		return decode(receive, data);
	}
	
    /**
     * Sets the class field.
     * @param index The attribute index.
     * @param value The field value.
     */
    protected void setClassField(int index, String value){
    	if (value == null || value.length() == 0)
    		return;
    	try{
	    	// Example: " private " trims and matches PRIVATE, so _classPrivateIndex is added to
	    	// the CLASS field. An unrecognised value is only logged in debug mode.
	    	if (CLASS_PRIVATE.equalsIgnoreCase(value.trim())){
	    		_pimItem.addInt(_classIndex, index,  _classPrivateIndex);
	    	}
	    	else if (CLASS_PUBLIC.equalsIgnoreCase(value.trim())){
	    		_pimItem.addInt(_classIndex, index,  _classPublicIndex);
	    	}
	    	else if (CLASS_CONFIDENTIAL.equalsIgnoreCase(value.trim())){
	    		_pimItem.addInt(_classIndex, index,  _classConfidentialIndex);
	    	}
	    	else{
	    		if(LOCAL_DEBUG){
	    			Log.d(CoreConfig.TAG_APP, "SYNC - The value " + value + " is not a valid value for the CLASS field");
	    		}
	    	}
    	}catch(FieldFullException ffe){
    		Log.e(CoreConfig.TAG_APP, "SYNC - Max nb of values reached for field " + _classIndex + " attributes " + index, ffe);
    	}
    }

    /**
     * Returns the value of the class field .
     * @param index The value index.
     * @return The value of the class field.
     */
    protected String getClassField(int index){
    	if (_pimItem == null) return null;
    	// The stored integer is compared with the three indices in order, and the first match
    	// wins. A value that matches none gives null.
    	int classValue=_pimItem.getInt(_classIndex, index);
    	if(classValue==_classPrivateIndex){
    		return CLASS_PRIVATE;
    	}
    	else if(classValue==_classPublicIndex){
    		return CLASS_PUBLIC;
    	}
    	else if(classValue==_classConfidentialIndex){
    		return CLASS_CONFIDENTIAL;
    	}
    	return null;
    }

	@Override
	protected String dateToUTC(long longValue) {
    	// Uses the shared date helper with this encoder's fixed flag choice.
    	return BUtils.dateToUTC(longValue, true, false, false);
	}
	
	protected boolean isCompound(int field){
		// Without an additional list, no field is treated as compound.
		return (_ListIAdditionalPIM != null && _ListIAdditionalPIM.isCompound(field));
	}
	
	@Override
	public boolean isSupported(int field, int index) {
		// High ids are judged by the additional list, and all other ids by the base class.
		if (_ListIAdditionalPIM != null && field >= 5000) {
			return _ListIAdditionalPIM.isSupported(field, index);
		}
		return super.isSupported(field, index);
	}
}
