package com.minonia.p2p.containers;

/**
 * Marks the classes that read and write the JSON the peers exchange.
 */
public interface IJSONConstants {
}
