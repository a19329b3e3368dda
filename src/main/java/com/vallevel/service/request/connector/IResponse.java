package com.vallevel.service.request.connector;

/**
 * End of a request as its helper reports it: request type, status, response value and error.
 */
public interface IResponse
{
	int getRequestType();

	int getStatus();

	String getResponseValue();

	int getErrorType();
}
