package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * Wraps and holds response of a REST call.
 */
public class RESTResponse {
	
	private int _statusCode;
	
	private KeyValuePair[] _headers;
	
	private LCCObject _object;
	
	private InputStream _inputStream;
	
	/**
	 * The constructor chosen decides the body form: a parsed LCCObject, a raw InputStream, or
	 * neither; the unset one stays null.
	 */
	public RESTResponse(int statusCode, KeyValuePair[] headers, LCCObject object) {
		super();
		this._statusCode = statusCode;
		this._headers = headers;
		this._object = object;
	}
	
	public RESTResponse(int statusCode, KeyValuePair[] headers, InputStream inputStream) {
		super();
		this._statusCode = statusCode;
		this._headers = headers;
		this._inputStream = inputStream;
	}
	
	public RESTResponse(int statusCode, KeyValuePair[] headers) {
		super();
		this._statusCode = statusCode;
		this._headers = headers;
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
	 * Package-private so only code in com.bridato.rest can replace the body after construction.
	 */
	void setObject(LCCObject object) {
		this._object = object;
	}
	
	/**
	 * Returns body of HTTP response as InputStream, or null if body is already parsed in LCCObject.
	 */
	public InputStream getInputStream() {
		return _inputStream;
	}
	
	void setInputStream(InputStream inputStream) {
		this._inputStream = inputStream;
	}
}
