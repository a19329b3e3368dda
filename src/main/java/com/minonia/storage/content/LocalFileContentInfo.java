package com.minonia.storage.content;

import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Immutable holder pairing a content stream with its metadata; the stream and request are stored
 * as given, so whoever reads the stream also decides when to close it.
 */
public class LocalFileContentInfo {
	private final String mFilename;
	private final long mSize;
	private final boolean mIsPreviewLink;
	private final InputStream mStream;
	private final HttpRequestBase mHttpRequest;
	
	/**
	 * Any argument may be null; nothing is checked here, and size is stored even if negative.
	 */
	public LocalFileContentInfo(String filename, long size, boolean isPreviewLink, InputStream stream, HttpRequestBase httpRequest) {
		mFilename = filename;
		mSize = size;
		mIsPreviewLink = isPreviewLink;
		mStream = stream;
		mHttpRequest = httpRequest;
	}
	
	/**
	 * A filename that the client can use to create a local file with.
	 *  
	 * @return the filename that this content represents.
	 */
	public String getFilename() {
		return mFilename;
	}
	
	/**
	 * True if this instance represents a link to a preview.
	 * 
	 * @return true if this instance represents a link to a preview file.
	 */
	public boolean isPreviewLink() {
		return mIsPreviewLink;
	}
	
	/**
	 * The size of what this instance represents.
	 * @return the size
	 */
	public long getSize() {
		return mSize;
	}
	
	/**
	 * Returns the inputstream associated with this 
	 * instance.
	 * @return the inputstream associated with this instance
	 */
	public InputStream getStream() {
		return mStream;
	}
	
	/**
	 * Returns a request that can be used to execute an http request.
	 *
	 * @return the http request object or null.
	 */
	public HttpRequestBase getHttpRequest() {
		return mHttpRequest;
	}
}
