/*
 * Turns an integer request type into a new user-directory connector and gives it the application
 * context. newRequest switches over fifteen type codes and builds a fresh connector on each call.
 * When the code matches none, it logs an error and returns null. Two pairs of codes share a class:
 * user provisioning and account finalization both build BRequestUserProvisionning, and create and
 * update device agent both build BRequestDeviceAgent. The connector is never told which code built
 * it.
 */
package com.vallevel.service.userdirectory.request.helper;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.IRequestFactory;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.request.connector.BRequestDeviceAgent;
import com.vallevel.service.userdirectory.request.connector.BRequestForgotPassword;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDataUriConnector;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeployment;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeviceAgent;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeviceKey;
import com.vallevel.service.userdirectory.request.connector.BRequestGetProfile;
import com.vallevel.service.userdirectory.request.connector.BRequestGetRemoteAccounts;
import com.vallevel.service.userdirectory.request.connector.BRequestGetSummary;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUrlDatasRhm;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserInfo;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserRoot;
import com.vallevel.service.userdirectory.request.connector.BRequestUserProvisionning;

public class UserDirectoryRequestFactory implements IRequestFactory {

	/** Enables debug traces */
	private static boolean LOCAL_DEBUG = UserDirectoryManager.LOCAL_DEBUG;

	/**
	 * TAG class name for debug traces
	 */
	protected static final String TAG = "UserDirectoryRequestFactory - ";

	/**
	 * Codes run from 11 to 23 and then jump to 45 and 46. Values in between, such as 24, hit the
	 * default branch and give no connector.
	 */
	static final public int REQUEST_TYPE_GET_USER_DIRECTORY = 11;

	static final public int REQUEST_TYPE_GET_USER_ROOT = 12;

	static final public int REQUEST_TYPE_GET_DEVICE_KEY = 13;

	static final public int REQUEST_TYPE_GET_DEPLOYMENT = 14;

	static final public int REQUEST_TYPE_GET_DEVICEAGENTS = 15;

	static final public int REQUEST_TYPE_FORGOT_PASSWORD = 16;

	static final public int REQUEST_TYPE_GET_SUMMARY = 17;

	static final public int REQUEST_TYPE_USER_PROVISIONNING = 18;

	static final public int REQUEST_TYPE_CREATE_DEVICEAGENT = 19;

	/**
	 * Builds the same class as REQUEST_TYPE_CREATE_DEVICEAGENT.
	 */
	static final public int REQUEST_TYPE_UPDATE_DEVICEAGENT = 20;

	/**
	 * Shares BRequestUserProvisionning with REQUEST_TYPE_USER_PROVISIONNING. That connector picks
	 * finalize mode from a token parameter, not from this code.
	 */
	static final public int REQUEST_TYPE_FINALIZE_ACCOUNT = 21;
	
	static final public int REQUEST_TYPE_GET_RHM_DATAS_URL = 22;
	
	static final public int REQUEST_TYPE_GET_PROFILE = 23;
	
	static final public int REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE = 45;
	
	static final public int REQUEST_TYPE_GET_REMOTE_ACCOUNTS = 46;
	

	/**
	 * Create the proper {@link BAbstractRequestConnector} according to given
	 * parameters.
	 * 
	 * @param a_Context
	 *            : Context of application
	 * @param a_RequestType
	 *            : Request type
	 * @return {@link BAbstractRequestConnector}
	 */
	@Override
	public BAbstractRequestConnector newRequest(Context a_Context, int a_RequestType) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "newRequest a_RequestType : " + a_RequestType);
		}
		// Stays null when no case matches, and that null is what the caller receives.
		BAbstractRequestConnector l_RequestConnector = null;

		// Each call makes a new instance, so connectors are not shared between requests.
		switch (a_RequestType) {
		case REQUEST_TYPE_GET_USER_DIRECTORY:
			l_RequestConnector = new BRequestGetUserInfo();
			break;
		case REQUEST_TYPE_GET_USER_ROOT:
			l_RequestConnector = new BRequestGetUserRoot();
			break;
		case REQUEST_TYPE_GET_DEVICE_KEY:
			l_RequestConnector = new BRequestGetDeviceKey();
			break;
		case REQUEST_TYPE_GET_DEPLOYMENT:
			l_RequestConnector = new BRequestGetDeployment();
			break;
		case REQUEST_TYPE_GET_DEVICEAGENTS:
			l_RequestConnector = new BRequestGetDeviceAgent();
			break;
		case REQUEST_TYPE_FORGOT_PASSWORD:
			l_RequestConnector = new BRequestForgotPassword();
			break;
		case REQUEST_TYPE_GET_SUMMARY:
			l_RequestConnector = new BRequestGetSummary();
			break;
		case REQUEST_TYPE_USER_PROVISIONNING:
			l_RequestConnector = new BRequestUserProvisionning();
			break;
		case REQUEST_TYPE_CREATE_DEVICEAGENT:
			l_RequestConnector = new BRequestDeviceAgent();
			break;
		case REQUEST_TYPE_UPDATE_DEVICEAGENT:
			l_RequestConnector = new BRequestDeviceAgent();
			break;
		case REQUEST_TYPE_FINALIZE_ACCOUNT:
			l_RequestConnector = new BRequestUserProvisionning();
			break;
		case REQUEST_TYPE_GET_RHM_DATAS_URL:
			l_RequestConnector = new BRequestGetUrlDatasRhm();
			break;
		case REQUEST_TYPE_GET_PROFILE:
			l_RequestConnector = new BRequestGetProfile();
			break;
		case REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE:
			l_RequestConnector = new BRequestGetDataUriConnector();
			break;
		case REQUEST_TYPE_GET_REMOTE_ACCOUNTS:
			l_RequestConnector = new BRequestGetRemoteAccounts();
			break;

		default:
			break;
		}

		// The context is set right after creation, before the caller gets the connector.
		// Connectors such as BRequestUserProvisionning read it for preferences, resources and the
		// package name.
		if (l_RequestConnector != null) {
			l_RequestConnector.setContext(a_Context);
		} else {
			// For example, type 24 reaches this branch and newRequest returns null, so callers
			// must handle a null result.
			Log.e(CoreConfig.TAG_APP, TAG + "newRequest FAILED invalid request type");
		}

		return l_RequestConnector;
	}

}
