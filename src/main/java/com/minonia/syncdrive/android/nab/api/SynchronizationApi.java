package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

import java.util.List;
import java.util.Map;

/**
 * Address-book sync: start and cancel, accounts, settings and last sync informations.
 */
public interface SynchronizationApi {

    boolean tryToConnect();

    OperationResult initiateSyncNow(Map<String, Object> extras, ISyncProgressListener listener, IOperationObserver operationObserver);

    void cancelOngoingSyncOp();

    boolean isSyncing();

    List<NabAccount> getSyncAccounts();

    OperationResult setSyncAccounts(List<NabAccount> listAccount, IOperationObserver operationObserver);

    void retrieveSyncInformations(IOperationObserver operationObserver, boolean isPendingCountRead) throws NabException;

    void setNetWork(boolean wifiOnly) throws NabException;

    void setAllowRoaming(boolean allowRoaming) throws NabException;

    void setAutoSync(boolean autoSync, IOperationObserver mergePolicy) throws NabException;

    boolean isAutoSyncEnabled() throws NabException;
}
