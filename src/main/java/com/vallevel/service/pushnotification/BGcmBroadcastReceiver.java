package com.vallevel.service.pushnotification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the GCM pushes and hands each to GCMIntentService under a wake lock, which the
 * service releases with completeWakefulIntent once it has handled the push.
 */
public class BGcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.vallevel.service.pushnotification.wakelockid";

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();

    private static int sNextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
        synchronized (sActiveWakeLocks) {
            int id = sNextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            if (context.startService(service) != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcm:" + id);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60 * 1000);
                sActiveWakeLocks.put(id, wakeLock);
            }
        }
    }

    /** Releases the wake lock taken for this push; false when it has none. */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                sActiveWakeLocks.remove(id);
                return true;
            }
            return false;
        }
    }
}
