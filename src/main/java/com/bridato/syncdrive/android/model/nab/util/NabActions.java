package com.bridato.syncdrive.android.model.nab.util;

/**
 * Address-book (NAB) operations, as reported to a NabResultHandler.
 */
public enum NabActions {
    SYNCHRONIZE,
    CANCEL_SYNC,
    GET_SYNC_ACCOUNT,
    SET_SYNC_ACCOUNT,
    GET_SYNC_INFORMATIONS,
    SET_AUTO_SYNC,
    SET_NETWORK,
    SET_ALLOW_ROAMING,
    BATTERY_LOW,
    BATTERY_OK,
    GET_APP_TOKENS,
    SET_ACCOUNT_FILE_PATH,
    SET_PUSH_TOKEN,
    GET_REMOTE_ACCOUNTS,
    REFRESH_ACTIVITY,
    IMPORT_SIM_CONTACTS
}
