package com.vallevel.sync.client.pim.api;

/**
 * An item of a PIM list: values of fields, several per field, each with attributes.
 */
public interface PIMItem
{
	PIMList getPIMList();

	String getId();

	long getAccountId();

	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	long getDate(int field, int index);

	int getInt(int field, int index);

	boolean getBoolean(int field, int index);

	byte[] getBinary(int field, int index);

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void addDate(int field, int attributes, long value);

	void addInt(int field, int attributes, int value);

	void addBoolean(int field, int attributes, boolean value);

	void addBinary(int field, int attributes, byte[] value, int offset, int length);

	void setString(int field, int index, int attributes, String value);

	void setStringArray(int field, int index, int attributes, String[] value);

	void setDate(int field, int index, int attributes, long value);

	void setInt(int field, int index, int attributes, int value);

	void setBoolean(int field, int index, int attributes, boolean value);

	void setBinary(int field, int index, int attributes, byte[] value, int offset, int length);

	void removeValue(int field, int index);

	boolean isModified();

	void commit(IFields fields, boolean notify) throws PIMException;

	String[] getCategories();

	int maxCategories();

	void addToCategory(String category) throws PIMException;

	void removeFromCategory(String category);
}
