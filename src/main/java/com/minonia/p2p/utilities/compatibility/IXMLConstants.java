package com.minonia.p2p.utilities.compatibility;

/**
 * Marks the readers of the compatibility matrix XML.
 */
public interface IXMLConstants {
}
