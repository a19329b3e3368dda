package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

/**
 * Remote access: the user's remote accounts, the contacts activity and the push token.
 */
public interface RemoteAccessApi {

    void getRemoteAccounts(IOperationObserver observer) throws NabException;

    void refreshActivity(IOperationObserver observer) throws NabException;

    void setPushToken(String pushToken, IOperationObserver observer) throws NabException;
}
