/*
 * Writes the items of a PIMItemsExportToFile into an XML file under an item-list root, with each
 * item's raw bytes inside a CDATA section. It then reopens the file and returns it as a stream.
 * open must come first to set and open the source. process reports start, progress and end to an
 * optional listener and returns null on any exception.
 */
package com.vallevel.transfer.client;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.transfer.ITransferListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamProcessor {
	private static final String TAG = "StreamProcessor - ";
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	private static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	private static final String xmlCDataStart = "<![CDATA[";
	private static final String xmlCDataEnd = "]]>";

	/**
	 * Number of items written; open and process reset it, and it grows by one after each item is
	 * written.
	 */
	private int _extracted = 0;
	/** The items to export */
	private PIMItemsExportToFile _pimItemsExportToFile;
	/**
	 * Held as a field so that destroy can close a file that process left open.
	 */
	private FileOutputStream _output;

	/**
	 * Checked before each item, so an export stops only after the current item is finished.
	 */
	private boolean _shuttingdown = false;

	public StreamProcessor(Context context) {
	}

	public void open(PIMItemsExportToFile pimItemsExportToFile) {
		_pimItemsExportToFile = pimItemsExportToFile;
		_pimItemsExportToFile.open();
		_extracted = 0;
	}

	/**
	 * Negative counts are clamped to 0, and the result is 0 before open.
	 */
	public int getCount() {
		int count = _pimItemsExportToFile != null ? _pimItemsExportToFile.getCount()
				: 0;
		return count < 0 ? 0 : count;
	}

	public int getExtractedCount() {
		return _extracted;
	}

	public void setShuttingDown(boolean shuttingDown) {
		_shuttingdown = shuttingDown;
	}

	/**
	 * Fill the output stream of the PIMItemsExportToFile
	 *
	 * @param itemListListener
	 *            The item list listener
	 * @param outputFileName
	 *            The output file name
	 * @return The exported stream
	 */
	public InputStream process(ITransferListener itemListListener, String outputFileName) {
		InputStream inputStream = null;
		boolean endList = false;

		try {
			if (itemListListener != null) {
				itemListListener.start();
			}
			_extracted = 0;

			java.io.File file = new java.io.File(outputFileName);
			if (file.exists()) {
				file.delete();
			}

			// outputFileName must include a directory; a bare name has no parent, this throws, and
			// process returns null.
			file.getParentFile().mkdirs();

			_output = new FileOutputStream(file.getAbsolutePath());
			_output.write(xmlHeader.getBytes("UTF-8"));
			String listHeader = "<item-list count=\"";
			_output.write(listHeader.getBytes("UTF-8"));
			// The count written is the source count at the start. Skipped items lower the number
			// actually written: with 5 counted and one null result, 4 items appear under
			// count="5".
			_output.write(String.valueOf(_pimItemsExportToFile.getCount()).getBytes(
					"UTF-8"));
			String listTag = "\">";
			_output.write(listTag.getBytes("UTF-8"));

			try {
				int size = _pimItemsExportToFile.getCount();
				// An empty export has no last item to close the list after, so it is closed below.
				endList = !_pimItemsExportToFile.hasNext();
				while (_pimItemsExportToFile.hasNext() && !_shuttingdown) {
					_pimItemsExportToFile.moveToNext();
					long syncId = _pimItemsExportToFile.getId();

					if (syncId > 0) {
						byte[] data = _pimItemsExportToFile.getResult();
						if (data != null) {
							String entryStart = "<item id=\"";
							_output.write(entryStart.getBytes("UTF-8"));
							_output.write(String.valueOf(syncId).getBytes("UTF-8"));

							String entryAttr = "\">";
							_output.write(entryAttr.getBytes("UTF-8"));

							_output.write(xmlCDataStart.getBytes("UTF-8"));
							_output.write(data);
							_output.write(xmlCDataEnd.getBytes("UTF-8"));
							String entryEnd = "</item>";
							_output.write(entryEnd.getBytes("UTF-8"));

							// The closing tag is written right after the last item, or in finally
							// when endList is set, so only one path closes the list.
							if (!_pimItemsExportToFile.hasNext() && !endList) {
								// If this is the last one, end list tag
								String itemListEnd = "</item-list>";
								_output.write(itemListEnd.getBytes("UTF-8"));
							}
							_output.flush();

							if (itemListListener != null) {
								// Reports the index before incrementing it, so with a size of 3
								// the calls get 0, 1 and 2.
								itemListListener.progress(_extracted++, size, 0);
							}
						} else {
							if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "process no data");
							// A skipped item cannot close the list after itself, so endList hands
							// the closing tag to finally.
							endList = true;
						}
					} else {
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "process syncid is null");
						endList = true;
					}
				}
			} catch (java.io.FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				// Rethrown after finally runs, then caught below, so the method returns null.
				throw fnfe;
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			} finally {
				if (endList) {
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG
							+ "fillBuffer next id return false, we close the xml list");
					String itemListEnd = "</item-list>";
					_output.write(itemListEnd.getBytes("UTF-8"));
					_output.flush();
				}

				if (_output != null) {
					try {
						_output.close();
					} catch (java.io.IOException e) {
					}
				}
				_pimItemsExportToFile.close();
				// The caller owns this stream and must close it.
				inputStream = new FileInputStream(file.getAbsolutePath());
			}

			if (itemListListener != null) {
				itemListListener.end();
			}
		} catch (Exception e) {
			inputStream = null;
		}

		return inputStream;
	}

	public void destroy() {
		close();
	}

	private void close() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "close");
		if (_pimItemsExportToFile != null) {
			_pimItemsExportToFile.close();
		}

		if (_output != null) {
			try {
				_output.close();
			} catch (IOException e) {
			}
		}
	}
}
