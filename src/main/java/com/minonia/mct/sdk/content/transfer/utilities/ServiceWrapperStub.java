/*
 * Implements the remote transfer interface for clients bound to the service, reading and writing
 * fields on one shared ServiceWrapper. That wrapper holds the p2p Client and Server, the pairing
 * helper, the transfer handler and the fields that the request callbacks fill in. Most remote
 * calls follow one pattern: reset a result field, hand the client a callback, then read the field
 * back right away. That pattern assumes the callback has already run when the client call returns.
 * prepareTransfer with "p2p" must come before getMedia, getSettings, getFeedbackScore and
 * getItemsFromUserInventory, because those call the client without a null check; getServerPort and
 * getServerIP likewise need a server from startServer.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.utilities.Version;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own besides serviceWrapper, so every value set through this binder is
 * shared with the wrapper and with the callbacks built from this stub.
 */
abstract class ServiceWrapperStub extends TransferServiceRemoteInterface.Stub {

    private static final String TRANSFER_LOG_TAG = "mobileContentTransfer_Service";

    /**
     * Set once in the constructor; all connection, transfer and result state is read and written
     * through it.
     */
    final ServiceWrapper serviceWrapper;

    ServiceWrapperStub(ServiceWrapper serviceWrapper) {
        this.serviceWrapper = serviceWrapper;
    }

    @Override
    public void broadcast(int port, String receiverTag, String model, String osName, String ip, int receiverListintingPort ) throws RemoteException {
        // The receiver's ip and listening port give both the target socket address and the
        // Identity that is sent; the port argument is passed on separately.
        serviceWrapper.pairing.broadcast(new InetSocketAddress(ip, receiverListintingPort), new Identity(receiverTag, model, osName, ip, receiverListintingPort), port);
    }

    @Override
    public void setClientInActivityTimeOut(long milisecs) throws RemoteException{
        // Stored as given, in milliseconds, without a range check; the wrapper reads it elsewhere.
        serviceWrapper.clientInactivityTimeOut = milisecs;
        Logging.logInfo(TRANSFER_LOG_TAG, "setClientInActivityTimeOut (MS) : " + serviceWrapper.clientInactivityTimeOut);
    }

    @Override
    public boolean isFeedbackScoreRetrieved() throws RemoteException {
        return serviceWrapper.feedbackRetrieved;
    }

    @Override
    public void getFeedbackScore() throws RemoteException {
        // Reset before asking, so isFeedbackScoreRetrieved reports true only after this request's
        // callback has answered (with a score, not-ready or an error).
        serviceWrapper.feedbackRetrieved = false;
        Logging.logInfo(TRANSFER_LOG_TAG, "client has initiated a feedback score request");
        // A fresh callback is created for each request, so answers from an earlier request cannot
        // be confused with this one.
        serviceWrapper.client.getFeedbackScore(10000, new FeedbackScoreCallback(this));
    }

    @Override
    public String getDataCollection(int contentcategories) throws RemoteException
    {
        serviceWrapper.mDataCollection = null;

        try {
            // Without a client no request is made and the result is "".
            if (null != serviceWrapper.client) {
                serviceWrapper.client.getDataCollection(contentcategories, new DataCollectorCallback(this));

                return serviceWrapper.mDataCollection.asJson().toString();
            }
        } catch( Exception e) {
            Logging.logError(TRANSFER_LOG_TAG, "getDataCollection", e);
        }

        // Returned when there is no client, when the request fails and when no collection arrived.
        return  "";
    }

    @Override
    public void setDataCollection(String datacollection) throws RemoteException{
        Logging.logDebug(TRANSFER_LOG_TAG, "setDataCollection begin");
        try {
            Logging.logDebug(TRANSFER_LOG_TAG, "setDataCollection: Converting string to jsonobject: "+datacollection);
            // Malformed input throws here and is caught below, so mDataCollection keeps its
            // previous value.
            JSONObject iJson = new JSONObject(datacollection);
            Logging.logDebug(TRANSFER_LOG_TAG, "setDataCollection: jsonobject: "+iJson.toString());
            serviceWrapper.mDataCollection = new DataCollection(iJson);
            Logging.logDebug(TRANSFER_LOG_TAG, "setDataCollection: mDataCollection: "+serviceWrapper.mDataCollection.toString());
            // The stored collection is passed to OTGManager as indented JSON (indent 1) in the
            // platform default charset, but only after it has been stored.
            OTGManager.OTGDataCollectorStatus(serviceWrapper.mDataCollection.asJson().toString(1).getBytes());
        }catch (Exception e){
            Logging.logError(TRANSFER_LOG_TAG, "setDataCollection", e);
        }
        Logging.logDebug(TRANSFER_LOG_TAG, "setDataCollection end");
    }

    @Override
    public boolean isTransferRunning() throws RemoteException {
        // False when no transfer handler has been created yet.
        return serviceWrapper.transferHandler != null && serviceWrapper.transferHandler.isRunning();
    }

    @Override
    public void discover(int timeoutMillis, String receiverTag, String model, String osName,
                         String ip, String sourceServerTag) throws RemoteException {
        // Each discovered source is broadcast locally under the action named by sourceServerTag,
        // with its identity as the "result" extra.
        serviceWrapper.pairing.discover(new Identity(receiverTag, model, osName, ip, 0), receiverTag, timeoutMillis, new DiscoveryCallback(this, sourceServerTag));
    }

    @Override
    public void stopDiscovery() throws RemoteException {
        serviceWrapper.pairing.stop();
    }

    @Override
    public boolean startServer(int port, boolean usingTls) throws RemoteException {
        // Cleared on every call, even when a server is already running.
        serviceWrapper.sourceInfoRequested = false;
        // Calling this again is harmless: an existing server is kept, port and usingTls are
        // ignored, and the result is true.
        if (serviceWrapper.server == null) {
            // Version and temp-file factory are set before start so the running server uses them
            // from its first request.
            serviceWrapper.server = new Server(serviceWrapper.createConfiguration(usingTls), serviceWrapper.createLogging());
            serviceWrapper.server.setLocalVersion(new Version(serviceWrapper.localVersion));

            serviceWrapper.server.setTempFileManagerFactory(serviceWrapper.createTempFileManager());
            try {
                serviceWrapper.server.start(port, serviceWrapper.createServerCallback());
                Logging.logInfo(TRANSFER_LOG_TAG, "Starting Server...Success");
            } catch (P2PException e) {
                Logging.logError(TRANSFER_LOG_TAG, "cannot start server", e);
                // Cleared on failure so the next call tries to build and start a new server.
                serviceWrapper.server = null;
                return false;
            }
        }
        return true;
    }

    @Override
    public void stopServer() throws RemoteException {
        if (serviceWrapper.server != null) {
            Logging.logInfo(TRANSFER_LOG_TAG, "Stopping server...");
            // Stopped and then dropped, so a later startServer creates a fresh instance.
            serviceWrapper.server.stop();
            serviceWrapper.server = null;
            Logging.logInfo(TRANSFER_LOG_TAG, "Stopping server...Success");
        }
    }

    @Override
    public void prepareTransfer(String protocol, String remoteDeviceAddress, int port, boolean usingTls ) {
        Logging.logDebug(TRANSFER_LOG_TAG, "prepareTransfer");
        // Only the exact string "p2p" selects this branch; null or any other protocol goes to the
        // else branch.
        if ("p2p".equals(protocol)) {
            // An existing client is reused and its usingTls setting is not changed; versions are
            // applied only at creation, and later changes arrive through setLocalVersion and
            // setRemoteVersion.
            if (serviceWrapper.client == null) {
                serviceWrapper.client = new Client(serviceWrapper.createConfiguration(usingTls), serviceWrapper.createLogging());

                // TextUtils.isEmpty covers both null and "", so no Version is built from a missing
                // value.
                if (!TextUtils.isEmpty(serviceWrapper.localVersion)) {
                    serviceWrapper.client.setLocalVersion(new Version(serviceWrapper.localVersion));
                }

                if (!TextUtils.isEmpty(serviceWrapper.remoteVersion)) {
                    serviceWrapper.client.setRemoteVersion(new Version(serviceWrapper.remoteVersion));
                }
            }

            // The server peer is replaced on every call, even when the client is reused.
            serviceWrapper.client.setServer(new PeerInfo(this, remoteDeviceAddress, port));
            Logging.logDebug(TRANSFER_LOG_TAG, "prepareTransfer: ip=" + remoteDeviceAddress + ", getAddress()=" + serviceWrapper.client.getServer().getAddress());
        } else {
            // Dropping the client turns client-guarded calls such as auth, testPing and
            // cancelTransfer into no-ops.
            serviceWrapper.client = null;
        }
    }

    void sendResultBroadcast(String action, boolean result) {
        // The boolean travels in the "result" extra of an intent whose action is the caller's tag,
        // sent through the SDK's own broadcast manager.
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        MCTBroadcastManager.getInstance(serviceWrapper.context).sendBroadcast(intent);
    }

    @Override
    public void requestPin(int port, final String androidId, final String receiverTag ) {
        // The PIN request runs off the binder thread. Its boolean result reaches the caller only
        // through a broadcast whose action is receiverTag.
        Thread thread = new Thread(new GeneratePinRunnable(this, androidId, receiverTag));
        thread.start();
    }

    @Override
    public void resetInventory() throws RemoteException {
        // Opens its own database handle, clears it and closes it, so no handle stays open after
        // the call.
        DB db = new DB(serviceWrapper.context);
        db.clear();
        db.close();
    }

    @Override
    public boolean isMediaRetrieved() throws RemoteException {
        return serviceWrapper.mediaRetrieved;
    }

    @Override
    public int getMediaProgressPercentage() throws RemoteException {
        return serviceWrapper.mediaProgressPercentage;
    }

    @Override
    public boolean isHTTPSused() throws RemoteException {
        // Answers from a static check in BaseHandler, not from this wrapper's client or server
        // settings.
        return BaseHandler.isHttpsAvail();
    }

    /**
     * Polls getItems up to retryMax times. The inventory, an error or an unauthorized answer ends
     * the loop; not-ready sleeps retryInterval seconds and tries again. A zero or negative retryMax
     * makes no request at all. The loop checks done right after getItems, which assumes the
     * callback has run by then.
     */
    void getItemsWithRetry( final int itemsFilter, final String sourceDevice, final int page, boolean conversations, final int retryMax, final int retryInterval) {
        // A one-element array so the callback can set a flag the loop reads.
        final boolean[] done = new boolean[1];
        // For example, with retryMax 3, if the first two answers are not-ready and the third
        // returns the inventory, three requests are made and the loop ends after the third.
        for (int i = 0; i < retryMax; ++i) {
            Logging.logDebug("getInventoryLoop" , "http request for getItems ");

            // Each attempt gets a new callback, but all of them share the same done array and
            // retry interval.
            serviceWrapper.client.getItems(itemsFilter, sourceDevice, page, conversations, new InventoryCallback(this, done, retryInterval));

            if (done[0]) {
                break;
            }
        }
    }

    @Override
    public void getMedia(final int itemsFilter, final String sourceDevice, final int page, boolean conversations ) throws RemoteException {
        // Progress fields are reset before polling so isMediaRetrieved and
        // getMediaProgressPercentage describe only this request.
        serviceWrapper.standardContacts = 0;
        serviceWrapper.mediaRetrieved = false;
        serviceWrapper.mediaProgressPercentage = 0;

        // Retry count and sleep come from setContentPairingRetryCount and
        // setContentPairingRetrySleep.
        getItemsWithRetry( itemsFilter, sourceDevice, page, conversations, serviceWrapper.contentPairingRetryCount, serviceWrapper.contentPairingSleep);

    }

    @Override
    public void getItemsFromUserInventory(final String sessionid, final int contentCategory, String sourceDevice, int os, boolean handsetRestore) throws RemoteException {
        // Same polling pattern as getItemsWithRetry: not-ready answers sleep and retry, any other
        // answer stops the loop.
        final boolean[] done = new boolean[1];

        // A retry count of zero or less sends no request.
        for (int i = 0; i < serviceWrapper.contentPairingRetryCount; ++i) {
            serviceWrapper.client.getItems(sessionid, contentCategory, sourceDevice, os, handsetRestore, new FullInventoryCallback(this, done));

            if (done[0]) {
                break;
            }
        }
    }

    @Override
    public boolean getSettings(int categories) throws RemoteException {
        // Stays false unless the settings arrived before the return below; an error also leaves it
        // false.
        final boolean[] result = new boolean[1];
        // The callback writes into the one-element array that is returned on the next line.
        serviceWrapper.client.getSettings(categories, new SettingsCallback(this, result));
        return result[0];
    }

    @Override
    public void adjustRetry(int flag, int len) throws RemoteException {
        // Without a client the call is ignored, flag included.
        if (null != serviceWrapper.client) {
            serviceWrapper.client.adjustFlag = flag;

            // A len of zero or less keeps the previous adjustLength while the flag is still set;
            // for example, adjustRetry(2, 0) changes only adjustFlag.
            if (len > 0) {
                serviceWrapper.client.adjustLength = len;
            }
        }
    }

    @Override
    public void auth(int flags, String authToken) throws RemoteException {
        // Reset before the request so isAuthenticated stays false until the callback reports
        // success; it also stays false when there is no client.
        serviceWrapper.authorised = false;
        if (serviceWrapper.client != null) {
            serviceWrapper.client.auth(flags, authToken, new AuthCallback(this));
        }
    }

    @Override
    public boolean isAuthenticated() throws RemoteException {
        return serviceWrapper.authorised;
    }

    @Override
    public int getServerPort() throws RemoteException {
        // Needs a server started by startServer; after stopServer or a failed start the field is
        // null.
        return serviceWrapper.server.getListeningPort();
    }

    @Override
    public String getServerIP() throws RemoteException {
        return serviceWrapper.server.getServerAddress();
    }

    @Override
    public void testPing(int connectivityFlag, String expectedAddress) throws RemoteException {
        if (serviceWrapper.client != null) {
            // Without a client no ping is sent and nothing is reported.
            serviceWrapper.client.ping(10000, connectivityFlag, expectedAddress, new RequestCallback(this));
        }
    }

    @Override
    public void setBytesPerSecond(long bytesPerSecond) throws RemoteException {
        // Only stored here; the wrapper reads it elsewhere.
        serviceWrapper.bytesPerSecond = bytesPerSecond;
    }

    @Override
    public long getBytesPerSecond() throws RemoteException {
        return serviceWrapper.bytesPerSecond;
    }

    @Override
    public void startTransfer(String lbn, String deviceId, String sessionId, int resumeCount,
                              final boolean download, boolean apploadStatus) {
        // The storage manager is looked up under "p2p" on every call and later configured with
        // lbn.
        RemoteStorageManager remoteStorageManager = Mct.getInstance().getRemoteStorageManagers().get("p2p");

        // A handler is reused only when it is tagged "p2p" and runs in the same direction. For
        // example, if an upload handler exists and download is true, it is stopped if running and
        // then replaced. A reused handler keeps its original deviceId, sessionId and resumeCount.
        if (serviceWrapper.transferHandler == null) {
            serviceWrapper.createTransferHandler(deviceId, sessionId, resumeCount, download, remoteStorageManager);
        } else if (!"p2p".equals(serviceWrapper.transferHandler.getRemoteStorageManagerTag())
                || download != serviceWrapper.transferHandler.isDownloading()) {
            if (serviceWrapper.transferHandler.isRunning()) {
                serviceWrapper.transferHandler.stop();
            }
            serviceWrapper.createTransferHandler(deviceId, sessionId, resumeCount, download, remoteStorageManager);
        }
        // The current data collection is handed over on every call, including when the handler is
        // reused.
        if (serviceWrapper.mDataCollection != null) {
            serviceWrapper.transferHandler.setDataCollection(serviceWrapper.mDataCollection);
        }

        // If the handler is already running the call returns without reconfiguring it, so lbn and
        // apploadStatus are ignored.
        if (!serviceWrapper.transferHandler.isRunning()) {
            serviceWrapper.configureRemoteStorageManager(remoteStorageManager, lbn);
            serviceWrapper.transferHandler.transfer(apploadStatus);
        }
    }

     @Override
    public void stopTransfer() throws RemoteException {
        // The cancelled status is posted before the local handler stops, and nothing is posted
        // when no handler exists.
        if (serviceWrapper.transferHandler != null) {
            //Send server a cancelled status
            if (serviceWrapper.client != null){
                serviceWrapper.client.postGlobalStatus(new Status(Status.Statuses.cancelled), 10000, serviceWrapper.getCancelledIMessageCallback() );
            }
            serviceWrapper.transferHandler.stop();

        }
    }

    @Override
    public void cancelTransfer() throws RemoteException {
        // Only notifies the peer; unlike stopTransfer, it leaves the local transfer handler alone.
        if (serviceWrapper.client != null){
            //Send server a cancelled status

            serviceWrapper.client.postGlobalStatus(new Status(Status.Statuses.cancelled), 10000, serviceWrapper.getCancelledIMessageCallback()  );
        }
    }

    @Override
    public void pauseTransfer() throws RemoteException {
        // Pause and resume both post a status and wait up to 60000, where cancel uses 10000; the
        // outcome goes to their own callbacks.
        if (serviceWrapper.client != null){
            //Send server a paused status

            serviceWrapper.client.postGlobalStatus(new Status(Status.Statuses.paused), 60000, new PauseMessageCallback(this));
        }
    }

    @Override
    public void resumeTransfer() throws RemoteException {
        if (serviceWrapper.client != null){

            serviceWrapper.client.postGlobalStatus(new Status(Status.Statuses.resumed), 60000, new ResumeMessageCallback(this));
        }
    }

    @Override
    public void exitApp() throws RemoteException {
        // Nothing is released when no client exists.
        if (serviceWrapper.client != null){
            //Release manager resources on a background thread
            new Thread(new AppExitRunnable(this)).start();
        }
    }

    @Override
    public void userFinished() throws RemoteException {
        if (serviceWrapper.transferHandler != null) {
            // No effect when no transfer handler exists.
            serviceWrapper.transferHandler.userFinished();
        }
    }

    @Override
    public long getTransferSessionTime() throws RemoteException {
        // Needs an existing transfer handler; after resetTransferHandler or before the first
        // startTransfer the field is null.
        return serviceWrapper.transferHandler.getSessionTime();
    }

    @Override
    public void setEncryptionKey(String key) throws RemoteException {
        // Applies the key through the wrapper, whereas storeEncryptionKey below only saves it.
        serviceWrapper.setKey(key);
    }

    @Override
    public void storeEncryptionKey(String key) throws RemoteException {
        // Saved only; nothing here applies it as the active key.
        serviceWrapper.savedMainEncryptionKey = key;
    }

    @Override
    public boolean isEncryptionOn() throws RemoteException {
        return serviceWrapper.isEncrypted();
    }

    @Override
    public void setSecondaryPort(int port) throws RemoteException {
        // Stored as a decimal string; for example, 8080 becomes "8080".
        serviceWrapper.secondaryPort = port + "";
    }

    @Override
    public void setSessionID(String sessionid) throws RemoteException {
        serviceWrapper.generated_sessionid = sessionid;
        Logging.logDebug("ServiceWrapper.IServerCallback", "setSessionID(): generated_sessionid=" + serviceWrapper.generated_sessionid);
    }

    @Override
    public String getSessionID() throws RemoteException {
        return serviceWrapper.generated_sessionid;
    }

    @Override
    public String getTargetInfoJSONString() throws RemoteException {
        // Returns whatever the wrapper last stored, which may be null.
        return serviceWrapper.targetSourceinfoJson;
    }

    @Override
    public String getMySourceInfoJSONString() throws RemoteException {
        // Stays null when there is no local source info or JSON conversion fails, so callers must
        // handle null.
        String sourceinfo = null;
        SourceInfo si = serviceWrapper.getMySourceInfo();
        if(si!=null){
            try {
                Logging.logDebug(TRANSFER_LOG_TAG, "getMySourceInfoJSONString : creating json string");
                sourceinfo = si.asJson().toString(1);
                Logging.logDebug(TRANSFER_LOG_TAG, "getMySourceInfoJSONString : returning json string : " + sourceinfo );
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return sourceinfo;
    }

    @Override
    public String getSourceInfoJSONString(int contentCategories) throws RemoteException {
        Logging.logDebug(TRANSFER_LOG_TAG, "getSourceInfoJSONString");
        // Cleared first so an earlier peer's info is never returned; if the callback has not
        // filled it in, the result is "".
        serviceWrapper.sourceInfo = null;
        String sourceinfojsonString = "";

        if (null != serviceWrapper.client) {
            Logging.logDebug(TRANSFER_LOG_TAG, "getSourceInfoJSONString : retrieving from client");
            serviceWrapper.client.getSourceInfo(contentCategories, new SourceInfoCallback(this));

            Logging.logDebug(TRANSFER_LOG_TAG, "getSourceInfoJSONString : retrieval complete");

            // Runs after every request made with a client, whether or not info arrived, and before
            // the flags below are written.
            serviceWrapper.clearIOSPreferences();

            if (serviceWrapper.sourceInfo != null) {
                try {
                        Logging.logDebug(TRANSFER_LOG_TAG, "getSourceInfoJSONString : creating json string");
                        sourceinfojsonString = serviceWrapper.sourceInfo.asJson().toString(1);
                        Logging.logDebug(TRANSFER_LOG_TAG, "getSourceInfoJSONString : returning json string : " + serviceWrapper.sourceInfo.getOs() + "=ver=" + serviceWrapper.sourceInfo.getOsVersion() + sourceinfojsonString );
                        // An OS code of "i", in either case, marks the source as iOS and sets the
                        // IOS flag.
                        if (serviceWrapper.sourceInfo.getOs().equalsIgnoreCase("i")) {
                            // Mode 0 is Context.MODE_PRIVATE.
                            SharedPreferences preference = serviceWrapper.context.getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", 0);
                            SharedPreferences.Editor preferenceEditor = preference.edit();
                            if (preferenceEditor != null) {
                                preferenceEditor.putBoolean("IOS", true);
                                // Matches versions whose major number is 13 or higher; for
                                // example, "13.2" and "14.0" set the flag.
                                if (isMajorVersionAtLeast(serviceWrapper.sourceInfo.getOsVersion(), 13)) {
                                    Logging.logDebug(TRANSFER_LOG_TAG, "update shared prefs for ios13");
                                    preferenceEditor.putBoolean("IOS_13_ABOVE", true);
                                }
                                // commit writes synchronously, so the flags are stored before the
                                // JSON is returned.
                                preferenceEditor.commit();
                            }
                        }

                } catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return sourceinfojsonString;
    }

    /**
     * Reads only the leading digits. "13.2" gives end 2 and 13, so the result is true for 13;
     * "9.3" gives 9 and false; "" or "beta" gives end 0 and false; a digit run too long for int
     * throws NumberFormatException and gives false. version must not be null.
     */
    private static boolean isMajorVersionAtLeast(String version, int major) {
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        try {
            return end > 0 && Integer.parseInt(version.substring(0, end)) >= major;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void getCalls(int categories, int backupCount) throws RemoteException {
    }

    @Override
    public int getContactsCards(int category, String callbackTag) throws RemoteException {
        // -1 means unknown or failed. The cards are written to the file named by callbackTag, and
        // the returned count is current only if the callback ran before the return.
        final int[] itemsReturned = new int[] {-1};

        if (null != serviceWrapper.client) {
            // Without a client no request is made and -1 is returned.
            serviceWrapper.client.getContactsCards(category, new ContactsCardsCallback(this, callbackTag, itemsReturned));
        }

        return itemsReturned[0];
    }

    @Override
    public void setWifiSSID(String ssid) throws RemoteException {
        // The Wi-Fi SSID, Wi-Fi Direct ID, password and capabilities setters store values as
        // given, and the matching getters return them unchanged.
        serviceWrapper.wifiSSID = ssid;
    }

    @Override
    public void setWifiDirectID(String wfdid) throws RemoteException {
        serviceWrapper.wifiDirectID = wfdid;
    }

    @Override
    public String getWifiDirectID() throws RemoteException {
        return serviceWrapper.wifiDirectID;
    }

    @Override
    public void setWifiPassword(String password) throws RemoteException {
        serviceWrapper.wifiPassword = password;
    }

    @Override
    public String getWifiSSID() throws RemoteException {
        return serviceWrapper.wifiSSID;
    }

    @Override
    public String getWifiPassword() throws RemoteException {
        return serviceWrapper.wifiPassword;
    }

    @Override
    public void setWIFICapabilities(String capabilities) throws RemoteException {
        serviceWrapper.wifiCapabilities = capabilities;
    }

    @Override
    public String getWIFICapabilities() throws RemoteException {
        return serviceWrapper.wifiCapabilities;
    }

    @Override
    public void setLocalVersion(String localVersion) throws RemoteException {
        // The new version is stored for clients and servers created later and is also pushed to
        // any that already exist.
        serviceWrapper.localVersion = localVersion;
        if (serviceWrapper.client != null) {
            serviceWrapper.client.setLocalVersion(new Version(serviceWrapper.localVersion));
        }

        if (serviceWrapper.server != null) {
            serviceWrapper.server.setLocalVersion(new Version(serviceWrapper.localVersion));
        }
    }

    @Override
    public  String getLocalVersion() throws RemoteException {
        return serviceWrapper.localVersion;
    }

    @Override
    public void setRemoteVersion(String version) throws RemoteException {
        // Only the client gets the remote version; the server is not updated.
        serviceWrapper.remoteVersion = version;
        if (serviceWrapper.client != null) {
            serviceWrapper.client.setRemoteVersion(new Version(serviceWrapper.remoteVersion));
        }
    }

    @Override
    public void setRemoteVersionAndOs(String version, String os) throws RemoteException {
        // The OS is also kept on the wrapper, so a client created later can still be given it.
        serviceWrapper.remoteDeviceOS = os;
        serviceWrapper.remoteVersion = version;

        if (serviceWrapper.client != null) {
            serviceWrapper.client.setRemoteVersionAndOs(new Version(serviceWrapper.remoteVersion), os);
        }
    }

    @Override
    public void setDataCollectionEncrypted(boolean encrypted) throws RemoteException {
        // Only the flag is stored; the wrapper decides where it applies.
        serviceWrapper.encryptDataCollection = encrypted;
    }

    @Override
    public boolean isDataCollectionEncrypted() throws RemoteException {
        return serviceWrapper.encryptDataCollection;
    }

    @Override
    public void setContentPairingRetryCount(int retryCount) throws RemoteException {
        // Used as the attempt limit by getMedia and getItemsFromUserInventory; zero or less means
        // those calls send no request.
        serviceWrapper.contentPairingRetryCount = retryCount;
    }

    @Override
    public void setContentPairingRetrySleep(int retrySleep) throws RemoteException {
        // Passed as the retryInterval of getItemsWithRetry, the sleep between not-ready answers.
        serviceWrapper.contentPairingSleep = retrySleep;
    }

    @Override
    public int getContentPairingRetryCount() throws RemoteException {
        return serviceWrapper.contentPairingRetryCount;
    }

    @Override
    public int getContentPairingRetrySleep() throws RemoteException {
        return serviceWrapper.contentPairingSleep;
    }

    @Override
    public void restoreOnCancel(boolean restoreOnCancel) throws RemoteException {
        // Stores the flag and passes it on with restore id 0.
        serviceWrapper.restoreOnCancel = restoreOnCancel;
        serviceWrapper.cancelResumeRestore(restoreOnCancel, 0);
    }

    @Override
    public void resumeRestore() throws RemoteException {
        serviceWrapper.resumePrevRestore();
    }

    @Override
    public void resetTransferHandler() throws RemoteException {
        // Only clears the reference; it does not stop a running handler, and the next
        // startTransfer builds a new one.
        serviceWrapper.transferHandler = null;
    }

    @Override
    public void stopRestore(int restoreId) throws RemoteException {
        // Passes false with the given restore id and leaves the stored restoreOnCancel flag as it
        // was.
        serviceWrapper.cancelResumeRestore(false, restoreId);
    }


}
