package com.minonia.storage.configuration;

/**
 * Limits and sizes that depend on the device: its free space, screen size and tablet layout.
 */
public interface DeviceProperties {

    /**
     * Caching page size factor of a device with 1 GB of RAM or more; smaller devices get less.
     */
    float DEFAULT_MAX_CACHING_PAGE_SIZE_FACTOR = 1.0f;

    long getAllowedFileCacheSize();

    int getFriendlyThumbnailSize();

    long getAllowedModelDatabaseSize();

    boolean isThumbnailSwapEnabled();

    long getAllowedPreviewDataSize();

    long getAllowedFileIndexingSize();

    int getMaxTotalPagingMechanismContainerCount();

    int getMaxPerPagingMechanismContainerCount();

    float getMaxCachingPageSizeFactor();

    int getMaxCachingItemsCount();

    int getFriendlyShareThumbnailSize();

}
