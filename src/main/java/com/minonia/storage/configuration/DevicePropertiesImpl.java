/*
 * Derives device-dependent limits for caches, databases, thumbnails and in-memory paging from
 * internal storage size, RAM size and screen size. The constructor sizes thumbnails first. That
 * step already reads internal storage through the environment and the StatFs factory, so both must
 * be assigned before it runs. The constructor then reads total RAM once and decides whether
 * thumbnail swapping is enabled. Storage-based limits are recomputed from StatFs on every call,
 * while RAM-based limits scale from the RAM value fixed at construction: full values at 1073741824
 * bytes or more, proportional values below that.
 */
package com.minonia.storage.configuration;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

public class DevicePropertiesImpl implements DeviceProperties {

    private static final String LOG_TAG = "DevicePropertiesImpl";

    private final boolean mThumbnailSwapEnabled;

    private final Context mContext;

    private final Log mLog;

    private final Environment mEnvironment;

    private final StatFsFactory mStatFsFactory;

    private final boolean mIsTablet;

    /**
     * Total RAM in bytes, never below 268435456 because readTotalRam raises smaller readings to
     * that floor.
     */
    private final long mRamSize;

    /**
     * Set once by loadFriendlyThumbnailsSize during construction; zero only before that call.
     */
    private int mFriendlyThumbnailSize = 0;
    private int mFriendlyShareThumbnailSize = 0;

    public DevicePropertiesImpl(Context context, Log log, Environment environment,
                                StatFsFactory statFsFactory, int screenLayout, boolean isTablet) {
        mContext = context;
        mLog = log;
        mEnvironment = environment;
        mStatFsFactory = statFsFactory;
        mIsTablet = isTablet;

        // Must come after mEnvironment and mStatFsFactory are assigned, because sizing thumbnails
        // calls getAllowedFileCacheSize.
        loadFriendlyThumbnailsSize(screenLayout);

        // Read before the swap decision, which needs at least 536870912 bytes of RAM and Honeycomb
        // or newer.
        mRamSize = readTotalRam();

        // swap needs at least 512 MB of RAM
        mThumbnailSwapEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mRamSize >= 536870912L;
        mLog.d(LOG_TAG, "mThumbnailSwapEnabled: %b", mThumbnailSwapEnabled);
    }

    @Override
    public long getAllowedFileCacheSize() {

        long allowedCacheSize;

        long totalInternalMemorySize = getTotalInternalMemorySize();

        // The budget is 1.25% of internal storage, clamped to 5242880..52428800 bytes; for
        // example, 2147483648 bytes gives 26843545. Storage below 943718400 bytes takes the floor
        // directly and storage above 4294967296 takes the ceiling. Exactly 4294967296 falls into
        // the middle branch, where 53687091 is clamped to 52428800.
        if (totalInternalMemorySize < 943718400L) {
            allowedCacheSize = 5242880L;
        } else if (totalInternalMemorySize > 4294967296L) {
            allowedCacheSize = 52428800L;
        } else {
            allowedCacheSize = (long) (totalInternalMemorySize * 0.0125);
            allowedCacheSize = Math.max(allowedCacheSize, 5242880L);
            allowedCacheSize = Math.min(allowedCacheSize, 52428800L);
        }

        return allowedCacheSize;
    }

    private long getTotalInternalMemorySize() {

        File dataDirectory = mEnvironment.getDataDirectory();

        // Block size times block count gives total bytes, not free bytes, and it is queried anew
        // on each call.
        StatFs stat = mStatFsFactory.newStatFs(dataDirectory.getPath());

        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return blockSize * totalBlocks;
    }

    @SuppressLint("NewApi")
    private void loadFriendlyThumbnailsSize(int screenLayout) {
        // Only the size bits of the layout count: normal, large and xlarge qualify, while small
        // and undefined do not.
        int displayCategory = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isGeneration2SizeDevices = displayCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                displayCategory == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                displayCategory == Configuration.SCREENLAYOUT_SIZE_NORMAL;

        mLog.d(LOG_TAG, "mIsLargeCandidate0: %b, displayCategory: %d", isGeneration2SizeDevices,displayCategory);

        boolean isLargeCandidate = isGeneration2SizeDevices;

        // The cast loses nothing because this budget never exceeds 52428800.
        int allowedFileCacheSize = (int) getAllowedFileCacheSize();
        mLog.d(LOG_TAG, "allowedFileCacheSize: %d", allowedFileCacheSize);

        // At least 15728640 bytes of cache requires internal storage of at least 1258291200 bytes
        // (15728640 / 0.0125), so a normal-size screen on a smaller device still gets 64/180.
        isLargeCandidate &= allowedFileCacheSize >= 1024 * 1024 * 15;

        mLog.d(LOG_TAG, "mIsLargeCandidate: %b", isLargeCandidate);

        // Tablets get 320/360, other large candidates 150/300, and everything else 64/180.
        if (isLargeCandidate) {
            if (mIsTablet) {
                mFriendlyThumbnailSize = 320;
                mFriendlyShareThumbnailSize = 360;
            } else {
                mFriendlyThumbnailSize = 150;
                mFriendlyShareThumbnailSize = 300;
            }
        } else {
            mFriendlyThumbnailSize = 64;
            mFriendlyShareThumbnailSize = 180;
        }

        // Without a window manager, the table values above stand unchanged.
        WindowManager winManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        if (winManager != null) {
            Display display = winManager.getDefaultDisplay();

            int w;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                // Takes the shorter side in pixels, so orientation does not matter.
                w = size.x > size.y ? size.y : size.x;
            } else {
                int width = display.getWidth();
                int height = display.getHeight();
                w = width > height ? height : width;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // smallest screen side in dp
            int sw = (int) (w / metrics.density);

            // The share size is only ever raised to the smallest side in dp, never lowered; for
            // example, 1080 pixels at density 3.0 gives 360, which replaces a phone's 300.
            if (sw > mFriendlyShareThumbnailSize) {
                mFriendlyShareThumbnailSize = sw;
            }
        }
    }

    @Override
    public int getFriendlyThumbnailSize() {
        return mFriendlyThumbnailSize;
    }

    @Override
    public long getAllowedModelDatabaseSize() {
        long allowedDatabaseSize;

        long totalInternalMemorySize = getTotalInternalMemorySize();

        // Half the cache rate: 0.625% of internal storage, clamped to 2621440..15728640 bytes; for
        // example, 2147483648 bytes gives 13421772.
        if (totalInternalMemorySize < 943718400L) {
            allowedDatabaseSize = 2621440L;
        } else if (totalInternalMemorySize > 4294967296L) {
            allowedDatabaseSize = 15728640L;
        } else {
            allowedDatabaseSize = (long) (totalInternalMemorySize * 0.00625);
            allowedDatabaseSize = Math.max(allowedDatabaseSize, 2621440L);
            allowedDatabaseSize = Math.min(allowedDatabaseSize, 15728640L);
        }

        return allowedDatabaseSize;
    }

    @Override
    public boolean isThumbnailSwapEnabled() {
        return mThumbnailSwapEnabled;
    }

    @SuppressLint("NewApi")
    private long readTotalRam() {
        // Fallback when nothing can be read, and also the floor applied at the end.
        long ramSize = 268435456L;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            // Keeps the text before " kB" on the first line and takes its last space-separated
            // token as kilobytes; for example, "MemTotal:   1882000 kB" gives 1882000 × 1024 =
            // 1927168000. Any read or parse failure keeps the fallback.
            line = line.split(" kB")[0];
            String[] tokens = line.split(" ");
            ramSize = Long.parseLong(tokens[tokens.length - 1]) * 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On Jelly Bean and newer, totalMem from ActivityManager replaces the file reading
        // whenever the service is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager =
                    (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                ramSize = memoryInfo.totalMem;
                mLog.d(LOG_TAG, "version 16,  memoryInfo.totalMem: %d", memoryInfo.totalMem);
            }
        }

        // This floor keeps the lowest RAM branches below from ever seeing less than 268435456.
        if (ramSize < 268435456L) {
            mLog.d(LOG_TAG,
                    "The read tm is less than MIN_DEFAULT_RAM_SIZE: %d, correct it now",
                    268435456L);
            ramSize = 268435456L;
        }

        mLog.d(LOG_TAG, "ram size: %d", ramSize);

        return ramSize;
    }

    @Override
    public long getAllowedPreviewDataSize() {
        // Preview data shares the file cache budget.
        return getAllowedFileCacheSize();
    }

    @Override
    public long getAllowedFileIndexingSize() {
        // File indexing shares the model database budget.
        return getAllowedModelDatabaseSize();
    }

    @Override
    public int getMaxTotalPagingMechanismContainerCount() {
        // At 805306368 bytes the count is 72 × 0.75 = 54. Below 536870912 bytes it scales at 28.8
        // per 536870912 bytes, so the RAM floor gives 14.
        if (mRamSize >= 1073741824L) {
            return 72;
        } else if (mRamSize >= 536870912L && mRamSize < 1073741824L) {

            return (int) (72 * (mRamSize / ((float) 1073741824L)));
        } else {
            return (int) (28.8 * mRamSize / 536870912L);
        }
    }

    @Override
    public int getMaxPerPagingMechanismContainerCount() {
        // Same shape with 52: 805306368 bytes gives 39, and the RAM floor gives 10.4, truncated to
        // 10.
        if (mRamSize >= 1073741824L) {
            return 52;
        } else if (mRamSize >= 536870912L && mRamSize < 1073741824L) {

            return (int) (52 * (mRamSize / ((float) 1073741824L)));
        } else {
            return (int) (20.8 * mRamSize / 536870912L);
        }
    }

    @Override
    public float getMaxCachingPageSizeFactor() {
        // With a positive default, the max in the middle branch always picks the RAM term, giving
        // default × RAM / 1073741824, so 805306368 bytes gives 0.75 × default. Below 536870912
        // bytes, the result is default × RAM / 536870912 capped at 0.75 × default, so the RAM
        // floor gives 0.5 × default.
        if (mRamSize >= 1073741824L) {
            return DEFAULT_MAX_CACHING_PAGE_SIZE_FACTOR;
        } else if (mRamSize >= 536870912L && mRamSize < 1073741824L) {
            return (Math.max(DEFAULT_MAX_CACHING_PAGE_SIZE_FACTOR * 0.75f,
                    DEFAULT_MAX_CACHING_PAGE_SIZE_FACTOR * mRamSize)) / 1073741824L;
        } else {
            return Math.min(DEFAULT_MAX_CACHING_PAGE_SIZE_FACTOR * mRamSize / (float) 536870912L,
                    DEFAULT_MAX_CACHING_PAGE_SIZE_FACTOR * 0.75f);
        }
    }

    @Override
    public int getMaxCachingItemsCount() {
        // Gives 1200 items at 1073741824 bytes or more, 900 at 805306368 bytes, and 480 × 0.5 =
        // 240 at the RAM floor.
        if (mRamSize >= 1073741824L) {
            return 1200;
        } else if (mRamSize >= 536870912L && mRamSize < 1073741824L) {
            return (int) (1200 * (mRamSize / ((float) 1073741824L)));
        } else {
            return (int) (480.0 * mRamSize / 536870912L);
        }
    }

    @Override
    public int getFriendlyShareThumbnailSize() {
        return mFriendlyShareThumbnailSize;
    }
}
