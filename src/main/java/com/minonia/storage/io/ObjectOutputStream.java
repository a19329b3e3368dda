package com.minonia.storage.io;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStream extends java.io.ObjectOutputStream {

	private final StreamOutputCollection mStreamOutputCollection;

	public ObjectOutputStream(StreamOutputCollection streamOutputCollection,
			OutputStream out) throws IOException {
		super(out);
		this.mStreamOutputCollection = streamOutputCollection;
		this.mStreamOutputCollection.add(this);
	}

	@Override
	public void close() throws IOException {
		// If the close or flush throws, remove is skipped and the entry stays until its reference
		// is cleared.
		super.close();
		this.mStreamOutputCollection.remove(this);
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
	 * Close without remove. Called by @see StreamOutputCollection
	 * which is iterating over everything closing it.
	 */
	public void closeWithoutRemove() {
		try {
			// The owning collection drops the reference itself after this call.
			super.close();
		} catch (IOException e) {
			// Ignore
		}
	}
}
