package com.minonia.syncdrive.android.nab.api;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

/**
 * Hands a received push to the service; the observer gets data 1 when it asks for a sync.
 */
public interface PushNotificationApi {

    void onPushNotificationReceived(Bundle data, IOperationObserver observer) throws NabException;
}
