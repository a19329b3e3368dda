/*
 * Drives the sending side's transfer-in-progress screen: it binds views, animates progress and
 * shows the result when sending ends. updateProgress posts each report to the UI thread. There it
 * either plays a video ad or spins the circular spinner, updates the progress bar, category text
 * and ETA, and calls dataTransferComplete once every category is complete. Between onStart and
 * onStop the activity listens for connectivity changes. A disconnect opens either a Wi-Fi warning
 * screen or a connection-lost dialog, and a shared flag keeps a second one from stacking until
 * onConnected or onActivityResult clears it. Subclasses supply the progress and completion
 * strings, the end screen and the stop confirmation.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.ui.controls.AnimatedView;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.TransferableCategory;

import javax.inject.Inject;

public abstract class AbstractSourceTransferInProgressActivity extends AbstractTransferInProgressActivity
        implements View.OnClickListener, ConnectivityState.Listener {

    public static final String TAG = "AbstractSourceTransferInProgressActivity";
    /**
     * The three request codes are handled in onActivityResult. Any other code goes to the parent
     * class.
     */
    protected static final int REQUEST_CODE_CLOSE = 101;
    protected static final int REQUEST_CODE_CONNECTION_LOST = 102;
    private static final int REQUEST_CODE_START_WIFI_OPTIONS = 21253;

    /**
     * Once this is set by dataTransferComplete, the stop button opens the end screen instead of
     * the stop confirmation.
     */
    protected boolean mAllDataReceived;
    protected View mHeaderProgressBarView;
    protected View mProgressSpinnerView;
    protected View mCompleteImageView;
    protected TextView mProgressEtaTextView;
    /**
     * Appended after the formatted ETA in updateProgress.
     */
    protected String mRemainingText;
    protected View mAnimatedDropsView;
    protected TextView mKeepOpenInstructionsTextView;
    protected TextView mConnectDevicesToPowerTextView;
    protected TextView mOverAllProgressText;
    protected CandyStripeProgressBar mOverAllProgressView;
    protected Button mStopTransferButton;
    @Inject
    protected DialogFactory mDialogFactory;
    @Inject
    ConnectivityState mConnectivityState;
    /**
     * True while a network warning or connection-lost dialog is up. It is read and written only
     * through the synchronized accessors below.
     */
    private boolean displayingNetworkError = false;
    /**
     * Makes startCircularAnimation a no-op while the spinners already turn, because updateProgress
     * calls it on every progress report.
     */
    private boolean isCirculatAnimationStarted = false;
    /**
     * These two flags, together with the isVideoAdsEnabled resource, choose between the video ad
     * and the spinner in updateProgress.
     */
    boolean isVideoPlaying = false;
    boolean isVideoPlaybackCompleted = false;
    MctVideoPlayer videoPlayerView;
    VideoView videoView;
    RelativeLayout inProgressVideoPlayerLayout;
    private RelativeLayout inProgressAnimationLayout;
    private ImageView outterProgressCircle;
    private ImageView innerProgressCircle;
    private Animation rotateClockwise;
    private Animation rotateCounterClockwise;
    /**
     * A View visibility constant read from an integer resource.
     */
    private int header_visibility;
    /**
     * Returned from isListening. It is true only between onStart and onStop.
     */
    private boolean mIsListening;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.transfer_in_progress);
    }

    @Override
    protected void setControls() {
        mHeaderProgressBarView = findViewById(R.id.header);

        header_visibility = getResources().getInteger(R.integer.mct_server_overall_progress_visibility);

        mProgressSpinnerView = findViewById(R.id.progressSpinning);
        mCompleteImageView = findViewById(R.id.completeImage);
        // The completion image stays hidden until dataTransferComplete shows it.
        mCompleteImageView.setVisibility(View.INVISIBLE);
        mProgressEtaTextView = (TextView) findViewById(R.id.etaText);
        mProgressEtaTextView.setText("");
        mRemainingText = getString(R.string.mct_qr_mins_remaining);

        mAnimatedDropsView = findViewById(R.id.animated_drops);
        outterProgressCircle = (ImageView) findViewById(R.id.outterProgress);
        innerProgressCircle = (ImageView) findViewById(R.id.innerProgress);
        mKeepOpenInstructionsTextView = (TextView) findViewById(R.id.keepOpenInstructions);
        mConnectDevicesToPowerTextView = (TextView) findViewById(R.id.connectDevicesToPower);
        mOverAllProgressText = (TextView) findViewById(R.id.overAllProgressText);
        mOverAllProgressView = (CandyStripeProgressBar) findViewById(R.id.overAllProgress);
        mStopTransferButton = (Button) findViewById(R.id.stop_transfer);
        mStopTransferButton.setOnClickListener(this);
        onServiceConnected();

        // Looked up before initVideoPlayer, because that method makes the animation layout visible
        // only when this field is already non-null.
        inProgressAnimationLayout = (RelativeLayout) findViewById(R.id.inProgressAnimation);
        initVideoPlayer();

        initAnimation();

        // The drops view is resized to the image height reported by AnimatedView.
        ViewGroup.LayoutParams parmas = mAnimatedDropsView.getLayoutParams();
        parmas.height = ((AnimatedView) mAnimatedDropsView).getImageHeight();

        mAnimatedDropsView.setLayoutParams(parmas);
    }

    protected abstract String getTransferCompletedString();

    protected abstract String getTransferProgressString(String categoryName, int categoryTransferredCount,
                                                        int categoryCount);

    /**
     * The back key is ignored, so the screen is left only through the stop button or the dialogs.
     */
    @Override
    public void onBackPressed() {
        // disabling back hard key
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.i(TAG, "onActivityResult(): requestCode=%d, resultCode=%d", requestCode, resultCode);
        // Close with RESULT_OK exits the app. Connection lost goes to the overview screen when the
        // client matches the label resource. Otherwise it goes to the intro when the client
        // strings match ignoring case, and otherwise nowhere. Wi-Fi options opens whatever
        // resultCode came back.
        switch (requestCode) {
            case REQUEST_CODE_CLOSE:
                if (RESULT_OK == resultCode) {
                    SyncDrive.exit(getApplicationContext());
                }
                break;
            case REQUEST_CODE_CONNECTION_LOST:
                if (MctUtils.isMatchingClient(getApplicationContext(), getString(R.string.att_application_label))) {
                    startActivity(ATTOverviewTransferActivity.class);
                } else if (getString(R.string.client).equalsIgnoreCase(getString(R.string.mct_switch_client))) {
                    startActivity(MobileContentTransferIntro.class);
                }
                break;
            case REQUEST_CODE_START_WIFI_OPTIONS:
                startActivity(MctWiFiOptionsActivity.class);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // The error flag is cleared after every result, including codes passed to the parent
        // class, so the next disconnect can show a warning again.
        setDisplayingNetworkError(false);
    }

    protected abstract void showEndScreen(boolean isConnectionOk);

    protected void doMinimalAnimation(ImageView imageView) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.sequential);
        imageView.startAnimation(anim);
    }

    protected void initAnimation() {
        // An AnimatedView draws its own animation. Any other view is treated as an ImageView and
        // gets the simpler sequential animation.
        if (mAnimatedDropsView instanceof AnimatedView) {
            ((AnimatedView) mAnimatedDropsView).drawAnimation(1000);
        } else {
            doMinimalAnimation((ImageView) mAnimatedDropsView);
        }
    }

    protected void startCircularAnimation() {
        // Each fresh start reloads both animations: the outer ring turns clockwise and the inner
        // ring counter-clockwise. The drawables go on the background, and a transparent image sits
        // on top.
        if (!isCirculatAnimationStarted) {
            rotateClockwise = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.indefinite_circular_progress_clockwise);

            rotateCounterClockwise = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.indefinite_circulat_progress_counter_clockwise);

            outterProgressCircle.setBackgroundResource(R.drawable.outer_spinner);
            outterProgressCircle.setImageResource(R.color.transparent);
            outterProgressCircle.setAnimation(rotateClockwise);
            rotateClockwise.start();

            innerProgressCircle.setBackgroundResource(R.drawable.inprogress_spinner);
            innerProgressCircle.setAnimation(rotateCounterClockwise);
            innerProgressCircle.setImageResource(R.color.transparent);
            rotateCounterClockwise.start();
            isCirculatAnimationStarted = true;
        }
    }

    protected void stopCircularAnimation() {
        // The null checks allow this to run before any start, as cancelled and
        // dataTransferComplete may do.
        if (rotateClockwise != null) {
            rotateClockwise.cancel();
        }
        if (rotateCounterClockwise != null) {
            rotateCounterClockwise.cancel();
        }
        outterProgressCircle.clearAnimation();
        innerProgressCircle.clearAnimation();
        // The turning backgrounds are swapped for still stop images, and the flag is reset so the
        // next start rebuilds the animations.
        outterProgressCircle.setBackgroundResource(R.color.transparent);
        innerProgressCircle.setBackgroundResource(R.color.transparent);
        outterProgressCircle.setImageResource(R.drawable.stop_spinner);
        innerProgressCircle.setImageResource(R.drawable.stop_spinner_inner);
        isCirculatAnimationStarted = false;
    }

    protected void startAnimation() {
        // Started only when it is an AnimatedView that is not already running.
        if (mAnimatedDropsView instanceof AnimatedView && !((AnimatedView) mAnimatedDropsView).isAnimating()) {
            ((AnimatedView) mAnimatedDropsView).startAnimation();
        }
    }

    protected void stopAnimation() {
        if (mAnimatedDropsView instanceof AnimatedView) {
            ((AnimatedView) mAnimatedDropsView).stopAnimation();
        }
    }

    @Override
    protected void showConnectionLostDialog() {
        mLog.d(TAG, "showConnectionLost : checking if Wifi is Enabled and connected ");

        // Acts only when a Wi-Fi status provider exists and reports no connection. In that case it
        // stops the ad or the spinner, whichever the resource flag says is in use, then builds the
        // dialog on the UI thread.
        if (mWifiStatusProvider != null && !mWifiStatusProvider.isWifiConnected()) {
            stopAnimation();
            if (getResources().getBoolean(R.bool.isVideoAdsEnabled)) {
                stopVideoAds();
            } else {
                stopCircularAnimation();
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mLog.d(TAG, "showConnectionLostDialog - SOURCE");

                    String positive = getString(R.string.ok);
                    String titleFull = getString(R.string.mct_server_connection_lost_header_msg);
                    String details = getString(R.string.mct_server_connection_lost_details_msg);

                    DialogDetails dialogDetails = new DialogDetails(AbstractSourceTransferInProgressActivity.this,
                            DialogDetails.MessageType.INFORMATION, titleFull, details, positive, null);

                    dialogDetails.setIconRequired(false);

                    dialogDetails.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // In file-share mode OK exits the app. Otherwise it goes to the
                            // overview screen for a matching client, or else to the intro screen.
                            if (FileShareContent.getInstance().isFileShareMode()) {
                                doExitApp();
                            } else if (MctUtils.isMatchingClient(getApplicationContext(),
                                    getString(R.string.att_application_label))) {
                                startActivity(ATTOverviewTransferActivity.class);
                            } else {
                                startActivity(MobileContentTransferIntro.class);
                            }
                        }
                    });
                    mDialogFactory.createGenericAlertDialog(dialogDetails).show();

                    performHapticFeedback();
                }
            });
        }
    }

    /**
     * Both animations stop on every cancel, but the dialog that exits the app appears only when
     * the mct_exit_on_cancel resource is true.
     */
    protected void cancelled() {
        stopAnimation();
        stopCircularAnimation();

        if (getResources().getBoolean(R.bool.mct_exit_on_cancel)) {
            showTransferCancelledDialog();
        }
    }

    private void showTransferCancelledDialog() {
        mLog.d(TAG, "showTransferCancelledDialog");
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mLog.d(TAG, "showConnectionLostDialog - SOURCE");

                String title = getString(R.string.mct_client_client_transferring_data_stopped);
                String msg = getString(R.string.mct_client_server_transferring_cancel_dialog_msg);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Exits the whole application after the warning is dismissed.
                        SyncDrive.exit(getApplicationContext());
                    }
                };
                DialogDetails.MessageType msgType = DialogDetails.MessageType.WARNING;
                AlertDialogUtil.showMCTAlert(msgType, mDialogFactory, AbstractSourceTransferInProgressActivity.this, title, msg, null, null,
                        getString(R.string.ok), positiveListener, null, false);
            }
        });
    }

    protected void dataTransferComplete(boolean shouldShowEndScreen) {
        // Marks completion first, so a later stop-button click opens the end screen.
        mAllDataReceived = true;
        stopAnimation();
        stopCircularAnimation();

        if (getResources().getBoolean(R.bool.isVideoAdsEnabled) && isVideoPlaying) {
            stopVideoAds();
        }
        setActionBarTitle(R.string.content_transfer_server_end_done);
        hideBackNavigationButton();
        mOverAllProgressText.setText(getTransferCompletedString());
        // With a max of 1 and progress set to the max, the bar always shows full, whatever the
        // earlier byte counts were.
        mOverAllProgressView.setMaxProgress(1);
        mOverAllProgressView.setProgress(mOverAllProgressView.getMaxProgress());
        mProgressSpinnerView.setVisibility(View.INVISIBLE);
        mCompleteImageView.setVisibility(View.VISIBLE);
        mProgressEtaTextView.setText("");

        // The stop button is reused as the way forward once sending is done.
        mStopTransferButton.setText("Next");

        // updateProgress passes false, so completion seen through progress reports never opens the
        // end screen by itself.
        if (!getResources().getBoolean(R.bool.mct_user_initiated_exit_source) && shouldShowEndScreen) {
            showEndScreen(false);
        }
    }

    @Override
    protected void updateProgress(final AllTransferableCategories allTransferableCategories,
                                  final long timeLeftInMilliSec, final TransferableCategory currentTransferableCategory, final long totalTransferredSize,
                                  final long totalSizeForAllCategory) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHeaderProgressBarView.getVisibility() != View.VISIBLE &&
                        header_visibility <= View.VISIBLE) {
                    mHeaderProgressBarView.setVisibility(header_visibility);
                }

                mHeaderProgressBarView.setVisibility(View.GONE);
                if (!allTransferableCategories.isComplete()) {
                    // If ads are off or the ad has finished, the spinner runs. Otherwise the ad
                    // starts unless one is already marked as playing.
                    if (!getResources().getBoolean(R.bool.isVideoAdsEnabled) || isVideoPlaybackCompleted) {
                        startCircularAnimation();
                    } else if (!isVideoPlaying) {
                        playVideoAds();
                    }
                    // Category text changes only after at least one file of that category has been
                    // sent.
                    if (currentTransferableCategory != null && currentTransferableCategory.getTransferredFiles() > 0) {
                        mOverAllProgressText.setText(getTransferProgressString(currentTransferableCategory.getName(),
                                currentTransferableCategory.getTransferredFiles(),
                                currentTransferableCategory.getCount()));
                    }

                    if (totalSizeForAllCategory > 0) {
                        int maxProgress;
                        int progress;

                        // sizes beyond int range are scaled down to kilobytes
                        if (totalSizeForAllCategory > Integer.MAX_VALUE) {
                            maxProgress = (int) (totalSizeForAllCategory / 1024);
                            progress = (int) (totalTransferredSize / 1024);
                        } else {
                            maxProgress = (int) (totalSizeForAllCategory);
                            progress = (int) (totalTransferredSize);
                        }
                        if (maxProgress > 0) {
                            mOverAllProgressView.setMaxProgress(maxProgress);
                        }
                        mOverAllProgressView.setProgress(progress);
                    }
                    // A non-positive estimate leaves the earlier ETA text in place.
                    if (timeLeftInMilliSec > 0) {
                        mProgressEtaTextView.setText(mMobileContentTransferUtils.formatEta(timeLeftInMilliSec) + " "
                                + mRemainingText);
                    }
                } else {
                    // Passing false keeps the end screen closed, leaving the Next button to open
                    // it.
                    dataTransferComplete(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The stop button's meaning depends on mAllDataReceived: end screen after completion,
        // confirmation before it.
        if (view.getId() == R.id.stop_transfer) {
            if (mAllDataReceived) {
                showEndScreen(false);
            } else {
                showStopTransferConfirmationDialog();
            }
        }
    }

    protected abstract void showStopTransferConfirmationDialog();

    @Override
    protected void onResume() {
        super.onResume();
        // The video player is resumed or paused only if an ad was ever started.
        onResumeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseVideo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so connectivity callbacks reach only a
        // started activity.
        mIsListening = true;
        mConnectivityState.addListener(this);

    }

    @Override
    protected void onStop() {
        mIsListening = false;
        mConnectivityState.removeListener(this);
        super.onStop();
    }

    @Override
    public boolean isListening() {
        return mIsListening;
    }

    @Override
    public void onDisconnected() {

        // A Wi-Fi Direct error opens the warning screen. Any other disconnect opens the
        // connection-lost dialog once, until the flag is cleared.
        if (AutomaticWifiDirect.checkWifiDirectError()) {
            showWifiConnWarning();
        } else {
            mLog.i(TAG,
                    "onDisconnected(): WiFiDirectError==false....");
            if (!isDisplayingNetworkError()) {
                showConnectionLostDialog();
                setDisplayingNetworkError(true);
            }
        }

    }

    @Override
    public void onConnected(int type) {
        // Clearing the flag on reconnect lets the next disconnect warn again.
        setDisplayingNetworkError(false);
    }

    /**
     * Displays the Wi-Fi connection warning unless a network error is already shown
     */
    protected synchronized void showWifiConnWarning() {
        // Runs under the same monitor as the flag accessors, so no other thread can change the
        // flag between this check and the set. The result returns as
        // REQUEST_CODE_START_WIFI_OPTIONS.
        if (!isDisplayingNetworkError()) {
            mLog.i(TAG, "showing wifi connection warning");
            setDisplayingNetworkError(true);

            String titleFull = getString(R.string.mct_network_failure_title);
            String body = getString(R.string.mct_andr_on_bb_wifi_issues_body);
            Intent warningIntent = new Intent(getApplicationContext(), WarningResultActivity.class);
            // Title and body go to the warning screen under the TITLE_FULL and BODY_FULL extras.
            warningIntent.putExtra("TITLE_FULL", titleFull);
            warningIntent.putExtra("BODY_FULL", body);
            startActivityForResult(warningIntent, REQUEST_CODE_START_WIFI_OPTIONS);
        }
    }

    public synchronized boolean isDisplayingNetworkError() {
        return displayingNetworkError;
    }

    public synchronized void setDisplayingNetworkError(boolean displayingNetworkError) {
        this.displayingNetworkError = displayingNetworkError;
    }

    public void initVideoPlayer() {
        // The video layout starts hidden and the spinner layout shown, and showOnVideoStarted
        // swaps them.
        videoView = (VideoView) findViewById(R.id.mct_videoview);

        inProgressVideoPlayerLayout = (RelativeLayout) findViewById(R.id.inProgressVideoPlayer);
        inProgressVideoPlayerLayout.setVisibility(View.INVISIBLE);

        if (inProgressAnimationLayout != null) {
            inProgressAnimationLayout.setVisibility(View.VISIBLE);
        }

    }

    public void playVideoAds() {
        // Each call builds a new player. Looping and the URL come from resources.
        videoPlayerView = new MctVideoPlayer(this, videoView, mLog);
        videoPlayerView.setLoopVideo(getResources().getBoolean(R.bool.isVideoLoopingEnabled));
        videoPlayerView.setVideoURL(getResources().getString(R.string.mct_video_ads_url));
        videoPlayerView.setPlayerListener(new MctVideoPlayer.VideoPlayerListener() {

            @Override
            public void onVideoCompletion() {
                // Completion also sets isVideoPlaybackCompleted, so the next progress update
                // switches to the spinner.
                showOnVideoStopped();
                isVideoPlaybackCompleted = true;
            }

            @Override
            public void onVideoStarted() {
                showOnVideoStarted();
            }

            @Override
            public void onError(int what, int extra) {
                // On an error the video is only hidden, and the playback flags keep their values.
                mLog.d(TAG, "in the onError of video player : " + what + " : " + extra);
                showOnVideoStopped();
            }
        });
        videoPlayerView.startVideo();
        // Set right after starting, so updateProgress does not start a second ad.
        isVideoPlaying = true;

    }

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

    public void stopVideoAds() {
        // Does nothing if no ad was ever played. Otherwise it hides the video and clears
        // isVideoPlaying.
        if (videoPlayerView != null) {
            videoPlayerView.stopVideo();
            showOnVideoStopped();
            isVideoPlaying = false;
        }
    }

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
