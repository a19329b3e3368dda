/*
 * Activity that tells the user the server ended the transfer and notifies other components.
 * onCreate hides every part of the shared alert layout and shows a warning dialog whose OK button
 * exits the app. It also sends a cancellation broadcast whose action depends on whether OTG mode
 * is active. When the launching intent sets is_app_exit to true, the app exit is requested before
 * the dialog and broadcast.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.otg.OTGManager;

import javax.inject.Inject;

/**
 * Activity to show cancel transfer dialog and update the client via intent
 * that server cancelled the transfer session
 */
public class ServerTransferStoppedActivity extends BaseActivity {

    @Inject
    protected DialogFactory mDialogFactory;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared custom alert layout is loaded only to be hidden below; the visible content
        // comes from the dialog.
        setContentView(R.layout.custom_alert_dialog);
        // hasExtra plus a false default means only an explicit true value triggers the exit.
        if(getIntent().hasExtra("is_app_exit")
                && getIntent().getBooleanExtra("is_app_exit", false)){
            SyncDrive.exit(getApplicationContext());
        }
        ((DialogTitle) findViewById(R.id.title)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.dialog_message)).setVisibility(View.GONE);
        ((DialogButtons) findViewById(R.id.buttons)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.custom_dialog_main_layout)).setVisibility(View.GONE);
        showTransferCancelledDialog();
        final Intent intent;
        // The action string differs by transport: the otg variant is sent while OTG mode is
        // active, the plain one otherwise.
        if (OTGManager.getInstance(getApplicationContext(), mLog,null).isOTGModeActive()) {
            intent = new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER");
        } else {
            intent = new Intent("com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER");
        }
        MCTBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showTransferCancelledDialog() {
        // onCreate already runs on the UI thread, so runOnUiThread executes this immediately
        // rather than posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.mct_client_client_transferring_data_stopped);
                String message = getString(R.string.mct_client_server_transferring_cancel_dialog_msg);
                DialogInterface.OnClickListener yesListener;
                yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncDrive.exit(getApplicationContext());
                    }
                };
                
                // Only the OK text and its exit listener are supplied here; the other optional
                // button and listener arguments are null.
                AlertDialogUtil.showMCTAlert(DialogDetails.MessageType.WARNING,
                        mDialogFactory, ServerTransferStoppedActivity.this, title, message, null, null, getString(R.string.ok), yesListener, null, false);
            }
        });
        
    }
}
