/*
 * Runs the user-directory side of an Android service: it drives login, first use, auto-login,
 * account creation, SMS-code request, account finalization, forgotten-password, push-token and
 * logout flows against a remote user directory. Commands arrive through onNewCommand or the
 * exposed share object and start a flow through onStartFlow. onFlow then moves one state at a
 * time, either stepping on directly or sending a request through the request helper; the answer
 * reaches ResponseReceiver, which picks the next state from _currentFlowState. Only one flow runs
 * at a time: most start states refuse to begin unless the state is STATE_NONE, and every
 * sendResult puts it back there. Outcomes are broadcast as API events and passed to listeners
 * registered per command, while URLs, the device id and the SMS validation date are kept in a
 * preferences file that getUrls reloads.
 */
package com.vallevel.service.userdirectory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.SmsParameters;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestFactory;
import com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestHelper;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.TimeOutThread;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as one service component and as the listener for credential changes, phone-state events,
 * push notifications and the SMS timeout thread. The phone-state callbacks near the end have empty
 * bodies; the other three interfaces feed the running flows.
 */
public class UserDirectoryManager extends BAbstractServiceComponent
                                  implements CredentialsManager.ICredentialsListener,
                                             PhoneStateManager.IPhoneStateListener, PushNotificationManager.IPushNotificationListener,
                                             TimeOutThread.TimeOutThreadCallback
{
    /** Name of the service */
    public static final String      NAME                                   = "UserDirectoryManager";

    //Preferences for UserDirectoryManager service Name
    public static final String      PREFS_FILE_NAME                        = NAME.toLowerCase() + "prefsfile";

    // Preferences for Urls
    public static final String      PREFS_URL_USER                         = "prefurluser";
    /**
     * Preference keys for service URLs kept in PREFS_FILE_NAME. getUrls copies most of them into
     * the matching fields, and cleanService writes null to each one it resets, followed by a
     * single commit.
     */
    public static final String      PREFS_URL_SUMMARY                      = "prefurlsummary";
    public static final String      PREFS_URL_ACCOUNT                      = "prefurlaccount";
    public static final String      PREFS_URL_DEVICEAGENT                  = "prefurldeviceagent";
    public static final String      PREFS_URL_DMSERVICE                    = "prefurldmservice";
    public static final String      PREFS_URL_PROFILE_URI                  = "prefurlprofileuri";
    public static final String      PREFS_URL_COMMAND                      = "prefurlcommand";
    public static final String      PREFS_URL_LOCATION                     = "prefurllocation";
    public static final String      PREFS_URL_SMS                          = "prefurlsms";
    public static final String      PREFS_URL_MMS                          = "prefurlmms";
    public static final String      PREFS_URL_CALL_LOG                     = "prefurlcalllog";
    public static final String      PREFS_URL_FILER                        = "prefurlfiler";
    public static final String      PREFS_URL_SYNC                         = "prefurlsync";
    public static final String      PREFS_URL_SYNC_HISTORY                 = "prefurlsynchistory";

    public static final String      PREFS_URL_ADDRESSBOOK                  = "prefurladdressbook";

    public static final String      PREFS_URL_PROFILE                      = "prefurlprofile";
    public static final String      PREFS_URL_CREATE_USER                  = "prefurlcreateuser";
    public static final String      PREFS_URL_FORGOT_PASSWORD              = "prefurlforgotpassword";

    /**
     * Server-side device-agent id. setDeviceId writes it, getUrls reads it back into _deviceId and
     * cleanService clears it.
     */
    public static final String      PREFS_DEVICE_ID                        = "prefdeviceid";

    /**
     * Persisted service base URL. onCreate reads it with the SERVICE_URL service parameter as
     * fallback, and setUrl, the set-authentication flow and the create-account flow overwrite it.
     * cleanService does not touch it, so it survives a logout.
     */
    public static final String      PREFS_SERVICE_URL                      = "prefsericerurl";

    /**
     * Persisted timestamp of the latest silent SMS request, or -1 when none is pending. An
     * incoming SMS whose body carries a number before SEP_DATE is accepted only if that number
     * equals this value.
     */
    public static final String      PREFS_SMS_DATE_VALIDATION              = "smsdatavalidation";

    /*
     * Full URLs of the accessed services.
     */
    public static final String		PREFS_FULL_URL_SMS					   = "preffullurlsms";
    /**
     * Keys for complete data URLs per service type. getUrls loads them and getDataUrl hands them
     * out, so they stay null until a value has been stored under them in the preferences file.
     */
    public static final String		PREFS_FULL_URL_MMS					   = "preffullurlmms";
    public static final String		PREFS_FULL_URL_CALL_LOG					= "preffullurlcalllog";
    public static final String      PREFS_FULL_URL_ALBUM_ROOT              = "preffullurlalbumroot";
    public static final String      PREFS_FULL_URL_ADDRESSBOOK_CONTACTS    = "preffullurladdressbookcontacts";
    public static final String      PREFS_FULL_URL_ADDRESSBOOK_AGG_CONTACTS= "preffullurladdressbookaggcontacts";
    public static final String      PREFS_FULL_URL_ADDRESSBOOK_COMBINED_LIST= "preffullurladdressbookcombinedlist";
    public static final String      PREFS_FULL_URL_ADDRESSBOOK_GROUPS      = "preffullurladdressbookgroups";

    // Input param

    /** The email for creating new account */
    public static final String      INPUT_PARAM_EMAIL                      = "service.userdirectory.param.email";

    /** The login for creating account or firstuse flow */
    public static final String      INPUT_PARAM_LOGIN                      = "service.userdirectory.param.login";

    /** The password for creating account or firstuse flow */
    public static final String      INPUT_PARAM_PASSWORD                   = "service.userdirectory.param.password";

    /** The msisdn for creating account or firstuse flow */
    public static final String      INPUT_PARAM_MSISDN                     = "service.userdirectory.param.msisdn";

    /** The authtoken for creating account or firstuse flow */
    public static final String      INPUT_PARAM_AUTH_TOKEN                 = "service.userdirectory.param.authtoken";

    /** The firstname for creating new account */
    public static final String      INPUT_PARAM_FIRSTNAME                  = "service.userdirectory.param.firstname";

    /** The lastname for creating new account */
    public static final String      INPUT_PARAM_LASTNAME                   = "service.userdirectory.param.lastname";

    /** The service url */
    public static final String      INPUT_PARAM_URL                        = "service.userdirectory.param.url";

    /** The smscode for finalize account */
    public static final String      INPUT_PARAM_SMSCODE                    = "service.userdirectory.param.smscode";

    /** The new device label for updating device agent */
    public static final String      INPUT_PARAM_LABEL                      = "service.userdirectory.param.label";

    /** The new device type for updating device agent */
    public static final String      INPUT_PARAM_DEVICETYPE                 = "service.userdirectory.param.devicetype";

    /** The push token for register to GCM feature */
    public static final String      INPUT_PARAM_PUSH_TOKEN                 = "service.userdirectory.param.pushtoken";

    /** The headers from the authentication process */
    public static final String      INPUT_PARAM_HEADERS                    = "service.userdirectory.param.headers";

    public static final String      INPUT_PARAM_STORAGE_TYPE               = "service.userdirectory.param.storagetype";

    // Output param
    /** The state for User */
    public static final String      OUTPUT_PARAM_STATE                     = "userdirectory_state";

    /**
     * Keys shared by the updateUserParameters broadcast in sendUserParameters and by the Bundle
     * returned through the ResultReceiver of the updateuserparameters command, so both carry the
     * same authentication state and credential fields.
     */
    public static final String      PARAM_AUTHENTICATION_STATE             = "authentication_state_param";
    public static final String      PARAM_AUTHENTICATION_LOGIN             = "authentication_state_login";
    public static final String      PARAM_AUTHENTICATION_PWD               = "authentication_state_pwd";
    public static final String      PARAM_AUTHENTICATION_MSISDN            = "authentication_state_msisdn";
    public static final String      PARAM_AUTHENTICATION_TOKEN             = "authentication_state_token";

    /** The user directory error code */
    public static final String      OUTPUT_PARAM_ERROR_CODE                = "userdirectory_error_code";

    /** The user directory response value */
    public static final String      OUTPUT_PARAM_RESPONSE_VALUE            = "userdirectory_reponsevalue";

    /** The user directory data on server */
    public static final String      OUTPUT_PARAM_DATA_ON_SERVER            = "userdirectory_data_on_server";

    /** The user directory new device */
    public static final String      OUTPUT_PARAM_NEW_DEVICE                = "userdirectory_new_device";

    /**
     * Extra carrying the UserStorage in result broadcasts. sendError adds it only when a storage
     * object is passed, which the five-argument sendResult does with _storage.
     */
    public static final String		OUTPUT_PARAM_STORAGE				   = "userdirectory_storage";

    /** The user directory list of device */
    public static final String      OUTPUT_PARAM_LIST_DEVICE               = "userdirectory_list_device";

    /**
     * Extra for the remote account list in the remote-accounts result; it is added only when that
     * list is non-empty.
     */
    public static final String      OUTPUT_PARAM_LIST_REMOTE_ACCOUNTS      = "userdirectory_list_remoteaccounts";
    
    /**
     * Extra carrying _storage in sendUserParameters and in the updateuserparameters reply; it is
     * left out while _storage is null.
     */
    public static final String      PARAM_STORAGE                          = "storage_param";

    /**
     * Extra under which the updateuserparameters command expects an android.os.ResultReceiver.
     * Without it the reply Bundle is still built but sent nowhere.
     */
    public static final String      PARAM_RESULT_RECEIVER                  = "result_receiver_param";

    /**
     * Result code passed to ResultReceiver.send when answering the updateuserparameters command.
     */
    public static final int         RECEIVER_RESULT_CODE_AUTHENTICATION_STATE = 1;

    /**
     * Service parameter deciding whether the push-notification share object is looked up. An empty
     * or missing value counts as true; only a value that Boolean.parseBoolean reads as false turns
     * it off, after which every push step is skipped by its null check.
     */
    public static final String      PUSHNOTIFICATION                       = "PushNotification";

    /**
     * Every broadcast from sendError or from the Intent form of sendResult carries
     * PARAM_VERB_EVENT set to VERB_EVENT next to the ApiLauncherClass extra.
     */
    public static final String      PARAM_VERB_EVENT                       = "user_directory_verb";

    // APIs Params
    public static final String      VERB_EVENT                             = "verb_event_user_directory";

    // Flow state
    public static final int         STATE_NONE                             = 0;

    /**
     * Flow state values are identifiers, not an order of steps: STATE_FIRSTUSE_GET_FULL_DATA_URIS
     * (18) runs before STATE_FIRSTUSE_GET_DEVICE_KEY (7), and STATE_FIRSTUSE_END (17) is lower
     * than both 18 and 15. A state needs a case in onFlow to do anything and a case in getCommand
     * for its results to reach listeners or change the authentication state.
     */
    public static final int         STATE_LOGIN_START                      = 1;
    public static final int         STATE_LOGIN_CHECK_CREDENTIALS          = 2;
    
    /**
     * Login branches here: STATE_LOGIN_CHECK_FIRSTUSE chooses the auto-login states when the
     * stored credentials are already validated and the first-use states otherwise.
     */
    public static final int         STATE_LOGIN_CHECK_FIRSTUSE             = 3;
    public static final int         STATE_FIRSTUSE_START                   = 4;
    public static final int         STATE_FIRSTUSE_GET_DEPLOYMENT          = 5;
    public static final int         STATE_FIRSTUSE_GET_USER_INFO           = 6;
    public static final int         STATE_FIRSTUSE_GET_DEVICE_KEY          = 7;
    public static final int         STATE_FIRSTUSE_GET_DEVICES_AGENTS      = 8;
    public static final int         STATE_FIRSTUSE_CHECK_DEVICE_AGENT      = 9;
    public static final int         STATE_FIRSTUSE_CREATE_DEVICE_AGENT     = 10;
    public static final int         STATE_FIRSTUSE_UPDATE_DEVICE_AGENT     = 12;
    public static final int         STATE_FIRSTUSE_GET_RHM_DATAS_URL       = 15;

    public static final int         STATE_FIRSTUSE_GET_SUMMARY             = 14;
    public static final int         STATE_FIRSTUSE_GET_PROFILE             = 16;
    public static final int         STATE_FIRSTUSE_GET_FULL_DATA_URIS      = 18;
    public static final int         STATE_FIRSTUSE_END                     = 17;
    /**
     * Auto-login states. STATE_AUTOLOGIN_GET_DEPLOYMENT has no case in getCommand, so a result
     * sent while in it maps to no command.
     */
    public static final int         STATE_AUTOLOGIN_START                  = 20;
    public static final int         STATE_AUTOLOGIN_GET_DEPLOYMENT         = 21;
    public static final int         STATE_AUTOLOGIN_GET_USER               = 22;
    public static final int         STATE_AUTOLOGIN_GET_DEVICES_AGENTS     = 23;
    public static final int         STATE_AUTOLOGIN_CHECK_DEVICE_AGENT     = 24;
    public static final int         STATE_AUTOLOGIN_GET_SUMMARY            = 25;
    public static final int         STATE_AUTOLOGIN_END                    = 26;
    /**
     * Finalize-account states, entered with an SMS code from the finalizeaccount command or with a
     * silently received SMS after account creation.
     */
    public static final int         STATE_FINALIZE_ACCOUNT_START           = 30;
    public static final int         STATE_FINALIZE_ACCOUNT_LOGIN           = 31;
    public static final int         STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY  = 32;
    public static final int         STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT = 33;
    public static final int         STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL = 34;
    public static final int         STATE_FINALIZE_ACCOUNT_END             = 35;
    public static final int         STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS = 36;
    /**
     * Forgotten-password states: fetch the deployment, send the request for _inputEmail, then
     * report success.
     */
    public static final int         STATE_FORGOT_PASSWORD_START            = 40;
    public static final int         STATE_FORGOT_PASSWORD_GET_DEPLOYMENT   = 41;
    public static final int         STATE_FORGOT_PASSWORD_REQUEST          = 42;
    public static final int         STATE_FORGOT_PASSWORD_END              = 43;
    /**
     * Stand-alone state that pushes a new push token to the current device agent and reports the
     * token back.
     */
    public static final int         STATE_SET_PUSH_TOKEN                   = 54;

    /**
     * Stores credentials, headers and an optional service URL, then reports success at once
     * without any server request.
     */
    public static final int			STATE_SET_AUTHENTICATION_START		   = 66;

    /**
     * Create-account states: fetch the deployment, provision the user, then either report or wait
     * for the silent SMS.
     */
    public static final int			STATE_CREATE_ACCOUNT_START			   = 77;
    public static final int         STATE_CREATE_ACCOUNT_USERPROVISIONNING = 78;
    public static final int			STATE_CREATE_ACCOUNT_END			   = 79;

    /**
     * Request-SMS-code states reuse user provisioning with whatever _input fields are set, without
     * starting the SMS timer.
     */
    public static final int			STATE_REQUEST_SMS_CODE_START		   = 81;
    public static final int         STATE_REQUEST_SMS_CODE_USERPROVISIONNING = 82;
    public static final int			STATE_REQUEST_SMS_CODE_END			   = 83;
    /**
     * Logout states; unlike the other start states they run even when another flow is in progress.
     */
    public static final int			STATE_LOGOUT_START					   = 94;
    public static final int			STATE_LOGOUT_END					   = 95;
    /**
     * Refreshes the summary and the storage outside the login flows; its summary response is
     * reported directly.
     */
    public static final int			STATE_RETRIEVE_STORAGE				   = 96;
    /**
     * Used only as the state tag for results of the remote-accounts request, which never passes
     * through onFlow.
     */
    public static final int			STATE_REMOTE_ACCOUNTS				   = 97;

    // Sync status types (states)
    public static final int         SYNC_STATUS_TYPE_SAME_DEVICE           = 0;
    /**
     * Sync status values in _userDirectoryInfos._syncStatus: createDeviceAgent sets OTHER_DEVICE,
     * the first-use device-agent update sets SAME_DEVICE, and a summary response sets SAME_DEVICE
     * or NO_SYNC unless OTHER_DEVICE is already set.
     */
    public static final int         SYNC_STATUS_TYPE_OTHER_DEVICE          = 1;
    public static final int         SYNC_STATUS_TYPE_NO_SYNC               = 2;

    // User status types (states)
    public static final int         USER_STATUS_TYPE_ACTIVE                = 1;
    public static final int         USER_STATUS_TYPE_TERMINATED            = 3;

    // User class change types (states)
    public static final int         USER_CLASS_STATUS_UNCHANGED            = 0;
    public static final int         USER_CLASS_STATUS_UPGRADED             = 1;
    public static final int         USER_CLASS_STATUS_DOWNGRADED           = 2;

    // Service parameter keys
    public static final String      URIFORSERVICE                          = "UriForService";
    /**
     * Keys of service parameters read in onCreate; each boolean one changes its field default only
     * when present and non-empty.
     */
    public static final String      RHM                                    = "Rhm";
    public static final String      GETSUMMARY                             = "GetSummary";
    public static final String      POSTDEVICEINFO                         = "PostDeviceInfo";
    public static final String      SMS_TIMEOUT                            = "SmsTimeout";
    public static final String      TEXT                                   = "Text";
    public static final String      SERVICE_URL                            = "ServiceUrl";
    public static final String      USE_STANDARD_PORT                      = "UseStandardPort";

    /**
     * Name under which the share object is created; other components reach this manager through
     * that object.
     */
    public static final String      USER_DIRECTORY_SHARE_OBJECT            = "IUserShareObject";

    private static final String     TAG                                    = NAME + " - ";
    
    /**
     * As initialised it is false whatever CoreConfig.DEBUG holds, so logging guarded by it stays
     * off unless the field is reassigned; logs guarded by CoreConfig.DEBUG follow that flag alone.
     */
    public static boolean           LOCAL_DEBUG                            = CoreConfig.DEBUG && false;

    /**
     * Default wait passed to TimeOutThread when the SmsTimeout service parameter is missing or
     * empty.
     */
    private static final int        SMS_TIMEOUT_DEFAULT                    = 120000;

    /**
     * Placeholder marking where the code sits in the SMS text template. onPushNotification takes
     * the template text before it as a prefix and the text after it as a suffix, and keeps what
     * lies between them in the received body.
     */
    public static final String      SMS_CODE_TEMPLATE                      = "{0}";
    /**
     * Separator between the validation timestamp and the template in _textSmsRegularExpression,
     * and between the timestamp and the text in a received SMS body.
     */
    public static final String      SEP_DATE                               = "::";

    // share object
    protected UserDirectoryShareObject _userDirectoryShareObject;

    /**
     * Application context from the service manager, set in onCreate and nulled in onDestroy; used
     * for preferences, the content resolver and the UserDirectoryTools database helpers.
     */
    protected Context _context;

    /**
     * Non-static inner class, so each call works on this manager's fields and methods.
     * getShareObject returns the single instance built in onCreate, and onDestroy drops it.
     */
    public class UserDirectoryShareObject extends ShareObject implements IUserShareObject
    {
        public UserDirectoryShareObject(String a_Name, Object a_Owner)
        {
            super(a_Name, a_Owner);
        }

        /**
         * @see com.vallevel.service.userdirectory.IUserShareObject#registerListener(java.lang.String, com.vallevel.service.userdirectory.IUserDirectoryListener)
         */
        @Override
        public void registerListener(String a_Command, IUserDirectoryListener a_Listener)
        {
            // A null listener is only logged. A non-null one goes to addListener, which also
            // ignores it when the command has no list from createListenersList.
            if (a_Listener != null)
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "registerListener - register listener name='" + a_Listener.getClass().getName()
                            + "' on command=" + a_Command);
                }

                UserDirectoryManager.this.addListener(a_Listener, a_Command);
            }
            else
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "registerListener - Can not register because listener is null.");
                }
            }
        }

        /**
         * @see com.vallevel.service.userdirectory.IUserShareObject#unregisterListener(java.lang.String, com.vallevel.service.userdirectory.IUserDirectoryListener)
         */
        @Override
        public void unregisterListener(String a_Command, IUserDirectoryListener a_Listener)
        {
            if (a_Listener != null)
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "unregisterListener - register listener name='" + a_Listener.getClass().getName()
                            + "' on command=" + a_Command);
                }

                // Removal is a no-op when the command has no list or the listener is not
                // registered on it.
                UserDirectoryManager.this.removeListener(a_Listener, a_Command);
            }
            else
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "unregisterListener - Can not register because listener is null.");
                }
            }
        }

        /**
         * @see com.vallevel.service.userdirectory.IUserShareObject#setUrl(java.lang.String)
         */
        @Override
        public void setUrl(String a_sUrl)
        {
            // Only a different URL triggers work: the new value is persisted and mylogout runs,
            // clearing credentials, cached URLs and storage tied to the previous server, and
            // reporting with whatever flow state is current at that moment.
            if (! _serviceUrl.equals(a_sUrl))
            {
                _serviceUrl = a_sUrl;
                _sharedPreferencesManager.putString(PREFS_SERVICE_URL, _serviceUrl);
                _sharedPreferencesManager.commit();
                UserDirectoryManager.this.mylogout();
            }
        }

        /**
         * @see com.vallevel.service.userdirectory.IUserShareObject#getUrl()
         */
        @Override
        public String getUrl()
        {
            return _serviceUrl;
        }

        /**
         * @see com.vallevel.service.userdirectory.IUserShareObject#getDataUrl(TypeService)
         */
        @Override
        public String getDataUrl(IUserShareObject.TypeService a_eTypeService)
        {
            // Maps each service type to its cached URL field, which stays null until getUrls, a
            // response or buildDeviceList fills it; any type without a case returns null.
            switch (a_eTypeService)
            {
                case SMS :
                    return _fullUrlSMS;
                case MMS :
                    return _fullUrlMMS;
                case CALL :
                    return _fullUrlCallLog;
                case ALBUM_ROOT:
                    return _fullUrlAlbumRoot;
                case SYNC:
                    // SYNC returns the deployment URL taken from a GET_DEPLOYMENT response or
                    // loaded from PREFS_URL_SYNC.
                    return _syncUrl;
                case ADDRESSBOOK_CONTACTS :
                    return _fullUrlAddressBookContacts;
                case ADDRESSBOOK_AGG_CONTACTS :
                    return _fullUrlAddressBookAggContacts;
                case ADDRESSBOOK_COMBINED_LIST :
                    return _fullUrlAddressBookCombinedList;
                case ADDRESSBOOK_GROUPS :
                    return _fullUrlAddressBookGroups;
                // PROFILE and CREATE_PROFILE share _urlProfileUri, which comes from the RHM
                // data-URL or profile responses and is not reloaded by getUrls.
                case PROFILE :
                    return _urlProfileUri;
                case CREATE_PROFILE:
                    return _urlProfileUri;
                case COMMAND:
                    return _urlCommand;
                case LOCATION:
                    return _urlLocation;
                case SUMMARY:
                    return _urlSummary;
                case ACCOUNT:
                    return _urlAccount;
                // Both icon URLs are set by buildDeviceList from the local device-agent list.
                case DEVICE_CURRENT_ICON:
                    return _currentIconUrl;
                case DEVICE_PREVIOUS_ICON:
                    return _previousIconUrl;
                case DEVICE_CURRENT_DEVICE_AGENT_URL:
                    // Computed on each call from the local device-agent data for this device id
                    // and package name. The logout flow treats a null or empty value as no device
                    // agent and skips the server step.
                    return UserDirectoryTools.getDeviceAgentUrl(_context, UserDirectoryManager.this.getCurrentDeviceId(), _appId);
                default :
                    break;
            }

            return null;
        }

        /**
         * @see com.vallevel.service.userdirectory.IUserShareObject#logout()
         */
        @Override
        public void logout()
        {
        	// Goes through onStartFlow so a pending silent-SMS wait is stopped before logout
        	// starts.
        	UserDirectoryManager.this.onStartFlow(STATE_LOGOUT_START, null);
        }

        @Override
        public void removeStorage(ArrayList<Integer> a_listStorage)
        {
        	// Deletes local storage rows directly; the flow state is not changed and nothing is
        	// broadcast.
        	UserDirectoryManager.this.myRemoveStorage(a_listStorage);
        }
    }

    /** Push notification share object */
    protected PushNotificationManager.PushNotificationManagerShareObject _pushNotificationManagerShareObject = null;

    //User Directory Manager variables
    protected Hashtable<String, ArrayList<IUserDirectoryListener>> _listeners;

    // Flow state variables
    protected int                               _currentFlowState;

    // input param
    protected String                            _inputEmail                = null;
    /**
     * Inputs of the running flow, filled from command intents or from the credentials share object
     * and cleared by cleanService; later states read these fields instead of taking parameters.
     */
    protected String                            _inputFirstName            = null;
    protected String                            _inputLastName             = null;
    protected String                            _inputLogin                = null;
    protected String                            _inputPsw                  = null;
    protected String                            _inputMsisdn               = null;
    protected String                            _inputAuthToken            = null;

    /**
     * Device type sent by the first-use device-agent update and reused when a silent SMS code
     * completes that update.
     */
    protected String                            _newDeviceType             = null;

    /**
     * Latest push token; the logout flow sets it to null before clearing the token on the server.
     */
    protected String                            _pushToken                 = null;

    /**
     * Headers from the set-authentication command, handed to the request manager; cleanService
     * resets them to null there as well.
     */
    protected Map<String, String>               _headers                   = null;

    /**
     * Token returned by user provisioning; validateSmsCode sends it with the SMS code to finalize
     * the account.
     */
    protected String                            _token;

    /**
     * Base URL used for the root, deployment and full data URI requests.
     */
    protected String                            _serviceUrl;

    /**
     * URL taken from the latest user-directory answer and passed to getRhmDatasUrl.
     */
    protected String                            _urlRhmService;

    /**
     * URLs loaded from preferences by getUrls; each of them is reset by cleanService.
     */
    protected String                            _urlUser                   = null;
    protected String                            _urlSummary                = null;
    protected String                            _urlAccount                = null;
    protected String                            _urlDeviceAgent            = null;
    protected String                            _urlDmService              = null;
    protected String                            _urlProfileUri             = null;

    /**
     * Icon URLs of the current device and of a previous one, picked by buildDeviceList.
     */
    protected String                            _currentIconUrl            = null;
    protected String                            _previousIconUrl           = null;

    protected String                            _urlCommand                = null;
    protected String                            _urlLocation               = null;
    protected String                            _urlSMS                    = null;
    protected String                            _urlMMS                    = null;
    protected String                            _urlCallLog                = null;
    protected String                            _urlFiler                  = null;

    /**
     * Full data URLs exposed through getDataUrl; loaded by getUrls and cleared by cleanService.
     */
    protected String                            _fullUrlSMS                = null;
    protected String                            _fullUrlMMS                = null;
    protected String                            _fullUrlCallLog            = null;
    /**
     * Deployment URL; while it is non-empty, auto-login skips the deployment request.
     */
    protected String                            _syncUrl                   = null;
    protected String                            _fullUrlAlbumRoot          = null;

    protected String                            _urlAddressBook            = null;
    protected String                            _fullUrlAddressBookContacts = null;
    protected String                            _fullUrlAddressBookAggContacts = null;
    protected String                            _fullUrlAddressBookCombinedList = null;
    protected String                            _fullUrlAddressBookGroups = null;

    /**
     * Server device-agent id extracted from the agent URI and kept in PREFS_DEVICE_ID.
     */
    protected String                            _deviceId                  = null;
    /**
     * Local device identifier cached by getCurrentDeviceId and reset by cleanService.
     */
    protected String                            _currentdeviceId           = null;

    /** application id */
    protected String                            _appId                     = null;

    /**
     * Raw summary answer kept as text. Boolean.valueOf turns it into the data-on-server flag, so
     * anything other than a case-insensitive true, including null, counts as false.
     */
    protected String                            _dataOnServer;

    /** credentials have been validated? */
    protected boolean                           _credentialsValidated      = false;

    /** Indicates if the device has to use the GCM notification or not */
    protected boolean                           _useStandardPort           = true;

    /**
     * Request manager share object; it receives headers, has its authenticator cookie reset on
     * logout and is handed to the request helper.
     */
    protected RequestManager.RequestManagerShareObject _requestManagerShareObject = null;

    /**
     * Phone-state and battery share objects supply the locale, time zone and device figures posted
     * with device-agent and finalize requests.
     */
    protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject = null;
    protected BatteryExManager.BatteryExShareObject _batteryShareObject    = null;

    /**
     * Persisted user-directory record. Many steps reload it through getUserDirectoryInfos after
     * the server answers, and cleanService deletes it and loads a fresh one.
     */
    protected UserDirectoryInfos                _userDirectoryInfos        = null;
    protected CredentialsManager.CredentialsShareObject _credentialsShareObject = null;
    /**
     * Template text sent with SMS-validated requests. The TEXT service parameter is kept as the
     * base, and initSMSSilentValidation prefixes it with the current timestamp and SEP_DATE to
     * build the value actually sent.
     */
    protected String                            _textSmsRegularExpression  = null;
    protected String                            _textSmsRegularExpressionBase = null;

    /**
     * Local device agents rebuilt by buildDeviceList; attached to result broadcasts when
     * non-empty.
     */
    protected ArrayList<UserDirectoryDeviceAgent>
                                                _deviceList                = null;

    /**
     * Storage summary read from the local table; attached to results and re-read after each
     * successful summary request.
     */
    protected UserStorage                       _storage;

    /** Manager of shared preferences */
    protected SharedPreferencesManager          _sharedPreferencesManager  = null;
    
    /** Request helper */
    private UserDirectoryRequestHelper _helper;
    
    /* Timeout thread that check timeout on sms reception */
    protected TimeOutThread                     _timeoutThread             = null;

    /** Timeout expiring validating SMS */
    protected int                               _smsTimeout                = SMS_TIMEOUT_DEFAULT;
    
    /** Date of the SMS validation request */
    protected long                              _smsDateValidation         = -1;

    /**
     * Service-parameter switches: _bRhm adds the RHM data-URL step, _bGetSummary the summary
     * steps, _bUriForService makes a failed data-URI request end the flow, and _bPostDeviceInfo
     * adds battery and network figures to device-agent requests.
     */
    protected boolean                           _bRhm                      = true;
    protected boolean                           _bGetSummary               = true;
    protected boolean                           _bUriForService            = false;
    protected boolean                           _bPostDeviceInfo           = true;
    /**
     * SMS code cut from a silent SMS, held until checkSilentSmsAndValidate can use it in the
     * current flow state.
     */
    private String                              _silentSmsCode;


    /**
     * Authentication state kept in _userDirectoryInfos and sent to clients; NONE stands for no
     * stored credentials.
     */
    public enum AuthenticationState
    {
        NONE,
        SUCCESS,
        FAILED;
    }

    /**
     * Build the device list
     */
    protected void buildDeviceList()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "buildDeviceList");
        }

        // get devices list
        if (_deviceList != null)
        {
            // The previous list is emptied before being replaced by a fresh read.
            _deviceList.clear();
        }

        // The list comes from the local device-agent table through UserDirectoryTools, which is
        // why the GET_DEVICEAGENTS response handler rebuilds it after a successful request.
        _deviceList = UserDirectoryTools.getDeviceAgentList(_context);

        // build current device & previous icon urls
        _currentIconUrl = null;
        // Both icon URLs are reset first, so a list without a matching device leaves them null
        // instead of keeping values from an older list.
        _previousIconUrl = null;
        if (_deviceList != null)
        {
            for (UserDirectoryDeviceAgent l_Device : _deviceList)
            {
                // Only the first device marked current (1) and the first marked not current (0)
                // count. E.g. devices flagged 0, 1, 0 give the previous icon from the first and
                // the current icon from the second, and the third is never checked because the
                // loop stops once both are set.
                if (_currentIconUrl == null && l_Device._currentdevice == 1)
                {
                    _currentIconUrl = l_Device._iconurl;
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "buildDeviceList: current icon URL identified = " + _currentIconUrl);
                    }
                }
                else if (_previousIconUrl == null && l_Device._currentdevice == 0)
                {
                    _previousIconUrl = l_Device._iconurl;
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "buildDeviceList: previous icon URL identified = " + _previousIconUrl);
                    }
                }
                if (_currentIconUrl != null && _previousIconUrl != null)
                {
                    break;
                }
            }
        }
    }

    /**
     * Constructor
     */
    public UserDirectoryManager()
    {

    }

    /**
     * On Create method
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters service_params, Map<String, ShareObject> a_mapShareObject)
    {
        super.onCreate(a_ServiceManager, service_params, a_mapShareObject);

        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "onCreate " + this);
        }

        // _appId is the package name; together with the device id it selects this installation's
        // device agent in the local table.
        _context = a_ServiceManager.getContext();
        _appId = _context.getPackageName();
        // The manager starts idle so the first command can start a flow.
        _currentFlowState = STATE_NONE;

        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
        // The record is loaded before the authentication state is derived further down.
        _userDirectoryInfos = UserDirectoryInfos.getUserDirectoryInfos(_context);

        // A stored URL wins over the SERVICE_URL parameter, so a URL changed through setUrl or a
        // command persists across restarts.
        _serviceUrl = _sharedPreferencesManager.getString(PREFS_SERVICE_URL, service_params.get(SERVICE_URL));
        // Restores a pending SMS timestamp so an SMS arriving after a restart can still be
        // matched; -1 means none is pending.
        _smsDateValidation = _sharedPreferencesManager.getLong(PREFS_SMS_DATE_VALIDATION, -1);

        // Each optional parameter keeps its field default when missing or empty.
        // Boolean.parseBoolean reads anything but a case-insensitive true as false, e.g.
        // UseStandardPort=yes gives false.
        String temp = service_params.get(USE_STANDARD_PORT);
        if (!TextUtils.isEmpty(temp))
        {
            _useStandardPort = Boolean.parseBoolean(temp);
        }

        // retrieve ws configuration

        temp = service_params.get(RHM);
        if (!TextUtils.isEmpty(temp))
        {
            _bRhm = Boolean.parseBoolean(temp);
        }

        temp = service_params.get(GETSUMMARY);
        if (!TextUtils.isEmpty(temp))
        {
            _bGetSummary = Boolean.parseBoolean(temp);
        }

        temp = service_params.get(URIFORSERVICE);
        if (!TextUtils.isEmpty(temp))
        {
            _bUriForService = Boolean.parseBoolean(temp);
        }

        temp = service_params.get(POSTDEVICEINFO);
        if (!TextUtils.isEmpty(temp))
        {
            _bPostDeviceInfo = Boolean.parseBoolean(temp);
        }

        // With no TEXT parameter the template later built has no SMS_CODE_TEMPLATE, so
        // onPushNotification takes the whole SMS body as the code.
        temp = service_params.get(TEXT);
        if (!TextUtils.isEmpty(temp))
        {
            _textSmsRegularExpressionBase = temp;
        }

        temp = service_params.get(SMS_TIMEOUT);
        if (!TextUtils.isEmpty(temp))
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric SmsTimeout, which
            // ends onCreate at this point.
            _smsTimeout = Integer.parseInt(temp);
        }

        // The listener table must exist before the share object is handed out, since its
        // registerListener writes into this table.
        createListenersList();

        _userDirectoryShareObject = new UserDirectoryShareObject(USER_DIRECTORY_SHARE_OBJECT, this);

        // Share objects are looked up by fixed names; a missing entry leaves the field null and
        // the guarded steps skip it.
        _credentialsShareObject = (CredentialsManager.CredentialsShareObject) a_mapShareObject.get("CredentialsShareObject");
        _requestManagerShareObject = (RequestManager.RequestManagerShareObject) a_mapShareObject.get("RequestShareObject");
        if (_credentialsShareObject != null)
        {
            // Seeds the cached validation flag; onValidationChanged keeps it current afterwards.
            _credentialsValidated = _credentialsShareObject.isValidated();
        }
        // Derives the starting authentication state: stored and validated credentials give
        // SUCCESS, stored but unvalidated ones FAILED, none at all NONE. The state is set in
        // memory only, not saved.
        if (_userDirectoryInfos != null)
        {
            if (_credentialsShareObject != null && _credentialsShareObject.containsCredentials())
            {
                if (LOCAL_DEBUG)
                {
                    Log.i(CoreConfig.TAG_APP, TAG + "onCreate - Credentials in database");
                }
                if (_credentialsValidated)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.i(CoreConfig.TAG_APP, TAG + "onCreate - Existing User");
                    }
                    _userDirectoryInfos._authenticationState = AuthenticationState.SUCCESS;
                }
                else
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.i(CoreConfig.TAG_APP, TAG + "onCreate - No Existing User");
                    }
                    _userDirectoryInfos._authenticationState = AuthenticationState.FAILED;
                }
            }
            else
            {
                if (LOCAL_DEBUG)
                {
                    Log.i(CoreConfig.TAG_APP, TAG + "onCreate - No Credentials");
                }
                _userDirectoryInfos._authenticationState = AuthenticationState.NONE;
            }
        }
        // Registers this manager as credentials and phone-state listener with whichever of those
        // share objects are set at this point.
        registerContentObserver();

        temp = service_params.get(PUSHNOTIFICATION);
        boolean l_bPushNotification = (! TextUtils.isEmpty(temp)) ? Boolean.parseBoolean(temp) : true;
        if (l_bPushNotification)
        {
            _pushNotificationManagerShareObject = (PushNotificationManager.PushNotificationManagerShareObject) a_mapShareObject.get("PushNotificationManagerShareObject");
        }
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_mapShareObject.get("PhoneStateShareObject");
        _batteryShareObject = (BatteryExManager.BatteryExShareObject) a_mapShareObject.get("BatteryExShareObject");

        // Every request the helper sends is answered through this ResponseReceiver, which
        // continues the flow.
        BAbstractRequestHelper.IResponseReceiver receiverCallback = new ResponseReceiver();
        _helper = new UserDirectoryRequestHelper(_context, _requestManagerShareObject, receiverCallback);

        // get devices list
        buildDeviceList();
        // Restores icon URLs and cached service URLs from local data so getDataUrl can answer
        // before any flow runs.
        getUrls();

        // Storage is loaded only when summaries are enabled; otherwise _storage stays null until a
        // summary response or logout sets it.
        if (_bGetSummary)
        {
            _storage = UserDirectoryTools.getStorage(_context);
        }
    }

    @Override
    public void onDestroy()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
        }

        // Unregisters from credentials and phone state before the fields those callbacks use are
        // cleared.
        unregisterContentObserver();

        destroyListenersList();

        // Stops a pending SMS wait; the thread field itself is left set.
        if (_timeoutThread != null)
        {
            _timeoutThread.interrupt();
        }

        if (_helper != null)
        {
            _helper.close();
            _helper = null;
        }
        
        _userDirectoryShareObject = null;

        _userDirectoryInfos = null;
        _credentialsShareObject = null;
        
        _pushNotificationManagerShareObject = null;

        _deviceList = null;
        _storage = null;
        _sharedPreferencesManager = null;
        _context = null;
    	_batteryShareObject = null;
    	_phoneStateShareObject = null;
    }

    /**
     * @see com.vallevel.service.BAbstractServiceComponent#getDatabaseComponents()
     */
    @Override
    public ArrayList<IDatabaseComponent> getDatabaseComponents()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getDatabaseComponents");
        }

        // Contributes a single UserDirectoryProvider as this component's database part.
        ArrayList<IDatabaseComponent> l_ArrayOfDatabaseComponents = new ArrayList<IDatabaseComponent>(1);
        l_ArrayOfDatabaseComponents.add(new UserDirectoryProvider());

        return l_ArrayOfDatabaseComponents;
    }

    /**
     * Counterpart of unregisterContentObserver; each registration is skipped when its share object
     * is null.
     */
    protected void registerContentObserver()
    {
        if (_credentialsShareObject != null)
        {
            _credentialsShareObject.registerListener(this);
        }
        if (_phoneStateShareObject != null)
        {
            _phoneStateShareObject.registerPhoneState(this);
        }
    }

    protected void unregisterContentObserver()
    {
        if (_credentialsShareObject != null)
        {
            _credentialsShareObject.unregisterListener(this);
            // Nulling the share object here means later code no longer reads credentials through
            // it.
            _credentialsShareObject = null;
        }
        if (_phoneStateShareObject != null)
        {
            _phoneStateShareObject.unregisterPhoneState(this);
            _phoneStateShareObject = null;
        }
    }

    /**
     * Entry point for flows started from outside. It stops any pending silent-SMS wait before
     * dispatching, while internal steps call onFlow directly and keep that wait running.
     */
    protected void onStartFlow(int a_STATE, Intent a_Intent)
    {
    	closeSMSSilentValidation();

        onFlow(a_STATE, a_Intent);
    }

    /**
     * State machine step. A case either moves on at once by calling onFlow recursively or sends
     * one request through _helper and returns, after which the matching ResponseReceiver branch
     * calls onFlow with the next state. Each step records its state in _currentFlowState before
     * acting, because the response handler and getCommand depend on it.
     */
    protected void onFlow(int a_STATE, Intent a_Intent)
    {
        switch (a_STATE)
        {
            case STATE_LOGIN_START :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGIN_START");
                }

                // Refuses to start while another flow runs. sendError with ERROR_INTERNAL also
                // resets _currentFlowState, so the refusal leaves the manager at STATE_NONE.
                if (_currentFlowState != STATE_NONE)
                {
                    Log.w(CoreConfig.TAG_APP, TAG
                            + "onFlow - can not start login flow because a flow is already in progress.");
                    sendError(STATE_LOGIN_START, RequestManager.ERROR_INTERNAL, null, null);
                }
                else
                {
	                _currentFlowState = STATE_LOGIN_START;

	                // test from preferences

                    if (_credentialsShareObject != null)
                    {
	                    // Inputs are refreshed from the stored credentials on every login.
	                    _inputLogin = _credentialsShareObject.getLogin();
	                    _inputPsw = _credentialsShareObject.getPsw();
	                    _inputMsisdn = _credentialsShareObject.getMsisdn();
	                    _inputAuthToken = _credentialsShareObject.getAuthToken();
                    }

                    // An auth token alone is enough; otherwise both login and password are needed.
                    // E.g. login set, password empty and no token give ERROR_MISSING_PARAMETER.
                    if (!TextUtils.isEmpty(_inputAuthToken) || ((!TextUtils.isEmpty(_inputLogin)) && (!TextUtils.isEmpty(_inputPsw))))
                    {
                        onFlow(STATE_LOGIN_CHECK_CREDENTIALS, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP, TAG
                                + "onFlow - missing credentials for login flow.");
                        sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
                    }
                }

                break;

            case STATE_LOGIN_CHECK_CREDENTIALS :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGIN_CHECK_CREDENTIALS");
                }

                _currentFlowState = STATE_LOGIN_CHECK_CREDENTIALS;

                String l_Login = null;
                String l_Password = null;
                String l_Msisdn = null;
                String l_Authtoken = null;

                if (_credentialsShareObject != null)
                {
	                // Test if credentials are set
	                l_Login = _credentialsShareObject.getLogin();
	                l_Password = _credentialsShareObject.getPsw();
	                l_Msisdn = _credentialsShareObject.getMsisdn();
	                l_Authtoken = _credentialsShareObject.getAuthToken();
                }
                // Without a token and without both login and password the flow reports
                // ERROR_AUTHENTICATION, which updateAuthenticationState turns into FAILED because
                // this state maps to the login command.
                if (TextUtils.isEmpty(l_Authtoken) && (TextUtils.isEmpty(l_Login) || TextUtils.isEmpty(l_Password)))
                {
                    sendResult(_currentFlowState, RequestManager.ERROR_AUTHENTICATION, null);
                }
                else
                {
                    // here we know that l_Authtoken is set OR (L_Login and L_Password are set)

                    // we set the inputs but only if the local datas are different from the
                    // CredentialsManger's shareObject. (inverting required because of the cleanService()
                    // that can erase _input* variables in case of change of Login for instance.)
                    if (!TextUtils.isEmpty(l_Login)
                            && (!l_Login.equalsIgnoreCase(_inputLogin)))
                    {
                        _inputLogin = l_Login;
                    }
                    if (!TextUtils.isEmpty(l_Password)
                            && (!l_Password.equalsIgnoreCase(_inputPsw)))
                    {
                        _inputPsw = l_Password;
                    }
                    if (!TextUtils.isEmpty(l_Msisdn)
                            && (!l_Msisdn.equalsIgnoreCase(_inputMsisdn)))
                    {
                        _inputMsisdn = l_Msisdn;
                    }
                    if (!TextUtils.isEmpty(l_Authtoken)
                            && (!l_Authtoken.equalsIgnoreCase(_inputAuthToken)))
                    {
                        _inputAuthToken = l_Authtoken;
                    }

                    onFlow(STATE_LOGIN_CHECK_FIRSTUSE, null);
                }

                break;

            case STATE_LOGIN_CHECK_FIRSTUSE :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGIN_CHECK_FIRSTUSE");
                }

                _currentFlowState = STATE_LOGIN_CHECK_FIRSTUSE;

                // Validated credentials select the auto-login path; anything else, including a
                // missing credentials object, runs the full first-use path.
                if (_credentialsShareObject != null && _credentialsShareObject.isValidated())
                {
                    onFlow(STATE_AUTOLOGIN_START, null);
                }
                else
                {
                    onFlow(STATE_FIRSTUSE_START, null);
                }

                break;

            case STATE_AUTOLOGIN_START :
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_AUTOLOGIN_START");
                }

                // When the standard port is off, SMS text notifications are listened for until the
                // flow's end state swaps that listener for the push-token one.
                if (_pushNotificationManagerShareObject != null && !_useStandardPort)
                {
                    _pushNotificationManagerShareObject.registerListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
                }

                onFlow(STATE_AUTOLOGIN_GET_DEPLOYMENT,null);

                break;

            case STATE_AUTOLOGIN_GET_DEPLOYMENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_AUTOLOGIN_GET_DEPLOYMENT");
                }

                _currentFlowState = STATE_AUTOLOGIN_GET_DEPLOYMENT;

                // The deployment request is skipped when a sync URL is already cached, e.g. loaded
                // from PREFS_URL_SYNC by getUrls.
                if (TextUtils.isEmpty(_syncUrl))
                {
                    _helper.getDeployment(_serviceUrl);
                }
                else
                {
                    onFlow(STATE_AUTOLOGIN_GET_USER,null);
                }

               break;

            case STATE_AUTOLOGIN_GET_USER :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_AUTOLOGIN_GET_USER");
                }

                _currentFlowState = STATE_AUTOLOGIN_GET_USER;

                // With no cached user URL, the stored record and URLs are reloaded first so the
                // request has a target.
                if (TextUtils.isEmpty(_urlUser))
                {
                    _userDirectoryInfos = UserDirectoryInfos
                            .getUserDirectoryInfos(_context);
                    getUrls();
                }
                
                // No credentials are passed and the stored etag is sent; the response handler
                // treats RESULT_NOT_MODIFIED like success.
                _helper.getUserInformation(null, null, null, null, _urlUser, _userDirectoryInfos._etag);
                
                break;
                
            case STATE_AUTOLOGIN_GET_DEVICES_AGENTS :
            	if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGIN_GET_DEVICES_AGENTS");
                }
            	
            	_currentFlowState = STATE_AUTOLOGIN_GET_DEVICES_AGENTS;
            	
                getDevicesAgents();
            	break;
            	
            case STATE_AUTOLOGIN_CHECK_DEVICE_AGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGIN_CHECK_DEVICE_AGENT");
                }

                _currentFlowState = STATE_AUTOLOGIN_CHECK_DEVICE_AGENT;

                checkDeviceAgent();
                
                break;
                
            case STATE_AUTOLOGIN_GET_SUMMARY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_AUTOLOGIN_GET_SUMMARY");
                }

                _currentFlowState = STATE_AUTOLOGIN_GET_SUMMARY;

                _helper.getSummary(_urlSummary);
                
                break;
                
            case STATE_AUTOLOGIN_END:
            	if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_AUTOLOGIN_END");
                }
                
                _currentFlowState = STATE_AUTOLOGIN_END;
                
                // The result is broadcast before the push listeners change; sendResult has already
                // returned the manager to STATE_NONE.
                sendResult(_currentFlowState, 0, null);
                
                // From here the manager stops listening for SMS text and listens for a push token,
                // which onPushNotification posts to this device's agent.
                if (_pushNotificationManagerShareObject != null)
                {
                    _pushNotificationManagerShareObject.registerListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);
                    _pushNotificationManagerShareObject.unregisterListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
                    _pushNotificationManagerShareObject.initGCM();
                }
            	break;
            	
            case STATE_FIRSTUSE_START :
                if (_pushNotificationManagerShareObject != null && !_useStandardPort)
                {
                    _pushNotificationManagerShareObject.registerListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
                }

                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_START");
                }

                _currentFlowState = STATE_FIRSTUSE_START;

                // First use starts by asking for the user directory root with the collected
                // credentials; the answer supplies _urlUser.
                _helper.getUserDirectoryRoot(_serviceUrl, _inputLogin, _inputPsw, _inputMsisdn, _inputAuthToken);

                break;

            case STATE_FIRSTUSE_GET_DEPLOYMENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_DEPLOYMENT");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_DEPLOYMENT;

                // First use always asks for the deployment, unlike auto-login which can skip it.
                _helper.getDeployment(_serviceUrl);
                
                break;

            case STATE_FIRSTUSE_GET_USER_INFO :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_USER_INFO");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_USER_INFO;

                // Goes through getUserInformation, which sends the credentials and ends early with
                // ERROR_AUTHENTICATION when neither login nor token is set.
                getUserInformation(_urlUser, _userDirectoryInfos._etag);

                break;

            case STATE_FIRSTUSE_GET_FULL_DATA_URIS :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_FULL_DATA_URIS");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_FULL_DATA_URIS;

                // Full data URIs come before the device key in both first use and finalization;
                // the GET_DATA_URI_FOR_SERVICE response picks the next state by which of the two
                // states is current.
                getFullDataUris();

               break;

            case STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS");
                }

                _currentFlowState = STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS;

                getFullDataUris();

               break;

            case STATE_FIRSTUSE_GET_DEVICE_KEY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_DEVICE_KEY");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_DEVICE_KEY;

                // The device-key request goes to the DM service URL; its answer leads to the
                // device agents in first use and to device-agent creation in finalization.
                getDeviceKey();

                break;

            case STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY");
                }

                _currentFlowState = STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY;

                getDeviceKey();

                break;

            case STATE_FIRSTUSE_GET_DEVICES_AGENTS :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_DEVICES_AGENTS");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_DEVICES_AGENTS;

                getDevicesAgents();

                break;

            case STATE_FIRSTUSE_CHECK_DEVICE_AGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_CHECK_DEVICE_AGENT");
                }

                _currentFlowState = STATE_FIRSTUSE_CHECK_DEVICE_AGENT;

                checkDeviceAgent();

                break;

            case STATE_FIRSTUSE_CREATE_DEVICE_AGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_CREATE_DEVICE_AGENT");
                }

                _currentFlowState = STATE_FIRSTUSE_CREATE_DEVICE_AGENT;

                // Both flags follow the MSISDN: with a number, the new agent is created with SMS
                // validation forced and the number attached; without one, neither. E.g. an empty
                // _inputMsisdn gives createDeviceAgent(false, false, ...).
                createDeviceAgent(!TextUtils.isEmpty(_inputMsisdn), !TextUtils.isEmpty(_inputMsisdn), _urlDeviceAgent, null);

                break;

            case STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT");
                }

                _currentFlowState = STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT;

                // Finalization follows a validated SMS code, and this call forces no new
                // validation while still attaching the MSISDN.
                createDeviceAgent(false, true, _urlDeviceAgent, null);

                break;

            case STATE_FIRSTUSE_UPDATE_DEVICE_AGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_UPDATE_DEVICE_AGENT");
                }

                _currentFlowState = STATE_FIRSTUSE_UPDATE_DEVICE_AGENT;

                // The intent comes from checkDeviceAgentFields and carries INPUT_PARAM_DEVICETYPE
                // only when the type differed, so a label-only difference leaves _newDeviceType
                // null.
                if (a_Intent != null)
                {
                    _newDeviceType = a_Intent.getStringExtra(INPUT_PARAM_DEVICETYPE);

                    if (_userDirectoryInfos != null)
                    {
                        // The existing agent belongs to this device, so the sync status becomes
                        // SAME_DEVICE; it is changed in memory only.
                        _userDirectoryInfos._syncStatus = SYNC_STATUS_TYPE_SAME_DEVICE;
                    }
                    else
                    {
                        if (CoreConfig.DEBUG)
                        {
                            Log.w(CoreConfig.TAG_APP, TAG + "onResponseReceived - account is null");
                        }
                    }

                    // With an MSISDN, the SMS timer and timestamped template are prepared before
                    // the request, so the template sent carries the new timestamp.
                    if (!TextUtils.isEmpty(_inputMsisdn))
                    {
                    	initSMSSilentValidation();
                    }

                    // When _bPostDeviceInfo is false the device figures go out as -1, null, -1 and
                    // false.
                    _helper.updateDeviceAgent(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL),
                    		_newDeviceType, _inputMsisdn, _pushToken, !TextUtils.isEmpty(_inputMsisdn), _useStandardPort, _textSmsRegularExpression, null,
                            _bPostDeviceInfo ? (int)_batteryShareObject.requestBatteryLevel() : -1,
                            _bPostDeviceInfo ? _phoneStateShareObject.getNetWorkType() : null,
                            _bPostDeviceInfo ? _phoneStateShareObject.getGsmSignalStrength() : -1,
                            _bPostDeviceInfo ? _phoneStateShareObject.getRoaming() : false,
                            System.currentTimeMillis());
                }
                else
                {
                    Log.e(CoreConfig.TAG_APP, TAG
                            + "onFlow - missing token for forgot password flow.");
                    sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
                }

                break;

            case STATE_FIRSTUSE_GET_SUMMARY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_SUMMARY");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_SUMMARY;

                // The summary response stores the data-on-server value and sync status, then
                // continues with the RHM or end step.
                _helper.getSummary(_urlSummary);

                break;
                
            case STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL");
                }
                
                _currentFlowState = STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL;
                
                // The RHM request uses the URL from the latest user-directory answer; its response
                // supplies the profile URL.
                _helper.getRhmDatasUrl(_urlRhmService);
            	
            	break;
            	
            case STATE_FIRSTUSE_GET_RHM_DATAS_URL :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_RHM_DATAS_URL");
                }
                
                _currentFlowState = STATE_FIRSTUSE_GET_RHM_DATAS_URL;
                
                _helper.getRhmDatasUrl(_urlRhmService);
            	
            	break;
                
            case STATE_FIRSTUSE_GET_PROFILE :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FIRSTUSE_GET_PROFILE");
                }

                _currentFlowState = STATE_FIRSTUSE_GET_PROFILE;

                _helper.getProfile(_urlProfileUri);

                break;

            case STATE_FIRSTUSE_END :
                _currentFlowState = STATE_FIRSTUSE_END;

                // newDevice is true when the stored sync status is OTHER_DEVICE, which in this
                // class only createDeviceAgent sets.
                Boolean newDevice = (_userDirectoryInfos._syncStatus == SYNC_STATUS_TYPE_OTHER_DEVICE);
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onFlow - state=STATE_FIRSTUSE_END - newDevice = " + newDevice);
                }

                // all user informations received, send data on server
                sendResult(_currentFlowState, 0, null, Boolean.valueOf(_dataOnServer), newDevice);

                // statesetfirstuseend listeners are told after the broadcast; finalization sends
                // the same event.
                onResult("service.user.command.statesetfirstuseend", 0, null);

                if (_pushNotificationManagerShareObject != null)
                {
                    _pushNotificationManagerShareObject.registerListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);
                    _pushNotificationManagerShareObject.unregisterListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
                    _pushNotificationManagerShareObject.initGCM();
                }

                break;

            case STATE_SET_PUSH_TOKEN :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_SET_PUSH_TOKEN");
                }

                if (_currentFlowState != STATE_NONE)
                {
                    Log.w(CoreConfig.TAG_APP, TAG
                            + "onFlow - can not start set gcm token flow because a flow is already in progress.");
                    sendError(STATE_SET_PUSH_TOKEN, RequestManager.ERROR_INTERNAL, null, null);
                }
                else
                {
	                _currentFlowState = STATE_SET_PUSH_TOKEN;
	
	                if (a_Intent != null)
	                {
	                    // The new token is remembered before the request, and a successful
	                    // response echoes it as the result value.
	                    _pushToken = a_Intent.getStringExtra(INPUT_PARAM_PUSH_TOKEN);
	
	                    _helper.updateDeviceAgent(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), _pushToken);
	                }
	                else
	                {
	                    Log.e(CoreConfig.TAG_APP, TAG
	                            + "onFlow - missing token for forgot password flow.");
	                    sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
	                }
                }

                break;

            case STATE_FINALIZE_ACCOUNT_START :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_START");
                }

                if (_currentFlowState != STATE_NONE)
                {
                    Log.w(CoreConfig.TAG_APP, TAG
                            + "onFlow - can not start finalize account flow because a flow is already in progress.");
                    sendError(STATE_FINALIZE_ACCOUNT_START, RequestManager.ERROR_INTERNAL, null, null);
                }
                else
                {
	                _currentFlowState = STATE_FINALIZE_ACCOUNT_START;
	
	                // The SMS code comes from the command intent; validateSmsCode reports
	                // ERROR_MISSING_PARAMETER when it is empty.
	                String l_Smscode = a_Intent.getStringExtra(INPUT_PARAM_SMSCODE);
	
	                validateSmsCode(l_Smscode);

                }

               break;

            case STATE_FINALIZE_ACCOUNT_LOGIN :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_LOGIN");
                }

                _currentFlowState = STATE_FINALIZE_ACCOUNT_LOGIN;

                // Fetches user information without credentials, sending the stored etag; success
                // moves on to the full data URIs.
                _helper.getUserInformation(null, null, null, null, _urlUser, _userDirectoryInfos._etag);

               break;

            case STATE_FINALIZE_ACCOUNT_END :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FINALIZE_ACCOUNT_END");
                }

                _currentFlowState = STATE_FINALIZE_ACCOUNT_END;

                // Swaps SMS listening for push-token listening, as the other end states do.
                if (_pushNotificationManagerShareObject != null)
                {
                    _pushNotificationManagerShareObject.registerListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);
                    _pushNotificationManagerShareObject.unregisterListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
                    _pushNotificationManagerShareObject.initGCM();
                }

                sendResult(_currentFlowState, 0, null);
                // Finalization always reports profilecreate with the current profile URI, then the
                // first-use end event.
                onResult("service.user.command.profilecreate", 0, _urlProfileUri);
                onResult("service.user.command.statesetfirstuseend", 0, null);

             break;

            case STATE_FORGOT_PASSWORD_START :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FORGOT_PASSWORD_START");
                }

                if (_currentFlowState != STATE_NONE)
                {
                    Log.w(CoreConfig.TAG_APP, TAG
                            + "onFlow - can not start forgot password flow because a flow is already in progress.");
                    sendError(STATE_FORGOT_PASSWORD_START, RequestManager.ERROR_INTERNAL, null, null);
                }
                else
                {
	                _currentFlowState = STATE_FORGOT_PASSWORD_START;
	
	                if (a_Intent != null)
	                {
	                    // The email is taken as given; an empty or missing one is still sent in
	                    // the request.
	                    _inputEmail = a_Intent.getStringExtra(INPUT_PARAM_EMAIL);
	
	                    onFlow(STATE_FORGOT_PASSWORD_GET_DEPLOYMENT,null);
	                }
	                else
	                {
	                    Log.e(CoreConfig.TAG_APP, TAG
	                            + "onFlow - missing email for forgot password flow.");
	                    sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
	                }
                }

                break;

            case STATE_FORGOT_PASSWORD_GET_DEPLOYMENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FORGOT_PASSWORD_GET_DEPLOYMENT");
                }

                _currentFlowState = STATE_FORGOT_PASSWORD_GET_DEPLOYMENT;

                _helper.getDeployment(_serviceUrl);

                break;

            case STATE_FORGOT_PASSWORD_REQUEST :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FORGOT_PASSWORD_REQUEST");
                }

                _currentFlowState = STATE_FORGOT_PASSWORD_REQUEST;

                // The request carries only the email; success moves to the end state.
                _helper.forgotPassword(_inputEmail);

                break;

            case STATE_FORGOT_PASSWORD_END :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_FORGOT_PASSWORD_END");
                }

                _currentFlowState = STATE_FORGOT_PASSWORD_END;

                sendResult(_currentFlowState, 0, null);

                break;

			case STATE_SET_AUTHENTICATION_START :
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_SET_AUTHENTICATION_START");
				}

				if (_currentFlowState != STATE_NONE)
				{
					Log.w(CoreConfig.TAG_APP, TAG
							+"onFlow - can not start set authentication flow because a flow is already in progress.");
					sendError(STATE_SET_AUTHENTICATION_START, RequestManager.ERROR_INTERNAL, null, null);
				}
				else
				{
					_currentFlowState = STATE_SET_AUTHENTICATION_START;

					if (a_Intent != null)
					{
                        if (_credentialsShareObject != null)
                        {
							// Inputs come straight from the intent, so a missing extra becomes
							// null and replaces the stored value through setCredentials.
							_inputLogin = a_Intent.getStringExtra(INPUT_PARAM_LOGIN);
							_inputPsw = a_Intent.getStringExtra(INPUT_PARAM_PASSWORD);
							_inputMsisdn = a_Intent.getStringExtra(INPUT_PARAM_MSISDN);
							_inputAuthToken = a_Intent.getStringExtra(INPUT_PARAM_AUTH_TOKEN);
							_pushToken = a_Intent.getStringExtra(INPUT_PARAM_PUSH_TOKEN);

							_headers = (Map<String, String>)a_Intent.getSerializableExtra(INPUT_PARAM_HEADERS);

							// A non-empty URL extra replaces and persists the service URL;
							// otherwise the current one is kept.
							if (!TextUtils.isEmpty(a_Intent.getStringExtra(INPUT_PARAM_URL)))
							{
								_serviceUrl = a_Intent.getStringExtra(INPUT_PARAM_URL);
								_sharedPreferencesManager.putString(PREFS_SERVICE_URL, _serviceUrl);
								_sharedPreferencesManager.commit();
							}

							_credentialsShareObject.setCredentials(_inputLogin, _inputPsw, _inputMsisdn, _inputAuthToken);
							if (CoreConfig.DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_SET_AUTHENTICATION_START _inputLogin "+_inputLogin);
							}
                            // Without an auth token the new credentials are marked unvalidated, so
                            // the next login runs first use instead of auto-login.
                            if (TextUtils.isEmpty(_credentialsShareObject.getAuthToken()))
                            {
								if (CoreConfig.DEBUG)
								{
									Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_SET_AUTHENTICATION_START setValidated credentials to false");
								}
								_credentialsShareObject.setValidated(false);
                            }
                            if (_requestManagerShareObject != null)
                            {
                                // Headers go to the request manager at once; cleanService clears
                                // them again.
                                _requestManagerShareObject.setHeaders(_headers);
                            }
                        }
                        else
                        {
                            Log.e(CoreConfig.TAG_APP, TAG + "onFlow - missing _credentialsShareObject for set authentication flow.");
                        }

						// Success is reported even when the credentials share object is missing,
						// in which case nothing was stored.
						sendResult(_currentFlowState, 0, null);
					}
					else
					{
						Log.e(CoreConfig.TAG_APP,TAG + "onFlow - missing credentials for set authentication flow.");
						sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
					}
				}
				break;
				
				
			case STATE_CREATE_ACCOUNT_START :
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_CREATE_ACCOUNT_START");
				}
                // The SMS listener is registered before the busy check, so it is also added when
                // the command is refused.
                if (_pushNotificationManagerShareObject != null && !_useStandardPort)
                {
                    _pushNotificationManagerShareObject.registerListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
                }

				if (_currentFlowState != STATE_NONE)
				{
					Log.w(CoreConfig.TAG_APP, TAG +"onFlow - can not start create account flow because a flow is already in progress.");
					sendError(STATE_CREATE_ACCOUNT_START, RequestManager.ERROR_INTERNAL, null, null);
				}
				else
				{
					_currentFlowState = STATE_CREATE_ACCOUNT_START;

					if (a_Intent != null)
					{
						_inputEmail = a_Intent.getStringExtra(INPUT_PARAM_EMAIL);
						_inputFirstName = a_Intent.getStringExtra(INPUT_PARAM_FIRSTNAME);
						_inputLastName = a_Intent.getStringExtra(INPUT_PARAM_LASTNAME);

						_inputLogin = a_Intent.getStringExtra(INPUT_PARAM_LOGIN);
						_inputPsw = a_Intent.getStringExtra(INPUT_PARAM_PASSWORD);
						_inputMsisdn = a_Intent.getStringExtra(INPUT_PARAM_MSISDN);
						_pushToken = a_Intent.getStringExtra(INPUT_PARAM_PUSH_TOKEN);

						if (!TextUtils.isEmpty(a_Intent.getStringExtra(INPUT_PARAM_URL)))
						{
							_serviceUrl = a_Intent.getStringExtra(INPUT_PARAM_URL);
							_sharedPreferencesManager.putString(PREFS_SERVICE_URL, _serviceUrl);
							_sharedPreferencesManager.commit();
						}

						// The deployment request comes first; its response moves on to user
						// provisioning.
						_helper.getDeployment(_serviceUrl);

						// createaccount listeners get a zero return code as soon as the request is
						// sent, before the server has answered.
						onResult("service.user.command.createaccount", 0, null);
					}
					else
					{
						Log.e(CoreConfig.TAG_APP, TAG + "onFlow - missing credentials for firstuse flow.");
						sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
					}
				}
              break;
              
            case STATE_CREATE_ACCOUNT_USERPROVISIONNING :
            	if (LOCAL_DEBUG)
            	{
            		Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_CREATE_ACCOUNT_USERPROVISIONNING");
            	}
            	
            	_currentFlowState = STATE_CREATE_ACCOUNT_USERPROVISIONNING;

            	// The timer and timestamped template are prepared before provisioning so the
            	// request carries the template a silent SMS is later matched against.
            	initSMSSilentValidation();
            	
            	_helper.userProvisionning(_inputLogin, _inputPsw, _inputEmail, _inputFirstName, _inputLastName,
            			_inputMsisdn, _useStandardPort, _textSmsRegularExpression);
            	
            	break;

            case STATE_CREATE_ACCOUNT_END:
                if (LOCAL_DEBUG)
                {
                	Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_CREATE_ACCOUNT_END");
                }

                _currentFlowState = STATE_CREATE_ACCOUNT_END;

                // With the standard port the flow ends here and finalization needs the
                // finalizeaccount command; otherwise checkSilentSmsAndValidate finalizes with a
                // code already received, or leaves the state at STATE_CREATE_ACCOUNT_END to wait
                // for one.
                if (_useStandardPort)
                {
                	sendResult(_currentFlowState, 0, null);
                }
                else
                {
                	checkSilentSmsAndValidate();
                }
                
            	break;
            	
            case STATE_REQUEST_SMS_CODE_START :
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_REQUEST_SMS_CODE_START");
				}

				if (_currentFlowState != STATE_NONE)
				{
					Log.w(CoreConfig.TAG_APP, TAG
							+"onFlow - can not start create account flow because a flow is already in progress.");
					sendError(STATE_REQUEST_SMS_CODE_START, RequestManager.ERROR_INTERNAL, null, null);
				}
				else
				{
					_currentFlowState = STATE_REQUEST_SMS_CODE_START;

					// The intent must be non-null but none of its extras are read; provisioning
					// reuses whatever the _input fields currently hold.
					if (a_Intent != null)
					{
						_helper.getDeployment(_serviceUrl);
					}
					else
					{
						Log.e(CoreConfig.TAG_APP,TAG + "onFlow - missing credentials for firstuse flow.");
						sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
					}
				}
              break;
              
            case STATE_REQUEST_SMS_CODE_USERPROVISIONNING :
            	if (LOCAL_DEBUG)
            	{
            		Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_REQUEST_SMS_CODE_USERPROVISIONNING");
            	}
            	
            	_currentFlowState = STATE_REQUEST_SMS_CODE_USERPROVISIONNING;

            	// No SMS timer is started here, so _textSmsRegularExpression keeps the value from
            	// the last initSMSSilentValidation, or null.
            	_helper.userProvisionning(_inputLogin, _inputPsw, _inputEmail, _inputFirstName, _inputLastName,
            			_inputMsisdn, _useStandardPort, _textSmsRegularExpression);

            	break;

            case STATE_REQUEST_SMS_CODE_END:
                if (LOCAL_DEBUG)
                {
                	Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_REQUEST_SMS_CODE_END");
                }

                _currentFlowState = STATE_REQUEST_SMS_CODE_END;

            	// The provisioning token is kept in _token; the result carries no response value.
            	sendResult(_currentFlowState, 0, null);

            	break;
            	
            case STATE_LOGOUT_START :
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGOUT_START");
				}

				if (_currentFlowState != STATE_NONE)
				{
					Log.w(CoreConfig.TAG_APP, TAG
                            + "onFlow - forcing logout flow because another flow was already in progress.");
				}

				// The device-agent URL decides the path: with one, the push token is cleared on
				// the server and the update response leads to STATE_LOGOUT_END; without one,
				// logout goes straight there.
				String l_sImap4Url = _userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL);

				// if no device found, simply forward to the next state
				// because we can not unregister this device on server
				if (!TextUtils.isEmpty(l_sImap4Url))
				{
					_currentFlowState = STATE_LOGOUT_START;

					_pushToken = null;

					// clear the push token on server
					_helper.updateDeviceAgent(l_sImap4Url, "");
				}
				else
				{
					onFlow(STATE_LOGOUT_END, a_Intent);
				}

            	break;

            case STATE_LOGOUT_END :
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_LOGOUT_END");
				}

				if (_currentFlowState != STATE_NONE)
				{
					Log.w(CoreConfig.TAG_APP, TAG
                            + "onFlow - forcing logout flow because another flow was already in progress.");
				}

				// mylogout reports with this state, so the result carries the logout command.
				_currentFlowState = STATE_LOGOUT_END;

				mylogout();
				
            	break;

            case STATE_RETRIEVE_STORAGE :
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onFlow - state=STATE_RETRIEVE_STORAGE");
				}

				_currentFlowState = STATE_RETRIEVE_STORAGE;

				// The summary response sees this state, not a login summary state, and so reports
				// the result directly.
				_helper.getSummary(_urlSummary);
            	break;
        }
    }
    
    /**
     * Prepares silent SMS validation when the standard port is off and does nothing otherwise. It
     * restarts the timeout thread, records and persists the current time, and builds the template
     * from it. E.g. a time of 1000 and base 'Code {0} end' give '1000::Code {0} end'.
     */
    protected void initSMSSilentValidation()
    {
    	if (!_useStandardPort)
    	{
    		if (LOCAL_DEBUG)
    		{
    			Log.d(CoreConfig.TAG_APP, TAG + "initSMSSilentValidation");
    		}
    		
    		// An earlier wait is closed first so only one timeout thread remains to call
    		// onTimeout.
    		if (_timeoutThread != null)
    		{
    			closeSMSSilentValidation();
    		}

    		_timeoutThread = new TimeOutThread(_smsTimeout, this);
    		_timeoutThread.start();
    		
    		// Persisting the timestamp lets a restarted service still accept the matching SMS.
    		_smsDateValidation = System.currentTimeMillis();
    		_sharedPreferencesManager.putLong(PREFS_SMS_DATE_VALIDATION, _smsDateValidation);
    		_sharedPreferencesManager.commit();

    		_textSmsRegularExpression = _smsDateValidation + SEP_DATE + _textSmsRegularExpressionBase;
    	}
    }

    /**
     * Interrupts and forgets the timeout thread when the standard port is off; with the standard
     * port any thread is left as it is.
     */
    protected void closeSMSSilentValidation()
    {
    	if (!_useStandardPort)
    	{
    		if (LOCAL_DEBUG)
    		{
    			Log.d(CoreConfig.TAG_APP, TAG + "closeSMSSilentValidation");
    		}

    		if (_timeoutThread != null)
    		{
        		_timeoutThread.interrupt();
    		}
    		_timeoutThread = null;
    	}
    }

    /**
     * Sends the SMS code with the provisioning token, the locale MCC and the time zone; the
     * finalize-account response then continues the flow. An empty code ends the flow with
     * ERROR_MISSING_PARAMETER.
     */
    protected void validateSmsCode(String a_SmsCode)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "validateSmsCode - a_SmsCode=" + a_SmsCode);
		}

		if (!TextUtils.isEmpty(a_SmsCode))
		{
	    	if (LOCAL_DEBUG)
			{
	    		Log.d(CoreConfig.TAG_APP, TAG + "validateSmsCode - state=STATE_FINALIZE_ACCOUNT_START: smscode="
						+ a_SmsCode + " token=" + _token);
			}

			_helper.finalizeAccount(a_SmsCode, _token, _phoneStateShareObject.getLocaleMcc(), _phoneStateShareObject.getTimeZone());
		}
		else
		{
			Log.e(CoreConfig.TAG_APP,
					TAG + "validateSmsCode - missing sms code for finalize account flow.");
			sendResult(_currentFlowState, RequestManager.ERROR_MISSING_PARAMETER, null);
		}
	}
	
	/**
	 * Deletes local storage rows one type at a time with a type=<n> selection; e.g. [1, 3] runs
	 * two deletes and logs a warning for each type that removed no row. A null or empty list is
	 * only logged.
	 */
	private void myRemoveStorage(ArrayList<Integer> a_listStorage)
	{
		if(a_listStorage != null && a_listStorage.size() > 0)
		{

			for (int i = 0; i < a_listStorage.size(); ++i)
			{
				int l_iType  = a_listStorage.get(i).intValue();
				int l_iCount = _context.getContentResolver().delete(UserDirectoryTables.Storage.CONTENT_URI, "type=" + l_iType, null);

				if (l_iCount <= 0)
				{
					Log.w(CoreConfig.TAG_APP, TAG + "myRemoveStorage COMMAND_REMOVE_STORAGE failed to remove storage type "+ l_iType);
				}
			}
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "myRemoveStorage COMMAND_REMOVE_STORAGE invalid parameter");
		}

	}

    /**
     * Ends the session: cleanService resets fields and preferences, the SMS wait stops, SMS
     * listening ends, stored credentials and the authenticator cookie are cleared, and the storage
     * table is emptied. The result goes out with the state current on entry, then the manager is
     * idle.
     */
    protected void mylogout()
	{
    	if (LOCAL_DEBUG)
    	{
			Log.d(CoreConfig.TAG_APP, TAG + "mylogout");
    	}

		cleanService();

		if (_timeoutThread != null)
		{
    		_timeoutThread.interrupt();
		}

		if (_pushNotificationManagerShareObject != null)
		{
			_pushNotificationManagerShareObject.unregisterListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
		}
		if (_credentialsShareObject!= null)
		{
			_credentialsShareObject.clearCredentials();
		}
		if (_requestManagerShareObject != null)
		{
			_requestManagerShareObject.resetAuthenticatorCookie();
		}

		// clean storage table
		_storage = UserDirectoryTools.cleanStorage(_context);

		// updateAuthenticationState ignores the logout command, so this result leaves the
		// authentication state as it was.
		sendResult(_currentFlowState, 0, null);

		_currentFlowState = STATE_NONE;

	}
    
    /**
     * Used by first use; it needs a login or an auth token and otherwise ends the flow with
     * ERROR_AUTHENTICATION, which marks the authentication FAILED.
     */
    protected void getUserInformation(String url, String etag)
    {
    	if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getUserInformation - Get the user information on server.");
        }

    	if (TextUtils.isEmpty(_inputLogin) && TextUtils.isEmpty(_inputAuthToken))
        {
            sendResult(_currentFlowState, RequestManager.ERROR_AUTHENTICATION, null);
        }
        else
        {
            _helper.getUserInformation(_inputLogin, _inputPsw, _inputMsisdn, _inputAuthToken, url, etag);
        }
    }

    /**
     * Creates this device's agent on the server. The stored record is reloaded, marked
     * OTHER_DEVICE and saved; the device key comes from it, and the MSISDN is attached only when
     * requested and a credentials share object exists, preferring _inputMsisdn. E.g. withMsisdn
     * true, empty _inputMsisdn and a stored MSISDN send the stored number.
     */
    protected void createDeviceAgent(boolean a_bForceValidation, boolean withMsisdn, String url, String smsCode)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "createDeviceAgent a_bForceValidation:"
                    + a_bForceValidation);
        }

        // Reloads only when a record is already held; a null _userDirectoryInfos stays null and
        // the request goes without device key or MSISDN.
        if (_userDirectoryInfos != null)
        {
        	_userDirectoryInfos = UserDirectoryInfos.getUserDirectoryInfos(_context);
        	_userDirectoryInfos._syncStatus = SYNC_STATUS_TYPE_OTHER_DEVICE;
        	_userDirectoryInfos.save(_context);
        }
        else
        {
            if (CoreConfig.DEBUG)
            {
                Log.w(CoreConfig.TAG_APP, TAG + "createDeviceAgent - account is null");
            }
        }

        String l_DeviceKey = null;
        String l_MSISDN = null;
        if (_userDirectoryInfos != null)
        {
        	l_DeviceKey = _userDirectoryInfos._deviceKey;
        	if(withMsisdn)
        	{
	            if ((_credentialsShareObject != null))
	            {
	                if (!TextUtils.isEmpty(_inputMsisdn))
	                {
	                    l_MSISDN = _inputMsisdn;
	                }
	                else
	                {
	                    l_MSISDN = _credentialsShareObject.getMsisdn();
	                }
	            }
        	}
        }

        // Forcing validation starts the SMS timer first so _textSmsRegularExpression carries the
        // new timestamp in this request.
        if (a_bForceValidation)
        {
        	initSMSSilentValidation();
        }
        // smsCode is non-null only when checkSilentSmsAndValidate repeats the creation with a
        // received code.
        _helper.createDeviceAgent(url, l_DeviceKey, l_MSISDN, a_bForceValidation, _useStandardPort, _textSmsRegularExpression, smsCode,
                _bPostDeviceInfo ? (int)_batteryShareObject.requestBatteryLevel() : -1,
                _bPostDeviceInfo ? _phoneStateShareObject.getNetWorkType() : null,
                _bPostDeviceInfo ? _phoneStateShareObject.getGsmSignalStrength() : -1,
                _bPostDeviceInfo ? _phoneStateShareObject.getRoaming() : false,
                System.currentTimeMillis());
    }

    protected void getDeviceKey()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getDeviceKey - Get devicekey from server.");
        }

        // The response handler stores the answer in _userDirectoryInfos._deviceKey.
        _helper.getDeviceKey(_urlDmService);
    }

    protected void getDevicesAgents()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getDevicesAgents - Get all deviceagents from server.");
        }

        // A successful response rebuilds _deviceList and moves to the matching check state.
        _helper.getDeviceAgents(_urlDeviceAgent);
    }

    /**
     * Looks up this installation's agent, keyed by device id and package name, among the locally
     * stored device agents. When found, the server id from its URI is stored if it changed; first
     * use then compares fields and auto-login moves to the summary or the end. When missing, first
     * use creates an agent while auto-login ends with ERROR_DEVICE_AGENT_DELETED_ON_SERVER.
     */
    protected void checkDeviceAgent()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP,
                    TAG + "checkDeviceAgent - Verify if the current device has a deviceagent on server.");
        }

        // Test if current device identitifier and appliId are inserted in deviceagent table
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "checkDeviceAgent - deviceId=" + getCurrentDeviceId()
                    + " AppId=" + _appId);
        }

        UserDirectoryDeviceAgent l_Device = UserDirectoryTools.getDeviceAgent(_context, getCurrentDeviceId(), _appId);

        if (l_Device != null)
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG
                        + "checkDeviceAgent - Current device is declared on server.");
            }

            String l_StringDeviceAgentId = UserDirectoryTools.extractDeviceAgentId(l_Device._physicalDeviceUri);
            // setDeviceId also persists the id and notifies setdeviceid listeners, so it is called
            // only on a change.
            if (!TextUtils.equals(l_StringDeviceAgentId, _deviceId))
            {
                setDeviceId(l_StringDeviceAgentId);
            }

            if (_currentFlowState == STATE_FIRSTUSE_CHECK_DEVICE_AGENT)
            {
                checkDeviceAgentFields(l_Device);
            }
            else if (_currentFlowState == STATE_AUTOLOGIN_CHECK_DEVICE_AGENT)
            {
	            // get summary
	            if (_bGetSummary)
	            {
	                onFlow(STATE_AUTOLOGIN_GET_SUMMARY, null);
	            }
	            else
	            {
	                onFlow(STATE_AUTOLOGIN_END, null);
	            }
            }
        }
        else
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "checkDeviceAgent - Current device not declared on server. Creating his deviceagent...");
            }

            if (_currentFlowState == STATE_FIRSTUSE_CHECK_DEVICE_AGENT)
            {
                onFlow(STATE_FIRSTUSE_CREATE_DEVICE_AGENT, null);
            }
            else if (_currentFlowState == STATE_AUTOLOGIN_CHECK_DEVICE_AGENT)
            {
                // the device is not declared on server
                sendResult(_currentFlowState, RequestManager.ERROR_DEVICE_AGENT_DELETED_ON_SERVER, null);
            }
        }
    }

    /**
     * Compares the stored agent with local values case-insensitively: its label against
     * DeviceTools.getDeviceKey() and its device type against the stored device key. A mismatch
     * runs the device-agent update with the differing values; a match goes on to the summary, RHM
     * or end step. A null record ends the flow with ERROR_INTERNAL.
     */
    protected void checkDeviceAgentFields(UserDirectoryDeviceAgent a_Device)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "checkDeviceAgentFields - Comparing current device information with information get from server.");
        }

        // Test if label & devicetype are the same than the current device
        // get differences from current device
        String l_StringDeviceLabel = DeviceTools.getDeviceKey();

        String l_StringDeviceType = null;


        if (_userDirectoryInfos != null)
        {
            l_StringDeviceType = _userDirectoryInfos._deviceKey;

            // A null local value counts as a mismatch; e.g. no stored device key makes l_DeviceOK
            // false and forces an update.
            boolean l_LabelOK = ((l_StringDeviceLabel != null) && (l_StringDeviceLabel.equalsIgnoreCase(a_Device._label)));
            boolean l_DeviceOK = ((l_StringDeviceType != null) && (l_StringDeviceType.equalsIgnoreCase(a_Device._deviceType)));

            if (LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP,
                        TAG + "checkDeviceAgentFields - Comparing Label: current="
                                + l_StringDeviceLabel + " / in deviceagent=" + a_Device._label);
            }
            if (LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP,
                        TAG + "checkDeviceAgentFields - Comparing DeviceType: current="
                                + l_StringDeviceType + " / in deviceagent="
                                + a_Device._deviceType);
            }

            // differences detected? update device agent
            if (!l_LabelOK || !l_DeviceOK)
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP,
                            TAG + "checkDeviceAgentFields - Differences detected: Sending difference on server...");
                }

                Intent l_Intent = new Intent();
                if (!l_LabelOK)
                {
                    l_Intent.putExtra(INPUT_PARAM_LABEL, l_StringDeviceLabel);
                }
                if (!l_DeviceOK)
                {
                    l_Intent.putExtra(INPUT_PARAM_DEVICETYPE, l_StringDeviceType);
                }

                // The update is entered through onFlow directly, so a pending SMS wait keeps
                // running.
                onFlow(STATE_FIRSTUSE_UPDATE_DEVICE_AGENT, l_Intent);
            }
            // no differences
            else
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "checkDeviceAgentFields - No difference.");
                }
                manageStateGetSummary();
            }
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, TAG + "checkDeviceAgentFields - VoxAccount is null");
            sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, null);
        }
    }
    
    /**
     * Requests complete data URLs for the SMS, MMS, call log, file and address book services
     * against the service URL; with no helper nothing is sent and no state change follows.
     */
    protected void getFullDataUris()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getFullDataUris - Get full data uris of services.");
        }

        if (_helper != null)
        {
            _helper.getFullDataUris(_serviceUrl, _urlSMS, _urlMMS, _urlCallLog, _urlFiler, _urlAddressBook);
        }
    }

    /**
     * This four-argument form resets the flow state only for ERROR_INTERNAL, so busy refusals in
     * onFlow return the manager to STATE_NONE; other codes keep the current state.
     */
    protected void sendError(int a_State, int a_ErrorCode, String a_Response, UserStorage a_Storage)
    {
        if (a_ErrorCode == RequestManager.ERROR_INTERNAL)
        {
            _currentFlowState = STATE_NONE;
        }
        sendError(a_State, a_ErrorCode, a_Response, a_Storage, null, null);
    }

    /**
     * Common reporting path for results and errors: it updates the authentication state,
     * broadcasts an API event with state, error code, response, both flags, storage and device
     * list, then calls the listeners of the state's command.
     */
    protected void sendError(int a_State, int a_ErrorCode, String a_Response, UserStorage a_Storage, Boolean o_DataOnServer, Boolean o_NewDevice)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "sendError state=" + a_State + " retcode=" + a_ErrorCode);
        }

        updateAuthenticationState(a_State, a_ErrorCode);

        Intent i = new Intent();
        i.putExtra(OUTPUT_PARAM_STATE, a_State);
        i.putExtra(OUTPUT_PARAM_ERROR_CODE, a_ErrorCode);
        i.putExtra(OUTPUT_PARAM_RESPONSE_VALUE, a_Response);
        i.putExtra(OUTPUT_PARAM_DATA_ON_SERVER, o_DataOnServer);
        i.putExtra(OUTPUT_PARAM_NEW_DEVICE, o_NewDevice);

        // add storage in broadcast
        if (a_Storage != null)
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "sendError - add storage in broadcast");
            }
            i.putExtra(OUTPUT_PARAM_STORAGE, a_Storage);
        }

        // The device list is added only when non-empty.
        if (_deviceList != null && _deviceList.size() > 0)
        {
            i.putParcelableArrayListExtra(OUTPUT_PARAM_LIST_DEVICE, _deviceList);
        }

        i.putExtra("ApiLauncherClass", _apiLauncherClass);
        i.putExtra(PARAM_VERB_EVENT, VERB_EVENT);
        DeviceServiceApi.sendBroadcast(_context, "send_api_event", i);

        // getCommand returns null for states it does not list, and onResult then notifies nobody.
        onResult(UserDirectoryManager.getCommand(a_State), a_ErrorCode, a_Response);
    }

    /**
     * Report that always ends the running flow, whether the code is success or error.
     */
    protected void sendResult(int a_State, int a_ErrorCode, String a_Response)
    {
        sendResult(a_State, a_ErrorCode, a_Response, null, null);
    }

    protected void sendResult(int a_State, int a_ErrorCode, String a_Response, Boolean o_DataOnServer, Boolean o_NewDevice)
    {
        _currentFlowState = UserDirectoryManager.STATE_NONE;

        // Passing _storage means every ordinary result carries the latest storage.
        sendError(a_State, a_ErrorCode, a_Response, _storage, o_DataOnServer, o_NewDevice);
    }

    /**
     * Variant for a caller-built intent: it adds the launcher, verb, state and error code, but not
     * storage or device list, and skips updateAuthenticationState.
     */
    protected void sendResult(int a_State, int a_ErrorCode, String a_Response, Intent i)
    {
        _currentFlowState = UserDirectoryManager.STATE_NONE;

        i.putExtra("ApiLauncherClass", _apiLauncherClass);
        i.putExtra(PARAM_VERB_EVENT, VERB_EVENT);
        i.putExtra(OUTPUT_PARAM_STATE, a_State);
        i.putExtra(OUTPUT_PARAM_ERROR_CODE, a_ErrorCode);

        DeviceServiceApi.sendBroadcast(_context, "send_api_event", i);

        onResult(UserDirectoryManager.getCommand(a_State), a_ErrorCode, a_Response);
    }

    /**
     * Only login and finalize-account commands change the authentication state: no error gives
     * SUCCESS and validated credentials, authentication, forbidden and password-mismatch errors
     * give FAILED, and other codes keep it.
     */
    protected void updateAuthenticationState(int a_State, int a_ErrorCode)
    {
        String l_Command = getCommand(a_State);

        // Nothing changes for states without a command or when the record is missing.
        if (!TextUtils.isEmpty(l_Command) && (_userDirectoryInfos != null)) {
            AuthenticationState l_PreviousState = _userDirectoryInfos._authenticationState;

            // The == comparison matches because getCommand returns these same string literals,
            // which Java interns.
            if ((l_Command == "service.user.command.login")
                    || (l_Command == "service.user.command.finalizeaccount")) {
                switch (a_ErrorCode) {
                    case RequestManager.NO_ERROR:
                        // SUCCESS
                        _userDirectoryInfos._authenticationState = AuthenticationState.SUCCESS;
                        if (_credentialsShareObject != null) {
                            _credentialsShareObject.setValidated(true);
                        }
                        break;

                    case RequestManager.ERROR_AUTHENTICATION:
                    case RequestManager.ERROR_FORBIDDEN:
                    case RequestManager.ERROR_PASSWORD_DONT_MATCH:
                        // FAILED
                        _userDirectoryInfos._authenticationState = AuthenticationState.FAILED;
                        if (_credentialsShareObject != null) {
                            _credentialsShareObject.setValidated(false);
                        }
                        break;
                    default:
                        // we keep the actual authentication state
                        break;
                }
                // sendUserParameters if the authentication state changed
                if (l_PreviousState != _userDirectoryInfos._authenticationState) {
                    _userDirectoryInfos.save(_context);
                    sendUserParameters();
                }
            }
        }
    }

    /**
     * Broadcasts the current authentication state, credentials and storage to the
     * updateUserParameters action; each part is left out when its source is null.
     */
    protected void sendUserParameters(){
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG + "sendUserParameters");
        }

        Intent l_ServiceItent = new Intent();
        if (_userDirectoryInfos != null) {
            l_ServiceItent.putExtra(PARAM_AUTHENTICATION_STATE, _userDirectoryInfos._authenticationState);
        }
        if (_credentialsShareObject != null) {
            l_ServiceItent.putExtra(PARAM_AUTHENTICATION_LOGIN, _credentialsShareObject.getLogin());
            l_ServiceItent.putExtra(PARAM_AUTHENTICATION_PWD, _credentialsShareObject.getPsw());
            l_ServiceItent.putExtra(PARAM_AUTHENTICATION_MSISDN, _credentialsShareObject.getMsisdn());
            l_ServiceItent.putExtra(PARAM_AUTHENTICATION_TOKEN, _credentialsShareObject.getAuthToken());
        }
         // add storage in broadcast
        if (_storage != null)
        {
            if (LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, TAG + "sendUserParameters - add storage in broadcast");
            }
            l_ServiceItent.putExtra(PARAM_STORAGE, _storage);
        }
        DeviceServiceApi.sendBroadcast(_context,
                "api.userdirectory.impl.DefaultUserDirectory.updateUserParameters", l_ServiceItent);
    }
    
    /**
     * Maps a flow state to the command name used as listener key and by updateAuthenticationState.
     * Login, first-use and the listed auto-login states share the login command; unlisted states,
     * such as STATE_NONE and STATE_AUTOLOGIN_GET_DEPLOYMENT, give null.
     */
    public static String getCommand(int a_State)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getCommand state=" + a_State);
        }

        switch (a_State)
        {
        	case STATE_LOGIN_START :
            case STATE_LOGIN_CHECK_CREDENTIALS :
            case STATE_LOGIN_CHECK_FIRSTUSE :
            case STATE_FIRSTUSE_START :
            case STATE_FIRSTUSE_GET_DEPLOYMENT :
            case STATE_FIRSTUSE_GET_USER_INFO :
            case STATE_FIRSTUSE_GET_DEVICE_KEY :
            case STATE_FIRSTUSE_GET_DEVICES_AGENTS :
            case STATE_FIRSTUSE_CHECK_DEVICE_AGENT :
            case STATE_FIRSTUSE_CREATE_DEVICE_AGENT :
            	return "service.user.command.login";

            case STATE_FIRSTUSE_UPDATE_DEVICE_AGENT :
            case STATE_FIRSTUSE_GET_RHM_DATAS_URL :
            case STATE_FIRSTUSE_GET_SUMMARY :
            case STATE_FIRSTUSE_GET_PROFILE :
            case STATE_FIRSTUSE_GET_FULL_DATA_URIS :
            case STATE_FIRSTUSE_END :
            	return "service.user.command.login";

            case STATE_AUTOLOGIN_START :
        	case STATE_AUTOLOGIN_GET_USER :
        	case STATE_AUTOLOGIN_GET_DEVICES_AGENTS :
        	case STATE_AUTOLOGIN_CHECK_DEVICE_AGENT :
        	case STATE_AUTOLOGIN_GET_SUMMARY :
        	case STATE_AUTOLOGIN_END :
        		return "service.user.command.login";

        	case STATE_SET_PUSH_TOKEN:
        		return "service.user.command.setpsuhtoken";

            case STATE_FINALIZE_ACCOUNT_START :
            case STATE_FINALIZE_ACCOUNT_LOGIN :
            case STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY :
            case STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT:
            case STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL:
            case STATE_FINALIZE_ACCOUNT_END :
            case STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS :
            return "service.user.command.finalizeaccount";

            case STATE_FORGOT_PASSWORD_START :
            case STATE_FORGOT_PASSWORD_GET_DEPLOYMENT :
            case STATE_FORGOT_PASSWORD_REQUEST :
            case STATE_FORGOT_PASSWORD_END :
            return "service.user.command.forgotpassword";

			case STATE_CREATE_ACCOUNT_START :
            case STATE_CREATE_ACCOUNT_USERPROVISIONNING :
            case STATE_CREATE_ACCOUNT_END :
            return "service.user.command.createaccount";

			case STATE_REQUEST_SMS_CODE_START :
            case STATE_REQUEST_SMS_CODE_USERPROVISIONNING :
            case STATE_REQUEST_SMS_CODE_END :
            return "service.user.command.requestsmscode";

            case STATE_LOGOUT_START :
            case STATE_LOGOUT_END :
            	return "service.user.command.logout";

            case STATE_RETRIEVE_STORAGE :
            	return "service.user.command.retievestorage";
            	
            case STATE_REMOTE_ACCOUNTS :
            	return "service.user.command.retieveremoteaccounts";

			case STATE_SET_AUTHENTICATION_START:
                return "service.user.command.setauthentication";
		    
            default :
            	return null;          
        }
    }

    /**
     * @see com.vallevel.service.BAbstractServiceComponent#onNewCommand(android.content.Intent)
     */
    @Override
    public void onNewCommand(Intent intent)
    {
        // Dispatches on the command extra, compared case-insensitively. Most commands start a flow
        // through onStartFlow, while updateuserparameters answers at once through a ResultReceiver
        // and retieveremoteaccounts sends its request without touching the flow state.
        final String l_StringCommand = intent.getStringExtra("com.vallevel.service.command");

        if (l_StringCommand.equalsIgnoreCase("service.user.command.login"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_LOGIN");
            }

            // Login takes its credentials from the credentials share object, not from the intent.
            onStartFlow(STATE_LOGIN_START, null);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.finalizeaccount"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_FINALIZE_ACCOUNT");
            }

            onStartFlow(STATE_FINALIZE_ACCOUNT_START, intent);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.forgotpassword"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_FORGOTPASSWORD");
            }

            onStartFlow(STATE_FORGOT_PASSWORD_START, intent);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.setauthentication"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_SET_AUTHENTICATION");
            }

            onStartFlow(STATE_SET_AUTHENTICATION_START, intent);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.createaccount"))
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_CREATE_ACCOUNT");
			}
			onStartFlow(STATE_CREATE_ACCOUNT_START, intent);
		}
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.requestsmscode"))
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_REQUEST_SMS_CODE");
			}
			onStartFlow(STATE_REQUEST_SMS_CODE_START, intent);
		}
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.logout"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_LOGOUT");
            }
            onStartFlow(STATE_LOGOUT_START, intent);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.updateuserparameters"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand COMMAND_UPDATE_USER_PARAMETERS");
            }

            // get result receiver
            ResultReceiver l_ResultReceiver = (ResultReceiver) intent.getParcelableExtra(PARAM_RESULT_RECEIVER);

            // update user parameters
            Bundle l_Bundle = new Bundle();

            // The reply mirrors sendUserParameters but goes only to the given receiver, with
            // result code RECEIVER_RESULT_CODE_AUTHENTICATION_STATE.
            if (_userDirectoryInfos != null) {
                l_Bundle.putSerializable(PARAM_AUTHENTICATION_STATE, _userDirectoryInfos._authenticationState);
            }
            if (_credentialsShareObject != null) {
                l_Bundle.putString(PARAM_AUTHENTICATION_LOGIN, _credentialsShareObject.getLogin());
                l_Bundle.putString(PARAM_AUTHENTICATION_PWD, _credentialsShareObject.getPsw());
                l_Bundle.putString(PARAM_AUTHENTICATION_MSISDN, _credentialsShareObject.getMsisdn());
                l_Bundle.putString(PARAM_AUTHENTICATION_TOKEN, _credentialsShareObject.getAuthToken());
            }
          // add storage in receiver bundle
           if (_storage != null)
            {
                if (LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, TAG + "onNewCommand - add storage in receiver");
                }
                l_Bundle.putParcelable(PARAM_STORAGE, _storage);
            }

            if (l_ResultReceiver != null)
            {
                l_ResultReceiver.send(UserDirectoryManager.RECEIVER_RESULT_CODE_AUTHENTICATION_STATE, l_Bundle);
            }
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.retievestorage"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand COMMAND_GET_STORAGE");
            }

            onStartFlow(STATE_RETRIEVE_STORAGE, intent);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.retieveremoteaccounts"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand COMMAND_RETRIEVE_REMOTE_ACCOUNT");
            }
            
            // Its response is reported under STATE_REMOTE_ACCOUNTS by the response handler.
            _helper.getRemoteAccounts(_urlAccount);
        }
        else if (l_StringCommand.equalsIgnoreCase("service.user.command.setpsuhtoken"))
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_SET_PUSH_TOKEN");
            }

            onStartFlow(STATE_SET_PUSH_TOKEN, intent);
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, TAG + "onNewCommand - UNKNOWN COMMAND");
        }
    }

    /**
     * Adds a listener to the list of a command, ignoring duplicates and commands without a list.
     * E.g. a listener for service.user.command.requestsmscode is dropped because
     * createListenersList makes no list for it.
     */
    protected void addListener(IUserDirectoryListener a_IUserDirectoryListener, String command)
    {
        if (_listeners != null)
        {
            ArrayList<IUserDirectoryListener> listeners = _listeners.get(command);
            if (listeners != null)
            {
                if (listeners.contains(a_IUserDirectoryListener))
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "addListener - listener '"
                                + a_IUserDirectoryListener.getClass().getName()
                                + "' already registered on command=" + command);
                    }
                    return;
                }

                if (LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, TAG + "addListener - register listener '"
                            + a_IUserDirectoryListener.getClass().getName() + "' on command="
                            + command);
                }

                // add listener into list
                listeners.add(a_IUserDirectoryListener);
            }
        }
    }

    /**
     * Removes one registration; unknown commands and listeners are left as they are.
     */
    protected void removeListener(IUserDirectoryListener a_IUserDirectoryListener, String command)
    {
        if (_listeners != null)
        {
            ArrayList<IUserDirectoryListener> listeners = _listeners.get(command);
            if (listeners != null)
            {
                if (listeners.contains(a_IUserDirectoryListener))
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "removeListener - remove listener '"
                                + a_IUserDirectoryListener.getClass().getName() + "' on command="
                                + command);
                    }

                    // remove listener from list
                    listeners.remove(a_IUserDirectoryListener);
                    return;
                }

                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "removeListener - can not remove listener '"
                            + a_IUserDirectoryListener.getClass().getName()
                            + "' because it is not registered on command=" + command);
                }
            }
        }
    }

    /**
     * Creates empty lists for the ten commands that accept listeners; only commands with a list
     * here can receive notifications from onResult.
     */
    protected void createListenersList()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "createListenersList");
        }

        _listeners = new Hashtable<String, ArrayList<IUserDirectoryListener>>();

        if (_listeners != null)
        {
            _listeners.put("service.user.command.login", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.finalizeaccount", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.forgotpassword", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.setauthentication", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.createaccount", new ArrayList<IUserDirectoryListener>());

            _listeners.put("service.user.command.logout", new ArrayList<IUserDirectoryListener>());

            // The last four keys are events rather than flows: device-id changes, profile update
            // or creation, and the end of first use.
            _listeners.put("service.user.command.setdeviceid", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.profileupdate", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.profilecreate", new ArrayList<IUserDirectoryListener>());
            _listeners.put("service.user.command.statesetfirstuseend", new ArrayList<IUserDirectoryListener>());
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, TAG
                    + "createListenersList: list of listener is null.");
        }
    }

    /**
     * Empties each list through its iterator, then the table, and drops it; afterwards
     * addListener, removeListener and onResult do nothing.
     */
    protected void destroyListenersList()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "destroyListenersList");
        }

        if (_listeners != null)
        {
            for (ArrayList<IUserDirectoryListener> listeners : _listeners.values())
            {
                if (listeners != null)
                {
                    for (Iterator<IUserDirectoryListener> iterator = listeners.iterator(); iterator.hasNext();)
                    {
                        IUserDirectoryListener listener = iterator.next();
                        if (listener != null)
                        {
                            if (LOCAL_DEBUG)
                            {
                                Log.d(CoreConfig.TAG_APP, TAG
                                        + "destroyListenersList: removing listener=" + listener);
                            }
                            iterator.remove();
                        }
                    }
                }
            }
            _listeners.clear();
            _listeners = null;
        }
    }

    /**
     * Calls onCommand on each listener registered for the command, in registration order; a null
     * command, an unknown command or a destroyed table notifies nobody.
     */
    public void onResult(String a_Command, int a_RetCode, String a_Response)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "onResult - command=" + a_Command + " retcode=" + a_RetCode
                    + " response=" + a_Response);
        }

        if ((_listeners != null) && (a_Command != null))
        {
            ArrayList<IUserDirectoryListener> listeners = _listeners.get(a_Command);
            if (listeners != null)
            {
                // we send the event to the listeners
                for (IUserDirectoryListener listener : listeners)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG
                                + "onResult - Send notification to listener "
                                + listener.getClass().getName());
                    }

                    // A listener that throws ends the loop, and the remaining listeners are not
                    // called.
                    listener.onCommand(a_Command, a_RetCode, a_Response);
                }
            }
        }
    }

    /**
     * @see com.vallevel.service.BAbstractServiceComponent#getShareObject()
     */
    @Override
    public ShareObject getShareObject()
    {
        return _userDirectoryShareObject;
    }

    /**
     * Reloads cached URLs and the device id from the preferences file; a missing key gives null.
     * Apart from setDeviceId, this class writes only null to these keys, and the response handler
     * calls getUrls after successful steps to pick up newer values.
     */
    protected void getUrls()
    {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "getUrls");
        }

        // A value of another type under one of these keys would make the String casts throw
        // ClassCastException.
        Map<String, ?> l_Prefs = _sharedPreferencesManager.getAll();

        if (l_Prefs != null) {
            _urlUser = (String) l_Prefs.get(PREFS_URL_USER);
            _urlSummary = (String) l_Prefs.get(PREFS_URL_SUMMARY);
            _urlAccount = (String) l_Prefs.get(PREFS_URL_ACCOUNT);
            _urlDeviceAgent = (String) l_Prefs.get(PREFS_URL_DEVICEAGENT);
            _urlDmService = (String) l_Prefs.get(PREFS_URL_DMSERVICE);
            _urlCommand = (String) l_Prefs.get(PREFS_URL_COMMAND);
            _urlLocation = (String) l_Prefs.get(PREFS_URL_LOCATION);
            _deviceId = (String) l_Prefs.get(PREFS_DEVICE_ID);
            _urlSMS = (String) l_Prefs.get(PREFS_URL_SMS);
            _urlMMS = (String) l_Prefs.get(PREFS_URL_MMS);
            _urlCallLog = (String) l_Prefs.get(PREFS_URL_CALL_LOG);
            _urlFiler = (String) l_Prefs.get(PREFS_URL_FILER);
            _fullUrlSMS = (String) l_Prefs.get(PREFS_FULL_URL_SMS);
            _fullUrlMMS = (String) l_Prefs.get(PREFS_FULL_URL_MMS);
            _fullUrlCallLog = (String) l_Prefs.get(PREFS_FULL_URL_CALL_LOG);
            _fullUrlAlbumRoot = (String) l_Prefs.get(PREFS_FULL_URL_ALBUM_ROOT);
            _syncUrl = (String) l_Prefs.get(PREFS_URL_SYNC);
            _urlAddressBook = (String) l_Prefs.get(PREFS_URL_ADDRESSBOOK);
            _fullUrlAddressBookContacts = (String) l_Prefs.get(PREFS_FULL_URL_ADDRESSBOOK_CONTACTS);
            _fullUrlAddressBookAggContacts = (String) l_Prefs.get(PREFS_FULL_URL_ADDRESSBOOK_AGG_CONTACTS);
            _fullUrlAddressBookCombinedList = (String) l_Prefs.get(PREFS_FULL_URL_ADDRESSBOOK_COMBINED_LIST);
            _fullUrlAddressBookGroups = (String) l_Prefs.get(PREFS_FULL_URL_ADDRESSBOOK_GROUPS);
        }
    }

    /**
     * Stores the server id in memory and preferences, then notifies setdeviceid listeners with it.
     */
    protected void setDeviceId(String a_DeviceId)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "setDeviceId " + a_DeviceId);
        }

        _deviceId = a_DeviceId;

        // update deviceid in preferences
        _sharedPreferencesManager.putString(PREFS_DEVICE_ID, _deviceId);
        _sharedPreferencesManager.commit();

        onResult("service.user.command.setdeviceid", 0, _deviceId);
    }

    /**
     * Handles two notifications. A push token is posted with the local agent's type and MSISDN
     * when that agent exists, and the token listener is then dropped. An SMS text, only with the
     * standard port off, has its timestamp checked, its code cut out with the template, and is
     * passed to checkSilentSmsAndValidate. Anything else is only logged.
     */
    @Override
    public void onPushNotification(PushNotificationManager.PushNotificationCommand a_Type, PushNotificationManager.PushNotificationTransport a_eSource, Object a_NotificationParameters)
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "onPushNotification a_Type " + a_Type);
        }
        
        if ((a_Type == PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN) && (a_NotificationParameters != null))
        {
            UserDirectoryDeviceAgent l_Device = UserDirectoryTools.getDeviceAgent(_context, getCurrentDeviceId(), _appId);
            if (l_Device != null)
            {
            	// For an agent whose MSISDN is inactive, a non-empty local MSISDN fills or
            	// replaces the agent's one; e.g. agent 111 and input 222 send 222, while an empty
            	// input keeps 111.
            	if ((l_Device._addressMsisdnStatus != null)
            			&&
            			((l_Device._addressMsisdnStatus.compareToIgnoreCase("UNACTIVE") == 0)
            			||
            			(l_Device._addressMsisdnStatus.compareToIgnoreCase("INACTIVE") == 0)
            			))
            	{
            		if (LOCAL_DEBUG)
            		{
            			Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification _addressMsisdnStatus unactive, so compare _addressMsisdn"+l_Device._addressMsisdn + " _inputMsisdn "+_inputMsisdn);
            		}
            		// case of no msisdn
            		if (TextUtils.isEmpty(l_Device._addressMsisdn))
            		{
            			// add msisdn if it exists
            			if (!TextUtils.isEmpty(_inputMsisdn))
            			{
            				l_Device._addressMsisdn = _inputMsisdn;
            			}
            		}
            		else
            		{
            			// the server may have another msisdn, so check that.
            			if (!TextUtils.isEmpty(_inputMsisdn))
            			{
            				if (l_Device._addressMsisdn.compareToIgnoreCase(_inputMsisdn) != 0)
            				{
            					l_Device._addressMsisdn = _inputMsisdn;
            				}
            			}
            		}
            		if (LOCAL_DEBUG)
            		{
            			Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification update deviceAgent._addressMsisdn "+l_Device._addressMsisdn);
            		}
            	}

            	// The token goes out with validation off and no SMS code; the flow state is
            	// untouched, so with no flow running a successful response takes no further step.
            	_pushToken = (String)a_NotificationParameters;
                _helper.updateDeviceAgent(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), l_Device._deviceType, l_Device._addressMsisdn, _pushToken, false, _useStandardPort, _textSmsRegularExpression, null,
                        _bPostDeviceInfo ? (int)_batteryShareObject.requestBatteryLevel() : -1,
                        _bPostDeviceInfo ? _phoneStateShareObject.getNetWorkType() : null,
                        _bPostDeviceInfo ? _phoneStateShareObject.getGsmSignalStrength() : -1,
                        _bPostDeviceInfo ? _phoneStateShareObject.getRoaming() : false,
                        System.currentTimeMillis());
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, TAG + "onPushNotification - no deviceagent in local database.");
            }
            // The token listener is dropped even when no agent was found, until an end state
            // registers it again.
            if (_pushNotificationManagerShareObject != null)
            {
                _pushNotificationManagerShareObject.unregisterListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);
            }
        }
		else if ((a_Type == PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT) && (a_NotificationParameters != null) && (! _useStandardPort))
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification MESSAGE a_NotificationParameters " + ((SmsParameters)a_NotificationParameters)._body + " _useStandardPort "+_useStandardPort);
			}
			String l_strCode;
			if (! TextUtils.isEmpty(_textSmsRegularExpression))
			{
				// Timestamp check: the text before SEP_DATE must parse to _smsDateValidation,
				// otherwise the SMS is ignored and the wait goes on. E.g. body '1000::Code 4321
				// end' gives 1000 and passes when 1000 was stored.
				SmsParameters l_smsNpSms = (SmsParameters)a_NotificationParameters;
				String l_Body = l_smsNpSms._body;
				int l_iPos = l_Body.indexOf(SEP_DATE);
				if (l_iPos >= 0)
				{
					String l_strDate = l_Body.substring(0, l_iPos);
					if (! TextUtils.isEmpty(l_strDate))
					{
						// Non-digit characters in the date part are stripped; e.g. 'x1000' becomes
						// '1000'. An unparsable date stays -1, which matches only when no
						// validation is pending.
						if (! TextUtils.isDigitsOnly(l_strDate))
						{
							if (l_strDate.length() > 1)
							{
								String l_strDigit = l_strDate.replaceAll("[^0-9]+", "");
								if (TextUtils.isDigitsOnly(l_strDigit))
								{
									Log.w(CoreConfig.TAG_APP,TAG + "onPushNotification MESSAGE: avoid SMS prefix bug.");
									l_strDate = l_strDigit;
								}
							}
						}
						long l_lDate = -1;
						try
						{
							l_lDate = Long.parseLong(l_strDate);
						} catch (NumberFormatException e) {
							Log.e(CoreConfig.TAG_APP,TAG + "onPushNotification MESSAGE a_NotificationParameters strDate: " + l_strDate, e);
						  }
						if (LOCAL_DEBUG)
						{
							Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification date from sms "+ l_lDate +" to be compare to "+_smsDateValidation);
						}
						if (l_lDate != _smsDateValidation)
						{
							if (CoreConfig.DEBUG)
							{
								Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification sms ignored!!!");
							}
							return;
						}
					}
					// An accepted SMS, or one with an empty date part, resets the stored timestamp
					// to -1, so another SMS with the same date no longer matches.
					_smsDateValidation = -1;
					_sharedPreferencesManager.putLong(PREFS_SMS_DATE_VALIDATION, _smsDateValidation);
					_sharedPreferencesManager.commit();
				}
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification sms text "+ l_Body);
				}
				// Code extraction: the template before SMS_CODE_TEMPLATE is the prefix and the
				// part after it the suffix. With template '1000::Code {0} end' and the body above,
				// the prefix sits at 0, the text after it is '4321 end', and cutting at the last '
				// end' leaves '4321'.
				l_iPos = _textSmsRegularExpression.indexOf(SMS_CODE_TEMPLATE);
				if (l_iPos >= 0)
				{
					String l_strPrefix = _textSmsRegularExpression.substring(0, l_iPos);
					int l_iPos2 = l_Body.indexOf(l_strPrefix);
					if (l_iPos2 >= 0)
					{
						if (LOCAL_DEBUG)
						{
							Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification: found expected text.");
						}
						if (l_iPos2 + l_strPrefix.length() <= l_Body.length())
						{
							l_strCode = l_Body.substring(l_iPos2 + l_strPrefix.length());
							String l_strSuffix = _textSmsRegularExpression.substring(l_iPos + SMS_CODE_TEMPLATE.length());
							if (l_strSuffix.length() > 0)
							{
								l_iPos2 = l_strCode.lastIndexOf(l_strSuffix);
								if (l_iPos2 >= 0)
								{
									l_strCode = l_strCode.substring(0, l_iPos2);
								}
								else
								{
									// A missing suffix makes the whole body the code, as a missing
									// prefix does below.
									Log.w(CoreConfig.TAG_APP,TAG + "onPushNotification: suffix mismatch, use all text instead.");
									l_strCode = l_Body;
								}
							}
						}
						else
						{
							l_strCode = l_Body;
						}
					}
					else
					{
						l_strCode = l_Body;
					}
					if (LOCAL_DEBUG)
					{
						Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification _textSmsRegularExpression "+_textSmsRegularExpression + "  strCode " + l_strCode );
					}
				}
				else
				{
					// A template without SMS_CODE_TEMPLATE, e.g. built with no TEXT parameter,
					// takes the whole body as the code.
					Log.i(CoreConfig.TAG_APP,TAG + "onPushNotification _textSmsRegularExpression NOT found");
					l_strCode = ((SmsParameters)a_NotificationParameters)._body;
				}
			}
			else
			{
				l_strCode = ((SmsParameters)a_NotificationParameters)._body;
			}
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP,TAG + "onPushNotification MESSAGE strCode " + l_strCode);
			}
			// Once a code is taken, the SMS wait ends and SMS listening stops before the code is
			// applied.
			closeSMSSilentValidation();
			if (_pushNotificationManagerShareObject != null)
			{
				_pushNotificationManagerShareObject.unregisterListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
			}
			_silentSmsCode = l_strCode;
			checkSilentSmsAndValidate();
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, TAG + "onPushNotification - invalid parameter");
        }
    }

	/**
	 * Applies a silent SMS code according to the flow state. During provisioning the code is kept
	 * for STATE_CREATE_ACCOUNT_END, where it finalizes the account; during first-use device-agent
	 * creation or update that request is repeated with the code. In other states the code is
	 * logged and dropped.
	 */
	protected void checkSilentSmsAndValidate() {
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP,TAG + "checkSilentSmsAndValidate - smscode="+_silentSmsCode );
		}

		// This early return keeps _silentSmsCode, so the create-account end state can use it
		// later.
		if(_currentFlowState == STATE_CREATE_ACCOUNT_USERPROVISIONNING)
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP,TAG + "checkSilentSmsAndValidate - SMS received too early. Wait for state STATE_CREATE_ACCOUNT_END.");
			}
			return;
		}

		if(_currentFlowState == STATE_CREATE_ACCOUNT_END)
		{
			// No code yet: return and keep the state, so onPushNotification can finish the flow
			// when the SMS arrives.
			if (_silentSmsCode == null)
			{
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.TAG_APP,TAG + "checkSilentSmsAndValidate - now waiting for SMS");
				}
				return;
			}
			// Switching to STATE_FINALIZE_ACCOUNT_START lets the finalize-account response and
			// getCommand treat the rest as a finalization.
			_currentFlowState = STATE_FINALIZE_ACCOUNT_START;
	    	validateSmsCode(_silentSmsCode);
		}
		else if(_currentFlowState == STATE_FIRSTUSE_CREATE_DEVICE_AGENT)
		{
			if (!TextUtils.isEmpty(_silentSmsCode))
			{
		    	if (LOCAL_DEBUG)
				{
		    		Log.d(CoreConfig.TAG_APP, TAG + "checkSilentSmsAndValidate - state=STATE_FINALIZE_ACCOUNT_START: smscode="
							+ _silentSmsCode + " token=" + _token);
				}

    			// The creation is repeated with validation off and the code attached;
    			// createDeviceAgent again reloads the record and marks it OTHER_DEVICE.
    			createDeviceAgent(false, true, _urlDeviceAgent , _silentSmsCode);
			}
		}
		else if(_currentFlowState == STATE_FIRSTUSE_UPDATE_DEVICE_AGENT)
		{
			if (!TextUtils.isEmpty(_silentSmsCode))
			{
		    	if (LOCAL_DEBUG)
				{
		    		Log.d(CoreConfig.TAG_APP, TAG + "checkSilentSmsAndValidate - state=STATE_FINALIZE_ACCOUNT_START: smscode="
							+ _silentSmsCode + " token=" + _token);
				}

		    	// The update is repeated with the code, the standard-port flag passed as true and
		    	// no template.
		    	_helper.updateDeviceAgent(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), _newDeviceType, _inputMsisdn, _pushToken, false, true, null, _silentSmsCode,
                        _bPostDeviceInfo ? (int)_batteryShareObject.requestBatteryLevel() : -1,
                        _bPostDeviceInfo ? _phoneStateShareObject.getNetWorkType() : null,
                        _bPostDeviceInfo ? _phoneStateShareObject.getGsmSignalStrength() : -1,
                        _bPostDeviceInfo ? _phoneStateShareObject.getRoaming() : false,
                        System.currentTimeMillis());
			}
		}
		else
		{
			Log.e(CoreConfig.TAG_APP,TAG + "checkSilentSmsAndValidate flow state incompatible: "+_currentFlowState);
		}

		// Clearing here means a code is applied at most once.
		_silentSmsCode = null;
	}

    /**
     * Picks the first-use step after the device agent is settled: summary when enabled, else the
     * RHM data URL when enabled, else the end. The summary response then makes the same RHM-or-end
     * choice.
     */
    private void manageStateGetSummary()
    {
    	if (_bGetSummary)
        {
            onFlow(STATE_FIRSTUSE_GET_SUMMARY, null);
        }
        else if (_bRhm)
        {
            onFlow(STATE_FIRSTUSE_GET_RHM_DATAS_URL, null);
        }
        else
        {
            onFlow(STATE_FIRSTUSE_END, null);
        }
    }

    /**
     * Reads the device id once and caches it; cleanService clears the cache so the next call reads
     * it again.
     */
    protected String getCurrentDeviceId()
    {
        if (TextUtils.isEmpty(_currentdeviceId))
        {
            _currentdeviceId = DeviceTools.getDeviceId(_context);
        }
        
        return _currentdeviceId;
    }

	/**
	 * Reacts only when idle: if a known login or a known token is now removed, the session data is
	 * wiped. E.g. _inputLogin 'a' and an empty a_Login run cleanService, while a changed non-empty
	 * login does not.
	 */
	@Override
	public void onCredentialsChange(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken)
	{
    	if (LOCAL_DEBUG)
    	{
			Log.d(CoreConfig.TAG_APP, TAG + "onCredentialsChange a_Login " + a_Login);
    	}
    	if(_currentFlowState == STATE_NONE)
    	{
    		if ((!TextUtils.isEmpty(_inputLogin) && TextUtils.isEmpty(a_Login)) // case of removed credentials
        	||
        	(!TextUtils.isEmpty(_inputAuthToken) && TextUtils.isEmpty(a_AuthToken))) // case of removed authToken
    		{
    			cleanService();
    		}
    	}

	}

    /**
     * The user has quitted/disconnected/deleted his account.
     */
	private void cleanService() {

		// Resets the session: deletes and reloads the stored record, closes the helper, clears
		// headers, token, inputs and every cached URL in memory and in preferences, with one
		// commit at the end. The service URL, the SMS timestamp and the flow state are left as
		// they are.
		if(CoreConfig.DEBUG)
    	{
    		Log.d(CoreConfig.TAG_APP, TAG + "cleanService ");
    	}

		if(_userDirectoryInfos != null)
		{
			_userDirectoryInfos.delete(_context);
		}
        _userDirectoryInfos = UserDirectoryInfos.getUserDirectoryInfos(_context);
        if (_helper != null)
        {
            _helper.close();
        }
        if (_requestManagerShareObject != null)
        {
            _headers = null;
            _requestManagerShareObject.setHeaders(_headers);
        }
		_token = null;
		_dataOnServer = null;
		_newDeviceType = null;
		_inputEmail = null;
		_inputFirstName = null;
		_inputLastName = null;
		_inputLogin = null;
		_inputMsisdn = null;
		_inputPsw = null;
		_inputAuthToken = null;
        _currentIconUrl = null;
        _previousIconUrl = null;
		_urlProfileUri = null;
		_sharedPreferencesManager.putString(PREFS_URL_PROFILE_URI, null);
		_urlCommand = null;
		_sharedPreferencesManager.putString(PREFS_URL_COMMAND, null);
		_urlLocation = null;
		_sharedPreferencesManager.putString(PREFS_URL_LOCATION, null);
		_urlSMS = null;
		_sharedPreferencesManager.putString(PREFS_URL_SMS, null);
		_urlMMS = null;
		_sharedPreferencesManager.putString(PREFS_URL_MMS, null);
		_urlCallLog = null;
		_sharedPreferencesManager.putString(PREFS_URL_CALL_LOG, null);
		_urlFiler = null;
		_sharedPreferencesManager.putString(PREFS_URL_FILER, null);
		_fullUrlSMS = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_SMS, null);
		_fullUrlMMS = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_MMS, null);
		_fullUrlCallLog = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_CALL_LOG, null);
        _fullUrlAlbumRoot = null;
        _sharedPreferencesManager.putString(PREFS_FULL_URL_ALBUM_ROOT, null);
		_syncUrl = null;
		_sharedPreferencesManager.putString(PREFS_URL_SYNC, null);
		_urlUser = null;
		_sharedPreferencesManager.putString(PREFS_URL_USER, null);
		_urlSummary = null;
		_sharedPreferencesManager.putString(PREFS_URL_SUMMARY, null);
		_urlAccount = null;
		_sharedPreferencesManager.putString(PREFS_URL_ACCOUNT, null);
		_urlDeviceAgent = null;
		_sharedPreferencesManager.putString(PREFS_URL_DEVICEAGENT, null);
		_urlDmService = null;
		_sharedPreferencesManager.putString(PREFS_URL_DMSERVICE, null);
		_deviceId = null;
		_sharedPreferencesManager.putString(PREFS_DEVICE_ID, null);
		_currentdeviceId = null;
		_urlAddressBook = null;
		_sharedPreferencesManager.putString(PREFS_URL_ADDRESSBOOK, null);
        _fullUrlAddressBookContacts = null;
        _sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_CONTACTS, null);
        _fullUrlAddressBookAggContacts = null;
        _sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_AGG_CONTACTS, null);
        _fullUrlAddressBookCombinedList = null;
        _sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_COMBINED_LIST, null);
        _fullUrlAddressBookGroups = null;
        _sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_GROUPS, null);

        if (_deviceList != null)
        {
            _deviceList.clear();
        }
		// All the putString calls above take effect with this single commit.
		_sharedPreferencesManager.commit();
	}

	/**
	 * Keeps the cached validation flag in step; losing validation marks the authentication FAILED
	 * and saves it, and the current parameters are broadcast in every case.
	 */
	@Override
	public void onValidationChanged(boolean a_Validate)
	{
		if (CoreConfig.DEBUG && a_Validate)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "onValidationChanged a_Validate " + a_Validate);
		}
		_credentialsValidated = a_Validate;
        if (!_credentialsValidated && (_userDirectoryInfos != null)) {
            _userDirectoryInfos._authenticationState = AuthenticationState.FAILED;
            _userDirectoryInfos.save(_context);
        }
		sendUserParameters();
	}

	/**
	 * Called through the TimeOutThread callback when the SMS wait runs out.
	 */
	@Override
	public void onTimeout()
	{
    	if (CoreConfig.DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "onTimeout");
		}

		// The flow ends with ERROR_INVALID_SMS_CODE; an SMS arriving afterwards finds STATE_NONE,
		// which checkSilentSmsAndValidate does not handle, so its code is dropped.
		sendResult(_currentFlowState, RequestManager.ERROR_INVALID_SMS_CODE, null);
	}

    /**
     * @see com.vallevel.service.impl.PhoneStateManager.IPhoneStateListener#onSimStateChanged(java.lang.String)
     */
	@Override
	public void onSimStateChanged(String a_MccMnc)
	{

	}

    /**
     * @see com.vallevel.service.impl.PhoneStateManager.IPhoneStateListener#onMediaStorageStateChanged(boolean)
     */
	@Override
	public void onMediaStorageStateChanged(boolean a_bStorageStateChanged)
	{

	}

    /**
     * @see com.vallevel.service.impl.PhoneStateManager.IPhoneStateListener#onSimSwap(boolean)
     */
	@Override
	public void onSimSwap(boolean a_bHaveOldSim)
	{

	}

    /**
     * @see com.vallevel.service.impl.PhoneStateManager.IPhoneStateListener#onNetworkMobileConnected()
     */
	@Override
	public void onNetworkMobileConnected()
	{

	}

	@Override
	public void onPhoneStateChanged(int a_iCallState)
	{

	}

	@Override
	public boolean backGroundRequired()
	{
		return false;
	}

	/**
	 * Continues flows when the helper answers. Most request types check the status and
	 * _currentFlowState: success in an expected state calls onFlow with the next state, success in
	 * any other state ends with ERROR_INTERNAL, and a failure ends with the response's error type.
	 */
	protected class ResponseReceiver implements BAbstractRequestHelper.IResponseReceiver
	{
		@Override
		public void onResponseReceived(IResponse a_Response)
		{
			switch (a_Response.getRequestType())
            {
            // User-directory answers serve three flows, told apart by the current state:
            // auto-login, finalization and first use.
            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_USER_DIRECTORY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_USER_DIRECTORY status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                // Auto-login answer: RESULT_NOT_MODIFIED and RESULT_OK both continue to the device
                // agents, and in both the response value becomes the RHM service URL.
                if (_currentFlowState == STATE_AUTOLOGIN_GET_USER)
                {
                    switch (a_Response.getStatus())
                    {
                        case RequestManager.RESULT_NOT_MODIFIED :
                            // On not-modified, the record and URLs are reloaded only when the
                            // stored credentials are gone.
                            if ((_credentialsShareObject != null)
                                    && (!_credentialsShareObject.containsCredentials()))
                            {
                                _userDirectoryInfos = UserDirectoryInfos
                                        .getUserDirectoryInfos(_context);
                                getUrls();
                            }

                            // set url for _requestService
                            _urlRhmService = a_Response.getResponseValue();

                            onFlow(STATE_AUTOLOGIN_GET_DEVICES_AGENTS, null);

                            break;

                        case RequestManager.RESULT_OK :

                            _userDirectoryInfos = UserDirectoryInfos
                                    .getUserDirectoryInfos(_context);

                            // set url for _requestService
                            _urlRhmService = a_Response.getResponseValue();

                            getUrls();

                            onFlow(STATE_AUTOLOGIN_GET_DEVICES_AGENTS, null);

                            break;

                        default :
                            sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                            break;
                    }
                }
                else if (_currentFlowState == STATE_FINALIZE_ACCOUNT_LOGIN)
                {
                    // The finalization answer reloads the record and URLs and continues to the
                    // full data URIs.
                    if (a_Response.getStatus() == RequestManager.RESULT_OK)
                    {
                        _userDirectoryInfos = UserDirectoryInfos.getUserDirectoryInfos(_context);

                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP, TAG
                                    + "onResponseReceived: received REQUEST_TYPE_GET_USER_DIRECTORY response value="
                                    + a_Response.getResponseValue());
                        }

                        //set url for _requestService
                        _urlRhmService = a_Response.getResponseValue();

                        getUrls();

                        onFlow(STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS, null);
                    }
                    else
                    {
                        sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                    }
                }
                else
                {
                    if (a_Response.getStatus() == RequestManager.RESULT_OK)
                    {
                        // The first-use answer continues to the full data URIs; any other state
                        // here is an error.
                        if ((_currentFlowState == STATE_FIRSTUSE_GET_USER_INFO))
                        {
                            _userDirectoryInfos = UserDirectoryInfos
                                    .getUserDirectoryInfos(_context);

                            // set url for _requestService
                            _urlRhmService = a_Response.getResponseValue();

                            getUrls();

                            onFlow(STATE_FIRSTUSE_GET_FULL_DATA_URIS, null);
                        }
                        else
                        {
                            Log.e(CoreConfig.TAG_APP, TAG
                                    + "onResponseReceived - REQUEST_TYPE_GET_USER_DIRECTORY Error in flow: current flow state="
                                    + _currentFlowState);
                            sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                        }
                    }
                    else
                    {
                        sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                    }
                }
                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_USER_ROOT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_USER_ROOT status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // The root answer becomes the user URL for the following first-use steps.
                    if (_currentFlowState == STATE_FIRSTUSE_START)
                    {
                        _urlUser = a_Response.getResponseValue();

                        onFlow(STATE_FIRSTUSE_GET_DEPLOYMENT, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_GET_USER_ROOT Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_DEVICE_KEY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_DEVICE_KEY status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // The device key is set on the record in memory only; a null record is logged
                    // and the flow still moves on.
                    if ((_currentFlowState == STATE_FIRSTUSE_GET_DEVICE_KEY))
                    {
                        if (_userDirectoryInfos != null)
                        {
                            _userDirectoryInfos._deviceKey = a_Response.getResponseValue();
                        }
                        else
                        {
                            Log.e(CoreConfig.TAG_APP,
                                    TAG
                                            + "onResponseReceived - account is null");
                        }

                        onFlow(STATE_FIRSTUSE_GET_DEVICES_AGENTS, null);
                    }
                    else if ((_currentFlowState == STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY))
                    {
                        if (_userDirectoryInfos != null)
                        {
                            _userDirectoryInfos._deviceKey = a_Response.getResponseValue();
                        }
                        else
                        {
                            Log.e(CoreConfig.TAG_APP,
                                    TAG
                                            + "onResponseReceived - account is null");
                        }

                        onFlow(STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_GET_DEVICE_KEY Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_CREATE_DEVICEAGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_CREATE_DEVICEAGENT status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // update deviceId;
                    setDeviceId(UserDirectoryTools.extractDeviceAgentId(a_Response.getResponseValue()));

                    if ((_currentFlowState == STATE_FIRSTUSE_CREATE_DEVICE_AGENT))
                    {
                        manageStateGetSummary();
                    }
                    else if ((_currentFlowState == STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT))
                    {
                        // Finalization then takes the RHM data URL when enabled, or reloads URLs
                        // and ends.
                        if (_bRhm)
                        {
                            onFlow(STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL, null);
                        }
                        else
                        {
                            getUrls();
                            onFlow(STATE_FINALIZE_ACCOUNT_END, null);
                        }
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_CREATE_DEVICEAGENT Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    // On ERROR_PRECONDITION_FAILED a device-agent URL in the response replaces the
                    // cached one, and the flow still ends with that error.
                    if (a_Response.getErrorType() == RequestManager.ERROR_PRECONDITION_FAILED)
                    {
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP,
                                    TAG
                                            + "onResponseReceived: received REQUEST_TYPE_CREATE_DEVICEAGENT ERROR_PRECONDITION_FAILED");
                        }

                        // update url if it has been changed
                        if (!TextUtils.isEmpty(a_Response.getResponseValue()))
                        {
                            _urlDeviceAgent = a_Response.getResponseValue();
                        }
                        sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                    }
                    else
                    {
                        sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                    }
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_UPDATE_DEVICEAGENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_UPDATE_DEVICEAGENT status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // Three flows use device-agent updates: first use continues to the summary
                    // step, the push-token flow reports with the token, and logout goes to
                    // STATE_LOGOUT_END; in any other state a success takes no further step.
                    if (_currentFlowState == STATE_FIRSTUSE_UPDATE_DEVICE_AGENT)
                    {
                        manageStateGetSummary();
                    }
                    else if (_currentFlowState == STATE_SET_PUSH_TOKEN)
                    {
                        sendResult(_currentFlowState, 0, _pushToken);
                    }
                    else if (_currentFlowState == STATE_LOGOUT_START)
                    {
                    	onFlow(STATE_LOGOUT_END, null);
                    }
                }
                else
                {
                    if (a_Response.getErrorType() == RequestManager.ERROR_PRECONDITION_FAILED)
                    {
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP,
                                    TAG
                                            + "onResponseReceived: received REQUEST_TYPE_UPDATE_DEVICEAGENT ERROR_PRECONDITION_FAILED");
                        }

                        // update url if it has been changed
                        if (!TextUtils.isEmpty(a_Response.getResponseValue()))
                        {
                            _urlDeviceAgent = a_Response.getResponseValue();
                        }
                        sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                    }
                    else
                    {
                        sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                    }
                }
                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_FINALIZE_ACCOUNT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_FINALIZE_ACCOUNT status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                // reload the user directory infos whatever the result
                _userDirectoryInfos = UserDirectoryInfos
                        .getUserDirectoryInfos(_context);

                // The record was reloaded whatever the status; on success URLs are reloaded before
                // fetching the user information.
                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // Get the url for UserInformation
                    getUrls();

                    onFlow(STATE_FINALIZE_ACCOUNT_LOGIN, null);
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_RHM_DATAS_URL :

                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_RHM_DATAS_URL status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus())
                            + " ResponseValue=" + a_Response.getResponseValue());
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // The answer is the profile URL; first use fetches the profile next and
                    // finalization ends.
                    if (_currentFlowState == STATE_FIRSTUSE_GET_RHM_DATAS_URL)
                    {
                        // get Profile URL
                        _urlProfileUri = a_Response.getResponseValue();

                        getUrls();
                        onFlow(STATE_FIRSTUSE_GET_PROFILE, null);
                    }
                    else if (_currentFlowState == STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL)
                    {
                        // get Profile URL
                        _urlProfileUri = a_Response.getResponseValue();

                        getUrls();
                        onFlow(STATE_FINALIZE_ACCOUNT_END, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_GET_RHM_DATAS_URL Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_PROFILE :

                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_PROFILE status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus())
                            + " ResponseValue=" + a_Response.getResponseValue());
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // A non-empty answer is announced to profileupdate listeners with the new URI;
                    // an empty one to profilecreate listeners with the URI from the RHM step.
                    if (_currentFlowState == STATE_FIRSTUSE_GET_PROFILE)
                    {
                        // Check if we already have a profile for this user
                        if (! TextUtils.isEmpty(a_Response.getResponseValue()))
                        {
                            _urlProfileUri = a_Response.getResponseValue();
                            onResult("service.user.command.profileupdate", 0, _urlProfileUri);
                        }
                        else
                        {
                            onResult("service.user.command.profilecreate", 0, _urlProfileUri);
                        }

                        onFlow(STATE_FIRSTUSE_END, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_GET_PROFILE Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_SUMMARY :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus())
                            + " ResponseValue=" + a_Response.getResponseValue());
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG +
                                "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY status=OK. currentFlowState="+_currentFlowState+" (=9?)");
                    }

                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "onResponseReceived - Query in Storage table");
                    }

                    // Storage is re-read from the local table after every successful summary.
                    _storage = UserDirectoryTools.getStorage(_context);

                    // Outside the two login summary states, e.g. in STATE_RETRIEVE_STORAGE, the
                    // summary value is reported at once.
                    if ((_currentFlowState != STATE_FIRSTUSE_GET_SUMMARY) && (_currentFlowState != STATE_AUTOLOGIN_GET_SUMMARY))
                    {
                        sendResult(_currentFlowState, 0, a_Response.getResponseValue());
                    }
                    else
                    {
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP, TAG + "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY status=OK. state = STATE_FIRSTUSE_GET_SUMMARY/STATE_AUTOLOGIN_GET_SUMMARY");
                        }
                        _dataOnServer = a_Response.getResponseValue();
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP, TAG +
                                    "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY - data on server = "+ _dataOnServer);
                        }

                        if (_userDirectoryInfos != null)
                        {
                            if (LOCAL_DEBUG)
                            {
                                Log.d(CoreConfig.TAG_APP, TAG +
                                        "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY - data on server = "+ _dataOnServer);
                            }

                            // An OTHER_DEVICE status from device-agent creation is kept; otherwise
                            // 'true' from the server gives SAME_DEVICE and anything else NO_SYNC,
                            // and the record is saved.
                            if (_userDirectoryInfos._syncStatus != SYNC_STATUS_TYPE_OTHER_DEVICE)
                            {
                                if (Boolean.valueOf(_dataOnServer))
                                {
                                    if (LOCAL_DEBUG)
                                    {
                                        Log.d(CoreConfig.TAG_APP, TAG +
                                                "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY - Sync status = SAME_DEVICE");
                                    }
                                    _userDirectoryInfos._syncStatus = SYNC_STATUS_TYPE_SAME_DEVICE;
                                }
                                else
                                {
                                    if (LOCAL_DEBUG)
                                    {
                                        Log.d(CoreConfig.TAG_APP, TAG +
                                                "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY - Sync status = NO SYNC");
                                    }
                                    _userDirectoryInfos._syncStatus = SYNC_STATUS_TYPE_NO_SYNC;
                                }
                                _userDirectoryInfos.save(_context);
                            }
                            else
                            {
                                if (LOCAL_DEBUG)
                                {
                                    Log.d(CoreConfig.TAG_APP, TAG +
                                            "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY - Sync status = OTHER DEVICE");
                                }
                            }
                        }
                        else
                        {
                            if (LOCAL_DEBUG)
                            {
                                Log.w(CoreConfig.TAG_APP,
                                        TAG
                                                + "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY - account is null");
                            }
                        }

                        // First use goes on to the RHM data URL or its end; auto-login always ends
                        // here.
                        if (_currentFlowState == STATE_FIRSTUSE_GET_SUMMARY)
                        {
                        	 if (_bRhm)
                             {
                                 onFlow(STATE_FIRSTUSE_GET_RHM_DATAS_URL, null);
                             }
                             else
                             {
                                 onFlow(STATE_FIRSTUSE_END, null);
                             }
                        }
                        else if(_currentFlowState == STATE_AUTOLOGIN_GET_SUMMARY)
                        {
                        	onFlow(STATE_AUTOLOGIN_END, null);
                        }
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_FORGOT_PASSWORD :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_FORGOT_PASSWORD status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    if ((_currentFlowState == STATE_FORGOT_PASSWORD_REQUEST))
                    {
                        onFlow(STATE_FORGOT_PASSWORD_END, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_FORGOT_PASSWORD Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_DEVICEAGENTS :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_DEVICEAGENTS status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                // Success rebuilds the local device list before the check, so the check sees the
                // newly fetched agents.
                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    // rebuild devices list
                    buildDeviceList();

                    // check current deviceagent
                    if ((_currentFlowState == STATE_FIRSTUSE_GET_DEVICES_AGENTS))
                    {
                        onFlow(STATE_FIRSTUSE_CHECK_DEVICE_AGENT, null);
                    }
                    else if ((_currentFlowState == STATE_AUTOLOGIN_GET_DEVICES_AGENTS))
                    {
                        onFlow(STATE_AUTOLOGIN_CHECK_DEVICE_AGENT, null);
                    }
                    else
                    {
                        Log.e(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived - REQUEST_TYPE_GET_DEVICEAGENTS Error in flow: current flow state="
                                        + _currentFlowState);

                        // error, sent failed command
                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_DEPLOYMENT :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_DEPLOYMENT status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    //set url
                    _syncUrl = a_Response.getResponseValue();
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG
                                + "onResponseReceived: Sync Url = "+_syncUrl);
                    }

                    // An empty deployment URL counts as an internal error. A non-empty one moves
                    // five flows on: first use to user info, auto-login to the user, forgotten
                    // password to its request, and account creation and SMS-code request to
                    // provisioning.
                    if (!TextUtils.isEmpty(_syncUrl))
                    {
	                    if (_currentFlowState == STATE_FIRSTUSE_GET_DEPLOYMENT)
	                    {
	                        onFlow(STATE_FIRSTUSE_GET_USER_INFO, null);
	                    }
	                    else if (_currentFlowState == STATE_AUTOLOGIN_GET_DEPLOYMENT)
	                    {
	                        onFlow(STATE_AUTOLOGIN_GET_USER,null);
	                    }
	                    else if (_currentFlowState == STATE_FORGOT_PASSWORD_GET_DEPLOYMENT)
	                    {
	                        onFlow(STATE_FORGOT_PASSWORD_REQUEST, null);
	                    }
	                    else if (_currentFlowState == STATE_CREATE_ACCOUNT_START)
	                    {
	                    	onFlow(STATE_CREATE_ACCOUNT_USERPROVISIONNING, null);
	                    }
	                    else if (_currentFlowState == STATE_REQUEST_SMS_CODE_START)
	                    {
	                    	onFlow(STATE_REQUEST_SMS_CODE_USERPROVISIONNING, null);
	                    }
	                    else
	                    {
	                        // In any other state the URL is discarded before the error is
	                        // reported.
	                        _syncUrl = null;
	                        Log.e(CoreConfig.TAG_APP,
	                                TAG
	                                        + "onResponseReceived - REQUEST_TYPE_GET_DEPLOYMENT Error in flow: current flow state="
	                                        + _currentFlowState);
	
	                        // error, sent failed command
	                        sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
	                    }
                    }
                    else
                    {
                    	// error, sent failed command
                    	sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
                    }
                }
                else
                {
                    // error, sent failed command
                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
                }

                break;

			case UserDirectoryRequestFactory.REQUEST_TYPE_USER_PROVISIONNING :
				if (LOCAL_DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG
							+ "onResponseReceived: received REQUEST_TYPE_USER_PROVISIONNING status="
							+ ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
				}

                if (a_Response.getStatus() == RequestManager.RESULT_OK)
				{
					// Provisioning returns the token later sent with the SMS code; the
					// create-account and SMS-code flows then end through their end states.
					if (_currentFlowState == STATE_CREATE_ACCOUNT_USERPROVISIONNING)
					{
						_token = a_Response.getResponseValue();
						if (LOCAL_DEBUG)
						{
							Log.d(CoreConfig.TAG_APP, TAG+ "onResponseReceived: received REQUEST_TYPE_USER_PROVISIONNING token=" + _token);
						}
						Intent i = new Intent();
						i.putExtra(OUTPUT_PARAM_RESPONSE_VALUE, _token);
						onFlow(STATE_CREATE_ACCOUNT_END, i);
					}
					else if (_currentFlowState == STATE_REQUEST_SMS_CODE_USERPROVISIONNING)
					{
						_token = a_Response.getResponseValue();
						if (LOCAL_DEBUG)
						{
							Log.d(CoreConfig.TAG_APP, TAG+ "onResponseReceived: received STATE_REQUEST_SMS_CODE_USERPROVISIONNING token=" + _token);
						}
						Intent i = new Intent();
						i.putExtra(OUTPUT_PARAM_RESPONSE_VALUE, _token);
						onFlow(STATE_REQUEST_SMS_CODE_END, i);
					}
					else
					{
						Log.i(CoreConfig.TAG_APP,TAG + "onResponseReceived - REQUEST_TYPE_USER_PROVISIONNING Error in flow: current flow state="+_currentFlowState);

						// error, sent failed command
						sendResult(_currentFlowState, RequestManager.ERROR_INTERNAL, a_Response.getResponseValue());
					}
				}
				else
				{
					// error, sent failed command
					sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
				}

				break;
			case UserDirectoryRequestFactory.REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE :
				if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "onResponseReceived: received REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE status="
                            + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus()));
                }
				
				// With _bUriForService the data-URI answer must succeed; without it a failure is
				// ignored and the flow moves to the device key anyway, reloading URLs only on
				// success.
				if(_bUriForService)
				{
	                if (a_Response.getStatus() == RequestManager.RESULT_OK)
	                {
	                    // initialize urls
	                    getUrls();
	
	                    if (_currentFlowState == STATE_FIRSTUSE_GET_FULL_DATA_URIS)
	                    {
	                        onFlow(STATE_FIRSTUSE_GET_DEVICE_KEY, null);
	                    }
	                    else if (_currentFlowState == STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS)
	                    {
	                        onFlow(STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY, null);
	                    }
	                }
	                else
	                {
	                    sendResult(_currentFlowState, a_Response.getErrorType(), a_Response.getResponseValue());
	                }
				}
				else
				{
					// initialize urls
					if (a_Response.getStatus() == RequestManager.RESULT_OK)
					{
						getUrls();
					}

					if (_currentFlowState == STATE_FIRSTUSE_GET_FULL_DATA_URIS)
					{
						onFlow(STATE_FIRSTUSE_GET_DEVICE_KEY, null);
					}
					else if (_currentFlowState == STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS)
					{
						onFlow(STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY, null);
					}
				}
				break;
            case UserDirectoryRequestFactory.REQUEST_TYPE_GET_REMOTE_ACCOUNTS :
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP,
                            TAG + "onResponseReceived: received REQUEST_TYPE_GET_REMOTE_ACCOUNTS status="
                                    + ((a_Response.getStatus() == RequestManager.RESULT_OK) ? "RESULT_OK" : "ERROR " + a_Response.getStatus())
                                    + " ResponseValue=" + a_Response.getResponseValue());
                }

                // Remote accounts are reported under STATE_REMOTE_ACCOUNTS through the
                // caller-built-intent sendResult, so the authentication state is not touched.
                if (a_Response.getStatus() == RequestManager.RESULT_OK)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP,
                                TAG
                                        + "onResponseReceived: received REQUEST_TYPE_GET_SUMMARY status=OK. currentFlowState="
                                        + _currentFlowState + " (=9?)");
                    }

                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP,
                                TAG + "onResponseReceived - Query in Storage table");
                    }

                    ArrayList lAccounts = new ArrayList();

                    Intent l_ReturnSuccessIntent = new Intent();
                    if (lAccounts.size() > 0)
                    {
                        l_ReturnSuccessIntent.putParcelableArrayListExtra(OUTPUT_PARAM_LIST_REMOTE_ACCOUNTS, lAccounts);
                    }


                    sendResult(STATE_REMOTE_ACCOUNTS, 0, a_Response.getResponseValue(), l_ReturnSuccessIntent);
                }
                else
                {
                    // Failures go through sendError directly, which keeps the flow state unless
                    // the error is ERROR_INTERNAL.
                    sendError(STATE_REMOTE_ACCOUNTS, a_Response.getErrorType(), a_Response.getResponseValue(), null);
                }
                break;
			default:
				break;
			}
		}
	}
}
