package com.vallevel.service.request.connector;

import java.io.Serializable;

/**
 * IResponse read from the request row once the connector has stored its result.
 */
public class RequestResponse implements IResponse, Serializable
{
	private static final long serialVersionUID = 1L;

	private int _requestType = -1;

	private int _status = -1;

	private String _responseValue;

	private int _errorType;

	public void setRequestType(int a_RequestType)
	{
		_requestType = a_RequestType;
	}

	public void setStatus(int a_Status)
	{
		_status = a_Status;
	}

	public void setResponseValue(String a_ResponseValue)
	{
		_responseValue = a_ResponseValue;
	}

	public void setErrorType(int a_ErrorType)
	{
		_errorType = a_ErrorType;
	}

	@Override
	public int getRequestType()
	{
		return _requestType;
	}

	@Override
	public int getStatus()
	{
		return _status;
	}

	@Override
	public String getResponseValue()
	{
		return _responseValue;
	}

	@Override
	public int getErrorType()
	{
		return _errorType;
	}

	@Override
	public String toString()
	{
		return "type=" + _requestType + " status=" + _status + " error=" + _errorType + " value=" + _responseValue;
	}
}
