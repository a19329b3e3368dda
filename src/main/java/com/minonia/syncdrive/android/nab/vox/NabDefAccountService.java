package com.minonia.syncdrive.android.nab.vox;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * The service which runs a sync adapter process It stubs out onCreate in order to get the sync
 * adapter instance initialized And it returns IBinder obtained Sync Adapter instance from onBind
 * method, then sync adapter instance starts getting called from sync manager
 */
public class NabDefAccountService extends Service {

    /**
     * Created in onCreate, so onBind relies on onCreate having run first, which the Service
     * lifecycle guarantees.
     */
    private NabDefSyncAdapter mNabDefSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Passing true asks the framework to auto-initialize the adapter; a single instance serves
        // every bind.
        mNabDefSyncAdapter = new NabDefSyncAdapter(this, true);

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mNabDefSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * onPerformSync does nothing; the adapter exists only so the system has a sync adapter bound
     * to the account.
     */
    private class NabDefSyncAdapter extends AbstractThreadedSyncAdapter {

        public NabDefSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {

        }
    }
}
