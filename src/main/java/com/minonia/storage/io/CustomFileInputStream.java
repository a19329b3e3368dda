package com.minonia.storage.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * CustomFileInputStream overrides @see FileInputStream in
 * order to implement the finalize() in order to release system resources.
 * Overriding close to ensure that if developer closes the
 * stream then this resource is removed.
 */
public class CustomFileInputStream extends FileInputStream{
	
	private final StreamInputCollection mStreamInputCollection;
	/**
	 * Guards against removing twice, since finalize calls close again after an explicit close.
	 */
	private boolean inCollection = false;

	public CustomFileInputStream(StreamInputCollection streamInputCollection,
			File file) throws FileNotFoundException {
		super(file);

		mStreamInputCollection = streamInputCollection;
		// Registering in the constructor means a stream whose file failed to open never reaches
		// the collection, because super throws first.
		mStreamInputCollection.add(this);
		inCollection = true;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (inCollection) {
			mStreamInputCollection.remove(this);
			inCollection = false;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the stream in case the caller never did
		try {
			// Errors are swallowed because nothing can act on them during finalization.
			close();
		} catch (IOException ex) {
		}
		super.finalize();	
	}
	
	/**
	 * Close without remove. Called by @see StreamInputCollection
	 * which is iterating over everything closing it.
	 */
	public void closeWithoutRemove() {
		try {
			// Skips remove() so the collection can close entries while it is iterating and holding
			// its own lock.
			super.close();
		} catch (IOException e) {
			// Ignore
		}
	}
}
