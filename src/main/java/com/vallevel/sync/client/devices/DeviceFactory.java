package com.vallevel.sync.client.devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.devices.android.AndroidDevice;

/**
 * Singleton used to shared the AndroidDevice instance.
 *         
 */
public class DeviceFactory {

    /*
     *  **************************************************************************************
     *  Properties
     *  **************************************************************************************
     */

    private static AndroidDevice _device = null;
    
    private static final String TAG = "DeviceFactory - ";
    
    /*
     *  **************************************************************************************
     *  Methods
     *  **************************************************************************************
     */

    /**
     * Factory method. Create the AndroidDevice singleton instance if it does not exist yet
     * @param context
     * @return the Singleton instance
     */
    public static AndroidDevice createInstance(Context context)
    {
        // The check and the assignment are not synchronized, so two threads calling this together
        // can each build and init their own instance.
        if (_device == null)
        {
            _device = new AndroidDevice();
            _device.init(
                    context);
        }
        
        return _device;
    }
    
    /**
     * Factory method. Create a new AndroidDevice instance of the class passed as String argument.
     * The new AndroidDevice instance will be the singleton instance
     * @param context
     * @param deviceClass the name of the class
     * @return the Singleton instance
     */
    public static AndroidDevice createInstance(Context context, String deviceClass) {
        // An instance that already exists wins over deviceClass, and an empty class name creates
        // nothing, so null is returned until the other createInstance has run.
        if (_device == null && !TextUtils.isEmpty(deviceClass)) {
            try {
                // The class is loaded by name and created through its public no-argument
                // constructor, so the named class must be AndroidDevice or a subclass of it; any
                // other type fails the cast with an uncaught ClassCastException.
                _device = (AndroidDevice) Class.forName(deviceClass).newInstance();
            

            } catch (InstantiationException e) {
                Log.e(CoreConfig.TAG_APP, TAG + "createInstance - InstantiationException: " + e);
            } catch (IllegalAccessException e) {
                Log.e(CoreConfig.TAG_APP, TAG + "createInstance - IllegalAccessException: " + e);
            } catch (ClassNotFoundException e) {
                Log.e(CoreConfig.TAG_APP, TAG + "createInstance - The class '" + deviceClass + "' is not found: " + e);
            }
            // Every failure above leaves _device null, so init runs only on an instance that was
            // actually created, and the caller gets null back.
            if (_device != null) {
                _device.init(
                        context);
            }
        }

        return _device;
    }

    /**
     * Return the Singleton instance
     * @return
     */
    public static AndroidDevice getInstance( )
    {
       // No instance is created here; callers must have called a createInstance method first or
       // handle null.
       if (_device == null) Log.e(CoreConfig.TAG_APP, TAG + "getInstance NULL");
       
       return _device;
    }
    
}
