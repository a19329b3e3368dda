/*
 * Captures the current system wallpaper as a single entry named "main" and can set it back.
 * extract replaces the container, then checks for wallpaper support (isWallpaperSupported from API
 * 23) before converting the drawable. insert checks isSetWallpaperAllowed when
 * MctUtils.isTargetSDK_this passes for O. It then decodes each entry's pixel bytes and hands the
 * bitmap to WallpaperManager.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.DeadSystemException;
import android.util.Log;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;

import java.io.IOException;

public class WallpaperIO extends SettingsIO {

	public static final String ID = "wallpapers";
	public static final String MAIN = "main";

	private final WallpaperManager manager;

	private WallPapers wallPapers;

	public WallpaperIO(Context context) {
		this(context, new WallPapers());
	}

	public WallpaperIO(Context context, WallPapers wallPapers) {
		super(context);
		this.wallPapers = wallPapers;
		manager = WallpaperManager.getInstance(context);

	}

	@Override
	public void extract(ContentProgress progress) {
		wallPapers = new WallPapers();

		// Get default system WP
		boolean bIsWallpaperSupported = (manager != null);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && bIsWallpaperSupported) {
			// Build version of the system is API 23 or more.
			// Checking the wallpaper support ability.
			bIsWallpaperSupported = manager.isWallpaperSupported();
		}
		if (bIsWallpaperSupported == true) {
			try {
				final Drawable drawable = manager.getDrawable();
				// getDrawable can return null, and in that case the container stays empty.
				if (drawable != null) {
					Wallpaper wallPaper = getIcon(drawable);
					wallPaper.setName(MAIN);
					wallPapers.getWallpapers().add(wallPaper);
				}
			} catch (Exception e) {
				Log.e(ID, "ERROR getting drawable wallpaper");
				e.printStackTrace();
				if (e instanceof DeadSystemException) {
					Log.e(ID,
							"ERROR getting drawable wallpaper - wallpaper system service not running");
				}
			}
		}

		// A single step of 1 of 1 is always reported, whatever the outcome, and the completion
		// count is 0 or 1.
		progress.progress(ID, new ProgressInfo(1, 1));
		progress.complete(ID, wallPapers.getWallpapers().size());
	}

	public WallPapers getWallPapers() {
		return wallPapers;
	}

	@Override
	public void insert(final ContentProgress progress) {
		if (wallPapers == null) {
			throw new IllegalArgumentException("wallpapers is null");
		}

		int i = 0;
		boolean bIsSetWallpaperAllowed = ( manager != null );
		if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, context)
		        &&bIsSetWallpaperAllowed) {
		    // When targeting API 26, checking if setting the wallpaper is allowed or not.
            bIsSetWallpaperAllowed = manager.isSetWallpaperAllowed();
		}
		// If setting the wallpaper is not allowed, nothing is applied and complete reports 0.
		if(bIsSetWallpaperAllowed == true) {
			for (Wallpaper wp : wallPapers.getWallpapers()) {
				try {
					insert(wp, progress);
					// The counter also advances for entries that the private insert rejected with
					// an error, such as a non-main name. Such an entry is reported both as an
					// error and as progress.
					++i;
					progress.progress(ID, new ProgressInfo(i, wallPapers
							.getWallpapers().size()));
				} catch (IOException e) {
					progress.error(ID, e);
					e.printStackTrace();
					Log.e(ID, "ERROR setting drawable wallpaper - IOException");
				} catch (Exception e) {
					progress.error(ID, e);
					e.printStackTrace();
					Log.e(ID, "ERROR setting wallpaper");
					if (e instanceof DeadSystemException) {
						Log.e(ID,
								"ERROR setting wallpaper - wallpaper system service not running");
					}
				}
			}
		}
		progress.complete(ID, i);
	}

	private void insert(Wallpaper wp, ContentProgress progress)
			throws IOException {
		// Only the entry named "main" is applied. Any other entry is reported as an error and
		// skipped.
		if (wp.getName().equals(MAIN) == false) {
			progress.error(ID, new Exception("Only main screen is accepted"));
			return;
		}
		Log.d(ID, "Setting wallpaper...");
		// decodeByteArray returns null for bytes it cannot decode. Nothing is then set, and no
		// error is reported.
		Bitmap bmp = BitmapFactory.decodeByteArray(wp.getPixels(), 0,
				wp.getPixels().length);
		Log.d(ID, "Setting wallpaper, bmp decoded");
		if (bmp != null) {
			Log.d(ID, "Setting wallpaper, bmp is not null");
			// setBitmap can throw IOException, which the loop in insert catches and reports.
			manager.setBitmap(bmp);
		}
		Log.d(ID, "Setting wallpaper..set");
	}

	@Override
	public String getId() {
		return ID;
	}

}
