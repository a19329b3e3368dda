package com.minonia.mct.sdk.contacts.aggregated;

import android.content.Context;

import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>AggregatedContacts implements the metadata extraction and data insertion for Contacts as a single aggregated entry
 * The data itself is treated as binary and handled as a unit, leaving the vCard format packing to the
 * implementation of vCard class it wraps.</p>
 */
public class AggregatedContacts {

    private static final boolean DEBUG_ = false;
    private final Context context;

    private IContactVcard _contactHandler;

    /**
     * <p>AggregatedContacts constructor</p>
     *
     * @param context application context is required
     */
    public AggregatedContacts(Context context) {
        this.context = context;

        // If opening the handler fails, it is left null so getCount reports 0 instead of throwing.
        try {
            _contactHandler = new ContactVcardImpl(context, R.xml.account);
            _contactHandler.open();
        } catch (IOException e) {
            // A null handler makes extract and a non-null insert fail with an exception that ends
            // up in the returned result.
            _contactHandler = null;
        }
    }

    /**
     * <p>close releases the reference to the wrapped vCard handler</p>
     */
    public synchronized void close() {
        // Only the reference is dropped; the handler is not told to release anything here.
        if (_contactHandler != null) {
            _contactHandler = null;
        }
    }

    /**
     * <p>getCount returns total count of contacts available</p>
     *
     * @return totalCount of contacts available, 0 if the handler could not be opened
     */
    public int getCount() {
        // With no handler the count is 0 rather than an error.
        final int totalCount;

        if (_contactHandler != null) {
            totalCount = _contactHandler.getCount();
        } else {
            totalCount = 0;
        }

        return totalCount;
    }

    /**
     * <p>extract performs extraction of contacts in vCard format into a file in the cache directory</p>
     *
     * @param progress wrapper for progress update
     * @return ExtractionResult that contains InputStream of vCard data, file name and any error if it happen
     */
    public ExtractionResult extract(IProgress progress) {
        ExtractionResult result;
        try {
            // The same fixed name in the cache directory is used on every call, so each extraction
            // targets the same path.
            final String content = context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.META_FILE_NAME_CONTACTS;
            // The extracted count is read only after extract returns, so it reflects this run.
            result = new ExtractionResult(_contactHandler.extract(progress, content)
                    , _contactHandler.getExtractedCount()
                    , content);
        } catch (Exception e) {
            // Any failure, including a null handler, becomes a result with count 0 and no stream
            // or file name.
            result = new ExtractionResult(e);
        }

        return result;
    }

    /**
     * <p>insert performs insertion of contacts into device specific data store using InputStream of vCard data supplied</p>
     *
     * @param vcard    vcard data in InputStream
     * @param progress wrapper for progress update
     * @return Insertion result with count 0, or the error if insertion failed
     */
    public InsertionResult insert(InputStream vcard, IProgress progress) {
        InsertionResult result;

        try {
            // A null stream is skipped and still reported as success with count 0.
            if (vcard != null) {
                _contactHandler.insert(vcard, progress);
            }

            // The count is always 0 here, even when contacts were inserted.
            result = new InsertionResult(0);
        } catch (Exception e) {
            result = new InsertionResult(e);
        }

        return result;
    }

    public class ExtractionResult
            extends Result {
        final InputStream stream;
        String fileInfo = null;

        public ExtractionResult(InputStream stream, int count, String fileInfo) {
            super(count);

            this.stream = stream;
            this.fileInfo = fileInfo;
        }

        /**
         * Failure results keep fileInfo null, so callers should check getError before using the
         * stream or file name.
         */
        public ExtractionResult(Exception e) {
            super(0, e);

            stream = null;
        }

        public InputStream getInputStream() {
            return stream;
        }

        public String getFileInfo() {
            return fileInfo;
        }
    }

    public class InsertionResult
            extends Result {
        protected InsertionResult(int count) {
            super(count);
        }

        protected InsertionResult(Exception e) {
            super(0, e);
        }
    }
}
