/*
 * Tracks USB devices for the SDK's OTG support: it opens camera-like devices as Android MtpDevice
 * objects and passes attach, detach and permission events on to registered Listeners. open()
 * registers one receiver for these actions and a custom probe-found action, then starts two polls
 * on the main looper. One poll broadcasts probe-found once a matching device is listed; the other
 * ends source mode when charging stops. Devices that opened are kept in mDevices, keyed by USB
 * device name, next to lists of names with pending or refused permission, so requests are not
 * repeated. The file-access methods look up an open device by name and forward to MtpDevice;
 * close() stops both polls and unregisters the receiver.
 */
package com.minonia.mct.sdk.otg;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply setOTGMode, which is called with the device when an iOS-vendor device attaches
 * or passes its permission check, and with null on every detach event.
 */
public abstract class
MtpClient
{
	private final static String TAG = "MCTSDK-OTG-MtpClient";
	/**
	 * Static logger shared by every instance and never assigned in this class; the guarded calls
	 * skip logging while it is null.
	 */
	protected static Log mLog;

	/**
	 * The permission action is the one the permission PendingIntent carries back. The probe-found
	 * action is sent by the device probe and by deviceProbedAttached, and open() always includes
	 * it in the receiver's filter.
	 */
	private static final String ACTION_USB_PERMISSION = "android.mtp.MtpClient.action.USB_PERMISSION";
	private static final String ACTION_USB_DEVICE_PROBE_FOUND = "android.mtp.MtpClient.action.USB_DEVICE_PROBE_FOUND";

	private final Context mContext;
	protected final ArrayList<Listener> mListeners = new ArrayList<Listener>();
	private final UsbManager mUsbManager;
	/**
	 * Open MtpDevices keyed by UsbDevice.getDeviceName(). Its monitor is also the lock that the
	 * receiver, addListener, removeListener and the getters take.
	 */
	private final HashMap<String, MtpDevice> mDevices = new HashMap<String, MtpDevice>();
	/**
	 * Names with an outstanding permission request; an entry is removed when the permission
	 * broadcast arrives, or on detach if the device was open.
	 */
	private final ArrayList<String> mRequestPermissionDevices = new ArrayList<String>();
	/**
	 * Names whose permission was refused or whose open failed; the checked open path and the iOS
	 * permission check skip their first request branch for these names.
	 */
	private final ArrayList<String> mIgnoredDevices = new ArrayList<String>();
	private PendingIntent mPermissionIntent = null;
	/**
	 * Guards sourceModeStarted and sourceModeStopped so listeners hear only real changes; the
	 * battery probe reads it to decide when to stop source mode.
	 */
	private boolean		bSourceModeStarted = false;

	/**
	 * Set in open() from MctUtils.isStandaloneApp; when false, the attach and permission actions
	 * are left out of the receiver's filter.
	 */
	private boolean		mbDetectUsb = true;

	public static boolean isiOSDevice(final UsbDevice usbDevice)
	{
		// True only when the vendor ID equals 0x05AC; such devices are never opened as MTP and are
		// handed to setOTGMode instead.
		return (usbDevice.getVendorId() == 0x05AC);
	}


	/**
	 * Created lazily on the main looper by startDeviceProbe, so the probe runnable always runs on
	 * the main thread and needs that method to have run first.
	 */
	private Handler		handler = null;

	//----------------------------------------------------------------------------
	// device probing related
	//----------------------------------------------------------------------------
	/**
	 * Polls the attached USB devices every 5 seconds until an MTP device is found,
	 * then broadcasts <code>ACTION_USB_DEVICE_PROBE_FOUND</code> for it.
	 */
	private Runnable 	runnable = new Runnable()
	{
		// Takes the first device in the manager's list that passes isMTPDevice. If none matches,
		// it posts itself again 5000 ms later; once one is found it broadcasts probe-found with
		// the device in EXTRA_DEVICE and stops rescheduling. HashMap iteration order decides which
		// device wins when several match.
		public void run()
	    {
			if (mContext != null)
			{
				final UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
				boolean bFound = false;
				UsbDevice usbDevice = null;
				HashMap<String,UsbDevice> list = null;
				UsbDevice foundUsbDevice = null;
				if ((list = usbManager.getDeviceList()) != null && list.values() != null)
				{
				    Iterator<UsbDevice> i = list.values().iterator();
				    while (i.hasNext())
				    {
				    	usbDevice = i.next();
				    	if (usbDevice != null && isMTPDevice(usbDevice) == true)
				    	{
				    		foundUsbDevice = usbDevice;
				    		bFound = true;
				    		break;
				    	}
				    }
				}

				if (bFound == false)
				{
					handler.postDelayed(runnable, 5000);
				}
				else
				{
					if (mLog != null) mLog.d(TAG, "(probe) Found the device: %s", foundUsbDevice.toString());
					Intent intent = new Intent(ACTION_USB_DEVICE_PROBE_FOUND);
					intent.putExtra(UsbManager.EXTRA_DEVICE, foundUsbDevice);
					// mUsbReceiver gets this broadcast because open() registered the probe-found
					// action, and handling it cancels any further probe posts.
					MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			}
	    }
	};

	/**
	 * Handles USB attached, detached and permission intents.
	 */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() 
    {
        // Every action, including probe-found, must carry the device in EXTRA_DEVICE, since its
        // name is read straight away. Any event first cancels the pending device probe, so the
        // probe cannot report a device after a real attach or detach. The rest runs under the
        // mDevices lock, so listener changes cannot interleave with notification.
        @Override
        public void onReceive(final Context context, final Intent intent) 
        {
        	if (mContext != null)
        	{
				MtpDevice currMtpDevice;
				final String action = intent.getAction();
	            final UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            // This name is the key for mDevices and for both permission lists.
	            String deviceName = usbDevice.getDeviceName();

	            // stop the device probe if any
	            stopDeviceProbe();
				
				if(mLog != null) mLog.d(TAG, "OTG: USB_EVENT: ACTION_%s, usbDevice=%s", action, usbDevice.toString());
	            
	            synchronized (mDevices) 
	            {
	            	try
	            	{
	            		currMtpDevice = mDevices.get(deviceName);
	                    mLog.d(TAG, "do we have it already: " + (currMtpDevice == null ? "no MtpDevice for " + deviceName : ("got MtpDevice "+currMtpDevice.getDeviceName())));
	                   // new device attached
		                if ((ACTION_USB_DEVICE_PROBE_FOUND.equals(action) && isAttached(usbDevice)) || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) 
		                {
		                	if(isiOSDevice(usbDevice) == true)
		                	{
			                    // iOS-vendor devices get no MtpDevice: the subclass switches mode
			                    // and listeners receive null for the MTP side.
			                    setOTGMode(usbDevice);
			                    // notify any listeners that a new device has been added
			                    for (Listener listener : mListeners) 
			                    {
			                        listener.deviceAdded(usbDevice, null);
			                    }
			                }
		                	else
		                    {
		                        // An already-open device is reused. Otherwise openMTPDeviceFromUSB
		                        // tries to open it without asking for permission, and listeners
		                        // hear nothing if that returns null.
		                        if (currMtpDevice == null)
		                        {
									currMtpDevice = openMTPDeviceFromUSB(usbDevice);
		                        }
		                        if (currMtpDevice != null)
		                        {
			                        // notify any listeners that a new device has been added
			                        for (Listener listener : mListeners) 
			                        {
			                            listener.deviceAdded(usbDevice, currMtpDevice);
			                        }
		                        }
		                    }
		                // device detached
		                } 
		                else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) 
		                {
		                    // The lists are cleared only when an MtpDevice was open for this name.
		                    // setOTGMode(null) and deviceRemoved run on every detach, with a null
		                    // MtpDevice when none was open.
		                    if (currMtpDevice != null) 
		                    {
		                        mDevices.remove(deviceName);
		                        mRequestPermissionDevices.remove(deviceName);
		                        mIgnoredDevices.remove(deviceName);
		                    }
		                    
		                    setOTGMode(null);
		                    
		                    // notify any listeners that the device has been removed
		                    for (Listener listener : mListeners) 
		                    {
		                        listener.deviceRemoved(usbDevice, currMtpDevice);
		                    }
		                } 
		                else if (ACTION_USB_PERMISSION.equals(action)) 
		                {
		                    // broadcast when user grants/denies the permission to access the device
		                    mRequestPermissionDevices.remove(deviceName);
		                    // The grant is read back from UsbManager.hasPermission rather than
		                    // from an extra on the broadcast. A refusal puts the name in
		                    // mIgnoredDevices, so the checked open path will not prompt for it
		                    // again.
		                    final boolean bGranted = mUsbManager != null && mUsbManager.hasPermission(usbDevice);
		                    mLog.d(TAG, ("ACTION_USB_PERMISSION: " + bGranted));
		                    if (bGranted == true)
		                    {
		                        if (currMtpDevice == null)
		                        {
		                            currMtpDevice = openMTPDeviceFromUSB(usbDevice);
		                        }
		                        if (currMtpDevice != null)
		                        {
			                        // notify any listeners that a new device has been added
			                        for (Listener listener : mListeners) 
			                        {
			                            listener.deviceAdded(usbDevice, currMtpDevice);
			                        }
		                        }
		                    }
		                    else
		                    {
			                    mIgnoredDevices.add(deviceName);
		                    }
		                }
	            	}
	            	catch (final ActivityNotFoundException e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
        	}
        }
    };

    /**
     * True only when the manager's current list maps this device's name to an equal UsbDevice;
     * false for a null manager or device, so a probe result that is out of date is not treated as
     * attached.
     */
    private boolean isAttached(final UsbDevice usbDevice)
    {
        if (mUsbManager == null || usbDevice == null)
        {
            return false;
        }
        final HashMap<String, UsbDevice> list = mUsbManager.getDeviceList();
        return list != null && usbDevice.equals(list.get(usbDevice.getDeviceName()));
    }

    /**
     * Scans the interfaces in order and returns true at the first one that is either still-image
     * class with subclass 1 and protocol 1, or vendor-specific class with subclass 255 and
     * protocol 0. For example, a device whose second interface is still-image 1/1 returns true on
     * the second pass; a device with no interfaces returns false.
     */
    public static boolean isCamera(final UsbDevice device) 
    {
        final int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) 
        {
            final UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE &&
                intf.getInterfaceSubclass() == 1 &&
                intf.getInterfaceProtocol() == 1) 
            {
                return true;
            }
         // vendor-specific interface class
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                intf.getInterfaceSubclass() == 255 &&
                intf.getInterfaceProtocol() == 0) 
            {
                return true;
            }
       }
       return false;
    }

    public static boolean isMTPDevice(final UsbDevice device) 
    {
        // Applies the same interface test as isCamera; the device probe uses this one to pick its
        // device.
        final int count = device.getInterfaceCount();
        for (int i = 0; i < count; i++) 
        {
            final UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE &&
                intf.getInterfaceSubclass() == 1 &&
                intf.getInterfaceProtocol() == 1) 
            {
                return true;
            }
         // vendor-specific interface class
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                intf.getInterfaceSubclass() == 255 &&
                intf.getInterfaceProtocol() == 0) 
            {
                return true;
            }
       }
       return false;
    }

    protected abstract void setOTGMode(final UsbDevice usbDevice);
    
    /**
     * Only the first call after a stop notifies listeners; repeated calls leave the flag set and
     * do nothing.
     */
    public void sourceModeStarted()
    {
    	if(bSourceModeStarted == false)
    	{
    		bSourceModeStarted = true;
            // notify any listeners that the SDK is now in source mode
    		for (final Listener listener : mListeners) 
    		{
    			listener.sourceModeStarted();
    		}
    	}
    }
    
    public void sourceModeStopped()
    {
    	// Also called by the battery probe. Like sourceModeStarted, it notifies only on a change,
    	// so a stop with no prior start does nothing.
    	if(bSourceModeStarted == true)
    	{
    		bSourceModeStarted = false;
            // notify any listeners that the SDK has now stopped source mode
    		for (final Listener listener : mListeners) 
    		{
    			listener.sourceModeStopped();
    		}
    	}
    }
    
    public void deviceProbedAttached(final UsbDevice usbDevice)
    {
		// Sends the same broadcast as the device probe, so the receiver treats the given device as
		// attached if isAttached still finds it.
		Intent intent = new Intent(ACTION_USB_DEVICE_PROBE_FOUND);
		intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
		MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void startDeviceProbe()
    {
		// Reuses one main-looper handler; the first scan happens 5000 ms after open().
		if (handler == null)
		{
			handler = new Handler(Looper.getMainLooper());
		}
		
		handler.postDelayed(runnable, 5000);
    }
    
    private void stopDeviceProbe()
    {
		if (handler != null)
		{
			// Removes every pending post of the probe runnable; does nothing if the probe never
			// started.
			handler.removeCallbacks(runnable);
		}
    }
    
    /**
     * Opens the MTP device associated with the specified UsbDevice.
     * 
     * @param usbDevice to open
     * @return null if we cannot open the device either due to permissions or it being an invalid MTP
     *         device.
     */
    protected MtpDevice openMTPDeviceFromUSB(final UsbDevice usbDevice)
    {
        // Delegates to the variant without a permission check, so the receiver and getDeviceList
        // never cause a permission prompt.
        return openMTPDeviceFromUSBWithoutPermissionCheck(usbDevice);
    }

    /**
     * Opens the MTP device associated with the specified UsbDevice.
     * 
     * @param usbDevice to open
     * @return null if we cannot open the device either due to permissions or it being an invalid MTP
     *         device.
     */
    protected MtpDevice openMTPDeviceFromUSBWithoutPermissionCheck(final UsbDevice usbDevice)
    {
        UsbDeviceConnection	conn = null;
        final String deviceName = usbDevice.getDeviceName();

        if(mLog != null) mLog.d(TAG, "open MTP device from USB %s", deviceName);

        // iOS-vendor devices are only logged here and end with null.
        if(isiOSDevice(usbDevice) == true)
        {
            if(mLog != null) mLog.d(TAG, "iOS Device Found %s", deviceName);
        }
        else if (mUsbManager != null && isCamera(usbDevice) == true && (conn = mUsbManager.openDevice(usbDevice)) != null)
        {
            if(mLog != null) mLog.d(TAG, "got connection (1) to device %s", deviceName);
        	// Only isCamera devices that give a connection reach this point. The MtpDevice is
        	// stored and returned only if open succeeds and permission is held; otherwise the
        	// method returns null and nothing is recorded.
        	MtpDevice device = new MtpDevice(usbDevice);
            if (device.open(conn) && mUsbManager.hasPermission(usbDevice)) 
            {
                // add to our list of open MTP devices
                mDevices.put(usbDevice.getDeviceName(), device);
                if(mLog != null) mLog.d(TAG, "SUCCESS! (1) opened device %s", device.getDeviceName());

				return device;
            }
        }
        mLog.d(TAG, "no, could not open MTP device " + deviceName);
        return null;
    }
    
    /**
     * Opens the MTP device associated with the specified UsbDevice.
     * Asks the user for permission to access the device if needed.
     * 
     * @param usbDevice to open
     * @return null if we cannot open the device either due to permissions or it being an invalid MTP
     *         device.
     */
    protected MtpDevice openMTPDeviceFromUSBWithPermissionCheck(final UsbDevice usbDevice)
    {
        // Works in three stages. First, a camera device is opened at once if possible, otherwise
        // permission is requested and the name marked pending. Second, a camera device not pending
        // or ignored is requested or opened. Third, any other device with a manager is handled the
        // same way without the lists. Trace: a camera without permission gets no connection, so
        // stage one requests and marks it pending, stage two is skipped, and stage three requests
        // again while hasPermission is still false; the call returns null.
        UsbDeviceConnection	conn = null;
        final String deviceName = usbDevice.getDeviceName();

        if(mLog != null) mLog.d(TAG, "open MTP device from USB %s", deviceName);

        if(isiOSDevice(usbDevice) == true)
        {
            if(mLog != null) mLog.d(TAG, "iOS Device Found %s", deviceName);
        }
        else
        {
        	if(mUsbManager != null && isCamera(usbDevice) == true)
        	{
        		if ((conn = mUsbManager.openDevice(usbDevice)) != null)
        		{
	                if(mLog != null) mLog.d(TAG, "got connection (1) to device %s", deviceName);
		        	MtpDevice device = new MtpDevice(usbDevice);
		            if (device.open(conn) && mUsbManager.hasPermission(usbDevice)) 
		            {
		                // add to our list of open MTP devices
		                mDevices.put(usbDevice.getDeviceName(), device);
		                if(mLog != null) mLog.d(TAG, "SUCCESS! (1) opened device %s", device.getDeviceName());
		
						return device;
		            }
        		}
        		if(mLog != null) mLog.d(TAG, "need permission (1) to open device %s", deviceName);
        		mUsbManager.requestPermission(usbDevice, mPermissionIntent);
        		mRequestPermissionDevices.add(deviceName);
        		try
        		{
        			// Blocks the calling thread for 100 ms after the request; the user's answer
        			// still arrives later as the permission broadcast.
        			Thread.sleep(100);
        		}
        		catch (InterruptedException e)
        		{
        			e.printStackTrace();
        		}
        	}

	        // if we didn't get permission to the device yet,
	        // grab permission. And if we couldn't grab permission at the time,
	        // try again to grab permission. This keeps asking the user for permission until they quit out.
        	if(mUsbManager != null && isCamera(usbDevice) == true && mIgnoredDevices.contains(deviceName) == false && mRequestPermissionDevices.contains(deviceName) == false)
        	{
	            // Missing permission leads to a request marked pending; if requestPermission
	            // throws, the name is ignored from then on.
	            if (mUsbManager.hasPermission(usbDevice) == false) 
	            {
	            	try
	            	{
	                    if(mLog != null) mLog.d(TAG, "need permission (2) to open device %s", deviceName);
	                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
	                    mRequestPermissionDevices.add(deviceName);
	            	}
	            	catch (final Exception e) 
	            	{
                        if(mLog != null) mLog.d(TAG, "could not get permission (2) for device %s", deviceName);
                        mIgnoredDevices.add(deviceName);
                    }
	            }
	            // we have permission, so open the camera device
	            else if ((conn = mUsbManager.openDevice(usbDevice)) != null)
	            {
                    if(mLog != null) mLog.d(TAG, "got connection (2) to device %s", deviceName);
			    	MtpDevice device = new MtpDevice(usbDevice);
		            // Unlike stage one, success here needs only a successful open, since
		            // hasPermission was checked just above; a failed open marks the name ignored.
		            if (device.open(conn)) 
		            {
		                // add to our list of open MTP devices
		                mDevices.put(usbDevice.getDeviceName(), device);
		                if(mLog != null) mLog.d(TAG, "SUCCESS! (2) opened device %s", device.getDeviceName());

						return device;
		            }
		            else
		            {
	                    if(mLog != null) mLog.d(TAG, "could not open (2) device %s", deviceName);
	                    mIgnoredDevices.add(deviceName);
		            }
	            }
	            else
	            {
                    if(mLog != null) mLog.d(TAG, "could not get connection (2) to device %s", deviceName);
                    mIgnoredDevices.add(deviceName);
	            }
        	}
	        // we didn't get permission for whatever reason, either it was a non-camera device, or we've been in
	        // here before and tried, gave up, and have successfully remembered that we tried and failed
	        else if (mUsbManager != null)
	        {
	            // This stage does not record the request in the pending list, so a later call can
	            // ask again; failures to connect or open still add the name to mIgnoredDevices.
	            if (!mUsbManager.hasPermission(usbDevice)) 
	            {
	            	try
	            	{
	                    if(mLog != null) mLog.d(TAG, "need permission (3) to open device %s", deviceName);
	                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
	            	}
	            	catch (final Exception e) 
	            	{
	                    if(mLog != null) mLog.d(TAG, "could not get permission (3) for device %s", deviceName);
	            	}
	            }
	            // we have permission, so open the camera device
	            else if ((conn = mUsbManager.openDevice(usbDevice)) != null)
	            {
                    if(mLog != null) mLog.d(TAG, "got connection (3) to device %s", deviceName);
			    	MtpDevice device = new MtpDevice(usbDevice);
		            if (device.open(conn)) 
		            {
		                // add to our list of open MTP devices
		                mDevices.put(usbDevice.getDeviceName(), device);
		                if(mLog != null) mLog.d(TAG, "SUCCESS! (3) opened device %s", device.getDeviceName());

						return device;
		            }
		            else
		            {
	                    if(mLog != null) mLog.d(TAG, "could not open (3) device %s", deviceName);
	                    mIgnoredDevices.add(deviceName);
		            }
	            }
	            else
	            {
                    if(mLog != null) mLog.d(TAG, "could not get connection (3) to device %s", deviceName);
                    mIgnoredDevices.add(deviceName);
	            }
	        }
        }
        mLog.d(TAG, "no, could not open MTP device " + deviceName);
        return null;
    }

    /**
     * Always returns true. Only an iOS-vendor device that also passes isCamera and is neither
     * pending nor ignored is acted on: without permission a request is made and marked pending,
     * and with permission setOTGMode is called. Other devices are left alone.
     */
    protected boolean iOSDevicePermissionCheck(final UsbDevice usbDevice)
    {
        final String deviceName = usbDevice.getDeviceName();
        if(isiOSDevice(usbDevice) == true)
        {
            if(mLog != null) mLog.d(TAG, "Checking iOS Device %s", deviceName);

        	// iOS Device special processing for handling permissions
            if (mUsbManager != null && isCamera(usbDevice) == true && mIgnoredDevices.contains(deviceName) == false && mRequestPermissionDevices.contains(deviceName) == false)
            {
	            if (mUsbManager.hasPermission(usbDevice) == false) 
	            {
	            	try
	            	{
	                    if(mLog != null) mLog.d(TAG, "need permission to open device %s", deviceName);

	                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
	                    mRequestPermissionDevices.add(deviceName);
	            	}
		        	catch (final Exception e) 
		        	{
	                    if(mLog != null) mLog.d(TAG, "could not get permission for device %s", deviceName);
	                    mIgnoredDevices.add(deviceName);
	                }
		            
	            }
	            // we have permission so open the iOS device
	            else
	            {
                    if(mLog != null) mLog.d(TAG, "iOS Device OK %s", deviceName);
                    setOTGMode(usbDevice);
	            }
            }
        }

		return true;
    }

    protected boolean requestDevicePermission(final UsbDevice usbDevice)
    {
        // Returns true only when permission is already held. Otherwise it asks, records the name
        // as pending and returns false, and the answer arrives as the permission broadcast. A null
        // manager or device returns false without asking.
        if (mUsbManager != null && usbDevice != null)
        {
	        final String deviceName = usbDevice.getDeviceName();
	        if (mUsbManager.hasPermission(usbDevice)) 
	        {
	        	return true;
	        }
	        mUsbManager.requestPermission(usbDevice, mPermissionIntent);
	        mRequestPermissionDevices.add(deviceName);
        }

		return false;
    }

    /**
     * MtpClient constructor
     * @param context
     */
    public MtpClient(final Context context) 
    {   	
    	mContext = context;
    	UsbManager aUsbManager = null;
        PendingIntent aPendingIntent = null;
        // With a null context, the manager and the permission intent stay null, and the methods
        // that check mContext or mUsbManager skip their USB work.
        if (mContext != null)
        {
	    	// get system UsbManager
	        aUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        	// PendingIntent broadcast once the user answers the USB permission request
        	aPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);

            if(mLog != null) mLog.d(TAG, "OTG: MtpClient: construct() : context");
        }
        else
        {
            if(mLog != null) mLog.e(TAG, "OTG: MtpClient: construct() : NO context");
        }
    	mUsbManager = aUsbManager;
    	// This is the intent UsbManager.requestPermission fires when the user answers. It is
    	// limited to this package and mutable, so the system can add the device extra that the
    	// receiver reads.
    	mPermissionIntent = aPendingIntent;
    }
    
    /**
     * Registers for USB events and starts the battery and device probes.
     */
    public void open() 
    {
        if (mContext != null)
        {
			final IntentFilter intentFilter = new IntentFilter();

			// Only a standalone app listens for system attach events and permission answers;
			// detach and probe-found are always included.
			mbDetectUsb = MctUtils.isStandaloneApp(mContext);

			if(mbDetectUsb == true)
			{
				intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				intentFilter.addAction(ACTION_USB_PERMISSION);
        	}
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			intentFilter.addAction(ACTION_USB_DEVICE_PROBE_FOUND);
			
			// The same receiver and filter go through both the global and local registration of
			// MCTBroadcastManager, and close() undoes both.
			MCTBroadcastManager.getInstance(mContext).registerReceiverGlobal(mUsbReceiver, intentFilter);
			MCTBroadcastManager.getInstance(mContext).registerReceiverLocal(mUsbReceiver, intentFilter);

			// Both polls start only here, after the receiver is registered, so a probe-found
			// broadcast always has a listener.
			startBatteryProbe();
			startDeviceProbe();
        }
        else
        {
            if(mLog != null) 
            {
				mLog.e(TAG, "OTG: MtpClient: cannot open() - NO context!!!", new Exception());
				mLog.e(TAG, MctUtils.getCurrThreadStack());
            }
        }
    }

    /**
     * Stops the probes and unregisters from USB events.
     */
    public void close() 
    {
        if (mContext != null)
        {
			// stop the device probe if any
			stopDeviceProbe();
	        // stop the battery probe
	        stopBatteryProbe();

	        if(mLog != null) mLog.w(TAG, "OTG: MtpClient: close() : UN-registering for USB events", new Exception());
			// Unregistering a receiver that was never registered, as when open() had no context,
			// raises IllegalArgumentException; it is logged rather than thrown.
			try
			{
				MCTBroadcastManager.getInstance(mContext).unregisterReceiverGlobal(mUsbReceiver);
				MCTBroadcastManager.getInstance(mContext).unregisterReceiverLocal(mUsbReceiver);
			}
			catch (IllegalArgumentException failed)
			{
				if(mLog != null) mLog.w(TAG, "OTG: MtpClient: close() : UN-registering for USB events", failed);
			}
			catch (Exception failed)
			{
				if(mLog != null) mLog.d(TAG, "OTG: MtpClient: close() : UN-registering for USB events", failed);
			}
        }
        else
        {
            if(mLog != null) 
            {
				mLog.e(TAG, "OTG: MtpClient: cannot close() - NO context!!!", new Exception());
				mLog.e(TAG, MctUtils.getCurrThreadStack());
            }
        }
    }

    /**
     * deviceAdded receives a null MtpDevice for iOS-vendor devices, and deviceRemoved may receive
     * null when the detached device was never opened.
     */
    public interface Listener 
    {
        public void deviceAdded(final UsbDevice usbDevice, final MtpDevice mtpDevice);
        public void deviceRemoved(final UsbDevice usbDevice, final MtpDevice mtpDevice);
        public void sourceModeStarted();
        public void sourceModeStopped();
    }

    public void addListener(final Listener listener) 
    {
        // Adding the same listener twice has no effect. The mDevices lock is the one the receiver
        // holds while it notifies.
        synchronized (mDevices) 
        {
            if (mListeners.contains(listener) == false)
            {
            	if(mLog != null) mLog.d(TAG, "ActivityTracer: OTG: addListener added: %s", listener.toString());
            	
            	mListeners.add(listener);
            }
            // TEMP DEBUG
            for (final Listener listener2 : mListeners) 
            {
            	if(mLog != null) mLog.d(TAG, "ActivityTracer: OTG: current list of Listener : %s", listener2.toString());
            }
        }
    }

    public void removeListener(final Listener listener) 
    {
        // Removing a listener that is not registered does nothing apart from logging the current
        // list.
        synchronized (mDevices) 
        {
            if (mListeners.contains(listener) == true)
            {
            	if(mLog != null) mLog.d(TAG, "ActivityTracer: OTG: removeListener removed: %s", listener.toString());
            	
            	mListeners.remove(listener);
            }
            // TEMP DEBUG
            for (final Listener listener2 : mListeners) 
            {
            	if(mLog != null) mLog.d(TAG, "ActivityTracer: OTG: current list of Listener : %s", listener2.toString());
            }
        }
    }

	/**
     * Returns the MtpDevice for the specified device name.
     * 
     * @return MtpDevice
     */
    public MtpDevice getDevice(final String deviceName) 
    {
        synchronized (mDevices) 
        {
            // Returns null when no device with this name has been opened, or when it has been
            // removed after a detach.
            return mDevices.get(deviceName);
        }
    }

	/**
     * Returns the MtpDevice for the specified USB device id.
     * 
     * @return MtpDevice
     */
    public MtpDevice getDevice(final int deviceId) 
    {
        synchronized (mDevices) 
        {
            // Turns the numeric USB device id into the name format used as the mDevices key,
            // through UsbDevice's static getDeviceName.
            return mDevices.get(UsbDevice.getDeviceName(deviceId));
        }
    }

    /**
     * Returns a list of all currently attached MTP devices
     * 
     * @return list of MTP devices
     */   
    public List<MtpDevice> getDeviceList() 
    {
        synchronized (mDevices)
        {
	        // Tries to open every listed device that is not yet open, without prompting, then
	        // returns a new list of all open devices, so callers cannot change mDevices through
	        // it.
	        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
	        final Iterator<UsbDevice> iterator = deviceList.values().iterator();
	        while (iterator.hasNext()) {
	            final UsbDevice device = iterator.next();
	            final MtpDevice mtpDevice = mDevices.get(device.getDeviceName());
	            if (mtpDevice == null) {
	                openMTPDeviceFromUSB(device);
	            }
	        }
	        return new ArrayList<MtpDevice>(mDevices.values());
        }
    }

    public List<MtpStorageInfo> getStorageList(final String deviceName) 
    {
        // Returns null when the device is not open or reports no storage IDs.
        final MtpDevice device = getDevice(deviceName);
        if (device == null) 
        {
            return null;
        }
        final int[] storageIds = device.getStorageIds();
        if (storageIds == null) 
        {
            return null;
        }
        final int length = storageIds.length;
        final ArrayList<MtpStorageInfo> result = new ArrayList<MtpStorageInfo>(length);
        for (int i = 0; i < length; i++) 
        {
        	MtpStorageInfo storageInfo = device.getStorageInfo(storageIds[i]);
            // A storage whose info is null is retried up to eleven more times, 100 ms apart, so
            // each storage can wait about 1.1 s. Storages still null afterwards are dropped, so
            // the list can be shorter than the ID array.
            for (int j=0; storageInfo == null && j<=10; j++)
            {
            	if(mLog != null) mLog.d(TAG, "getStorageInfo failed!!!");
            	try 
				{
					Thread.sleep(100);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
                storageInfo = device.getStorageInfo(storageIds[i]);
            }

            if (storageInfo != null) 
            {
                result.add(storageInfo);
            }
        }
        return result;
    }

    public MtpObjectInfo getObjectInfo(final String deviceName, final int handle) 
    {
        // Returns null when no device with this name is open; otherwise the MtpDevice result is
        // returned as is.
        final MtpDevice device = getDevice(deviceName);
        if (device == null) 
        {
            return null;
        }

    	return device.getObjectInfo(handle);
    }

    public boolean deleteObject(final String deviceName, final int handle)
    {
        // Returns false when the device is not open; otherwise returns MtpDevice.deleteObject's
        // own result.
        final MtpDevice device = getDevice(deviceName);
        if (device == null)
        {
            return false;
        }

    	return device.deleteObject(handle);
    }

    public List<MtpObjectInfo> getObjectList(final String deviceName, final int storageId, final int parentHandle) 
    {
        final MtpDevice device = getDevice(deviceName);
        if (device == null) 
        {
            return null;
        }
        // Format 0 asks MtpDevice for every object format. A parentHandle of 0 becomes -1, which
        // MtpDevice treats as the storage root, so passing 0 lists the root's children rather than
        // every object on the storage.
        final int[] handles = device.getObjectHandles(storageId, 0, parentHandle == 0 ? -1 : parentHandle);
        if (handles == null) 
        {
            return null;
        }
        final int length = handles.length;
        final ArrayList<MtpObjectInfo> result = new ArrayList<MtpObjectInfo>(length);
        for (int i = 0; i < length; i++) 
        {
        	MtpObjectInfo objectInfo = device.getObjectInfo(handles[i]);
            // Uses the same retry as getStorageList: up to eleven retries 100 ms apart per handle,
            // and objects still without info are left out.
            for (int j=0; objectInfo == null && j<=10; j++)
            {
            	if(mLog != null) mLog.d(TAG, "getObjectInfo failed!!!");
            	try 
				{
					Thread.sleep(100);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
                objectInfo = device.getObjectInfo(handles[i]);
            }

            if (objectInfo != null) 
            {
                result.add(objectInfo);
            }
        }
        return result;
    }

    public byte[] getObject(final String deviceName, final int handle, final int sendSize) 
    {
        final MtpDevice device = getDevice(deviceName);
        if (device == null) 
        {
            return null;
        }

    	// sendSize is passed as the object size that MtpDevice.getObject expects for the transfer.
    	return device.getObject(handle, sendSize);
    }

    public byte[] getThumbnail(final String deviceName, final int handle) 
    {
        final MtpDevice device = getDevice(deviceName);
        // Returns null when the device is not open, or whatever the MtpDevice returns for this
        // handle.
        if (device == null) 
        {
            return null;
        }

    	return device.getThumbnail(handle);
    }

    public boolean importFile(final String deviceName, final int handle, final String destPath) 
    {
        // Returns false when the device is not open; otherwise returns the MtpDevice import result
        // for this handle and path.
        final MtpDevice device = getDevice(deviceName);
        if (device == null) 
        {
            return false;
        }

    	return device.importFile(handle, destPath);
    }

    //----------------------------------------------------------------------------
    // battery probing related
    //----------------------------------------------------------------------------
	private Handler		battery_handler = null;
	
	/**
	 * Checks the charging state every second and stops source mode once charging stops.
	 */
	private Runnable 	battery_runnable = new Runnable()
	{
		// Registers a null receiver for ACTION_BATTERY_CHANGED and treats the returned intent as
		// the current battery state. Any status other than charging or full, including the -1
		// default when the extra is missing, counts as not charging, and then ends source mode if
		// it was on. It posts itself again every 1000 ms while a context exists, whatever the
		// result, and never starts source mode.
		public void run()
	    {
			if (mContext != null)
			{
				final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				final Intent batteryStatus = MCTBroadcastManager.getInstance(mContext).registerReceiverGlobal(null, ifilter);
			    // Are we charging / charged?
			    if (batteryStatus != null)
			    {
			    	final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			        final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
			                                   status == BatteryManager.BATTERY_STATUS_FULL;
	
			        // How are we charging?
			        final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			        
			        // if stopped charging && in source mode, we are disconnected
			        if (bSourceModeStarted == true && isCharging == false)
			        {
			        	sourceModeStopped();
			        }
			    }
			    battery_handler.postDelayed(battery_runnable, 1000);
			}
	    }
	};

    private void startBatteryProbe()
    {
		// Shares no handler with the device probe; the first battery check runs 1000 ms after
		// open().
		if (battery_handler == null)
		{
			battery_handler = new Handler(Looper.getMainLooper());
		}
		
		battery_handler.postDelayed(battery_runnable, 1000);
    }

    private void stopBatteryProbe()
    {
		// Removes every pending battery check; does nothing if the probe never started.
		if (battery_handler != null)
		{
			battery_handler.removeCallbacks(battery_runnable);
		}
    }
}
