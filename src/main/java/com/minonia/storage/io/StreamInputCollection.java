package com.minonia.storage.io;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * StreamInputCollection is a collection of all open file streams which are opened for reading.
 * The caller is responsible for freeing resources, BUT if they don't then we must free them.
 * @see WeakReference
 */
public class StreamInputCollection {
	/**
	 * Holds only weak references, so registration never keeps a stream from being collected.
	 */
	final List<WeakReference<InputStream>> mListInput = Collections
			.synchronizedList(new ArrayList<WeakReference<InputStream>>());

	/**
	 * Adds an @see inputStream to a list of streams which should be closed at
	 * some point in time
	 * 
	 * @param inputStream
	 */
	public void add(InputStream inputStream) {
		mListInput.add(new WeakReference<InputStream>((InputStream) inputStream));
	}

	/**
	 * Removes the inputStream from the collection of streams, used as normal course
	 * of action to remove a stream
	 * 
	 * @param inputStream
	 */
	public void remove(InputStream inputStream) {
		// Holds the list lock so index-based iteration is not broken by concurrent add or remove.
		synchronized (mListInput) {
			for (int i = 0; i < mListInput.size(); i++) {
				try {
					WeakReference<InputStream> weakInput = (WeakReference<InputStream>) mListInput
							.get(i);
					if (weakInput != null) {
						InputStream input = (InputStream) weakInput.get();
						// Compares by identity, not equals(), so only this exact stream instance
						// is removed.
						if (input != null && inputStream != null
								&& input == inputStream) {
							mListInput.remove(weakInput);
							//We are done nothing else to do
							return;
						} else {
							// The stream was already collected, drop its reference
							if (input == null) {
								mListInput.remove(weakInput);
								// Steps back because removing an element shifts later entries down
								// one index.
								i--;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walk the entire list of streams free them.
	 */
	public void closeAndRemove() {
		synchronized (mListInput) {
			for (int i = 0; i < mListInput.size(); i++) {
				try {
					WeakReference<InputStream> weakInput = (WeakReference<InputStream>) mListInput
							.get(i);
					if (weakInput != null) {
						InputStream input = (InputStream) weakInput.get();

						if (input != null) {
							try {

								// Project wrappers are closed without remove() so the list is not
								// changed under this loop except by the removal below.
								if (input instanceof CustomFileInputStream) {
									((CustomFileInputStream) input)
											.closeWithoutRemove();
								} else if (input instanceof ObjectInputStream) {
									((ObjectInputStream) input)
											.closeWithoutRemove();
								} else {
									input.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Every entry is removed whether it was still live or already cleared, so
						// the list is empty afterwards.
						mListInput.remove(weakInput);
						i--;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
