package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.NabServiceApi;

/**
 * Makes a new address-book service for each NabProxy.
 */
public interface NabServiceFactory {

    NabServiceApi newNabService();
}
