/*
 * Retrieves a backup from an iOS device attached over USB OTG by driving three native libraries
 * through a lazily created singleton. doIosOtgBackup blocks its caller: it subscribes to
 * OTGManager, starts Initialize on its own thread, and polls shared boolean flags every 500 ms
 * until status text marks pairing or 30 seconds pass. It then runs Backup on an AsyncTask,
 * forwards progress, reports one result code, unsubscribes and calls Stop. Background threads,
 * AsyncTasks and callbacks talk to the waiting thread only through the instance flags, so each
 * wait loop depends on some other path clearing its flag.
 */
package com.minonia.mct.android.ui.launcher.iosotg;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.minonia.mct.sdk.otg.Shell;

import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.storage.util.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class iosOTGRetrieveBackupInternal implements MtpClient.Listener
{
	/**
	 * Static, so at most one listener is registered with OTGManager at a time across the process;
	 * lastListener keeps the exact object to remove.
	 */
	public static boolean subscribed=false;
	public static MtpClient.Listener lastListener = null;

	private static final String TAG = "IOS-OTG-Retrieve";
	private static iosOTGRetrieveBackupInternal instance = null;
	
	private static boolean gbLoaded = false;
	private static Handler handler;
	private static Context theContext=null;
	private static Shell.Interactive rootSession = null;

    private static String kLIBRARYNAME1 = "sncr_usb";
    private static String kLIBRARYNAME2 = "plist";
    private static String kLIBRARYNAME3 = "xml2";
    /**
     * The following flags are written by statusMessageCallback, the AsyncTasks and their threads,
     * and read by the polling loops in doIosOtgBackup.
     */
    private boolean usbmuxdIsStarting=false;
    private boolean usbmuxdIsRunning=false;
    private boolean usbmuxdFailed=false;
    private boolean encryptedDB=false;
    private boolean trustFailed=false;
    private boolean trustNeeded=false;
    private boolean trustObtained=false;
	private boolean tfirst=true;
	private boolean ofirst=true;
    private int backupError=0;
    private boolean backupResults=false;
    private boolean muxdShellIsRunning=false;
    private boolean backupShellIsRunning=false;
    private boolean stopmuxdShellIsRunning=false;
    /**
     * The USB file descriptor passed to Initialize and Backup; it must be set before StartLibMuxd
     * runs, which doIosOtgBackup does.
     */
    private int iosDeviceFd=-1;
    private boolean usePreviousDownload=false;
    private int backupPercentage=0;

    private interface OnBackupResultExitCodes
    {
    }
    
    /**
     * As used here, onBackupResult gets 1 for success and a negative code for failure, while
     * onBackupStatus is always given 0 with a text stage.
     */
    public interface OnBackupResultListener extends OnBackupResultExitCodes
    {
        public void onBackupResult(int errnum, String message);
        public void onBackupStatus(int errnum, String message);
        public void onBackupPercentage(int percentage);
        public void onBackupPercentage(int current_progress, int overall_progress);

    }
    
	private iosOTGRetrieveBackupInternal()
    {
    	
    }
	
	/**
	 * Creates and initializes the instance on the first call only, so the context from that call
	 * is kept; contexts passed later are ignored.
	 */
	public static  iosOTGRetrieveBackupInternal getInstance(Context context)
	{
		if(instance == null) {
			instance = new iosOTGRetrieveBackupInternal();
			instance.init(context);
		}
		return instance;
	}

	@SuppressWarnings("unused")
	public native String  Version();
	/**
	 * Initialize runs on a dedicated thread, and its return is treated as the service no longer
	 * running; a negative return from Initialize, Stop or Backup is handled as failure.
	 */
	@SuppressWarnings("unused")
	public native int  Initialize(String path, int deviceFd);
	@SuppressWarnings("unused")
	public native int  Stop();
	@SuppressWarnings("unused")
	public native int  Backup(String path, int deviceFd);

	/**
	 * Turns status text into flag changes; it is the only shown code that sets usbmuxdIsRunning
	 * true, sets the trust flags or progress, or sets encryptedDB.
	 */
	private void statusMessageCallback(String message) 
	{ 	    
	    if(message != null)
	    	Log.v(TAG, "STATUS MESSAGE RECEIVED : " + message);
	    // These texts deliberately change nothing, and because they are tested first they win over
	    // any later keyword the same text also holds.
	    if(message.contains("client_process in CONNECTED state") || message.contains("Another instance is already running") || message.contains("Could not set configuration") ||  (message.contains("0 devices detected")) || (message.contains("Backup Failed")) || (message.contains("Backup Successful")))
	    {

	    }
	    else if(message.contains("DEVICE PAIRING SUCCESSFUL")) {
			    usbmuxdIsRunning = true;
			    usbmuxdIsStarting = false;
		} else if(message.contains("TRUST NEEDED"))
	    	{trustNeeded = true;}
	    else if(message.contains("TRUST OBTAINED"))
    	{trustObtained = true;}
		else if(message.contains("TRUST SUCCESS"))
    	{trustObtained = true;}
	    else if(message.contains("current_progress:"))
	    {
	    	String mymessage = message;
            // For example "current_progress: 40 :overall_progress: 75" splits into four parts,
            // giving 40 and 75; any other part count is ignored, and non-numeric parts make
            // parseInt throw NumberFormatException here.
            String[] trim = mymessage.split(":");
            if(trim.length == 4) {
                current_progress_percent = Integer.parseInt(trim[1].trim());
                overall_progress_percent = Integer.parseInt(trim[3].trim());
            }
	    }
	    else if(message.contains("CONTENT DB FILE FOUND")) 
	    {
	    	String mymessage = message;
	    	// Expects "CONTENT DB FILE FOUND:<path>"; a path that itself holds a colon yields more
	    	// than two parts and is skipped.
	    	String []trim =mymessage.split(":");
			if(trim.length == 2) {
			    // A true result makes the backup wait loop stop early and the result become -3.
			    encryptedDB = checkForEncryptedDB(trim[1].trim());
            }
	    }
	}
	
    @SuppressWarnings("unused")
	private void runOnUiThread(Runnable runnable)
    {
        handler.post(runnable);
    }

    @Override
    public void sourceModeStarted() {

    }

    @Override
    public void sourceModeStopped() {

    }

    /**
     * The subscribed guard makes repeated calls add the listener only once; unsubscribing clears
     * both static fields.
     */
    private void doOTGSubscribe() {
        Log.d(TAG, "doOTGSubscribe : "+ subscribed);
        if (!subscribed) {
            subscribed = true;
            lastListener = this;
            OTGManager.getInstance(theContext, null, null).addListener(lastListener);
            Log.d(TAG, "addListener subscribed: " + lastListener);
        }
    }

    private void doOTGUnSubscribe() {
        Log.d(TAG, "doOTGUnSubscribe : "+ subscribed);
        if (subscribed) {
            subscribed = false;
            OTGManager.getInstance(theContext, null, null).removeListener(lastListener);
            Log.d(TAG, "removeListener un-subscribed: " + lastListener);
            lastListener = null;
        }
    }
	public int current_progress_percent = 0;
	public int overall_progress_percent = 0;
	@Override
	public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {
        Log.d(TAG, "iosOTGRetrieveBackupInternal -OTG- deviceAdded"+usbDevice.getDeviceName());
	}

	@Override
	public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {
        Log.d(TAG, "iosOTGRetrieveBackupInternal -OTG- deviceRemoved"+usbDevice.getDeviceName());
        // The flag is raised before the task starts and cleared only by stopUsbmuxd, so the loop
        // below blocks this callback until Stop() returns.
        stopmuxdShellIsRunning=true;
        // From API 11, tasks go to the thread pool so they run alongside any other running
        // AsyncTask instead of queuing on the serial executor.
        if(Build.VERSION.SDK_INT >= 11) {
            new StopLibMuxd()
                    .setContext(theContext)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StopLibMuxd()
                    .setContext(theContext)
                    .execute();
        }

        while(stopmuxdShellIsRunning)
        {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // Clearing usbmuxdIsStarting also ends a start-wait loop that doIosOtgBackup may be
        // running.
        usbmuxdIsStarting=false;
        usbmuxdIsRunning=false;
        Log.d(TAG, "iosOTGRetrieveBackupInternal -OTG- deviceRemoved Stopped LibMuxd" + usbDevice.getDeviceName());
    }

    boolean bCorrupted= false;
    /**
     * Blocks the calling thread for the whole run, so it must not be called on the UI thread; the
     * listener is called from this thread.
     */
    public void doIosOtgBackup(String backupPath, int deviceFd, OnBackupResultListener listener)
    {
        doOTGSubscribe();
        int timeout=0;
        // tfirst is reset per call, but "TRUST OBTAINED" is reported at most once over the
        // instance's lifetime because ofirst is never set back to true.
        tfirst=true;
        // Per-call results are cleared before StartLibMuxd is created, since its thread and the
        // status callback set them again.
        encryptedDB=false;
        trustFailed=false;
        backupResults=false;
        iosDeviceFd=deviceFd;
        usbmuxdIsStarting=true;
        if(Build.VERSION.SDK_INT >= 11) {
            new StartLibMuxd()
                    .setContext(theContext)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StartLibMuxd()
                    .setContext(theContext)
                    .execute();
        }
        long sleepTime=500;
        // Thirty seconds: timeout grows by 500 per pass, reaching 30000 after 60 passes, so the
        // 61st pass (30500) is the first to exceed it.
        long timeoutVal=1000 * 30;
        timeout=0;
        while(usbmuxdIsStarting)
        {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeout += sleepTime;
            if(timeout > timeoutVal)
            {
                // On timeout the service is stopped synchronously and the run is marked as a trust
                // failure, which becomes result -1 with "TRUST FAILED".
                stopmuxdShellIsRunning=true;
                if(Build.VERSION.SDK_INT >= 11) {
                    new StopLibMuxd()
                            .setContext(theContext)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new StopLibMuxd()
                            .setContext(theContext)
                            .execute();
                }
                while(stopmuxdShellIsRunning)
                {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                usbmuxdIsStarting=false;
                usbmuxdIsRunning=false;
                trustFailed=true;
                break;
            }
            else
            {
                // TRUST NEEDED goes to the listener at most once per call; once trust is obtained,
                // TRUST OBTAINED is sent instead of it.
                if(trustNeeded){
                    if(trustObtained) {
						if(ofirst) {
							if (listener != null) {
								listener.onBackupStatus(0, "TRUST OBTAINED");
							}
							trustFailed=false;
							ofirst=false;
						}
                    }
                    else if(tfirst)
                    {
                        if(listener != null)
                        {
                            listener.onBackupStatus(0, "TRUST NEEDED");

                        }
                        trustFailed=false;
                        tfirst = false;
                    }
                }
            }
        }
        // usbmuxdIsRunning is true here only if pairing was reported and Initialize has not yet
        // returned.
        if(true == usbmuxdIsRunning) {
            if (listener != null) {
                listener.onBackupStatus(0, "Backup Service Started");
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(true == usbmuxdIsRunning)
        {

            if(listener != null) {
                listener.onBackupStatus(0, "Retrieving Backup");
            }
            backupShellIsRunning=true;
            if(Build.VERSION.SDK_INT >= 11) {
                new GetBackupFromDevice()
                        .setContext(theContext)
                        .setBackupPath(backupPath)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetBackupFromDevice()
                        .setContext(theContext)
                        .setBackupPath(backupPath)
                        .execute();
            }
            int count4percentage=0;
            while(backupShellIsRunning)
            {
                try {
                    Thread.sleep(500);
					// Percentages are sent on every fifth 500 ms sleep: the count runs 1 to 5 and
					// is reset at 5, about every 2.5 seconds.
					count4percentage ++;
					if(count4percentage >4)
					{
						count4percentage=0;
						if(listener != null)
						{
							listener.onBackupPercentage(current_progress_percent,overall_progress_percent);
						}
					}
					// An encrypted database ends the wait at once, without waiting for the backup
					// task to finish.
					if(encryptedDB)
						break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(listener != null) {
                listener.onBackupStatus(0, "Retrieved Backup");
            }
            // Marks that the service must be stopped below; on the timeout path the flag has
            // already been cleared, so Stop is not called twice.
            stopmuxdShellIsRunning=true;
        }

        if(listener != null)
        {
			// Codes are checked in this order: success 1, encrypted database -3, trust failure -1,
			// a negative code from Backup passed on as it is, otherwise -1.
			if(true == backupResults )
            {
                listener.onBackupResult(1, "SUCCESS");
            }
            else
            {
                if(encryptedDB == true )
                {
                    listener.onBackupResult(-3,"ENCRYPTED DB");
                }
                else if(trustFailed == true)
                {
                    listener.onBackupResult(-1,"TRUST FAILED");
                }
                else if(backupError < 0)
                {
                    listener.onBackupResult(backupError, "FAILED");
                }
                else
                {
                    listener.onBackupResult(-1, "FAILED");
                }
            }
        }
        // The listener is removed before the service is stopped, so later device events no longer
        // reach this instance.
        doOTGUnSubscribe();
        if(stopmuxdShellIsRunning)
        {
            if(Build.VERSION.SDK_INT >= 11) {
                new StopLibMuxd()
                        .setContext(theContext)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new StopLibMuxd()
                        .setContext(theContext)
                        .execute();
            }
            while(stopmuxdShellIsRunning)
            {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


	/**
	 * Stores the context statically for the tasks and the database helper, then loads the
	 * libraries; new Handler() binds to the calling thread's Looper, so that thread must have one.
	 */
	public void init(Context context)
    {
		theContext = context;
    	loadNative();
    	handler = new Handler();

        // With an empty string no keyword matches, so this only logs.
        statusMessageCallback("");
    }
    
	@SuppressWarnings("unused")
	private String getInputAsString(InputStream is)
    {
        Scanner s = null;
        try {
            s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }  finally {
        	if(s != null)
        		s.close();
        }
            
    }
	/**
	 * Picks the native library path by API level; loadNative only logs the result.
	 */
	private static String getLibraryDirectory(Context context)
	{
	    String libDir;
	    int API = Build.VERSION.SDK_INT;
	    if      (API >= 9)  libDir = context.getApplicationInfo().nativeLibraryDir;
	    else if (API >= 4)  libDir = context.getApplicationInfo().dataDir + "/lib";
	    else                libDir = "/data/data/" + context.getPackageName() + "/lib";
	    return libDir;
	}

    @SuppressWarnings("unused")
    private void updateResultStatus(boolean success, List<String> result)
    {
        boolean isRoot = success;
        StringBuilder sb = new StringBuilder()
                .append("Root? ").append(isRoot ? "Yes" : "No").append('\n').append('\n');
        if (result != null) {
            for (String line : result) {
                sb.append(line).append('\n');
            }
        }
    }

    @SuppressWarnings("unused")
    private void appendLineToOutput(String message)
    {
        new StringBuilder().append(message).append('\n');
    }

    @SuppressWarnings("unused")
    private void reportMessage(String message)
    {
        List<String> out = new ArrayList<String>();
        out.add( message );
        updateResultStatus(false, out);
    }

    @SuppressWarnings("unused")
    private void reportError(String errorMsg)
    {
        reportMessage(errorMsg);
        rootSession = null;
    }

    /**
     * gbLoaded is set before loading so later calls skip loading; any failure resets it so the
     * next call tries again.
     */
    public static boolean loadNative()
    {
        String libDir   = getLibraryDirectory(theContext);
        String cacheDir = theContext.getCacheDir().getPath();
        if (null != libDir) Log.v(TAG, "loadNative() : libDir : " + libDir);
        if (null != cacheDir) Log.v(TAG, "loadNative() : cacheDir : " + cacheDir);
        if(gbLoaded != true)
        {
            gbLoaded = true;
            try
            {
                Log.v(TAG, "loadNative() : lib : " + kLIBRARYNAME1);
                // Libraries load in this order; if one fails, those before it stay loaded and the
                // method returns false.
                System.loadLibrary(kLIBRARYNAME1); //sncr_usb
                Log.v(TAG, "loadNative() : lib : " + kLIBRARYNAME2);
                System.loadLibrary(kLIBRARYNAME2); //plist
                Log.v(TAG, "loadNative() : lib : " + kLIBRARYNAME3);
                System.loadLibrary(kLIBRARYNAME3); //xml2
            }
            catch (UnsatisfiedLinkError unsatisfiedLinkError)
            {
                Log.v(TAG, "loadNative() : FAILED : ");
                gbLoaded = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                gbLoaded = false;
            }
        }
        return gbLoaded;
    }

    // Returns true once the database error handler has reported corruption
    private boolean checkForEncryptedDB(String dbPath) {
    	boolean bEncryptedDB = false;
		SQLiteDatabase iosDB = null;
		try {
			// bCorrupted is an instance field, so it is cleared before each check.
			bCorrupted = false;
			iosDB = new OTGiosDBHelper(theContext, dbPath).getReadableDatabase();
			if (!bCorrupted) {
				Log.d(TAG, "\t.successfully opened db=%s" + dbPath);
			}
		} catch (Exception e) {
			Log.i(TAG, "\t.checkForEncryptedDB():: " + e.getMessage());
		}
		finally {
            IOUtils.closeQuietly(iosDB);
            if(bCorrupted) {
        		// Returning from finally overrides any pending result; an exception during open
        		// without corruption still counts as not encrypted.
        		return true;
        	}
        	else {
        		bEncryptedDB = false;
        	}
		}
    	return bEncryptedDB;
	}

    @SuppressWarnings("unused")
    private boolean checkForEncryptedDB() {
        String[] dbNames = {"31bb7ba8914766d4ba40d6dfb6113c8b614be442", "adb8c77534444e97c31ff15924d50f3ed1fbd3b1",
                "3d0d7e5fb2ce288813306e4d4636395e047a3d28", "5a4935c78a5255723f707230a451d79c540d2741",
                "2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca", "a49bfab36504be1bf563c1d1813b05efd6076717",
                "ff1324e6b949111b2fb449ecddb50c89c3699a78", "12b144c0bd44f2b3dffd9186d3f9c05b917cee25"};
        SQLiteDatabase iosDB = null;
        for (String dbName : dbNames) {
            try {
                iosDB = new OTGiosDBHelper(theContext, dbName).getReadableDatabase();
                if (!bCorrupted) {
                    Log.d(TAG, "\t.successfully opened db=%s" + dbName);
                }
            } catch (Exception e) {
                Log.i(TAG, "\t.checkForEncryptedDB():: " + e.getMessage());
            }
            finally {
                IOUtils.closeQuietly(iosDB);
                if (bCorrupted) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens existing files through SQLiteOpenHelper with version 2 and a corruption handler that
     * only raises the outer bCorrupted flag.
     */
    private class OTGiosDBHelper extends SQLiteOpenHelper
    {
        OTGiosDBHelper(Context context, String dbName)
        {
            super(context, dbName, null, 2, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase db) {
                    iosOTGRetrieveBackupInternal.this.bCorrupted = true;
                }
            });
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d(TAG, "onCreate(): do nothing with " + db.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d(TAG, "onUpgrade(): from old=" + oldVersion + " to new=" + newVersion + "; do nothing with " + db.toString());
        }

        /**
         * Overridden because SQLiteOpenHelper's default onDowngrade throws, which would otherwise
         * fail the open for a file whose version is above 2.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d(TAG, "onDowngrade(): from old=" + oldVersion + " to new=" + newVersion + "; do nothing with " + db.toString());
        }
    }

    private class StartLibMuxd extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;

        public StartLibMuxd setContext(Context ctx)
        {
            this.context = ctx;
            return this;
        }


        @Override
        protected void onPreExecute()
        {
            // Runs before doInBackground, so the flags are set before the native thread exists.
            usbmuxdIsRunning = false;
            usbmuxdIsStarting = true;
            usbmuxdFailed = true;

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Void v = startUsbmuxd(params);
            return v;

        }

        @Override
        protected void onPostExecute(Void v)
        {
            onStarted(v);
        }

        /**
         * Returns at once after starting a plain thread, so doInBackground ends while Initialize
         * keeps that thread busy.
         */
        protected Void startUsbmuxd(Void... params)
        {
            Thread muxdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "sncr-usbmuxd is running");
                    usbmuxdIsRunning=false;
                    usbmuxdIsStarting=true;
 					// Version() is only logged.
 					String version = Version();
                    if (version != null) {
                        Log.v(TAG, "sncr-usbmuxd : version : " + version);
                    }
                    String cacheDir = StartLibMuxd.this.context.getCacheDir().getPath();
                    String libusbDir = cacheDir + "/sncrusb";
                    // The working directory is cacheDir/sncrusb/sncrusb; it is made to exist
                    // before its path is passed to Initialize.
                    File freedom = new File(libusbDir, "/sncrusb");
                    if(!freedom.exists()) {
                        freedom.mkdirs();
                    }
                    else
                    {
                        freedom.delete();
                        freedom.mkdirs();
                    }
                    String prog = freedom.getPath();
                    Log.v(TAG, "Initializing SNCR-Usb : " + prog);
                    /* Initialize the library */
                    int ret = Initialize(prog, iosDeviceFd);
                    Log.v(TAG,"** ret: " + ret + " ***");
                    if (ret < 0)
                    {
                        Log.v(TAG, "Failed to initialize");
                    }
                    else
                    {
                        Log.v(TAG, "Successfully initialized, but not running anymore");
                    }
                    // However Initialize ends, the service is marked not running, so a start-wait
                    // loop still polling will run until timeout or other flag changes.
                    usbmuxdIsRunning=false;
                }
            });
            muxdThread.start();
            return null;
        }

        protected void onStarted(Void v)
        {

        }
    }

    private class StopLibMuxd extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;

        public StopLibMuxd setContext(Context ctx)
        {
            this.context = ctx;
            return this;
        }


        @Override
        protected void onPreExecute()
        {
            stopmuxdShellIsRunning = true;

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Void v = stopUsbmuxd(params);
            return v;

        }

        @Override
        protected void onPostExecute(Void v)
        {
            onStopped(v);
        }

        protected Void stopUsbmuxd(Void... params)
        {
            // The flag is cleared whatever Stop returns, so wait loops end even when stopping
            // fails.
            int ret = Stop();
            Log.v(TAG, "Stop usbmuxd ret: "+ ret);
            if (ret < 0)
            {
                Log.v(TAG, "Failed to stop usbmuxd");

            }
            else
            {
                Log.v(TAG, "Successfully stopped usbmuxd");

            }
            stopmuxdShellIsRunning = false;
            return null;
        }

        protected void onStopped(Void v)
        {

        }
    }
    
    
    private class GetBackupFromDevice extends AsyncTask<Void, Void, Void>
    {
        private Context context = null;
        public String failureMessage = "Backup Failed";
        public String successMessage = "Backup Successful";
        private String backupPath = null;
  

        public GetBackupFromDevice setContext(Context ctx)
        {
            this.context = ctx;
            return this;
        }

        public GetBackupFromDevice setBackupPath(String path)
        {
            this.backupPath = path;
            return this;
        }

        @Override
        protected void onPreExecute()
        {
        	backupShellIsRunning = true;

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Void v = null;
            v = runBackup(params);
            return v;

        }

        @Override
        protected void onPostExecute(Void v)
        {
            onBackupDone(v);
        }

        protected Void runBackup( Void...params)
        {
        	// With usePreviousDownload set, success is reported without calling Backup.
        	if(true == usePreviousDownload)
        	{
            	backupShellIsRunning=false;
            	backupResults=true;
        	}
			else
			{
				int ret = Backup(backupPath, iosDeviceFd);
                Log.v(TAG, "Backup ret: "+ ret);
                if (ret < 0)
                {
                    // The negative code is kept and becomes the result code when no earlier case
                    // in doIosOtgBackup applies.
                    backupError=ret;
                    Log.v(TAG, "Failed to retrieve backup: "+backupError);
                }
                else
                {
                    Log.v(TAG, "Successfully retrieved backup");
                    backupResults=true;
               }
                // Cleared only after backupResults or backupError is set, so the waiting thread
                // sees the outcome once its loop ends.
                backupShellIsRunning=false;
			}
            return null;
        }

        protected void onBackupDone(Void v)
        {

        }
    }
}
