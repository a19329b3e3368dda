package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

/**
 * Shows a warning as a dialog and closes when the user confirms it. The text comes from the
 * extras: TITLE_FULL and BODY_FULL as strings, or TITLE, HEAD and BODY as string resource ids;
 * BUTTON optionally names the button's string resource.
 */
public class WarningActivity extends RootActivity {

    public static final String TITLE_FULL = "TITLE_FULL";
    public static final String BODY_FULL = "BODY_FULL";
    public static final String TITLE = "TITLE";
    public static final String HEAD = "HEAD";
    public static final String BODY = "BODY";
    public static final String BUTTON = "BUTTON";

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        showWarning(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showWarning(intent);
    }

    private void showWarning(Intent intent) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String title = extras.getString(TITLE_FULL);
        if (title == null) {
            title = getString(extras.getInt(TITLE, R.string.warning));
        }
        String body = extras.getString(BODY_FULL);
        if (body == null) {
            StringBuilder text = new StringBuilder();
            if (extras.getInt(HEAD) != 0) {
                text.append(getString(extras.getInt(HEAD)));
            }
            if (extras.getInt(BODY) != 0) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(getString(extras.getInt(BODY)));
            }
            body = text.toString();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        if (!TextUtils.isEmpty(body)) {
            builder.setMessage(body);
        }
        builder.setPositiveButton(extras.getInt(BUTTON, R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmed();
            }
        });
        mDialog = builder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        mDialog.show();
    }

    /**
     * The user pressed the button.
     */
    protected void onConfirmed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * A warning may be shown in any application state.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState appState) {
        return true;
    }

    @Override
    protected boolean isTraced() {
        return false;
    }
}
