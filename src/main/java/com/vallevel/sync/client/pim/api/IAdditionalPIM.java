package com.vallevel.sync.client.pim.api;

import android.content.Context;
import android.database.Cursor;

import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BFields;

import java.util.List;
import java.util.Map;

/**
 * Extra fields of a PIM item kept outside the item's own store (a uid, a photo hash...): the
 * handler declares its fields, loads and saves them with the item, and answers the item's field
 * accessors for them.
 */
public interface IAdditionalPIM
{
	void configure(Map<String, String> config);

	void init(Context context);

	void setPimItem(PIMItem item);

	void getFields(BFields fields);

	int supportedFieldsCount();

	/** The field this handler answers for. */
	int getType();

	int getFilledFields(int[] filledFields, int count);

	int getFieldDataType(int field);

	boolean isSupported(int field, int attribute);

	boolean isCompound(int field);

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	/** Number of elements of a string array field; the handlers without one have none. */
	default int stringArraySize(int field)
	{
		return 0;
	}

	long getDate(int field, int index);

	void setString(int field, int index, int attributes, String value);

	void setStringArray(int field, int index, int attributes, String[] value);

	void setDate(int field, int index, int attributes, long value);

	void addBinary(int field, int index, byte[] data, int offset, int length);

	void load(PIMItem item, IFields fields, TSyncItem syncItem, boolean full);

	void loadContactData(PIMItem item, Cursor cursor);

	void saveContactData(PIMItem item, Cursor cursor, int rawContactId);

	void save(String id, IFields fields, boolean modifiable, String category);

	void delete(String id);

	void itemStatus(TSyncId id, int status);

	void batchModeStart(List<String> ids, IFields fields);

	void batchModeEnd();
}
