/*
 * Holds a login, password, MSISDN and auth token in memory, keeps them Blowfish-encrypted in a
 * shared-preferences file, and exposes them to other service components through a
 * CredentialsShareObject. onCreate builds the preferences manager, the share object and the
 * listener list, wipes stored values after a SIM swap when configured to, loads the stored values
 * and validation flag, then fills an empty login, password or MSISDN from the service parameters.
 * The inner share object has no fields of its own: its setters write the outer fields, clear
 * validation when the identity changes, and call saveCredentials, which writes every field,
 * notifies listeners and commits. onCreate must run before any share object call, since the
 * preferences manager and listener list are created there, and onDestroy sets the manager back to
 * null.
 */
package com.vallevel.service.credentials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.encryption.BlowFishTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CredentialsManager extends BAbstractServiceComponent implements PhoneStateManager.IPhoneStateListener
{
    /**
     * Callbacks for components registered through the share object: onCredentialsChange receives
     * all four current values after each save, and onValidationChanged is called from
     * saveValidation with the flag value just stored.
     */
    public interface ICredentialsListener
    {
        void onCredentialsChange(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken);
        void onValidationChanged(boolean a_OldValidation);
    }

    public interface ICredentialsShareObject
    {
        String getLogin();
        String getPsw();
        String getMsisdn();
        String getAuthToken();

        /**
         * Both overloads return the preferences commit result, or true when nothing differed and
         * nothing was written.
         */
        boolean setCredentials(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken);
        boolean setCredentials(String a_Login, String a_Password);
        boolean clearCredentials();
        boolean containsCredentials();
        void registerListener(ICredentialsListener a_Listener);
        void unregisterListener(ICredentialsListener a_Listener);
        boolean isValidated();
        void setValidated(boolean a_Validated);
    }

    /**
     * Inner, non-static class, so every getter and setter reads and writes the enclosing manager's
     * fields directly and goes through its save helpers.
     */
    public class CredentialsShareObject extends ShareObject implements ICredentialsShareObject
    {
        public CredentialsShareObject(String a_Name, Object a_Sender)
        {
            super(a_Name, a_Sender);
        }

        @Override
        public String getLogin()
        {
            return _login;
        }

        @Override
        public String getPsw()
        {
            return _password;
        }

        @Override
        public String getMsisdn()
        {
            return _msisdn;
        }

        @Override
        public String getAuthToken()
        {
            return _authToken;
        }

        /**
         * Two-field update that keeps the MSISDN and token. Any change to login or password clears
         * validation and runs a full save, which also notifies listeners. Example: stored login
         * "user1", new login "user2" gives _validated false, then saveCredentials.
         */
        @Override
        public boolean setCredentials(String a_Login, String a_Password)
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "setCredentials a_Login:" + a_Login +" a_Password:"+a_Password);
            }
            // TextUtils.equals treats two nulls as equal, so passing null for a field that is
            // already null counts as unchanged.
            if (!TextUtils.equals(_login, a_Login)
                    || !TextUtils.equals(_password, a_Password))
            {
                if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setCredentials - Old Login = " + _login + " - New Login = " + a_Login +
                                                    " - Old Password = " + _password + " - New Password = " + a_Password + " - Different Credentials => validated = false");
                _validated = false;
                _login = a_Login;
                _password = a_Password;
                return saveCredentials();
            }
            return true;
        }

        /**
         * Four-field update. Any difference in login, password or MSISDN clears validation. When
         * only the token differs, validation is cleared only if no token was stored: old "" with
         * new "t1" gives false, while old "t1" with new "t2" keeps the current flag.
         */
        @Override
        public boolean setCredentials(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "setCredentials a_Login:" + a_Login +" a_Msisdn:"+a_Msisdn+" a_AuthToken:"+(a_AuthToken != null ? "<hidden>" : null));
            }
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "setCredentials a_Password:" + a_Password);
            }
            if (TextUtils.equals(_login, a_Login)
                    && TextUtils.equals(_password, a_Password)
                    && TextUtils.equals(_msisdn, a_Msisdn))
            {
                if (!TextUtils.equals(_authToken, a_AuthToken))
                {
                    // Null or empty both count as no previous token; a token refresh from one
                    // non-empty value to another writes the existing flag back unchanged.
                    if (TextUtils.isEmpty(_authToken))
                    {
                        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setCredentials - Old Login = " + _login + " - New Login = " + a_Login +
                                " - Old Password = " + _password + " - New Password = " + a_Password +
                                " - Old Msisdn = " + _msisdn + " - New Msisdn = " + a_Msisdn +
                                " - Old Token = " + _authToken + " - New Token = " + a_AuthToken + " - Different Credentials => validated = false");
                        _validated = false;
                    }
                    _login = a_Login;
                    _password = a_Password;
                    _msisdn = a_Msisdn;
                    _authToken = a_AuthToken;
                    return saveCredentials();
                }
                else
                {
                    // All four values are equal, so nothing is written and no listener is called.
                    return true;
                }
            }
            if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setCredentials - Old Login = " + _login + " - New Login = " + a_Login +
                    " - Old Password = " + _password + " - New Password = " + a_Password +
                    " - Old Msisdn = " + _msisdn + " - New Msisdn = " + a_Msisdn +
                    " - Old Token = " + _authToken + " - New Token = " + a_AuthToken + " - Different Credentials => validated = false");
            // Reached only when login, password or MSISDN differs from the stored value.
            _validated = false;
            _login = a_Login;
            _password = a_Password;
            _msisdn = a_Msisdn;
            _authToken = a_AuthToken;
            return saveCredentials();
        }

        @Override
        public boolean clearCredentials()
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "clearCredentails");
            }
            // resetCredentials sets all four fields to null and validation to false, then saves,
            // so listeners receive onCredentialsChange with four nulls.
            return resetCredentials();
        }

        @Override
        public boolean containsCredentials()
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "containsCredentials");
            }
            // && binds tighter than ||, so this is true when both login and password are
            // non-empty, or when a token is present on its own. Example: login "u", password "",
            // token "x" gives true.
            return !TextUtils.isEmpty(_login) && !TextUtils.isEmpty(_password)
                    || !TextUtils.isEmpty(_authToken);
        }

        @Override
        public void registerListener(ICredentialsListener a_Listener)
        {
            if (LOCAL_DEBUG)
            {
                Log.w(CoreConfig.TAG_APP, TAG+"registerListener");
            }
            // The list exists only after onCreate; before that, registration is only logged.
            // ArrayList accepts duplicates and null, so a listener added twice is called twice,
            // and null entries are skipped by the notify loops.
            if (_credentialsListenerList != null)
            {
                if (_credentialsListenerList != null)
                {
                    if (!_credentialsListenerList.add(a_Listener))
                    {
                        Log.e(CoreConfig.TAG_APP, TAG+"registerListener FAILED to add event listener");
                    }
                }
                else
                {
                    Log.e(CoreConfig.TAG_APP, TAG+"registerListener FAILED listener null");
                }
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, TAG+"registerListener FAILED _credentialsListenerList null");
            }
        }

        @Override
        public void unregisterListener(ICredentialsListener a_Listener)
        {
            if (LOCAL_DEBUG)
            {
                Log.w(CoreConfig.TAG_APP, TAG+"unregisterListener");
            }
            if (_credentialsListenerList != null)
            {
                // Passing null removes every listener rather than one. remove drops only the first
                // matching entry.
                if (a_Listener != null)
                {
                    if (!_credentialsListenerList.remove(a_Listener))
                    {
                        Log.e(CoreConfig.TAG_APP, TAG + "unregisterListener FAILED to remove event listener");
                    }
                }
                else
                {
                    _credentialsListenerList.clear();
                }
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, TAG+"unregisterListener FAILED _credentialsListenerList null");
            }
        }

        @Override
        public boolean isValidated()
        {
            return _validated;
        }

        /**
         * Persists only the flag; saveValidation calls onCredentialsChange and then
         * onValidationChanged on every listener.
         */
        @Override
        public void setValidated(boolean a_Validated)
        {
            _validated = a_Validated;
            saveValidation();
        }
    }

    protected Context _context;
    protected List<ICredentialsListener> _credentialsListenerList;
    private static final String TAG = "CredentialsManager - ";
    /**
     * Gates the verbose log lines. CoreConfig.DEBUG gates the shorter ones.
     */
    private static boolean LOCAL_DEBUG = false;
    private SharedPreferencesManager _sharedPreferencesManager;
    private CredentialsShareObject _credentialsShareObject;
    private PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
    /**
     * Name given to the share object built in onCreate.
     */
    public static final String CREDENTIALS_SHARE_OBJECT = "CredentialsShareObject";
    /**
     * Stays false unless the CleanCredentialsAfterSimSwap service parameter sets it in onCreate.
     */
    private boolean _cleanCredentialsAfterSimSwap;
    /**
     * The four value fields are the only copy of the credentials, shared with the inner class.
     * Null means absent.
     */
    private String _login = null;
    private String _password = null;
    private String _msisdn = null;
    private String _authToken = null;
    /**
     * Each string under these keys is encrypted before it is put. The validated flag is stored as
     * a plain boolean.
     */
    private final static java.lang.String PREFS_FILE_NAME = "credentialsmanagerprefsfile";
    private final static java.lang.String PREFS_CREDENTIALS_LOGIN = "prefcredentialslogin";
    private final static java.lang.String PREFS_CREDENTIALS_PSW = "prefcredentialspsw";
    private final static java.lang.String PREFS_CREDENTIALS_MSISN = "prefcredentialsmsisdn";
    private final static java.lang.String PREFS_CREDENTIALS_TOKEN = "prefcredentialstoken";
    private final static String PREFS_CREDENTIALS_VALIDATED = "prefcredentialsvalidated";
    /**
     * Service parameter names read once in onCreate to seed empty fields.
     */
    private static final String ACCOUNT_LOGIN = "AccountLogin";
    private static final String ACCOUNT_PASSWORD = "AccountPassword";
    private static final String MSISDN = "Msisdn";
    private static final String CLEAN_CREDENTIALS_AFTER_SIM_SWAP = "CleanCredentialsAfterSimSwap";
    /**
     * Key passed to BlowFishTool for every encrypt in the save paths and every decrypt in
     * getCredentials, so both directions use the same value.
     */
    private static final String PASSWORD_CREDENTIALS = "CREDENTIALS_ENCRYPTION_KEY_PLACEHOLDER";
    private boolean _validated = false;

    @Override
    public boolean backGroundRequired() {
        return false;
    }

    /**
     * Always reports started; onStart does nothing.
     */
    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map<String, ShareObject> a_ShareObjectMap) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
        // The superclass runs first. The preferences manager must exist before onSimSwap or
        // getCredentials below touch it.
        super.onCreate(a_Manager, a_Parameters, a_ShareObjectMap);
        _context = a_Manager.getContext();
        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
        _credentialsShareObject = new CredentialsShareObject(CREDENTIALS_SHARE_OBJECT, this);
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjectMap.get("PhoneStateShareObject");
        // Must be created before any registerListener call, which otherwise only logs an error.
        _credentialsListenerList = new ArrayList<>();
        // Registers for phone state callbacks such as onSimSwap. This is skipped when the map had
        // no PhoneStateShareObject.
        registerContentObserver();
        // Boolean.parseBoolean yields true only for "true" in any case. A missing or empty value
        // leaves the default false.
        String lCleanCredentialsAfterSimSwap = a_Parameters.get(CLEAN_CREDENTIALS_AFTER_SIM_SWAP);
        if (!TextUtils.isEmpty(lCleanCredentialsAfterSimSwap))
        {
            _cleanCredentialsAfterSimSwap = Boolean.parseBoolean(lCleanCredentialsAfterSimSwap);
        }
        // The swap check runs before loading: a reset here writes the cleared fields to
        // preferences, and getCredentials below then reads back that cleared state.
        if (_phoneStateShareObject != null && _phoneStateShareObject.getSimSwapped())
        {
            onSimSwap(_cleanCredentialsAfterSimSwap);
        }
        // Replaces all four fields with the stored values, then loads the validation flag.
        getCredentials();
        getValidation();
        boolean lChanged = false;
        // Parameters only fill gaps: a stored non-empty login wins over AccountLogin. Example:
        // stored login empty, parameter "user1" gives an encrypted put and lChanged true. The
        // token is never seeded this way.
        if (TextUtils.isEmpty(_login))
        {
            _login = a_Parameters.get(ACCOUNT_LOGIN);
            if (!TextUtils.isEmpty(_login))
            {
                // Written directly rather than through saveCredentials, so no listener is notified
                // and the validation flag is not rewritten.
                _sharedPreferencesManager.putString(PREFS_CREDENTIALS_LOGIN, BlowFishTool.encrypt(_login, PASSWORD_CREDENTIALS));
                lChanged = true;
            }
        }
        if (TextUtils.isEmpty(_password))
        {
            _password = a_Parameters.get(ACCOUNT_PASSWORD);
            if (!TextUtils.isEmpty(_password))
            {
                _sharedPreferencesManager.putString(PREFS_CREDENTIALS_PSW, BlowFishTool.encrypt(_password, PASSWORD_CREDENTIALS));
                lChanged = true;
            }
        }
        if (TextUtils.isEmpty(_msisdn))
        {
            _msisdn = a_Parameters.get(MSISDN);
            if (!TextUtils.isEmpty(_msisdn))
            {
                _sharedPreferencesManager.putString(PREFS_CREDENTIALS_MSISN, BlowFishTool.encrypt(_msisdn, PASSWORD_CREDENTIALS));
                lChanged = true;
            }
        }
        // One commit covers up to three puts. Nothing is committed when every field was already
        // set or every parameter was empty.
        if (lChanged)
        {
            _sharedPreferencesManager.commit();
        }
    }

    @Override
    public void onDestroy() {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onDestroy ");
        // Stops phone state callbacks before the fields they would touch are cleared.
        unregisterContentObserver();
        // Writes the current fields and notifies listeners one last time. Share object calls that
        // save must not follow onDestroy, since the preferences manager is set to null next.
        saveCredentials();
        _sharedPreferencesManager = null;
        _credentialsShareObject = null;
        _context = null;
    }

    @Override
    public Object onBind(Intent intent) {
        return null;
    }

    @Override
    public ShareObject getShareObject() {
        return _credentialsShareObject;
    }

    @Override
    public void onStart(Bundle extras) {

    }

    @Override
    public void onSimStateChanged(String a_SimId)
    {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onSimStateChanged a_SimId " + a_SimId);
    }

    /**
     * Called from onCreate with the configured flag as the argument, and by the phone state
     * component. It wipes only when both the argument and the configured flag are true, so the
     * call in onCreate depends on the flag alone.
     */
    @Override
    public void onSimSwap(boolean a_Swapped)
    {
        if (a_Swapped && _cleanCredentialsAfterSimSwap)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "onSimSwap sim swap => clean");
            }
            resetCredentials();
        }
    }

    @Override
    public void onNetworkMobileConnected() {

    }

    @Override
    public void onMediaStorageStateChanged(boolean a_Mounted) {

    }

    @Override
    public void onPhoneStateChanged(int a_PhoneState) {

    }

    private void registerContentObserver()
    {
        if (_phoneStateShareObject != null)
        {
            _phoneStateShareObject.registerPhoneState(this);
        }
    }

    private void unregisterContentObserver()
    {
        if (_phoneStateShareObject != null)
        {
            _phoneStateShareObject.unregisterPhoneState(this);
            // Dropping the reference makes a second call do nothing.
            _phoneStateShareObject = null;
        }
    }

    private void getCredentials()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getCredentials");
        }
        // The whole map is read once. Each value is cast to String, matching the putString writes
        // in this class.
        Map<String,?> lMap = _sharedPreferencesManager.getAll();
        if (lMap != null)
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "getCredentials - Msisdn = " + lMap.get(PREFS_CREDENTIALS_MSISN) + " - Login = " + lMap.get(PREFS_CREDENTIALS_LOGIN) +
                        " - Password = " + lMap.get(PREFS_CREDENTIALS_PSW) + " - AuthToken = " + lMap.get(PREFS_CREDENTIALS_TOKEN));
            }
            // Each decrypt result replaces its field, including when that key is absent from the
            // map.
            _msisdn = BlowFishTool.decrypt((String)lMap.get(PREFS_CREDENTIALS_MSISN), PASSWORD_CREDENTIALS);
            _login = BlowFishTool.decrypt((String)lMap.get(PREFS_CREDENTIALS_LOGIN), PASSWORD_CREDENTIALS);
            _password = BlowFishTool.decrypt((String)lMap.get(PREFS_CREDENTIALS_PSW), PASSWORD_CREDENTIALS);
            _authToken = BlowFishTool.decrypt((String)lMap.get(PREFS_CREDENTIALS_TOKEN), PASSWORD_CREDENTIALS);
        }
        else
        {
            if (CoreConfig.DEBUG)
            {
                Log.i(CoreConfig.TAG_APP, TAG + "getCredentials empty");
            }
        }
    }

    private void getValidation()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getValidation");
        }
        Map<String,?> lMap = _sharedPreferencesManager.getAll();
        if (lMap != null)
        {
            // A missing key means never validated. The Boolean cast matches the putBoolean writes.
            if (lMap.containsKey(PREFS_CREDENTIALS_VALIDATED))
            {
                _validated = (Boolean)lMap.get(PREFS_CREDENTIALS_VALIDATED);
            }
            else
            {
                _validated = false;
            }
        }
        else
        {
            if (CoreConfig.DEBUG)
            {
                Log.i(CoreConfig.TAG_APP, TAG + "getValidation empty");
            }
            _validated = false;
        }
    }

    /**
     * Writes all four encrypted fields and the current flag, so the flag is persisted along with
     * the values. Listeners run before the commit, so they see the new fields while the file is
     * not yet committed. Returns the commit result.
     */
    private boolean saveCredentials()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "saveCredentials");
        }
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_MSISN, BlowFishTool.encrypt(_msisdn, PASSWORD_CREDENTIALS));
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_LOGIN, BlowFishTool.encrypt(_login, PASSWORD_CREDENTIALS));
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_PSW, BlowFishTool.encrypt(_password, PASSWORD_CREDENTIALS));
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_TOKEN, BlowFishTool.encrypt(_authToken, PASSWORD_CREDENTIALS));
        _sharedPreferencesManager.putBoolean(PREFS_CREDENTIALS_VALIDATED, _validated);
        notifyCredentialsChange();
        return _sharedPreferencesManager.commit();
    }

    /**
     * Listeners run in registration order on the calling thread and receive the current field
     * values. A listener must not register or unregister inside the callback, because the for-each
     * iterator over the ArrayList would throw ConcurrentModificationException.
     */
    private void notifyCredentialsChange()
    {
        // Notify ICredentialsListener
        if (_credentialsListenerList != null)
        {
            for (ICredentialsListener lCredentialsListener : _credentialsListenerList)
            {
                if (lCredentialsListener != null)
                {
                    lCredentialsListener.onCredentialsChange(_login, _password, _msisdn, _authToken);
                }
            }
        }
    }

    /**
     * Writes only the flag. It calls onCredentialsChange on every listener first, then
     * onValidationChanged with the value just set, and commits last.
     */
    private boolean saveValidation()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "saveValidation");
        }
        _sharedPreferencesManager.putBoolean(PREFS_CREDENTIALS_VALIDATED, _validated);
        notifyCredentialsChange();
        // Notify ICredentialsListener
        if (_credentialsListenerList != null)
        {
            for (ICredentialsListener lCredentialsListener : _credentialsListenerList)
            {
                if (lCredentialsListener != null)
                {
                    lCredentialsListener.onValidationChanged(_validated);
                }
            }
        }
        return _sharedPreferencesManager.commit();
    }

    /**
     * Clears every field, including validation, then does a full save so the cleared state reaches
     * both preferences and listeners.
     */
    private boolean resetCredentials()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "resetCredentials");
        }
        _login = null;
        _password = null;
        _msisdn = null;
        _authToken = null;
        _validated = false;
        return saveCredentials();
    }
}
