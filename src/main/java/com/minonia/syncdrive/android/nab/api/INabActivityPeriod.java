package com.minonia.syncdrive.android.nab.api;

import java.io.Serializable;
import java.util.List;

/**
 * Contacts activity of one period: its date, count and thumbnails.
 */
public interface INabActivityPeriod extends Serializable {

    long getDate();

    int getCount();

    List<String> getThumbnails();
}
