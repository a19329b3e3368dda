/*
 * Runs as a service manager that hands push notifications to listeners registered per
 * PushNotificationCommand and reports progress as broadcasts. onCreate builds one listener list
 * per command, keyed by the enum ordinal, and the nested share object registers listeners under
 * those same keys. Service intents arrive in onNewCommand, which broadcasts a parsing state for
 * recognised commands and then forwards the intent to every observer. onPushNotification delivers
 * to a command's listeners on a new thread, broadcasting a processing state per listener. A login
 * command triggers a GCM initialisation command, and onDestroy empties and drops the listener
 * lists.
 */
package com.vallevel.service.pushnotification;

import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.userdirectory.IUserDirectoryListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PUSH NOTIFICATIONS. <br>
 * <br>
 * Dispatches push notifications to the listeners registered for each
 * {@link PushNotificationCommand}, and requests the GCM initialisation when
 * the user logs in.<br>
 * 
 * See {@link com.vallevel.service.pushnotification.GCMIntentService}.
 */
public class PushNotificationManager extends BAbstractObserversManager
        implements IUserDirectoryListener {

    private static final String TAG = "PushNotificationManager - ";
    protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * Name used for the service registration DeviceServiceApi.
     */
    public static final String NAME = "PushNotificationManager";

    /*
     * Broadcast
     */
    public static final String VERB_EVENT = "verb_event_push_notification";

    /**
     * Parameter for the verb of the intent
     */
    public static final String PARAM_VERB_EVENT = "pushnotification_verb";

    /**
     * Parameter for the state of the intent
     */
    public static final String PARAM_STATE = "pushnotification_state";

    /**
     * Parameter for the command
     */
    public static final String PARAM_CMD = "pushnotification_cmd";

    /**
     * Parameter for the return code
     */
    public static final String PARAM_RET_CODE = "pushnotification_retcode";

    /*
     * List of Commands (Intents) redirect by the ServiceApi
     */
    public static final String COMMAND_INIT_GCM = "pushnotification_cmd.INIT_GCM";
    public static final String COMMAND_SMS = "cmd.SMS_RECEIVED";
    public static final String COMMAND_MMS = "cmd.MMS_RECEIVED";
    public static final String COMMAND_WAP_PUSH = "cmd.WAP_PUSH_RECEIVED";

    /**
     * Command that notifyCmd answers with a MESSAGE_DATA broadcast.
     */
    public static final String COMMAND_RECEIVE_DATA = "pushnotification_cmd_RECEIVE_DATA";

    /**
     * Name of the share object
     */
    public static final String PUSH_NOTIFICATION_SHARE_OBJECT = "PushNotificationManagerShareObject";

    /**
     * Return code sent with every broadcast from this class.
     */
    public static final int NO_ERROR = 0;

    /**
     * State sent with broadcasts: parsing when onNewCommand recognises a command, processing just
     * before a listener receives a push.
     */
    public static final int PUSH_PARSING_STATE = 0;
    public static final int PUSH_PROCESSING_STATE = 1;

    // /////////////////////////////////////////////////////////////////////////////////////
    // Public classes definitions
    // /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Push Notification Listener Interface
     */
    public interface IPushNotificationListener extends INotificationListener {

        /**
         * Called on a worker thread created for each notification, not on the thread that reported
         * the push; data is passed through unchanged.
         */
        public abstract void onPushNotification(PushNotificationCommand cmd,
                                                PushNotificationTransport transport, Object data);
    }

    /**
     * Push Notification Command Enum
     */
    public enum PushNotificationCommand {
        /**
         * The ordinals of these constants are the keys of the listener map (SYNC_SETTINGS is 0,
         * MESSAGE_DATA is 6), so their order decides the keys used by both registration and
         * dispatch.
         */
        SYNC_SETTINGS, SYNC, COMMAND, SET_GCM_TOKEN, MESSAGE_GCM, MESSAGE_TEXT, MESSAGE_DATA
    }

    /**
     * Push Notification Transport Enum
     */
    public enum PushNotificationTransport {
        OMA_SAN, VOX_SAN, GCM, MMS
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // IServiceManager methods
    // /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters,
                         Map<String, ShareObject> tabShareObjects) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
        }
        // super.onCreate runs first, then the share object that exposes registration is built,
        // then the listener lists that registration fills.
        super.onCreate(serviceManager, parameters, tabShareObjects);
        _observersManagerShareObject = new PushNotificationManagerShareObject(
                PushNotificationManager.PUSH_NOTIFICATION_SHARE_OBJECT, this);
        createListenersList();
    }

    @Override
    public void onNewCommand(Intent intent) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand");
        }
        // With no observers map nothing happens, not even the parsing broadcast.
        if (_observers != null) {
            // get command
            notifyCmd(intent, PUSH_PARSING_STATE);

            // notify observer commands
            for (INotificationObserver observer : _observers.values()) {
                // Null entries in the observers map are skipped.
                if (observer != null) {
                    observer.onNewCommand(intent);
                }
            }
        }
    }

    /**
     * Create the listeners list
     */
    private void createListenersList() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "createListenersList");
        }
        // A ConcurrentHashMap lets the delivery threads read the map while the service changes it;
        // each list inside still needs its own lock.
        _listeners = new ConcurrentHashMap<Integer, ArrayList<INotificationListener>>();

        // create listeners list for each commands
        for (PushNotificationCommand cmd : PushNotificationCommand.values()) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "createListenersList - Create list of listeners for command=" + cmd.toString());
            }
            // Every command gets an empty list up front, so lookups by ordinal find a list until
            // destroyListenersList runs.
            _listeners.put(cmd.ordinal(), new ArrayList<INotificationListener>());
        }
    }

    /**
     * Delete the listeners list
     */
    private void destroyListenersList() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "destroyListenersList");
        }

        if (_listeners != null) {
            // index each list of listener
            for (PushNotificationCommand cmd : PushNotificationCommand.values()) {
                ArrayList<INotificationListener> listOfListeners = _listeners.get(cmd.ordinal());

                if (listOfListeners != null) {
                    // Locks the same list monitor that onPushNotification holds while copying, so
                    // removal never overlaps a copy.
                    synchronized (listOfListeners) {
                    // index each listener of the list
                    Iterator<INotificationListener> it = listOfListeners.iterator();
                    while (it.hasNext()) {
                        INotificationListener listener = it.next();
                        if (listener != null) {
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.TAG_APP,
                                        TAG + "destroyListenersList: removing listener=" + listener + " from command=" + cmd);
                            }
                            // remove listener
                            it.remove();
                        }
                    }
                    }
                }

                // remove commands from listeners list
                _listeners.remove(Integer.valueOf(cmd.ordinal()));
            }
            // After this, onPushNotification finds a null map and delivers nothing.
            _listeners = null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // Callback methods
    // /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Notify of new push notification.
     */
    public void onPushNotification(PushNotificationCommand cmd,
                                   PushNotificationTransport transport, Object data) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "onPushNotification - command=" + cmd);
        }

        // Each notification gets its own thread, so the caller returns at once, and two
        // notifications may be delivered at the same time and in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The field is read once: destroyListenersList can set it to null on another
                // thread, and the local copy keeps the null check and the lookup consistent.
                Map<Integer, ArrayList<INotificationListener>> listeners = _listeners;
                if (listeners != null) {
                    // get listeners for the specified command
                    ArrayList<INotificationListener> listOfListeners = listeners.get(cmd.ordinal());

                    if (listOfListeners != null) {
                        ArrayList<INotificationListener> snapshot;
                        // Copy under the list's lock, then iterate the copy unlocked, so listener
                        // callbacks run without holding the lock and list changes during delivery
                        // do not affect this round.
                        synchronized (listOfListeners) {
                            snapshot = new ArrayList<INotificationListener>(listOfListeners);
                        }
                        // index each listener of the list
                        Iterator<INotificationListener> it = snapshot.iterator();
                        while (it.hasNext()) {
                            // Each listener is cast to IPushNotificationListener below, so one
                            // registered only as an INotificationListener throws
                            // ClassCastException inside this thread.
                            INotificationListener listener = it.next();
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.TAG_APP, TAG + "onPushNotification - Send notification to listener " + listener.getClass().getName());
                            }
                            // One processing broadcast per listener, sent before that listener
                            // runs: three listeners for a command give three broadcasts.
                            sendPushNotificationBroadcast(cmd, PUSH_PROCESSING_STATE, NO_ERROR);
                            ((IPushNotificationListener) listener).onPushNotification(cmd, transport, data);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Notify of command event (UserManager events)
     */
    @Override
    public void onCommand(String command, int retCode, String response) {
        if (command != null) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "onCommand: command=" + command + " retcode=" + retCode + " response=" + response);
            }
            // compareToIgnoreCase returns 0 only for strings equal apart from case; any other
            // command is only logged.
            if (command.compareToIgnoreCase("service.user.command.login") == 0) {
                initGCMEx();
            }
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "onCommand: invalid command");
        }
    }

    @Override
    public void onDestroy() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
        }

        // Base teardown runs before the listener lists are cleared.
        super.onDestroy();
        destroyListenersList();
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // Commands
    // /////////////////////////////////////////////////////////////////////////////////////
    public void initGCMEx() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "initGCMEx");
        }
        // Sends COMMAND_INIT_GCM addressed by NAME; when it comes back through onNewCommand,
        // notifyCmd answers it with a SET_GCM_TOKEN broadcast.
        DeviceServiceApi.sendCommand(_context, NAME, COMMAND_INIT_GCM);
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // Private commands
    // /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Treat cmd received from PushNotificationManger commands
     *
     * @param intent Intent received.
     */
    private void notifyCmd(Intent intent, int state) {
        // A null intent is ignored; only INIT_GCM and RECEIVE_DATA produce a broadcast, any other
        // command sends nothing.
        if (intent != null) {
            // An intent without the "com.vallevel.service.command" extra gives a null cmd and the
            // equals call throws.
            String cmd = intent.getStringExtra("com.vallevel.service.command");
            // ////////////////////////////////////////////
            // Commands that are launch by the service api
            // ////////////////////////////////////////////
            if (cmd.equals(COMMAND_INIT_GCM)) {
                // The state argument is passed through, so a call from onNewCommand reports
                // PUSH_PARSING_STATE.
                sendPushNotificationBroadcast(PushNotificationCommand.SET_GCM_TOKEN, state,
                        NO_ERROR);
            } else if (cmd.equals(COMMAND_RECEIVE_DATA)) {
                sendPushNotificationBroadcast(PushNotificationCommand.MESSAGE_DATA, state, NO_ERROR);
            }
        }
    }

    /**
     * Send data to ApiLauncher
     */
    private void sendPushNotificationBroadcast(PushNotificationCommand cmd, int state, int retCode) {

        // Carries the inherited _apiLauncherClass value under the ApiLauncherClass key.
        Intent i = new Intent("send_api_event").putExtra(
                "ApiLauncherClass", _apiLauncherClass);

        // PARAM_CMD stores the enum constant itself, which an Intent extra accepts because enums
        // are Serializable.
        i.putExtra(PARAM_VERB_EVENT, VERB_EVENT).putExtra(PARAM_STATE, state).putExtra(PARAM_CMD, cmd).putExtra(PARAM_RET_CODE, retCode);

        // The intent's own action, send_api_event, is also passed as the broadcast action.
        DeviceServiceApi.sendBroadcast(_context, i.getAction(), i);
    }

    // /////////////////////////////////////////////////////////////////////////////////////
    // Push Notification Manager Share Object
    // /////////////////////////////////////////////////////////////////////////////////////
    public class PushNotificationManagerShareObject extends BObserversManagerShareObject {
        public PushNotificationManagerShareObject(String className, Object manager) {
            super(className, manager);
        }

        /**
         * Register a Listener
         *
         * @param listener : listener to be registered
         */
        public void registerListener(PushNotificationCommand command, INotificationListener listener) {
            // Converting the command to its ordinal matches the keys made in createListenersList;
            // listeners registered here must also implement IPushNotificationListener, because
            // dispatch casts to it.
            super.registerListener(command.ordinal(), listener);
        }

        /**
         * Uses the same ordinal mapping as registration, so a listener is removed from the list it
         * was added to.
         */
        public void unregisterListener(PushNotificationCommand command, INotificationListener listener) {
            super.unregisterListener(command.ordinal(), listener);
        }

        public void initGCM() {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "initGCM");
            }
            // An inner class, so this calls the owning manager's initGCMEx.
            initGCMEx();
        }

    }

    @Override
    public boolean backGroundRequired() {
        // PushNotificationManager doesn't require to run in background
        return false;
    }
}
