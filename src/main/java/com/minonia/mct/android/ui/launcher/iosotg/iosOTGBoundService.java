/*
 * Runs an iOS OTG backup inside a bound service and sends its progress back to the binding client
 * over Messenger IPC. A client binds, gets the binder of mMessenger, and sends MSG_START_BACKUP
 * with replyTo set. IncomingHandler stores that reply Messenger and reads "path" from the intent
 * extras stored most recently by onStartCommand or onBind. doIosOtgBackup then runs the retriever
 * from IosOtgRetrieveBackup.getInstance on a new thread, and its listener turns each callback into
 * a reply message (codes 3 to 6) carrying a result Bundle. The extras and the reply Messenger are
 * shared fields: the main thread writes them and the backup thread reads them.
 */
package com.minonia.mct.android.ui.launcher.iosotg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class iosOTGBoundService extends Service {
	private static String LOG_TAG =  iosOTGBoundService.class.getSimpleName();

    /**
     * Request codes a client puts in Message.what; only MSG_START_BACKUP has a case in
     * IncomingHandler, and any other value goes to the base Handler.
     */
    public static final int MSG_START_BACKUP  = 1;
    public static final int MSG_STOP_BACKUP  = 2;

    // Reply codes sent back to the bound client
    public static final int MSG_BACKUP_STATUS_REPLY  = 3;
    public static final int MSG_BACKUP_EXIT_REPLY  = 4;
    public static final int MSG_BACKUP_DEVICEID_REPLY  = 5;
    public static final int MSG_BACKUP_PERCENTAGE_REPLY  = 6;

	private IBinder mBinder = null;

	/**
	 * Extras of the latest start or bind intent; IncomingHandler reads "path" from here, so a
	 * later bind whose intent has no extras sets this to null and a start request then does
	 * nothing.
	 */
	Bundle mbundleExtras = null;

	/**
	 * The client's replyTo from the last start request; every listener callback sends through it
	 * and sends nothing while it is null.
	 */
	private Messenger mOutgoingMessenger = null;

	/**
	 * Built in a field initializer, so the handler attaches to the looper of the thread that
	 * constructs the service (the main thread), and handleMessage runs there.
	 */
	private Messenger mMessenger = new Messenger(new IncomingHandler());

	protected Thread  mstartThread;

	@Override
    public void onCreate() {
        super.onCreate();
        android.util.Log.v(LOG_TAG, "in onCreate");
    }

	// The path to the backup jar is passed in through the start intent's extras
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system passes a null intent when it restarts a sticky service after its process was
		// killed; returning NOT_STICKY here stops any further restart.
		if( intent == null )
		{
            android.util.Log.e(LOG_TAG, "Intent is null, return");
			return Service.START_NOT_STICKY; // don't recreate
		}

		mbundleExtras = intent.getExtras();

		// NOTE in onBind , bundle extras from client may contain the jar path
		if( mbundleExtras == null || mbundleExtras.getString("path")==null )
		{
			// Must have jar path for backup to procees
			return Service.START_NOT_STICKY;
		}

		// Example: extras holding a "path" string reach this line and ask the system to recreate
		// the service if it is killed; extras without "path" returned NOT_STICKY above.
		return Service.START_STICKY ;
    }

	// the intent here represents bundle sent from the client
    @Override
    public IBinder onBind(Intent intent)
	{
        android.util.Log.v(LOG_TAG, "in onBind");

        // use the Messenger created on service creation
        mBinder = mMessenger.getBinder();

        // Replaces any extras stored by onStartCommand; if the bind intent has none, this becomes
        // null.
        mbundleExtras = intent.getExtras();

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        android.util.Log.v(LOG_TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        android.util.Log.v(LOG_TAG, "in onUnbind");
        mBinder = null;
        return false;   // does not want to get a call later on rebind
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.v(LOG_TAG, "in onDestroy");
    }

    // Runs the backup for the given jar path on a separate thread
    public void  doIosOtgBackup(final String path)
    {
		// Obtained on the calling (handler) thread before the worker starts, with the service as
		// its context argument.
		final IosOtgRetrieveBackup retriever = IosOtgRetrieveBackup.getInstance(this);

    	// Each call replaces mstartThread with a new thread; the retriever runs on that thread, so
    	// handleMessage returns at once and the callbacks below run off the main thread.
    	mstartThread = new Thread(new Runnable(){
    		public void run()
    		{
                android.util.Log.v(LOG_TAG, "doIosOtgBackup IS STARTING");

                retriever.doIosOtgBackup(path,
                		new com.minonia.mct.android.ui.launcher.iosotg.IosOtgRetrieveBackup.OnBackupResultListener() {

                	@Override
                	public void onBackupResult(int resultCode, String msg)
                	{
                		// With no client Messenger recorded, the result is dropped, not queued.
                		if( mOutgoingMessenger != null )
                		{
    		                // arg1 and arg2 are unused (0); the client reads "exitCode" and the
    		                // optional "exitMsg" from the data Bundle.
    		                Message msg_notify = Message.obtain(null, MSG_BACKUP_EXIT_REPLY, 0, 0);
    		                Bundle bundleRet = new Bundle();
    		                bundleRet.putInt("exitCode", resultCode);

    		                if( msg!= null )
    		                	bundleRet.putString("exitMsg", msg);

    		                msg_notify.setData(bundleRet);
    		                try {
    		                	// A RemoteException means the client's process is gone; it is
    		                	// printed, the reply is lost, and the callback returns normally.
    		                	mOutgoingMessenger.send(msg_notify);
    		                } catch (RemoteException e) {
    		                	e.printStackTrace();
						}
    	            }
                	}

                	@Override
                	public void onBackupStatus(int statusCode, String msg)
                	{
                		if( mOutgoingMessenger != null )
                		{
    		                // Same shape as the exit reply, with the keys "statusCode" and the
    		                // optional "statusMsg".
    		                Message msg_notify = Message.obtain(null, MSG_BACKUP_STATUS_REPLY, 0, 0);
    		                Bundle bundleRet = new Bundle();
    		                bundleRet.putInt("statusCode", statusCode);

    		                if( msg!= null )
    		                	bundleRet.putString("statusMsg", msg);

    		                msg_notify.setData(bundleRet);
    		                try {
    		                	mOutgoingMessenger.send(msg_notify);
    		                } catch (RemoteException e) {
    		                	e.printStackTrace();
						}
    	            }
                	}

                	@Override
                	public void onBackupDeviceID(String msg) {
                		if( mOutgoingMessenger!= null )
                		{
    		                Message msg_notify = Message.obtain(null, MSG_BACKUP_DEVICEID_REPLY, 0, 0);
    		                Bundle bundleRet = new Bundle();

    		                // A null device id gives a reply with an empty Bundle, so the client
    		                // must check for the "deviceId" key.
    		                if( msg!= null )
    		                	bundleRet.putString("deviceId", msg);

    		                msg_notify.setData(bundleRet);
    		                try {
    		                	mOutgoingMessenger.send(msg_notify);
    		                } catch (RemoteException e) {
    		                	e.printStackTrace();
    					}
    	            }
                	}

                	@Override
                	public void onBackupPercentage(int msg)
                	{
                		if( mOutgoingMessenger!= null )
                		{
    		                Message msg_notify = Message.obtain(null, MSG_BACKUP_PERCENTAGE_REPLY, 0, 0);
    		                Bundle bundleRet = new Bundle();
    		                // The value is passed through unchanged under "percentage".
    		                bundleRet.putInt("percentage", msg);
    		                msg_notify.setData(bundleRet);
    		                try {
    		                	mOutgoingMessenger.send(msg_notify);
    		                } catch (RemoteException e) {
    		                	e.printStackTrace();
    					}
    	            }
               	}

                });
    		}
    	});

    	// do not call thread.join()
    	mstartThread.start();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_BACKUP:

                android.util.Log.v(LOG_TAG, "MSG_START_BACKUP");

                // partner task will listen to this messenger
                mOutgoingMessenger = msg.replyTo;

                msg.getData();

                // start backup once path to the jar is set
                if( mbundleExtras != null )
				{
                    // The path comes from the stored intent extras, not from this message's data,
                    // so the client must supply it when it starts or binds the service.
                    String path = mbundleExtras.getString("path");

                    // A missing path ends the request with no reply; each accepted request starts
                    // another backup thread.
                    if( path != null )
                    {
                        // will spawn off a thread internally
                        doIosOtgBackup(path);
                    }
				}
                break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

}
