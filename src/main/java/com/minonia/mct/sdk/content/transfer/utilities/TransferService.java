/*
 * Android service whose binder is the transfer stub of a ServiceWrapper created together with the
 * service. When a non-standalone app binds, the service moves to the foreground with a
 * notification, and when the service is destroyed it stops the transfer server.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.utils.MctUtils;

public class TransferService extends Service {
  private static final String TAG = "TransferService";

  /**
   * One wrapper per service instance, built when the service is constructed; every bind returns
   * this same binder.
   */
  private final IBinder mBinder = new ServiceWrapper(this).getStub();

  @Override
  public IBinder onBind(Intent intent) {
    // Only non-standalone hosts put the service in the foreground at bind time.
    if (!MctUtils.isStandaloneApp(getApplicationContext())) {
      Log.d(TAG, "TransferService onBind: setForeground");
      setForeground();
    }
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    Log.d(TAG, "onStartCommand");
    // Leaves start handling to the base class.
    return super.onStartCommand(intent, flags, id);
  }

  @Override
  public void onDestroy() {
    //The service has ended. Stop the transfer server
    try {
      ((TransferServiceRemoteInterface) mBinder).stopServer();
    } catch (RemoteException e) {
      Log.e(TAG, "stopServer()", e);
    }
    super.onDestroy();
  }


  // Method to show notification for service and call startForeground
  private void setForeground() {
    Log.d(TAG, "setForeground");
    String notificationId =
        getApplicationContext().getString(R.string.mct_restore_notification_android_O_Channel);
    Intent intent = new Intent(getApplicationContext(), TransferService.class);
    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
        .getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
    PendingIntent appIntent =
        PendingIntent.getActivity(getApplicationContext(), 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder mNotifyBuilder;
    // A channel is created only when the target SDK check for O passes; the other branch builds
    // without a channel id.
    if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, getApplicationContext())) {
      NotificationChannel androidChannel =
          new NotificationChannel(notificationId,
              getApplicationContext().getString(R.string.mct_restore_progress_notification_title_snt),
              NotificationManager.IMPORTANCE_HIGH);
      androidChannel.setDescription(getApplicationContext()
          .getString(R.string.mct_restore_notification_android_O_Channel));
      mNotificationManager.createNotificationChannel(androidChannel);
      // setContentIntent is called twice; the later call wins, so appIntent is the builder's
      // content intent.
      mNotifyBuilder =
          new NotificationCompat.Builder(getApplicationContext(), notificationId)
              .setContentTitle((CharSequence) getApplicationContext().getString(R.string.mct_launcher_service_notification_title))
              .setSmallIcon(R.drawable.ic_notification)
              .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(),
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setUsesChronometer(false).setShowWhen(true)
              .setContentIntent(appIntent).setChannelId(notificationId);
    } else {
      mNotifyBuilder =
          new NotificationCompat.Builder(getApplicationContext())
              .setContentTitle((CharSequence) getApplicationContext().getString(R.string.mct_launcher_service_notification_title))
              .setSmallIcon(R.drawable.ic_notification)
              .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(),
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setUsesChronometer(false).setShowWhen(true)
              .setContentIntent(appIntent);
    }
    Notification mNotifyNotification = mNotifyBuilder.build();
    // Replaces the built notification's content intent with a PendingIntent for an empty Intent.
    mNotifyNotification.contentIntent = PendingIntent.
        getActivity(getApplicationContext(),
            0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManager mNotificationManager1 = (NotificationManager) getApplicationContext()
        .getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
    // The notification id comes from RestoreManager, so it matches the id that restore
    // notifications use with the same argument.
    mNotificationManager1.notify(RestoreManager.getNotificationId(getApplicationContext(),
        false) /* ID of notification */, mNotifyNotification);
    startForeground(RestoreManager.getNotificationId(getApplicationContext(),
        false), mNotifyNotification);
  }

}
