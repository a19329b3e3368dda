/*
 * Accumulates restore progress: categories keyed by name, total and transferred byte counts, the
 * current transfer rate, and failed items grouped by category. addCategory must come before
 * progress updates, because both updateCategoryProgress overloads ignore unknown names. Each
 * update replaces the stored ItemCategory and moves the transferred total by the change in
 * completed bytes. getEta turns the bytes still ahead and the latest rate into milliseconds, and
 * getCategories honours the configured sort order.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import com.minonia.mct.sdk.net.WireStatistic;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreDetailsImpl implements RestoreDetails {
    /**
     * Keyed by category name; entries are replaced, never mutated in place.
     */
    private final HashMap<String, ItemCategory> mCategories = new HashMap<String, ItemCategory>();
    private final HashMap<String, List<Item>> mFailedItems = new HashMap<String, List<Item>>();
    private long mTotalBytesTransferred;
    private long mTotalBytes;
    private long mBytesPerSecond;
    /**
     * Optional; while null, getCategories returns map order.
     */
    private List<String> mSortOrder;

    @Override
    public long getTotalBytes() {
        return mTotalBytes;
    }
    
    @Override
    public void setTotalBytes(long bytes) {
        mTotalBytes = bytes;
    }
    
    @Override
    public long getBytesTransferred() {
        return mTotalBytesTransferred;
    }

    @Override
    public synchronized void setBytesPerSecond(long bytesPerSecond) {
        mBytesPerSecond = bytesPerSecond;
    }

    @Override
    public synchronized long getBytesPerSecond() {
        return mBytesPerSecond;
    }

    @Override
    public long getEta() {
        // Rebuilt from the latest rate on each call, so the estimate follows the most recent
        // setBytesPerSecond value.
        WireStatistic ws = new WireStatistic(1 * 1000, getBytesPerSecond());
        long bytesAhead = mTotalBytes - mTotalBytesTransferred;
        return ws.calculateMilliseconds(bytesAhead);
    }

    @Override
    public void setSortOrder(List<String> order) {
        mSortOrder = order;
    }
    
    @Override
    public synchronized void addCategory(String category, ItemCategory info) {
        mCategories.put(category, info);
        setTotalBytes(getTotalBytes() + info.getTotalBytes());
    }

    
    @Override
    public synchronized ItemCategory[] getCategories() {
        ItemCategory[] result = new ItemCategory[mCategories.size()];
        int i = 0;
        if (mSortOrder != null) {
            for (String category : mSortOrder) {
                ItemCategory info = mCategories.get(category);
                if (info != null) {
                    result[i++] = info;
                }
            }
            for (Map.Entry<String, ItemCategory> entry : mCategories.entrySet()) {
                if (!mSortOrder.contains(entry.getKey())) {
                    result[i++] = entry.getValue();
                }
            }
        } else {
            result = mCategories.values().toArray(result);
        }
        return result;
    }
    
    @Override
    public synchronized ItemCategory getCategory(String category) {
        return mCategories.get(category);
    }

    @Override
    public synchronized void updateCategoryProgress(String category, long bytesTransferred) {
        ItemCategory oldItemCategory = mCategories.get(category);
        if (oldItemCategory != null) {
            mTotalBytesTransferred += bytesTransferred - oldItemCategory.getCompletedBytes();
            ItemCategory transferredCategory = new ItemCategory(
                                             category,
                                             oldItemCategory.getTotalFiles(),
                                                                                 oldItemCategory.getCompletedFiles(),
                                             oldItemCategory.getErrorFiles(),
                                             oldItemCategory.getTotalBytes(),
                                             bytesTransferred);
            mCategories.put(category, transferredCategory);
            
        }

    }
    
    @Override
    public synchronized void updateCategoryProgress(String category, boolean success, long bytesTransferred, long transferredFiles) {
    	ItemCategory oldItemCategory = mCategories.get(category);
        if (oldItemCategory != null) {
         // Count transferred and completed bytes only when a category is successful
            if (success) {
                mTotalBytesTransferred += bytesTransferred - oldItemCategory.getCompletedBytes();
            } 
            ItemCategory transferredCategory = new ItemCategory(
                                             category,
                                             oldItemCategory.getTotalFiles(),
                                             (int) transferredFiles,
                                             success == true ? oldItemCategory.getErrorFiles():oldItemCategory.getErrorFiles() + 1,
                                             oldItemCategory.getTotalBytes(),
                                             success == true ? bytesTransferred :oldItemCategory.getCompletedBytes());
            mCategories.put(category, transferredCategory);
	    }
    }

	@Override
	public void addFailedItem(String category, Item item) {
        List<Item> items = mFailedItems.get(category);
        if (items == null) {
            items = new ArrayList<Item>();
            mFailedItems.put(category, items);
        }
        items.add(item);
	}

	@Override
	public Map<String, List<Item>> getFailedItems() {
		return mFailedItems;
	}

	@Override
	public void clear() {
		mTotalBytes = 0;
		mTotalBytesTransferred = 0;
		mBytesPerSecond = 0;
		mCategories.clear();
		mFailedItems.clear();
	}
}
