package com.minonia.storage.configuration;

/**
 * Limits and sizes that depend on the device: its free space, screen size and tablet layout.
 */
public interface DeviceProperties {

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
