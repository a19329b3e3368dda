/*
 * Maps SMS, data SMS, WAP push and dual-SIM WAP push broadcasts to a command extra and forwards
 * the intent to the "PushNotificationManager" service through DeviceServiceApi.startService. Both
 * resource ids must be positive; otherwise only an error is logged. Unrecognised actions are still
 * forwarded, with a null service name.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

public abstract class BAbstractSystemPushObserver extends BroadcastReceiver {

  private static final String TAG = "BAbstractSystemPushObserver - "; //$NON-NLS-1$
  private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
  
  protected int _iresServicefactory = -1;
  protected int _iresAccount = -1;
  protected static final String ACTION_SMS = "android.provider.Telephony.SMS_RECEIVED"; //$NON-NLS-1$
  /**
   * Since actions are compared ignoring case, this matches the same strings as ACTION_SMS.
   */
  protected static final String ACTION_SMS2 = "android.provider.telephony.SMS_RECEIVED"; //$NON-NLS-1$
  protected static final String ACTION_DATA_SMS = "android.intent.action.DATA_SMS_RECEIVED"; //$NON-NLS-1$
  protected static final String ACTION_WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED"; //$NON-NLS-1$
  protected static final String ACTION_WAP_PUSH_DS_NOTI = "android.provider.Telephony.WAP_PUSH_DS_NOTI_RECEIVED"; //$NON-NLS-1$
  /**
   * MIME type that marks a WAP push as an MMS notification.
   */
  protected static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message"; //$NON-NLS-1$

  @Override
  public void onReceive(Context ctx, Intent intent) {	    
    if(intent != null){
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + " onReceive =" + intent.getAction()); //$NON-NLS-1$
      }
      
      // Both ids must be positive; zero or the -1 default only logs an error.
      if(_iresServicefactory > 0 && _iresAccount > 0){
        String action = intent.getAction();
        String type = intent.getType();
        
        String startService = null;
        // Default target for every recognised action; the final else resets it to null.
        startService = "PushNotificationManager";
        // This method has no catch, so an intent without an action throws NullPointerException to
        // the caller.
        if(action.compareToIgnoreCase(ACTION_DATA_SMS) == 0 ||
           action.compareToIgnoreCase(ACTION_SMS) == 0  ||
           action.compareToIgnoreCase(ACTION_SMS2) == 0 ){
          if(CoreConfig.DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG + " onReceive COMMAND_SMS"); //$NON-NLS-1$
          }
          intent.putExtra("com.vallevel.service.command", "cmd.SMS_RECEIVED");
       
        }else if(action.compareToIgnoreCase(ACTION_WAP_PUSH) == 0){
          // A WAP push with no MIME type is handled as a plain WAP push.
          if(MMS_DATA_TYPE.equals(type)) {
            if(CoreConfig.DEBUG) {
              Log.v(CoreConfig.TAG_APP, TAG + " onReceive COMMAND_MMS"); //$NON-NLS-1$
            }
            intent.putExtra("com.vallevel.service.command", "cmd.MMS_RECEIVED");
          } else {
            if(CoreConfig.DEBUG) {
              Log.v(CoreConfig.TAG_APP, TAG + " onReceive COMMAND_WAP_PUSH"); //$NON-NLS-1$
            }
            intent.putExtra("com.vallevel.service.command", "cmd.WAP_PUSH_RECEIVED");
          }    
        }else if(action.compareToIgnoreCase(ACTION_WAP_PUSH_DS_NOTI) == 0){
          // dual sim support
          if(CoreConfig.DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG + " onReceive ACTION_WAP_PUSH_DS_NOTI"); //$NON-NLS-1$
          }
          intent.putExtra("com.vallevel.service.command", "cmd.WAP_PUSH_RECEIVED");    
        }else{
          // Unrecognised actions get no command extra, but are still forwarded below.
          startService = null;
        }
        // Also runs for unrecognised actions, passing a null service name.
        DeviceServiceApi.startService(ctx, _iresServicefactory, _iresAccount, startService, intent);
        
      }else{
        Log.e(CoreConfig.TAG_APP, "BootObserver - onReceive = Servicefactory Not defined"); //$NON-NLS-1$
      }
    }
  }   
}
