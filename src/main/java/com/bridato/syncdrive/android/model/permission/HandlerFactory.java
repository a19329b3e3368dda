package com.bridato.syncdrive.android.model.permission;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates Handlers on the main looper.
 */
@Singleton
public class HandlerFactory {

    @Inject
    public HandlerFactory() {
    }

    public Handler create(Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback);
    }
}
