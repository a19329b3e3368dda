package com.bridato.syncdrive.android.ui.p2p;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

/**
 * Opens the store page of each app that the user picked on the recommendation sheet during the
 * transfer (saved as a comma-separated list of package names), once the session exits.
 */
public class AppRecommendationPopulator {

    private static final String TAG = "AppRecommendationPopulator";

    private final Context mContext;
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final Log mLog;
    private final InstrumentationManager mInstrumentationManager;

    public AppRecommendationPopulator(Context context, PreferencesEndPoint preferencesEndPoint, Log log,
            DataCollectionWrapper dataCollectionWrapper, InstrumentationManager instrumentationManager,
            UncaughtExceptionHelper uncaughtExceptionHelper) {
        mContext = context;
        mPreferencesEndPoint = preferencesEndPoint;
        mLog = log;
        mInstrumentationManager = instrumentationManager;
    }

    /**
     * Opens the store for the chosen apps, only when the user said yes to the recommendation and
     * did not stop the transfer. Returns the number of store pages opened.
     */
    public int openPlay() {
        int recommendStatus = mPreferencesEndPoint.getIntPreference("recommend_status", 0);
        boolean stopped = mPreferencesEndPoint.getBooleanPreference("download_app_stop");
        String bundles = mPreferencesEndPoint.getStringPreference("download_app_bundle");
        mLog.d(TAG, "openPlay(): status=%d, stopped=%b, apps=%s", recommendStatus, stopped, bundles);
        if (recommendStatus != 1 || stopped || TextUtils.isEmpty(bundles)) {
            return 0;
        }
        int opened = 0;
        for (String bundle : bundles.split(",")) {
            if (TextUtils.isEmpty(bundle)) {
                continue;
            }
            if (open("market://details?id=" + bundle)
                    || open("https://play.google.com/store/apps/details?id=" + bundle)) {
                opened++;
                if (mInstrumentationManager != null) {
                    mInstrumentationManager.addAction("appRecommendation", "download", bundle);
                }
            }
        }
        // The choice is used once; the next session starts without it.
        mPreferencesEndPoint.removePreference("download_app_bundle");
        mPreferencesEndPoint.saveBooleanPreference("recommendation_completed", true);
        return opened;
    }

    private boolean open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            mLog.w(TAG, "no activity for %s", uri);
            return false;
        }
    }
}
