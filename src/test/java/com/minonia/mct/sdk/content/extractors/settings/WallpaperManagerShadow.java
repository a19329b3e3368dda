package com.minonia.mct.sdk.content.extractors.settings;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's part of the wallpaper service: Robolectric's own shadow of WallpaperManager (sdk 35)
 * names android.app.wallpaper.WallpaperDescription, which android-all 15 lacks, so this one takes
 * its place (robolectric.properties registers it for every run). It keeps the system wallpaper
 * that is set, and shows it.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {

    private static Bitmap wallpaper;

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper == null ? null
                : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = fullImage;
        return 1;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
