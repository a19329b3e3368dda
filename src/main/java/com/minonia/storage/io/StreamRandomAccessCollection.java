package com.minonia.storage.io;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * StreamRandomAccessCollection is a collection of all open random access files. The caller is
 * responsible for closing them, BUT if they don't then closeAndRemove frees them.
 * @see WeakReference
 */
public class StreamRandomAccessCollection {

	final List<WeakReference<RandomAccessFile>> mListFiles = Collections
			.synchronizedList(new ArrayList<WeakReference<RandomAccessFile>>());

	public void add(RandomAccessFile file) {
		mListFiles.add(new WeakReference<RandomAccessFile>(file));
	}

	/**
	 * Removes the file from the collection; cleared references met on the way are pruned too.
	 */
	public void remove(RandomAccessFile file) {
		synchronized (mListFiles) {
			for (int i = 0; i < mListFiles.size(); i++) {
				RandomAccessFile f = mListFiles.get(i).get();
				if (f != null && f == file) {
					mListFiles.remove(i);
					return;
				} else if (f == null) {
					mListFiles.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Walk the entire list of files and close them.
	 */
	public void closeAndRemove() {
		synchronized (mListFiles) {
			for (WeakReference<RandomAccessFile> ref : mListFiles) {
				RandomAccessFile f = ref.get();
				if (f != null) {
					f.closeWithoutRemove();
				}
			}
			mListFiles.clear();
		}
	}
}
