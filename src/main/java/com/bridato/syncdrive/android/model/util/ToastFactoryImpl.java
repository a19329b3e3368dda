package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.widget.Toast;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ToastFactoryImpl implements ToastFactory {

    private final Context mContext;

    @Inject
    public ToastFactoryImpl(Context context) {
        mContext = context;
    }

    @Override
    public Toast newToast(CharSequence text, int duration) {
        return Toast.makeText(mContext, text, duration);
    }
}
