package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.syncdrive.android.nab.NabServiceFactory;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the address-book services on top of the device service SDK.
 */
@Singleton
public class NabServiceFactoryImpl implements NabServiceFactory {

    private final Context mContext;

    private final Log mLog;

    @Inject
    public NabServiceFactoryImpl(Context context, Log log) {
        mContext = context;
        mLog = log;
    }

    @Override
    public NabServiceApi newNabService() {
        return new NabServiceImpl(mContext, mLog);
    }
}
