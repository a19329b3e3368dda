package com.vallevel.transfer.client;

/**
 * Cursor over the items to export: each item's id and its encoded data.
 */
public interface PIMItemsExportToFile {

    void open();

    int getCount();

    boolean hasNext();

    boolean moveToNext();

    long getId();

    byte[] getResult();

    void close();
}
