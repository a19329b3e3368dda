package com.bridato.syncdrive.android.model.application;

import android.app.Notification;

/**
 * Class responsible for creating Notifications. These notifications can only be created when the
 * app is alive.
 *
 */

public interface NotificationCreator {

    /**
     * Creates Notifications given a dataTypeId.
     * @param dataTypeId Id of the type of data we want to notify on.
     * @return Notification.
     */
    Notification createNotification(int dataTypeId);

    /**
     * Will notify the user of any change in data of the type specified by dataTypeId.
     * Depending on configuration we may or may not show the notification.
     * @param dataTypeId Id of the type of data we want to notify on.
     */
    void createAndSendNotification(int dataTypeId);

    /**
     * Cancels a notification previously posted by the application using the same id.
     * @param dataTypeId Id to the notification to be cancelled.
     */
    void cancelNotification(int dataTypeId);

    /**
     * Cancels ALL notifications posted by the application.
     */
    void cancelAllNotifications();
}
