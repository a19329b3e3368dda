/*
 * Exports contacts through an IContactVcard handler into one file in the app cache directory, and
 * returns that file as a one-element list. It also starts a SIM contacts import through the same
 * handler. During extract, a listener relays the handler's progress and, at the end, stores the
 * extracted and ignored counts that getCount and getIgnoredCount later return. The handler is
 * closed in a finally block whether or not extraction succeeds.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.ITransferListener;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RawContactsExtractor extends ContactsExtractor implements
		TransferConstants {

	final Context mContext;
	private final IContactVcard mContactHandler;
	private int mCount, mIgnoredCount;
	private boolean bShuttingDown = false;

	@Override
	public void setShuttingDown(boolean bShutdown) {
		bShuttingDown = bShutdown;
	}

	public RawContactsExtractor(Context context,
			IContactVcard contactHandler) {
		mContext = context;
		this.mContactHandler = contactHandler;
		bShuttingDown = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minonia.mct.sdk.interfaces.Extractor#extract()
	 */
	@Override
	public List<File> extract(final ContentProgress progress) {

		List<File> newList = new ArrayList<File>();
		try {
			mContactHandler.open();
			// The output file is always the contacts meta file name under the cache directory, so
			// each run writes to the same path.
			String filePath = mContext.getCacheDir().getAbsolutePath()
					+ java.io.File.separator
					+ RemoteStorageManager.META_FILE_NAME_CONTACTS;

			InputStream stream = mContactHandler.extract(
					new ITransferListener() {

						@Override
						public void start() {
						}

						@Override
						public void progress(int dataTransferred,
								int noOfNewContentTrnasferred,
								int totalToBeTransferred) {
							// The handler's transferred amount and new-content count are passed
							// into ProgressInfo as its two values.
							progress.progress(new ProgressInfo(
									dataTransferred, noOfNewContentTrnasferred));
						}

						@Override
						public void end() {
							// The counts are updated only when the handler calls end. Until then,
							// getCount and getIgnoredCount return 0 or the values from an earlier
							// run.
							mCount = mContactHandler
									.getExtractedCount();
							mIgnoredCount = mContactHandler
									.getIgnoredCount();
							progress.complete();

						}
					}, filePath);

			// The file path is added only when the handler returned a stream, so a null stream
			// gives an empty list with no error. The stream is closed before the path is handed
			// on.
			if (stream != null) {
				stream.close();
				newList.add(new File(filePath));
			}

		} catch (IOException e) {
			// Only an IOException goes to progress.error. Other exceptions propagate after the
			// finally block closes the handler.
			progress.error(e);
		} finally {
			if(mContactHandler != null) {
				mContactHandler.close();
			}
		}
		return newList;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public int getIgnoredCount() {
		return mIgnoredCount;
	}

	@Override
	public void importSim(final ContentProgress progress) {
		try {
			mContactHandler.importContacts(null,
					new IContactImportListener() {

						@Override
						public void start() {
						}

						@Override
						public void progress(int dataTransferred,
								int noOfNewContentTransferred,
								String msgString) {
							progress.progress(new ProgressInfo(
									dataTransferred, noOfNewContentTransferred));

						}

						@Override
						public void onFailed() {
							progress.error(new Exception("SIM contacts import failed"));
						}

						@Override
						public void end(Map<String, Object> resultMap) {
							progress.complete();

						}
					});
		} catch (Exception e) {
			// Any exception thrown while starting the import is reported through progress.error,
			// just as the listener's onFailed reports a failure.
			progress.error(e);
		}
	}
}
