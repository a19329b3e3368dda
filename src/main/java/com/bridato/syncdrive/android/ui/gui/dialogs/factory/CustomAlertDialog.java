/*
 * Alert dialog that draws its own layout instead of the platform one. The title, message, button
 * and checkbox setters only store values in fields, and onCreate reads them once to fill the views
 * of custom_alert_dialog, so setters called after creation change nothing on screen. Button clicks
 * come back through onClick, which forwards them to the stored listeners and then dismisses. The
 * constructor injects the helpers through the application, and showToSMessage uses them to turn a
 * ##-delimited part of the terms message into a link.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

import javax.inject.Inject;

public class CustomAlertDialog extends android.app.AlertDialog implements View.OnClickListener {

    /**
     * -1 means no resource id was given; onCreate checks each id against -1 before using it.
     */
    protected int mIconId = -1;

    protected Drawable mIcon = null;

    protected int mTitleId = -1;

    protected CharSequence mTitle = null;

    protected int mMessageId = -1;
    
    protected CharSequence mMessage = null;
    
    protected CharSequence mMessage1 = null;
    
    protected CharSequence mMessage2 = null;

    protected CharSequence mMessageTandC = null;

    protected CharSequence mCheckBoxMessage = null;

    protected boolean mCheckBoxValue = false;

    protected TextView tosTextView = null;

    protected CharSequence mButtonPositiveText = null;

    protected CharSequence mButtonNegativeText = null;

    protected CharSequence mButtonNeutralText = null;

    protected OnClickListener mButtonPositiveListener = null;

    protected OnClickListener mButtonNegativeListener = null;

    protected OnClickListener mButtonNeutralListener = null;

    protected DialogButtons mDialogButtons;

    protected Context mContext;

    protected CompoundButton.OnCheckedChangeListener mChangeListener = null;

    @Inject
    SpanTokensHelper mSpanTokensHelper;
    @Inject
    ApiConfigManager mApiConfigManager;

    /**
     * The application context must be an InjectedApplication or the cast throws
     * ClassCastException; injecting here means the injected fields are set before onCreate reads
     * mApiConfigManager.
     */
    public CustomAlertDialog(Context context) {
        super(context, R.style.Theme_DefaultDialog);

        mContext = context;
        InjectedApplication injectedApplication = (InjectedApplication) context.getApplicationContext();
        injectedApplication.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_alert_dialog);

        // When both a resource id and a text are set, the text wins because it is applied second;
        // with neither, the title view is hidden.
        final DialogTitle title = (DialogTitle) findViewById(R.id.title);
        if (mTitleId != -1) {
            title.setText(mTitleId);
        }
        if (mTitle != null) {
            title.setText(mTitle);
        }

        if ((mTitle == null) && (mTitleId == -1)) {
            title.setVisibility(View.GONE);
        }

        final TextView message = (TextView) findViewById(R.id.dialog_message);

        if (mMessageId != -1) {
            message.setText(mMessageId);
        }
        if (mMessage != null) {
            message.setText(mMessage);
        }

        // The null check skips the terms message when findViewById finds no such view;
        // showToSMessage needs tosTextView assigned here first.
        tosTextView = (TextView) findViewById(R.id.dialog_tos_message);

        if (mMessageTandC != null && tosTextView != null) {
            showToSMessage();
        }
        final TextView message1 = (TextView) findViewById(R.id.dialog_message1);

        if (mMessage1 != null) {
            message1.setText(mMessage1);
            message1.setVisibility(View.VISIBLE);
        }
        
        final TextView message2 = (TextView) findViewById(R.id.dialog_message2);

        if (mMessage2 != null) {
            message2.setText(mMessage2);
            message2.setVisibility(View.VISIBLE);
        }
        
        // The checkbox is shown only when a message was set, and it starts in the state of
        // mCheckBoxValue, which setCheckBoxMessage resets to false.
        final CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);

        if (mCheckBoxMessage != null) {
            checkbox.setText(mCheckBoxMessage);
            checkbox.setChecked(mCheckBoxValue);
            checkbox.setVisibility(View.VISIBLE);
            if (mChangeListener != null) {
                checkbox.setOnCheckedChangeListener(mChangeListener);
            }
        }

        // A button is added only for non-empty text, whether or not it has a listener, and every
        // button routes its clicks to this dialog's onClick.
        mDialogButtons = (DialogButtons) findViewById(R.id.buttons);
        if (!TextUtils.isEmpty(mButtonPositiveText)) {
            mDialogButtons.setPositiveButton(mButtonPositiveText, this);
        }
        if (!TextUtils.isEmpty(mButtonNegativeText)) {
            mDialogButtons.setNegativeButton(mButtonNegativeText, this);
        }
        if (!TextUtils.isEmpty(mButtonNeutralText)) {
            mDialogButtons.setNeutralButton(mButtonNeutralText, this);
        }

        // Only on tablets does a touch outside the dialog stop cancelling it.
        if (mApiConfigManager.isTablet()) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    @Deprecated
    public void setIcon(int icon) {
        mIconId = icon;
    }

    @Override
    @Deprecated
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    @Override
    public void setTitle(int title) {
        mTitleId = title;
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setTandCMessage(String message) {
        mMessageTandC = message;
    }

    public void setMessage1(CharSequence message) {
        mMessage1 = message;
    }
    /**
     * Stores the text and listener for one button; a which value other than the three
     * DialogInterface constants is ignored. The superclass method is not called, so these buttons
     * appear only through onCreate's DialogButtons.
     */
    @Override
    public void setButton(int which, CharSequence text, OnClickListener listener) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            mButtonNegativeText = text;
            mButtonNegativeListener = listener;
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            mButtonNeutralText = text;
            mButtonNeutralListener = listener;
            break;
        case DialogInterface.BUTTON_POSITIVE:
            mButtonPositiveText = text;
            mButtonPositiveListener = listener;
            break;
        }

    }

    /**
     * Forwards the click to the matching listener, passing the clicked view's resource id as the
     * which argument, then dismisses in every case, even when no listener is set. The neutral
     * branch also requires stored neutral text.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.uiwidgets_dialog_button_positive) {
            if (mButtonPositiveListener != null) {
                mButtonPositiveListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.uiwidgets_dialog_button_negative) {
            if (mButtonNegativeListener != null) {
                mButtonNegativeListener.onClick(this, v.getId());
            }
        } else if (v.getId() == R.id.uiwidgets_dialog_button_neutral) {
            if (mButtonNeutralText != null) {
                if (mButtonNeutralListener != null) {
                    mButtonNeutralListener.onClick(this, v.getId());
                }
            }
        }
        dismiss();
    }

    /**
     * A null message is ignored so an earlier one stays; a non-null one also resets the initial
     * checked state to false.
     */
    public void setCheckBoxMessage(CharSequence message) {
        if (message != null) {
            mCheckBoxMessage = message;
            mCheckBoxValue = false;
        }
    }

    /**
     * A null listener is ignored, so once set the listener cannot be cleared through this method.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener changeListener) {
        if (changeListener != null) {
            mChangeListener = changeListener;
        }
    }

    /**
     * Marks the text between a pair of ## tokens with the hyperlink color, an underline and a
     * click that opens the terms of service; if nothing lies between the tokens, the message is
     * shown unchanged. Setting the link movement method first lets the ClickableSpan receive taps.
     */
    public void showToSMessage() {
        mSpanTokensHelper.setLinkMovementMethod(tosTextView);
        
        CharSequence msgTextWithSpan = mMessageTandC;
        String  tcMessage = (String) mSpanTokensHelper.getTextBetweenTokens(mMessageTandC, "##");
        if (!TextUtils.isEmpty(tcMessage)) {
            msgTextWithSpan = mSpanTokensHelper.setSpanBetweenTokens(mMessageTandC, "##",
                    new ForegroundColorSpan(mContext.getResources().getColor(R.color.hyperlink_pressed)),
                    new UnderlineSpan(), new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            mActivityLauncher.launchTermsOfService(mContext.getApplicationContext());
                        }
                    });
        }
        tosTextView.setText(msgTextWithSpan);
        tosTextView.setVisibility(View.VISIBLE);
    }
    @Inject
    protected ActivityLauncher mActivityLauncher;
}
