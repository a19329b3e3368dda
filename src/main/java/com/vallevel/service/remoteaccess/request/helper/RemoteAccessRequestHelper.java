/*
 * Queues a refresh-contact-activity request through the shared request machinery of
 * BAbstractRequestHelper. It uses a private RemoteAccessRequestFactory whose class name travels
 * with each request, and the response reaches the IResponseReceiver given to the constructor.
 */
package com.vallevel.service.remoteaccess.request.helper;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager;

public class RemoteAccessRequestHelper extends BAbstractRequestHelper
{
	private static final String TAG = "RemoteAccessRequestHelper - ";
	private static boolean LOCAL_DEBUG = RemoteAccessManager.LOCAL_DEBUG;

	private RemoteAccessRequestFactory _RemoteAccessRequestFactory = new RemoteAccessRequestFactory();

	public RemoteAccessRequestHelper(Context a_Context, RequestManager.RequestManagerShareObject a_requestManagerShareObject,
			IResponseReceiver a_Receiver)
	{
		super(a_Context, a_requestManagerShareObject, a_Receiver);
	}

	public void refreshContactActivity(String a_OnmNumber, String a_msisdn, String a_ppAddress, String a_userIp,
			String a_versionUserAgent)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "refreshContactActivity");
		}

		// The id hashes only the request type and a_OnmNumber, e.g. type 11 with "123" hashes the
		// text "11;123". Calls for the same number therefore share one operation id, whatever the
		// other arguments are.
		int l_OperationId = getOperationId(RemoteAccessRequestFactory.REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY, new String[]
		{ a_OnmNumber });

		// Uses the overload without a retry policy, which stores -1. The five strings become
		// string params 1 to 5, and the unused integer and long slots get -1.
		insertRequest(_RemoteAccessRequestFactory, l_OperationId, RemoteAccessRequestFactory.REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY,
				6, a_OnmNumber,
				a_msisdn, a_ppAddress, a_userIp, a_versionUserAgent, -1, -1, -1, -1, -1, null);
	}

}
