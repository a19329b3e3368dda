/*
 * Registers each opened file output stream with a shared StreamOutputCollection so the collection
 * can close streams its callers left open. Every constructor opens the file through the superclass
 * first and then adds itself. close removes the stream from the collection before closing it, and
 * finalize calls close for streams that were never closed. closeWithoutRemove is for the
 * collection's own close loop, which removes each entry itself.
 */
package com.minonia.storage.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileOutputStream extends java.io.FileOutputStream {

	private final StreamOutputCollection mStreamOutputCollection;

	public FileOutputStream(StreamOutputCollection streamOutputCollection,
			File file) throws FileNotFoundException {
		// The file is opened before registration, so when the open throws FileNotFoundException
		// the stream is never added to the collection.
		super(file);
		this.mStreamOutputCollection = streamOutputCollection;
		this.mStreamOutputCollection.add(this);
	}

	public FileOutputStream(StreamOutputCollection streamOutputCollection,
			FileDescriptor file) {
		super(file);
		this.mStreamOutputCollection = streamOutputCollection;
		this.mStreamOutputCollection.add(this);
	}

	public FileOutputStream(StreamOutputCollection streamOutputCollection,
			String path) throws FileNotFoundException {
		super(path);
		this.mStreamOutputCollection = streamOutputCollection;
		this.mStreamOutputCollection.add(this);
	}

	public FileOutputStream(StreamOutputCollection streamOutputCollection,
			File file, boolean append) throws FileNotFoundException {
		super(file, append);
		this.mStreamOutputCollection = streamOutputCollection;
		this.mStreamOutputCollection.add(this);
	}

	public FileOutputStream(StreamOutputCollection streamOutputCollection,
			String file, boolean append) throws FileNotFoundException {
		super(file, append);
		this.mStreamOutputCollection = streamOutputCollection;
		this.mStreamOutputCollection.add(this);
	}

	@Override
	public void close() throws IOException {
		// Removal runs before the superclass close, so the entry leaves the collection even when
		// the close throws.
		mStreamOutputCollection.remove(this);
		super.close();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the stream in case the caller never did
		try {
			// By finalization the collection's weak reference to this stream has already been
			// cleared, so the remove inside close finds no match, but it still drops the cleared
			// entries it walks past.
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
			// Does not call remove, because StreamOutputCollection.closeAndRemove removes the
			// entry itself after calling this, while iterating its list.
			super.close();
		} catch (IOException e) {
			// Ignore
		}
	}
}
