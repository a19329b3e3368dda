/*
 * Posts a notification for a new MMS. It reads the message size and expiry and the sender address
 * from the MMS provider, plays the default notification sound, and names the sender from contacts.
 * Tapping the notification launches the DISPLAY_NEW_MESSAGE action carrying the message details,
 * and afterwards the message row is marked seen. The SMS overload does nothing, so only MMS
 * messages get a notification here.
 */
package com.minonia.mct.sdk.messaging;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.messaging.android.telephony.SmsMessage;

import java.util.Date;

public class MessagingNotification {

  public static final String TAG = "MessagingNotification";

  /**
   * Extra keys of the DISPLAY_NEW_MESSAGE intent. The two *_NOTIFICATION values serve both as the
   * MESSAGE_TYPE extra and as the notification tag.
   */
  public static final String MESSAGE_URI = "MESSAGE_URI";
  public static final String MESSAGE_ADDRESS = "MESSAGE_ADDRESS";
  public static final String MESSAGE_BODY = "MESSAGE_BODY";
  public static final String MESSAGE_DISPLAY_NAME = "MESSAGE_DISPLAY_NAME";
  public static final String MESSAGE_TYPE = "MESSAGE_TYPE";

  public static final String NEW_MMS_NOTIFICATION = "NEW_MMS_NOTIFICATION";
  public static final String NEW_SMS_NOTIFICATION = "NEW_SMS_NOTIFICATION";
  private static final String DISPLAY_NEW_MESSAGE = "com.minonia.mct.sdk.intent.action.DISPLAY_NEW_MESSAGE";

  private final Context mContext;

  public MessagingNotification(Context appContext) {

    mContext = appContext;
  }

  /**
   * messageUri must name one MMS row whose last path segment is its numeric id, because that id
   * builds both the address URI and the notification id. If the row is missing, size and expiry
   * stay 0.
   */
  public void blockingUpdateNewMessageIndicator(Uri messageUri) {
    Cursor cursor = mContext.getContentResolver().query(messageUri, new String[]{MmsClientMessageStore.M_SIZE.dbName, MmsClientMessageStore.EXP.dbName},
            null, null, null);

    int mSize = 0;
    int exp = 0;

    if (null != cursor && cursor.moveToFirst()) {
      mSize = cursor.getInt(0);
      exp = cursor.getInt(1);
    }
    if (cursor != null) {
      cursor.close();
    }

    // exp is in seconds. It is cast to long before the multiply, so exp 3,000,000 gives
    // 3,000,000,000 ms instead of overflowing int.
    final String mExtraInfo = mContext.getString(R.string.mct_messaging_mms_details, mSize, MessagingUtils.formatDateAndTime(mContext, new Date((long) exp * 1000)));

    // address type 137 is the sender ("from") address of the MMS
    String selection = MmsClientMessageStore.TYPES.dbName + "=137";
    final Cursor addressCursor = mContext.getContentResolver().query(Uri.parse("content://mms/" + messageUri.getLastPathSegment() + "/addr"),
            new String[]{"address"}, selection, null, null);
    // Stays empty when no sender row matches, and the display name then falls back to this empty
    // string.
    String address = "";
    if (addressCursor != null && addressCursor.moveToFirst()) {
      address = addressCursor.getString(0);
    }
    if (addressCursor != null) {
      addressCursor.close();
    }
    blockingUpdateNewMessageIndicator(messageUri, address, mExtraInfo, NEW_MMS_NOTIFICATION);
  }

  public void blockingUpdateNewMessageIndicator(Uri messageUri, SmsMessage smsMessage) {
    // intentionally left empty
  }

  @SuppressLint("NewApi")
  private void blockingUpdateNewMessageIndicator(Uri messageUri, String address, String extraInfo, String type) {
    // A failure while playing the sound is swallowed so that the notification is still posted.
    try {
      Uri defaultSystemNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone rt = RingtoneManager.getRingtone(mContext, defaultSystemNotificationUri);
      if (rt != null) {
        rt.play();
      }
    }
    catch(Exception e) {
      // do nothing
    }

    String displayName = "";
    displayName = getContactDisplayName(mContext, address);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(mContext.getString(R.string.mct_messaging_new_message, displayName))
            .setContentText(extraInfo);

    // Integer.valueOf throws NumberFormatException on a non-numeric last segment, before anything
    // is posted.
    int notificationIdentifier = Integer.valueOf(messageUri.getLastPathSegment());

    Intent intent = new Intent(DISPLAY_NEW_MESSAGE);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra(MESSAGE_URI, messageUri);
    intent.putExtra(MESSAGE_ADDRESS, address);
    intent.putExtra(MESSAGE_BODY, extraInfo);
    intent.putExtra(MESSAGE_DISPLAY_NAME, displayName);
    intent.putExtra(MESSAGE_TYPE, type);

    // The message id as request code gives each message its own PendingIntent, so one message's
    // extras are not reused for another. FLAG_ONE_SHOT lets it fire once.
    PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
            notificationIdentifier,
            intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    builder.setContentIntent(pendingIntent);
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // The tag keeps SMS and MMS apart, so an SMS and an MMS with the same row id do not replace
    // each other's notification.
    notificationManager.notify(type, notificationIdentifier, builder.build());

    // The seen flag is written only after posting, using the SMS or MMS column according to type.
    final ContentValues readIndicatorValue = new ContentValues();
    if (NEW_SMS_NOTIFICATION.equals(type)) {
      readIndicatorValue.put(SmsClientMessageStore.SEEN.dbName, true);
    }
    else {
      readIndicatorValue.put(MmsClientMessageStore.SEEN.dbName, true);
    }
    mContext.getContentResolver().update(messageUri, readIndicatorValue, null, null);
  }

  /**
   * Queries PhoneLookup with the URL-encoded address. Returns the address itself when no contact
   * matches, the name is empty, or the query throws.
   */
  private static String getContactDisplayName(Context appContext, String address) {
    String displayName = address;

    try {
      String contactLookupString = address;

      Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactLookupString));
      final Cursor cursor = appContext.getContentResolver().query(
              personUri,
              new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
              null,
              null,
              null);

      if (cursor != null && cursor.moveToFirst()) {
        displayName = cursor.getString(0);
        if (TextUtils.isEmpty(displayName)) {
          displayName = address;
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {

      displayName = address;
    }

    return displayName;
  }
}
