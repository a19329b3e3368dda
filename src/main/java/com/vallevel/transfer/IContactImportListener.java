package com.vallevel.transfer;

import java.util.Map;

/**
 * Told of a SIM contacts import: start, each contact, the end with its counts, or the failure.
 */
public interface IContactImportListener {

    void start();

    void progress(int index, int total, String displayName);

    void end(Map<String, Object> result);

    void onFailed();
}
