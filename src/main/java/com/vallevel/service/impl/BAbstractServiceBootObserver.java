/*
 * Receives system and app broadcasts, tags the intent with extras that tell a service what to do,
 * and passes it to DeviceServiceApi.startService along with the subclass's two resource ids. Boot
 * completed, the app's RUN_APP action and replacement of this app's package set
 * "checkbackgroundrequired"; the reminder alarm, push data and connectivity or Wi-Fi changes set a
 * command extra and a target service name. Both resource ids must be positive; otherwise only an
 * error is logged. Any exception thrown while routing is logged and swallowed.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

public abstract class BAbstractServiceBootObserver extends BroadcastReceiver {

  private static final String TAG = "BAbstractServiceBootObserver - "; //$NON-NLS-1$
  private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

  /**
   * Resource ids handed to startService; subclasses must set both to positive values, since -1
   * means not configured.
   */
  protected int _iresServicefactory = -1;
  protected int _iresAccount = -1;

  /**
   * Suffix that DeviceServiceApi.getAction turns into this app's run action.
   */
  protected static final String ACTION_RUN_APP = "RUN_APP"; //$NON-NLS-1$

  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (intent != null) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + " onReceive =" + intent.describeContents()); //$NON-NLS-1$
      }

      try {
        // Both ids must be positive; zero counts as not configured.
        if (_iresServicefactory > 0 && _iresAccount > 0) {
          boolean isBootPositive = false;
          boolean checkBackgroundRequired = false;
          String startService = null;
          String action = intent.getAction();
          // An intent with no action throws NullPointerException here, which the Throwable catch
          // below logs.
          if (action.compareToIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == 0) {
            isBootPositive = true;
            checkBackgroundRequired = true;
          } else if (action.compareToIgnoreCase(DeviceServiceApi.getAction(ctx, ACTION_RUN_APP)) == 0) {
            isBootPositive = true;
            checkBackgroundRequired = true;
          } else if (action.compareToIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED) == 0) {
            if (CoreConfig.DEBUG) {
              Log.v(CoreConfig.TAG_APP, TAG + " onReceive ACTION_MY_PACKAGE_REPLACED PARAM_CHECK_BACKGROUND_REQUIRED"); //$NON-NLS-1$
            }

            checkBackgroundRequired = true;
            intent.putExtra("checkbackgroundrequired", checkBackgroundRequired);
          } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // ACTION_PACKAGE_REPLACED arrives for any package; only when the data's
            // scheme-specific part equals this app's package name is the extra set.
            if (intent.getData().getSchemeSpecificPart().equals(ctx.getPackageName())) {
              if (CoreConfig.DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG + " onReceive ACTION_PACKAGE_REPLACED PARAM_CHECK_BACKGROUND_REQUIRED"); //$NON-NLS-1$
              }
              checkBackgroundRequired = true;
              intent.putExtra("checkbackgroundrequired", checkBackgroundRequired);
            }

          }

          // Only boot and RUN_APP set isBootPositive, so package-replaced actions also run the
          // command checks below; none of them match, and startService stays null.
          if (isBootPositive) {
            if (CoreConfig.DEBUG) {
              Log.v(CoreConfig.TAG_APP, TAG + " onReceive PARAM_CHECK_BACKGROUND_REQUIRED"); //$NON-NLS-1$
            }
            intent.putExtra("checkbackgroundrequired", checkBackgroundRequired);
          } else if (action.compareToIgnoreCase(DeviceServiceApi.getAction(ctx, "service.sync.ScheduleManager.reminderalarm")) == 0) {
            if (CoreConfig.DEBUG) {
              Log.v(CoreConfig.TAG_APP, TAG + " onReceive ACTION_REMINDER_ALARM"); //$NON-NLS-1$
            }
            intent.putExtra("com.vallevel.service.command", "service.sync.ScheduleManager.COMMAND_REMINDER_ALARM");
            startService = "ScheduleManager";
          } else if (action.compareToIgnoreCase(DeviceServiceApi.getAction(ctx, "service.pushnotification.cgm.receiveddata")) == 0) {
            intent.putExtra("com.vallevel.service.command", "pushnotification_cmd_RECEIVE_DATA");
            startService = "PushNotificationManager";
          } else if (action.compareToIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) == 0 || action.compareToIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION) == 0) {

            intent.putExtra("com.vallevel.service.command", "service.NetworkManager.COMMAND_CONNECTIVITY");
            startService = "NetworkManager";
          }

          // Called for every configured broadcast, with startService null for boot, RUN_APP,
          // package replacement and unrecognised actions.
          DeviceServiceApi.startService(ctx, _iresServicefactory, _iresAccount, startService, intent);

        } else {
          Log.e(CoreConfig.TAG_APP, TAG + "onReceive = Servicefactory Not defined"); //$NON-NLS-1$
        }
      } catch (Throwable t) {
        Log.e(CoreConfig.TAG_APP, TAG + "exception ", t); //$NON-NLS-1$
      }
    }
  }
}
