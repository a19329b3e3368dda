/*
 * Result of fetching content: either a stream with its MIME type, or the exception that stopped
 * the fetch.
 */
package com.minonia.p2p.containers;

import java.io.InputStream;

public class Content {
	private final InputStream stream;
	private final String mimeType;
	private final Exception exception;

	public Content(InputStream stream, String mimeType, Exception exception) {
		this.stream = stream;
		this.mimeType = mimeType;
		this.exception = exception;
	}

	public Content(InputStream stream, String mimeType) {
		this(stream, mimeType, null);
	}

	public Content(Exception exception) {
		this(null, null, exception);
	}

	public InputStream getStream() {
		return stream;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Exception getException() {
		return exception;
	}

	public boolean isSuccessful() {
		// All three conditions must hold, so a stream with a null MIME type still counts as
		// failed.
		return stream != null && mimeType != null && exception == null;
	}
}
