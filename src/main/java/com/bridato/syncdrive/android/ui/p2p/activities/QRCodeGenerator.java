/*
 * Shows the source device's pairing QR code. It gathers the IP address, server port, SSID,
 * encryption key and app version, encodes them in a QRCode string, renders that to a bitmap on a
 * background thread, and hands it to the UI thread through a Handler message. generateQR starts
 * each attempt and is reached from onServiceConnected at the end of onCreate, from onResume,
 * onConnected and groupAvailable; the isGeneratingQR flag makes overlapping calls return early.
 * When the Wi-Fi Direct resource flag is on, an AutomaticWifiDirect helper supplies the group SSID
 * and passphrase. Connectivity listening spans onStart to onStop, the PIN receiver onResume to
 * onPause, and the compatibility receiver onCreate to onDestroy.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;
import com.bridato.syncdrive.android.ui.util.MCTCustomTextView;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.sdk.pairing.qr.QRGenerator;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.utilities.Version;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Activity used to display the QR Code on the source device.
 * This class produces a QR Code which encodes a String build from an IP and port.
 */
public class QRCodeGenerator extends ContentTransferBaseActivity implements View.OnClickListener,
        ConnectivityState.Listener, AutomaticWifiDirect.WifiDirectStatus {

    /**
     * Request code matched in onActivityResult; a RESULT_OK or RESULT_CANCELED result for it
     * reopens the Wi-Fi options screen.
     */
    private static final int REQUEST_CODE_START_WIFI_OPTIONS = 21253;
    static final String TAG = "MCT_QRCodeSource";

    /**
     * Message code the generator thread sends to handler; handleMessage acts only on this value
     * and returns false for any other.
     */
    static final int QR_GENERATED = 123;

    /**
     * Dialog box used to inform the user that a QR Code is being generated.
     */
    ProgressDialog dialog;

    /**
     * A boolean flag indicating whether a DRM warning has already
     * been displayed on not
     */
    private boolean drmWarningDisplayed;

    /**
     * Read and written only through the synchronized accessors; while true, showWifiConnWarning
     * shows no toast and sends no broadcast. onActivityResult resets it to false.
     */
    private boolean displayingNetworkError = false;

    /**
     * Filled by the inject adapter; the activity adds itself as a listener here in onStart and
     * removes itself in onStop.
     */
    @Inject
    ConnectivityState mConnectivityState;

    /**
     * Filled by the inject adapter and handed to AutomaticWifiDirect when that helper is created
     * in onCreate.
     */
    @Inject
    protected WifiHotSpotManager mHotSpotManager;

    /**
     * Bitmap to back the QR Code data.
     */
    Bitmap qr = null;

    /**
     * ImageView element used to display the QR Code
     */
    ImageView img;

    /**
     * Indicates if a QR Code Generation is in progress.
     */
    private boolean isGeneratingQR;

    /**
     * Handler use to post back on the UI thread
     */
    Handler handler;

    /**
     * The main instruction text view.
     */
    private TextView mMainTextView = null;

    /**
     * Boolean indicating if the QR Code Generator is listening to Connectivity Events.
     */
    private boolean mIsListening;

    /**
     * The original text of the main instruction text view.
     */
    private CharSequence mOriginalMainText = null;

    /**
     * Read from resources in onCreate. automaticWifiDirect is only created when this is true, and
     * every use of that helper checks this flag first.
     */
    private boolean isWifiDirectEnabled = false;

    private boolean isWifiDirectAfterPairingEnabled = false;

    private AutomaticWifiDirect automaticWifiDirect;

    /**
     * Starts as FIXED_AP. The generator thread switches it to WIFI_DIRECT when a group exists, and
     * generateQRCode stores the method passed in once a bitmap is produced. startMoreOptions reads
     * it to decide whether to pass the SSID and passphrase.
     */
    private AutomaticWifiDirect.TransferMethods mTransferMethod = AutomaticWifiDirect.TransferMethods.FIXED_AP;

    /**
     * Reset to an empty string in onCreate; setP2PId updates it and forwards the new id to the
     * service.
     */
    private String wifiDirectP2pId = null;

    protected String wifiDirectSsid = null;

    private boolean isShowMoreInfoInActionBar = true;

    /**
     * Created and registered in setupBackwardCompatibilityScanningReceiver, then unregistered and
     * cleared in onDestroy; the null check there keeps it from being registered twice.
     */
    private BroadcastReceiver mBackwardsBroadcastReceiver = null;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives while the activity
     * is in the foreground.
     */
    private final ServerPinReceiver mPinReceiver = new ServerPinReceiver();

    /**
     * Static, so it is shared by every instance of this activity. It stops
     * showMusicFileFoundMessage from showing a second dialog and is cleared only by that dialog's
     * button listeners.
     */
    private static boolean isDisplayingMusicFilesDialog = false;

    /**
     * Logs, stores and forwards the id to the bound service only when the new reference differs
     * from the stored one. A RemoteException from the service is printed, and the local value
     * stays updated.
     */
    public void setP2PId(String p2pId) {
        if (p2pId != wifiDirectP2pId) {
            mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: p2pID set to " + p2pId);
            wifiDirectP2pId = p2pId;
            try {
                mServiceInterface.setWifiDirectID(p2pId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same reference check as setP2PId but only stores the SSID locally; groupAvailable
     * writes the field directly without this method.
     */
    public void setP2PSsid(String ssid) {
        if (ssid != wifiDirectSsid) {
            mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: p2pSSID set to " + ssid);
            wifiDirectSsid = ssid;
        }
    }

    public String getP2PId() {
        return wifiDirectP2pId;
    }

    public String getP2PSsid() {
        return wifiDirectSsid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.i(TAG, "P2P-FLOW-SOURCE: onCreate()");

        logAllPermissionStatus();
        isWifiDirectEnabled = getResources().getBoolean(R.bool.wifi_direct_feature_enable);
        isWifiDirectAfterPairingEnabled = getResources().getBoolean(R.bool.wifi_direct_feature_afterpairing_enable);

        setActionBarTitle(R.string.mct_title_qr_gen);
        setContentView(R.layout.qr_code_display);

        isShowMoreInfoInActionBar = getResources().getBoolean(R.bool.is_show_moreinfo_button_in_actionbar);
        // With the action-bar button, rightActionBarButtonClicked shows the next-steps dialog.
        // Without it, the back button is hidden and an underlined link in the layout does the
        // same.
        if (isShowMoreInfoInActionBar) {
            showActionBarButton(R.drawable.moreinfo, false, true);
        } else {
            hideBackNavigationButton();
            setupMoreInfoOption();
        }

        img = (ImageView) this.findViewById(R.id.qrcode);
        setupHandler();
        TextView textView = (TextView) findViewById(R.id.textView);
        String subject = getString(R.string.mct_qr_display, getString(R.string.application_label));
        textView.setText(subject);
        textView.setContentDescription(subject);
        findViewById(R.id.more_options).setOnClickListener(this);
        findViewById(R.id.wifi_options).setOnClickListener(this);

        // This is the same R.id.textView view whose text was set just above, so mOriginalMainText
        // captures the formatted subject string.
        mMainTextView = (TextView) findViewById(R.id.textView);
        mOriginalMainText = mMainTextView.getText();

        TextView sourceSelectionLink = (TextView) findViewById(R.id.sourceSelectionLink);
        // The link is optional in the layout; in standalone builds it is made invisible, which
        // keeps its space in the layout.
        if ((sourceSelectionLink != null)) {
            if (getResources().getBoolean(R.bool.mct_standalone)) {
                sourceSelectionLink.setVisibility(View.INVISIBLE);
            }
        }

        // The Wi-Fi details line is set up only when both option-button visibility integers are
        // nonzero. It is then hidden in cloud-fallback-only builds. Otherwise it is shown, with
        // the BlackBerry scan-issue text when network details are off and the device is a RIM
        // device.
        if (getResources().getInteger(R.integer.mct_wifi_options_button_visibility) != 0
                && getResources().getInteger(R.integer.mct_more_options_button_visibility) != 0) {
            TextView wifiDetails = (TextView) findViewById(R.id.scansIssues);
            showWiFiNetworkName(wifiDetails);
            if ((getResources().getBoolean(R.bool.mct_cloud_fallback_only))) {
                wifiDetails.setVisibility(View.GONE);
            } else {
                if ((getResources().getBoolean(R.bool.mct_show_connected_wifi_network_details) == false)
                        && isRimDevice()) {
                    wifiDetails.setText(getResources().getString(R.string.mct_andr_on_bb_scan_issues));
                }
                wifiDetails.setVisibility(View.VISIBLE);
            }
        }

        showErrorIfBatteryLow();

        if (getResources().getBoolean(R.bool.mct_is_switch_wifi_network_enabled)) {
            switchWiFi45();
        }

        // Created before onServiceConnected runs generateQR below, since generateQR calls into
        // this helper when the flag is on.
        if (isWifiDirectEnabled) {
            automaticWifiDirect = new AutomaticWifiDirect(this, mHotSpotManager, mLog);
        }

        // Set directly rather than through setP2PId, so the service is not told about this reset.
        wifiDirectP2pId = "";

        setupBackwardCompatibilityScanningReceiver();
        // The launcher has bound the service before this screen opens.
        onServiceConnected();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: onPause()");
        super.onPause();
        mPinReceiver.unregister(this);

        if (isWifiDirectEnabled) {
            automaticWifiDirect.onPause();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: onResume()");
        super.onResume();
        mPinReceiver.register(this);

        if (isWifiDirectEnabled) {
            automaticWifiDirect.onResume();
        }

        // Records the screen visit and marks the pairing type as QR each time the activity returns
        // to the foreground.
        visitScreen("QRCodeGeneratorScreen");
        setPairingType("qr");

        applyDataCollectionWifiSettings();

        // Regenerating on resume needs both the R.id.textView_ip view in the layout and a non-null
        // address. generateQR returns early if a generation is already running.
        String ip_address = mMobileContentTransferUtils.getIPAddress();

        TextView ip = (TextView) findViewById(R.id.textView_ip);

        if (ip != null) {
            if (ip_address != null) {
                showNoWiFiConnection();
                generateQR();
            }
        }

        checkForFileShare();
    }

    @Override
    protected void rightActionBarButtonClicked(View v) {
        // Does nothing when the more-info link lives in the layout instead of the action bar.
        if (isShowMoreInfoInActionBar) {
            String integrated = getString(R.string.mct_integrated_application_label);
            showMctError(getString(R.string.mct_qr_code_next_steps_title),
                    getString(R.string.mct_qr_code_next_steps_message_source, integrated, integrated));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: onStart()");
        super.onStart();
        mConnectivityState.addListener(this);
        // mIsListening mirrors the listener registration, so isListening reports true only between
        // onStart and onStop.
        mIsListening = true;

        // When a Wi-Fi Direct error is reported and Wi-Fi is not connected, the warning is shown
        // and the status log below is skipped.
        if (isWifiDirectEnabled && AutomaticWifiDirect.checkWifiDirectError()) {
            if (!(mWifiStatusProvider.isWifiConnected())) {
                showWifiConnWarning();
                return;
            }
        }

        mLog.i(TAG, "P2P-FLOW-SOURCE: isWifiDirectEnabled=%b, wifiConnected=%b", isWifiDirectEnabled,
                mWifiStatusProvider.isWifiConnected());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: onBackPressed()");
        // Only allow back navigation if we're not in the middle of generating a qr code
        int extractionPercent = mMobileContentTransfer.getInventoryExtractionProgress();

        // Only let you go back after qr has been generated and inventory extraction has completed.
        if (!isGeneratingQR && extractionPercent >= 100) {
            super.onBackPressed();
            // The pairing-aborted broadcast is sent only when back navigation actually proceeds;
            // otherwise the blocking state is just logged.
            MctUpdateBroadcast.broadcastUpdate(this.getApplicationContext(),
                    MctUpdateBroadcast.MCT_EVENT_ID_PAIRING_ABORTED, null, null, "User clicked back");
        } else {
            mLog.d(TAG, "onBackPressed(): isGeneratingQR=%b, extactionPercent=%d", isGeneratingQR, extractionPercent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: onStop()");
        mIsListening = false;
        mConnectivityState.removeListener(this);
        super.onStop();
    }

    /**
     * On Click button redirection.
     */
    void startMoreOptions() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: Pairing by manual entry");
        Intent intent = new Intent(this, ServerIpAndPortDisplayActivity.class);

        // The SSID and passphrase extras are added only when Wi-Fi Direct is on, the current
        // method is WIFI_DIRECT and both values are non-empty. Otherwise the manual-entry screen
        // opens with no extras.
        if (isWifiDirectEnabled) {
            if (mTransferMethod == AutomaticWifiDirect.TransferMethods.WIFI_DIRECT) {
                if (!TextUtils.isEmpty(automaticWifiDirect.getSSID())
                        && !TextUtils.isEmpty(automaticWifiDirect.getPassphrase())) {
                    intent.putExtra("ssid", automaticWifiDirect.getSSID());
                    intent.putExtra("passphrase",
                            automaticWifiDirect.getPassphrase());
                }
            }
        }

        startActivity(intent);
    }

    /**
     * OnClick Handler.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.more_options) {
            startMoreOptions();
        } else if (view.getId() == R.id.wifi_options) {
            startActivity(MctWiFiOptionsActivity.class);
        }
    }

    /**
     * Sets up the UI thread Handler.
     */
    void setupHandler() {
        // The Handler binds to the looper of the thread that calls setupHandler, which is
        // onCreate's UI thread, so messages sent from the generator thread are handled on the UI
        // thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The value is 1 only when display inversion, or high contrast as a fallback, is on; any
                // other value shows the normal bitmap.
                int inversionEnabled = 0;
                mLog.d(TAG, "got message=%d", msg.what);
                // QR_GENERATED arrives on success and on failure alike, so this branch runs even
                // when qr is still null. The dialog dismissal, music-file check and outbound push
                // run either way.
                if (msg.what == QR_GENERATED) {

                    try {
                        // The secure setting is read only when the resource requires the inversion
                        // check. A missing setting falls back to the system high_contrast value,
                        // defaulting to 0, and any other exception leaves inversion off.
                        if (getResources().getBoolean(R.bool.mct_accessibility_display_inversion_check_required)) {
                            inversionEnabled = Settings.Secure.getInt(getContentResolver(),
                                    "accessibility_display_inversion_enabled");
                            mLog.d(TAG, "inversionEnabled=%d", inversionEnabled);
                        }
                    } catch (Settings.SettingNotFoundException e0) {
                        inversionEnabled = Settings.System.getInt(getContentResolver(), "high_contrast", 0);
                        mLog.i(TAG, "Accessibility Inversion Settings Not Found : " + e0.getMessage());
                    } catch (Exception e) {
                        mLog.i(TAG, "Accessibility Inversion Settings Exception : " + e.getMessage());
                        inversionEnabled = 0;
                    }

                    if (inversionEnabled == 1) {
                        img.setImageBitmap(createInvertedQRCode(qr));
                    } else {
                        img.setImageBitmap(qr);
                    }

                    // dialog is cleared after dismissal so that generateQR creates a fresh
                    // ProgressDialog next time.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                        mLog.d(TAG, "time to dismiss generating qr dialog....");
                    }

                    showMusicFileFoundMessage();

                    displayDrmWarning();

                    startWifiDirect();

                    // The Mct singleton is given this activity only after the image and any
                    // dialogs have been handled, once per QR_GENERATED message.
                    Mct.getInstance().pushOutboundMessage(QRCodeGenerator.this);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds a dialog only in file-share mode with at least one music file. When music files are
     * fewer than the selected total, its continue button just dismisses; when every selected file
     * is music, its OK button exits the app. Example: 3 music files of 10 selected takes the first
     * branch, 10 of 10 the second. Any exception is logged and swallowed.
     */
    private void showMusicFileFoundMessage() {
        String title = null;
        String message = null;
        String positiveButtonText = null;
        DialogDetails dialogDetails;
        DialogInterface.OnClickListener positiveButtonListener = null;
        try {

            FileShareContent fileShareContent = FileShareContent.getInstance();
            if (fileShareContent != null && fileShareContent.isFileShareMode()) {
                if (fileShareContent.getMusicFilesCount() > 0) {
                    mLog.d(TAG, "Ignore Music Files : musicFilesCount=%d, Total Selected files =%d",
                            fileShareContent.getMusicFilesCount(), fileShareContent.getTotalFilesSelected());
                    // Some of the selected files are music files
                    if (fileShareContent.getMusicFilesCount() < fileShareContent.getTotalFilesSelected()) {

                        title = getResources().getString(R.string.mct_file_share_music_files_found_title);
                        message = getResources().getString(R.string.mct_file_share_few_music_files_found_body,
                                getString(R.string.application_label));
                        positiveButtonText = getResources().getString(R.string.mct_button_contuine);

                        positiveButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    isDisplayingMusicFilesDialog = false;
                                    dialog.dismiss();
                                }
                            }
                        };

                    }
                    // All files are music files
                    else if (fileShareContent.getMusicFilesCount() == fileShareContent.getTotalFilesSelected()) {
                        title = getResources().getString(R.string.mct_file_share_music_files_found_title);
                        message = getResources().getString(R.string.mct_file_share_music_files_found_body,
                                getString(R.string.application_label));
                        positiveButtonText = getResources().getString(R.string.ok);

                        positiveButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDisplayingMusicFilesDialog = false;
                                // Close the app
                                doExitApp();
                            }
                        };


                    }


                    // The dialog is built every time this point is reached, but shown only when no
                    // music dialog is already marked as showing. Nothing is shown without
                    // mDialogFactory.
                    dialogDetails = new DialogDetails(QRCodeGenerator.this, DialogDetails.MessageType.ERROR,
                            title, message, positiveButtonText, null);
                    dialogDetails.setIconRequired(false);
                    dialogDetails.setPositiveButtonListener(positiveButtonListener);
                    AlertDialog alert = null;
                    if (mDialogFactory != null) {
                        alert = mDialogFactory.createGenericAlertDialog(dialogDetails);

                        if (!isDisplayingMusicFilesDialog) {
                            alert.show();
                            isDisplayingMusicFilesDialog = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            mLog.d(TAG, "Exception in showMusicFileShareMessage() : QRCodeGenerator", e);
            e.printStackTrace();
        }
    }

    /**
     * Draws the source through a ColorMatrixColorFilter onto a new ARGB_8888 bitmap of the same
     * size, leaving the source untouched. If anything throws, the original bitmap is returned so
     * the caller still has an image to show.
     */
    private Bitmap createInvertedQRCode(Bitmap bitmap) {
        try {
            float[] inverintMatrix = { -1, 0, 0, 1, 1, 0, -1, 0, 1, 1, 0, 0, -1, 1, 1, 0, 0, 0, 1, 0 };

            ColorMatrix colorMatrix = new ColorMatrix(inverintMatrix);
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

            Bitmap invertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(invertedBitmap);
            Paint paint = new Paint();
            paint.setColorFilter(colorFilter);

            canvas.drawBitmap(bitmap, 0, 0, paint);
            return invertedBitmap;
        } catch (Exception e) {
            mLog.i(TAG, "Exception while inverting image : " + e.getMessage());
        }
        return bitmap;
    }

    @Override
    public void setIsWifiP2pEnabled(boolean enabled) {
        // A disabled Wi-Fi P2P state shows the connection warning; enabling it does nothing here.
        if (!enabled) {
            showWifiConnWarning();
        }
    }

    @Override
    public void groupAvailable(WifiP2pGroup group) {
        // A non-null group supplies the SSID and triggers generation. A null group clears the IP
        // text and shows the warning only when no code has been drawn yet and none is being
        // generated. If a generation is running, it waits for that attempt.
        if (group != null) {
            wifiDirectSsid = group.getNetworkName();
            generateQR();
        } else {
            mLog.i(TAG, "P2P-FLOW-SOURCE: Failed to get Group info ");
            if (qr == null) {
                if (isGeneratingQR) {
                    // got bad group info but now we're trying again.
                } else {
                    TextView ip = (TextView) findViewById(R.id.textView_ip);
                    ip.setText("");

                    showWifiConnWarning();
                }
            }
        }
    }

    /**
     * Does nothing unless the view exists and the show-network-details flag is on. With location
     * services off, it shows a red prompt whose text between "**" tokens becomes an underlined
     * link opening the location alert. Otherwise it names the state between "##" tokens: not
     * connected, hotspot, or the connected network. The hotspot case applies in AP mode or for an
     * SSID of "Device Hotspot", and it also hides the device message.
     */
    private void showWiFiNetworkName(TextView wifiDetails) {
        if (wifiDetails != null) {
            if (getResources().getBoolean(R.bool.mct_show_connected_wifi_network_details)) {
                String connectedSsid = getConnectedSSid();
                TextView wifiDetailsMessage = (TextView) findViewById(R.id.scansIssues_device_message);
                wifiDetails.setTextColor(getResources().getColor(R.color.default_font));
                wifiDetailsMessage.setText(R.string.mct_show_connected_devices_message);
                CharSequence wifiNetwrokChars = null;
                if (!ismctLocationEnabled(this)) {
                    wifiNetwrokChars = getResources().getString(R.string.mct_Qr_code_wifi);
                    wifiDetails.setTextColor(getResources().getColor(R.color.eat_red));
                    wifiDetails.setText(wifiNetwrokChars);
                    final int resColor = getResources().getColor(R.color.generic_hyper_link_color);
                    wifiDetailsMessage.setText(mSpanTokensHelper
                            .setSpanBetweenTokens(getString(R.string.mct_Qr_code_wifi_message), "**",
                                    new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            showLocationAlert();
                                        }

                                        @Override
                                        public void updateDrawState(TextPaint ds) {
                                            super.updateDrawState(ds);
                                            ds.setUnderlineText(true);
                                            ds.setColor(resColor);
                                        }

                                    }));
                    // LinkMovementMethod lets the ClickableSpan receive taps; the highlight color
                    // sets the background shown while the link is pressed.
                    wifiDetailsMessage.setHighlightColor(getResources().getColor(R.color.bg_solid_gray_navi));
                    wifiDetailsMessage.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    if (!mWifiStatusProvider.isWifiConnected()) {
                        wifiNetwrokChars = mSpanTokensHelper
                                .setSpanBetweenTokens(getString(R.string.mct_show_not_connected_wifi_network), "##");

                    } else if (mWifiStatusProvider.isAPModeEnabled() || "Device Hotspot".contentEquals(connectedSsid)) {
                        wifiNetwrokChars = mSpanTokensHelper.setSpanBetweenTokens(
                                String.format(getString(R.string.mct_show_hotspot_name),
                                        getTruncatedWiFiName(connectedSsid)), "##");
                        if (wifiDetailsMessage != null) {
                            wifiDetailsMessage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        wifiNetwrokChars = mSpanTokensHelper.setSpanBetweenTokens(
                                String.format(getString(R.string.mct_show_connected_wifi_network_name),
                                        getTruncatedWiFiName(connectedSsid)), "##");
                    }
                }
                wifiDetails.setText(wifiNetwrokChars);
                wifiDetails.setFocusableInTouchMode(true);
            }
        }
    }

    void displayDrmWarning() {

    }

    /**
     * Returns at once if a generation is running or if the Wi-Fi Direct helper says to wait for
     * its connection. Otherwise it marks generation as running, resolves the IP and prepares the
     * transfer service and data collection on the calling thread. It then shows the IP, port and a
     * progress dialog and builds the code on a new thread.
     */
    void generateQR() {
        mLog.i(TAG, "P2P-FLOW-SOURCE: generateQR(): isGeneratingQR=%b", isGeneratingQR);
        if (isGeneratingQR) {
            return;
        }
        if (isWifiDirectEnabled && automaticWifiDirect.waitForWifiDirectConnection()) {
            return;
        }

        isGeneratingQR = true;
        String ip_address = mWifiStatusProvider.getWifiConnectedIpAddress(getConnectedSSid());
        // A null or empty address for the connected SSID falls back to the general IP lookup.
        if (TextUtils.isEmpty(ip_address)) {
            ip_address = mMobileContentTransferUtils.getIPAddress();
        }
        mLog.i(TAG, "P2P-FLOW-SOURCE: ip_address1=%s, mServiceInterface=%s", ip_address, mServiceInterface);
        final int port;
        // Any failure in the port lookup or service setup clears the flag and still sends
        // QR_GENERATED, so the handler dismisses any progress dialog, and no thread is started.
        try {
            port = theLauncher.getServerPort();
            mServiceInterface.prepareTransfer("p2p", "", 0, getResources()
                    .getBoolean(R.bool.mct_enable_pin_md5));
            mServiceInterface.setClientInActivityTimeOut(TimeUnit.SECONDS.toMillis(getResources().getInteger(
                    R.integer.mct_server_timeout_seconds)));
            String opCo = getString(R.string.mct_data_collector_opco);
            mDataCollectionWrapper.getLocalCollection().setOpCo(opCo);
            mDataCollectionWrapper.getLocalCollection().setOrigin("source");
            // A fresh random UUID gives each generation its own session id in the local
            // collection, which is then sent to the service as JSON.
            mDataCollectionWrapper.getLocalCollection().setSessionId(UUID.randomUUID().toString());

            setSessionType(FileShareContent.getInstance().isFileShareMode());

            mServiceInterface.setDataCollection(mDataCollectionWrapper.getLocalCollection().asJson().toString());

        } catch (Exception ex) {
            mLog.e(TAG, "P2P-FLOW-SOURCE: Error on prepareTransfer()", ex);
            isGeneratingQR = false;
            handler.sendEmptyMessage(QR_GENERATED);
            return;
        }

        final String ipAddress = ip_address;
        TextView textView = (TextView) findViewById(R.id.textView_ip);
        textView.setText(ipAddress);

        TextView textViewPort = (TextView) findViewById(R.id.textView_port);
        textViewPort.setText(String.valueOf(port));

        // A new progress dialog is created only when none is showing, so repeated calls do not
        // stack dialogs.
        if ((dialog == null) || (!dialog.isShowing())) {
            mLog.d(TAG, "Generating QR Code Dialog.");
            dialog = new ProgressDialog(QRCodeGenerator.this);
            dialog.setMessage(getString(R.string.mct_qr_generating_code));
            dialog.setIndeterminate(true);
            dialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A 16-character value is drawn from the alphabet with SecureRandom, each
                    // character picked by nextInt over the alphabet's length.
                    int rand_key_length = 16;

                    String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%<>?;:^&*()+=";
                    int num_letters = alphabet.length();
                    SecureRandom randGen = new SecureRandom();
                    StringBuilder rand_password_key = new StringBuilder(rand_key_length);
                    for (int i = 0; i < rand_key_length; i++) {
                        rand_password_key.append(alphabet.charAt(randGen.nextInt(num_letters)));
                    }
                    // The encryption key, version and connected SSID are gathered on the worker
                    // thread; the SSID may be replaced by the Wi-Fi Direct group's below.
                    String key = theLauncher.getEncryptionKey();

                    String md5Digest = "";

                    String version = new Version(getAppVersion()).toString();

                    String ssid = getConnectedSSid();

                    QRCode.Os os = isRimDevice() ? QRCode.Os.blackberry : QRCode.Os.android;

                    // With Wi-Fi Direct on, a code is built only when recreateGroup returns false;
                    // an existing group supplies the passphrase in place of md5Digest, the SSID
                    // and the WIFI_DIRECT method. When recreateGroup returns true nothing is drawn
                    // here, but the outbound values below are still stored and QR_GENERATED is
                    // still sent.
                    if (isWifiDirectEnabled) {
                        if (!automaticWifiDirect.recreateGroup()) {
                            if (automaticWifiDirect.getThisGroup() != null) {
                                md5Digest = automaticWifiDirect.getPassphrase();
                                ssid = automaticWifiDirect.getSSID();
                                mTransferMethod = AutomaticWifiDirect.TransferMethods.WIFI_DIRECT;
                            }

                            QRCode code = new QRCode(os, ipAddress, port, ssid, md5Digest, key, version);
                            // The service receives the key as read back from the QRCode object,
                            // not the raw launcher value.
                            mServiceInterface.setEncryptionKey(code.getEncryptionKey());

                            mLog.i(TAG, "P2P-FLOW-SOURCE: Starting server at %s:%d", ipAddress, port);
                            generateQRCode(code.toString(), Constants.QR_SIZE, Constants.QR_SIZE, mTransferMethod);
                        } else {
                            // wait for the group to be recreated
                        }
                    } else {
                        mLog.i(TAG, "P2P-FLOW-SOURCE: no upfront wifi direct, create regular QR");
                        QRCode code = new QRCode(os, ipAddress, port, ssid, md5Digest, key, version);
                        mServiceInterface.setEncryptionKey(code.getEncryptionKey());

                        generateQRCode(code.toString(), Constants.QR_SIZE, Constants.QR_SIZE, mTransferMethod);
                    }

                    // Assume passed QR Code to device .. Data will be available for collection on Panel device.

                    Mct.getInstance().setCurrentEncryptionKey(key);
                    // These values are stored on the Mct singleton after every pass that does not
                    // throw, including when no code was drawn; ssid holds the group SSID when one
                    // replaced it.
                    Mct.getInstance().setOutboundIPaddr(ipAddress);
                    Mct.getInstance().setOutboundPort(port);
                    Mct.getInstance().setOutboundSSID(ssid);
                    Mct.getInstance().setTransferPaused(false);

                    Mct.getInstance().setOutboundSessionID(DataCollectorHandler.getAppSessionID());
                    Mct.getInstance().setOutboundAppState(true);
                    Mct.getInstance().setOutboundAppTransferType("source");

                } catch (RemoteException e1) {
                    // On an exception the thread clears isGeneratingQR and sends QR_GENERATED
                    // before returning, so the progress dialog is dismissed.
                    e1.printStackTrace();
                    isGeneratingQR = false;
                    handler.sendEmptyMessage(QR_GENERATED);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    isGeneratingQR = false;
                    handler.sendEmptyMessage(QR_GENERATED);
                    return;
                }

                // Cleared before the message is sent, so generateQR calls made once the image is
                // shown are no longer turned away.
                isGeneratingQR = false;
                boolean sent = handler.sendEmptyMessage(QR_GENERATED);
                mLog.d(TAG, "isGeneratingQR=%b, QR_GENERATED sent=%b", isGeneratingQR, sent);
            }
        }).start();
    }

    /**
     * Runs on the generator thread. It parses s back into a QRCode to read its SSID and renders s
     * to a w-by-h bitmap stored in qr. On success, the method passed in becomes mTransferMethod
     * and setTransferMethod is called. On a null bitmap with an empty SSID, it retries through
     * generateQR only when Wi-Fi Direct is on and a group exists; otherwise it waits or logs.
     */
    private void generateQRCode(String s, int w, int h, AutomaticWifiDirect.TransferMethods method) {

        // The encoded string is logged only in the dev-debug flavor.
        if(isDevDebugFlavor()) {
            mLog.d(TAG, "Source QR CODE : %s",s);
        }

        QRCode code = new QRCode(s);
        qr = QRGenerator.generate(s, w, h);
        if (qr != null) {
            mTransferMethod = method;
            setTransferMethod();
        }
        if (qr == null) {
            if (TextUtils.isEmpty(code.getSsid())) {
                if (isWifiDirectEnabled) {
                    if (automaticWifiDirect.getThisGroup() == null) {
                        // wait for the group to be recreated
                    } else {
                        generateQR();
                    }
                } else {
                    mLog.d(TAG, "no wifi direct and QR code has no SSID");
                }
            }
        }
    }

    /**
     * Called only when the action-bar button is off, so the link is made visible. Its whole text
     * is underlined, and a click shows the same next-steps dialog as rightActionBarButtonClicked.
     */
    private void setupMoreInfoOption() {
        final MCTCustomTextView moreInfoButton = (MCTCustomTextView) findViewById(R.id.textView_moreinfo);
        moreInfoButton.setVisibility(isShowMoreInfoInActionBar ? View.GONE : View.VISIBLE);

        SpannableString ss = new SpannableString(getResources().getString(R.string.mct_more_info));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);

        moreInfoButton.setText(ss);
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String integrated = getString(R.string.mct_integrated_application_label);
                showMctError(getString(R.string.mct_qr_code_next_steps_title),
                        getString(R.string.mct_qr_code_next_steps_message_source, integrated, integrated));
            }
        });
    }

    /**
     * Synchronized, so the flag is read and written under the activity's monitor, the same one
     * showWifiConnWarning holds.
     */
    private synchronized boolean isDisplayingNetworkError() {
        return displayingNetworkError;
    }

    private synchronized void setDisplayingNetworkError(boolean displaying) {
        displayingNetworkError = displaying;
    }

    /**
     * Skipped when Wi-Fi Direct is on but reports no error. Otherwise, unless a network error is
     * already marked as displayed, it shows a short toast and broadcasts pairing-failed.
     */
    protected synchronized void showWifiConnWarning() {
        if (isWifiDirectEnabled && !AutomaticWifiDirect.checkWifiDirectError()) {
            return;
        }
        if (!isDisplayingNetworkError()) {
            Toast.makeText(this, R.string.mct_error_lost_network_connection_message_source, Toast.LENGTH_SHORT).show();
            MctUpdateBroadcast.broadcastUpdate(this.getApplicationContext(),
                    MctUpdateBroadcast.MCT_EVENT_ID_PAIRING_FAILED, null, null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_START_WIFI_OPTIONS) {
            if ((resultCode == Activity.RESULT_OK)||(resultCode == Activity.RESULT_CANCELED)) {
                startActivity(MctWiFiOptionsActivity.class);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Every result, for any request code, clears the displayed-network-error flag afterwards.
        setDisplayingNetworkError(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isListening() {
        return mIsListening;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisconnected() {
        // A Wi-Fi Direct error shows the warning; any other disconnect shows the no-Wi-Fi state.
        // The network name line is refreshed in both cases.
        mLog.d(TAG, "onDisconnected(): isWifiDirectEnabled=%b", isWifiDirectEnabled);

        if (isWifiDirectEnabled && AutomaticWifiDirect.checkWifiDirectError()) {
            showWifiConnWarning();
        } else {
            showNoWiFiConnection();
        }
        TextView wifiDetails = (TextView) findViewById(R.id.scansIssues);
        showWiFiNetworkName(wifiDetails);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnected(int networkType) {
        mLog.i(TAG, "P2P-FLOW-SOURCE: onConnected(activeNetworkType)=%d", networkType);
        // Any network type other than -1 starts a new generation, which returns early while one is
        // running; the network name line is refreshed regardless.
        if (networkType != -1) {
            generateQR();
        }
        TextView wifiDetails = (TextView) findViewById(R.id.scansIssues);
        showWiFiNetworkName(wifiDetails);
    }

    @Override
    protected void onServiceConnected() {
        generateQR();
    }

    @Override
    protected Object getTag() {
        return TAG;
    }

    public boolean isQRCodeSame(String qrCodeExpected) {
        // A copy of the stored qr bitmap is decoded for the comparison.
        String qrCodeActual = decodeQRCode(qr == null ? null : qr.copy(qr.getConfig(), false));
        // Returns false when no bitmap exists yet, when decoding finds no code, or when the
        // decoded text differs from the expected string.
        if (qrCodeActual != null) {
            mLog.d(TAG, "P2P-FLOW-SOURCE: QR code decoded");
            return qrCodeActual.equals(qrCodeExpected);
        }
        return false;
    }

    public String decodeQRCode(Bitmap bitmap) {
        String contents = null;
        if (bitmap == null) {
            return contents;
        }
        // Example: a 400 by 400 bitmap fills a 160,000-int ARGB array, read row by row with a
        // stride equal to the width, before ZXing binarizes it.
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Decoding recycles the passed bitmap, so isQRCodeSame passes a copy of the qr field
        // and the shown bitmap stays usable.
        bitmap.recycle();
        bitmap = null;
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // MultiFormatReader tries its supported formats and the Result's text is returned; if
            // no code is found, the error is logged and null is returned.
            Result result = reader.decode(bBitmap);
            contents = result.toString();
        } catch (NotFoundException e) {
            mLog.e(TAG, "P2P-FLOW-SOURCE: Error in decode QRcode to String.", e);
        }
        return contents;
    }

    protected void startWifiDirect() {
    }

    /**
     * The receiver dismisses the progress dialog only when inventory extraction reports exactly
     * 100 percent; it is registered through MCTBroadcastManager.
     */
    private void setupBackwardCompatibilityScanningReceiver() {
        IntentFilter compatibilityScanningFilter = new IntentFilter(
                "com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING");

        if (mBackwardsBroadcastReceiver == null) {
            mBackwardsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int percent = mMobileContentTransfer.getInventoryExtractionProgress();
                    if (percent == 100) {
                        dismissProgressDialog();
                    }
                }
            };

            MCTBroadcastManager mgr = MCTBroadcastManager.getInstance(this);
            mgr.registerReceiver(mBackwardsBroadcastReceiver, compatibilityScanningFilter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters through the same manager used for registration and clears the field, so a
        // later setup call would register a new receiver.
        if (mBackwardsBroadcastReceiver != null) {
            MCTBroadcastManager.getInstance(this).unregisterReceiver(mBackwardsBroadcastReceiver);
            mBackwardsBroadcastReceiver = null;
        }
        super.onDestroy();
    }
}
