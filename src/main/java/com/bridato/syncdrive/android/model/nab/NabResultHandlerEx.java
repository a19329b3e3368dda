package com.bridato.syncdrive.android.model.nab;

/**
 * A NabResultHandler that is also told the progress of a contacts import.
 */
public interface NabResultHandlerEx extends NabResultHandler {

    void onNabCallProgress(long totalCount, long importedCount, String contactIdList);
}
