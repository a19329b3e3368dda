package com.vallevel.service.userdirectory.request.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.tools.DateTools;

/**
 * Request helper to manage the user directory server calls
 */
public class UserDirectoryRequestHelper extends BAbstractRequestHelper {
	private static boolean LOCAL_DEBUG = UserDirectoryManager.LOCAL_DEBUG;
	private static final String TAG = "UserDirectoryRequestHelper - ";

	private UserDirectoryRequestFactory _userDirectoryRequestFactory = new UserDirectoryRequestFactory();

	public UserDirectoryRequestHelper(Context context, RequestManager.RequestManagerShareObject requestManagerShareObject, IResponseReceiver iResponseReceiver) {
		super(context, requestManagerShareObject, iResponseReceiver);
	}

	//
	//	USER DIRECTORY
	//
	/**
	 * Start request to get the user directory information (only the first step :  user Login)
	 * @param deployment : the deployment url where we are connected to, or "" if no deployment
	 * @param userLogin : the user login 
	 * @param msisdn : the msisdn of the user, used to check if the login is voucher or not
	 * @param voucherNumber : the voucher number, used to check if the login is voucher or not
	 * @param partnerLogin : the partner administrator login
	 */
	public void getUserDirectoryRoot(String deployment, String userLogin,
			String msisdn, String voucherNumber, String partnerLogin) 
	{
		if (LOCAL_DEBUG) {
			Log.i(CoreConfig.TAG_APP, TAG + "getUserDirectoryRoot");
		}
		// The operation id is built from the login and msisdn only, so deployment, voucher and
		// partner login do not change it.
		int operationId = getOperationId(12, new String[] {userLogin, msisdn});
		
		String urlFirst = userLogin;

		// A non-empty partner login replaces the user login as the first URL part, so the request
		// is made on behalf of the partner administrator.
		if (TextUtils.isEmpty(partnerLogin) == false) {
			urlFirst = partnerLogin;
		}
		// Operation 12 with priority argument 6; the numeric -1 slots are unused by this request
		// and the extra bundle is null.
		insertRequest(_userDirectoryRequestFactory, operationId, 12, 6, deployment, urlFirst, msisdn, voucherNumber, null, -1, -1, -1, -1, -1, null);
	}
	
	/**
	 * Start the second step of request to get user directory information (the user information)
	 * @param deployment : the deployment url where we are connected to, or "" if there is no deployment
	 * @param userLogin : the user login 
	 * @param msisdn : the msisdn of the user, used to check if the login is voucher or not
	 * @param voucherNumber : the voucher number, used to check if the login is voucher or not
	 * @param partnerLogin : the partner administrator login
	 * @param partnerPassword : the partner administrator password
	 */
	public void getUserInformation(String deployment, String userLogin,
			String msisdn, String voucherNumber, String partnerLogin, String partnerPassword) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "getUserInformation");
		}
		// The id depends on deployment, login and voucher, so calls differing only in msisdn or
		// partner credentials give the same id.
		int operationId = getOperationId(11, new String[] {deployment, userLogin, voucherNumber});
		
		String urlFirst = deployment;

		// A non-empty voucher number takes the place of the deployment as the first URL part; an
		// empty or null voucher keeps the deployment.
		if (TextUtils.isEmpty(voucherNumber) == false) {
			urlFirst = voucherNumber;
		}
		// Here the user login moves to the second slot and the partner login and password fill the
		// fourth and fifth, unlike the root request.
		insertRequest(_userDirectoryRequestFactory, operationId, 11, 6, urlFirst, userLogin, msisdn, partnerLogin, partnerPassword, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	DEVICE KEY
	//
	public void getDeviceKey(String deviceKeyUrl) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getDeviceKey");
		}
		// An empty key array gives every device key request the same operation id regardless of
		// the URL.
		int operationId = getOperationId(13, new String[] {});
		insertRequest(_userDirectoryRequestFactory, operationId, 13, 6, deviceKeyUrl, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	DEPLOYMENT
	//
	/**
	 * Start request to get the deployment informations
	 * @param deploymentUrl : the deployment url 
	 */
	public void getDeployment(String deploymentUrl) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getDeployment");
		}
		int operationId = getOperationId(14, new String[] {});
		insertRequest(_userDirectoryRequestFactory, operationId, 14, 6, deploymentUrl, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	DEVICE AGENTS
	//
	/**
	 * Start request to get the device agents information
	 * @param urlAgents : url device agents
	 */
	public void getDeviceAgents(String urlAgents) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getDeviceAgents");
		}
		int operationId = getOperationId(15, new String[] {});
		insertRequest(_userDirectoryRequestFactory, operationId, 15, 6, urlAgents, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	FORGOT PASSWORD
	//
	/**
	 * Start request to get a new email with start password
	 * @param urlForgotPassword : url forgot password
	 */
	public void forgotPassword(String urlForgotPassword) 
	{
		if (LOCAL_DEBUG) {
			// The URL is logged as an email address when debugging is on.
			Log.d(CoreConfig.TAG_APP,TAG+"forgotPassword - email="+urlForgotPassword);
		}
		// Only this request of the URL-only group feeds its URL into the operation id, so
		// different URLs give different ids.
		int operationId = getOperationId(16, new String[] {urlForgotPassword});
		insertRequest(_userDirectoryRequestFactory, operationId, 16, 6, urlForgotPassword, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	SUMMARY
	//
	/**
	 * Start request to get the user summary
	 * @param urlSummary : url summary
	 */
	public void getSummary(String urlSummary) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getSummary");
		}
		int operationId = getOperationId(17, new String[] {});
		// Summary and remote accounts use the priority argument 4 instead of 6 used by the
		// directory and deployment calls.
		insertRequest(_userDirectoryRequestFactory, operationId, 17, 4, urlSummary, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	// REMOTES ACCOUNTS
	//
	/**
	 * Start request to get the user remote accounts
	 * @param urlRemotesAccounts : url remotes accounts linked to our account
	 */
	public void getRemoteAccounts(String urlRemotesAccounts) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getRemoteAccounts");
		}
		int operationId = getOperationId(46, new String[] {});
		insertRequest(_userDirectoryRequestFactory, operationId, 46, 4, urlRemotesAccounts, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	DEVICE AGENT
	//
	/**
	 * Start request to create a device agent
	 * @param urlDeviceAgent : device agent url
	 * @param deviceType : a device type as defined at {@link UserDirectoryServiceApi#DEVICE_TYPE_APPLE}, {@link UserDirectoryServiceApi#DEVICE_TYPE_ANDROID} or  {@link UserDirectoryServiceApi#DEVICE_TYPE_BLACKBERRY}
	 * @param addressMsisdn : msisdn of the device
	 * @param forceValidation : if the user information needs to be confirmed by the user
	 * @param useStandardPort : if the user information is sent by SMS, it defines which port to use
	 * @param textId : a text identifier to use when the user confirms the agent (for example, the number that has sent the chat message)
	 * @param smsCode : the SMS code to send to confirm the agent
	 * @param batteryLevel : battery level of the device
	 * @param networkType : the network type. Use one of these values : {@link ITelephonyConstants#CONNECTION_TYPE_NO_NETWORK}, {@link ITelephonyConstants#CONNECTION_TYPE_WIFI}, {@link ITelephonyConstants#CONNECTION_TYPE_CELLULAR}
	 * @param signalStrength : signal strength of the network
	 * @param isRoaming : if we are currently roaming
	 * @param timeStampLastSwitchOn : the time when the device has been on
	 */
	public void createDeviceAgent(String urlDeviceAgent, String deviceType, String addressMsisdn, boolean forceValidation, boolean useStandardPort, String textId,
			String smsCode, int batteryLevel, String networkType, int signalStrength, boolean isRoaming, long timeStampLastSwitchOn) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"createDeviceAgent");
		}
		// The literal "true" in the key marks a creation, keeping its id apart from an update with
		// the same type and msisdn.
		int operationId = getOperationId(19, new String[] {"true", deviceType, addressMsisdn});

		Bundle bundle = new Bundle();
		// The factory gets everything from the bundle; all URL and string slots are passed as null
		// below.
		bundle.putBoolean("create", true);
		bundle.putString("deviceType", deviceType);
		bundle.putString("addressMsisdn", addressMsisdn);
		bundle.putString("urlDeviceAgent", urlDeviceAgent);
		bundle.putBoolean("forceValidation", forceValidation);
		bundle.putBoolean("useStandardPort", useStandardPort);
		// Empty or null text and SMS code are left out of the bundle rather than sent as empty
		// values.
		if(TextUtils.isEmpty(textId) == false) {
			bundle.putString("text", textId);
		}
		if(TextUtils.isEmpty(smsCode) == false) {
			bundle.putString("smscode", smsCode);
		}
		// A negative battery level or signal strength means unknown and is not sent; zero is still
		// sent.
		if(batteryLevel >= 0) {
			bundle.putInt("batteryLevel", batteryLevel);
		}
		if(TextUtils.isEmpty(networkType) == false) {
			bundle.putString("networkType", networkType);
		}
		if(signalStrength >= 0) {
			bundle.putInt("signalStrength", signalStrength);
		}
		// Roaming is sent as the integer 1 only when true; when not roaming the key is absent.
		if(isRoaming == true) {
			bundle.putInt("roaming", 1);
		}
		// The date is added only when the conversion returns a non-null string.
		String strDate = DateTools.dateToISO(timeStampLastSwitchOn);
		if(strDate != null) {
			bundle.putString("statusRespDate", strDate);
		}
		
		insertRequest(_userDirectoryRequestFactory, operationId, 19, 4, null, null, null,
				null, null, -1, -1, -1, -1, -1, bundle);
	}
	
	/**
	 * Start request to set the device agent information get by push for example
	 * @param urlDeviceAgent : device agent url
	 * @param addressToken : the token of the device agent (given by push service or IMEI)
	 */
	public void updateDeviceAgent(String urlDeviceAgent, String addressToken) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"updateDeviceAgent");
		}
		// This id uses the same operation 20 as the full-status update but a different key array.
		int operationId = getOperationId(20, new String[] {addressToken});
		Bundle bundle = new Bundle();
		// Both values are optional; an empty bundle is still queued when both are empty.
		if (TextUtils.isEmpty(addressToken) == false) {
			bundle.putString("addressToken", addressToken);
		}
		if (TextUtils.isEmpty(urlDeviceAgent) == false) {
			bundle.putString("urlDeviceAgent", urlDeviceAgent);
		}
		insertRequest(_userDirectoryRequestFactory, operationId, 20, 4, null, null, null, null, null, -1, -1,
				-1, -1, -1, bundle);
	}
	
	/**
	 * Start request to set the device agent information get by push for example, with full status
	 * @param urlDeviceAgent : device agent url
	 * @param deviceType : a device type as defined at {@link UserDirectoryServiceApi#DEVICE_TYPE_APPLE}, {@link UserDirectoryServiceApi#DEVICE_TYPE_ANDROID} or  {@link UserDirectoryServiceApi#DEVICE_TYPE_BLACKBERRY}
	 * @param addressMsisdn : msisdn of the device
	 * @param addressToken : the token of the device agent (given by push service or IMEI)
	 * @param forceValidation : if the user information needs to be confirmed by the user
	 * @param useStandardPort : if the user information is sent by SMS, it defines which port to use
	 * @param textId : a text identifier to use when the user confirms the agent (for example, the number that has sent the chat message)
	 * @param smsCode : the SMS code to send to confirm the agent
	 * @param batteryLevel : battery level of the device
	 * @param networkType : the network type. Use one of these values : {@link ITelephonyConstants#CONNECTION_TYPE_NO_NETWORK}, {@link ITelephonyConstants#CONNECTION_TYPE_WIFI}, {@link ITelephonyConstants#CONNECTION_TYPE_CELLULAR}
	 * @param signalStrength : signal strength of the network
	 * @param isRoaming : if we are currently roaming
	 * @param timeStampLastSwitchOn : the time when the device has been on
	 */
	public void updateDeviceAgent(String urlDeviceAgent, String deviceType, String addressMsisdn, String addressToken, boolean forceValidation, boolean useStandardPort, String textId,
			String smsCode, int batteryLevel, String networkType, int signalStrength, boolean isRoaming, long timeStampLastSwitchOn) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "updateDeviceAgent");
		}
		int operationId = getOperationId(20, new String[] { deviceType, addressMsisdn, addressToken });
		Bundle bundle = new Bundle();
		if(TextUtils.isEmpty(urlDeviceAgent) == false) {
			bundle.putString("urlDeviceAgent", urlDeviceAgent);
		}
		if(TextUtils.isEmpty(addressToken) == false) {
			bundle.putString("addressToken", addressToken);
		}
		if(TextUtils.isEmpty(deviceType) == false) {
			bundle.putString("deviceType", deviceType);
		}
		// Unlike the other fields, the msisdn is always put, even when null or empty.
		bundle.putString("addressMsisdn", addressMsisdn);
		bundle.putBoolean("forceValidation", forceValidation);
		bundle.putBoolean("useStandardPort", useStandardPort);
		if(TextUtils.isEmpty(textId) == false) {
			bundle.putString("text", textId);
		}
		if(TextUtils.isEmpty(smsCode) == false) {
			bundle.putString("smscode", smsCode);
		}
		if(batteryLevel >= 0) {
			bundle.putInt("batteryLevel", batteryLevel);
		}
		if(TextUtils.isEmpty(networkType) == false) {
			bundle.putString("networkType", networkType);
		}
		if(signalStrength >= 0) {
			bundle.putInt("signalStrength", signalStrength);
		}
		if(isRoaming == true) {
			bundle.putInt("roaming", 1);
		}
		String strDate = DateTools.dateToISO(timeStampLastSwitchOn);
		if(strDate != null) {
			bundle.putString("statusRespDate", strDate);
		}
		
		insertRequest(_userDirectoryRequestFactory, operationId, 20, 4, null, null, null, null, null, -1, -1,
				-1, -1, -1, bundle);
	}

	//
	//	USER PROVISIONNING
	//
	public void userProvisionning(String userLogin, String password, String email, String firstName, String lastName, String msisdn, boolean useStandardPort, String smsCode) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"userProvisionning");
		}
		// The login is not part of the id key, while password and other profile fields are.
		int operationId = getOperationId(18, new String[] {password, email, firstName, lastName, msisdn});

		Bundle bundle = new Bundle();
		bundle.putString("login", userLogin);
		bundle.putString("password", password);
		bundle.putString("email", email);
		bundle.putString("firstName", firstName);
		bundle.putString("lastName", lastName);
		bundle.putString("msisdn", msisdn);
		bundle.putBoolean("useStandardPort", useStandardPort);
		// The SMS code is stored under "text", while finalizeAccount stores its code under
		// "smscode".
		bundle.putString("text", smsCode);
		
		// Provisioning, finalize, RHM data, profile and full URIs use the priority argument 3.
		insertRequest(_userDirectoryRequestFactory, operationId, 18, 3, null, null, null,
				null, null, -1, -1, -1, -1, -1, bundle);
	}

	//
	//	FINALIZE ACCOUNT
	//
	public void finalizeAccount(String smsCode, String addressToken, String locale, String timeZone) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"finalizeAccount");
		}
		int operationId = getOperationId(21, new String[] {smsCode, addressToken});
		
		Bundle bundle = new Bundle();
		bundle.putString("smscode", smsCode);
		bundle.putString("token", addressToken);
		bundle.putString("locale", locale);
		bundle.putString("timeZone", timeZone);

		insertRequest(_userDirectoryRequestFactory, operationId, 21, 3, null, null, null,
				null, null, -1, -1, -1, -1, -1, bundle);
	}

	
	//
	//	RHM DATAS URL
	//
	/**
	 * Start request to get the rhm datas url
	 * @param urlRhmDatas : rhm datas server (url of the user directory)
	 */
	public void getRhmDatasUrl(String urlRhmDatas) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getRhmDatasUrl");
		}
		int operationId = getOperationId(22, new String[] {urlRhmDatas});
		insertRequest(_userDirectoryRequestFactory, operationId, 22, 3, urlRhmDatas, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	//
	//	PROFILE
	//
	/**
	 * Start request to get the user profile
	 * @param urlGetProfile : profile server (url of the user directory)
	 */
	public void getProfile(String urlGetProfile) 
	{
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,TAG+"getProfile");
		}
		// A null key array is passed here, unlike the empty array used by other URL-only requests.
		int operationId = getOperationId(23, null);
		insertRequest(_userDirectoryRequestFactory, operationId, 23, 3, urlGetProfile, null, null, null, null, -1, -1, -1, -1, -1, null);
	}

	/**
	 * Start request to get all the URIs of an user
	 * @param deployment : the deployment url where we are connected to
	 * @param userLogin : the user login 
	 * @param msisdn : the msisdn of the user, used to check if the login is voucher or not
	 * @param voucherNumber : the voucher number, used to check if the login is voucher or not
	 * @param password : the password
	 * @param addressBook : the addressBookUri
	 */
	public void getFullDataUris(String deployment, String userLogin, String msisdn, String voucherNumber, String password, String addressBook) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "getFullDataUris");
		}
		// All six inputs, password included, form the id key.
		int operationId = getOperationId(45, new String[] { deployment, userLogin, msisdn, voucherNumber, password, addressBook });
		
		Bundle bundle = new Bundle();
		// The address book URL goes in the bundle only when non-empty; the other values use the
		// positional slots.
		if (TextUtils.isEmpty(addressBook) == false) {
			bundle.putString("urladdressbook", addressBook);
		}

		insertRequest(_userDirectoryRequestFactory, operationId, 45, 3, deployment, userLogin, msisdn, voucherNumber, password, -1, -1, -1, -1, -1, bundle);
	}
}
