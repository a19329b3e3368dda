/*
 * Shows one incoming SMS or MMS message from intent extras, with the sender name, the body and a
 * timestamp read from the message's content URI. On creation it reads the date, fills the views,
 * wires a call button and a button that hands the default SMS role to another app, and then marks
 * the message read and cancels its notification. onResume shows the change-app panel only while
 * this package is the default SMS app.
 */
package com.minonia.mct.sdk.messaging.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.messaging.MessagingUtils;
import com.minonia.mct.sdk.messaging.SmsApplication;

import java.util.Date;

/**
 * Lint API-level checks are suppressed for the whole class, which calls
 * Telephony.Sms.getDefaultSmsPackage.
 */
@SuppressLint("NewApi")
public class DisplayMessageActivity extends Activity {

    private TextView senderView;
    private TextView bodyView;
    private TextView dateView;
    private View changeAppView;
    private static final String LOG_TAG = "DisplayMessageActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_messaging_sms_preview);

        changeAppView = findViewById(R.id.change_app_layout);
        senderView = (TextView) findViewById(R.id.sms_sender);
        bodyView = (TextView) findViewById(R.id.sms_text);
        dateView = (TextView) findViewById(R.id.sms_timestamp);

        // MESSAGE_URI and MESSAGE_TYPE are used later by getTimestamp and markAsRead. The type is
        // compared with NEW_SMS_NOTIFICATION and NEW_MMS_NOTIFICATION to choose date scaling and
        // which read column is written.
        final Uri uri = (Uri) getIntent().getExtras().get("MESSAGE_URI");
        final String address = getIntent().getStringExtra("MESSAGE_ADDRESS");
        final String body = getIntent().getStringExtra("MESSAGE_BODY");
        final String displayName = getIntent().getStringExtra("MESSAGE_DISPLAY_NAME");
        final String message_type = getIntent().getStringExtra("MESSAGE_TYPE");


        // The timestamp is resolved first because initMessageViews formats it. It is 0 when the
        // lookup yields nothing.
        long timestamp = getTimestamp(uri, message_type);
        initMessageViews(displayName, body, timestamp);


        Button callButton = (Button) findViewById(R.id.call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL dials the sender address at once rather than opening the dialer,
                // which requires the CALL_PHONE permission.
                intent.setData(Uri.parse("tel:" + address));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        Button changeSmsApp = (Button) findViewById(R.id.change_sms_app);
        changeSmsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(DisplayMessageActivity.this);
                // The handler acts only while this package holds the default SMS role. Otherwise a
                // click does nothing.
                if (getPackageName().equals(defaultSmsApp)) {
                    // If our app is the default SMS app then we'll try to
                    // figure out what the previous default SMS app was and
                    // change to that
                    String smsApp = MessagingUtils.getPreviousDefaultSmsAppName(getApplicationContext());

                    // No previous default SMS app is known
                    if ("".equals(smsApp)) {

                        // As a fallback, the first registered SMS app whose package differs from
                        // ours is chosen.
                        for (SmsApplication.SmsApplicationData app :
                                SmsApplication.getApplicationCollection(DisplayMessageActivity.this)) {

                            // Pick the first SMS app that isn't our app
                            if (!getPackageName().equals(app.mPackageName)) {
                                smsApp = app.mPackageName;
                                break;
                            }
                        }
                    }

                    // An empty name means no candidate was found, so the default app is left
                    // unchanged.
                    if (!"".equals(smsApp)) {
                        DefaultMessagingAppUtils.changeDefaultApp(getApplicationContext(), smsApp);
                    }
                }
            }
        });

        // Marking the message read comes last, after the URI and type have served the timestamp
        // lookup.
        markAsRead(uri, message_type);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(DisplayMessageActivity.this);
        // INVISIBLE hides the panel but keeps its layout space.
        if (!getPackageName().equals(defaultSmsApp))
            changeAppView.setVisibility(View.INVISIBLE);
        else
            changeAppView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads only the "date" column of the first row. An MMS value is scaled from seconds to
     * milliseconds, so 5 becomes 5000, while an SMS value is kept as is.
     */
    private long getTimestamp(Uri uri, String message_type) {
        long timestamp = 0L;
        try {
            message_type.equals("NEW_SMS_NOTIFICATION");

            Cursor cursor = getContentResolver().query(uri, new String[]{"date"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        timestamp = cursor.getLong(0);
                        // MMS dates are stored in seconds
                        if (message_type.equals("NEW_MMS_NOTIFICATION"))
                            timestamp *= 1000;
                    }
                } finally {
                    // The cursor is closed even if reading the row throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        // Any exception during the query leaves the result at 0.
        return timestamp;
    }

    private void initMessageViews(String tmpSender, String body, long timestamp) {
        senderView.setText(tmpSender);
        bodyView.setText(body);

        String timeStr;
        Date date = new Date(timestamp);
        // Today's messages show only the time. Any other timestamp, including 0, gets date and
        // time.
        if (DateUtils.isToday(timestamp)) {
            timeStr = MessagingUtils.formatAsTime(getApplicationContext(), date);
        } else {
            timeStr = MessagingUtils.formatDateAndTime(getApplicationContext(), date);
        }

        dateView.setText(timeStr);
    }

    private void markAsRead(Uri uri, String message_type) {
        // The notification id is the URI's last path segment, so ".../42" gives 42. A non-numeric
        // segment throws NumberFormatException.
        Integer id = Integer.valueOf(uri.getLastPathSegment());
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled by the pair of the message type as tag and the row id.
        notificationManager.cancel(message_type, id);

        ContentValues values = new ContentValues();
        // Any type other than NEW_SMS_NOTIFICATION writes the MMS store's read column.
        if (message_type.equals("NEW_SMS_NOTIFICATION"))
            values.put(SmsClientMessageStore.READ.dbName, true);
        else
            values.put(MmsClientMessageStore.READ.dbName, true);
        // No selection is passed, so the URI alone identifies the row to update.
        getContentResolver().update(uri, values, null, null);
    }
}
