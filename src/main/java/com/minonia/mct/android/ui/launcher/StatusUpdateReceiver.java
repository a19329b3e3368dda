/*
 * Receives progress broadcasts and turns them into two strings for a registered observer. When the
 * action matches, onReceive reads the transfer extras from the intent's Bundle and builds a short
 * status line. It also builds a numbered multi-line dump of every extra and passes both, with the
 * event id and description, to StatusObserver.statusUpdate. An observer must be set with
 * setObserver before a broadcast arrives, or nothing is delivered. The log set with
 * setObserversLog is optional and is only written when an observer is also set.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.util.Log;

public class StatusUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "StatusUpdateReceiver";

    /**
     * Static, so the count is shared by every instance of the receiver; it grows only when an
     * update is actually handed to an observer, and the pre-increment makes the first dump read
     * "UPDATE #1".
     */
    public static int updNum = 0;
    private StatusObserver listener;
    private Log mLog;
    private static final String EOL = "\n";

    public void setObserver(StatusObserver obs) {
        listener = obs;
    }

    public void setObserversLog(Log mLog) {
        this.mLog = mLog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both fields are checked because the log line includes the observer's tag.
        if (mLog != null && listener != null) {
            mLog.i(TAG, "onReceiver(%s) is triggered. action=%s", listener.getListenerTag(), action);
        }
        // Any other action is ignored after the optional log line.
        if ("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver".equals(action)) {
            if (listener != null) {
                // These defaults are what the observer sees when the intent carries no extras.
                int eventId = 0, transferProgress = 0, totalFiles = 0, completedFiles = 0, errorFiles = 0, listeningPort = 0;
                long eventTimeStamp = 0, totalBytes = 0, completedBytes = 0, completedBytesCategory = 0, totalBytesCategory = 0;
                String eventIdDsc = "", eta = "", dataCategories = "", dataCategory = "", errorMsg = "";

                Bundle b = intent.getExtras();
                int totalFilesCategory = 0, completedFilesCategory = 0, errorFilesCategory = 0;
                if (b != null) {
                    // Bundle getters return 0 for a missing numeric key and null for a missing
                    // String key, so absent extras arrive as 0 or null rather than failing.
                    eventId = b.getInt("MCT_EVENT_ID");
                    eventIdDsc = b.getString("MCT_EVENT_ID_DSC");
                    eventTimeStamp = b.getLong("MCT_EVENT_TIMESTAMP");
                    eta = b.getString("MCT_EVENT_ETA");
                    transferProgress = b.getInt("MCT_EVENT_TRANSFER_PROGRESS");
                    dataCategories = b.getString("MCT_EVENT_DATA_CATEGORIES");
                    totalBytes = b.getLong("MCT_EVENT_DATA_TOTAL_BYTES");
                    completedBytes = b.getLong("MCT_EVENT_DATA_COMPLETED_BYTES");
                    totalFiles = b.getInt("MCT_EVENT_DATA_TOTAL_FILES");
                    completedFiles = b.getInt("MCT_EVENT_DATA_COMPLETED_FILES");
                    errorFiles = b.getInt("MCT_EVENT_DATA_ERROR_FILES");
                    dataCategory = b.getString("MCT_EVENT_CURRENT_CATEGORY");
                    completedBytesCategory = b
                            .getLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY");
                    totalBytesCategory = b
                            .getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
                    totalFilesCategory = b
                            .getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
                    completedFilesCategory = b
                            .getInt("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY");
                    errorFilesCategory = b
                            .getInt("MCT_EVENT_DATA_ERROR_FILES_CATEGORY");
                    listeningPort = b
                            .getInt("MCT_EVENT_LISTENING_PORT");
                    errorMsg = b.getString("MCT_EVENT_ERROR_MSG");
                }
                // Only the category is turned from null to ""; the other strings are concatenated
                // as they are, so a missing one prints as "null".
                if (dataCategory == null)
                    dataCategory = "";
                String message = eventIdDsc + " " + dataCategory;
                // For example, description "COPYING", category "PHOTOS", 3 of 10 files gives
                // "COPYING PHOTOS 3 of 10"; with totalFiles 0 the count part is left out.
                if (totalFiles > 0) {
                    message += " " + Integer.toString(completedFiles) + " of "
                            + Integer.toString(totalFiles);
                }
                // The fourth argument starts with a newline, then has "UPDATE #n" and one "KEY =
                // value" line per extra, with a trailing newline.
                listener.statusUpdate(eventId, eventIdDsc, message, EOL + "UPDATE #" + (++updNum)
                                + EOL + "MCT_EVENT_ID" + " = " + eventId
                                + EOL + "MCT_EVENT_ID_DSC" + " = " + eventIdDsc
                                + EOL + "MCT_EVENT_TIMESTAMP" + " = "
                                + eventTimeStamp
                                + EOL + "MCT_EVENT_ETA" + " = " + eta
                                + EOL + "MCT_EVENT_TRANSFER_PROGRESS" + " = " + transferProgress + EOL
                                + "MCT_EVENT_DATA_CATEGORIES" + " = "
                                + dataCategories + EOL +
                                "MCT_EVENT_DATA_TOTAL_BYTES" + " = "
                                + totalBytes + EOL
                                + "MCT_EVENT_DATA_COMPLETED_BYTES" + " = "
                                + completedBytes + EOL
                                + "MCT_EVENT_DATA_TOTAL_FILES" + " = "
                                + totalFiles + EOL
                                + "MCT_EVENT_DATA_COMPLETED_FILES" + " = "
                                + completedFiles + EOL
                                + "MCT_EVENT_DATA_ERROR_FILES" + " = "
                                + errorFiles
                                + EOL
                                + "MCT_EVENT_CURRENT_CATEGORY" + " = " + dataCategory
                                + EOL
                                + "MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY"
                                + " = "
                                + completedBytesCategory + EOL
                                + "MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY" + " = "
                                + totalBytesCategory + EOL
                                + "MCT_EVENT_DATA_TOTAL_FILES_CATEGORY" + " = "
                                + totalFilesCategory
                                + EOL
                                + "MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY"
                                + " = "
                                + completedFilesCategory + EOL
                                + "MCT_EVENT_DATA_ERROR_FILES_CATEGORY" + " = "
                                + errorFilesCategory + EOL
                                + "MCT_EVENT_ERROR_MSG" + " = " + errorMsg
                                + EOL
                                + "MCT_EVENT_LISTENING_PORT" + " = " + listeningPort
                                + EOL
                );
            }
        }
    }
}
