/*
 * Configures a content observer that watches the external image, video and audio media tables,
 * each with an optional path suffix from the creation arguments, and tags its change notifications
 * as MEDIA.
 */
package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

public class MediaObserver extends BAbstractContentObserver {
	private static final String TAG = "MediaObserver - ";
	private String _pathSuffix = "";

	@Override
	public void onCreate(Context context, Map<String, String> optArgs) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		}
		super.onCreate(context, optArgs);

		// When optArgs is null the suffix keeps its current value; a missing or empty
		// MediaPathSuffix entry resets it.
		if (optArgs != null) {
			String mediaPathSuffix = optArgs.get("MediaPathSuffix");
			if (!TextUtils.isEmpty(mediaPathSuffix)) {
				_pathSuffix = mediaPathSuffix;
			} else {
				_pathSuffix = "";
			}
		}
		// getUri reads _pathSuffix, so it has to run after the suffix is set above.
		_tabUri = getUri();
		_type = DataObserversManager.NotificationContentChanged.MEDIA;
	}

	protected Uri[] getUri() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "getUri()");
		}
		
		Uri tabUri[] = {
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _pathSuffix),
				Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _pathSuffix),
				Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _pathSuffix)
		};
		return tabUri;
	}
}
