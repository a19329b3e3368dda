package com.minonia.mct.sdk.content.extractors;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.Extractor;

/**
 * Base of the extractors that write the device's contacts to a vCard file. Besides the files,
 * each tells how many contacts it wrote and how many it skipped, and may import the SIM card's
 * contacts first.
 */
public abstract class ContactsExtractor implements Extractor {

    /**
     * Asks a running extraction to stop at its next check.
     */
    public abstract void setShuttingDown(boolean shuttingDown);

    public abstract int getCount();

    public abstract int getIgnoredCount();

    /**
     * Imports the SIM card's contacts into the address book before extraction. An extractor that
     * cannot reach the SIM reports completion at once.
     */
    public void importSim(ContentProgress progress) {
        progress.complete();
    }
}
