package com.minonia.mct.sdk.messaging.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;

/**
 * The SENDTO/SEND activity a default messaging app must offer. While this app holds the role for
 * a restore, a message other apps ask to send (smsto: recipients and an sms_body or EXTRA_TEXT
 * text) is handed to NoConfirmationSendService; the screen then closes.
 */
public class ComposeSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent.getStringExtra("sms_body");
        if (TextUtils.isEmpty(text)) {
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (intent.getData() != null && !TextUtils.isEmpty(text)) {
            Intent send = new Intent(NoConfirmationSendService.ACTION_RESPOND_VIA_MESSAGE, intent.getData(),
                    this, NoConfirmationSendService.class);
            send.putExtra(Intent.EXTRA_TEXT, text);
            startService(send);
        }
        finish();
    }
}
