package com.minonia.mct.sdk.messaging.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;

/**
 * The SENDTO/SEND activity a default messaging app must offer. While this app holds the role for
 * a restore, a message other apps ask to send (smsto: recipients and an sms_body or EXTRA_TEXT
 * text) is handed to NoConfirmationSendService once the user confirms it; the screen then closes.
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
            final Intent send = new Intent(NoConfirmationSendService.ACTION_RESPOND_VIA_MESSAGE, intent.getData(),
                    this, NoConfirmationSendService.class);
            send.putExtra(Intent.EXTRA_TEXT, text);
            new AlertDialog.Builder(this)
                    .setTitle(intent.getData().getSchemeSpecificPart())
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startService(send);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
        finish();
    }
}
