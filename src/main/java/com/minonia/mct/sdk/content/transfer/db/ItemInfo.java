package com.minonia.mct.sdk.content.transfer.db;

import com.minonia.p2p.containers.Item;

/**
 * Class that represents basic object information which can be used by a service for executing every operation.
 * 
 */
public class ItemInfo {
    private final Item mItem;
    private final String mCategoryName;
    /**
     * Starts at 0 and changes only through setWrittenThusFar; it is the one field that can change
     * after construction.
     */
    private long writtenThusFar;
    
    /**
     * @param item A metadata information object.
     * @param categoryName category name for metadata object.
     */
    public ItemInfo(Item item, String categoryName) {
        mItem = item;
        mCategoryName = categoryName;
    }

    public Item getItem() {
        return mItem;
    }
    
    public String getCategoryName() {
        return mCategoryName;
    }

    // number of bytes written so far
    public long getWrittenThusFar() {
        return writtenThusFar;
    }

    /**
     * Whatever the caller passes is stored as given; nothing checks that it stays within the
     * item's size.
     */
    public void setWrittenThusFar(long writtenThusFar) {
        this.writtenThusFar = writtenThusFar;
    }
}
