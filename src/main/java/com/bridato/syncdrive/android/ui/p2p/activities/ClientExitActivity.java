/*
 * Final screen of the transfer that picks the exit button label from saved recommendation and
 * feedback preferences. Pressing an exit button restores the Wi-Fi configuration, exits the app
 * and then opens the recommended-apps store flow through AppRecommendationPopulator. When the
 * integrated resource flag is set, the main exit button is hidden and the cloud sign-in area is
 * shown. The back key is swallowed, so leaving the screen goes through onClick.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.AppRecommendationPopulator;

public class ClientExitActivity extends ContentTransferBaseActivity implements View.OnClickListener, Constants {

    private static String LOG_TAG = "ClientExitActivity";
    protected boolean mStopDownload;
    protected boolean mFeedback;
    protected boolean mRecommendationComplete = false;
    protected Button button_exit;
    protected int feedbackStatus;
    protected int recommendStatus;
    private AppRecommendationPopulator mAppRecommendationPopulator;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exit already in progress stops setup before the layout is set, so none of the views
        // below exist in that case.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.mct_client_exit);
        setActionBarTitle(R.string.mct_client_exit_done_text);
        setActionbarSeparatorHidden(true);
        hideBackNavigationButton();
        
        boolean cloudLaunch = false;        
        
        if( getResources().getBoolean(R.bool.mct_integrated)){
            cloudLaunch = true; // disable client view 
        }
        
        button_exit = (Button) findViewById(R.id.exit_btn);
        button_exit.setOnClickListener(this);
        button_exit.setVisibility(cloudLaunch ? View.GONE :
                                                View.VISIBLE);
        checkPreferences();
        // checkPreferences must run first, because these branches read the fields it fills.
        if (!mRecommendationComplete && !mStopDownload && (recommendStatus == 1)) {
            // Recommended app download still pending: show the wider 'Finish Download' button.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270,
                    getResources().getDisplayMetrics());
            button_exit.setWidth(width);
            button_exit.setText(R.string.mct_recommendation_button_Finish_Download);
        } else if (!mFeedback && (feedbackStatus == 1)
                && (recommendStatus == 1)) {
            // Saving the flag here means later visits to this screen no longer take this branch.
            mPreferencesEndPoint.saveBooleanPreference("feedback_completed", true);
            button_exit.setText(R.string.mct_recommendation_button_Finish);
        }
        
        findViewById(R.id.cloud_sign_in).setVisibility(cloudLaunch ? 
                                                       View.VISIBLE :
                                                       View.GONE);

        Button exitBtn2 = (Button) findViewById(R.id.exit_btn_2);
        exitBtn2.setOnClickListener(this);
                
        // This is a extra button, used to sign into cloud account.
        Button signInButton = (Button) findViewById(R.id.sign_in);
        // The sign-in button shares this listener, but onClick acts only on the two exit buttons.
        signInButton.setOnClickListener(this);
        
        this.setAutoConnectionHandlerMobileData(mAutoConnectionHandler, true, false);
        doMdoUnregister();
    }

    @Override
    protected Object getTag() {
        return "MCT_ExitTarget";
    }

    public void checkPreferences() {
        mStopDownload = mPreferencesEndPoint.getBooleanPreference("download_app_stop");
        feedbackStatus = mPreferencesEndPoint.getIntPreference("feedback_status",
                0);
        recommendStatus = mPreferencesEndPoint.getIntPreference("recommend_status",
                0);
        mRecommendationComplete = mPreferencesEndPoint.getBooleanPreference("recommendation_completed");
        mFeedback = mPreferencesEndPoint.getBooleanPreference("feedback_completed");

        // Feedback type and bundle name are cleared once present, so these values are not kept
        // past this screen.
        int feedBackType = mPreferencesEndPoint.getIntPreference("FEEDBACK_TYPE");
        if (feedBackType != 0) {
            mPreferencesEndPoint.removePreference("FEEDBACK_TYPE");
        }
        String bundleid = mPreferencesEndPoint.getStringPreference("FEEDBACK_BUNDLE_NAME");
        if (bundleid != null) {
            mPreferencesEndPoint.removePreference("FEEDBACK_BUNDLE_NAME");
        }

        mLog.d(getTag().toString(), "mStopDownload=" + mStopDownload + " recommendStatus= " + recommendStatus + "FeedbackStatus= "
                + feedbackStatus + "RecommendationComplete" + mRecommendationComplete);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the user cannot go back from this screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exit_btn || v.getId() == R.id.exit_btn_2) {
            // The populator exists only after a first exit click, so repeated taps are ignored.
            if (mAppRecommendationPopulator != null) {
                mLog.i(LOG_TAG, "Seems multiple button click events for exit");
                return;
            }
            // The label set in onCreate decides which action is recorded for the marketing page.
            if (button_exit.getText().toString()
                    .equals(getResources().getString(R.string.mct_recommendation_button_Finish_Download))) {
                setAdditionalValues("MCT_MarketingPage", "Finish & Download");
            } else {
                setAdditionalValues("MCT_MarketingPage", "Finish");
            }

            // Wi-Fi is restored and the app exits before the store flow starts.
            restoreWiFiConfig(this);

            SyncDrive.exit(this);

            // Populate the download
            mAppRecommendationPopulator = new AppRecommendationPopulator(getApplicationContext(), mPreferencesEndPoint, mLog,
                    mDataCollectionWrapper, mInstrumentationManager, mUncaughtExceptionHelper);
            mAppRecommendationPopulator.openPlay();
        }
    }

}
