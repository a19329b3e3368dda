package com.minonia.mct.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minonia.util.Log;

/**
 * The MCTBroadcastManager class implements a mechanism for broadcasting intents to other interested entities.
 * This class will use either global or local broadcast.
 *
 */
public class MCTBroadcastManager {
  /**
   * Tag constant; the broadcasters log under their own fixed tags instead.
   */
  private static final String TAG = "MCTBroadcastManager";
  private static final Object mLock = new Object();

  /**
   * Read once in the constructor, so changing it after construction does not switch the
   * broadcaster already chosen.
   */
  boolean useLocalBroadcast = true;

  /**
   * Created lazily under mLock; only one instance exists for the process.
   */
  private static MCTBroadcastManager mInstance = null;

  /**
   * Fetched from Mct on first log call; it stays null, and logging is skipped, until Mct returns a
   * log.
   */
  private static Log mLog = null;
  private final Context mAppContext;
  /**
   * Static but assigned in the instance constructor, so it follows the single instance's
   * useLocalBroadcast value.
   */
  private static Broadcaster theBroadcaster;

  /**
   * The context passed in is always the application context, so holding it here does not pin an
   * Activity.
   */
  private MCTBroadcastManager(final Context c) {
    mAppContext = c;
    if (useLocalBroadcast) {
      theBroadcaster = new UseLocalBroadcast();
    } else {
      theBroadcaster = new UseGlobalBroadcast();
    }
    theBroadcaster.log("<construct>");
  }

  /**
   * The first call fixes the context; later calls ignore their argument.
   */
  public static MCTBroadcastManager getInstance(final Context c) {
    synchronized (mLock) {
      if (mInstance == null) {
        final Context appContext = c.getApplicationContext();
        mInstance = new MCTBroadcastManager(appContext);
      }
      return mInstance;
    }
  }

  /**
   * A registrar that delegates to the actual registrar based on whether global or local broadcast is being used.
   *
   * @param receiver The BroadcastReceiver handling the broadcast.
   * @param filter   Selects the Intent broadcasts to be received.
   */
  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // Null receiver or filter is silently ignored rather than passed on.
    if (receiver == null || filter == null) return;
    theBroadcaster.register(receiver, filter);
  }

  /**
   * An unregistrar that delegates to the actual unregistrar based on whether global or local broadcast is being used.
   *
   * @param unregisteredMe The BroadcastReceiver to unregister.
   */
  public void unregisterReceiver(BroadcastReceiver unregisteredMe) {
    if (unregisteredMe == null) return;
    theBroadcaster.unregister(unregisteredMe);
  }

  /**
   * A sender that delegates to the actual sender based on whether global or local broadcast is being used.
   *
   * @param intent The Intent to broadcast; all receivers matching this Intent will receive the broadcast.
   */
  public boolean sendBroadcast(Intent intent) {
    // The local path returns LocalBroadcastManager's result (false when no receiver matched); the
    // global path always returns true.
    return theBroadcaster.send(intent);
  }


  /**
   * Local broadcast methods, backed by LocalBroadcastManager:
   * registerReceiverLocal: Register a receiver to handle local broadcast intents.
   * unregisterReceiverLocal: Unregister a previously registered BroadcastReceiver.
   * sendBroadcastLocal: Send the broadcast intent to all the registered receivers.
   *
   */

  public void registerReceiverLocal(BroadcastReceiver receiver, IntentFilter filter) {
    // Unlike registerReceiver, this skips the null check and passes its arguments straight
    // through.
    theBroadcaster.log("registerReceiverLocal");
    LocalBroadcastManager.getInstance(mAppContext).registerReceiver(receiver, filter);
  }

  public void unregisterReceiverLocal(BroadcastReceiver unregisteredMe) {
    if (unregisteredMe == null) return;
    theBroadcaster.log("unregisterReceiverLocal");
    LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(unregisteredMe);
  }

  public boolean sendBroadcastLocal(Intent intent) {
    // intent must be non-null; getAction() is called before sending.
    theBroadcaster.log("sendBroadcastLocal-" + intent.getAction());
    return LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
  }

  /**
   * Global broadcast methods, backed by the application context:
   * registerReceiverGlobal: Register a receiver to handle global broadcast intents.
   * unregisterReceiverGlobal: Unregister a previously registered BroadcastReceiver.
   * sendBroadcastGlobal: Send the broadcast intent to all the registered receivers.
   *
   */
  public Intent registerReceiverGlobal(BroadcastReceiver receiver, IntentFilter filter) {
    theBroadcaster.log("registerReceiverGlobal");
    // The return value is the sticky intent, if any, matching the filter.
    return mAppContext.registerReceiver(receiver, filter);
  }

  public void unregisterReceiverGlobal(BroadcastReceiver unregisteredMe) {
    if (unregisteredMe == null) return;
    theBroadcaster.log("unregisterReceiverGlobal");
    // Must match a receiver registered through the global path, not the local one.
    mAppContext.unregisterReceiver(unregisteredMe);
  }

  public void sendBroadcastGlobal(Intent intent) {
    // intent must be non-null here as well.
    theBroadcaster.log("sendBroadcastGlobal---" + intent.getAction());
    mAppContext.sendBroadcast(intent);
  }

  /**
   * Strategy chosen once in the constructor; every public delegate goes through it.
   */
  private abstract class Broadcaster {
    public abstract void log(String aString);

    public abstract void register(BroadcastReceiver receiver, IntentFilter filter);

    public abstract void unregister(BroadcastReceiver unregisteredMe);

    public abstract boolean send(Intent intent);
  }

  private class UseLocalBroadcast extends Broadcaster {
    @Override
    public void log(String aString) {
      // Lazy fetch, repeated on each call until Mct provides a log.
      if (mLog == null) mLog = Mct.getInstance().getLog();
      if (mLog != null)
        mLog.d("MctUseBroadcast-Local", aString);
    }

    @Override
    public void register(BroadcastReceiver receiver, IntentFilter filter) {
      registerReceiverLocal(receiver, filter);
    }

    @Override
    public void unregister(BroadcastReceiver unregisteredMe) {
      if (unregisteredMe == null) return;
      unregisterReceiverLocal(unregisteredMe);
    }

    @Override
    public boolean send(Intent intent) {
      return sendBroadcastLocal(intent);
    }

  }

  private class UseGlobalBroadcast extends Broadcaster {
    @Override
    public void log(String aString) {
      if (mLog == null) mLog = Mct.getInstance().getLog();
      if (mLog != null)
        mLog.d("MctUseBroadcast-Global", aString);
    }

    @Override
    public void register(BroadcastReceiver receiver, IntentFilter filter) {
      registerReceiverGlobal(receiver, filter);
    }

    @Override
    public void unregister(BroadcastReceiver unregisteredMe) {
      if (unregisteredMe != null)
        unregisterReceiverGlobal(unregisteredMe);
    }

    @Override
    public boolean send(Intent intent) {
      // Application context sendBroadcast gives no delivery result, so true is returned
      // regardless.
      sendBroadcastGlobal(intent);
      return true;
    }

  }


}
