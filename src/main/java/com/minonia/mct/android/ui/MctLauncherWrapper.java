/*
 * Drives a content-transfer launcher service from the host app as a process-wide singleton,
 * talking to it only through local broadcasts and a started service. start() registers six local
 * receivers, packs the transfer settings and a pairing string carrying a random per-process key
 * into a Bundle, and starts LauncherIntentService; stop() removes the registrations and sends a
 * cancel-scan command. Commands such as startTransfer() travel as broadcasts of one shared action
 * with an integer COMMAND_ID extra. Status broadcasts return through statusUpdate(), which parses
 * key=value lines, records the listening port and fires the inventory callback once per session,
 * while five server-event receivers forward to optional listeners. getInstance(Context) must
 * supply the context before start() or any command, since these all read the static context.
 */
package com.minonia.mct.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.StatusObserver;
import com.minonia.mct.android.ui.launcher.StatusUpdateReceiver;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance; the launcher state, context and file-share content are static, and start()
 * and stop() are synchronized on the instance so they cannot interleave.
 */
public class MctLauncherWrapper implements StatusObserver
{
		// MctLauncherWrapper instance
	private static MctLauncherWrapper ourInstance = new MctLauncherWrapper(false);
	
    private static final String TAG = MctLauncherWrapper.class.getSimpleName();
    /**
     * Only two launcher states exist: start() moves NOT_STARTED to STARTING and stop() moves it
     * back, and no other state is ever set here.
     */
    public  static final int 	STATE_NOT_STARTED = 1;
    public  static final int 	STATE_STARTING = 2;
    						 
    /**
     * Sixteen characters drawn once in the constructor and sent inside the pairing string by
     * start(); because the singleton is built once, the key is the same for the life of the
     * process.
     */
    private String encryptionKey = null;
    
    /**
     * Stays 0 until a status-26 update reports MCT_EVENT_LISTENING_PORT.
     */
    private int serverPort = 0;
    
    /**
     * Static so getInstance(Context) can set it; start() dereferences it directly, so it must be
     * non-null before start() runs.
     */
    private static Context theContext = null;
    
    private final String launcherPackageName = "com.minonia.mct.android.ui.launcher";

    /**
     * Values for the TRANSFER_MODE extra; start() only ever sends fileshare or both.
     */
    private final String TRANSFER_MODE_EXTRA = "TRANSFER_MODE";
    private final String TRANSFER_MODE_SOURCE = "source";
    private final String TRANSFER_MODE_TARGET = "target";
    private final String TRANSFER_MODE_DEFAULT = "default";
    private final String TRANSFER_MODE_BOTH = "both";
    private final String TRANSFER_MODE_FILE_SHARE = "fileshare";

    /**
     * start() always sends p2p as the transfer type.
     */
    private final String TRANSFER_TYPE_EXTRA = "TRANSFER_TYPE";
    private final String TRANSFER_TYPE_P2P = "p2p";
    private final String TRANSFER_TYPE_CLOUD = "cloud";
    private final String TRANSFER_TYPE_BOTH = "both";

    private String mDefaultSmsApp;

    /**
     * start() always sends hide for both the UI mode and the category selection mode.
     */
    private final String UI_MODE_EXTRA = "UI_MODE";
    private final String UI_MODE_SHOW = "show";
    private final String UI_MODE_HIDE = "hide";

    private final String PAIR_STRING_EXTRA = "PAIR_STRING";

    private final String DOWNLOAD_DIR_EXTRA = "DOWNLOAD_DIR";

    /**
     * Used by sendTransferCommand(): only command ID 1 adds this extra, with the value all.sync.
     */
    private final String MCT_COMMAND_CATEGORY_SELECTION_EXTRA = "CATEGORY_SELECTION";
    private final int MCT_COMMAND_CATEGORY_SELECTION_ID = 1;
    private final String MCT_COMMAND_CATEGORY_SELECTION_DEFAULT = "all.sync";

    private final String MCT_COMMAND_START_TRANSFER_EXTRA = "START_TRANSFER";
    private final int MCT_COMMAND_START_TRANSFER_ID = 2;

    private final String MCT_COMMAND_PAUSE_TRANSFER_EXTRA = "PAUSE_TRANSFER";
    private final int MCT_COMMAND_PAUSE_TRANSFER_ID = 3;

    private final String MCT_COMMAND_RESUME_TRANSFER_EXTRA = "RESUME_TRANSFER";
    private final int MCT_COMMAND_RESUME_TRANSFER_ID = 4;

    private final String MCT_COMMAND_CANCEL_TRANSFER_EXTRA = "CANCEL_TRANSFER";
    private final int MCT_COMMAND_CANCEL_TRANSFER_ID = 5;

    private final String CATEGORY_TIMELINE_ALL = ":all";

    private final String CATEGORY_SELECTION_EXTRA = "CATEGORY_SELECTION";
    private final String CATEGORY_SELECTION_ALL = "all.sync";
    /**
     * Joins all.sync and :all into all.sync:all, which start() passes as the category selection.
     */
    private final String CATEGORY_SELECTION_ALL_TIMELINE_ALL = CATEGORY_SELECTION_ALL + CATEGORY_TIMELINE_ALL;

    private final String CATEGORY_SELECTION_MODE_EXTRA = "CATEGORY_SELECTION_MODE";
    private final String CATEGORY_SELECTION_MODE_SHOW = "show";
    private final String CATEGORY_SELECTION_MODE_HIDE = "hide";

    /**
     * Key under which every transfer command broadcast carries its integer command ID.
     */
    private static final String MCT_TRANSFER_COMMAND_ID_EXTRA = "COMMAND_ID";
    
    /**
     * Shared logger created by the constructor; getInstance(Context) switches its Logcat output on
     * or off.
     */
    protected static Log mLog;

    /**
     * Returns the singleton without setting the context, so commands only reach the launcher if
     * getInstance(Context) was called earlier.
     */
    public static MctLauncherWrapper getInstance()
    {
        return ourInstance;
    }

    private MctLauncherWrapper()
    {
    }

	/**
	 * Volatile so getCurrentState() sees the latest value from any thread without locking; it is
	 * written in the constructor, start() and stop().
	 */
	private static volatile int currentLauncherState = STATE_NOT_STARTED;

    public int getCurrentState()
    {
        return currentLauncherState;
    }

    /**
     * Builds the single instance with Logcat output off, creates the status receiver with this
     * object as its observer, and draws the encryption key.
     */
    private MctLauncherWrapper(boolean enableLogging)
    {
    	currentLauncherState = STATE_NOT_STARTED;
    	
    	mLog = new LogImpl();
    	mLog.logToLogCat(enableLogging);
        statusUpdateReceiver = new StatusUpdateReceiver();
        statusUpdateReceiver.setObserver(this);
        statusUpdateReceiver.setObserversLog(mLog);
        SecureRandom random = new SecureRandom();

        // Encryption key will be sixteen characters
        StringBuilder sb = new StringBuilder(16);
        // Each of the 16 positions picks one of the 79 characters in the alphabet string;
        // nextInt(79) returns 0 to 78, so every index is in range.
        for ( int i = 0; i < 16; ++i )
        {
            sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%<>?;:^&*()+=".charAt( random.nextInt(79)) );
        }
        encryptionKey = sb.toString();
    }

	/**
	 * These three accessors pass straight through to static state in LauncherIntentService, so
	 * they return whatever that service holds at the time of the call.
	 */
	public static MobileContentTransfer get_mMobileContentTransfer() {
		return LauncherIntentService.get_mMobileContentTransfer();
	}

	public static TransferServiceRemoteInterface get_mServiceInterface() {
		return LauncherIntentService.get_mServiceInterface();
	}

	public static ServiceConnection get_mServiceConnection() {
		return LauncherIntentService.get_mServiceConnection();
	}

    public String getEncryptionKey()
    {
        return encryptionKey;
    }

    public int getServerPort()
    {
		mLog.i(TAG,"Server Port: getServerPort=%d",serverPort);
        return serverPort;
    }

    /**
     * Called from statusUpdate() when a status-26 update arrives; the value is then returned by
     * getServerPort().
     */
    public void setServerPort(int portNumber)
    {
        serverPort = portNumber;
		mLog.i(TAG,"Server Port: setServerPort=%d",serverPort);
    }

	/**
	 * Broadcasts a transfer command with the given ID; only the category-selection ID 1 also
	 * carries the default selection all.sync.
	 */
	private void sendTransferCommand(int commandId){
		Intent myIntent = new Intent( "com.minonia.mct.transferCommand");
		myIntent.putExtra(MCT_TRANSFER_COMMAND_ID_EXTRA, commandId);
		if (commandId == MCT_COMMAND_CATEGORY_SELECTION_ID){
			myIntent.putExtra(MCT_COMMAND_CATEGORY_SELECTION_EXTRA, MCT_COMMAND_CATEGORY_SELECTION_DEFAULT);
		}
        MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).sendBroadcast(myIntent);
		mLog.d( TAG, "sendBroadcast "+ "com.minonia.mct.transferCommand");
	}

	/**
	 * Sends command 6 with the given URL under TARGET_MODE, using the same action and ID extra as
	 * the other commands.
	 */
	public void setTargetMode(String mctUrl)
    {
        Intent myIntent = new Intent( "com.minonia.mct.transferCommand" );
        myIntent.putExtra( MCT_TRANSFER_COMMAND_ID_EXTRA, 6 );
        myIntent.putExtra( "TARGET_MODE", mctUrl );
        MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).sendBroadcast(myIntent);
        mLog.d( TAG, "sendBroadcast "+ "com.minonia.mct.transferCommand");
    }

	/**
	 * Unlike the other commands, this call goes straight to the MobileContentTransfer held by
	 * LauncherIntentService instead of a broadcast, and does nothing while that object is null.
	 */
	public void setOTGMode(UsbDevice anUsbDevice)
	{
		MobileContentTransfer mMobileContentTransfer = get_mMobileContentTransfer();
		if (mMobileContentTransfer != null)
			mMobileContentTransfer.setOTGMode(anUsbDevice);	
	}	
	/**
	 * Sends START_TRANSFER (ID 2) as a local broadcast; nothing here checks that start() has run.
	 */
	public void startTransfer()
	{
        Intent myIntent = new Intent( "com.minonia.mct.transferCommand" );
        myIntent.putExtra( MCT_TRANSFER_COMMAND_ID_EXTRA, MCT_COMMAND_START_TRANSFER_ID );
        MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).sendBroadcast(myIntent);
        mLog.d( TAG, "sendBroadcast "+ "com.minonia.mct.transferCommand");
    }
		
	/**
	 * Sends command 8; stop() calls this after removing all receivers.
	 */
	public void cancelScan()
    {
        Intent myIntent = new Intent( "com.minonia.mct.transferCommand" );
        myIntent.putExtra( MCT_TRANSFER_COMMAND_ID_EXTRA, 8 );
        MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).sendBroadcast(myIntent);
        mLog.d( TAG, "sendBroadcast "+ "com.minonia.mct.transferCommand");
    }

    /**
     * Sends command 11 with no other extras.
     */
    public void generateSessionId()
    {
        Intent myIntent = new Intent( "com.minonia.mct.transferCommand" );
        myIntent.putExtra( MCT_TRANSFER_COMMAND_ID_EXTRA, 11 );
        MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).sendBroadcast(myIntent);
        mLog.d( TAG, "sendBroadcast "+ "com.minonia.mct.transferCommand");
    }

    @Override
    public String getListenerTag()
    {
        return TAG;
    }
    
    
    /**
     * Compared with each incoming shortMessage; the worker thread in statusUpdate() starts only
     * when the two differ.
     */
    String sprevShortMsg = "";
    
	/**
	 * Called through StatusUpdateReceiver for each status broadcast; despite its name, jsonData is
	 * parsed as newline-separated key=value lines into jsonMap before the status code is examined.
	 */
	@Override
	public void statusUpdate(final int statusCode, String tag,
			String shortMessage, String jsonData) {
		int index = 0;
		mLog.i(TAG, shortMessage);
		// parse the "key=value" lines into a map
		String key = null;
		String value = null;
		boolean keyToken = true;
		int beginIndex = 0;
		int endIndex = 0;
		Map<String, String> jsonMap = new HashMap<String, String>();
		// A single pass: key mode waits for an '=', then value mode waits for a newline or the
		// last character. For "A=1\nB=2", the '=' at 1 sets beginIndex 2, the newline at 3 gives
		// value "1" and key "A" and moves index to 4, then the '=' at 5 sets beginIndex 6 and the
		// last character at 6 gives value "2" and key "B".
		for (int i = 0; i < jsonData.length(); i++) {
			if (keyToken) {
				// Only the first '=' of a line splits it, so later '=' signs stay in the value; a
				// line with no '=' keeps the scan in key mode and its text becomes part of the
				// next key, and an '=' as the very last character leaves that key unstored.
				if (jsonData.charAt(i) == '=') {
					endIndex = i;
					beginIndex = i + 1;
					keyToken = false;
				}
			} else if ((i == jsonData.length() - 1) || (jsonData.charAt(i) == '\n')) {
				// At the last character the value must include it, so endIndex is one past i; at a
				// newline the newline itself is left out.
				endIndex = i + 1 == jsonData.length() ? i + 1 : i;
				value = jsonData.substring(beginIndex, endIndex);
				value = value.trim();
				key = jsonData.substring(index, beginIndex - 1);
				key = key.trim();
				index = i + 1;
				keyToken = true;
				// A repeated key overwrites the earlier value.
				jsonMap.put(key, value);
			}
		}

		// Status 26 must carry MCT_EVENT_LISTENING_PORT as an integer; if the key is absent or not
		// a number, parseInt throws NumberFormatException on the calling thread.
		if (statusCode == 26) {
			setServerPort(Integer.parseInt(jsonMap.get("MCT_EVENT_LISTENING_PORT")));
		}
		
		if (!(sprevShortMsg.contentEquals(shortMessage))) {
			shortMessage += "\n";

			// The inventory callback and the receiver removal run on a new thread, so the listener
			// is called off the thread that delivered the status.
			new Thread(new Runnable() {
				public void run() {
					switch (statusCode){
					// Codes 22 and 26 do nothing here; 26 was already handled before the thread
					// started.
					case 22: 
						break;
					case 26:
							break;
					case 6:
							// bstartedTransfer is reset by each start(), so the inventory
							// callback fires at most once per session, on the first status 6.
							if (!bstartedTransfer) {
								bstartedTransfer = true;
								if (m_InventoryRetrieved_Listener!=null) m_InventoryRetrieved_Listener.callback();
							}
							break;
					}
	                // we no longer need the StatusUpdateReceiver
	                // so we should unregister and set to null
	                if (statusUpdateReceiver != null) {
	                    // Status 2 removes the status receiver and clears the field; start()
	                    // creates and registers a new one when it finds the field null.
	                    if (statusCode == 2) {
	                    	MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(statusUpdateReceiver);
	                        statusUpdateReceiver = null;
	                    }
	                }
				}
			}).start();
		}
	}

    /**
     * Unregisters the receivers and sends a cancel-scan command
     */
	public synchronized void stop()
    {	mLog.d(TAG, "onStop(): currentLauncherState=%d", currentLauncherState);
    	// Does nothing when already stopped; otherwise removes the same six receivers that start()
    	// registered, then sends cancel-scan.
    	if (currentLauncherState != STATE_NOT_STARTED) {
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(statusUpdateReceiver);
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(my_ACTION_SERVER_TRANSFERRING_ACTIVITY_BroadcastReceiver);
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(my_ACTION_SERVER_END_ACTIVITY_BroadcastReceiver);
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(my_ACTION_SERVER_CANCELLED_ACTIVITY_BroadcastReceiver);
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(my_ACTION_SERVER_PIN_ACTIVITY_BroadcastReceiver);
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).unregisterReceiverLocal(my_ACTION_SERVER_INACTIVITY_BroadcastReceiver);
			
			cancelScan();
			// Resetting to NOT_STARTED is what lets the next start() run its body again.
			currentLauncherState = STATE_NOT_STARTED;
			mLog.d(TAG, "onStop(): changed currentLauncherState=%d", currentLauncherState);
    	}              
    }

    /**
     * Recreated by start() when null; statusUpdate() clears it on status 2.
     */
    private StatusUpdateReceiver statusUpdateReceiver;

    /**
     * Runs its body only from NOT_STARTED; further calls are ignored until stop() resets the
     * state.
     */
    public synchronized void start()
    {
    	mLog.d(TAG, "start(): currentLauncherState=%d", currentLauncherState);
        if (currentLauncherState == STATE_NOT_STARTED) {
        	currentLauncherState = STATE_STARTING;
        	bstartedTransfer = false;
        	
        	// Copies the encryption mode string resource into the static BaseHandler.smartEncr;
        	// this is the first use of theContext here, so a null context fails at this point.
        	BaseHandler.smartEncr = theContext.getResources().getString(R.string.mct_encryption_mode);
			mLog.d(TAG, "mct_encryption_mode=%s",BaseHandler.smartEncr);

        	// need to create the StatusUpdateReceiver instance for receiving status broadcasts
	        if (statusUpdateReceiver == null)
	        {
	            statusUpdateReceiver = new StatusUpdateReceiver();
	            statusUpdateReceiver.setObserver(this);
	            statusUpdateReceiver.setObserversLog(mLog);
	        }
			// All receivers are registered before startService(), so events the service sends
			// right away already have a receiver.
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).registerReceiverLocal(statusUpdateReceiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).registerReceiverLocal(my_ACTION_SERVER_TRANSFERRING_ACTIVITY_BroadcastReceiver, new IntentFilter("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).registerReceiverLocal(my_ACTION_SERVER_END_ACTIVITY_BroadcastReceiver, new IntentFilter("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).registerReceiverLocal(my_ACTION_SERVER_CANCELLED_ACTIVITY_BroadcastReceiver, new IntentFilter("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).registerReceiverLocal(my_ACTION_SERVER_PIN_ACTIVITY_BroadcastReceiver, new IntentFilter("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));
			MCTBroadcastManager.getInstance(MctLauncherWrapper.theContext).registerReceiverLocal(my_ACTION_SERVER_INACTIVITY_BroadcastReceiver, new IntentFilter("com.minonia.p2p.ACTION_SERVER_INACTIVITY"));
	
	        Bundle bundle = new Bundle();
	        bundle.putString(UI_MODE_EXTRA, UI_MODE_HIDE);
	        // fileShareContent is static and set through setFileShareContent(); when it is present
	        // and in file-share mode the transfer mode is fileshare, otherwise both.
	        if (fileShareContent != null && fileShareContent.isFileShareMode()){
	        	bundle.putString(TRANSFER_MODE_EXTRA, TRANSFER_MODE_FILE_SHARE);
	        }else{
	        	bundle.putString(TRANSFER_MODE_EXTRA, TRANSFER_MODE_BOTH);
	        }
	        bundle.putString(TRANSFER_TYPE_EXTRA, TRANSFER_TYPE_P2P);
	        bundle.putString(CATEGORY_SELECTION_MODE_EXTRA, CATEGORY_SELECTION_MODE_HIDE);
	        bundle.putString(CATEGORY_SELECTION_EXTRA, CATEGORY_SELECTION_ALL_TIMELINE_ALL);
	
	        // create pair string
	
	        String version = "";
	        String name = "";
	        QRCode.Os os = QRCode.Os.android;
	        String useNative = "";
	        // The pairing code is built for Android with an empty version, name and native flag, a
	        // zero numeric argument and the wrapper's encryption key; its toString() becomes the
	        // PAIR_STRING extra.
	        QRCode qrcode =  new QRCode(os, useNative, 0, version, name, getEncryptionKey(), "");
	
	        bundle.putString(PAIR_STRING_EXTRA, qrcode.toString());
	        // set download_dir (path and directory)
	        // The directory is the application name
	        String mctDir = MctUtils.getAppsLabel(theContext);
	        // The download directory is the external storage root followed by a folder named after
	        // the app label returned by MctUtils.
	        bundle.putString(DOWNLOAD_DIR_EXTRA, Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+mctDir);
	
	        Class c;
			try {
				// The service class is looked up by name and the intent is pinned to this app's
				// own package, so the service must be part of the same app.
				c = Class.forName("com.minonia.mct.android.ui.launcher.LauncherIntentService");
		        Intent launcherIntentService = new Intent(theContext, c);
		        launcherIntentService.putExtras(bundle);
				launcherIntentService.setPackage(theContext.getPackageName());
				theContext.startService(launcherIntentService);
				mLog.d(TAG, "start(): init'ed launcher, currentLauncherState=%d", currentLauncherState);
			} catch (ClassNotFoundException e) {
				mLog.i(TAG,"Class NOT FOUND!");
			}	}
    }

    /**
     * Read and set from the worker threads that statusUpdate() starts.
     */
    private boolean bstartedTransfer = false;
	/**
	 * All listeners are optional; each receiver and statusUpdate() check for null before calling.
	 */
	private InventoryRetrieved_Callback m_InventoryRetrieved_Listener;
	private ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback m_ACTION_SERVER_TRANSFERRING_ACTIVITY_Listener;
	private ACTION_SERVER_END_ACTIVITY_Callback m_ACTION_SERVER_END_ACTIVITY_Listener;
	private ACTION_SERVER_CANCELLED_ACTIVITY_Callback m_ACTION_SERVER_CANCELLED_ACTIVITY_Listener;
	private ACTION_SERVER_PIN_ACTIVITY_Callback m_ACTION_SERVER_PIN_ACTIVITY_Listener;
	private ACTION_SERVER_INACTIVITY_Callback m_ACTION_SERVER_INACTIVITY_Listener;
	/**
	 * Static, so the file-share setting outlives any single start() call and is read when the next
	 * start() picks the transfer mode.
	 */
	private static FileShareContent fileShareContent;

   /**
    * Setters simply replace the listener; passing null turns that notification off.
    */
   public void set_InventoryRetrieved_Callback(InventoryRetrieved_Callback cb) {
		m_InventoryRetrieved_Listener = cb;
	}

	public void set_ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback(ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback cb) {
		m_ACTION_SERVER_TRANSFERRING_ACTIVITY_Listener = cb;
	}

	public void set_ACTION_SERVER_END_ACTIVITY_Callback(ACTION_SERVER_END_ACTIVITY_Callback cb) {
		m_ACTION_SERVER_END_ACTIVITY_Listener = cb;
	}

	public void set_ACTION_SERVER_CANCELLED_ACTIVITY_Callback(ACTION_SERVER_CANCELLED_ACTIVITY_Callback cb) {
		m_ACTION_SERVER_CANCELLED_ACTIVITY_Listener = cb;
	}

	public void set_ACTION_SERVER_PIN_ACTIVITY_Callback(ACTION_SERVER_PIN_ACTIVITY_Callback cb) {
		m_ACTION_SERVER_PIN_ACTIVITY_Listener = cb;
	}

	public void set_ACTION_SERVER_INACTIVITY_Callback(ACTION_SERVER_INACTIVITY_Callback cb) {
		m_ACTION_SERVER_INACTIVITY_Listener = cb;
	}

    /**
     * Each server-event receiver ignores the intent and its extras and only calls its listener
     * with no arguments.
     */
    private BroadcastReceiver my_ACTION_SERVER_TRANSFERRING_ACTIVITY_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// forwards server transferring notifications to the listener
              if (m_ACTION_SERVER_TRANSFERRING_ACTIVITY_Listener!=null) m_ACTION_SERVER_TRANSFERRING_ACTIVITY_Listener.callback();
        }
    };
    
    private BroadcastReceiver my_ACTION_SERVER_END_ACTIVITY_BroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
    	// forwards server end notifications to the listener
              if (m_ACTION_SERVER_END_ACTIVITY_Listener!=null) m_ACTION_SERVER_END_ACTIVITY_Listener.callback();
        }
    };

    private BroadcastReceiver my_ACTION_SERVER_CANCELLED_ACTIVITY_BroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
    	// receives server canceled notification			  
              if (m_ACTION_SERVER_CANCELLED_ACTIVITY_Listener!=null) m_ACTION_SERVER_CANCELLED_ACTIVITY_Listener.callback();
        }
    };

    private BroadcastReceiver my_ACTION_SERVER_PIN_ACTIVITY_BroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
    	// receives server pin notification			  
              if (m_ACTION_SERVER_PIN_ACTIVITY_Listener!=null) m_ACTION_SERVER_PIN_ACTIVITY_Listener.callback();
        }
    };

    private BroadcastReceiver my_ACTION_SERVER_INACTIVITY_BroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
    	// receives server inactivity notification			  
              if (m_ACTION_SERVER_INACTIVITY_Listener!=null) m_ACTION_SERVER_INACTIVITY_Listener.callback();
        }
    };

	/**
	 * Stores the context statically on every call, even a null one, and when it is non-null turns
	 * Logcat output on only for debuggable builds; the same singleton is returned either way.
	 */
	public static MctLauncherWrapper getInstance(Context context) {
		theContext = context;
		if (context!=null){
			boolean debugging =  (0 != (theContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			mLog.logToLogCat(debugging);		
		}
		return ourInstance;
	}
	
	/**
	 * Each of these five interfaces matches one of the server-event actions registered in start().
	 */
	public interface ACTION_SERVER_INACTIVITY_Callback{
		void callback();
	}

	public interface ACTION_SERVER_PIN_ACTIVITY_Callback{
		void callback();
	}

	public interface ACTION_SERVER_CANCELLED_ACTIVITY_Callback{
		void callback();
	}

	public interface ACTION_SERVER_END_ACTIVITY_Callback{
		void callback();
	}

	public interface ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback{
		void callback();
	}

	/**
	 * Fired at most once per session, on a worker thread, after the first status 6.
	 */
	public interface InventoryRetrieved_Callback{
		void callback();
	}

	public static FileShareContent getFileShareContent() {
		return fileShareContent;
	}

	/**
	 * Takes effect at the next start(), which reads it when choosing the transfer mode.
	 */
	public static void setFileShareContent(FileShareContent fileShareContent) {
		MctLauncherWrapper.fileShareContent = fileShareContent;
	}

}
