package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

import java.util.Map;

/**
 * The address-book service: connection, login and the feature APIs.
 */
public interface NabServiceApi {

    void connect(IOperationObserver observer) throws NabException;

    void disconnect();

    SynchronizationApi getSynchronization();

    RemoteAccessApi getRemoteAccess();

    PushNotificationApi getPushNotification();

    OperationResult login(Map<String, Object> dataMap, IOperationObserver observer);

    void logout(Map<String, Object> data, IOperationObserver observer) throws NabException;

    void setAccountFilePath(String accountFilePath) throws NabException;

    void importSim(Map<String, Object> data, IContactsImportProgressListener importProgressListener, IOperationObserver observer);
}
