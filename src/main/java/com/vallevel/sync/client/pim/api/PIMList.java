package com.vallevel.sync.client.pim.api;

import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * A list of PIM items of one store (an address book, a calendar): its fields, its items and the
 * batch applying of the changes a sync brings.
 */
public interface PIMList
{
	String getName();

	int getDbId();

	Object getParameters();

	void close() throws PIMException;

	int count() throws PIMException;

	boolean supportSyncAccount();

	boolean usePersonalSyncAdapter();

	boolean supportDetectionModifications();

	boolean getDontReverseFormattedName();

	void setDontReverseFormattedName(boolean dontReverse);

	void setGroupId(String groupId);

	void suspend(DataOutputStream out);

	void resume(DataInputStream in) throws SyncException;

	// fields
	int[] getSupportedFields();

	boolean isSupportedField(int field);

	int getFieldDataType(int field);

	/** Name of a field; the lists without labels give the field id. */
	default String getFieldLabel(int field)
	{
		return Integer.toString(field);
	}

	int[] getSupportedAttributes(int field);

	boolean isSupportedAttribute(int field, int attribute);

	String getAttributeLabel(int attribute);

	int[] getSupportedArrayElements(int field);

	boolean isSupportedArrayElement(int field, int index);

	String getArrayElementLabel(int field, int index);

	int stringArraySize(int field);

	int maxValues(int field);

	boolean isGroupingField(int field);

	int groupingArrayPos(int groupingField, int field, IFields fields);

	int getGroupingField(int field, IFields fields);

	// categories
	int maxCategories();

	String[] getCategories();

	boolean isCategory(String category);

	void addCategory(String category);

	void deleteCategory(String category, boolean deleteItems);

	void renameCategory(String currentCategory, String newCategory);

	// items
	Enumeration<PIMItem> items();

	Enumeration<PIMItem> items(PIMItem matching);

	Enumeration<PIMItem> items(String matching);

	Enumeration<PIMItem> itemsByCategory(String category);

	Enumeration<TSyncId> ids(int fillMode, IFields fields, IPIMFilterRecord filter) throws PIMException;

	PIMItem getItem(TSyncId id, boolean load, IFields fields);

	void delete(String id);

	void onNewGeneratedUID(long id, String uid);

	// batch mode
	IBatchModeCollector getBatchModeCollector();

	void batchModeStart(List<String> ids);

	IBatchModeCollector.BatchModeResult batchModeEnd();

	void batchModeUpdateItemsHashcode(List<TBatchCmd> cmds, Map<TSyncItem, TSyncId> items);
}
