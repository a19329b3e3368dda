/*
 * Extracts contacts through an IContactVcard handler into one file in the app's cache directory,
 * and imports SIM contacts through the same handler. extract opens the handler and passes it a
 * listener that forwards progress. When the listener's end callback fires, it records the
 * extracted and ignored counts that getCount and getIgnoredCount later return. The handler is
 * closed in finally whether or not extraction succeeded.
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

public class AggregatedContactsExtractor extends ContactsExtractor implements TransferConstants {

	final Context mContext;
	private final IContactVcard mContactHandler;
	/**
	 * Both counters are written only in the extraction listener's end callback, so they read 0
	 * until an extraction has finished.
	 */
	private int mCount;
	private int mIgnoredCount;
	private boolean bShuttingDown = false;


	@Override
	public void setShuttingDown(boolean bShuttingDown) {
		this.bShuttingDown = bShuttingDown;
	}
	/**
	 * Aggregated contact extractor ctor.
	 * @param context - android platform context
	 * @param contactHandler - aggregated contact interface
	 */
	public AggregatedContactsExtractor(Context context,
			IContactVcard contactHandler) {
		mContext = context;
		mContactHandler = contactHandler;
		bShuttingDown = false;
	}

	@Override
	public List<com.minonia.mct.sdk.transfer.File> extract(
			final ContentProgress progress) {

		final List<com.minonia.mct.sdk.transfer.File> files = new ArrayList<File>();

		try {
			mContactHandler.open();

			// we will use internal cache for this content, so no need for
			// external storage
			java.io.File cacheDir = mContext.getCacheDir();
			// The handler writes the aggregated contacts to this absolute path, and the same path
			// becomes the single returned file.
			String mAggregatedContactFile = cacheDir.getAbsolutePath() + java.io.File.separator +RemoteStorageManager.META_FILE_NAME_CONTACTS;

			InputStream in = mContactHandler.extract(
					new ITransferListener() {

						@Override
						public void start() {

						}

						@Override
						public void progress(int pos, int total, int percent) {
							progress.progress(new ProgressInfo(pos, total));
						}

						@Override
						public void end() {
							// Counts are read from the handler at the end of extraction, not
							// accumulated from the progress callbacks.
							mCount = mContactHandler.getExtractedCount();
							mIgnoredCount = mContactHandler.getIgnoredCount();
							progress.complete();
						}
					}, mAggregatedContactFile);
			// A non-null stream marks that the file was produced. The stream is closed at once
			// because only the file path is passed on, and a null result leaves the list empty.
			if (in != null) {
				in.close();
				files.add(new File(mAggregatedContactFile));
			}

		} catch (IOException e) {
			progress.error(e);
		} finally {
			// The handler is closed after both success and IOException. Other exception types
			// still propagate to the caller after the close runs.
			if (mContactHandler != null) {
				mContactHandler.close();
			}
		}

		// The list holds at most one file and is empty when the handler returned no stream or an
		// IOException occurred.
		return files;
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
		// This catch only covers exceptions thrown synchronously by importContacts.
		try {
			// Progress, completion and failure come only through the listener callbacks; onFailed
			// reports an error to the progress listener.
			mContactHandler.importContacts(null, new IContactImportListener() {
				@Override
				public void start() {

				}

				@Override
				public void progress(int pos, int total, String nakedNumber) {
					progress.progress(new ProgressInfo(pos, total));
				}

				@Override
				public void end(Map<String, Object> arg0) {
					progress.complete();
				}

				@Override
				public void onFailed() {
					progress.error(new Exception("SIM contacts import failed"));
					
				}
			});
		} catch (Exception e) {
			progress.error(e);
		}
	}
}
