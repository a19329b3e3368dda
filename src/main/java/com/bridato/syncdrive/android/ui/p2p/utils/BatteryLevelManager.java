package com.bridato.syncdrive.android.ui.p2p.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

/**
 * Warns when the battery is below the level a transfer needs and the phone is not charging.
 */
public class BatteryLevelManager {

    private final Activity mActivity;
    private final Context mContext;
    private final int mLowBatteryLevel;
    private final DialogFactory mDialogFactory;

    public BatteryLevelManager(Activity activity, Context context, int lowBatteryLevel, DialogFactory dialogFactory) {
        mActivity = activity;
        mContext = context;
        mLowBatteryLevel = lowBatteryLevel;
        mDialogFactory = dialogFactory;
    }

    /**
     * @return the battery charge in percent, or -1 when unknown
     */
    public int getBatteryLevel() {
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    public boolean isCharging() {
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged != 0;
    }

    /**
     * Shows the warning if the battery is low and not charging.
     * @return true if the warning was shown
     */
    public boolean showLowBatteryErrorDialog(String title, String message) {
        int level = getBatteryLevel();
        if (level < 0 || level >= mLowBatteryLevel || isCharging()) {
            return false;
        }
        DialogDetails details = new DialogDetails(mActivity, DialogDetails.MessageType.WARNING, title, message,
                mContext.getString(R.string.ok), null);
        mDialogFactory.createGenericAlertDialog(details).show();
        return true;
    }
}
