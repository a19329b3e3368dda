package com.minonia.syncdrive.android.nab.api;

/**
 * The periods the contacts activity is counted over: the last day, week and month.
 */
public enum ENabActivityPeriod {
    DAY,
    WEEK,
    MONTH
}
