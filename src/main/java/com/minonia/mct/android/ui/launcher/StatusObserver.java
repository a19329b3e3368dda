package com.minonia.mct.android.ui.launcher;

/**
 * Gets the transfer status updates that StatusUpdateReceiver reads from the launcher service's
 * broadcasts.
 */
public interface StatusObserver {

    /**
     * @param statusCode the MCT event id
     * @param description the event's description
     * @param message the description, the current category and the file count
     * @param details every extra of the update, one "KEY = value" a line
     */
    void statusUpdate(int statusCode, String description, String message, String details);

    /** A name for this observer in the receiver's log. */
    String getListenerTag();
}
