package com.minonia.p2p.utilities.compatibility;

import com.minonia.p2p.utilities.Version;

/**
 * An operation of a feature and the range of peer versions it works with.
 */
public class Operation {
    final Version minVersion;
    final Version maxVersion;

    public Operation(Version minVersion, Version maxVersion) {
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
    }
}
