package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the contacts extractor when Android M+ still denies the contacts permission: it
 * reads nothing and reports an empty, complete extraction, so the scan goes on with the other
 * categories.
 */
public class ContactsExtractorMarshmallowCompat extends ContactsExtractor {

    private final Context mContext;

    public ContactsExtractorMarshmallowCompat(Context context) {
        mContext = context;
    }

    @Override
    public List<File> extract(ContentProgress progress) {
        progress.progress(new ProgressInfo(0, 0));
        progress.complete("contacts.sync", 0);
        progress.complete();
        return new ArrayList<File>();
    }

    @Override
    public void setShuttingDown(boolean shuttingDown) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public int getIgnoredCount() {
        return 0;
    }
}
