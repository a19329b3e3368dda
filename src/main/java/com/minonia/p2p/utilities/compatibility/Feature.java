package com.minonia.p2p.utilities.compatibility;

import java.util.HashMap;
import java.util.Map;

/**
 * A feature of the compatibility matrix: its operations by id.
 */
public class Feature {
    private final Map<String, Operation> operationMap = new HashMap<String, Operation>();

    public Map<String, Operation> getOperationMap() {
        return operationMap;
    }
}
