/*
 * Drives the sending-side screen of an OTG transfer while the transfer runs. setControls binds the
 * layout's views, and the progress area then shows either a video ad or two counter-rotating
 * spinner images, chosen by the isVideoAdsEnabled resource flag. Completion, cancellation and
 * connection loss each stop that visual first, then fill the progress bar, show an end screen, or
 * raise a warning dialog whose OK button exits or restarts the app. ConnectivityState listening is
 * tied to onStart and onStop, and a synchronized flag keeps a second network warning from stacking
 * until an activity result clears it. Subclasses supply the strings, the end screen and the stop
 * confirmation.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.custom.CandyStripeProgressBar;
import com.bridato.syncdrive.android.ui.gui.custom.MctVideoPlayer;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.ui.controls.AnimatedOTGView;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;

import javax.inject.Inject;

public abstract class AbstractOTGSourceTransferInProgressActivity extends
        AbstractTransferInProgressActivity implements View.OnClickListener,
                                                      ConnectivityState.Listener {
    public static final String TAG = "AbstractOTGSourceTransferInProgressActivity";


    /**
     * Its text replaces the overall progress label once dataTransferComplete runs.
     */
    protected abstract String getTransferCompletedString();

    protected abstract String getTransferProgressString(String remainingText, int current, int total);

    /**
     * Gets true from cancelled and from a connection-lost result, and false from
     * dataTransferComplete.
     */
    protected abstract void showEndScreen(boolean interrupted);

    /**
     * Triggered by the stop_transfer button through onClick.
     */
    protected abstract void showStopTransferConfirmationDialog();

    /**
     * Result code for a close request; only RESULT_OK makes onActivityResult exit the app.
     */
    protected static final int REQUEST_CODE_CLOSE = 101;

    /**
     * onActivityResult answers this with the end screen, or with the overview activity when the
     * client matches the app label.
     */
    protected static final int REQUEST_CODE_CONNECTION_LOST = 102;

    /**
     * onActivityResult opens the Wi-Fi options screen for this code, whatever the result code is.
     */
    private static final int REQUEST_CODE_START_WIFI_OPTIONS = 21253;


    /**
     * Read and written only through the synchronized accessors; set when the network warning is
     * shown, cleared after any activity result.
     */
    private boolean displayingNetworkError = false;
    protected View mAnimatedDropsView;
    /**
     * Set to true by dataTransferComplete and never reset in this class.
     */
    protected boolean mAllDataReceived;
    protected View mCompleteImageView;
    protected TextView mConnectDevicesToPowerTextView;
    /**
     * True only between onStart and onStop, matching the ConnectivityState registration;
     * isListening reports it.
     */
    private boolean mIsListening;
    protected TextView mOverAllProgressText;
    protected CandyStripeProgressBar mOverAllProgressView;
    protected TextView mProgressEtaTextView;
    protected View mProgressSpinnerView;
    protected String mRemainingText;
    /**
     * Filled by the inject adapter; onStart dereferences it, so injection must happen before the
     * activity starts.
     */
    @Inject
    ConnectivityState mConnectivityState;
    protected View mHeaderProgressBarView;
    protected TextView mKeepOpenInstructionsTextView;
    protected Button mStopTransferButton;

    private ImageView outterProgressCircle;
    private ImageView innerProgressCircle;
    private Animation rotateClockwise;
    private Animation rotateCounterClockwise;

    /**
     * Makes startCircularAnimation run only once until stopCircularAnimation clears it.
     */
    private boolean isCirculatAnimationStarted = false;
    private RelativeLayout inProgressAnimationLayout;
    MctVideoPlayer videoPlayerView;
    VideoView videoView;
    RelativeLayout inProgressVideoPlayerLayout;
    /**
     * Set true right after startVideo is called rather than when the video actually starts, and
     * false in stopVideoAds.
     */
    public boolean isVideoPlaying = false;
    /**
     * Set only by the completion callback and never reset here.
     */
    public boolean isVideoPlaybackCompleted = false;

    /**
     * Stops whichever visual the ads flag selects, then either exits through a dialog or shows the
     * interrupted end screen, depending on mct_exit_on_cancel.
     */
    protected void cancelled() {
        if (getResources().getBoolean(R.bool.isVideoAdsEnabled)) {
            stopVideoAds();
        } else {
            stopCircularAnimation();
        }

        if (getResources().getBoolean(R.bool.mct_exit_on_cancel)) {
            showTransferCancelledDialog();
        } else {
            showEndScreen(true);
        }
    }


    private void showTransferCancelledDialog() {
        mLog.d(TAG, "showTransferCancelledDialog");
        // Posting to the UI thread lets cancelled be called from any thread; the dialog's OK
        // button dismisses it and exits the whole app.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLog.d(TAG, "showConnectionLostDialog - SOURCE");
                String uiTitle = getString(R.string.mct_client_client_transferring_data_stopped);
                String uiMessage = getString(R.string.mct_client_server_transferring_cancel_dialog_msg);
                DialogInterface.OnClickListener positiveButtonClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SyncDrive.exit(getApplicationContext());
                        }
                    };

                AlertDialogUtil.showMCTAlert(DialogDetails.MessageType.WARNING,
                    mDialogFactory, AbstractOTGSourceTransferInProgressActivity.this, uiTitle,
                    uiMessage, null, null,
                    getString(R.string.ok), positiveButtonClickListener, null, false);
            }
        });
    }

    /**
     * Marks the transfer done, stops the progress visual and switches the screen to its completed
     * state. The end screen appears only when the caller asks for it and
     * mct_user_initiated_exit_source is false.
     */
    protected void dataTransferComplete(boolean showEndScreen) {
        this.mAllDataReceived = true;

        if (getResources().getBoolean(R.bool.isVideoAdsEnabled)) {
            stopVideoAds();
        } else {
            stopCircularAnimation();
        }

        setActionBarTitle(R.string.content_transfer_server_end_done);
        this.mOverAllProgressText.setText(getTransferCompletedString());
        // Setting the max to 1 and progress to that max gives a full bar whatever scale earlier
        // updates used, e.g. 1 of 1.
        this.mOverAllProgressView.setMaxProgress(1);
        CandyStripeProgressBar candyStripeProgressBar = this.mOverAllProgressView;
        candyStripeProgressBar.setProgress(candyStripeProgressBar.getMaxProgress());
        // The spinner gives way to the completion image.
        this.mProgressSpinnerView.setVisibility(View.INVISIBLE);
        this.mCompleteImageView.setVisibility(View.VISIBLE);
        // The ETA is blanked because nothing remains.
        this.mProgressEtaTextView.setText("");
        if (!getResources().getBoolean(R.bool.mct_user_initiated_exit_source) && showEndScreen) {
            showEndScreen(false);
        }
    }

    // Back navigation is ignored while the transfer is running.
    @Override
    public void onBackPressed() {
    }

    /**
     * Reconnection needs no action on this screen.
     */
    @Override
    public void onConnected(int connectionType) {

    }


    @Override
    public void onClick(View v) {
        // The stop button is the only view wired to this listener, in setControls.
        if (v.getId() == R.id.stop_transfer) {
            showStopTransferConfirmationDialog();
        }
    }

    /**
     * Fallback when the drops view is a plain ImageView; it plays the sequential animation
     * resource once loaded.
     */
    protected void doMinimalAnimation(ImageView dropsImageView) {
        dropsImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.sequential));
    }


    /**
     * mAnimatedDropsView must be an AnimatedOTGView or an ImageView, since any other view fails
     * the cast.
     */
    protected void initAnimation() {
        View view = this.mAnimatedDropsView;
        if (view instanceof AnimatedOTGView) {
            ((AnimatedOTGView) view).drawAnimation(100);
        } else {
            doMinimalAnimation((ImageView) view);
        }
    }

    protected void startAnimation() {
        View view = this.mAnimatedDropsView;
        // The isAnimating check keeps a running animation from being restarted.
        if ((view instanceof AnimatedOTGView) && !((AnimatedOTGView) view).isAnimating()) {
            ((AnimatedOTGView) this.mAnimatedDropsView).startAnimation();
        }
    }

    protected void stopAnimation() {
        View view = this.mAnimatedDropsView;
        if (view instanceof AnimatedOTGView) {
            ((AnimatedOTGView) view).stopAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set before registering, so isListening is already true if a callback arrives
        // during addListener.
        this.mIsListening = true;
        this.mConnectivityState.addListener(this);
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop so no connectivity callback reaches a stopped activity.
        this.mIsListening = false;
        this.mConnectivityState.removeListener(this);
        super.onStop();
    }

    @Override
    public boolean isListening() {
        return this.mIsListening;
    }


    @Override
    public void onDisconnected() {
        // Only a Wi-Fi Direct error raises the warning and haptic feedback; any other disconnect
        // is just logged.
        if (AutomaticWifiDirect.checkWifiDirectError()) {
            showWifiConnWarning();
            performHapticFeedback();
            return;
        }
        this.mLog.i(TAG, "onDisconnected(): WiFiDirectError==false....", new Object[0]);
    }


    /**
     * Stops the progress visual on the calling thread, then builds the dialog on the UI thread; OK
     * restarts the app through doRestartApp, and haptic feedback follows the dialog.
     */
    @Override
    protected void showConnectionLostDialog() {
        if (getResources().getBoolean(R.bool.isVideoAdsEnabled)) {
            stopVideoAds();
        } else {
            stopCircularAnimation();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLog.d(TAG, "showConnectionLostDialog - SOURCE");
                String uiTitle = getString(R.string.mct_client_client_transferring_cable_disconnected);
                String uiMessage = getString(R.string.mct_server_otg_connection_lost_details_msg);
                DialogInterface.OnClickListener positiveButtonClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doRestartApp();
                        }
                    };

                AlertDialogUtil.showMCTAlert(DialogDetails.MessageType.WARNING,
                    mDialogFactory, AbstractOTGSourceTransferInProgressActivity.this, uiTitle,
                    uiMessage, null, null,
                    getString(R.string.ok), positiveButtonClickListener, null, false);
                performHapticFeedback();
            }
        });
    }

    /**
     * The check and the set share the activity's monitor, so two quick disconnects show one
     * dialog: the first sets the flag and the second sees true and skips. The dialog's OK exits
     * the app.
     */
    protected synchronized void showWifiConnWarning() {
        if (!isDisplayingNetworkError()) {
            this.mLog.i(TAG, "showing wifi connection warning", new Object[0]);
            setDisplayingNetworkError(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.d(TAG, "showConnectionLostDialog - SOURCE");
                    String uiTitle = getString(R.string.mct_error_lost_network_connection_title);
                    String uiMessage = getString(R.string.mct_error_lost_network_connection_message_source);
                    DialogInterface.OnClickListener positiveButtonClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SyncDrive.exit(getApplicationContext());
                            }
                        };

                    AlertDialogUtil
                        .showMCTAlert(DialogDetails.MessageType.WARNING,
                            mDialogFactory,
                            AbstractOTGSourceTransferInProgressActivity.this,
                            uiTitle, uiMessage, null, null, getString(R.string.ok),
                            positiveButtonClickListener, null, false);
                }
            });
        }
    }

    /**
     * Synchronized on the same monitor as showWifiConnWarning; reentrant locking lets that method
     * call these while it holds the lock.
     */
    private synchronized boolean isDisplayingNetworkError() {
        return this.displayingNetworkError;
    }

    private synchronized void setDisplayingNetworkError(boolean displayingNetworkError) {
        this.displayingNetworkError = displayingNetworkError;
    }

    /**
     * Left empty, so progress reports have no visible effect at this level.
     */
    @Override
    protected void updateProgress(AllTransferableCategories allCategorySelection, long totalProgress, TransferableCategory currentCategory, long currentCategoryPosition, long currentCategorySize) {
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.transfer_in_progress_otg);
    }

    @Override
    protected void setControls() {
        mHeaderProgressBarView = findViewById(R.id.header);
        mProgressSpinnerView = findViewById(R.id.progressSpinning);
        mCompleteImageView = findViewById(R.id.completeImage);
        // The completion image stays hidden until dataTransferComplete swaps it in for the
        // spinner.
        mCompleteImageView.setVisibility(View.INVISIBLE);
        mProgressEtaTextView = (TextView) findViewById(R.id.etaText);
        mProgressEtaTextView.setText("");
        // Cached once here for subclasses to use in progress text.
        mRemainingText = getString(R.string.mct_qr_mins_remaining);
        outterProgressCircle = (ImageView) findViewById(R.id.outterProgress);
        innerProgressCircle = (ImageView) findViewById(R.id.innerProgress);
        mAnimatedDropsView = findViewById(R.id.animated_drops);
        mKeepOpenInstructionsTextView = (TextView) findViewById(R.id.keepOpenInstructions);
        mConnectDevicesToPowerTextView = (TextView) findViewById(R.id.connectDevicesToPower);
        mOverAllProgressText = (TextView) findViewById(R.id.overAllProgressText);
        mOverAllProgressView =  (CandyStripeProgressBar)findViewById(R.id.overAllProgress);
        mStopTransferButton = (Button) findViewById(R.id.stop_transfer);
        mStopTransferButton.setOnClickListener(this);
        inProgressAnimationLayout = (RelativeLayout) findViewById(R.id.inProgressAnimation);
        // Must come after inProgressAnimationLayout is bound, because initVideoPlayer makes that
        // layout visible; initAnimation needs mAnimatedDropsView, which is bound above.
        initVideoPlayer();
        initAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.mLog.i(TAG, "onActivityResult(): requestCode=%d, resultCode=%d", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
        switch (requestCode) {
            case REQUEST_CODE_CLOSE:
                // Any result other than RESULT_OK leaves the app running.
                if (resultCode == RESULT_OK) {
                    SyncDrive.exit(getApplicationContext());
                    break;
                }
                break;
            case REQUEST_CODE_CONNECTION_LOST:
                // A client matching the app label goes to the overview transfer screen instead of
                // the interrupted end screen.
                if (!MctUtils.isMatchingClient(getApplicationContext(),
                    getString(R.string.att_application_label))) {
                    showEndScreen(true);
                    break;
                } else {
                    startActivity(ATTOverviewTransferActivity.class);
                    break;
                }
            case REQUEST_CODE_START_WIFI_OPTIONS:
                startActivity(MctWiFiOptionsActivity.class);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        // Runs after every branch, including codes passed to super, so the next network warning
        // can be shown once any dialog flow returns.
        setDisplayingNetworkError(false);
    }

    /**
     * The outer circle spins clockwise and the inner one counter-clockwise. Spinner drawables go
     * in the backgrounds while the image layers are set transparent.
     */
    protected void startCircularAnimation() {
        if (!isCirculatAnimationStarted) {
            this.rotateClockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.indefinite_circular_progress_clockwise);
            this.rotateCounterClockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.indefinite_circulat_progress_counter_clockwise);
            this.outterProgressCircle.setBackgroundResource(R.drawable.outer_spinner);
            this.outterProgressCircle.setImageResource(R.color.transparent);
            this.outterProgressCircle.setAnimation(this.rotateClockwise);
            this.rotateClockwise.start();
            this.innerProgressCircle.setBackgroundResource(R.drawable.inprogress_spinner);
            this.innerProgressCircle.setAnimation(this.rotateCounterClockwise);
            this.innerProgressCircle.setImageResource(R.color.transparent);
            this.rotateCounterClockwise.start();
            isCirculatAnimationStarted = true;
        }
    }

    /**
     * The null checks let this run even if startCircularAnimation never ran, but the circle views
     * must already be bound by setControls. It clears both rotations and puts static stop images
     * in the image layers over transparent backgrounds.
     */
    protected void stopCircularAnimation() {
        Animation animation = this.rotateClockwise;
        if (animation != null) {
            animation.cancel();
        }
        Animation animation2 = this.rotateCounterClockwise;
        if (animation2 != null) {
            animation2.cancel();
        }
        this.outterProgressCircle.clearAnimation();
        this.innerProgressCircle.clearAnimation();
        this.outterProgressCircle.setBackgroundResource(R.color.transparent);
        this.innerProgressCircle.setBackgroundResource(R.color.transparent);
        this.outterProgressCircle.setImageResource(R.drawable.stop_spinner);
        this.innerProgressCircle.setImageResource(R.drawable.stop_spinner_inner);
        isCirculatAnimationStarted = false;
    }

    /**
     * The video area starts hidden and the animation area visible, so the spinner shows until a
     * video starts.
     */
    public void initVideoPlayer() {
        videoView = (VideoView) findViewById(R.id.mct_videoview);
        inProgressVideoPlayerLayout = (RelativeLayout) findViewById(R.id.inProgressVideoPlayer);
        inProgressVideoPlayerLayout.setVisibility(View.INVISIBLE);
        if (inProgressAnimationLayout != null)
            inProgressAnimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new player on each call, with looping and the URL taken from resources. Completion
     * and errors both switch back to the animation area, but only completion sets
     * isVideoPlaybackCompleted.
     */
    public void playVideoAds() {
        videoPlayerView = new MctVideoPlayer(this, videoView, mLog);
        videoPlayerView.setLoopVideo(getResources().getBoolean(R.bool.isVideoLoopingEnabled));

        videoPlayerView.setVideoURL(getResources().getString(R.string.mct_video_ads_url));
        videoPlayerView.setPlayerListener(new MctVideoPlayer.VideoPlayerListener() {
            @Override
            public void onVideoCompletion() {
                showOnVideoStopped();
                isVideoPlaybackCompleted = true;
            }

            @Override
            public void onVideoStarted() {
                showOnVideoStarted();
            }

            @Override
            public void onError(int what, int extra) {
                mLog.d(TAG, "in the onError of video player : " +what+" : "+extra);
                showOnVideoStopped();
            }
        });
        videoPlayerView.startVideo();

        isVideoPlaying = true;
    }

    /**
     * The null checks let this run even when some views have not been bound; it mirrors
     * showOnVideoStarted.
     */
    public void showOnVideoStopped() {
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
        if (inProgressVideoPlayerLayout != null) {
            inProgressVideoPlayerLayout.setVisibility(View.INVISIBLE);
        }
        if (inProgressAnimationLayout != null) {
            inProgressAnimationLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showOnVideoStarted() {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
        if (inProgressVideoPlayerLayout != null) {
            inProgressVideoPlayerLayout.setVisibility(View.VISIBLE);
        }
        if (inProgressAnimationLayout != null) {
            inProgressAnimationLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing if playVideoAds never ran, so isVideoPlaying stays as it was.
     */
    public void stopVideoAds() {
        if (videoPlayerView != null) {
            videoPlayerView.stopVideo();
            showOnVideoStopped();
            isVideoPlaying = false;
        }
    }

    /**
     * Passes through to the player; it has no effect before playVideoAds creates one.
     */
    public void onResumeVideo() {
        if (videoPlayerView != null) {
            videoPlayerView.resumeVideoPlay();
        }
    }

    public void onPauseVideo() {
        if (videoPlayerView != null) {
            videoPlayerView.onPauseVideoPlay();
        }
    }
}
