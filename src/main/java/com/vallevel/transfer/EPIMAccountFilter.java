package com.vallevel.transfer;

/**
 * Which accounts to list: all of them, or the SIM ones only.
 */
public enum EPIMAccountFilter {
    TYPE_ALL,
    TYPE_SIM
}
