package com.vallevel.service.request;

import android.content.Context;

/**
 * Makes the connector of a request type; its class name is stored with each request.
 */
public interface IRequestFactory
{
	BAbstractRequestConnector newRequest(Context a_Context, int a_RequestType);
}
