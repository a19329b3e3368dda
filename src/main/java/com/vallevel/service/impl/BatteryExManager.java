/*
 * Watches the Android battery state and turns it into "good" or "bad" level callbacks for
 * registered listeners. onCreate reads optional LevelBad and LevelGood percentages from the
 * service parameters and keeps them within limits. It must run before onStart, which relies on the
 * context and listener list set there. onStart registers a receiver for ACTION_BATTERY_CHANGED,
 * and that receiver updates _bBadLevel and calls the listeners. Other components reach the
 * listener list, the bad-level flag and an on-demand level reading through the share object, which
 * onDestroy clears to null along with the context after unregistering the receiver.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper of BatteryManager
 *
 */
public class BatteryExManager extends BAbstractServiceComponent {
  private static final String TAG                                     = "BatteryExManager - ";
  private static final boolean LOCAL_DEBUG                            = DeviceService.LOCAL_DEBUG;

  /**
   * Kept as a field so onStart registers the same filter each time.
   */
  private final IntentFilter _intentFilterBatteryChanged              = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

  public static final String            BATTERY_EX_SHARE_OBJECT       = "BatteryExShareObject";
  public static final String            LEVEL_BAD                     = "LevelBad";
  public static final String            LEVEL_GOOD                    = "LevelGood";
  /**
   * Keys of the int extras carried by the battery-changed broadcast: plugged source (0 means
   * battery), scale (the maximum level) and current level.
   */
  private static final String EXTRA_PLUGGED                           = "plugged";
  private static final String EXTRA_SCALE                             = "scale";
  private static final String EXTRA_LEVEL                             = "level";

  private boolean _bStarted                                           = false;
  // List of application event listeners
  private List<BatteryEventListener> _batteryEventListenerList        = null;

  private BatteryExShareObject _batteryExShareObject                   = null;

  private Context _context                                            = null;

  /**
   * Written only by the receiver and read through isBatteryLevelBad, so it stays false until the
   * first broadcast arrives.
   */
  private boolean _bBadLevel                                          = false;

  private static final int RATIO_BATTERY_LIMIT_LOW                    = 25;
  private static final int RATIO_BATTERY_LIMIT_HIGH                   = 35;

  /**
   * Both limits are percentages from 0 to 100; the receiver rescales them to the broadcast's
   * scale.
   */
  private int _iRatioBatteryLimitForAutoDisconnect                    = RATIO_BATTERY_LIMIT_LOW;
  private int _iRatioBatteryLimitForAutoConnect                       = RATIO_BATTERY_LIMIT_HIGH;

  @Override
  public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> currentRegistryShareObjects) {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
    }
    super.onCreate(serviceManager, parameters, currentRegistryShareObjects);
    _context = serviceManager.getContext();

    _batteryEventListenerList = new ArrayList<BatteryEventListener>();
    _batteryExShareObject = new BatteryExShareObject(BatteryExManager.BATTERY_EX_SHARE_OBJECT, this);

    // Default value low battery
    _iRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
    // LEVEL BAD configurable value from config
    String configLevelBad = parameters.get(LEVEL_BAD);
    if (configLevelBad != null) {
      // A non-numeric LevelBad value makes parseInt throw NumberFormatException out of onCreate,
      // since nothing here catches it.
      int iLevelBad = Integer.parseInt(configLevelBad);
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "onCreate LevelBad from config " + iLevelBad);
      }
      // Only 1 to 100 is accepted, so "0" or "150" leaves the default of 25 in place.
      if ((iLevelBad > 0) && (iLevelBad <= 100)) {
        _iRatioBatteryLimitForAutoDisconnect = iLevelBad;
        if (LOCAL_DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "onCreate miRatioBatteryLimitForAutoDisconnect " + _iRatioBatteryLimitForAutoDisconnect);
        }
      } else {
        if (CoreConfig.DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "onCreate bad LevelBad from config ");
        }
      }
    }
   
    // Same as above for the auto connect
    _iRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
    // LEVEL GOOD configurable value from config
    String configLevelGood = parameters.get(LEVEL_GOOD);
    if (configLevelGood != null) {
      int iLevelGood = Integer.parseInt(configLevelGood);
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "onCreate levelGood from config " + iLevelGood);
      }
      // LevelGood is compared with the bad limit already settled above, so LevelBad must be parsed
      // first.
      if (iLevelGood > _iRatioBatteryLimitForAutoDisconnect) {
        _iRatioBatteryLimitForAutoConnect = iLevelGood;
      } else {
        if (CoreConfig.DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "onCreate bad levelGood from config ");
        }
      }
    }

    // Check validity of config values
    if (_iRatioBatteryLimitForAutoConnect <= _iRatioBatteryLimitForAutoDisconnect) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "onCreate invalid value from config , then used default value");
      }
    _iRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT_LOW;
    _iRatioBatteryLimitForAutoConnect = RATIO_BATTERY_LIMIT_HIGH;
    }

  }

  @Override
  public void onNewCommand(Intent intent) {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand");
    }
  }

  @Override
  public boolean backGroundRequired() {
    return false;
  }

  @Override
  public List<IDatabaseComponent> getDatabaseComponents() {
    return null;
  }

  @Override
  public void onStart(Bundle savedInstanceState) {
    if (LOCAL_DEBUG) {
      Log.v(CoreConfig.TAG_APP, TAG + "onStart");
    }

    // Set even when the context is null and no receiver was registered.
    _bStarted = true;

    if (_context != null) {
      // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current state right away
      // and listeners hear about it without waiting for a change.
      _context.registerReceiver(mBroadcastReceiver, _intentFilterBatteryChanged);
    } else {
      Log.e(CoreConfig.TAG_APP, TAG + "onStart mContext null");
    }

    
  }

  @Override
  public void onDestroy() {
    if (LOCAL_DEBUG) {
      Log.v(CoreConfig.TAG_APP, TAG + "onDestroy");
    }
    if (_context != null) {
      _context.unregisterReceiver(mBroadcastReceiver);
    } else {
      Log.e(CoreConfig.TAG_APP, TAG + "onDestroy mContext null");
    }

    _bStarted = false;

    // After this, getShareObject returns null to anyone who asks.
    _batteryExShareObject = null;
    _context = null;
  }

  @Override
  public boolean isStarted() {
    return _bStarted;
  }

  @Override
  public Object onBind(Intent intent) {
    return null;
  }

  public void open() {
  }

  @Override
  public ShareObject getShareObject() {
    return _batteryExShareObject;
  }

  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Based on ACTION_BATTERY_CHANGED event, informs the listeners when the battery level
      // goes down the bad limit (batteryLevelBad) or up the good limit or when plugged (batteryLevelGood)
      try {
        // getAction() returning null would throw here, which the catch below logs.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
          
          int maxLevel =intent.getExtras().getInt(EXTRA_SCALE);
          int level=intent.getExtras().getInt(EXTRA_LEVEL);
          // Integer division truncates; with scale 255 and 25%, 25*255/100 = 6375/100 = 63, and
          // with scale 100 the limits stay 25 and 35.
          int iLevelBadFromConfig = _iRatioBatteryLimitForAutoDisconnect * maxLevel / 100;
          int iLevelGoodFromConfig = _iRatioBatteryLimitForAutoConnect * maxLevel / 100;

          // Any nonzero plugged value is treated as external power, whatever the source.
          int pluggedState = intent.getExtras().getInt(EXTRA_PLUGGED);
          // 0: BATTERY Power
          // otherwise: AC or USB Power
          if (pluggedState == 0) {
            // Working on battery
            if (level > iLevelBadFromConfig) {
              // With defaults and scale 100, level 36 fires batteryLevelGood, 30 only sets the
              // flag, and 25 fires batteryLevelBad, because a level equal to the bad limit counts
              // as bad.
              if (level > iLevelGoodFromConfig) {
                // Events fire on every battery broadcast that meets the condition, not just on a
                // change, so listeners may get the same callback many times.
                _bBadLevel = false;
                // Battery Level greater than Level Good Value from config
                if (_batteryEventListenerList != null) {
                  // Inform listeners
                  for (BatteryEventListener eventListener : _batteryEventListenerList) {
                    eventListener.batteryLevelGood();
                  }
                }
              } else {
                if (CoreConfig.DEBUG) {
                  Log.d(CoreConfig.TAG_APP, TAG + "onReceive ACTION_BATTERY_CHANGED - level superior to " + iLevelBadFromConfig + " but inferior to " + iLevelGoodFromConfig);
                }
              // Between both limits: bad level but no event sent
              _bBadLevel = true;
              }
            } else {
              if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "onReceive ACTION_BATTERY_CHANGED batteryLevelBad inferior to " + iLevelBadFromConfig);
              }
              // Current with a bad level
              _bBadLevel = true;
              // Listeners are called while the list is being iterated, so a listener that
              // registers or unregisters from inside its callback would change the list mid-loop.
              if (_batteryEventListenerList != null) {
                // Inform listeners
                for (BatteryEventListener eventListener : _batteryEventListenerList) {
                  eventListener.batteryLevelBad();
                }
              }
            }
          } else {
            // Working on Power source: AC or USB
            if (LOCAL_DEBUG) {
              Log.d(CoreConfig.TAG_APP, TAG + "onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged");
            }
            // On external power the level is ignored: the flag is cleared and listeners always get
            // batteryLevelGood.
            _bBadLevel = false;
            if (_batteryEventListenerList != null) {
              // Inform listeners
              for (BatteryEventListener eventListener : _batteryEventListenerList) {
              eventListener.batteryLevelGood();
              }
            }
          }
        }
      } catch (Throwable th) {
        // Any failure, such as missing extras making getExtras() null, is only logged, so one bad
        // broadcast does not stop later ones.
        Log.e(CoreConfig.TAG_APP, TAG + "onReceive Throwable", th);
      }
    }
  };

  /**
   * Request Battery level
   */
  private float requestBatteryLevelEx(Context context) {
    // With a null receiver this registers nothing and just returns the last sticky battery intent,
    // giving a one-off reading.
    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = batteryStatus.getIntExtra(EXTRA_LEVEL, -1);
    int maxLevel = batteryStatus.getIntExtra(EXTRA_SCALE, -1);

    // Returned as-is when either extra is missing.
    float batteryLevel = 50;

    if (level != -1 && maxLevel != -1) {
      // For example, level 63 on scale 255 gives 63/255*100 ≈ 24.7.
      batteryLevel = ((float)level / (float)maxLevel) * 100.0f;
    }
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "requestBatteryLevel: " + batteryLevel);
    }

    return batteryLevel;
  }

  /**
   * inform if battery level is bad or not based on the Intent.ACTION_BATTERY_CHANGE Event Receiver Check if the Level of the battery is below the battery level limit
   */
  private boolean isBatteryLevelBadEx() {
    // Reflects the last broadcast the receiver handled, not a fresh reading.
    return _bBadLevel;
  }

  /**
   * Battery Extended Mgt specific dedicated sharable object
   */
  public interface IBatteryExState {
    /**
     * Register listener
     * 
     * @param listener
     */
    public void registerBatteryEventListener(BatteryEventListener listener);

    /**
     * Unregister battery listener
     * 
     * @param listener
     */
    public void unregisterBatteryEventListener(BatteryEventListener listener);

    /**
     * Request Battery Level
     */
    public float requestBatteryLevel();

    /**
     * Is battery level bad
     */
    public boolean isBatteryLevelBad();
  }

  /**
   * Attribute that represent the sharable object for Battery Extended Mgt
   */
  public class BatteryExShareObject extends ShareObject implements IBatteryExState {

    /**
     * The owner passed in by onCreate is the manager itself; the inner class reads the manager's
     * list, flag and context directly.
     */
    public BatteryExShareObject(String shareObjectName, Object owner) {
      super(shareObjectName, owner);
    }

    @Override
    public void registerBatteryEventListener(BatteryEventListener listener) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "registerEventListener");
      }
      if (_batteryEventListenerList != null) {
        if (listener != null) {
          // ArrayList.add does not reject duplicates, so a listener registered twice is called
          // twice per broadcast.
          if (!_batteryEventListenerList.add(listener)) {
              Log.e(CoreConfig.TAG_APP, TAG + "registerEventListener FAILED to add event listener");
          }
        } else {
          Log.e(CoreConfig.TAG_APP, TAG + "registerEventListener FAILED listener null");
        }
      } else {
        Log.e(CoreConfig.TAG_APP, TAG + "setEventListener FAILED mBatteryEventListenerList null");
      }
    }

    @Override
    public void unregisterBatteryEventListener(BatteryEventListener listener) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "unregisterEventListener");
      }
      if (_batteryEventListenerList != null) {
        if (listener != null) {
          // Removes only the first matching entry, so a listener registered twice stays subscribed
          // once.
          if (!_batteryEventListenerList.remove(listener)) {
              Log.e(CoreConfig.TAG_APP, TAG + "unregisterEventListener FAILED to remove event listener");
          }
        } else {
          // remove all
          _batteryEventListenerList.clear();
        }
      } else {
        Log.e(CoreConfig.TAG_APP, TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
      }
    }

    @Override
    public float requestBatteryLevel() {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "requestBatteryLevel");
      }
      // Uses the manager's current context, which onDestroy sets to null.
      return requestBatteryLevelEx(_context);
    }

    @Override
    public boolean isBatteryLevelBad() {
      return isBatteryLevelBadEx();
    }

  }

  /**
   * Callbacks run on the thread that runs the receiver's onReceive, which is the main thread for a
   * receiver registered without a handler.
   */
  public interface BatteryEventListener {
    public void batteryLevelBad();

    public void batteryLevelGood();
  }
}
