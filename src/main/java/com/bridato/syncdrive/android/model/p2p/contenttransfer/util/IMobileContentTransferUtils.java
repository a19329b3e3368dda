/*
 * Declares helper operations that turn millisecond and byte counts into display strings, report
 * Wi-Fi and IP details as strings given a Context, and return a destination File and the free
 * space of a File.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;

import java.io.File;

public interface IMobileContentTransferUtils {
    String formatTime(long timeInMillis);

    String formatEta(long etaInMillis);

    String getLocalWIFIAddress(Context context);

    String getIPAddress();

    String getWifiShortName(Context context);

    String getWifiName(Context context);

    String readableFileSize(long size);

    File getDestination();

    long getAvailableSpace(File file);
}
