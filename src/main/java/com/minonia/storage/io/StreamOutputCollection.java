package com.minonia.storage.io;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * StreamOutputCollection is a collection of all open file streams which are opened for writing.
 * The caller is responsible for freeing resources, BUT if they don't then we must free them.
 * @see WeakReference
 */
public class StreamOutputCollection {

	/**
	 * Synchronized list; unlike the input collection, remove and closeAndRemove do not lock it, so
	 * each call is atomic but a whole loop is not.
	 */
	List<WeakReference<OutputStream>> mListOutput = null;

	public StreamOutputCollection() {
		mListOutput = Collections
				.synchronizedList(new ArrayList<WeakReference<OutputStream>>());
	}

	/**
	 * Adds an @see outputStream to a list of streams which should be closed at
	 * some point in time
	 * 
	 * @param outputStream
	 */
	public void add(OutputStream outputStream) {
		mListOutput.add(new WeakReference<OutputStream>(
				(OutputStream) outputStream));
	}

	/**
	 * Removes the outputStream from the collection of streams, used as normal
	 * course of action to remove a stream
	 * 
	 * @param outputStream
	 */
	public void remove(OutputStream outputStream) {
		try {
			// Not locked as a block, so an add on another thread can shift indices mid-loop; any
			// exception is silently ignored.
			for (int i = 0; i < mListOutput.size(); i++) {
				WeakReference<OutputStream> weakOutput = (WeakReference<OutputStream>) mListOutput
						.get(i);
				if (weakOutput != null) {
					OutputStream output = (OutputStream) weakOutput.get();
					if (output != null && outputStream != null
							&& output == outputStream) {
						mListOutput.remove(weakOutput);
						// Nothing else to do we are done
						return;
					} else {
						// The stream was already collected, drop its reference
						if (output == null) {
							mListOutput.remove(weakOutput);
							// Step back one index to compensate for the element shift after
							// removal.
							i--;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Walk the entire list of streams free them.
	 */
	public void closeAndRemove() {
		try {
			for (int i = 0; i < mListOutput.size(); i++) {
				WeakReference<OutputStream> weakOutput = (WeakReference<OutputStream>) mListOutput
						.get(i);
				if (weakOutput != null) {
					OutputStream output = (OutputStream) weakOutput.get();

					if (output != null) {
						try {

							// Tests the project FileOutputStream, not java.io's, so its own close
							// does not call remove during the walk.
							if (output instanceof FileOutputStream) {
								((FileOutputStream) output)
										.closeWithoutRemove();
							} else if (output instanceof ObjectOutputStream) {
								((ObjectOutputStream) output)
										.closeWithoutRemove();
							} else {
								output.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Clears the entry even if close failed; after the loop the list is empty.
					mListOutput.remove(weakOutput);
					i--;
				}
			}
		} catch (Exception e) {
		}
	}
}
