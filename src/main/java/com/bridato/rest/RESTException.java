package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * Carries a failed response's status, headers and body; the cause is kept in a field and returned
 * by getCause, and no message is passed to the superclass.
 */
public class RESTException extends Exception {
	
	private Throwable _cause;
	
	private int _statusCode;
	
	private KeyValuePair[] _headers;
	
	private LCCObject _object;
	
	private InputStream _inputStream;
	
	public RESTException(int statusCode, KeyValuePair[] headers, LCCObject object, InputStream inputStream, Throwable cause) {
		super();
		this._statusCode = statusCode;
		this._headers = headers;
		_object = object;
		this._inputStream = inputStream;
		_cause = cause;
	}
	
	/**
	 * Copies every field of the response, so either the parsed object or the raw stream may be
	 * null depending on which RESTResponse constructor built it.
	 */
	public RESTException(RESTResponse restResponse, Throwable cause) {
		super();
		_statusCode = restResponse.getStatusCode();
		_headers = restResponse.getHeaders();
		_object = restResponse.getObject();
		_inputStream = restResponse.getInputStream();
		_cause = cause;
	}
	
	/**
	 * Returns HTTP statusCode.
	 */
	public int getStatusCode() {
		return _statusCode;
	}

	/**
	 * Returns HTTP headers as array of KeyValuePair.
	 */
	public KeyValuePair[] getHeaders() {
		return _headers;
	}
	
	/**
	 * Returns body of HTTP response as LCCObject, or null if body is, for example, HTML string.
	 */
	public LCCObject getObject() {
		return _object;
	}
	
	/**
	 * @see java.lang.Throwable#getCause
	 */
	@Override
	public Throwable getCause() {
		return _cause;
	}
	
	/**
	 * Returns body of HTTP response as InputStream, or null if body is already parsed in LCCObject.
	 */
	public InputStream getInputStream() {
		return _inputStream;
	}
}
