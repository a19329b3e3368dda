/*
 * Runs one headless content-transfer session between two devices by driving a bound transfer
 * service and the SDK singleton, reporting results as numbered update broadcasts and DC events.
 * The constructor configures the SDK, binds the service on a thread and registers a command
 * receiver. Pairing over Wi-Fi from a QR payload (pairP2p) or over USB (pairOtg) then calls
 * prepareTransfer, setCategories and populateInventory. The receiving side waits for the source's
 * inventory and broadcasts it, while the sending side scans its own content; startTransfer turns
 * the selection into mTransferItems and mrestoreDetails, and transfer hands it to the service.
 * Progress broadcasts update those two structures until completion, then sendUserFinished and
 * sendBARTDoneBroadcast end the session, and shutdown removes receivers, the OTG listener and the
 * binding, with many threads sharing plain fields, the static wire statistic and the static DC
 * flags.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.RestoreDetailsImpl;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.BandWidthCalculator;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Implements MtpClient.Listener so that USB device add and remove events reach deviceAdded and
 * deviceRemoved once doOTGSubscribe has registered this instance with the OTG manager.
 */
public class HeadlessMCTHelperRoot implements MtpClient.Listener
{
    protected static final String TAG = "HeadlessMCTHelperRoot";

    /**
     * Per-item byte estimate that applyDefaultSize multiplies by the file count for contacts,
     * messages and call logs that the inventory reports with a size of zero.
     */
    protected static final long DEFAULT_STANDARD_SIZE = 1024L;

    // Private Constants
    private static final long MAX_SIZE_TRANS = 16 * 1024 * 1024; // bytes

    // Class Variables

    // Objects
    protected Log mLog;

    /**
     * Static, so it is shared by every instance: onServiceConnected replaces it with a seeded
     * calculator, testBandWidth adds samples to it, and getEtaTimeValue reads it for the ETA of
     * every temporary RestoreDetails.
     */
    protected static BandWidthCalculator mWireStatistic = new BandWidthCalculator();

    // Instance Variables
    protected TransferServiceRemoteInterface mServiceInterface = null;
    /**
     * Assigned in initMctSdk to the SDK singleton. If set-up throws before that assignment it
     * stays null, and isOTGModeActive then answers false.
     */
    protected MobileContentTransfer mMobileContentTransfer;
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

    /**
     * Non-null only after onServiceConnected has run. connectToService uses it as a guard against
     * binding twice, and disconnectFromService unbinds it and clears it.
     */
    private ServiceConnection mServiceConnection = null;
    /**
     * Handed to the SDK in initMctSdk as the router list argument of sdk.configure.
     */
    @Inject
    RoutersList mRoutersList;
    /**
     * Shared between the constructor, the connect thread and the pairing callers. It is set before
     * the connect thread starts and cleared inside onServiceConnected.
     */
    protected boolean mIsConnecting = false;

    protected Application mApp = null;
    protected Context mContext = null;
    
    /**
     * Holds the port read back from the service after startServer. It is 0 until gatherContent
     * starts a server, and the QR code and update 26 both carry this value.
     */
    private int serverPort =0;
    /**
     * Pairing key shared by prepareTransfer, setEncryptionKey and gatherContent. gatherContent
     * generates a new one only while this is null or empty, so a key set earlier wins.
     */
    private String encryptionKey = null;
    /**
     * Address that isContentRetrieved pings on each polling attempt. It is set only through
     * setSourceIpAddress on the receiving side.
     */
    private String sourceIpAddress =null;
    /**
     * Latches true once the service reports the source's media as retrieved. isContentRetrieved
     * then skips its polling loop, and the category-selection command only logs while it is still
     * false.
     */
    private boolean retrievedMedia = false;
    /**
     * Result of the last pairP2p attempt: first the QR reachability check, then in target mode
     * overwritten by whether the source returned its info.
     */
    private boolean isPaired = false;
    /**
     * Running error total from progress broadcasts. It is reset to 0 by any broadcast that reports
     * no errors.
     */
    private int consecutiveErrorsReported;
    /**
     * Once the running error total reaches this count, the progress receiver treats the link as
     * lost and stops the transfer.
     */
    private final int MAX_CONSECUTIVE_ERRORS = 10;
    /**
     * Sent to the service as the local version when it connects, and written into the QR code, so
     * both peers can compare versions.
     */
    String compatibility_version = "14.3.0.0";
    
    /**
     * Static flags shared by all instances. The constructor and sendBARTDoneBroadcast clear
     * IN_PROGRESS, sendBARTDoneBroadcast sets it while the DC upload runs, and the upload-complete
     * receiver clears it again.
     */
    protected static boolean DC_UPLOAD_IN_PROGRESS;
    /**
     * Read only by sendBARTDoneBroadcast. When it is true, finishing skips the DC upload and sends
     * transfer_complete directly.
     */
    protected static boolean DC_UPLOAD_DONE;
 
    // Supported Time Spans, for "Recency"
    protected final String[] timespanStringArr =  { "all", "last-3mo", "last-6mo", "last-1yr" };
    protected final Integer[] timespanValueArr = { -1, 90, 180, 365 };  // in days
    protected HashMap<String, Integer> timeSpanvalues = new HashMap<String, Integer>();
    
    /**
     * True on the receiving (target) side. pairP2p and pairOtg set it from the transfer mode, and
     * transfer, populateInventory and processStandardItems read it to pick the download behaviour.
     */
    protected boolean m_bDownload = false;
    protected String mToken = null;
    protected String mLcid = null;
    /**
     * Set to true when a message restore is pending, then overwritten by the user's answer from
     * the default-SMS broadcast. If it is still true when transfer_complete arrives, the messaging
     * components are disabled again.
     */
    protected boolean mbDefaultSmsApp = false;
    private static final int DEFAULT_SMS_APP_REQUEST = 53272;
    /**
     * Monitor that processStandardItems waits on and the default-SMS receiver notifies. Both sides
     * must use this same object.
     */
    protected Object mWaitForDefaultSmsApp = new Object();
    protected BroadcastReceiver mtransferCompleteReceiver = null;
    protected BroadcastReceiver mtransferCommandReceiver = null;
    
    /**
     * "show" makes startTransfer open the selection screen instead of transferring. "hide" means a
     * selection string was supplied and parsed by setCategories.
     */
    protected String mcategoryMode ="";
    protected String mcategorySelection="";
    /**
     * When this is true every category is selected and mntransferSpanAll gives the one recency
     * span. Otherwise mtransferCat decides per category.
     */
    protected boolean mbtransferAll = false;
    /**
     * Days of recency used for all categories in transfer-all mode. It is also passed to
     * getCategoryListFromInventory, so it shapes the media lists built in startTransfer and
     * sendInventoryContentsBroadcast.
     */
    protected int mntransferSpanAll = -1;
    /**
     * Maps category name to recency days for an explicit per-category selection. It is cleared and
     * rebuilt on each "hide" selection that does not contain all.sync.
     */
    protected HashMap<String, Integer> mtransferCat = new HashMap<String, Integer>();
    /**
     * Inventory returned by the sending side's populateInventory. startTransfer reads its media
     * types to size the transfer. It stays null on the target, which skips that media pass.
     */
    protected ItemCollection mitemCollection = null;


    /**
     * "target" turns on the DC upload path in sendBARTDoneBroadcast. Any other value finishes the
     * session straight away.
     */
    protected String mtransferMode ="";
    /**
     * Key into the SDK's remote storage managers. "p2p" turns on the Downloads space check, the
     * destination folder and sendUserFinished, and populateInventory overwrites it with its
     * argument.
     */
    protected String mtransferType = "";

    protected boolean mcancelTransfer = false;
    /**
     * Extra that marks the question activity's intent as a default-SMS check.
     */
    public static final String BROADCAST_SMS_DEFAULT_APP_CHECK_EXTRA = "BroadcastDefaultSmsAppCheck";
    /**
     * Boolean extra that carries the user's answer back in the BROADCAST_SMS_DEFAULT_APP_CHECK
     * broadcast. A missing extra reads as false.
     */
    public static final String BROADCAST_SMS_DEFAULT_APP_CHECK_RESULT_EXTRA = "BroadcastDefaultSmsAppCheckResult";
    /**
     * Action that the default-SMS result receiver listens for.
     */
    public static final String BROADCAST_SMS_DEFAULT_APP_CHECK = "com.minonia.mct.defaultSMSApp";
    /**
     * Extra that tells the question activity how many messages are waiting to be restored.
     */
    public static final String MESSAGES_COUNT =  "messages_count";
	/**
	 * Latched true by deviceRemoved. pairOtg checks it before and after waiting for the source and
	 * stops pairing when it is set.
	 */
	protected boolean motgDeviceRemoved = false;
	/**
	 * Guards doOTGSubscribe and doOTGUnSubscribe so that the listener is added once and removed
	 * once per subscription.
	 */
	protected boolean motgSubscribed = false;
	/**
	 * Static, so only the most recently subscribed helper is remembered across instances, and
	 * unsubscribing clears it for all of them.
	 */
	public static MtpClient.Listener mlastListener = null;

    // /////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////
    public HeadlessMCTHelperRoot(LauncherIntentService theService, Context ctx, Application app, String token, 
           String lcId, String transferType, String transferMode )
    {
          // Every field is put back to its starting state here. The static DC flag needs this
          // because it keeps its value from earlier instances.
          mIsConnecting = false;
          mApp = null;
          mContext = null;
          serverPort =0;
          encryptionKey = null;
          sourceIpAddress =null;

          retrievedMedia = false;
          isPaired = false;
          
          timeSpanvalues = new HashMap<String, Integer>();
          
          m_bDownload = false;
          mbDefaultSmsApp = false;
          mWaitForDefaultSmsApp = new Object();
          mtransferCompleteReceiver = null;
          mtransferCommandReceiver = null;
          
          mcategoryMode ="";
          mcategorySelection="";
          mbtransferAll = false;
          mntransferSpanAll = -1;
          mtransferCat = new HashMap<String, Integer>();
          
          mitemCollection = null;


          mtransferMode ="";
          mtransferType = "";
          mcancelTransfer = false;
          motgDeviceRemoved = false;
          motgSubscribed = false;
         DC_UPLOAD_IN_PROGRESS = false;

         // connectToService refuses to bind unless this is non-null, so it must be set before that
         // call below.
         m_theLauncherService = null;
         m_theLauncherService = theService;
         mContext = ctx;
         mApp = app;
         mToken = token;
         mLcid = lcId;
         mtransferType = transferType;
         mtransferMode = transferMode;
         DC_UPLOAD_IN_PROGRESS = false;

         // The log is created before initMctSdk because configuration hands it to the storage
         // manager and the SDK.
         mLog = new LogImpl();
         // Logcat output is switched on only for debuggable builds.
         mLog.logToLogCat((0 != (mApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
         // serviceResetting has already taken its field initializer value of false when this line
         // runs, so a new helper always logs false here.
         mLog.d(TAG, "service reset Command:%s", Boolean.toString(serviceResetting) );

         // Order matters here. connectToService calls through mMobileContentTransfer, which
         // initMctSdk sets. The command receiver goes last because its commands call methods that
         // need both.
         initMctSdk();
         initDefaultMessagingAppUtils();
         connectToService();
         createTransferCommandBroadcastReceiver();

         // Maps each recency keyword to its day count: all→-1, last-3mo→90, last-6mo→180,
         // last-1yr→365. The two arrays must stay the same length and in the same order.
         for (int cntr = 0; cntr < timespanStringArr.length; cntr++)
         {
            timeSpanvalues.put(timespanStringArr[cntr],timespanValueArr[cntr]);
         }
         
    }

    /**
     * 0 until gatherContent has started a server and read back its port.
     */
    public int getServerPort() { return serverPort; }
    /**
     * Lets other code ask whether sendBARTDoneBroadcast is still waiting for the DC upload to
     * finish.
     */
    public static boolean dcUploadInProgress() { return DC_UPLOAD_IN_PROGRESS; }
    /**
     * Set by resetCommand and cleared at the end of shutdown. Polling and pairing code reads it
     * through isResetting to abort early.
     */
    private boolean serviceResetting = false;
    
    public void setResetCommand(boolean resetting) { serviceResetting = resetting; }
    private boolean isResetting() { return serviceResetting; }

    /**
     * Read from a boolean resource, so the answer follows the resource qualifiers of the running
     * configuration.
     */
    public boolean isTablet()
    {
      return mApp.getResources().getBoolean(R.bool.tablet_ui);
    }

    /**
     * Builds the category names that the SDK is told to exclude. The list is fixed at configure
     * time in initMctSdk.
     */
    private List<String> getListOfExcludedContent()
    {
      List<String> mExcludelist = new ArrayList<String>(5);
      if (isTablet())
      {
         mExcludelist.add("calllogs.sync");
         mExcludelist.add("sms.sync");
         mExcludelist.add("mms.sync");
         mExcludelist.add("mms.sync.attachments");
         mExcludelist.add("messages.sync");
      }

      // This branch only runs when the list is empty, so non-tablets exclude nothing and tablets
      // exclude call logs and messages.
      if (mExcludelist.size() <= 0)
      {
          mExcludelist = new ArrayList<String>();
      }
      return mExcludelist;
  }


        /**
         * Registers one remote storage manager under the key "p2p", which transfer later looks up
         * through mtransferType, and configures the SDK singleton from resource flags. Any
         * exception is only logged, and later SDK calls run against whatever state configuration
         * reached.
         */
        private void initMctSdk()
        {
                try
                {
                        PeerToPeerRemoteStorageManager remoteStorage = new PeerToPeerRemoteStorageManager(mLog);
                        Map<String, RemoteStorageManager> remoteStorageManagers = new HashMap<String, RemoteStorageManager>();
                        remoteStorageManagers.put("p2p", remoteStorage);
                        final Mct sdk = Mct.getInstance();
                        mMobileContentTransfer = sdk;
						
						// Both feature switches come from resources, so they can differ between
						// builds of the app.
						boolean isOtgFeatureEnabled = mApp.getResources().getBoolean(R.bool.otg_feature_enable);
						boolean nearbyMsgEnable = mApp.getResources().getBoolean(R.bool.nearby_msg_feature_enable);
                                                
                                                // The standalone app offers P2P only when OTG is
                                                // enabled. Embedded builds always offer it.
                                                boolean isP2pFeatureSupportedForSSO = isOtgFeatureEnabled;                                                
                                                if(!MctUtils.isStandaloneApp(mContext)){
                                                    isP2pFeatureSupportedForSSO = true;
                                                }
						
                        // The excluded-content list is computed here, at configure time, so it
                        // reflects the tablet resource as it was when the helper was built.
                        sdk.configure(mContext, mLog, remoteStorageManagers, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                        		      mApp.getResources().getString(R.string.mct_blacklist_entensions), mRoutersList,
                                      mApp.getResources().getBoolean(R.bool.mct_enable_aggregated_contacts),
                                      mApp.getResources().getBoolean(R.bool.mct_enable_support_legacy_contacts_extraction),
                                      mApp.getResources().getBoolean(R.bool.mct_is_app_shortcut_enabled),
									  isP2pFeatureSupportedForSSO,nearbyMsgEnable,getListOfExcludedContent());
                } catch(Exception e)
                {
                        mLog.d(TAG, "Exception from SDK initialization", e.toString());
                }
        }

        /**
         * Starts an asynchronous bind. Results arrive in onServiceConnected, which publishes the
         * connection both to this instance and to the launcher service through its static setters.
         */
        private void connectToService()
        {
                // This guard lets only one connection attempt be in flight. A second call while
                // connecting or connected does nothing.
                if (m_theLauncherService != null &&
                        mServiceConnection == null && !mIsConnecting)
                {
                        mIsConnecting = true;
                        // Connecting runs on its own thread. mIsConnecting stays true until
                        // onServiceConnected runs, and pairP2p/pairOtg poll that flag in 100 ms
                        // steps before they use mServiceInterface.
                        new Thread(new Runnable() {

                                @Override
                                public void run() {

                                        mMobileContentTransfer.connectToService(mContext, new MobileContentTransfer.ServiceConnectionListener() {

                                                @Override
                                                public void onServiceConnected(ServiceConnection serviceConnection,
                                                                TransferServiceRemoteInterface serviceInterface) {
                                                        // The fields are set before the static setters and
                                                        // the ready broadcast, so anything reacting to that
                                                        // broadcast already sees a usable interface.
                                                        HeadlessMCTHelperRoot.this.mServiceConnection = serviceConnection;
                                                        HeadlessMCTHelperRoot.this.mServiceInterface = serviceInterface;
                            LauncherIntentService.set_mMobileContentTransfer(mMobileContentTransfer);
                            LauncherIntentService.set_mServiceConnection(mServiceConnection);
                            LauncherIntentService.set_mServiceInterface(mServiceInterface);

							                              // The flag is cleared before the ready broadcast and
							                              // the version/session setup. Waiters in
							                              // pairP2p/pairOtg can therefore continue while
							                              // setLocalVersion and generateSessionInformation are
							                              // still running.
							                              mIsConnecting = false;
                                                        // Tells listeners that the transfer service is ready
                                                        // to take commands.
                                                        Intent connectionEstablished = new Intent("com.minonia.mct.android.ui.transfer_service_ready");
                                                        MCTBroadcastManager.getInstance(mContext).sendBroadcast(connectionEstablished);
                                                        
                                                        try
                                                        {
                                                          // set local application version, to be checked with remote.
                                                          mServiceInterface.setLocalVersion( compatibility_version );
                                                          mLog.d(TAG,"Compatibility version is set to %s",
                                                             compatibility_version);
                                                          try {
															   // generate a unique session id
                                                            generateSessionInformation();
															
                                                            // The source info is fetched here only to log it.
                                                            String info = mServiceInterface.getMySourceInfoJSONString();
                                                            mLog.d(TAG,"(MYSOURCEINFO)  SourceInfo: %s", info);
                                                          } catch (RemoteException e)
                                                          {
                                                              e.printStackTrace();
                                                          }
                                                          

                                                          // A fresh calculator replaces the static one on
                                                          // every service connection, so earlier samples never
                                                          // carry over into a new session.
                                                          mWireStatistic = new BandWidthCalculator();
                                                          if (mServiceInterface != null)
                                                          {
                                                            // The seed sample pairs a fixed time argument of
                                                            // 1200 with the measured or floored rate, so the
                                                            // statistic can give ETAs before testBandWidth runs.
                                                            long profranReal = 1200L;
                                                            long profranStandard = 1193046L;  // minimum bytes per second assumed for the wire
                                                            long bytespsec = mServiceInterface.getBytesPerSecond();
                                                            mLog.d(TAG,"onServiceConnected(): real WireStat(time=%d, size=%d)", profranReal, bytespsec );

                                                            // The rate the service reports is raised to this
                                                            // floor and never lowered. Any rate below 1193046
                                                            // bytes/s is replaced by 1193046 before it is
                                                            // recorded, so ETAs assume at least that throughput.
                                                            if (bytespsec < profranStandard)
                                                            {
                                                              mLog.d(TAG,"....too slow; use WireStat(time=%d, size=%d)", profranReal, profranStandard );
                                                              bytespsec = profranStandard;
                                                            }

                                                            mWireStatistic.add( profranReal, bytespsec  );
                                                          }
                                                        }
                                                        catch (Exception e)
                                                        {
                                                        }
                                                }
                                        });
                                }
                        }).start();
                }
        }

        /**
         * Unbinds only when a connection exists. The finally block clears both references even
         * when unbind throws, so a later connectToService can bind again.
         */
        private void disconnectFromService()
        {
                if (mServiceConnection != null)
                {
                        try {
                                mContext.unbindService(mServiceConnection);
                        } catch (Exception e) {
                        } finally
                        {
                                mServiceConnection = null;
                                mServiceInterface = null;
                        }
                }
        }

    // /////////////////////////////////////////////////////////
    // Implementation
    // /////////////////////////////////////////////////////////

    
    //Executed in the sending side when the target device is connected
    protected void prepareTransfer(String transferType, String transferMode, int serverPort, String encryptionKey, String targetVersion )
    {
       // Any exception from these remote calls is reported as DC error 202 and logged, and the
       // caller is not told. An empty targetVersion leaves the remote version as it was.
       try
       {
           if ( mServiceInterface != null)
           {
             // remember the target application version.
             if (!TextUtils.isEmpty(targetVersion))
             {
                mServiceInterface.setRemoteVersion( targetVersion);
             }                 
             
             // prepareTransfer reaches the service only when it is connected, but the key is
             // stored locally either way, so gatherContent can reuse it later.
             mServiceInterface.prepareTransfer(transferType, transferMode, serverPort, true);
           }

             this.encryptionKey = encryptionKey;
             if (encryptionKey != null && encryptionKey.length() > 0 &&
                 mServiceInterface != null)
             {
                mServiceInterface.setEncryptionKey(encryptionKey);
             }
       } catch(Exception e)
       {
          broadcastDCEvent(LauncherIntentService.DC_EVENT_ERROR, 202);
          mLog.e(TAG, "ERROR, prepareTransfer()", e);
          e.printStackTrace();
       }
    }

    /**
     * Same key handling as the end of prepareTransfer, without any transfer set-up. Failures are
     * only logged.
     */
    protected void setEncryptionKey(String encryptionKey)
    {
    	try
        {
        	this.encryptionKey = encryptionKey;
            if (encryptionKey != null && encryptionKey.length() > 0 &&
                mServiceInterface != null)
            {
            	mServiceInterface.setEncryptionKey(encryptionKey);
            }
        } catch(Exception e)
        {
           mLog.e(TAG, "ERROR, setEncryptionKey()", e);
        }
    }

        //Executed in the receiving side as soon as the connection is established
        protected void setSourceIpAddress(String sourceIpAddress)
        {
            this.sourceIpAddress = sourceIpAddress;
        }

    //Executed in the sending side when the cloud credentials are submitted
    protected void startCloudTransfer (final int isPartialTransfer)
    {
        // Registers the progress receiver and hands off to transfer. If either throws, update 14
        // is sent and the session is finished through sendBARTDoneBroadcast.
        try
        {
           // setupProgressReceiver ignores its filter once a receiver exists, so building the
           // filter again inside transfer has no further effect.
           IntentFilter intentFilter = new IntentFilter();
           intentFilter.addAction("com.minonia.p2p.TRANSFER_PROGRESS");
           setupProgressReceiver(intentFilter);

            transfer(isPartialTransfer);
        } catch (Exception e)
        {
            mLog.d(TAG, "startCloudTransfer sendBARTDoneBroadcast " + e.getMessage());
            MctUpdateBroadcast.broadcastUpdate(mContext, 14);
            sendBARTDoneBroadcast();
        }
    }

    /**
     * The space check, the started DC event and the service's startTransfer all run on a new
     * thread, so this returns at once. Errors on that thread are only logged.
     */
    protected void transfer(final int isPartialTransfer)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.minonia.p2p.TRANSFER_PROGRESS");
        setupProgressReceiver(intentFilter);
        
    	// Looked up by mtransferType in the managers registered by initMctSdk. Its value is only
    	// logged, on the sending side.
    	final RemoteStorageManager storageManager =
    			Mct.getInstance().getRemoteStorageManagers().get(mtransferType);
        
               new Thread (new Runnable() {

                       @Override
                       public void run() {
                                
                           try {
                             
                                if ( m_bDownload == false)
                                {
                                    mLog.d(TAG,storageManager.toString());
                                }
                                try {
                                    File restoreDir = null;
                                    // Only p2p gets a restore directory, so only p2p gets a real
                                    // free-space figure and update 28.
                                    if (mtransferType.contentEquals("p2p")) {
                                        mLog.i(TAG, "transfer mode is p2p");
                                        restoreDir = Environment.getExternalStoragePublicDirectory
                                                (Environment.DIRECTORY_DOWNLOADS);
                                        MctUpdateBroadcast.broadcastUpdate(mContext, 28);
                                    }



                                    Long ntransferSize = 0L;
                                    Long freeSpace = 0L;
                                    int nTotalFiles = 0;
                                    // mTransferItems holds what startTransfer/processStandardItems
                                    // chose. Its sizes and file counts are summed here for the
                                    // space check and the DC event.
                                    for (Map.Entry<String, TransferItems> entry_cat : mTransferItems.entrySet()) {
                                        TransferItems titem = entry_cat.getValue();
                                        ntransferSize = ntransferSize + titem.getSize();
                                        nTotalFiles = (int) (nTotalFiles + titem.getFiles());
                                    }

                                    if (restoreDir != null)
                                      freeSpace = getAvailableSpace(restoreDir);
                                    // Example: 5,000,000 bytes free and 4,999,500 bytes selected
                                    // leaves 500, which is at most 1024, so update 30 is sent and
                                    // the transfer never starts.
                                    long remainingSpace = freeSpace - ntransferSize;


                                    mLog.i(TAG, "Available Space: " + freeSpace);
                                    mLog.i(TAG, "Total Selected Items Size: " + ntransferSize);

                                    // On the receiving side, the transfer is refused unless more
                                    // than 1024 bytes would remain free. If restoreDir is null
                                    // (non-p2p), freeSpace stays 0 and any positive selection is refused.
                                    if (m_bDownload && remainingSpace <= 1024 ) {
                                        MctUpdateBroadcast.broadcastUpdate(mContext, 30, String.valueOf(ntransferSize));
                                        return;
                                    }
                                    // Sent for both sides once the space check passes. It carries
                                    // the partial flag and the totals summed above.
                                    Intent transferStart = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                                    transferStart.putExtra("LAUNCHER_DC_EVENT_ID", LauncherIntentService.DC_EVENT_TRANSFER_STARTED);
                                    transferStart.putExtra("partial_transfer", isPartialTransfer);
                                    transferStart.putExtra("selected_bytes", ntransferSize);
                                    transferStart.putExtra("selected_items", nTotalFiles);

                                    MCTBroadcastManager.getInstance(mContext).sendBroadcast (transferStart);

                                    File dir = getDestination();
                                    if (dir != null) {
                                        // Progress then arrives as TRANSFER_PROGRESS broadcasts
                                        // handled by the receiver from setupProgressReceiver. The
                                        // cancel action and the 5 * 1024 argument go to the
                                        // service as given, and m_bDownload tells it which
                                        // direction to run.
                                        mServiceInterface.startTransfer(
                                                dir.getAbsolutePath(),
                                                "com.minonia.p2p.TRANSFER_PROGRESS",
                                                "com.minonia.p2p.CANCEL_RESTORE", 5 * 1024,
                                                m_bDownload, false);
                                    }
                                    if (mTransferItems != null) {
                                        mLog.i(TAG, "mTransferItems: " + mTransferItems.size());
                                        // An empty selection completes the session right away,
                                        // after a 100 ms delay, instead of waiting for progress
                                        // broadcasts.
                                        if (mTransferItems.size() < 1) {
                                            sendUserFinished(100);
                                            MctUpdateBroadcast.broadcastUpdate(mContext, 21);
                                        }
                                    }
                                }catch (RemoteException remoteException) {
                                    mLog.w(TAG, "Could not start transfer",
                                            remoteException);
                                }
                                
                           } catch (Exception e)
                           {
                                mLog.w(TAG, "Could not create repository", e);
                           }
                       }
               }).start();

    }

    /**
     * Used by transfer for the receiving side's space check. It reports bytes available to the app
     * on the volume that holds the file.
     */
    private long getAvailableSpace(File file)
    {
        long free_space = 0;
        StatFs stats = null;
        boolean statFSFailed = false;
        if (file != null)
        {
            try
            {
                stats = new StatFs(file.getAbsolutePath());
            }
            catch (Exception e)
            {
                android.util.Log.e(TAG,"Exception in getAvailableSpace() while doing StatFs.");
                e.printStackTrace();
                statFSFailed = true;
            }
        }

        try
        {
            // retry once if the first StatFs attempt failed
            if (statFSFailed)
            {
                if (file != null)
                {
                    stats = new StatFs(file.getAbsolutePath());
                }
            }
            if (stats != null)
            {
              // Before API 18 only the int getters exist. They are cast to long before multiplying
              // so that large volumes do not overflow int.
              if (Build.VERSION.SDK_INT >= 18)
              {
                free_space = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
              }
              else
              {
                free_space = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
              }
            }
        }
        catch (Exception e)
        {
            mLog.e(TAG, "Exception in getAvailableSpace().");
            e.printStackTrace();
        }

        // Returns 0 for a null file or a StatFs failure. Callers then treat the destination as
        // full.
        return free_space;
    }
    /**
     * Set by partial_transfer and consumed by whichever inventory path finishes next. That path
     * clears it and calls startTransfer with partial flag 1.
     */
    boolean mbPartialTranferstarted = false;
    /**
     * Applies a partial selection and either starts the transfer now or leaves it pending until
     * the inventory arrives. All the work runs on a new thread.
     */
    protected void partial_transfer (String catselection) {

        mLog.d(TAG,"partial transfer: %s", catselection );
        mbPartialTranferstarted = true;

        final boolean[] bpartial_transfer = new boolean[1];
        bpartial_transfer[0] = false;


        final String selection = catselection;
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    String destination = null;
                    // A destination is computed only for p2p. Other types pass a null destination
                    // to the service.
                    if (mtransferType.contentEquals("p2p")) {
                        mLog.i(TAG, "transfer mode is p2p");
                        destination = getDestination().getAbsolutePath();
                    }

                    // Only entries marked ":1" are kept, rewritten with the "all" timespan. For
                    // example, "photos.sync:1;videos.sync:0" becomes "photos.sync:all;".
                    final String[] array_tmp = selection.split(";");
                    String selection_local="";
                    for (final String stData : array_tmp) {
                        if (true == stData.contains(":1")) {
                            selection_local = selection_local + stData.replace(":1",":all");
                            selection_local = selection_local + ";";

                        }
                    }
                    // "hide" mode with the rewritten string replaces mtransferCat, so only the
                    // ":1" categories stay selected, each with no recency limit.
                    setCategories("hide", selection_local);
                    mLog.d(TAG,"partial transfer cat:%s", selection_local);

                    mLog.i(TAG,"Partial Transfer - 1");
                    if (mServiceInterface != null) {
                        // The original selection string is sent to the service, not the rewritten
                        // one.
                        mServiceInterface.getItemsFromUserInventory(selection, 40000, destination, 100000,true);
                    }

                    mLog.d(TAG,"Partial Transfer - 2");

                    // This local shadows the field of the same name, so the field's latch is not
                    // updated here.
                    boolean retrievedMedia = false;
                    if (mServiceInterface != null) {
                        retrievedMedia = mServiceInterface
                                .isMediaRetrieved();
                    }
                    // If media is already here the transfer starts now. Otherwise
                    // mbPartialTranferstarted stays set, and populateInventory or
                    // retrieveOTGContent starts the transfer when the inventory arrives.
                    if (retrievedMedia) {
                        mLog.d(TAG,"Media retrieved starting transfer");

                        // Partial flag 1 flows through startTransfer and startCloudTransfer into
                        // the partial_transfer extra of the DC event sent in transfer.
                        startTransfer(1);
                    } else {
                        mLog.d(TAG,"Media not retrieved will start partial transfer once inventory arrives");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mLog.e(TAG,"Remote Exception - getItemsFromUserInventory()" , e.toString());
                }
                catch (Exception e) {
                    mLog.e(TAG,"ERROR: getItemsFromUserInventory():", e.toString());
                }
            }
        }).start();
    }


    /**
     * Transfer-all overrides the per-category map. Otherwise only categories named in the last
     * "hide" selection are transferred.
     */
    protected boolean isTransferRequired(String category)
    {
       boolean btransfer = false;
       if (mbtransferAll == true)
       {
           btransfer = true;
       }
       else
         if (mtransferCat.get(category) != null)
           btransfer = true;

        return btransfer;
    }
    /**
     * Parses a selection of ";"-separated name:timespan entries into either the transfer-all flags
     * or mtransferCat. A null mode changes nothing, and a null selection keeps the previous
     * selection while still storing the mode.
     */
    protected void setCategories(String mode,
                                 String selection)
    {
        String[] arrSelections = null;
        mLog.i(TAG, "setCategories()");
        if (mode != null)
        {
          mcategoryMode = mode;  // Show Selection, or Hide Selection.
        }
        // Only "hide" mode parses the selection. In "show" mode just the mode is stored, and
        // startTransfer then shows the selection screen.
        if(mode != null &&
           selection != null &&
           true == mode.contentEquals("hide") )
        {
            // Stored as given. mcategorySelection is read only within this method.
            mcategorySelection = selection;
            // A plain "all.sync" selects everything with timespan -1, meaning no recency limit.
            if (mcategorySelection.contentEquals("all.sync:all") ||
                mcategorySelection.contentEquals("all.sync"))
            {
                 mbtransferAll = true;
                 mntransferSpanAll = -1;
            }
            else
            {

                 // Any selection that contains all.sync, even mixed with other entries, switches
                 // to transfer-all and leaves mtransferCat as it was.
                 if (mcategorySelection.contains("all.sync"))
                 {
                     mbtransferAll = true;
                     //Sets the number of days, based on current date/time.
                     int nLastColc = mcategorySelection.lastIndexOf(":");
                     // A timespan missing from timeSpanvalues falls back to -1 (all time).
                     // For example, "all.sync:last-6mo" gives 180 days.
                     if (nLastColc > 1)
                     {
                          String sTimeSpan = mcategorySelection.substring(nLastColc + 1);
                          Integer nSpan = timeSpanvalues.get(sTimeSpan.trim());
                          mntransferSpanAll = (nSpan != null) ? nSpan.intValue() : -1;
                     }
                 }
                 else
                 {
                      // A per-category selection replaces the previous map completely. Each entry
                      // needs a ':' after index 1 to be accepted.
                      mbtransferAll = false;
                      mtransferCat.clear();

                      arrSelections = mcategorySelection.split(";");
                      // Example: "contacts.sync:last-3mo;photos.sync:all" gives contacts.sync→90
                      // and photos.sync→-1. An entry with no colon is logged and skipped.
                      for (int i=0; i < arrSelections.length; i++)
                      {
                          String csel = arrSelections[i];
                          int nlastcoln = csel.lastIndexOf(":");
                          if (nlastcoln > 1)
                          {
                              String sTimespan = csel.substring(nlastcoln + 1);
                              // An unknown timespan still selects the category, but with -1 (all
                              // time) instead of dropping it.
                              if (timeSpanvalues.get(sTimespan.trim()) != null)
                              {
                                  // The key is everything before the last colon, so a name may
                                  // itself contain colons.
                                  mtransferCat.put(csel.substring(0,nlastcoln), timeSpanvalues.get(sTimespan.trim()).intValue());
                                  mLog.d(TAG,"Added transfer cat:" + csel);
                              }
                              else
                              {
                                 mLog.d(TAG,"Invalid timespan:" + csel);
                                  mtransferCat.put(csel.substring(0,nlastcoln), -1);
                              }
                          }
                          else
                          {
                              mLog.d(TAG, "Invalid Category:" + csel);
                          }
                       }
                }
            }
        }
    }

    /**
     * Returns days of recency: -1 for all, or 90/180/365. Transfer-all uses one span for every
     * category.
     */
    protected int getTimespan(String category)
    {
        // Unselected categories also get -1, so callers must pair this with isTransferRequired to
        // tell "all time" from "not selected".
        int ntimespan = -1;
        if (mbtransferAll == true)
        {
            ntimespan = mntransferSpanAll;
        }
        else
        {
          if (mtransferCat.get(category) != null)
          {
             ntimespan = mtransferCat.get(category).intValue();
          }
        }
        return ntimespan;
    }

    /**
     * Blocks its caller for as long as it polls. pairP2p reaches it on a worker thread through
     * populateInventory.
     */
    private boolean isContentRetrieved()
    {
            boolean bContinueTransfer = false;
            long startTime = System.currentTimeMillis();

                // Polls for the source's inventory up to 100 times with a 10-second sleep after
                // each miss, so about 1000 seconds at most. The loop ends early on reset or once
                // media is retrieved.
                for (int attempts=0;
                        !isResetting() && !retrievedMedia &&
                        attempts < 100;
                        attempts++)
                {

						// The gateway is read again on every attempt, so a network change during
						// the wait is followed.
						String gateway = getGateway();



                        // Pings the gateway and then the source. The replies are only logged, and
                        // the loop's outcome never depends on them.
                        String answer = executeCmd("ping -c 1 "+ gateway, false);
                        answer = answer.trim().replaceAll("[\r\n]", "");  // remove trailing line breaks
                        mLog.e(TAG, "GATEWAY PING (TARGET)", answer);
                        
                        answer = executeCmd("ping -c 1 "+ sourceIpAddress, false);
                        answer = answer.trim().replaceAll("[\r\n]", "");  // remove trailing line breaks
                        mLog.e(TAG, "HOST PING (TARGET)", answer);

                        try {
                            mLog.d(TAG, "mServiceInterface.getMedia(), attempt: %d", attempts);

                            // Reset state and the interface are checked again before each remote
                            // call, because resetCommand or shutdown can change them from another
                            // thread while this loop sleeps.
                            if (!isResetting() && mServiceInterface != null)
                            {
                                mLog.d(TAG,"have mServiceInterface:  localVer=%s", mServiceInterface.getLocalVersion() );
                                // Asks the service to fetch the source's media list with fixed
                                // numeric arguments, then reads the outcome back with
                                // isMediaRetrieved.
                                mServiceInterface.getMedia(40000, null,100000,true);

                                if (!isResetting() && mServiceInterface != null)
                                {
                                  retrievedMedia = mServiceInterface.isMediaRetrieved();
                                }
                            }

                            mLog.d(TAG, "mServiceInterface.getMedia(), retrieved: %b, t: %d", retrievedMedia, System.currentTimeMillis() - startTime);

                        } catch (RemoteException e) {
                            mLog.e(TAG, "ERROR: isContentRetrieved()", e);
                        }

                //if a reset command arrives, short-circuit and return failure.
                if (isResetting())
                {
                    return false;
                }
                        
                        if (!retrievedMedia)
                        {
                            try {
								int msWaiting = 10000;
								mLog.d(TAG,"mServiceInterface.getMedia(), sleep(): %d", msWaiting );
                                Thread.sleep(msWaiting);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                }
                
                
                // retrievedMedia is a field, so once it is true, later calls skip the loop and
                // return true straight away.
                bContinueTransfer = retrievedMedia;
                return bContinueTransfer;
    }
    /**
     * Starts OTG retrieval on a background thread and returns at once. The return value reflects
     * only whether OTG mode is active, not whether any content arrived.
     */
    private boolean retrieveOTGContent()
    {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Taken from the same resource that set the SDK's shortcut option in initMctSdk.
                final boolean isTailoredAppEnabled = mApp.getResources().getBoolean(R.bool.mct_is_app_shortcut_enabled);
                
                boolean localRetrievedMedia = false;
                long startTime = System.currentTimeMillis();

                try {
                    mLog.d(TAG, "mMobileContentTransfer.getOTGMedia()");
                    if (mMobileContentTransfer != null)
                    {
                        mMobileContentTransfer.getOTGMedia(isTailoredAppEnabled);
                        // The result of waitForOTGMediaRetrieved decides between the inventory
                        // broadcast and update 17.
                        localRetrievedMedia = mMobileContentTransfer.waitForOTGMediaRetrieved();
                    if(true == localRetrievedMedia )
                    {
						sendInventoryContentsBroadcast();
				
						// The bandwidth test and any pending partial start run on their own
						// thread, so the retrieval thread can log its timing and end. Unlike the
						// Wi-Fi path, only the span is reset here, and mbtransferAll keeps its
						// value.
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								mLog.d(TAG,"calling testBandwidth");
								int[] profranSizes2 = new int[1];
								profranSizes2[0] = 1024*1024*2;  // two megabytes
								testBandWidth(profranSizes2);
								mntransferSpanAll = -1;
								
								//if req user started a partial transfer earlier, kick it off
								if (mbPartialTranferstarted) {
                                    mbPartialTranferstarted = false;
                                    mLog.d(TAG,"Inventory arrived, starting partial transfer");
                                    startTransfer(1);
                                }
							}
						}).start();
						}
                        else
                        {
                            MctUpdateBroadcast.broadcastUpdate(mContext, 17);
                        }
                    
				}
				mLog.d(TAG, "mServiceInterface.getMedia(), retrieved: %b, t: %d", localRetrievedMedia, System.currentTimeMillis() - startTime);
				} catch (Exception e) {
					 mLog.e(TAG, "ERROR: isOTGContentRetrieved()", e);
				}
			}
        }).start();

        if (true == isOTGModeActive()){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Entry point after pairing. The target side waits for the source's inventory, and the sending
     * side scans its own content. mtransferType is set first, so every later p2p check uses this
     * argument.
     */
    protected void populateInventory(String transfermode)
    {
        mtransferType = transfermode;
        boolean bContinueTransfer = false;

        // prepareDB runs for both sides before any inventory work.
        mMobileContentTransfer.prepareDB(mtransferType);

        // A p2p target downloading over OTG or Wi-Fi waits for the source's inventory. Every other
        // case scans this device's own inventory and starts sending.
        if (mtransferType.contentEquals("p2p") && m_bDownload == true)
        {
        	// The OTG path returns straight away. Its background thread does the inventory
        	// broadcast, the bandwidth test and the pending partial start.
        	if(true == isOTGModeActive())
        	{
        		retrieveOTGContent();
        		return;
        	}
        	else
        	{
				bContinueTransfer = isContentRetrieved();

				mLog.d(TAG, "bContinueTransfer = %s", String.valueOf(bContinueTransfer) );

				if (!bContinueTransfer)
				{
					//no need to set this dc error, will be set already on service exit
					if( isResetting() )
					{
						return;
					}
					else
					{
						isOTGModeActive();
						broadcastDCEvent(LauncherIntentService.DC_EVENT_ERROR, 202);
						MctUpdateBroadcast.broadcastUpdate(mContext, 17);
					}
				}
				else
				{
                    if (mbPartialTranferstarted) {
                        mbPartialTranferstarted = false;
                        mLog.d(TAG,"Inventory arrived, starting partial transfer");
                        startTransfer(1);
                    }
				}
        	}
        }
        else
        {
           // Sending side, and any non-target case: scans local content with createProgress
           // reporting, then startTransfer(0) sends what was selected.
           mitemCollection = mMobileContentTransfer.populateInventory("p2p", createProgress());
           if(mitemCollection == null)
           {
               MctUpdateBroadcast.broadcastUpdate(mContext, 21, "No contents on device for this user");
           }
           else
           {
               startTransfer(0);
           }
           // The source side never runs the inventory broadcast or the bandwidth test below.
           bContinueTransfer = false;
        }

        if(bContinueTransfer)
        {
            sendInventoryContentsBroadcast();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                        int[] profranSizes1 = new int[1];
                        profranSizes1[0] = 1024*1024*2;  // two megabytes
                        testBandWidth(profranSizes1);

                        // After a successful retrieval the target selects everything until a
                        // category-selection command narrows it.
                        mbtransferAll = true;
                        mntransferSpanAll = -1;
                    }
            }).start();
        }
    }

    /**
     * Returns the command's stdout, one line per "\n". Any failure returns "". When sudo is true
     * the command is run through "su -c".
     */
    public static String executeCmd(final String cmd, final boolean sudo) {
        try {
            Process p;
            if(!sudo)
                p= Runtime.getRuntime().exec(cmd);
            else
            {
                // Passing an array keeps cmd as one argument to "su -c" instead of splitting it on
                // spaces.
                p= Runtime.getRuntime().exec(new String[]{"su","-c",cmd});
            }
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
    
            String line = "";
            StringBuilder sb = new StringBuilder(line);
            // Only stdout is read, and the loop ends when the process closes it.
            while ((line = reader.readLine())!= null)
            {
                sb.append(line).append("\n");
            }
            line = sb.toString();
    
            p.destroy();
            return line;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return "";
    }
    
    public String intToIp(int i) {

        // DhcpInfo stores the address with its first octet in the low byte. For example,
        // 0x0101A8C0 becomes 192.168.1.1.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + ((i >> 24) & 0xFF);
    }
    
    /**
     * Returns the Wi-Fi DHCP gateway as dotted text, or an empty string when the Wi-Fi service is
     * unavailable.
     */
    public String getGateway()
	{
		String gateway = "";
		WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (null != mWifiManager)
		{
	        DhcpInfo dhcp = mWifiManager.getDhcpInfo();
	        gateway = intToIp(dhcp.gateway);
		}
		return gateway;
	}
    /**
     * Atomic, so two callers on different threads cannot both start a scan.
     */
    private AtomicBoolean bGatheringContent = new AtomicBoolean(false);
    private long contentScanningStartTime;
    /**
     * Sending-side set-up: restarts the transfer server, publishes its port and a QR code,
     * prepares the service, then scans local content in an AsyncTask.
     */
    protected void gatherContent(String transferType, String transferMode, boolean bStart_server)
    {
        mLog.d(TAG, "TIME TO gatherContent(): transferType=%s, transferMode=%s", transferType, transferMode);

      // compareAndSet makes gatherContent non-reentrant. A second caller returns at once while a
      // scan is running, and onPostExecute clears the flag once the scan finishes.
      if (!bGatheringContent.compareAndSet(false, true))
      {
        mLog.d(TAG, "CONTENT-SCAN: already gathering - wait for completion! (%b)", bGatheringContent.get());
        return;
      }
        // This return and the early returns below happen before the scan task is created, so
        // each of them clears the gathering flag first.
        if (mServiceInterface == null)
        {
        	mLog.d(TAG, "Service is not connected");
        	bGatheringContent.set(false);
        	return;
        }
            mLog.d(TAG, "PREPARE TO START THE SERVER");
            try
            {
                // Any running server is stopped before a new one starts, so the port broadcast and
                // the QR code always describe the current server.
                mServiceInterface.stopServer();
                if (bStart_server)
                {
                    int port = 0;
                    // Port 0 is passed, and the port actually used is read back with
                    // getServerPort() afterwards.
                    if (!mServiceInterface.startServer(port, false)){
                    mLog.e(TAG, "Unable to start Server!!!!");
                    bGatheringContent.set(false);
                    return;
                }

                mLog.e(TAG, "LOOKUP THE PORT");
                serverPort = mServiceInterface.getServerPort();
                // Update 26 carries the port as text for the UI.
                MctUpdateBroadcast.broadcastUpdate(mContext, 26, "" + serverPort);
                // An existing key from prepareTransfer/setEncryptionKey is kept, and a random key
                // is generated only when none is set. The same key then goes into both the QR code
                // and the service.
                if (encryptionKey == null || encryptionKey.length() <=0 )
                    encryptionKey = generateEncryptionKey();
                // Builds the QR code and sends its broadcasts on a separate thread. It reads the
                // port and key fields that were set just above.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        QRCode qrcode = new QRCode(QRCode.Os.android, "", serverPort, "", "", encryptionKey, compatibility_version);
                        MctUpdateBroadcast.broadcastUpdate( mContext, 35, qrcode.toString());
                        MctUpdateBroadcast.broadcastUpdate(mContext, 28);
                    }
                }).start();
                // Prepares a p2p transfer with an empty mode and port 0, then hands the service
                // the same key that went into the QR code.
                mServiceInterface.prepareTransfer("p2p", "", 0, false );
                if (encryptionKey != null && encryptionKey.length() > 0 &&
                  mServiceInterface != null)
                {
                    mServiceInterface.setEncryptionKey(encryptionKey);
                }
                // The server timeout resource is given in seconds and converted to milliseconds.
                // For example, 120 becomes 120000.
                mServiceInterface.setClientInActivityTimeOut( TimeUnit.SECONDS.toMillis(mContext.getResources().getInteger(R.integer.mct_server_timeout_seconds)) );
            }

            }catch (RemoteException e)
            {
                mLog.e(TAG, "Error on startServer()", e);
                bGatheringContent.set(false);
                return;
            }

            if (bStart_server)
            {
                //unblock the ping
                String answer = executeCmd("ping -c 1 "+ getGateway(), false);
                answer = answer.trim().replaceAll("[\r\n]", "");  // remove trailing line breaks
                mLog.d(TAG, "GATEWAY PING (SOURCE) %s", answer);
            }

        // onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a
        // worker, so only the scan itself is off the main thread.
        AsyncTask<Void, Void, ItemCollection> inventoryScanTask = new AsyncTask<Void, Void, ItemCollection>()
        {
          long scanStartTime = 0L;
          @Override
          protected void onPreExecute()
          {
            mLog.d(TAG, "CONTENT-SCAN: Content scanning is about to start");
            // The SDK's full-inventory progress is set to 0 before the scan and to 100 afterwards,
            // and updates 34 and 6 bracket it for the UI.
            Mct.getInstance().setFullInventoryProgress( 0 );
            MctUpdateBroadcast.broadcastUpdate(mContext, 34);
          }

          @Override
          protected ItemCollection doInBackground(Void... params) {
            mLog.d(TAG, "CONTENT-SCAN: Content scanning is Starting");
            scanStartTime = System.currentTimeMillis();
            return mMobileContentTransfer.populateInventory("p2p", createProgressListener());
          }

          @Override
          protected void onPostExecute(ItemCollection invItms)
          {
              // Cleared first, so a new gatherContent call is accepted even if the rest of this
              // method throws.
              bGatheringContent.set(false);
              mLog.i(TAG, "CONTENT-SCAN: PostExecute: invItms=%d", invItms == null ? -1 : invItms.getMediaCount());

              if (invItms != null) {
                mLog.i(TAG, "CONTENT-SCAN: PostExecute: headerInventory=%s, standardItems=%s", invItms.getHeaderInventory(), invItms.getStandardItems());
              } else {
                mLog.e(TAG, "ERROR: can't populate inventory");
              }
            // contentScanningStartTime is never assigned in this class, so this logged duration is
            // measured from 0.
            mLog.d(TAG, "CONTENT-SCAN: Content scanning is Finished, time=%d sec", (System.currentTimeMillis() - contentScanningStartTime) / 1000);

            Mct.getInstance().setFullInventoryProgress( 100 );
            MctUpdateBroadcast.broadcastUpdate(mContext, 6);

            // scanStartTime is set in doInBackground, so this measures only the background
            // populateInventory call. For example, a scan started 7500 ms earlier records 7
            // seconds, because integer division truncates.
            int scannedSeconds = (int)((System.currentTimeMillis() - scanStartTime) / 1000);
            DataCollectionUtils.getInstance().getLocalCollection().getFunctionalDuration().setContentScanningTime(scannedSeconds);
            try {
              // Pushes the local DC record, which now holds the scan time, to the service. Any
              // failure, including a disconnected service, is only logged.
              mServiceInterface.setDataCollection(DataCollectionUtils.getInstance().getLocalCollection().asJson().toString());
            } catch (final Exception e) {
              mLog.d(TAG, "Unable to reset data collection - no scanning time from source", e.getMessage());
            }
          }
        };
        inventoryScanTask.execute();
    }

    /**
     * Quiet listener for the background scan. Only overall completion is logged and a cancel sends
     * update 17, while per-category progress and errors are dropped.
     */
    private ContentProgress createProgressListener()
    {
      return new ContentProgress() {
        @Override
        public void progress(ProgressInfo info) { }

        @Override
        public void error(Exception e) { }

        @Override
        public void complete() {
          mLog.d(TAG, "complete()");
        }

        @Override
        public void progress(String categoryName, ProgressInfo info) { }

        @Override
        public void error(String categoryName, Exception e) { }

        @Override
        public void complete(String categoryName, long completedSize) { }

        @Override
        public void cancelled() {
          MctUpdateBroadcast.broadcastUpdate(mContext, 17, null, null, null);
        }
      };
    }


    /**
     * Builds a per-category view of the received inventory. It sends one update 22 per category,
     * and then one update 23 with every category on another thread. Message parts and settings are
     * folded into single entries before sending.
     */
    protected void sendInventoryContentsBroadcast()
    {
                    mLog.d(TAG,"sendInventoryContentsBroadcast: Sending the broadcast for the inventory contents received on target");
                    long nSettingsTotalBytes = 0;
                    long nSettingsTotalFiles = 0;
                    boolean bSettingsCategoryFound = false;
                    long nMessageTotalBytes = 0;
                    int nMessageTotalFiles = 0;

                    HashMap<String, TransferItems> mapCategories = new HashMap<String,TransferItems>();
            
                    //Send the Standard Items
                    Map<String, Item> mapSItems = mMobileContentTransfer.getStandardCategoryListFromInventory();
                    // Standard (non-media) categories are added first, so a media category with
                    // the same name later overwrites its entry in mapCategories.
                    for (Map.Entry<String, Item> entry_item : mapSItems.entrySet())
                    {
                         Item item = entry_item.getValue();
                         mLog.d(TAG,"sendInventoryContentsBroadcast: Key: "+ entry_item.getKey() + " Size: "+ item.getSizeInBytes());
                         if (entry_item.getKey().equals("settings.sync"))
                         {
                             nSettingsTotalFiles = nSettingsTotalFiles + item.getCount();
                             nSettingsTotalBytes = nSettingsTotalBytes + item.getSizeInBytes();
                             mLog.d(TAG,"Settings Inventory: Key: "+ entry_item.getKey() + " Size: "+ item.getSizeInBytes());
                             bSettingsCategoryFound = true;
                         }
                         else
                         {
                               // SMS, MMS and MMS attachments are merged into one "messages.sync"
                               // entry. Attachments add bytes but no files, so messages appear
                               // only if there is at least one SMS or MMS.
                               if(entry_item.getKey().equals("sms.sync") || entry_item.getKey().equals("mms.sync"))
                               {
                                   nMessageTotalFiles = nMessageTotalFiles + item.getCount();
                                   nMessageTotalBytes = nMessageTotalBytes + item.getSizeInBytes();
                               }
                                else
                                    if(entry_item.getKey().equals("mms.sync.attachments"))
                                    {
                                        nMessageTotalBytes = nMessageTotalBytes + item.getSizeInBytes();
                                    }
                                else
                                    if(entry_item.getKey().equals("contacts.sync.nonTransferrable"))
                                    {
                                        // The non-transferrable contacts category is switched off
                                        // in the inventory and left out of the list shown to the
                                        // user.
                                        mMobileContentTransfer.setCategoryStatusInInventory("contacts.sync.nonTransferrable", false, 0);
                                    }
                                        else
                                   {
                                       mLog.d(TAG,"Got standard category: Key: "+ entry_item.getKey() + " Size: "+ item.getSizeInBytes());
                                       mapCategories.put(entry_item.getKey(),new TransferItems(entry_item.getKey(),item.getCount(),item.getSizeInBytes()));
                                   }
                         }   
                    }
                    if (nMessageTotalFiles > 0)
                    {
                        mapCategories.put("messages.sync",new TransferItems("messages.sync",nMessageTotalFiles,nMessageTotalBytes));
                    }
                    
                    if(bSettingsCategoryFound)
                    {
                        mapCategories.put("settings.sync",new TransferItems("settings.sync",nSettingsTotalFiles,nSettingsTotalBytes));
                        mLog.d(TAG,"Settings Inventory:  Total Size: "+ nSettingsTotalBytes);
                    }
                    final RestoreDetails rdTotal = getTempRestoreDetailsObject();

                    //Send the Media Items
                    List<TransferableCategory> commonCat = mMobileContentTransfer.getCategoryListFromInventory(mntransferSpanAll, false);
      
                    for (TransferableCategory tcat: commonCat)
                    {
                       mapCategories.put(tcat.getName(),new TransferItems(tcat.getName(),tcat.getCount(),tcat.getSizeInBytes()));
                    }
                    // Each category is broadcast on its own (update 22) as well as being added to
                    // the running total that update 23 sends at the end.
                    for (Map.Entry<String, TransferItems> entry_cat : mapCategories.entrySet()) 
                    {
                            TransferItems cat = entry_cat.getValue();
                            mLog.d(TAG, "Got Content Category = " + entry_cat.getKey() +" Files: "+ (int)cat.getFiles() +" Size:" +cat.getSize());
                            // This must run before ItemCategory is built so that zero-byte
                            // contacts, messages or call logs report an estimated size instead of
                            // 0.
                            applyDefaultSize(entry_cat, DEFAULT_STANDARD_SIZE);
                            // Only the file count and total bytes are filled in. The transferred
                            // counts are 0 because nothing has moved yet.
                            ItemCategory icat = new ItemCategory(entry_cat.getKey(),(int)cat.getFiles(), 0, 0, cat.getSize(), 0);
                            rdTotal.addCategory(entry_cat.getKey(), icat);

                            // A fresh RestoreDetails per category keeps each update 22 limited to
                            // that one category.
                            final RestoreDetails rd = getTempRestoreDetailsObject();
                            rd.addCategory(entry_cat.getKey(), icat);
                            MctUpdateBroadcast.broadcastUpdate(mContext, 22, rd, null, "Inventory Contents Status");
                    }

                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MctUpdateBroadcast.broadcastUpdate(mContext, 23, rdTotal, null, "Inventory Contents Complete");
                                    mLog.d(TAG, "Sent broadcast Inventory Contents Complete");
                                }
                        }).start();


    }


    /**
     * Builds the 16-character pairing key that is put into the QR code and handed to the transfer
     * service when no key has been set yet.
     */
    private static String generateEncryptionKey()
    {
        SecureRandom r = new SecureRandom();
        // The length and the character set both feed the QR payload. Changing either one changes
        // what the peer receives in the QR code.
        int length = 16;
        // Every character is drawn independently with SecureRandom, so there are 16 draws over the
        // 80-character set, giving 80^16 possible keys.
        String charSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%<>?;:^&*()+=";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
          sb.append(charSet.charAt(r.nextInt(charSet.length())));
        return sb.toString();
    }

    /**
     * Stops the SDK's inventory extraction only. It does not touch a running transfer.
     */
    protected void cancelScan()
    {
        mMobileContentTransfer.cancelInventoryExtraction();
    }

    /**
     * Applies the current selection to the inventory, rebuilds mTransferItems and mrestoreDetails,
     * and hands off to startCloudTransfer, all on a new thread. The outer catch only covers
     * starting that thread.
     */
    protected void startTransfer(final int nPartialTransfer)
    {
      try {
          new Thread(new Runnable() {

                  @Override
                  public void run() {

                      // Does nothing while the service reports a transfer running, so repeated
                      // start or resume commands do not start a second transfer.
                      if (isTransferRunning())
                      {
                              mLog.d(TAG, "Start Transfer::Transfer is already running, returning");
                              return;
                      }

                      // Begin Transfer, Broadcast Message, for writing DC info.
                      Intent dcEvent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                      dcEvent.putExtra("LAUNCHER_DC_EVENT_ID", LauncherIntentService.DC_EVENT_TRANSFER_STARTED);
                      MCTBroadcastManager.getInstance(mContext).sendBroadcast(dcEvent);

                      if (mcategoryMode != null && true == mcategoryMode.contentEquals("show"))
                      {
                          mLog.d(TAG,"Sending the broadcast to show content selection screen");
                          final Intent intent_showselection = new Intent("com.minonia.mct.android.ui.show_content_selection");
                          MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent_showselection);
                      }
                      else
                      {


                        // The standard categories are flagged by name first, and the loop below
                        // then covers the merged category list.
                        mMobileContentTransfer.setCategoryStatusInInventory("contacts.sync",
                            isTransferRequired("contacts.sync"),
                            getTimespan("contacts.sync") );

                        mMobileContentTransfer.setCategoryStatusInInventory("calllogs.sync",
                            isTransferRequired("calllogs.sync"),
                            getTimespan("calllogs.sync") );

                        // SMS, MMS and the merged messages category all follow the single
                        // "messages.sync" selection and timespan.
                        mMobileContentTransfer.setCategoryStatusInInventory("sms.sync",
                            isTransferRequired("messages.sync"),
                            getTimespan("messages.sync"));

                        mMobileContentTransfer.setCategoryStatusInInventory("mms.sync",
                            isTransferRequired("messages.sync"),
                            getTimespan("messages.sync") );

                        mMobileContentTransfer.setCategoryStatusInInventory("messages.sync",
                            isTransferRequired( "messages.sync"),
                            getTimespan( "messages.sync") );


                        mMobileContentTransfer.setCategoryStatusInInventory ("settings.sync",
                            isTransferRequired( "settings.sync" ),
                            getTimespan( "settings.sync" ) );

                        // go through all of the categories from the merged list, including media
                        List<TransferableCategory> commonCategories = mMobileContentTransfer.getCategoryListFromInventory(mntransferSpanAll, false);

                        // Both maps are rebuilt from scratch for each start, so a resumed transfer
                        // recalculates what is left to send.
                        mTransferItems.clear();
                        mrestoreDetails.clear();

                        for (final TransferableCategory category : commonCategories)
                        {
                            // Status is set for every listed category, selected or not, so
                            // deselected ones are switched off in the inventory.
                            mMobileContentTransfer.setCategoryStatusInInventory(category.getName(),
                                isTransferRequired(category.getName()),
                                getTimespan(category.getName()));
                            if (isTransferRequired(category.getName()))
                            {
                                mTransferItems.put(category.getName(), new TransferItems(category.getName(),category.getCount(),category.getSizeInBytes()));
                                ItemCategory icat = new ItemCategory(category.getName(),
                                    category.getCount(), 0, 0, category.getSizeInBytes(), 0);
                                mrestoreDetails.addCategory(category.getName(), icat);

                            }
                        }

                          //handle the standard .sync types
                          processStandardItems();


                          //get media types from ItemCollection
                          if (mitemCollection != null)
                          {
                              mitemCollection.getMediaCount();
                              // Media totals summed from the item collection overwrite any entries
                              // with the same keys from the loop above.
                              String[] arr_catmedia = mitemCollection.getMediaTypes();
                              for(int nindex=0; nindex < arr_catmedia.length; nindex++)
                              {
                                  HashMap<String, Item> map_catmedia = mitemCollection.getMediaItems(arr_catmedia[nindex]);
                                  if (map_catmedia != null)
                                  {

                                      int ntotalfiles = 0;
                                      long ntotalsize = 0;
                                      for (Map.Entry<String, Item>  entry_media : map_catmedia.entrySet()) {
                                          Item itm = entry_media.getValue();
                                          // The running size is kept as a long, so categories
                                          // larger than about 2 GB add up correctly.
                                          ntotalsize = ntotalsize + itm.getSizeInBytes();
                                          ntotalfiles++;
                                      }
                                      if (ntotalfiles > 0)
                                      {
                                          if (isTransferRequired(arr_catmedia[nindex]))
                                           mTransferItems.put(arr_catmedia[nindex] , new TransferItems(arr_catmedia[nindex], ntotalfiles, ntotalsize));
                                      }
                                  }
                              }
                          
                          for (Map.Entry<String, TransferItems> entry_cat : mTransferItems.entrySet()) {
                              TransferItems cat = entry_cat.getValue();
                              mLog.d(TAG,"Will transfer Category = " + entry_cat.getKey() + ", Files = " + cat.getFiles() );
                          }
                          }
                        // startCloudTransfer registers the progress receiver itself. The remote DC
                        // data is fetched only after the transfer has been handed off.
                        startCloudTransfer(nPartialTransfer);
                        setRemoteDataCollection();
                      }
                  }
          }).start();
        } catch (Exception e)
        {
            MctUpdateBroadcast.broadcastUpdate(mContext, 14);
            sendBARTDoneBroadcast();
        }
    }

    private BroadcastReceiver mProgressBroadcastReceiver = null;

    /**
     * Creates and registers the TRANSFER_PROGRESS receiver once. Later calls reuse it until
     * unregisterReceivers clears it. Each broadcast updates mrestoreDetails, sends update 11 and
     * removes finished categories from mTransferItems.
     */
    private void setupProgressReceiver(IntentFilter intentFilter)
    {
        if(mProgressBroadcastReceiver == null)
        {
            mProgressBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // A broadcast without a "progress" bundle throws a NullPointerException here,
                    // because data is used unchecked.
                    Bundle data = intent.getBundleExtra("progress");
                    // "tallies" holds the counters for every category, and the current category is
                    // looked up in it by name.
                    AllTransferableCategories allTransferCat =
                             (AllTransferableCategories)data.getSerializable("tallies");
                    String sCurrCatName = data.getString("item_category_name");
                    int nErrors = data.getInt("item_error_count");
                    // The error count resets on the first broadcast that has no errors. Ten errors
                    // in a row, or a broadcast with no tallies, are treated as a lost connection
                    // and the transfer is stopped.
                    if (nErrors > 0) {
                        consecutiveErrorsReported += nErrors;
                        // An extended error code above 0 is also reported as a DC error event
                        // carrying that code.
                        int nExtended = data.getInt("item_extended_error", 0);
                        String lastExceptionString = data.getString("item_last_exception", "");
                        mLog.d(TAG, "item error #%d reported, extended err=%d, last exception=%s",  consecutiveErrorsReported, nExtended, lastExceptionString);
                        if (nExtended > 0) {
                          broadcastDCEvent(LauncherIntentService.DC_EVENT_ERROR, nExtended);
                        }
                    } else {
                      consecutiveErrorsReported = 0;
                    }

                    if (allTransferCat == null ||
                            consecutiveErrorsReported >= MAX_CONSECUTIVE_ERRORS) {
                        mLog.d(TAG, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", "error", consecutiveErrorsReported);
                        MctUpdateBroadcast.broadcastUpdate(mContext, 14);
                        broadcastDCEvent(LauncherIntentService.DC_EVENT_ERROR, 201);
                        // stopTransfer waits up to 5 seconds for the service before this callback
                        // returns.
                        stopTransfer();
                        return;
                    }

                    if(sCurrCatName != null)
                    {
                          mLog.d(TAG,"Current Category name: " + sCurrCatName);

                          // Message subcategories come back merged as messages.sync, which matches
                          // the single messages entry in mTransferItems.
                          TransferableCategory currentCategory = getCurrentTransferableCategory (allTransferCat, sCurrCatName);
                         
                          if (currentCategory != null)
                          {
                                      TransferItems transCat = mTransferItems.get(sCurrCatName);
                                      if (transCat == null)
                                      {
                                          // Per-message subcategories are mapped to the merged
                                          // "messages.sync" entry. Categories that were never
                                          // selected are ignored.
                                          if (sCurrCatName.contentEquals("mms.sync.attachments") ||
                                                  sCurrCatName.contentEquals("mms.sync") ||
                                                  sCurrCatName.contentEquals("sms.sync") )
                                          {
                                              sCurrCatName = "messages.sync";
                                              transCat = mTransferItems.get(sCurrCatName);
                                          }
                                          if (transCat == null)
                                          {
                                              return;
                                          }
                                      }
                                      long nProgress = 0;
                                      // When all files are done, the full size counts as
                                      // transferred. Otherwise transferred bytes are total minus
                                      // remaining, and any negative result is clamped to 0.
                                      if(currentCategory.getCount() == currentCategory.getTransferredFiles())
                                      {
                                              mLog.d(TAG,"Transfer completed Current Category: " + currentCategory.getName());
                                              nProgress = currentCategory.getSizeInBytes();
                                      }
                                      else
                                      {
                                          if (currentCategory.getSizeInBytes() >= currentCategory.getRemaining())
                                          {
                                            nProgress = currentCategory.getSizeInBytes() - currentCategory.getRemaining();
                                          }
                                      }
                              mLog.d(TAG,"Current Category: " + currentCategory.getName());
                              mLog.d(TAG, "Current Category total bytes: " + Long.toString(currentCategory.getSizeInBytes()) );
                              mLog.d(TAG, "Current Category remaining bytes: " + Long.toString(currentCategory.getRemaining()) );
                              mLog.d(TAG, "Current Category transferred bytes: " + Long.toString(nProgress) );

                              mLog.d(TAG, "Current Category total files: " + Long.toString(currentCategory.getCount()) );
                              mLog.d(TAG, "Current Category completed files: " + Long.toString(currentCategory.getTransferredFiles()) );

                              ItemCategory icat = new ItemCategory(currentCategory.getName(),currentCategory.getCount(), currentCategory.getTransferredFiles(), 0, currentCategory.getSizeInBytes(), nProgress);

                              // Progress is recorded under the returned category's name, which for
                              // message parts is messages.sync.
                              mrestoreDetails.updateCategoryProgress(icat.getName(), true, nProgress, currentCategory.getTransferredFiles());
                              
                                try {
                                  // The latest service rate feeds the ETA that mrestoreDetails
                                  // reports with update 11.
                                  long bps = mServiceInterface.getBytesPerSecond();
                                  mLog.d(TAG, "Current Category set bytes per second " + Long.toString(bps));
                                  mrestoreDetails.setBytesPerSecond(bps);


                                mLog.d(TAG, "Current Category eta " + mrestoreDetails.getEta());
                                } catch (RemoteException e)
                                {
                                    e.printStackTrace();
                                    mLog.d(TAG, "Exception in mServiceInterface.getBytesPerSecond");
                                }
                             
                              // sCurrCatName has already been mapped to messages.sync for message
                              // parts, so the UI sees one messages entry.
                              MctUpdateBroadcast.broadcastUpdate(mContext, 11, mrestoreDetails, sCurrCatName, "Transfer In Progress");
                              if (transCat.isTransferComplete (currentCategory.getTransferredFiles(), nProgress))
                              {
                                 mLog.d(TAG,"Transfer complete for Current Category: " + currentCategory.getName());
                                 // Completed categories are removed, so later progress for them
                                 // falls into the transCat==null return above.
                                 mTransferItems.remove(sCurrCatName);
                              }

                              // Overall completion is judged from the tallies, not from
                              // mTransferItems becoming empty.
                              if (allTransferCat.isComplete())
                              {
                                  mTransferItems.clear();
                                  mLog.d(TAG,"Transfer complete for all categories ");
                                  // run() executes on this callback's thread, so update 12 is sent
                                  // and the delayed userFinished thread is started before
                                  // onReceive returns.
                                  new Thread(new Runnable() {
                                      @Override
                                      public void run() {
											MctUpdateBroadcast.broadcastUpdate(mContext, 12);
											mLog.d(TAG, "sendUserFinished 500");
                                          sendUserFinished(500);
                                      }
                                  }).run();
                              }
                         } // end current category != null
                    }  // end sCurrName != null
                    else
                    {
                        mLog.d(TAG,"Current Category name is null");
                    }
                }

            };
            MCTBroadcastManager.getInstance(mContext).registerReceiver(mProgressBroadcastReceiver, intentFilter);
        }
    }
    /**
     * This returns a throwaway RestoreDetails that only totals bytes and holds categories.
     * Progress, speed and failed-item calls are ignored, and its ETA comes from the shared wire
     * statistic.
     */
    protected RestoreDetails getTempRestoreDetailsObject()
    {
        // always returns a new object
        return new RestoreDetails()
        {

            // Accumulates across addCategory calls. sendInventoryContentsBroadcast relies on this
            // for the total it sends with update 23.
            private long totalBytes = 0;
            private HashMap<String, ItemCategory> categories = new HashMap<String, ItemCategory>();

            @Override
            public long getTotalBytes()
            {

                return this.totalBytes;
            }

            @Override
            public void setTotalBytes(long totalBytes)
            {
                this.totalBytes = totalBytes;
            }

            @Override
            public long getEta()
            {
                // Because progress calls are ignored, this ETA always covers the full size and not
                // what remains.
                return getEtaTimeValue(totalBytes);
            }

            @Override
            public void updateCategoryProgress(String categoryName, long progressBytes)
            {
            }

            @Override
            public void updateCategoryProgress(String categoryName,
                                               boolean isBytesComplete,
                                               long progressBytes,
                                               long progressFiles)
            {

            }

            @Override
            public void addCategory(String categoryName, ItemCategory itemCategory)
            {
                categories.put(categoryName, itemCategory);
                // The total only grows. clear() empties the categories but keeps totalBytes.
                this.totalBytes += itemCategory.getTotalBytes();

            }

            @Override
            public ItemCategory[] getCategories()
            {
                // The order follows HashMap iteration, not the order categories were added.
                ItemCategory[] itemCategories = new ItemCategory[categories.size()];
                int i = 0;
                for (Map.Entry<String, ItemCategory> entry : categories.entrySet())
                {
                    itemCategories[i] = entry.getValue();
                    i++;
                }
                return itemCategories;
            }

            @Override
            public ItemCategory getCategory(String categoryName)
            {
                return categories.get(categoryName);
            }

            @Override
            public void setSortOrder(List<String> categoryNames)
            {
            }

            @Override
            public void setBytesPerSecond(long bytesPerSecond)
            {

            }

            @Override
            public long getBytesPerSecond()
            {
                return 0;
            }

            @Override
            public void clear()
            {
                this.categories.clear();
            }

            @Override
            public void addFailedItem(String tableName, Item item)
            {

            }

            @Override
            public Map<String, List<Item>> getFailedItems()
            {
                return null;
            }

            @Override
            public long getBytesTransferred()
            {
                return 0;
            }
        };
    }
  /**
   * Scan listener for populateInventory: each category's progress becomes update 5, completion
   * becomes update 6, and any error or cancel becomes update 17.
   */
  ContentProgress createProgress() {
         return new ContentProgress() {
                        @Override
                        public void progress(ProgressInfo info) {
                            mLog.d(TAG, "Scanning in progress...");
                        }

                        @Override
                        public void error(Exception e) {
                            // A scan error reports update 17 with the same label text as
                            // completion.
                            MctUpdateBroadcast.broadcastUpdate(mContext, 17, null, null, "Scanning Complete");
                        }

                        @Override
                        public void complete() {
                            mLog.d(TAG, "Scanning is complete!");
                            MctUpdateBroadcast.broadcastUpdate(mContext, 6, null, null, "Scanning Complete");
                        }

                        @Override
                        public void progress(String categoryName, ProgressInfo info)
                        {
                              // Byte counts are passed into ItemCategory's count fields and cast
                              // to int, so the scan progress shows bytes as item counts.
                              ItemCategory icat = new ItemCategory(categoryName, (int)info.getTotalBytes(), (int)info.getBytesTransferred(), 0, 0, 0);
                              final RestoreDetails rdTotal = getTempRestoreDetailsObject();
                              rdTotal.addCategory(icat.getName(), icat);
                              MctUpdateBroadcast.broadcastUpdate(mContext, 5, rdTotal, categoryName, "Scanning in Progress");
                        }

                        @Override
                        public void error(String categoryName, Exception e)
                        {
                            mLog.d(TAG, "Scanning category=%s error!", e, categoryName);
                            MctUpdateBroadcast.broadcastUpdate(mContext, 17, null, null, "Scanning Complete");
                        }

                        @Override
                        public void complete(String categoryName, long completedItemCount)
                        {
                            mLog.d(TAG, "Scanning category=%s is complete, size=%d", categoryName, completedItemCount);
                            MctUpdateBroadcast.broadcastUpdate(mContext, 6, null, categoryName, "Scanning Complete");
                        }

                        @Override
                        public void cancelled()
                        {
                            mLog.d(TAG, "Scanning is canceled!");
                            MctUpdateBroadcast.broadcastUpdate(mContext, 17, null, null, "Scanning Complete");
                        }
                };
        }


    /**
     * Above KitKat, disables the messaging components that showNonDefaultMessagingAppWarning
     * enabled.
     */
    private void revertbackDefaultSMS() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mDefaultMessagingAppUtils.disableMessagingComponents();
        }
    }
    private BroadcastReceiver mDefaultSmsBroadcastReceiver = null;
    
    /**
     * Registers the receiver once. It stays registered until unregisterReceivers removes it.
     */
    private void setupDefaultSmsAppResultReceiver(IntentFilter intentFilter)
    {
        if (mDefaultSmsBroadcastReceiver == null)
        {
            mDefaultSmsBroadcastReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    mLog.d(TAG, "Received broadcast default app check");
                    
                    // A missing result extra counts as the user declining.
                    mbDefaultSmsApp = intent
                    .getBooleanExtra(BROADCAST_SMS_DEFAULT_APP_CHECK_RESULT_EXTRA, false);

                    // Wakes processStandardItems, which waits on this lock for the user's answer
                    // about the default messaging app.
                    synchronized (mWaitForDefaultSmsApp) {
                        mWaitForDefaultSmsApp.notify();
                    }
                    
                }
            };
            MCTBroadcastManager.getInstance(mContext).registerReceiver(mDefaultSmsBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Returns true only when the messaging components were enabled and the question activity class
     * exists. The caller then blocks until the activity's answer comes back as a broadcast.
     */
    protected boolean showNonDefaultMessagingAppWarning(int numberOfMessages) {
        mLog.v(TAG, "> showNonDefaultMessagingAppWarning");

        boolean result = false;
        // The warning activity starts only when messaging components were enabled. It is loaded by
        // name so that builds without that activity fall back to returning false.
        boolean enableMessages = mDefaultMessagingAppUtils.enableMessagingComponents();
        if (enableMessages)
        {
          Class<?> setDefaultQuestionActivity = null;
        try {
            setDefaultQuestionActivity = (mContext.getClassLoader().loadClass("com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity"));
            result = enableMessages;
        } catch (ClassNotFoundException e) {
                mLog.v(TAG, "< Non default sms app, will not restore messages");
                return false;
        }

        // The receiver is registered before the activity starts, so the answer cannot arrive
        // unseen.
        setupDefaultSmsAppResultReceiver(new IntentFilter(BROADCAST_SMS_DEFAULT_APP_CHECK));

        final Intent activeIntent = new Intent(mContext, setDefaultQuestionActivity);
        activeIntent.putExtra( MESSAGES_COUNT, numberOfMessages);
        activeIntent.putExtra(BROADCAST_SMS_DEFAULT_APP_CHECK_EXTRA, true);
        // NEW_TASK is needed because the activity is started from the Application context rather
        // than from an Activity.
        activeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(activeIntent);
        }
        mLog.v(TAG, "< showNonDefaultMessagingAppWarning");
        return result;
    }

    private void initDefaultMessagingAppUtils() {
        mDefaultMessagingAppUtils = new DefaultMessagingAppUtils(mContext, getLog(), mContext.getPackageManager());
 	}

    public Log getLog() {
        return mLog;
    }

    /**
     * Registered by processStandardItems once message restore is accepted. On transfer_complete it
     * disables the messaging components again and clears the flag.
     */
    private void createTransferCompletedReceiver(){
        mtransferCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mLog.d(TAG,"Received broadcast TRANSFER_COMPLETED");
                if (mbDefaultSmsApp) {
                    revertbackDefaultSMS();
                    mbDefaultSmsApp = false;
                }
            }

        };
        MCTBroadcastManager.getInstance(mContext)
                .registerReceiver(mtransferCompleteReceiver, new IntentFilter("com.minonia.mct.android.ui.transfer_complete"));

    }
        /**
         * Routes command broadcasts from the launcher to this helper. It is registered in the
         * constructor and removed in unregisterReceivers.
         */
        private void createTransferCommandBroadcastReceiver() {
                mtransferCommandReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                                int nCommandid = intent.getIntExtra("COMMAND_ID", 0);

                                // Commands are dispatched by COMMAND_ID: 1 select, 2 start, 10
                                // partial, 3 stop, 4 resume, 5/12 cancel, 8 cancel scan, 11 new
                                // session, 6 target mode, 7 upload DC. A missing or zero ID does
                                // nothing.
                                if (nCommandid > 0)
                                {
                                        
                                    // set the categories for the transfer.
                                    if (nCommandid == LauncherIntentService.MCT_COMMAND_CATEGORY_SELECTION_ID)
                                    {
                                        mLog.d(TAG, "Received command: Category Selection");                                       
                                        String categories = intent.getStringExtra("CATEGORY_SELECTION");
                                        if(categories != null) {
                                            if (false == retrievedMedia){
                                                mLog.d(TAG,"Received command: Media is not retrieved yet, this could be a partial transfer");
                                            }

                                            setCategories("hide", categories);
                                            // Sending the inventory again after a selection lets
                                            // the UI show sizes under the new transfer-all span.
                                            sendInventoryContentsBroadcast();
                                        } else {
                                            MctUpdateBroadcast.broadcastUpdate(mContext, 24,
                                                    "Invalid Content Selection parameter");
                                        }
                                    }
                                    else
                                if (nCommandid == LauncherIntentService.MCT_COMMAND_START_TRANSFER_ID)
                                {
                                    mLog.d(TAG, "Received command: Start Transfer");
                                    if (isTransferRunning())
                                    {
                                            mLog.e(TAG, "Transfer is running, not started again");
                                    } else {

                                            new Thread (new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        mLog.d(TAG, "Received command: calling startTransfer");
                                                        startTransfer(0);
                                                    }
                                            }).run();
                                    }
                                }
                                else
                                        if (nCommandid == LauncherIntentService.MCT_COMMAND_START_TRANSFER_PARTIAL_ID)
                                        {
                                            mLog.d(TAG, "Received command: Start Partial Transfer");
                                            if (isTransferRunning())
                                            {
                                                mLog.e(TAG, "Transfer is running, not started again");
                                            } else {
                                                String sPartialTransfer = intent.getStringExtra("PARTIAL_TRANSFER_EXTRA");
                                                if (sPartialTransfer != null && sPartialTransfer.length() > 0){
                                                    // An empty or missing selection is ignored without
                                                    // sending any update.
                                                    partial_transfer(sPartialTransfer);
                                                }
                                            }
                                        }
                                        else
                                                if (nCommandid == LauncherIntentService.MCT_COMMAND_PAUSE_TRANSFER_ID)
                                                {
                                                        // Pausing is a stop, which waits up to 5 seconds and
                                                        // then finishes the session.
                                                        stopTransfer();
                                                }
                                                else
                                                        if (nCommandid == LauncherIntentService.MCT_COMMAND_RESUME_TRANSFER_ID)
                                                        {
                                                                mLog.d(TAG, "Received command: Resume Transfer");
                                                                // startTransfer's own running check keeps a resume
                                                                // from starting a second transfer.
                                                                startTransfer(0);
                                                        }
                                                        else
                                                                if ((nCommandid == LauncherIntentService.MCT_COMMAND_CANCEL_TRANSFER_ID) || (nCommandid == LauncherIntentService.MCT_COMMAND_CANCEL_TRANSFER_NO_NETWORK_ID) )
                                                                {
                                                                        mLog.d(TAG, "Received command: Cancel Transfer");
                                                                        if (isTransferRunning())
                                                                        {
                                                                                stopTransfer();
                                                                        } else
                                                                        {
                                                                                // cancelTransfer blocks until the service stops, so
                                                                                // it runs on a new thread to keep this receiver
                                                                                // free.
                                                                                new Thread (new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                                cancelTransfer();

                                                                                        }
                                                                                }).start();
                                                                        }
                                                                }
                                                                else
                                                                    if (nCommandid == LauncherIntentService.MCT_COMMAND_CANCEL_SCAN_ID)
                                                                    {
                                                                            cancelScan();
                                                                    }
                                                                else
                                                                        if (nCommandid == LauncherIntentService.MCT_COMMAND_GENERATE_SESSION_ID)
                                                                        {
                                                                                // A new session id replaces the previous one in both
                                                                                // the DC record and the service.
                                                                                generateSessionInformation();
                                                                        }
                                                                        else
                                                                                if (nCommandid == LauncherIntentService.MCT_COMMAND_START_TARGET_MODE_ID)
                                                                                {
                                                                                        final String qrCode = intent.getStringExtra("TARGET_MODE");
                                                                                        if (qrCode != null) {
                                                                                            // setTargetMode runs the whole pairing, which sleeps
                                                                                            // and makes network calls, so it gets its own
                                                                                            // thread.
                                                                                            new Thread (new Runnable() {

                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                            mLog.i(TAG, "LauncherIntentService.MCT_COMMAND_START_TARGET_MODE_ID received");
                                                                                                            setTargetMode(qrCode);

                                                                                                    }
                                                                                            }).start();
                                                                                        } else {
                                                                                            MctUpdateBroadcast.broadcastUpdate(mContext, 27,
                                                                                                    "Invalid QR Code parameter");
                                                                                        }
                                                                                }
                                                                                    else 
                                                                                        if (nCommandid == LauncherIntentService.MCT_COMMAND_PROCESSING_COMPLETE_ID)
                                                                                        {
                                                                                            mLog.d(TAG, "Received command: Processing Complete");
                                                                                            uploadDC();
                                                                                        }
                                }
                        }
                };

                MCTBroadcastManager.getInstance(mContext).registerReceiver(mtransferCommandReceiver,
                                new IntentFilter("com.minonia.mct.transferCommand"));
                mLog.d(TAG, "Registered local broadcast receiver for com.minonia.mct.transferCommand");

        }

        
        /**
         * Asks the launcher's DC handler to upload its records. Completion comes back as
         * upload_dc_records_completed, which the receiver from createDcUploadCompleteReceiver
         * listens for.
         */
        private void uploadDC() {
          Intent doUploadDC = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
          doUploadDC.putExtra("LAUNCHER_DC_EVENT_ID", LauncherIntentService.DC_EVENT_UPLOAD_DC_RECORDS);
          MCTBroadcastManager.getInstance(mContext).sendBroadcast(doUploadDC);
        }

        /**
         * Wi-Fi pairing from a scanned QR payload. It checks reachability, prepares the service
         * with the QR's address, port, key and version, confirms source info in target mode,
         * stores the selection and starts populateInventory on a worker. A failed source-info
         * check sends update 8 but does not stop the steps that follow.
         */
        protected void pairP2p(String TransferMode, String qrCode_Ip_port_encryption,
                                                                String categoryMode, String categorySelection)
        {
            try {
                // Waits for the service connection started in the constructor, because
                // prepareTransfer and getSourceInfoJSONString need mServiceInterface.
                while (mIsConnecting) {

                        Thread.sleep(100);

                }
            } catch(Exception e)
            {
                    mLog.e(TAG, "ERROR in QRCode recognition: %s", e);
            }

			mLog.d(TAG, "pairP2p: Transfer Mode: " + TransferMode + " Category Mode: " + categoryMode);

			// The QR payload is parsed once, and its IP, port, key, version and SSID drive every
			// step below.
			QRCode qrcode = new QRCode(qrCode_Ip_port_encryption);
                        // Pairing fails unless the QR code carries an SSID and the source's HTTP
                        // server answers. The SSID comparison result is only logged and never
                        // decides the outcome.
                        isPaired = isQrCodeReachable(qrcode);
			if (!isPaired) {
				MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
				return;
			}
			else 
			{
                            // A reset here shuts down directly, while the later check goes through
                            // resetCommand instead.
                            if (isResetting())
                            {
                                mLog.d(TAG, "pairP2p: Calling reset 1");
                                shutdown();
                                return;
                            }

				mLog.d(TAG, "QR details p2p " + qrcode.getIp() +  "port=" + qrcode.getPort() + "v=" + qrcode.getVersion());
				// In target mode the QR code's IP is passed as transferMode, and prepareTransfer
				// forwards it to the service as the source address.
				prepareTransfer("p2p", qrcode.getIp(),qrcode.getPort(), qrcode.getEncryptionKey(), qrcode.getVersion());
				// Only "target" switches to download. Any other mode, including "source", leaves
				// m_bDownload false.
				if (!TransferMode.contentEquals("source") && TransferMode.contentEquals("target") )
					{
						m_bDownload = true;
						try
						{
							int timeout = 2000;
							// Waits up to 2000 ms for the source's info, and any non-empty reply
							// counts as paired.
							String sourceSSID = mServiceInterface.getSourceInfoJSONString(timeout);
							mLog.d(TAG, isPaired + sourceSSID );
							if(sourceSSID != null && !sourceSSID.isEmpty())
							{
								isPaired = true;
								MctUpdateBroadcast.broadcastUpdate(mContext, 7, null);
							}
							else
							{
								isPaired = false;
								mLog.d(TAG, "SourceInfo is null WiFi pairing failed");
								MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
							}
						}catch (RemoteException e)
						{
							e.printStackTrace();
								mLog.d(TAG, "Exception in getSourceInfoJSONString WiFi pairing failed");
							MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
							
							broadcastDCEvent(LauncherIntentService.DC_EVENT_ERROR, 202);
							
						}
						
					}                                                
					
                                // setTargetMode passes "hide" with a null selection, which stores
                                // only the mode and keeps the earlier selection.
                                setCategories (categoryMode, categorySelection);

                                if (isResetting())
                                {
                                    mLog.d(TAG, "pairP2p: Calling reset 2");
                                    resetCommand();
                                    return;
                                }


                                 Thread thread = new Thread( new Runnable(){
                                        @Override
                                        public void run() {


                                            if (!isResetting()) {
                                                populateInventory("p2p");
                                            }
                                            else
                                                mLog.d(TAG, "Resetting");
                                        }
                                });
                                thread.start();
			}
        }

    /**
     * USB counterpart of pairP2p, run on the caller's thread. For a target with OTG active,
     * populateInventory hands off to retrieveOTGContent and returns quickly.
     */
    protected void pairOtg(String TransferMode, UsbDevice usbDevice ,
        String categoryMode, String categorySelection) {
        try {
            while (mIsConnecting) {

                Thread.sleep(100);

            }
        } catch (Exception e) {
            mLog.e(TAG, "ERROR in PairOtg: %s", e);
        }

        mLog.d(TAG, "pairOtg: USB device: " +usbDevice.getDeviceName()  + " Transfer Mode: " + TransferMode + " Category Mode: " + categoryMode + "Category Selection: " + categorySelection );
        boolean bOTGPaired = setOTGMode(usbDevice);

        // The USB listener is subscribed even when pairing fails, so a later deviceRemoved is
        // still seen.
        doOTGSubscribe();

        if(bOTGPaired == false)
        {
            mLog.d(TAG, "OTG_PAIRING FAILED");
            MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
        }
        else
        {
            mLog.d(TAG, "OTG_DEVICE_PAIRED");
            MctUpdateBroadcast.broadcastUpdate(mContext, 31, null);
        }

        OTGManager otgInstance = OTGManager.getInstance();
        // Without an active responder folder, this waits for the source to start. A device removed
        // meanwhile reports a pairing failure and stops. A plain timeout reports failure but
        // carries on to populateInventory.
        if (null == otgInstance.findActiveResponderFolder())
        {
            if (true == motgDeviceRemoved )
            {
                mLog.d(TAG, "OTG_DEVICE REMOVED");
                MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);

                return;
            }
            if (!otgInstance.waitForSourceToStart())
            {
                if (true == motgDeviceRemoved )
                {
                    mLog.d(TAG, "OTG_DEVICE REMOVED");
                    MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);

                    return;
                }
                mLog.d(TAG, "OTG_PAIRING FAILED");
                MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
            }
        }

        if (!TransferMode.contentEquals("source") && TransferMode.contentEquals("target") )
        {
            m_bDownload = true;
        }

        // A USB link has no address, port, key or version, so the service is prepared with empty
        // values and no key is set.
        prepareTransfer("p2p", "",0, "", "");
        setCategories (categoryMode, categorySelection);

        populateInventory("p2p");
    }

    /**
     * An empty SSID in the QR code means no probe is made and the result is false.
     */
    private boolean isQrCodeReachable(QRCode qrcode)
    {
            boolean bconnect = false;
            String localSSID = SsidGetter.getInstance().getSSID(mContext, mLog);
            
            if ( !TextUtils.isEmpty(qrcode.getSsid()) )
            {
                 boolean result = qrcode.getSsid().equalsIgnoreCase(localSSID);
                 mLog.i(TAG, "P2P-FLOW-TARGET: Compared sourceSSID=%s and localSSID=%s; result=%b",
                        qrcode.getSsid(), localSSID, result
                        );
                        bconnect = findSource(qrcode.getIp(), qrcode.getPort());
            }

            return bconnect;
    }
    
    protected boolean findSource(String source_host, int port_src)
	{
		HttpURLConnection conn = null;
		boolean bconnect = false;
		int response = 0;
		
		try
		{
			mLog.i(TAG, "P2P-FLOW-TARGET: findSource(): 'pinging' %s:%d", source_host, port_src);
			
			String urlString = "http://" + source_host + ":" + port_src;
			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Only the connect timeout is set, so reading the response uses the default read
			// timeout.
			conn.setConnectTimeout(3000);
			
			// A completed connect() counts as reachable. The response code is read only for
			// logging, and only exceptions other than EOF turn the result to false.
			conn.connect();
			
			bconnect = true;
		}  catch (Exception e)
		{
			mLog.e(TAG, "Error, findSource(): probably timeout...", e);
		}

		if (bconnect) {
		    try
		    {
	            response = conn.getResponseCode();
	            mLog.i(TAG, "P2P-FLOW-TARGET: findSource(): response=%d", response);
		    }
                    catch (EOFException e)
                    {
                        mLog.i(TAG, "P2P-FLOW-TARGET: findSource(): problem reading response...", e);
                    }
		    catch (Exception e)
		    {
		        mLog.i(TAG, "P2P-FLOW-TARGET: Error, findSource(): ", e);
                        mLog.i(TAG, "P2P-FLOW-TARGET: e.getMessage()=%s", e.getMessage() );
                        bconnect = false;
		    }
		}
		
        // disconnect runs whether or not connect succeeded, which releases the connection object.
        if( conn != null) 
        {
            conn.disconnect();
            conn = null;
        }
		
		return bconnect;
	}
	
        /**
         * Entry for the start-target-mode command. It pairs as the target in "hide" mode without a
         * selection string, so the earlier selection stays.
         */
        public void setTargetMode(String qrCodeIp)
        {
          pairP2p("target", qrCodeIp, "hide", null);
        }


        /**
         * Each receiver is unregistered only if it is set, and is then nulled, so a second call
         * does nothing further.
         */
        private  void unregisterReceivers()
        {
            if (mtransferCommandReceiver != null)
            {
                MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mtransferCommandReceiver);
                mtransferCommandReceiver = null;
            }
            if (mtransferCompleteReceiver != null)
            {
                MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mtransferCompleteReceiver);
                mtransferCompleteReceiver = null;
            }
            if (mDefaultSmsBroadcastReceiver != null)
            {
                MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mDefaultSmsBroadcastReceiver);
                mDefaultSmsBroadcastReceiver = null;
            }
            if (mProgressBroadcastReceiver != null)
            {
                MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mProgressBroadcastReceiver);
                mProgressBroadcastReceiver = null;
            }
            if (mdcUploadCompleteReceiver != null)
            {
                MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mdcUploadCompleteReceiver);
                mdcUploadCompleteReceiver = null;
            }
        }

        
        /**
         * Creates a random UUID and sends it both to the DC handler as the app session id and to
         * the service. Without an interface or context nothing happens, not even the broadcast.
         */
        protected void generateSessionInformation()
        {
          if (mServiceInterface != null && mContext != null)
          {
            final String transferUuid = UUID.randomUUID().toString();
            android.util.Log.d(TAG, "Current transfer session id="+transferUuid);
            Intent doDcUid = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
            doDcUid.putExtra("LAUNCHER_DC_EVENT_ID", LauncherIntentService.DC_EVENT_SET_APP_SESSION_ID);
            doDcUid.putExtra("APP_SESSION_ID", transferUuid);
            MCTBroadcastManager.getInstance(mContext).sendBroadcast(doDcUid);
            try {
              mServiceInterface.setSessionID(transferUuid);
            } catch (RemoteException e) {
               mLog.w(TAG, "unable to set session id", e);
            }
          }
        }

        
    /**
     * Adds each selected standard category that has items to mTransferItems and mrestoreDetails,
     * and merges SMS, MMS and attachments into messages.sync. It runs on startTransfer's worker
     * thread, which may block here for the user's default-SMS answer.
     */
    protected void processStandardItems()
    {
        long nMessageTotalBytes = 0;
        int nMessageTotalFiles = 0;

        Map<String, Item> mapSItems = mMobileContentTransfer.getStandardCategoryListFromInventory();
        for (Map.Entry<String, Item> entry_item : mapSItems.entrySet()) {
            Item item = entry_item.getValue();
            if(entry_item.getKey().equals("sms.sync") || entry_item.getKey().equals("mms.sync"))
            {
                nMessageTotalFiles = nMessageTotalFiles + item.getCount();
                nMessageTotalBytes = nMessageTotalBytes + item.getSizeInBytes();

            }
            else
                             if(entry_item.getKey().equals("mms.sync.attachments"))
            {
                nMessageTotalBytes = nMessageTotalBytes + item.getSizeInBytes();
            }
            else
                                 if(entry_item.getKey().equals("contacts.sync.nonTransferrable"))
            {
                // do nothing -- this is the non-transferrable
            }
                            else
            {
                // A category with zero items is skipped even when it is selected.
                if (item.getCount() > 0 && isTransferRequired(entry_item.getKey())) {
                    mTransferItems.put(entry_item.getKey(),new TransferItems(entry_item.getKey() ,item.getCount(), item.getSizeInBytes() ));

                    ItemCategory icat = new ItemCategory(entry_item.getKey(), item.getCount(), 0, 0, item.getSizeInBytes(), 0);
                    mrestoreDetails.addCategory(entry_item.getKey(), icat);
                }
            }
        }

        // Messages need the user's consent only on the receiving side, and only when they are
        // selected and present.
        if (nMessageTotalFiles > 0 && isTransferRequired("messages.sync") && m_bDownload) {
            mLog.d(TAG,"Showing non default SMS app warning for messages:" + Integer.toString(nMessageTotalFiles));
            // In this class needToBeDefaultMessagingApp returns false, so no question is shown,
            // and this flag being true sends messages straight into the transfer list below.
            mbDefaultSmsApp = true;

            if (needToBeDefaultMessagingApp(true))
            {
            if (showNonDefaultMessagingAppWarning(nMessageTotalFiles))
            {
                    synchronized (mWaitForDefaultSmsApp)
                    {
                        try {
                            mLog.d(TAG, "Waiting for user to set default SMS app");

                            // This waits with no timeout. The transfer thread stays blocked until
                            // the default-SMS receiver sends a notify.
                            mWaitForDefaultSmsApp.wait();

                            // If the user declines, every message category is switched off in the
                            // inventory, and messages are not added to the transfer list.
                            if (!mbDefaultSmsApp)
                            {
                                mMobileContentTransfer.setCategoryStatusInInventory("sms.sync",false, -1 );
                                mMobileContentTransfer.setCategoryStatusInInventory("mms.sync",false,-1 );
                                mMobileContentTransfer.setCategoryStatusInInventory("mms.sync.attachments",false,-1 );
                                mMobileContentTransfer.setCategoryStatusInInventory("messages.sync",false,-1 );
                                mLog.d(TAG, "user cancelled default SMS app, not restoring messages");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
            }
            }
            // Messages are added only if the flag is still set. The transfer-complete receiver
            // then undoes the messaging change when the session ends.
            if ( mbDefaultSmsApp) {
                mTransferItems.put("messages.sync",new TransferItems("messages.sync",nMessageTotalFiles, nMessageTotalBytes));
                ItemCategory icat = new ItemCategory("messages.sync",nMessageTotalFiles, 0, 0, nMessageTotalBytes, 0);
                mrestoreDetails.addCategory("messages.sync", icat);

                mLog.d(TAG,"Creating a transfer completed receiver to restore default SMS app");
                createTransferCompletedReceiver();
            }
        }
    }
    
    /**
     * Expected file count and byte size for one selected category, used for the space check, the
     * completion test and logging.
     */
    public class TransferItems
       {
          private String sitemName = "";
          /**
           * Expected bytes. applyDefaultSize may raise this from 0 to an estimate.
           */
          protected long nItemSize = 0;
          /**
           * Expected file count, compared with the transferred files in isTransferComplete.
           */
          protected long nItemFiles = 0;

          /**
           * The argument order is name, files, size. Callers pass getCount before getSizeInBytes
           * to match it.
           */
          public TransferItems(String itemName, long nFiles,long nSize)
          {
             sitemName = itemName;
             nItemSize = nSize;
             nItemFiles = nFiles;
          }

          public boolean isTransferComplete(long nFiles,long nSize)
          {
              boolean bComplete = false;
              // Complete only when both the file count and the byte count reach the expected
              // totals. A size estimated by applyDefaultSize may never be reached in bytes.
              if(nItemSize <= nSize && nItemFiles <= nFiles)
              {
                  bComplete = true;
             }
             return bComplete;
          }

          public String getName() {return sitemName; }
          public long getFiles() { return nItemFiles;}
          public long getSize() {return nItemSize;}
          public void setSize(long sizeInBytes) { nItemSize = sizeInBytes; }
       }

  /**
   * Filled by startTransfer and processStandardItems, summed by transfer for the space check, and
   * pruned by the progress receiver as categories finish.
   */
  protected Map<String,TransferItems> mTransferItems = new HashMap<String,TransferItems>();

   /**
    * Progress model sent with update 11. startTransfer clears and refills it, and the progress
    * receiver updates it per category.
    */
   RestoreDetailsImpl mrestoreDetails = new RestoreDetailsImpl();

    private String mdestinationDir = "";
    public File getDestination() {
        // The field starts as "" and is never null unless setDestination(null) is called. With "",
        // new File("") is relative to the process's working directory.
        if(mdestinationDir == null) {
            File destinationDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            mdestinationDir = destinationDir.getAbsolutePath() + "/Mobile Content Transfer";
        }
        File destDir = new File(mdestinationDir);
        if(!destDir.exists()) {
            // The mkdirs result is ignored. Callers get the File even if creating it failed.
            destDir.mkdirs();
        }
        return destDir;
    }

    /**
     * Passing null makes the next getDestination use a folder under the public Downloads
     * directory.
     */
    public void setDestination (String destination)
    {
        mdestinationDir = destination;
    }

    /**
     * Only contacts, messages and call logs with size 0 get an estimate. Other categories and
     * non-zero sizes are left unchanged.
     */
    protected void applyDefaultSize(Map.Entry<String, TransferItems> entry, final long size) {
        final TransferItems transi = entry.getValue();
        if (transi.getSize() == 0 && (entry.getKey().equals("contacts.sync") || entry.getKey().equals("messages.sync") || entry.getKey().equals("calllogs.sync"))) {
            // Example: 250 contacts with size 0 and the default of 1024 bytes each give 256,000
            // bytes.
            transi.setSize(size * transi.getFiles());
        }
    }

    /**
     * Launcher service that owns this helper. connectToService binds only while this is set.
     */
    LauncherIntentService m_theLauncherService = null;

   /**
    * Times a test transfer of each size, records the samples in the shared wire statistic, and
    * then pushes the resulting rate to the service.
    */
   protected void testBandWidth(int[] sizes)
   {
      for (int size : sizes)
      {
         // The elapsed time includes the remote test call and the test-file handling inside ping.
         long time1 = System.currentTimeMillis();
         boolean ok = ping(size);
         long bytes = size;
         long time2 = System.currentTimeMillis();
         if (ok)
         {
            // Example: 2,097,152 bytes taking 1000 ms add a sample of about 2 MB per second.
            mWireStatistic.add(time2 - time1, bytes);
            mLog.d(TAG, "successful ping: size=%d, speed=%d (bytes/sec)", size, mWireStatistic.getBytesPerSecond());
         }
         else
         {
            // A failed ping records a 1-byte, 1-ms sample, which pulls the average rate down.
            mWireStatistic.add(1,1);
         }
      }
      if ( mServiceInterface != null )
      {
         try
         {
            mServiceInterface.setBytesPerSecond(mWireStatistic.getBytesPerSecond());
            mLog.d(TAG, "perceived service speed=%d (bytes/sec)", mServiceInterface.getBytesPerSecond());
                if  (isOTGModeActive())
            {
            	// This JSON object is built and then discarded. The OTG link speed is not sent
            	// anywhere here.
            	JSONObject dc = new JSONObject();
            	dc.put("link_speed", mWireStatistic.getAverageTransferRate());
            }
         } catch (Exception e)
         {
            mLog.e(TAG, "ERROR testBandWidth()", e);
         }
      }
   }

   /**
    * Synchronously ping the peer with a test file of the given size.
    * @param size number of bytes to send
    * @return false if the remote call failed
    */
   private boolean ping(int size) {
      boolean result = true;
      // The timestamp is appended straight onto the directory path with no separator, so the test
      // file sits next to the destination folder and not inside it.
      File ping = new File(getDestination().getAbsolutePath() + String.valueOf(System.currentTimeMillis()));
      try
      {
         mServiceInterface.testPing(size, ping.getAbsolutePath());
      } catch (RemoteException e)
      {
         mLog.e(TAG, "ERROR ping(%d)", e, size);
         result = false;
      } catch (Exception e)
      {
         mLog.e(TAG, "ERROR ping()", e);
      }
      // The test file is removed whether or not the remote call succeeded.
      if (ping.exists())
      {
         ping.delete();
      }
      return result;
   }


   /**
    * Estimates the number of milliseconds needed to transfer the given number of bytes
    */

   protected long getEtaTimeValue(long transferSizeInBytes)
   {

      long etaTime = 0;

      if (mWireStatistic != null)
      {
         etaTime = mWireStatistic.calculateMilliseconds(transferSizeInBytes);
      }

      return etaTime;
   }


   /**
    * Final step of a session, reached from stopTransfer, sendUserFinished, deviceRemoved and the
    * start error paths.
    */
   protected void sendBARTDoneBroadcast()
   {

       boolean dataCollectionEnabled = mContext.getResources().getBoolean(R.bool.mct_data_collector_enable);
       // This is cleared before the check and set again only when an upload actually starts.
       DC_UPLOAD_IN_PROGRESS = false;
       // On the target with data collection on, finishing waits for the DC upload, and the
       // receiver for that upload sends transfer_complete. Every other case sends
       // transfer_complete at once.
       if (dataCollectionEnabled && mtransferMode.contentEquals("target") && DC_UPLOAD_DONE == false ){
        mLog.d(TAG,"Registering the broadcast receiver for dc upload complete");
        createDcUploadCompleteReceiver();
        DC_UPLOAD_IN_PROGRESS = true;
           DC_UPLOAD_DONE = false;
        mLog.d(TAG,"Sending DC upload");
          uploadDC();
      }
       else{
        mLog.d(TAG,"Stopping the launcher Service");
           Intent intent = new Intent("com.minonia.mct.android.ui.transfer_complete");
         MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent  );
      }
   }

    private BroadcastReceiver mdcUploadCompleteReceiver = null;


    /**
     * Each upload-complete broadcast sends transfer_complete and clears the in-progress flag. The
     * receiver is removed in unregisterReceivers.
     */
    private void createDcUploadCompleteReceiver(){
        mdcUploadCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mLog.d(TAG,"Stopping the launcher Service");
                Intent intent1 = new Intent("com.minonia.mct.android.ui.transfer_complete");
            MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent1  );
                DC_UPLOAD_IN_PROGRESS = false;
            }
        };
        mLog.d(TAG,"createDcUploadCompleteReceiver");
        MCTBroadcastManager.getInstance(mContext)
                .registerReceiver(mdcUploadCompleteReceiver, new IntentFilter("com.minonia.mct.android.ui.upload_dc_records_completed"));

    }
     
     /**
      * Only p2p sessions notify the service. For other types nothing is sent, and
      * sendBARTDoneBroadcast is not reached from here.
      */
     protected void sendUserFinished (final int delaytime)
    {

          if ( mtransferType.contentEquals("p2p"))
           {
                  new Thread (new Runnable() {
                      @Override
                      public void run() {
                          try {
                              // The delay lets the last progress broadcasts land before
                              // userFinished. Callers pass 100 for an empty selection and 500
                              // after full completion.
                              if(delaytime > 0) {
                              Thread.sleep(delaytime);
                              }

                          if (mServiceInterface != null) {
                              try {
                                  mLog.d(TAG, "Sending userFinished");
                                  // In OTG mode the USB peer is told that the transfer ended
                                  // before the service receives userFinished.
                                  if(true == isOTGModeActive()) {
                                  OTGManager mOTGInstance = OTGManager.getInstance(mApp.getApplicationContext(), mLog, null);
                                  if (mOTGInstance != null) {
                                      mOTGInstance.signalTransferEnded();
                                  }
                                  }
                                  mLog.d(TAG, "Sending userFinished");
                                  mServiceInterface.userFinished();
                                  // Finishing follows userFinished, so when userFinished throws,
                                  // the finish broadcast is not sent.
                                  sendBARTDoneBroadcast();
                              } catch (RemoteException e) {
                                  mLog.e(TAG, "Error mServiceInterface.userFinished()", e);    

                              }
                          }
                          } catch (InterruptedException e) {
                              mLog.e(TAG, "Error mServiceInterface.userFinished()", e);    

                          }
                      }
                }).start();
           }
     } 
     
    public void resetCommand() {

            mLog.d(TAG, "RESET COMMAND");

            // Set before the worker starts, so loops polling isResetting() abort right away.
            // shutdown() clears it at the end.
            serviceResetting = true;
            
                // resetTransfer may block while stopping or cancelling, so it runs off the
                // caller's thread, and shutdown then follows on that same thread.
                new Thread (new Runnable() {
                        @Override
                        public void run() {
                                resetTransfer();
                                shutdown();
                        }
                }).start();
    }

    /**
     * An OTG peer is told of the cancel in both branches before the local stop or cancel runs.
     */
    private void resetTransfer() {
        if (isTransferRunning())
        {
            if ( isOTGModeActive() ) {
                OTGManager mOTGInstance = OTGManager.getInstance(mApp.getApplicationContext(), mLog, null);
                mOTGInstance.signalTransferCancelled();
            }
            stopTransfer();
        } 
        else{
            if( isOTGModeActive() )
            {
                 OTGManager mOTGInstance = OTGManager.getInstance(mApp.getApplicationContext(), mLog, null);
                mOTGInstance.signalTransferCancelled();
        }

                cancelTransfer();
            }
        } 
    
    /**
     * Tears down at once without stopping or cancelling a transfer first.
     */
    public void killCommand()
    {
        mLog.d(TAG, "KILL COMMAND");
        shutdown();
    }

    protected void pauseTransfer (){
        stopTransfer();
    }

    protected void resumeTransfer() {
        startTransfer(0);
    }

    /**
     * The order is the OTG listener, standalone source-side OTG, receivers, the service binding,
     * and finally the reset flag.
     */
    public void shutdown() 
    {
    	// The OTG listener is removed first, so no further device events run against a helper that
    	// is being torn down.
    	doOTGUnSubscribe();

        //ONLY STOP OTG SOURCE-SIDE IF STANDALONE
        if (MctUtils.isStandaloneApp(mContext)) {
            Mct.getInstance().stopSourceSideOTG();
            // delete the source responder folders
            OTGManager.removeSourceResponderFolders();

        }
    	mLog.d(TAG, "Unregistering Receivers");
        unregisterReceivers();
        mLog.d(TAG, "Unbinding from mobileContentTransfer Service");
        disconnectFromService();

        this.setResetCommand(false);

    }

    /**
     * Sends the cancel to the service and stops the SDK's inventory extraction on a worker, then
     * waits here.
     */
    protected void cancelTransfer()
    {
        mLog.d(TAG, "cancelTransfer::");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mServiceInterface != null) {
                        mLog.d(TAG, "Sending cancelTransfer &extraction (1)");
                        mServiceInterface.cancelTransfer();

                    }
                    mLog.d(TAG, "Sending cancelTransfer &extraction222 (1)");
                    Mct.getInstance().cancelInventoryExtraction();
                } catch (RemoteException e) {
                    mLog.d(TAG, "Exception in cancelTransfer&extraction " + e.toString());
                }
            }
        }).start();

        // Blocks the caller until the service reports no transfer running. This wait has no time
        // limit, unlike stopTransfer's.
        while (isTransferRunning()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the stop on a worker, then polls the service from the calling thread.
     */
    protected void stopTransfer()
    {
        mLog.d(TAG, "stopTransfer::");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mServiceInterface != null) {
                        mLog.d(TAG, "Sending stopTransfer (2)");
                        mServiceInterface.stopTransfer();

                    }
                } catch (RemoteException e) {
                    mLog.d(TAG, "Exception in stopTransfer");
                }
            }
        }).start();

        int nTotal = 0;
        // Waits at most 5000 ms in 500 ms steps, then always reports stopped (13) and finishes the
        // session, even if the service is still running.
        while (isTransferRunning() && nTotal < 5000) {
            try {
                int nTimeoutmsec = 500;
                Thread.sleep(nTimeoutmsec);
                nTotal = nTotal + nTimeoutmsec;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

		MctUpdateBroadcast.broadcastUpdate(mContext, 13);
        sendBARTDoneBroadcast();		
    }

    /**
     * A disconnected service or a failed remote call counts as not running.
     */
    private boolean isTransferRunning() {
        boolean bisRunning = false;
        try {
            if (mServiceInterface != null && mServiceInterface.isTransferRunning()) {
                bisRunning = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return bisRunning;
    }

    private TransferableCategory getCurrentTransferableCategory(AllTransferableCategories allTransferCat,
                                                                String sCurrCatName)
    {
       TransferableCategory currentCategory = null;
       if (TextUtils.isEmpty(sCurrCatName))
          return null;

       // Progress for any message subcategory is reported as one combined "messages.sync"
       // category, summing count, size, remaining and transferred files.
       if( isMessagesCategory( sCurrCatName ))
       {
          int messagesCount = 0, messagesTransferredFiles = 0;
          long messagesSizeInBytes = 0, messagesRemaining = 0;
          // Example: SMS 100 files/1 MB and MMS 20 files/5 MB give messages.sync with 120 files
          // and 6 MB.
          for( int i = 0; i < allTransferCat.size(); i++) {
                   TransferableCategory category = allTransferCat.get(i);
            if( isMessagesCategory(category.getName()) )
            {
               messagesCount += category.getCount();
               messagesSizeInBytes += category.getSizeInBytes();
               messagesRemaining += category.getRemaining();
               messagesTransferredFiles += category.getTransferredFiles();
            }
          }
          currentCategory = new TransferableCategory("messages.sync", messagesCount, messagesSizeInBytes, messagesRemaining);
          currentCategory.setTransferredFiles(messagesTransferredFiles);
       }
       else
       {
          // Any other name must match exactly. With no match this returns null, and the progress
          // receiver skips the update.
          for( int i = 0; i < allTransferCat.size(); i++) {
                  TransferableCategory category = allTransferCat.get(i);
            if(category.getName().equals(sCurrCatName))
            {
               currentCategory = category;
               break;
            }
          }
       }

       return currentCategory;
    }
    
    /**
     * Names that are merged into the single messages.sync entry for progress and selection.
     */
    protected boolean isMessagesCategory(String categoryName)
    {
       return "messages.sync".equals(categoryName) ||
              "sms.sync".equals(categoryName) ||
              "mms.sync".equals(categoryName) ||
              "mms.sync.attachments".equals(categoryName);
    }

    protected void broadcastDCEvent(final int dcEvent, final int eventParam)
    {
       final Intent dc = new Intent("com.minonia.mct.android.ui.launcher_dc_event");

          // Only event 23 (error) gets an ID and error code. Any other dcEvent is broadcast with
          // no extras.
          if (dcEvent == LauncherIntentService.DC_EVENT_ERROR)
          {
             dc.putExtra("LAUNCHER_DC_EVENT_ID", LauncherIntentService.DC_EVENT_ERROR);
             dc.putExtra("LAUNCHER_DC_ERROR_CODE", eventParam);
          }
          MCTBroadcastManager.getInstance(mContext).sendBroadcast(dc);

   }
   
   /**
    * When a device is given, pairing counts as done without further checks. Otherwise it looks for
    * a plugged-in device and sends update 31 itself when it finds one.
    */
   protected boolean setOTGMode(UsbDevice usbdevice)
   {
    boolean bOTGPaired = true;

    if (usbdevice != null) {
        mLog.d(TAG, "setOTGMode (1) : " + usbdevice.getDeviceName() );
       OTGManager.getInstance(mContext, mLog, null).setOTGMode(usbdevice);
    }
    else {

        UsbDevice newusbdevice = OTGManager.isOTGDevicePluggedIn(mContext);
        if (newusbdevice != null) {
            mLog.d(TAG, "setOTGMode (2) : " + newusbdevice.getDeviceName() );
            OTGManager.getInstance(mContext, mLog, null).setOTGMode(newusbdevice);

            MctUpdateBroadcast.broadcastUpdate(mContext, 31, "Target is paired with OTG source device");
        }
        else{
            bOTGPaired = false;
        }
    }
    return bOTGPaired;
   }
   

    
    /**
     * Adds this helper as the OTG manager's listener at most once per subscription.
     */
    private void doOTGSubscribe()
    {
        
                mLog.d(TAG, " doOTGSubscribe : " +  motgSubscribed );
                if (false == motgSubscribed)
                {
                    motgSubscribed = true;
                    
                 
                    // The listener is kept statically so that doOTGUnSubscribe removes exactly the
                    // instance that was added.
                    mlastListener = this;
                    OTGManager.getInstance(mContext, mLog, null).addListener(mlastListener);

                    
                    mLog.d(TAG, "doOTGSubscribe addListener subscribed: ");
                }
    }

    /**
     * Removes the remembered listener and clears it, so a later doOTGSubscribe can add a listener
     * again.
     */
    private void doOTGUnSubscribe()
    {
                mLog.d(TAG, "doOTGUnSubscribe : " +  motgSubscribed );
                if (true == motgSubscribed)
                {
                    motgSubscribed = false;
                    OTGManager.getInstance(mContext, mLog, null).removeListener(mlastListener);

                    mLog.d(TAG, "doOTGUnSubscribe removeListener un-subscribed: ");
                    
                    mlastListener = null;
                }

    }
   
    

   /**
    * Only logs the event. Pairing goes through pairOtg instead.
    */
   @Override
   public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice)
   {
       mLog.d(TAG, "OTG deviceAdded " + usbDevice.getDeviceName());
       
   }

   /**
    * The removal flag stays true for the rest of this helper's life, so pairOtg sees it on any
    * later attempt too.
    */
   @Override
   public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice)
   {

       mLog.d(TAG, "OTG deviceRemoved");
       motgDeviceRemoved = true;
       // Removing the device during OTG mode ends the transfer and finishes the session, including
       // the DC upload path.
       if(true == this.isOTGModeActive() )
       {
           OTGManager.getInstance().signalTransferEnded();
           MctUpdateBroadcast.broadcastUpdate(mContext, 32, "OTG source removed");
           sendBARTDoneBroadcast();
       }
   }

   /**
    * Asks the SDK each time. It answers false when SDK set-up never assigned
    * mMobileContentTransfer.
    */
   public boolean isOTGModeActive()
   {
       if(mMobileContentTransfer != null ){
           return mMobileContentTransfer.isOTGModeActive();
       }
       else{
           return false;
       }
   }

   @Override
   public void sourceModeStopped()
   {
   }

   @Override
   public void sourceModeStarted()
   {
   }

   /**
    * Gets the peer's DC JSON from OTG or from the service, and forwards it as a REMOTE_DC event. A
    * null result sends nothing, and failures are only logged.
    */
   protected void setRemoteDataCollection()
   {
       try
       {
           if (mServiceInterface != null) {
           String dcJsonData = null;
               if(isOTGModeActive())
               {
                  dcJsonData = OTGManager.getInstance().getRemoteDataCollectionData();
               }
               else

               {
                  dcJsonData = mServiceInterface.getDataCollection(40000);
               }

        mLog.e(TAG, "setRemoteDataCollection() : %s", dcJsonData);

               if (dcJsonData != null)
               {
                   final Intent dcEvent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");
                   dcEvent.putExtra("LAUNCHER_DC_EVENT_ID", LauncherIntentService.DC_EVENT_REMOTE_DC);
                   dcEvent.putExtra("REMOTE_DC_JSON", dcJsonData);
                   MCTBroadcastManager.getInstance(mContext).sendBroadcast(dcEvent);
               }
           }
       } catch (Exception e) {
           mLog.e(TAG, "ERROR setRemoteDataCollection()", e);
       }
   }

   /**
    * Reports whether this device's Wi-Fi hotspot is on. It takes a Context instead of using this
    * helper's fields, so it can be called without an instance.
    */
   public static boolean IsAPModeEnabled(Context context)
       {
           boolean retValue = false;
           WifiManager wifiControl = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
           if (wifiControl != null)   {
               try  {
                    // isWifiApEnabled is reached by reflection. Any failure, including a missing
                    // method, counts as AP mode disabled.
                    Method method = wifiControl.getClass().getDeclaredMethod("isWifiApEnabled");
                    retValue = (Boolean) method.invoke(wifiControl);
                }
                catch (Exception e) {
                  android.util.Log.e(TAG, "isWifiApEnabled", e);
                  return false;
               }
           }
           return retValue;
       }

    /**
     * Returns true if this app needs to be the default messaging app for the restore.
     * @return true if the app has to be the default messaging app
     */
    protected boolean needToBeDefaultMessagingApp(boolean paired)
    {
        // Returns false in this class, so processStandardItems never shows the question here. A
        // subclass can override it to require the messaging role.
        return false;
    }
}
