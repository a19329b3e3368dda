package com.minonia.syncdrive.android.nab.api;

/**
 * Told of each contact a contacts import sends.
 */
public interface IContactsImportProgressListener {

    void onContactsImportProgress(long totalCount, long importedCount, String contactIdList);
}
