/*
 * Registers each opened random access file with a StreamRandomAccessCollection and removes it
 * again on close. finalize closes files the caller never closed, and closeWithoutRemove closes the
 * file but leaves its collection entry in place.
 */
package com.minonia.storage.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RandomAccessFile extends java.io.RandomAccessFile {
	private final StreamRandomAccessCollection mStreamRandomAccessCollection;

	public RandomAccessFile(
			StreamRandomAccessCollection streamRandomAccessCollection,
			File file, String mode) throws FileNotFoundException {
		super(file, mode);

		this.mStreamRandomAccessCollection = streamRandomAccessCollection;
		this.mStreamRandomAccessCollection.add(this);
	}

	@Override
	public void close() throws IOException {
		// Removal runs first, so the entry leaves the collection even when the superclass close
		// throws.
		mStreamRandomAccessCollection.remove(this);
		super.close();
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the file in case the caller never did
		try {
			close();
		} catch (IOException ex) {
		}
		super.finalize();
	}

	/**
	 * Close without removing this file from its collection.
	 */
	public void closeWithoutRemove() {
		try {
			super.close();
		} catch (IOException e) {
			// Ignore
		}
	}
}
