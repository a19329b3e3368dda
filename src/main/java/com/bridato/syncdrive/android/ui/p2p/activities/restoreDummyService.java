package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Empty started service that keeps the app's process ranked as running a service while the
 * summary screen waits for the restore of contacts, messages and call logs (started and stopped
 * by ClientTransferSummaryActivity as the restore counters move).
 */
public class restoreDummyService extends Service {

    public static volatile boolean serviceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
