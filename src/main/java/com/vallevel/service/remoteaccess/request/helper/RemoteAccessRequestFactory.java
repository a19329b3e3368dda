/*
 * Maps a numeric request type to a new connector for the request framework. Type 11 yields a
 * BRequestRefreshContactActivityConnector bound to the given Context, and any other type logs an
 * error and yields null.
 */
package com.vallevel.service.remoteaccess.request.helper;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;
import com.vallevel.service.remoteaccess.request.connector.BRequestRefreshContactActivityConnector;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.IRequestFactory;

public class RemoteAccessRequestFactory implements IRequestFactory
{

	/**
	 * The helper uses this value both as the request type and as the first part of the
	 * operation-id key.
	 */
	public final static int REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY = 11;
	protected final static String TAG = "RemoteAccessRequestFactory - ";
	private static boolean LOCAL_DEBUG = RemoteAccessManager.LOCAL_DEBUG;

	@Override
	public BAbstractRequestConnector newRequest(Context a_Context, int a_RequestType)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "newRequest a_RequestType : " + a_RequestType);
		}

		BAbstractRequestConnector l_AbstractRequestConnector = null;
		switch (a_RequestType)
		{
		case REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY:
			l_AbstractRequestConnector = new BRequestRefreshContactActivityConnector();
			break;
		}
		// The Context is set only on a created connector, so callers must handle the null returned
		// for an unknown type.
		if (l_AbstractRequestConnector != null)
		{
			l_AbstractRequestConnector.setContext(a_Context);
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "newRequest FAILED invalid request type");
		}

		return l_AbstractRequestConnector;
	}
}
