/*
 * Tracks the device's network state for the service framework and pushes changes to registered
 * listeners. onCreate obtains the ConnectivityManager, builds the listener list and creates the
 * NetworkShareObject, through which other components register NetworkEventListener callbacks and
 * ask for reachability checks. Connectivity broadcasts arrive as onNewCommand calls, which compare
 * the active network type with the last one stored and fire connect, switch or disconnect
 * callbacks. A reachability check runs on a ReachAbilityThread that probes a remote host over TCP
 * and reports through the same listener list; onDestroy cancels that thread.
 */
package com.vallevel.service.impl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service component whose only public entry points are the lifecycle callbacks and the share
 * object returned by getShareObject; all listener notification happens from onNewCommand or from
 * the reachability thread.
 */
public class NetworkManager extends BAbstractServiceComponent
{
    /** Constants */
    private final static String TAG = "NetworkManager - ";
    /**
     * Follows the service-wide debug switch, so verbose logging here turns on and off with the
     * rest of DeviceService.
     */
    private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
    /**
     * Command value that onNewCommand expects in the "com.vallevel.service.command" extra; any
     * other value makes onNewCommand do nothing.
     */
    public final static String COMMAND_CONNECTIVITY = "service.NetworkManager.COMMAND_CONNECTIVITY";

    /** Static tags for the ShareObjects inside this component */
    public final static String NETWORK_SHARE_OBJECT = "NetworkShareObject";

    /** Component info */
    public static final String NAME = "NetworkManager";

    /** Android objects */
    private Context                         _context;
    /**
     * Set in onCreate and cleared in onDestroy; isNetworkConnected and onNewCommand treat null as
     * "no network information" rather than failing.
     */
    public ConnectivityManager              _connectivityManager;

    /** Variables */
    private boolean                         _bStarted = false;

    /** Variables */
    private int                             _iCurrentNetworkType = -1;

    /** Helper */
    private List<NetworkEventListener>      _networkEventListenerList = null;
    /**
     * Holds the most recently created reachability thread; a new one replaces it each time a check
     * actually starts, and closeReachAbilityCheck clears it.
     */
    private ReachAbilityThread              _reachAbilityThread = null;
    /**
     * Set true by the reachability thread itself when run begins and reset when its loop ends
     * normally; startReachAbilityCheck and stopReachAbilityCheck decide what to do from this flag
     * alone.
     */
    private boolean                         _reachabilityInProgress = false;
    
    /** Objects shared */
    private NetworkShareObject _networkShareObject;

    /** The Threaded NetworkEventListener interface. */
    public interface NetworkEventListener
    {
        /**
         * Receives an Android network type constant; onNewCommand passes the active network's
         * type, and the reachability thread passes the last stored type.
         */
        void networkConnected(int iAndroidNetworkType);
        /**
         * Receives the network type that went down, or -1 when onNewCommand found no active
         * network at all.
         */
        void networkDisConnected(int iAndroidNetworkType);
        /**
         * Called only from onNewCommand, when a connected network of a different type replaces one
         * that had already been recorded.
         */
        void networkSwitch(int iOldAndroidNetworkType,int iNewAndroidNetworkType);
    }
        
    /* *************************************************************************************************
     * 
     * Request Interfaces
     * 
     ***************************************************************************************************/
    private class NetworkShareObject extends ShareObject implements INetworkEventRegister
    {
        /**
         * Registered under NETWORK_SHARE_OBJECT with this component as owner, so callers find it
         * through the service framework's shared-object map.
         */
        public NetworkShareObject(String name, Object owner)
        {
            super(name, owner);
        }
        
        /**
         * Returns at once; the result arrives later as a networkConnected or networkDisConnected
         * callback from the reachability thread.
         */
        public void checkNetworkReachability()
        {
            if( CoreConfig.DEBUG )
            {
                Log.d( CoreConfig.TAG_APP, TAG + "checkNetworkReachability" );
            }
            startReachAbilityCheck();
        }
        /**
         * Synchronous snapshot of the active network's connected flag; unlike the reachability
         * check it does not contact any remote host.
         */
        public boolean isConnected()
        {
           return isNetworkConnected();
        }
        /**
         * A listener registered twice is stored twice and then receives each event twice;
         * registration before onCreate only logs an error because the list does not exist yet.
         */
        public void registerNetworkEvent(NetworkEventListener oNetworkEventListener)
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "registerEventListener");
            }
            // The list is null only before onCreate has run.
            if (_networkEventListenerList != null)
            {
                if (oNetworkEventListener != null)
                {
                    if (!_networkEventListenerList.add(oNetworkEventListener))
                    {
                        Log.e(CoreConfig.TAG_APP, TAG + "registerEventListener FAILED to add event listener");
                    }
                }
                else
                {
                    Log.e(CoreConfig.TAG_APP, TAG + "registerEventListener FAILED listener null");
                }
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, TAG + "setEventListener FAILED _networkEventListenerList null");
            }
        }
        /**
         * A null listener is treated as a request to remove every listener rather than as an
         * error; removing a listener that was never registered only logs.
         */
        public void unregisterNetworkEvent(NetworkEventListener oNetworkEventListener)
        {
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "unregisterEventListener");
            }
            if (_networkEventListenerList != null)
            {
                if (oNetworkEventListener != null)
                {
                    // Removes one occurrence, so a listener added twice needs two calls.
                    if (!_networkEventListenerList.remove(oNetworkEventListener))
                    {
                        Log.e(CoreConfig.TAG_APP, TAG + "unregisterEventListener FAILED to remove event listener");
                    }
                }
                else
                {
                    // empty all
                    _networkEventListenerList.clear();
                }
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, TAG + "unregisterEventListener FAILED _networkEventListenerList null");
            }
        }
    }
    
    /* *************************************************************************************************
     * 
     * Event Interfaces
     * 
     ***************************************************************************************************/
    public interface INetworkEventRegister
    {
        /**
         * Starts a background reachability probe unless one is already marked in progress.
         */
        void checkNetworkReachability();
        /**
         * Reports the connected state of the active network as ConnectivityManager sees it.
         */
        boolean isConnected();
        /**
         * Adds a callback that will be invoked on the thread that raises each event, either the
         * command thread or the reachability thread.
         */
        public void registerNetworkEvent(NetworkEventListener oNetworkEventListener);
        /**
         * Passing null clears all registered callbacks.
         */
        public void unregisterNetworkEvent(NetworkEventListener oNetworkEventListener);
    }
    
    /* *************************************************************************************************
     * 
     * Service Life Cycle
     * 
     ***************************************************************************************************/

    @Override
    public void onCreate(IServiceManager serviceManager,ServiceParserConfig.TServiceParameters tParameters, Map<String, ShareObject> objectMap)
    {
        // Must run before any other method, because the share object, the listener list and the
        // ConnectivityManager are all created here.
        if( LOCAL_DEBUG )
        {
            Log.d( CoreConfig.TAG_APP, TAG + "onCreate" );
        }
        // The context is kept for the component's lifetime and dropped in onDestroy.
        _context = serviceManager.getContext();
        _connectivityManager = ((ConnectivityManager)(_context.getSystemService( Context.CONNECTIVITY_SERVICE )));
        // The listener list is a copy-on-write list shared by the caller threads, onNewCommand and
        // the reachability thread, so iteration is safe against concurrent changes.
        _networkEventListenerList = new CopyOnWriteArrayList<NetworkEventListener>();
        
        // Created last so the share object never exists without the listener list it writes to.
        _networkShareObject = new NetworkShareObject(NETWORK_SHARE_OBJECT, this);
    }

    /**
     * Only marks the component started; connectivity tracking itself depends on onNewCommand being
     * called.
     */
    @Override
    public void onStart(Bundle args)
    {
        if( LOCAL_DEBUG )
        {
            Log.v( CoreConfig.TAG_APP, TAG + "onStart" );
        }
        _bStarted = true;
    }

    /**
     * Translates a connectivity command into listener callbacks by comparing the active network
     * type with _iCurrentNetworkType. Example: stored type -1, active type 1 and connected gives
     * networkConnected(1); later active type 0 and connected gives networkSwitch(1, 0); then type
     * 0 and not connected gives networkDisConnected(0).
     */
    @Override
    public void onNewCommand(Intent intent)
    {
        if( LOCAL_DEBUG )
        {
            Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand" );
        }
        
        // The command name is read from a fixed extra key, independent of the intent's action.
        String strCommand = intent.getStringExtra("com.vallevel.service.command");
        if (strCommand.equalsIgnoreCase(COMMAND_CONNECTIVITY) )
        {
            if( LOCAL_DEBUG )
            {
                Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand ConnectivityManager.CONNECTIVITY_ACTION" );
            }
            if( _connectivityManager != null)
            {
                // Asked afresh on every command, so the decision always uses the current system
                // state rather than any cached value.
                NetworkInfo oNetworkInfo = _connectivityManager.getActiveNetworkInfo();
                if( oNetworkInfo != null )
                {
                    int iNetworkInfoType = oNetworkInfo.getType();
                    if( LOCAL_DEBUG )
                    {
                        Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType " + iNetworkInfoType );
                    }
                    // Branches on whether the network type changed since the previous command, not
                    // on whether connectivity changed.
                    if( _iCurrentNetworkType != iNetworkInfoType)
                    {
                        // the new network type differs from the previous one
                        if( LOCAL_DEBUG )
                        {
                            Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous" );
                        }
                        if( oNetworkInfo.isConnected())
                        {
                            // -1 means no type has been stored yet, so the first connected network
                            // is reported as a connection instead of a switch.
                            if( _iCurrentNetworkType != -1)
                            {
                                if( CoreConfig.DEBUG )
                                {
                                    Log.i( CoreConfig.TAG_APP, TAG + "onNewCommand update CurrentNetworkType " + _iCurrentNetworkType);
                                }

                                //try to inform listener
                                if (_networkEventListenerList != null)
                                {
                                    // Stops a running reachability probe first, so its own
                                    // connected or disconnected report does not follow the
                                    // system-driven switch event.
                                    stopReachAbilityCheck();
                                    for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                                    {
                                        oCallBackParam.networkSwitch(_iCurrentNetworkType, iNetworkInfoType);
                                    }
                                }
                            }
                            else
                            {
                                if( LOCAL_DEBUG )
                                {
                                    Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand ConnectivityManager.CONNECTIVITY_ACTION miCurrentNetworkType == -1");
                                }
                                //try to inform listener
                                if (_networkEventListenerList != null)
                                {
                                    // Same reason as in the switch branch: the system already
                                    // confirmed connectivity, so the probe is no longer needed.
                                    stopReachAbilityCheck();
                                    for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                                    {
                                        oCallBackParam.networkConnected(iNetworkInfoType);
                                    }
                                }
                            }
                        }
                        else
                        {
                            if( CoreConfig.DEBUG )
                            {
                                Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected" );
                            }
                        }
                        // Updated even when the new network is not connected, so a later command
                        // for that same type takes the unchanged-type branch below.
                        _iCurrentNetworkType = iNetworkInfoType;
                    }
                    else
                    {
                        // Same type as before: the connected flag alone decides between a
                        // connected and a disconnected report, so repeated broadcasts can repeat
                        // the same callback.
                        if (oNetworkInfo.isConnected())
                        {
                            if( LOCAL_DEBUG )
                            {
                                Log.w( CoreConfig.TAG_APP, TAG + "onNewCommand oNetworkInfo Connected()" );
                            }
                            if (_networkEventListenerList != null)
                            {
                                stopReachAbilityCheck();
                                for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                                {
                                    oCallBackParam.networkConnected(iNetworkInfoType);
                                }
                            }
                        } else
                        {
                            if( LOCAL_DEBUG )
                            {
                                Log.w( CoreConfig.TAG_APP, TAG + "onNewCommand oNetworkInfo NOT Connected()" );
                            }
                            // The reachability probe is left running here, since it stops on its
                            // own once isNetworkConnected turns false.
                            if (_networkEventListenerList != null)
                            {
                                for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                                {
                                    oCallBackParam.networkDisConnected(iNetworkInfoType);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No active network at all; the stored type is kept, so reconnecting on that
                    // same type later is reported as networkConnected rather than as a switch.
                    if( LOCAL_DEBUG )
                    {
                        Log.d( CoreConfig.TAG_APP, TAG + "onNewCommand networkinfo null");
                    }

                    //try to inform listener
                    if (_networkEventListenerList != null)
                    {
                        for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                        {
                            // -1 tells listeners that no network type is available.
                            oCallBackParam.networkDisConnected(-1);
                        }
                    }
                }
            }
            else
            {
                Log.e( CoreConfig.TAG_APP, TAG + "onNewCommand ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail" );
            }
  
        }

    }

    /**
     * Cancels the probe before dropping the manager reference the thread reads through
     * isNetworkConnected; the listener list itself is left in place.
     */
    @Override
    public void onDestroy()
    {
        if( LOCAL_DEBUG )
        {
            Log.v( CoreConfig.TAG_APP, TAG + "onDestroy" );
        }
        // Cancels any thread still referenced, whether or not it marked itself in progress.
        closeReachAbilityCheck();
        _bStarted = false;
        _connectivityManager = null;
        _networkShareObject = null;
        _context = null;
    }

    @Override
    public boolean isStarted()
    {
        return _bStarted;
    }

    /**
     * Null after onDestroy, so callers must not fetch the share object once the component is
     * destroyed.
     */
    @Override
    public ShareObject getShareObject()
    {
        return _networkShareObject;
    }

    /**
     * The component offers no binder interface; clients use the share object instead.
     */
    @Override
    public Object onBind(Intent intent)
    {
        return null;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        return null;
    }

    /**
     * No background work is requested from the service framework for this component.
     */
    @Override
    public boolean backGroundRequired()
    {
        return false;
    }

    /* *************************************************************************************************
     *
     * Check Network Availability
     * 
     ***************************************************************************************************/
    
    /**
     * Check if a network is connected: wiffi or wan
     * @return true if any network is available
     */
    private boolean isNetworkConnected()
    {
        // Null before onCreate and after onDestroy; the reachability loop then ends on its next
        // check.
        if(_connectivityManager == null)
        {
            return false;
        }

        // An active network that exists but is still connecting counts as not connected below.
        NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
        if(activeNetwork == null)
        {
            if( CoreConfig.DEBUG )
            {
                Log.v( CoreConfig.TAG_APP, TAG + "isNetworkConnected - No ActiveNetworkInfo" );
            }
            return false;
        }
        if(!activeNetwork.isConnected())
        {
            if( CoreConfig.DEBUG )
            {
                Log.v( CoreConfig.TAG_APP, TAG + "isNetworkConnected - NetWork is unavailable" );
            }
            return false;
        }

        return true;
    }
    
    /**
     * Start a thread to check the reachability and reports updates to all listeners.
     */
    private void startReachAbilityCheck()
    {
        // Only one probe is meant to run at a time; a second request while the flag is set just
        // logs and returns.
        if( LOCAL_DEBUG )
        {
            Log.d(CoreConfig.TAG_APP, TAG + "startReachAbilityCheck" );
        }
        // The flag is set inside run, so it turns true only once the new thread has started
        // executing.
        if(!_reachabilityInProgress)
        {
            // A fresh thread is created on every start because a finished Thread cannot be started
            // again.
            _reachAbilityThread = new ReachAbilityThread();
            if(_reachAbilityThread.getState() != Thread.State.RUNNABLE)
            {
                try
                {
                    _reachAbilityThread.start();
                }
                catch(IllegalThreadStateException e)
                {
                    Log.e(CoreConfig.TAG_APP, TAG + "startReachAbilityCheck " , e );
                }
            }
            else
            {
                Log.i(CoreConfig.TAG_APP, TAG + "startReachAbilityCheck, thread already running");
            }
        }
        else
        {
            Log.i(CoreConfig.TAG_APP, TAG + "startReachAbilityCheck, thread already running " + _reachabilityInProgress);
        }
    }

    
    /**
     * Stop the thread that reports the reachability updates.
     */
    private void stopReachAbilityCheck()
    {
        if( LOCAL_DEBUG )
        {
            Log.d(CoreConfig.TAG_APP, TAG + "stopReachAbilityCheck" );
        }
        // Only acts while the running thread has marked itself in progress; otherwise there is
        // nothing to stop.
        if(_reachabilityInProgress)
        {
            // cancelled is set before the interrupt on purpose: an interrupt that lands in sleep
            // is swallowed and clears the interrupt status, so the loop relies on this flag to
            // notice the stop on its next pass.
            _reachAbilityThread.cancelled = true;
            _reachAbilityThread.interrupt();
        }
    }

    /**
     * Clean up the resources
     */
    private void closeReachAbilityCheck()
    {
        if( LOCAL_DEBUG )
        {
            Log.d(CoreConfig.TAG_APP, TAG + "closeReachAbilityCheck" );
        }
        // Unlike stopReachAbilityCheck this does not look at _reachabilityInProgress, so it also
        // reaches a thread that has been created but has not begun running.
        if(_reachAbilityThread != null)
        {
            _reachAbilityThread.cancelled = true;
            _reachAbilityThread.interrupt();
        }
        // Dropping the reference lets a later start create a new thread even if the old one is
        // still unwinding.
        _reachAbilityThread = null;
    }
    
    /**
     * Probes real internet reachability in a loop and reports to the listener list; it reads the
     * outer component's state, so it must not outlive onDestroy without being cancelled.
     */
    private class ReachAbilityThread extends Thread
    {
        /**
         * Ensures the disconnected callback fires only once per run; later failures only wait.
         */
        private boolean notifiedDisconnected = false;
        /**
         * Host name resolved on every probe; a DNS failure counts as unreachable.
         */
        private String host = "www.google.com";
        /**
         * Cooperative stop flag checked at the top of each loop pass; written by the outer class
         * and reset by this thread.
         */
        private boolean cancelled = false;

        /**
         * Constructors
         */
        public ReachAbilityThread()
        {
            this.notifiedDisconnected = false;
            this.cancelled = false;
            this.host = "www.google.com";
        }

        /**
         * Runs the reachability loop as long as there is a network available.
         * If the network loses connection ( even wiffi) reports exactly one message to all listeners both wan / wiffi
         * If the network reaches connection it reports exactly one message to all listeners both wan / wiffi.
         * Then it finishes the network.
         */
        @Override
        public void run()
        {
            // State is reset at the start of run so every thread begins with no report sent and no
            // cancellation pending.
            notifiedDisconnected = false;
            _reachabilityInProgress = true;
            cancelled = false;
            
            // Holds the result of the latest probe; the loop leaves on the first success.
            boolean bNetWorkCheckOK = false;
            try
            {
                // --> while the network is available
                while(!this.isInterrupted() && isNetworkConnected() )                    
                {
                    if( LOCAL_DEBUG )
                    {
                        Log.d(CoreConfig.TAG_APP, "ReachAbilityThread - ReachAbilityThread checking..." );
                    }
                    // Checked before probing so a stop requested during the previous pass ends the
                    // loop without another network round trip.
                    if(cancelled)
                    {
                        // --> if a cancel was invoked BREAK the loop and exit as is
                        if( LOCAL_DEBUG )
                        {
                            Log.d(CoreConfig.TAG_APP, "ReachAbilityThread - ReachAbilityThread cancel invoked" );
                        }
                        break;
                    }
                    // Takes up to the DNS lookup time plus a 500 ms connect timeout. Example of a
                    // failing run: pass 1 reports disconnected at once, passes 2 and later each
                    // sleep 2000 ms, until a probe succeeds or the network drops.
                    bNetWorkCheckOK = canConnect();
                    if( !bNetWorkCheckOK )
                    {
                        //--> network is unavailable check again
                        if( LOCAL_DEBUG )
                        {
                            Log.d(CoreConfig.TAG_APP, "ReachAbilityThread - ReachAbilityThread checking because canConnect failed..." );
                        }
                        // The first failure is reported without waiting; only repeated failures
                        // sleep.
                        if( !notifiedDisconnected )
                        {
                            // --> report exactly once that a disconnection happened
                            notifiedDisconnected = true;
                            if( LOCAL_DEBUG )
                            {
                                Log.d(CoreConfig.TAG_APP, "ReachAbilityThread - ReachAbilityThread run push networkDisConnected" );
                            }

                            if (_networkEventListenerList != null)
                            {

                                for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                                {
                                    // Reports the type stored by onNewCommand, which may still be
                                    // -1 if no connectivity command has been processed.
                                    oCallBackParam.networkDisConnected(_iCurrentNetworkType);
                                }
                            }
                        }
                        else
                        {
                            // --> the network is statically unreachable
                            // --> wait 2 seconds or for an interrupt
                            try
                            {
                                // An interrupt cuts the wait short; the cancelled flag then ends
                                // the loop on the next pass.
                                sleep(2000);
                            }
                            catch( InterruptedException e )
                            {
                                // while wait exit returned by interruption, or silent timeout
                            }
                        }
                        // --> continue the loop
                    }
                    else
                    {
                        //--> the network is OK: inform the listeners and exit
                        // --> report exactly once reconnected
                        if (_networkEventListenerList != null)
                        {
                            for (NetworkEventListener oCallBackParam : _networkEventListenerList)
                            {
                                // Sent once per run, because the loop breaks right after.
                                oCallBackParam.networkConnected(_iCurrentNetworkType);
                            }
                        }
                        //--> exit the loop and reset the _reachabilityInProgress
                        break;
                    }
                }// --> while the network is available

                // --> only reset when the loop ended without an exception
                _reachabilityInProgress = false;
                // Clearing both flags here lets the next startReachAbilityCheck create and run a
                // new thread.
                cancelled = false;
            }
            catch(Exception e)
            {
                // Any runtime failure, including one thrown by a listener callback, ends the
                // thread here and leaves _reachabilityInProgress set.
                Log.e(CoreConfig.TAG_APP, "ReachAbilityThread - run, Exception " , e);
            }
        }

        /**
         * Resolve the domain that will be used for ping test
         */
        private InetAddress resolveHost( String strHost )
        {
            // Returns null when the name cannot be resolved, which canConnect treats as
            // unreachable.
            InetAddress addr = null;
            try
            {
                // A blocking DNS lookup that may use a cached result.
                addr = InetAddress.getByName( strHost );
            }
            catch(UnknownHostException e)
            {
                Log.e(CoreConfig.TAG_APP, "ReachAbilityThread - isResolvable() exception", e);
            }
            return addr;
        }

        /**
         * Check connectivity.
         * First tries to resolve a domain and then to connect to it.
         * @note This algorithm involves dns + handshake request + handshake response 
         * @see connect(SocketAddress, int)
         */
        public boolean canConnect()
        {
            // Stays false on a DNS failure, a refused connection or a timeout.
            boolean ok = false;
            Socket socket = new Socket();

            // Resolved again on each call, so a DNS recovery is noticed on the next pass.
            InetAddress addr = resolveHost(host);
            if(addr != null)
            {
                // Port 80 is probed; the connection is closed right after the handshake without
                // sending data.
                InetSocketAddress sockaddr = new InetSocketAddress(addr, 80);
                try
                {
                    // Blocks at most 500 ms for the TCP handshake; a timeout raises IOException
                    // and leaves ok false.
                    socket.connect(sockaddr, 500);
                    ok = true;
                    if(socket.isConnected())
                    {
                        try
                        {
                            socket.close();
                        }
                        catch(IOException e)
                        {
                            Log.e(CoreConfig.TAG_APP, "ReachAbilityThread - waitForTimeOut() exception", e);
                        }
                    }
                }
                catch(IOException e)
                {
                    if(socket.isConnected())
                    {
                        try
                        {
                            socket.close();
                        }
                        catch(IOException ex)
                        {
                            Log.e(CoreConfig.TAG_APP, "ReachAbilityThread - waitForTimeOut() exception", ex);
                        }
                    }
                }
                finally
                {
                    // The connection is closed at most once across these blocks, since isConnected
                    // is checked before each close.
                    if(socket.isConnected())
                    {
                        try
                        {
                            socket.close();
                        }
                        catch(IOException e)
                        {
                            Log.e(CoreConfig.TAG_APP, "ReachAbilityThread - waitForTimeOut() exception", e);
                        }
                    }
                }
            }

            return ok;
        }
    }
}
