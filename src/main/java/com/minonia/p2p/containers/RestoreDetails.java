package com.minonia.p2p.containers;

import java.util.List;
import java.util.Map;

/** It contains the metric of restore transfer
 *
 */
public interface RestoreDetails {
	
    /**
     * The values are not unique: MCT_ERROR_CANNOT_CONNECT_SOURCE and
     * MCT_ERROR_CONNECTION_FAILURE_TS are both 202, so a code alone cannot tell them apart.
     */
    int MCT_ERROR_CANNOT_CONNECT_SOURCE = 202;
    int MCT_ERROR_WIFI_FAILURE_TARGET = 201;
    int MCT_ERROR_WIFI_FAILURE_SOURCE = 200;
    int MCT_ERROR_CONNECTION_FAILURE_TS = 202;
    int MCT_ERROR_RESUME_TRANSFER= 295;
    int MCT_ERROR_FILE_DOWNLOAD= 203;
    int MCT_ERROR_FILE_COMPATIBILITY = 204;
    int MCT_ERROR_FILE_CANCEL = 205;
    int MCT_ERROR_FILE_TIMEOUT = 206;
    int MCT_ERROR_FILE_UNAUTHORIZED = 207;
    int MCT_ERROR_FILE_NOT_FOUND = 209;
	// otg related errors
	int MCT_OTG_CABLE_DISCONNECTED = 211;
	int MCT_TRANSFER_CANCELLED = 999;
	int MCT_ERROR_UNKNOWN = 299;
	int MCT_ABANDONED_TRANSFER = 213;
	int MCT_ERROR_IHAVEWHATIWANT = 225;
	int MCT_SIZE_MISMATCH_TRANSFER = 214;
	int MCT_CANNOT_RETRIEVE_SOURCE_DATA = 998;
	
    /** Get the bytes per second
     *
     *@return The bytes per second.
     */
    long getBytesPerSecond();

    /** Get the total bytes.
     *
     *@return The total bytes.
     */
    long getTotalBytes();

    /** Set the bytes per second
     */
    void setBytesPerSecond(long bytesPerSecond);

    /** Set the total bytes.
     */
    void setTotalBytes(long totalBytes);

    /** Get the bytes transferred.
     *
     *@return The bytes transferred.
     */
    long getBytesTransferred();

    /** Get the estimated time
     *
     *@return The estimated time.
     */
    long getEta();

    void setSortOrder(List<String> sortOrder);

    void addCategory(String key, ItemCategory itemCategory);

    void addFailedItem(String restoreCategoryName, Item item);

    ItemCategory getCategory(String key);

    ItemCategory[] getCategories();

    /**
     * 4 * 1024 * 1024 = 4194304 bytes.
     */
    long NON_MEDIA_CATEGORY_SIZE = 4 * 1024 * 1024;

    void updateCategoryProgress(String key, long bytesTransferred);

    void updateCategoryProgress(String key, boolean isSuccess, long size, long bytesTransferred);

    Map<String, List<Item>> getFailedItems();

    void clear();
}
