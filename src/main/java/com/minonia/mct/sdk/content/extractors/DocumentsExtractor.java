/*
 * Finds document files by extension under external storage rather than through a media store
 * query, which is why open returns no cursor. extract runs deepSearch, which lower-cases and
 * splits the extension list and then recursively walks each searchable folder with commons-io
 * FileUtils.listFiles. The file filter itself adds every match to the results and reports
 * progress. Completion is reported with an empty category and the number of files found.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class DocumentsExtractor extends MediaExtractor {

	public DocumentsExtractor(Context context, Log log) {
		super(context, log);
	}

	@Override
	protected Cursor open() {
		// No cursor is used; extract finds files by walking the file system instead.
		return null;
	}

	@Override
	protected File getFileLocation(Cursor cursor) {
		return new File(cursor.getString(getColumnIndex(cursor,
				MediaStore.Images.Media.DATA)));
	}

	static final String SEPERATOR = ",";

	@Override
	public List<com.minonia.mct.sdk.transfer.File> extract(
			ContentProgress contentProgress) {
		final List<com.minonia.mct.sdk.transfer.File> files = deepSearch(contentProgress);
		contentProgress.complete("", files.size());
		return files;
	}

	/**
	 * Comma-separated and lower-cased before the split, and compared with the lower-cased file
	 * extension, so "Report.PDF" matches "pdf".
	 */
	final String extensions = "pdf,xls,xlsx,doc,docx,wps,wpd,odt,"
			+ "ppt,pptx,pps,txt,ac3,ai,log,dot,"
			+ "epub,rtf,lit,tr2,tr3,docm,dotx,"
			+ "wpt,et,odg,jnt,dps,dat,swf,"
			+ "odp,ods,xlt,ett,ott,mobi,msg,"
			+ "azw,wrd,xlsm,html,xps,xml,"
			+ "tr,prc,pdb,kf8";

	private List<com.minonia.mct.sdk.transfer.File> deepSearch(ContentProgress progress) {
		final List<com.minonia.mct.sdk.transfer.File> results = new ArrayList<com.minonia.mct.sdk.transfer.File>();

		final List<String> allowed = Arrays.asList(extensions.toLowerCase()
				.split(SEPERATOR));
		List<File> folders = getSearchableFolders();
		for (File folder : folders)
			deepSearch(folder, results, allowed, progress);

		return results;
	}

	void deepSearch(File folder,
			final List<com.minonia.mct.sdk.transfer.File> results, final List<String> allowed,
			final ContentProgress contentProgress) {
		if (folder != null && folder.isDirectory())
			FileUtils.listFiles(folder, new IOFileFilter() {
				@Override
				public boolean accept(File file, String name) {
					return accept(new File(file, name));
				}

				@Override
				public boolean accept(File file) {
					if (file.isFile()) {
						String extension = FilenameUtils.getExtension(file
								.getAbsolutePath());
						// Files with no extension are skipped without being logged.
						if (!TextUtils.isEmpty(extension)) {
							// Files for which isLocalPrivate returns true, or whose extension is
							// not listed, are logged and skipped.
							if (!isLocalPrivate(file)
									&& allowed.contains(extension
											.toLowerCase())) {
								com.minonia.mct.sdk.transfer.File f = new com.minonia.mct.sdk.transfer.File(file.getAbsolutePath());
								results.add(f);
								contentProgress
										.progress(new ProgressInfo(results
												.size(), 0L));
								return true;
							} else {
								log.i(getTag(),
										"MediaScanner (documents) ignoring "
												+ file.getPath());
							}
						}
					}
					return false;
				}
			}, TrueFileFilter.INSTANCE);
		else {
			log.i(getTag(),
					(folder == null ? "No searchable folder (null)!!!"
							: "folder " + folder.getAbsolutePath()
									+ " is not a directory!!!"));
		}
	}

	List<File> getSearchableFolders() {
		final List<File> folders = new ArrayList<File>();
		// Only the primary external storage directory is searched.
		folders.add(Environment.getExternalStorageDirectory());
		return folders;
	}

	@Override
	public String getTag() {
		return "document.sync";
	}
}
