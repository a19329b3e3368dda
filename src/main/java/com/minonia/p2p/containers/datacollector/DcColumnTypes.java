package com.minonia.p2p.containers.datacollector;

/**
 * The value type of a data collection column.
 */
public enum DcColumnTypes {
    INTEGER, LONG, STRING, TIMESTAMP
}
