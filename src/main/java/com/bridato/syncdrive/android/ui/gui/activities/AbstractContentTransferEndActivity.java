/*
 * Shows the end-of-transfer screen and reports whether the marketing tile was clicked. onCreate
 * reads the peer's source info from the service, then either exits the app at once (an exit extra
 * in the intent, or file-share mode) or builds the view, where subclasses fill the text through
 * setTextViews. Clicking the marketing image or the trade-in text opens a browser and marks the
 * tile as clicked. The Done button, the back key and onPause all call
 * updateMarketingTileClickInfo, which uploads that flag with a session ID while
 * isMarketingTileInfoSent is false.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.minonia.p2p.events.SourceInfo;

import java.util.UUID;

public abstract class AbstractContentTransferEndActivity extends ContentTransferBaseActivity
        implements Constants {
    protected TextView textView;
    protected ImageView imageView;
    protected Button doneButton;
    protected TextView tradeInTextView;

    /**
     * When true, the main text is cleared after the subclass has set it.
     */
    private boolean showCancelled = false;
    private boolean isAppExit = false;
    /**
     * Set by openBrowserWithTradeInLink and sent in the marketing upload.
     */
    private boolean bMarketingClicked = false;
    /**
     * Peer info parsed in onCreate; stays null if reading or parsing it throws, so
     * getMarketingTileURL falls back to the plain URL.
     */
    SourceInfo targetSourceInfo;
    /**
     * Android peers whose app version starts with this prefix get their own tile URL.
     */
    private String SNT_VERSION_NUMBERS = "2.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_endpage);
        hideBackNavigationButton();
        setActionbarSeparatorHidden(false);
        try {
            // Reset before the parse, so even a failed parse leaves the upload pending.
            isMarketingTileInfoSent = false;
            targetSourceInfo = new SourceInfo(mServiceInterface.getTargetInfoJSONString().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Defaults to false when the extra is absent.
        showCancelled = getIntent().getBooleanExtra("transfer_cancelled", false);

        if (getIntent().hasExtra("is_app_exit")) {
            isAppExit = getIntent()
                    .getBooleanExtra("is_app_exit", false);
        }
        // File-share mode forces the exit path whatever the intent said.
        if (SyncDriveApplication.fileShareContent != null && SyncDriveApplication.fileShareContent.isFileShareMode()) {
            isAppExit = true;
        }
        if (isAppExit) {
            SyncDrive.exit(getApplicationContext());
        }
        else {
            // A true mct_adjust_summary_capture resource turns showCancelled off, e.g. true &=
            // !true gives false, so cancelled transfers keep their text.
            showCancelled &= !(getResources().getBoolean(R.bool.mct_adjust_summary_capture));
            setupView();
            setAutoConnectionHandlerMobileData(mAutoConnectionHandler, true, false);
        }
    }

    protected void setupView() {
        textView = (TextView) findViewById(R.id.content_end_text);
        imageView = (ImageView) findViewById(R.id.content_end_image);
        doneButton = (Button) findViewById(R.id.content_end_button);
        tradeInTextView = (TextView) findViewById(R.id.trade_in_phone_text);

        // Runs before the cancel check, so a cancelled transfer blanks whatever text the subclass
        // set.
        setTextViews();

        if (showCancelled) {
            textView.setText("");
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads before exitScreen, since the app exits right after.
                updateMarketingTileClickInfo();
                exitScreen();
            }
        });
        if(getResources().getBoolean(R.bool.mct_forced_upgrade)){
            showUninstallMessageDialog(false);
        }

        if (getResources().getBoolean(R.bool.mct_isEnable_marketing_tile_click)) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBrowserWithTradeInLink(getResources().getString(getMarketingTileURL()));
                }
            });
            // Only the part between the "**" tokens is styled as a link; its own onClick is empty,
            // so clicks are handled by the listener on the whole TextView.
            CharSequence text = mSpanTokensHelper.setSpanBetweenTokens(getString(R.string.mct_trade_in_your_phone), "**",
                    new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(true);
                            ds.setColor(getResources().getColor(R.color.textview_link_text_color));
                        }

                        @Override
                        public void onClick(View view) {
                        }
                    });
            tradeInTextView.setText(text);
            tradeInTextView.setVisibility(getResources().getBoolean(R.bool.isTradeInTextRequired) ? View.VISIBLE : View.GONE);
            tradeInTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBrowserWithTradeInLink(getResources().getString(R.string.mct_trade_in_phone_text_url));
                }
            });
        }
    }

    protected abstract void setTextViews();

    private void updateMarketingTileClickInfo() {
        // Every call after the flag becomes true does nothing, so Done, back and onPause can all
        // call this freely.
        if (!isMarketingTileInfoSent) {
            try {
                String sessionId;
                String whichUpload;
                sessionId = mServiceInterface.getSessionID();
                // With no session from the service, a random UUID stands in and the upload is
                // tagged "source" instead of "target".
                if (TextUtils.isEmpty(sessionId)) {
                    whichUpload = "source";
                    sessionId = UUID.randomUUID().toString();
                } else {
                    whichUpload = "target";
                }
                mLog.d(TAG, "CLICK on marketing! session_id=%s, click=%s", sessionId, Boolean.TRUE.toString());
                setMarketingTableAndUploadIt(sessionId, bMarketingClicked, targetSourceInfo, whichUpload);
            } catch (Exception e) {
                mLog.w(TAG, "unable to obtain session ID - no marketing upload!!!", e);
            }
        }
    }

    private void exitScreen() {
        restoreWiFiConfig(this);
        SyncDrive.exit(getApplicationContext());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen stays open; only the marketing info is uploaded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateMarketingTileClickInfo();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*
        Opening the trade in URlink in a browser
     */
    public void openBrowserWithTradeInLink(String url) {
        // Set before startActivity, so the click counts even if no browser can be started.
        bMarketingClicked = true;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLog.d(TAG, "onPause: AbstractContentTransferEndActivity");
        updateMarketingTileClickInfo();
    }

    protected int getMarketingTileURL() {
        int mctUrl = R.string.mct_trade_in_phone_marketing_tile_url;
        try {
            // Without peer info, or with URL switching off, the plain tile URL is used.
            if (targetSourceInfo != null && getResources().getBoolean(R.bool.mct_is_switch_marketing_tile_urls)) {
                if (targetSourceInfo.getOs().equalsIgnoreCase(SourceInfo.Os.ios.toString())) {
                    mctUrl = R.string.mct_trade_in_phone_marketing_tile_url_ios;
                } else if(targetSourceInfo.getOs().equalsIgnoreCase(SourceInfo.Os.android.toString())) {
                    // Example: an Android peer with app version "2.4" gets the _snt URL, and "3.0"
                    // gets the _android URL.
                    if (targetSourceInfo.getAppVersion().startsWith(SNT_VERSION_NUMBERS)){
                        mctUrl = R.string.mct_trade_in_phone_marketing_tile_url_snt;
                    } else {
                        mctUrl = R.string.mct_trade_in_phone_marketing_tile_url_android;
                    }
                } else {
                    // Any OS other than iOS or Android gets the _default URL.
                    mctUrl = R.string.mct_trade_in_phone_marketing_tile_url_default;
                }
            } else {
                mctUrl = R.string.mct_trade_in_phone_marketing_tile_url;
            }
        } catch (Exception e) {
            mLog.d(TAG, "Exception in getMarketingTileURL() : AbstractContentTransferEndActivity", e);
            e.printStackTrace();
        }
        mLog.d(TAG, "getMarketingTileURL : " + getResources().getString(mctUrl));
        return mctUrl;
    }
}
