/*
 * Provides the same Messenger-based backup service as iosOTGBoundService, for a backup that also
 * needs an open device file descriptor, and reuses that class's message codes. The start message
 * can carry "path" and "device_fd" in its data, and those then replace the stored intent extras.
 * IncomingHandler passes both values to doIosOtgBackup, which runs iosOTGRetrieveBackupInternal on
 * a new thread. Listener callbacks become exit, status and percentage replies sent to the last
 * non-null replyTo Messenger, and each progress reply carries a current and an overall percentage.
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

public class iosOTGInternalBoundService extends Service {
	private static String LOG_TAG =  "IOS-OTG-Service";

	private IBinder mBinder = null;

	/**
	 * Holds whichever came last: the extras of a start or bind intent, or a start message's data
	 * Bundle that had both keys.
	 */
	Bundle mbundleExtras = null;

	/**
	 * Kept across requests, so a start message without replyTo leaves the earlier client as the
	 * target.
	 */
	private Messenger mOutgoingMessenger = null;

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

		// A restart after the process was killed delivers a null intent; NOT_STICKY prevents
		// another restart.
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

		return Service.START_STICKY ;
    }

	// the intent here represents bundle sent from the client
    @Override
    public IBinder onBind(Intent intent)
	{
        android.util.Log.v(LOG_TAG, "in onBind");

        // use the Messenger created on service creation
        mBinder = mMessenger.getBinder();

         // Overwrites extras from onStartCommand or from an earlier message; a later message
         // carrying both keys can replace them again.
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

    /**
     * deviceFd is an int descriptor number passed straight to the retriever; the service itself
     * neither opens nor closes it.
     */
    public void  doIosOtgBackup(final String path, final int deviceFd)
    {
		final iosOTGRetrieveBackupInternal retriever = iosOTGRetrieveBackupInternal.getInstance(this);

    	// Each call starts a fresh thread and overwrites mstartThread, so the listener callbacks
    	// run on that thread.
    	mstartThread = new Thread(new Runnable(){
    		public void run()
    		{
                android.util.Log.v(LOG_TAG, "doIosOtgBackup IS STARTING");

                retriever.doIosOtgBackup(path, deviceFd,
                		new iosOTGRetrieveBackupInternal.OnBackupResultListener() {

                	@Override
                	public void onBackupResult(int resultCode, String msg)
                	{
                		if( mOutgoingMessenger != null )
                		{
    		                // Codes come from iosOTGBoundService, so both services share one
    		                // client protocol; arg1 and arg2 stay 0.
    		                Message msg_notify = Message.obtain(null, iosOTGBoundService.MSG_BACKUP_EXIT_REPLY, 0, 0);
    		                Bundle bundleRet = new Bundle();
    		                bundleRet.putInt("exitCode", resultCode);

    		                if( msg!= null )
    		                	bundleRet.putString("exitMsg", msg);

    		                msg_notify.setData(bundleRet);
    		                try {
    		                	mOutgoingMessenger.send(msg_notify);
    		                } catch (RemoteException e) {
    		                	e.printStackTrace();
						}
    	            }
                	}

                	@Override
                	public void onBackupPercentage(int percentage) {
                		// Not used; progress is reported through the two-argument overload.
                	}

                	@Override
                	public void onBackupPercentage(int current, int overall)
                	{
                		if( mOutgoingMessenger!= null )
                		{
    		                // Example: current=40 and overall=10 send one message whose Bundle
    		                // holds current_progress_percent=40 and overall_progress_percent=10;
    		                // neither value is checked or clamped.
    		                Message msg_notify = Message.obtain(null, iosOTGBoundService.MSG_BACKUP_PERCENTAGE_REPLY, 0, 0);
    		                Bundle bundleRet = new Bundle();
    		                bundleRet.putInt("current_progress_percent", current);
    		                bundleRet.putInt("overall_progress_percent", overall);
    		                msg_notify.setData(bundleRet);
    		                try {
    		                	// A RemoteException means the client is gone; it is printed and
    		                	// this update is lost.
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
    		                Message msg_notify = Message.obtain(null, iosOTGBoundService.MSG_BACKUP_STATUS_REPLY, 0, 0);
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



                });
    		}
    	});

    	mstartThread.start();
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case iosOTGBoundService.MSG_START_BACKUP:

                android.util.Log.v(LOG_TAG, "MSG_START_BACKUP");

                // partner task will listen to this messenger
                if( msg.replyTo!=null)
                    mOutgoingMessenger = msg.replyTo;

                Bundle bundle = msg.getData();

                // Both keys must be present; with only "path", the message data is ignored and the
                // older extras stay in use.
                if (bundle!= null && (bundle.containsKey("path") && bundle.containsKey("device_fd"))) {
                	mbundleExtras =  bundle;
                }



                // start backup once path to the jar is set
                if( mbundleExtras != null )
				{
                    String path = mbundleExtras.getString("path");
                    // Bundle.getInt returns 0 when "device_fd" is absent, which here can only
                    // happen when the extras came from an intent.
                    int deviceFd = mbundleExtras.getInt("device_fd");

                    // A null path, from intent extras that lack it, drops the request without any
                    // reply.
                    if( path != null )
                    {
                        // will spawn off a thread internally
                    	android.util.Log.v(LOG_TAG, "MSG_START_BACKUP : doIosOtgBackup : path=" + path + " : device_fd=" + deviceFd);
                        doIosOtgBackup(path, deviceFd);
                    }
				}
                break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

}
