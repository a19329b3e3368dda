package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads facts about this application's own package.
 */
@Singleton
public class PackageNameHelper {

    private final Context mContext;

    @Inject
    public PackageNameHelper(Context context) {
        mContext = context;
    }

    /**
     * @return the version code of the installed package
     */
    public int getAppVersion() throws PackageManager.NameNotFoundException {
        return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    }
}
