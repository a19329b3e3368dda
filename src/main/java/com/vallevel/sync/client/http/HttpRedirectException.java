package com.vallevel.sync.client.http;

/**
 * The server answered with a redirect; the message is the new location.
 */
public class HttpRedirectException extends BHttpException
{
	private static final long serialVersionUID = 1L;

	public HttpRedirectException(int type, String location)
	{
		super(type, location);
	}
}
