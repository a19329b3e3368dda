package com.minonia.storage.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * ObjectInputStream overrides @see ObjectInputStream
 * in order to implement the finalize() in order to release system resources.
 * Overriding close to ensure that if developer closes the
 * stream then this resource is removed.
 */
public class ObjectInputStream extends java.io.ObjectInputStream{

	private final StreamInputCollection mStreamInputCollection;
	
	public ObjectInputStream(StreamInputCollection streamInputCollection,
			InputStream in) throws IOException {
		// The super constructor reads the stream header; if that throws, the stream is never
		// registered.
		super(in);
		mStreamInputCollection = streamInputCollection;
		mStreamInputCollection.add(this);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// Runs only if super.close() succeeds, so a failing close leaves the entry in place until
		// it is pruned.
		mStreamInputCollection.remove(this);
	}


	@Override
	protected void finalize() throws Throwable {
		// Closes the stream in case the caller never did
		try {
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
			// Does not call remove(), which would alter the list the caller is walking.
			super.close();
		} catch (IOException e) {
			// Ignore
		}
	}

}
