/*
 * Holds the sync engine's settings and session state: mobile and wifi server URLs, credentials,
 * session id, auth token, first-sync flag and device details. Part of that state is persisted to
 * an app-private file. load deserializes the file or falls back to a new instance, then reattaches
 * the transient Context, the application config and the last-sync infos, which live in their own
 * store. Setters for persisted or account values raise _hasChanged. save writes only when that
 * flag is set and the mobile URL is more than a bare scheme. The custom writeObject and readObject
 * define the file format, so only the fields they list survive a reload.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.config.AppSyncConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.http.ITransportParams;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class used to memorize sync engine states and configuration datas such as
 * login/pwd/url. Part of the object is serialised in a private file.
 * 
 */
public class BSyncInfos implements Serializable
{
    /**
     * Serialized version of the object
     */
    private static final long serialVersionUID = 4994501093376705463L;

    private static final boolean LOCAL_DEBUG = BSyncEngine.LOCAL_DEBUG;

    // application configuration
    private transient AppSyncConfig _applicationConfig;
    
    private int _databasesForAutoLaunch = 0;

    /**
     * Transient and null until setHttpParams is called. Every getter that reads transport limits,
     * retries or timeouts needs it set first.
     */
    private transient ITransportParams mTransportParams;

    private static final String OBJECT_ID = "syncinfos";
    
    // Constats for BSyncInfos to know if it will be call to save() or not
    private transient boolean _hasChanged;

    // Infos for credentials
    private transient String _login;

    private transient String _password;

    private String _lastLogin = "";

    // Context used for file storage
    private transient Context _context;

    private String _newVersion;

    // JSessionId management
    private String _jsessionId;

    // JSessionId date to check its validity
    private long _jsessionIdDate;

    // Authentication token
    private String _authToken;

    // First sync info for whole server configuration so each db is set on first
    // sync
    private boolean _firstSync;

    // Infos for server
    private transient String _url;
    private transient String _urlWifi;

    private String _lastUrl;
    private String _lastUrlWifi;

    private String _urlParameters;

    // Last sync infos of the databases, saved separately
    private transient BLastSyncInfos _lastSyncInfos;

    private String _networkType;

    /**
     * Derived from _networkType in setNetworkType. It selects which URL, message size and timeout
     * are used.
     */
    private boolean mWifi;
    
    private boolean mWifiAuthByToken;
    
    // Main way to launch sync
    private String _syncType;

    /**
     * Holds one of the START_SYNC_* values; getStartSyncModeAsString turns it into a label.
     */
    private int _startSyncMode;

    private boolean _sequential;
    
    /**
     * start sync unknown
     */
    public static final int START_SYNC_UNDEFINED = 0;

    /**
     * start sync from server alert
     */
    public static final int START_SYNC_SAN = 1;

    /**
     * start sync from client scheduler
     */
    public static final int START_SYNC_SCHEDULE = 2;

    /**
     * start manual sync from user
     */
    public static final int START_SYNC_MANUAL = 3;

    /**
     * start sync from client alert sent from server
     */
    public static final int START_SYNC_CLIENT_ALERT = 4;

    // Types of synchronization
    public static final String BACKUP = "backup";

    public static final String RESTORE = "restore";

    private String _appId = "";

    private static transient String _xVoxKey;

    /**
     * A URL equal to just one of these prefixes counts as unset. The getters substitute
     * HTTP_PREFIX for null or empty URLs, and the validity checks reject a bare prefix.
     */
    private static final String HTTP_PREFIX = "http://";
    
    private static final String HTTPS_PREFIX = "https://";
    
	/**
	 * Kept non-null by the constructor and by load through getDeviceInfo. setDeviceInfo and
	 * writeObject dereference it without a check.
	 */
	private TDeviceInfo _deviceInfo;

    // ========================================================================
    // Object creation and serialisation method region
    // - BSyncInfos
    // - load( AppSyncConfig applicationConfig, Context context )
    // - save()
    // ========================================================================
    private BSyncInfos(AppSyncConfig applicationConfig, Context context)
    {
        _context = context;
        _lastLogin = "";
        _newVersion = "";
        _applicationConfig = applicationConfig;
        // _applicationConfig must be assigned before this call, because getDeviceInfo reads
        // VERSION from it to fill an empty software field.
        _deviceInfo = getDeviceInfo();
        _lastSyncInfos = BLastSyncInfos.load(context);
    }

    public void addDatabase(int dbType, int dbId, Object LUID, TUids[] appIds)
    {
        // Delegates to the last-sync infos, which track databases apart from this object's own
        // file.
        _lastSyncInfos.addDatabase(dbType, dbId, LUID, appIds);
    }

    public void reset()
    {
        // Clears only the database entries in the last-sync infos. URLs, credentials and tokens
        // held here are untouched.
        _lastSyncInfos.freeDataBases();
    }

    public static BSyncInfos load(AppSyncConfig applicationConfig, Context context)
    {
        BSyncInfos sync = null;
        try
        {
            // A missing file throws here. Like a corrupt or incompatible file, it ends in the
            // catch, so load returns a new default instance instead of failing.
            FileInputStream is = context.openFileInput(OBJECT_ID);
            if ( is != null )
            {
                ObjectInputStream ois = new ObjectInputStream(is);
                sync = (BSyncInfos) ois.readObject();
                ois.close();
            }
        }
        catch(Exception e)
        {
            Log.e(CoreConfig.TAG_APP, "SYNC - Can not get infos for BSyncInfos:" + e.getMessage());
            if( LOCAL_DEBUG )
            {
                Log.e(CoreConfig.TAG_APP, "SYNC - RecordStoreException => deleteSettings() " + " " + OBJECT_ID);
            }
        }
        if( sync == null )
        {
            sync = new BSyncInfos(applicationConfig, context);
        }
        else
        {
            // Transient members are not in the file, so they are restored from the arguments.
            // _hasChanged stays false, so save does nothing until a setter marks a change.
            sync._context = context;
            // BLastSyncInfos are saved with a different methods than all
            // other BSyncInfos
            sync._lastSyncInfos = BLastSyncInfos.load(context);
            sync._applicationConfig = applicationConfig;
            // Called after _applicationConfig is set, because it may read VERSION from it. It
            // fills any device fields that readObject left empty.
            sync.getDeviceInfo();
        }
        return sync;
    }

    public void save()
    {
        // Save only if something has changed and the url is valid
        if (! _hasChanged || !isValidUrl3G())
        {
            return;
        }

        try
        {
            // The whole object goes through writeObject below and replaces the file; an
            // IOException is only logged.
            FileOutputStream os = _context.openFileOutput(getObjectId(), Context.MODE_PRIVATE);
            if (os != null)
            {
                ObjectOutputStream oos = new ObjectOutputStream(os);
                oos.writeObject(this);
                oos.flush();
                oos.close();
            }
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.TAG_APP, "SYNC - Can not save "+getObjectId()+":" + e.getMessage(), e);
        }
    }

    public void clean()
    {
        _context.deleteFile(getObjectId());
    }

    // ========================================================================
    // Server urls region
    // ========================================================================
    public void setServerURLs(String theUrl, String theUrlWifi)
    {
        setServerURL3G(theUrl);
        // A null or empty wifi URL falls back to the mobile URL, so both URLs are set by one call.
        if (theUrlWifi != null && theUrlWifi.length() > 0)
        {
            setServerURLWifi(theUrlWifi);
        }
        else
        {
            setServerURLWifi(theUrl);
        }
    }

    // Be carefull with this function because infos are account related
    private void setServerURL3G(String theUrl)
    {
        if (theUrl == null || theUrl.length() == 0)
        {
            theUrl = BSyncInfos.HTTP_PREFIX;
        }
        else
        {
            if (!theUrl.startsWith(BSyncInfos.HTTP_PREFIX)
                    && !theUrl.startsWith(BSyncInfos.HTTPS_PREFIX))
            {
                theUrl = BSyncInfos.HTTP_PREFIX + theUrl;
            }
        }

        // The comparison uses the untrimmed value while the stored value is trimmed. Input with
        // trailing spaces therefore counts as a change on every call and raises _hasChanged.
        if (_url == null || _url.compareTo(theUrl) != 0)
        {
            _url = theUrl.trim();
            _hasChanged = true;
        }
    }

    // Be carefull with this function because infos are account related
    private void setServerURLWifi(String theUrl)
    {
        if (theUrl == null || theUrl.length() == 0)
        {
            theUrl = BSyncInfos.HTTP_PREFIX;
        }
        else
        {
            if (!theUrl.startsWith(BSyncInfos.HTTP_PREFIX)
                    && !theUrl.startsWith(BSyncInfos.HTTPS_PREFIX))
            {
                theUrl = BSyncInfos.HTTP_PREFIX + theUrl;
            }
        }

        // Same normalisation and change rule as the mobile setter, applied to the wifi URL.
        if (_urlWifi == null || _urlWifi.compareTo(theUrl) != 0)
        {
            _urlWifi = theUrl.trim();
            _hasChanged = true;
        }
    }

    private void setLastServerURL3G(String theUrl)
    {
        if (theUrl == null || theUrl.length() == 0)
        {
            theUrl = BSyncInfos.HTTP_PREFIX;
        }
        else
        {
            if (!theUrl.startsWith(BSyncInfos.HTTP_PREFIX)
                    && !theUrl.startsWith(BSyncInfos.HTTPS_PREFIX))
            {
                theUrl = BSyncInfos.HTTP_PREFIX + theUrl;
            }
        }

        // Unlike the current-URL setters, the last-URL setters store the value without trimming.
        if (_lastUrl == null || _lastUrl.compareTo(theUrl) != 0)
        {
            _lastUrl = theUrl;
            _hasChanged = true;
        }
    }

    private void setLastServerURLWifi(String theUrl)
    {
        if (theUrl == null || theUrl.length() == 0)
        {
            theUrl = BSyncInfos.HTTP_PREFIX;
        }
        else
        {
            if (!theUrl.startsWith(BSyncInfos.HTTP_PREFIX)
                    && !theUrl.startsWith(BSyncInfos.HTTPS_PREFIX))
            {
                theUrl = BSyncInfos.HTTP_PREFIX + theUrl;
            }
        }

        if (_lastUrlWifi == null || _lastUrlWifi.compareTo(theUrl) != 0)
        {
            _lastUrlWifi = theUrl;
            _hasChanged = true;
        }
    }

    private String getServerURL3G()
    {
        // Lazily replaces a null or empty URL with HTTP_PREFIX. This also keeps writeObject from
        // passing null to writeUTF.
        if (_url == null || _url.length() == 0)
        {
            _url = BSyncInfos.HTTP_PREFIX;
        }
        return _url;
    }

    private String getLastServerURL3G()
    {
        if (_lastUrl == null || _lastUrl.length() == 0)
        {
            _lastUrl = BSyncInfos.HTTP_PREFIX;
        }
        return _lastUrl;
    }

    private String getServerURLWifi()
    {
        if (_urlWifi == null || _urlWifi.length() == 0)
        {
            _urlWifi = BSyncInfos.HTTP_PREFIX;
        }
        return _urlWifi;
    }

    private String getLastServerURLWifi()
    {
        if (_lastUrlWifi == null || _lastUrlWifi.length() == 0)
        {
            _lastUrlWifi = BSyncInfos.HTTP_PREFIX;
        }
        return _lastUrlWifi;
    }

    public void validateMandatoryValues() throws SyncException
    {
        // Uses the same test as isValidUrl3G but throws a SyncException instead of returning
        // false. Only the mobile URL is checked, even when the network is wifi.
        String stURL = getServerURL3G();
        if (stURL == null || stURL.length() == 0 
                || stURL.equals(BSyncInfos.HTTP_PREFIX) || stURL.equals(BSyncInfos.HTTPS_PREFIX))
        {
            throw new SyncException(4);
        }
    }

    public boolean isValidUrl3G()
    {
        String stURL = getServerURL3G();
        boolean isValid = true;
        if (stURL == null || stURL.length() == 0 
                || stURL.equals(BSyncInfos.HTTP_PREFIX) || stURL.equals(BSyncInfos.HTTPS_PREFIX))
        {
            isValid = false;
        }

        return isValid;
    }
    
    public boolean isValidUrlWifi()
    {
        String stURL = getServerURLWifi();
        boolean isValid = true;
        if (stURL == null || stURL.length() == 0 
                || stURL.equals(BSyncInfos.HTTP_PREFIX) || stURL.equals(BSyncInfos.HTTPS_PREFIX))
        {
            isValid = false;
        }

        return isValid;
    }

    // ========================================================================
    // Get and set functions region
    // ========================================================================
    public BLastSyncInfos getLastSyncInfos()
    {
        return _lastSyncInfos;
    }

    public void setLastSyncInfos(BLastSyncInfos lastSyncInfos)
    {
        _lastSyncInfos = lastSyncInfos;
    }

    public AppSyncConfig getApplicationConfig()
    {
        return _applicationConfig;
    }

    public int getAdaptativeMaxMsgSize()
    {
        return _applicationConfig.ADAPTATIVE_MAX_MSG_SIZE;
    }

    public void setSyncMlLight(boolean syncMlLight)
    {
        _applicationConfig.SYNCML_LIGHT = syncMlLight;
    }

    public String getLastLogin()
    {
        return _lastLogin;
    }

    public void setLastLogin(String lastLogin)
    {
        // Marks a change because _lastLogin is part of the serialized form.
        _lastLogin = lastLogin;
        _hasChanged = true;
    }

    public int getDatabasesForAutoLaunch()
    {
        return _databasesForAutoLaunch;
    }

    public void setDatabasesForAutoLaunch(int databasesForAutoLaunch)
    {
        // This setter and the sequential, sync type and start mode setters do not raise
        // _hasChanged, and none of these values is written by writeObject.
        _databasesForAutoLaunch = databasesForAutoLaunch;
    }

    public void setSequential(boolean sequential)
    {
        this._sequential = sequential;
    }

    public boolean isSequential()
    {
        return _sequential;
    }

    public String getSyncType()
    {
        return _syncType;
    }

    public void setSyncType(String syncType)
    {
        this._syncType = syncType;
    }

    public void setStartSyncMode(int startSyncMode)
    {
        _startSyncMode = startSyncMode;
    }

    public int getStartSyncMode()
    {
        return _startSyncMode;
    }

    public String getStartSyncModeAsString()
    {
        // START_SYNC_UNDEFINED and any out-of-range value fall to the default, so 0 or 7 both give
        // "unknown".
        switch (_startSyncMode)
        {
            case START_SYNC_MANUAL:
                return "manual";
            case START_SYNC_SCHEDULE:
                return "scheduled";
            case START_SYNC_SAN:
                return "server alert";
            case START_SYNC_CLIENT_ALERT:
                return "client alert";
            default:
                return "unknown";
        }
    }

    public String getNewVersion()
    {
        return _newVersion;
    }

    public void setNewVersion(String newVersion)
    {
        // Null is stored as empty, so writeObject can pass the value to writeUTF.
        if( newVersion == null )
        {
            _newVersion = "";
        }
        else
        {
            _newVersion = newVersion;
        }
        _hasChanged = true;
    }

    public Context getContext()
    {
        return _context;
    }

    public boolean addsMsgIdParameter()
    {
        return _applicationConfig.ADD_MSG_ID_PARAMETER;
    }

    public String getUrlParameters()
    {
        return _urlParameters;
    }

    public void setUrlParameters(String urlParameters)
    {
        this._urlParameters = urlParameters;
    }

    public void setJSessionId(String jsessionId)
    {
        if( jsessionId == null )
        {
            _jsessionId = "";
            // With a positive validity, the date is stamped when an id is set and cleared when it
            // is removed. With zero validity the date is left alone here, and writeObject stamps
            // it on save if an id is present and the date is still 0.
            if( _applicationConfig.JSESSIONID_VALIDITY > 0 )
            {
                _jsessionIdDate = 0;
            }
        }
        else
        {
            _jsessionId = jsessionId;
            if( _applicationConfig.JSESSIONID_VALIDITY > 0 )
            {
                // JSessionId is stored as it with its current date
                _jsessionIdDate = System.currentTimeMillis();
            }
        }
        _hasChanged = true;
    }

    public void resetJSessionId()
    {
        // Unlike setJSessionId(null), clears the date whatever JSESSIONID_VALIDITY is.
        _jsessionId = "";
        _jsessionIdDate = 0;
        _hasChanged = true;
    }

    public String getJSessionId()
    {
        return _jsessionId;
    }

    public long getJSessionIdDate()
    {
        return _jsessionIdDate;
    }

    public void setAuthToken(String authToken)
    {
        // Authentication token management
        if (authToken == null && _authToken != null || authToken != null && _authToken == null)
        {
            // Marked changed when exactly one of the old and new tokens is null, or when both are
            // set and differ. Equal tokens leave the flag as it was.
            _hasChanged = true;
        }
        else if (authToken != null && _authToken != null && !_authToken.equals(authToken))
        {
            _hasChanged = true;
        }
        // Null is stored as empty. A later setAuthToken(null) therefore still marks a change,
        // since the old value is the non-null empty string.
        if( authToken == null )
        {
            _authToken = "";
        }
        else
        {
            _authToken = authToken;
        }
    }

    public String getAuthToken()
    {
        return _authToken;
    }

    public boolean isFirstSync()
    {
        return _firstSync;
    }

    public void unsetFirstSync()
    {
        // The flag is raised only on an actual transition, so repeated calls do not force a save.
        if (_firstSync)
        {
            _firstSync = false;
            _hasChanged = true;
        }
    }

    public void resetFirstSync()
    {
        if (!_firstSync)
        {
            _firstSync = true;
            _hasChanged = true;
        }
    }

    public void unsetDatabaseFirstSync(int dbType)
    {
        _lastSyncInfos.setFirstSync(dbType, false);
    }

    public boolean isDatabaseFirstSync(int dbType)
    {
        // A database with no recorded entry counts as still needing its first sync.
        Boolean firstSync = _lastSyncInfos.getFirstSync(dbType);
        if (firstSync == null)
        {
            return true;
        }
        return firstSync.booleanValue() ? true : false;
    }
    
    public int getRetryDelay()
    {
        return mTransportParams.getRetryDelay();
    }
    
    public int getChunkSizeSend()
    {
        return 0;
    }
    
    public int getChunkSizeReceive()
    {
        return 0;
    }
    
    public int getConnectionRetriesNumber()
    {
        return mTransportParams.getConnectionRetries();
    }
    
    public int getAdaptativeDelay()
    {
        return _applicationConfig.ADAPTATIVE_DELAY;
    }
    
    public int getMaxMaxMsgSize()
    {
        // Takes the largest of the mobile, wifi and wifi multimedia limits: for 10000, 20000 and
        // 50000 it returns 50000.
        return Math.max(mTransportParams.getMaxSize(), Math.max(mTransportParams
                .getMaxSizeWifi(), mTransportParams.getMaxSizeMultiMediaWifi()));
    }
    
    public int getMaxMsgSize(int syncType)
    {
        // Starts from the mobile limit and switches to the wifi limit when the current network is
        // wifi.
        int value = mTransportParams.getMaxSize();
        if (isWifi())
        {
            value = mTransportParams.getMaxSizeWifi();
        }
        
        return value;
    }
    
    public int getConnectionTimeout()
    {
        int value = mTransportParams.getConnectionTimeout();
        if (isWifi())
        {
            value = mTransportParams.getConnectionTimeoutWifi();
        }
        
        return value;
    }
    
    public void setHttpParams(ITransportParams params)
    {
        mTransportParams = params;
    }
    
    public ITransportParams getHttpParams()
    {
        return mTransportParams;
    }
    
    public void setNetworkType(String networkType)
    {
        _networkType = networkType;
        
        // mWifi is true only for the exact lowercase string "wifi". Any other type selects the
        // mobile URL and limits.
        mWifi = _networkType.equals("wifi");
    }
    
    public String getNetworkType()
    {
        return _networkType;
    }
    
    public boolean isWifi()
    {
        return mWifi;
    }
    
    public String getServerURL()
    {
        if (mWifi)
        {
            return getServerURLWifi();
        }
        else
        {
            return getServerURL3G();
        }
    }
    
    public void setLastServerURL(String url)
    {
        // On wifi both the wifi and the mobile last URLs are updated; on other networks only the
        // mobile one. The mobile last URL therefore follows every call.
        if (mWifi)
        {
            setLastServerURLWifi(url);
        }
        setLastServerURL3G(url);
    }
    
    public String getLastServerURL()
    {
        if (mWifi)
        {
            return getLastServerURLWifi();
        }
        else
        {
            return getLastServerURL3G();
        }
    }
    
    public void setWifiAuthByToken(boolean wifi)
    {
        mWifiAuthByToken = wifi;
    }
    
    public boolean isWifiAuthByToken()
    {
        return mWifiAuthByToken;
    }

    public Object getObjectParams(int fieldId, Object current, boolean forOutput)
    {
        return current;
    }

    public String getObjectId()
    {
        return BSyncInfos.OBJECT_ID;
    }

    public String getDeviceId()
    {
        if (DeviceFactory.getInstance() != null)
        {
            return DeviceFactory.getInstance().getDeviceId();
        }
        return null;
    }

    public void setAppId(String appId)
    {
        _appId = appId;
    }

    public String getAppId()
    {
        return _appId;
    }

    public void setAuthMd5(boolean authMd5)
    {
        this._applicationConfig.AUTH_MD5 = authMd5;
    }

    public void setLogin(String newLogin)
    {
        String login;
        // Login and password are transient. Setting them marks a change, but they are never
        // written to the file, so they must be set again after load.
        if (newLogin == null || newLogin.length() == 0)
        {
            login = "";
        }
        else
        {
            login = newLogin.trim();
        }
        // The value is trimmed before the comparison, so " user " and "user" count as the same
        // login.
        if (_login == null || _login.compareTo(login) != 0)
        {
            _login = login;
            _hasChanged = true;
        }
    }

    public String getLogin()
    {
        return _login;
    }

    public void setPassword(String newPassword)
    {
        String password;
        if (newPassword == null || newPassword.length() == 0)
        {
            password = "";
        }
        else
        {
            password = newPassword.trim();
        }
        if (_password == null || _password.compareTo(password) != 0)
        {
            _password = password;
            _hasChanged = true;
        }
    }

    public String getPassword()
    {
        return _password;
    }
    
    public void setDeviceInfo(final TDeviceInfo deviceInfo)
    {
        // Copies each field as-is, nulls included, into the existing object without marking a
        // change. Empty fields are refilled by the next getDeviceInfo call.
        if (deviceInfo != null)
        {
        	_deviceInfo._deviceFirmware = deviceInfo._deviceFirmware;
        	_deviceInfo._deviceManufacturer = deviceInfo._deviceManufacturer;
        	_deviceInfo._deviceModel = deviceInfo._deviceModel;
        	_deviceInfo._deviceOem = deviceInfo._deviceOem;
        	_deviceInfo._deviceSoftware = deviceInfo._deviceSoftware;
        }
    }
    
    public TDeviceInfo getDeviceInfo()
    {
        // Fills only null or empty fields, so values loaded from the file or copied by
        // setDeviceInfo take precedence over platform defaults. For example, an empty model takes
        // the device key from DeviceFactory.
        if (_deviceInfo == null)
        {
        	_deviceInfo = new TDeviceInfo();
        }
        if (TextUtils.isEmpty(_deviceInfo._deviceFirmware))
        {
        	_deviceInfo._deviceFirmware = Build.FINGERPRINT;
        }
        if (TextUtils.isEmpty(_deviceInfo._deviceManufacturer))
        {
        	_deviceInfo._deviceManufacturer = Build.MANUFACTURER;
        }
        if (TextUtils.isEmpty(_deviceInfo._deviceModel))
        {
        	_deviceInfo._deviceModel = DeviceFactory.getInstance().getDeviceKey();
        }
        if (TextUtils.isEmpty(_deviceInfo._deviceOem))
        {
        	_deviceInfo._deviceOem = Build.MANUFACTURER;
        }
        if (TextUtils.isEmpty(_deviceInfo._deviceSoftware))
        {
        	_deviceInfo._deviceSoftware = getApplicationConfig().VERSION;
        }
        return _deviceInfo;
    }

    // ========================================================================
    // Serializable implementation region
    //
    // Only methods are readObject and writeObject
    //
    // ========================================================================
    private void readObject(ObjectInputStream in) throws IOException
    {
        // Fields must be read in exactly the order writeObject writes them. Fields not read here,
        // such as _appId, _networkType or _databasesForAutoLaunch, keep Java default values after
        // load, because field initializers do not run during deserialization.
        _url = in.readUTF();
        _lastUrl = in.readUTF();
        _lastLogin = in.readUTF();
        _newVersion = in.readUTF();
        _jsessionId = in.readUTF();
        _jsessionIdDate = in.readLong();
        _firstSync = in.readBoolean();
        _authToken = in.readUTF();
        _urlWifi = in.readUTF();
        _lastUrlWifi = in.readUTF();
        // A file written without device fields runs out of data here. The exception leaves the
        // remaining fields null, and load then fills them through getDeviceInfo.
        try
        {
            _deviceInfo = new TDeviceInfo();
            _deviceInfo._deviceFirmware = in.readUTF();
            _deviceInfo._deviceManufacturer = in.readUTF();
            _deviceInfo._deviceModel = in.readUTF();
            _deviceInfo._deviceOem = in.readUTF();
            _deviceInfo._deviceSoftware = in.readUTF();
        }
        catch (Exception e)
        {
            Log.w(CoreConfig.TAG_APP, "SYNC - Settings sync loaded no _deviceInfo ");
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // writeUTF throws on null, so the session id and token are normalised to empty before
        // anything is written.
        if( _jsessionId == null )
        {
            _jsessionId = "";
        }
        if( _authToken == null )
        {
            _authToken = "";
        }
        if( _applicationConfig.JSESSIONID_VALIDITY ==  0 ) 
        {
            if( _jsessionId.length() > 0 )
            {
                if( _jsessionIdDate == 0 )
                {
                    // JSESSIONID_VALIDITY is 0 so the date is set on save
                    _jsessionIdDate = System.currentTimeMillis();
                }
            }
        }
        // The URL getters are used instead of the fields so that null or empty URLs are written as
        // HTTP_PREFIX. The order below is the file layout that readObject expects.
        out.writeUTF(getServerURL3G());
        out.writeUTF(getLastServerURL3G());
        out.writeUTF(getLastLogin());
        out.writeUTF(getNewVersion());
        out.writeUTF(getJSessionId());
        out.writeLong(getJSessionIdDate());
        out.writeBoolean(_firstSync);
        out.writeUTF(_authToken);
        out.writeUTF(getServerURLWifi());
        out.writeUTF(getLastServerURLWifi());
        // writeUTF throws on a null value, so all five device fields must be set; getDeviceInfo in
        // the constructor and in load fills any empty ones.
        out.writeUTF(_deviceInfo._deviceFirmware);
        out.writeUTF(_deviceInfo._deviceManufacturer);
        out.writeUTF(_deviceInfo._deviceModel);
        out.writeUTF(_deviceInfo._deviceOem);
        out.writeUTF(_deviceInfo._deviceSoftware);
        
    }
}
