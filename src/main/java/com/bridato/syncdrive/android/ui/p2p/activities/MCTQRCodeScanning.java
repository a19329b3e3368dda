/*
 * Runs the target side of device pairing: it scans a QR code shown by the source device, parses it
 * into mQRCode and decides how to reach the source before content is downloaded. The flow is as
 * follows. onCreate picks a layout and may request the camera permission. onResume builds the
 * scanner and starts a scan timeout. The scanner callback feeds handleQRDataText, then
 * continueContentRetrieving, then isQrCodeSame. A matching SSID goes straight to the speed check
 * and downloadServerContent. Any other case gets a background reachability test whose outcome
 * either downloads, auto-connects, opens the Wi-Fi options screen or shows an error. When an OTG
 * feature flag is set, a second tab offers pairing over a USB cable, driven by deviceAdded,
 * deviceRemoved and updateOTGStatus.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.model.util.AsyncTaskWrapper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;
import com.bridato.syncdrive.android.ui.util.MCTCustomTextView;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.controls.QRSurfaceView;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import java.io.EOFException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Acts as the click listener for the more-options and Wi-Fi-options buttons, which onClick tells
 * apart by view id.
 */
public class MCTQRCodeScanning extends MctContentRetrievingAbstractActivity implements View.OnClickListener {

    static final String TAG = "MCTQRCodeScanning";

    /**
     * Scan timeout timer, created anew by each startTimer call and cancelled by killTimer on
     * pause, on leaving through either options button, once a code is accepted and when the
     * timeout itself fires.
     */
    private Timer mTimer = null;

    /**
     * Request code for the WarningResultActivity started by handleContentRetrievingError;
     * onActivityResult restarts the timeout and the camera preview for it whether the result is OK
     * or cancelled.
     */
    private static final int REQUEST_CODE_RETRY = 202;

    /**
     * Results arriving with this request code clear mDisplayingNetworkError in onActivityResult.
     */
    private static final int REQUEST_CODE_NETWORK_ERROR = 203;

    /**
     * Read and written only through the synchronized accessors isDisplayingNetworkError and
     * setDisplayingNetworkError.
     */
    private boolean mDisplayingNetworkError;

    /**
     * Written by the background runnable in isQrCodeSame and read by its follow-up runnable.
     * isOnSameNetwork also ORs it in, so a successful HTTP probe counts as being on the source's
     * network even when the SSIDs differ.
     */
    private boolean bReachable;

    /**
     * Stays null until the camera permission is granted and setupQRSurfaceScanner runs.
     * setupQRSurfaceScanner treats a non-null value as proof that first-time setup is done.
     */
    private QRSurfaceView mQRSurfaceScanner;

    /**
     * Fallback countdown used when the Wi-Fi link is judged too slow. On expiry it gives up
     * waiting for a peer connection and downloads over the original Wi-Fi address instead.
     */
    protected Timer mWifidirectTimer = null;

    /**
     * Captured together with mOriginalMainText in onCreate, after the scanner setup succeeds.
     * setupInfoButton rebuilds its text from the original, so repeated calls do not stack info
     * icons.
     */
    private TextView mMainTextView = null;

    private CharSequence mOriginalMainText = null;

    /**
     * Set just before auto-connecting to the source's access point. onDisconnected consumes it
     * once, so the disconnect caused by leaving the current network is not reported as a network
     * error.
     */
    private boolean mAutoConnecting = false;

    /**
     * Reset to empty in onCreate and later filled from the source info's Wi-Fi P2P connection id
     * once that info carries a compatibility version.
     */
    private String p2p_id = null;

    /**
     * Stamped at the start of continueContentRetrieving. Each download path divides the elapsed
     * milliseconds by 1000 to record whole seconds: 12,345 ms since the stamp is recorded as 12.
     */
    private long devicePairingStartTime = 0L;

    /**
     * Read from a boolean resource. When true, more info is an action bar button handled by
     * rightActionBarButtonClicked. When false, it is an underlined in-layout link set up by
     * setupMoreInfoOption and setupOTGMoreInfoOption.
     */
    private boolean isShowMoreInfoInActionBar = true;

    /**
     * True while a USB cable device is known. It is set in onCreate and onResume when OTG mode is
     * active and by deviceAdded, cleared by deviceRemoved, and updateOTGStatus renders it.
     */
    private boolean otg_cable_detected = false;

    /**
     * Raw text of the last scanned code. It is kept so setupQRSurfaceScanner can replay it when
     * called again. It is cleared on a parse failure, on a scan error and when the connection
     * issue dialog is confirmed, so a bad code is not retried.
     */
    private String mCode;

    private final int REQUEST_CAMERA_PERMISSION = 12;

    /**
     * True while the camera permission request is outstanding. onResume only finishes the activity
     * for a missing permission when this is false, so the screen stays open until the user has
     * answered.
     */
    private boolean mCameraPermissionPending = false;

    /**
     * Filled by the generated member-injection adapter. initializeTabView asks it whether the
     * Wi-Fi hotspot is on when choosing the starting tab.
     */
    @Inject
    protected WifiHotSpotManager mHotSpotManager;

    /**
     * Only assigned by initializeTabView, which runs for the tabbed layout. In the Wi-Fi-only
     * layout it stays null, which rightActionBarButtonClicked guards against.
     */
    public TabHost tabHost;
    /*
     * (non-Javadoc)
     * @see
     * com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset first so the flag reflects only the OTG state seen during this creation.
        otg_cable_detected = false;

        if (isOTGModeActive()) {
            otg_cable_detected = true;
        }

        // Paired with doOTGUnSubscribe in onDestroy.
        doOTGSubscribe();

        cleanupSharedPreferences();

        isShowMoreInfoInActionBar = getResources().
                getBoolean(R.bool.is_show_moreinfo_button_in_actionbar);

         // The tabbed layout is used when either OTG flag is set, and only that layout holds the
         // tab host. initializeTabView must therefore follow this setContentView and must not run
         // for the Wi-Fi-only layout.
         if (getResources().getBoolean(R.bool.otg_feature_enable) || getResources()
                  .getBoolean(R.bool.ios_otg_feature_enable)) {
             setContentView(R.layout.content_transfer_qr_scan);
             initializeTabView();
        }else {
            setContentView(R.layout.content_transfer_qr_scan_wifi_only);
        }
        // Must come after setContentView because it looks up the debug input field and button,
        // which both layouts are expected to contain since the lookups are not null-checked.
        qrbyPass();
        setActionBarTitle(R.string.mct_title_qr_scan);

        if (isShowMoreInfoInActionBar) {
            showActionBarButton(R.drawable.moreinfo, false, true);
        } else {
            hideBackNavigationButton();
            setupMoreInfoOption();
        }

        TextView textView = (TextView) findViewById(R.id.textView);
        String textViewString = getString(R.string.mct_client_qr_scan_message,
                getString(R.string.application_label));
        textView.setText(textViewString);
        textView.setContentDescription(textViewString);

        // Only the request is made here; the answer arrives in onRequestPermissionsResult, which
        // clears mCameraPermissionPending and sets up the scanner if the permission was granted.
        if (!mPermissionManager.checkSelfPermission(this, Manifest.permission.CAMERA)) {
            mCameraPermissionPending = true;
            mPermissionManager.requestPermission(this, new PermissionRequest.Builder(
                    REQUEST_CAMERA_PERMISSION).addPermissions(Manifest.permission.CAMERA).build());
        }

        // Without the camera permission, creation stops here. The button listeners, the network
        // name text, mMainTextView, the scan-issue message, the recorded previous SSID, the
        // battery check and the Wi-Fi switch are all skipped for this instance.
        if (!setupQRSurfaceScanner()) {
            return;
        }

        findViewById(R.id.more_options).setOnClickListener(this);

        findViewById(R.id.wifi_options).setOnClickListener(this);

        // At this point the device message view doubles as the network name target, so the hotspot
        // branch in showWiFiNetworkName hides the same view it has just filled.
        showWiFiNetworkName((TextView) findViewById(R.id.scansIssues_device_message));

        mMainTextView = (TextView) findViewById(R.id.textView);
        mOriginalMainText = mMainTextView.getText();

        TextView sourceSelectionLink = (TextView) findViewById(R.id.sourceSelectionLink);
        if (sourceSelectionLink != null) {
            sourceSelectionLink.setVisibility(View.INVISIBLE);
        }

        // The resource integers are compared against View.VISIBLE. The scan-issue message is
        // therefore handled only when both option buttons are configured as hidden, and then it is
        // hidden again if the cloud-fallback-only flag is set.
        if (!((getResources().getInteger(R.integer.mct_wifi_options_button_visibility) == View.VISIBLE)
                || (getResources().getInteger(R.integer.mct_more_options_button_visibility) == View.VISIBLE))) {
            TextView networkMessage = (TextView) findViewById(R.id.scansIssues_message);
            if (getResources().getBoolean(R.bool.mct_cloud_fallback_only)) {
                networkMessage.setVisibility(View.GONE);
            } else {
                if (isRimDevice()) {
                    networkMessage.setText(getResources().getString(R.string.mct_andr_on_bb_scan_issues));
                }
                networkMessage.setVisibility(View.VISIBLE);
            }
        }
        // Records the network the device is on before any switching, so it can be returned to
        // later.
        WifiDirectUtils.setPrevSSID(getConnectedSSid());
        p2p_id = "";

        showErrorIfBatteryLow();

        if (getResources().getBoolean(R.bool.mct_is_switch_wifi_network_enabled)) {
            switchWiFi45();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doOTGUnSubscribe();
    }

    /**
     * @return the p2p_id
     */
    public String getP2PId() {
        return p2p_id;
    }

    /**
     * @param p2p_id
     */
    public void setP2PId(String p2p_id) {
        this.p2p_id = p2p_id;
    }

    /**
     * Reads from the last parsed code, so a successful scan must have happened first.
     */
    public String getWifiSourceIp() {
        return mQRCode.getIp();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Both buttons cancel the scan timeout before leaving, so the timeout error cannot fire
        // while another screen is in front.
        if (v.getId() == R.id.more_options) {
            killTimer();
            startActivity(ClientIpAndPortEntryActivity.class);
        } else if (v.getId() == R.id.wifi_options) {
            killTimer();
            startActivity(MctWiFiOptionsActivity.class);
        }
    }

    /**
     * Sets up the QR scanner on the first call; on later calls retries handling of the last scanned code.
     *
     * @return false if the camera permission is not granted
     */
    private boolean setupQRSurfaceScanner() {
        // Checked on every call, not just the first, because onResume and the OK dialog listener
        // call this again and rely on false to skip starting the timer.
        if (!mPermissionManager.checkSelfPermission(this, Manifest.permission.CAMERA)) {
            mLog.i(TAG, "Camera permissions are not granted.");
            return false;
        }

        if (mQRSurfaceScanner == null) {
            mLog.i(TAG, "P2P-FLOW-TARGET: setupScanner(): first setup");
            mQRSurfaceScanner = (QRSurfaceView) findViewById(R.id.qrscanner);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Unless a large surface is required, the preview becomes a square of half the screen
            // height, capped at the screen width. With 2340 by 1080 pixels, half the height is
            // 1170, which exceeds 1080, so the square is 1080.
            if (!getResources().getBoolean(R.bool.mct_is_camera_surface_large_required)) {

                int screenHeight = metrics.heightPixels;
                // square surface: half the screen height, at most the screen width
                int cameraSize = screenHeight / 2;
                if (cameraSize > metrics.widthPixels) {
                    cameraSize = metrics.widthPixels;
                }
                RelativeLayout.LayoutParams screenMetrics = new RelativeLayout.LayoutParams(cameraSize, cameraSize);
                mQRSurfaceScanner.setLayoutParams(screenMetrics);
            }
            // The callback stores the raw text before handing it on, so the replay branch below
            // can resend it after the activity resumes.
            mQRSurfaceScanner.setCallback(new QRSurfaceView.Callback() {

                @Override
                public void result(String text) {
                    mCode = text;
                    handleQRDataText(text);

                }
            });
        } else if (mCode != null) {
            // On later calls, a code that was scanned but not cleared is processed again, for
            // example after returning from the Wi-Fi options screen.
            mLog.i(TAG, "P2P-FLOW-TARGET: setupScanner(): retry handleQRDataText(%s)", mCode);
            handleQRDataText(mCode);
        }
        return true;
    }

    private void handleQRDataText(String text) {
        // Scans are ignored while the OTG cable tab is selected.
        if (!isOTGCableTab()) {
            try {
                mCode = text;
                mLog.i(TAG, "P2P-FLOW-TARGET: QRCode Text: " + mCode);
                // If parsing throws, the error is only logged, the code is cleared and
                // continueContentRetrieving does not run.
                mQRCode = new QRCode(mCode);
                // Haptic feedback is given only after the text parsed as a valid code.
                performHapticFeedback();
            } catch (Exception e) {
                mLog.i(TAG, "P2P-FLOW-TARGET: ERROR in QRCode recognition: " + e.toString());
                mCode = null;
                return;
            }

            // Runs only on a successful parse, and outside the try, so its failures are never
            // mistaken for an unreadable code.
            continueContentRetrieving();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Defaults to QR pairing on every resume and switches to OTG only when either OTG mode is
        // active.
        setPairingType("qr");

        if (OTGManager.getInstance().isOTGModeActive() || OTGManager.getInstance().isIosOTGModeActive()) {
            setPairingType("otg");
            mWifiStatusProvider.isWifiConnected();
            otg_cable_detected = true;
        }

        // If the camera permission is still missing and no request is pending, the activity
        // finishes instead of showing a dead preview.
        if (setupQRSurfaceScanner()) {
            // The timeout is re-armed on every resume, matching the killTimer call in onPause.
            startTimer();
        } else if (!mCameraPermissionPending) {
            mLog.w(TAG, "Still can't setup QRCode scanner!!. Finish()");
            finish();
        }

        // A USB device stored on the application object switches the OTG manager into OTG mode.
        // Only non-iOS devices are probed as attached. Any exception during this setup exits the
        // application.
        UsbDevice device = SyncDriveApplication.otgDevice;
        if (device != null) {
            try {
                OTGManager mOTGManager = OTGManager.getInstance(getBaseContext(), mLog, null);
                mOTGManager.setOTGMode(device);
                // added device attach to discover attached android, IOS or PTP device
                boolean isIOSDevice = OTGManager.isiOSDevice(device);
                if (isIOSDevice) {
                    mLog.d(TAG, "Found iOS Device(1): (MCTSDK-OTG-QRCODE)");
                } else {
                    mLog.d(TAG, "Found Device(1): (MCTSDK-OTG-QRCODE)");
                    mOTGManager.deviceProbedAttached(device);
                }
            } catch (Exception e) {
                SyncDrive.exit(getApplicationContext());
            }
        }
        showNoWiFiConnection();

        checkForFileShare();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Broadcasts the abort after the default back handling has run.
        MctUpdateBroadcast.
                broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_PAIRING_ABORTED, null, null, "User clicked back");
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the timeout so it cannot fire while the screen is not visible.
        killTimer();
    }

    protected boolean findSource(String serverIp, int port) {
        HttpURLConnection urlConnection = null;
        boolean bAlive = false;
        try {
            // check to see if target is on the same network as mobile client
            mLog.i(TAG, "P2P-FLOW-TARGET: findSource(): 'pinging' %s:%d", serverIp,
                    port);
            URL serverUrl = new URL("http://" + serverIp + ":" + port);
            urlConnection = (HttpURLConnection)serverUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(3000); // 3 seconds
            urlConnection.connect();
            // Set as soon as the socket connects, so a refused or timed-out connection leaves it
            // false and skips the response check.
            bAlive = true;
        } catch (Exception e) {
            mLog.e(TAG, "Error, findSource(): probably timeout...", e);
        }

        if (bAlive) {
            try {
                // Any status code counts as reachable; only the ability to read one matters, so a
                // 404 still yields true.
                int iRespCode = urlConnection.getResponseCode();
                mLog.i(TAG, "P2P-FLOW-TARGET: findSource(): response=%d", iRespCode);
            } catch (EOFException e) {
                mLog.i(TAG, "P2P-FLOW-TARGET: findSource(): problem reading response...", e);
            } catch (Exception e) {
                mLog.i(TAG, "P2P-FLOW-TARGET: Error, findSource(): ", e);
                mLog.i(TAG, "P2P-FLOW-TARGET: e.getMessage()=%s", e.getMessage());
                bAlive = false;
            }
        }

        // Released whether or not the probe succeeded, provided a connection object was created.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        return bAlive;
    }

    /**
     * verify if both devices are on the same network
     */
    private boolean isQrCodeSame(final QRCode qrCode) {

        String sourceSsid = qrCode.getSsid();
        final String localSsid = getConnectedSSid();
        sourceIpAddress = qrCode.getIp();

        boolean result = false;
        // An empty SSID in the code leaves result false, which forces the reachability test.
        if (!TextUtils.isEmpty(sourceSsid)) {
            result = sourceSsid.equalsIgnoreCase(localSsid);
            mLog.i(TAG, "P2P-FLOW-TARGET: Compared sourceSSID=%s and localSSID=%s; result=%b",
                    sourceSsid, localSsid, result);
            // If both are on different networks then
            // perform reachability test too
        }

        // If not on the same SSID then
        // Connect to the peer source network if available.
        if (!result) {
            // The first runnable performs the blocking probe and the second acts on bReachable,
            // the only value passed between them.
            AsyncTaskWrapper wrapper = new AsyncTaskWrapper(mLog, this, new Runnable() {

                @Override
                public void run() {
                    // Perform reachability test
                    bReachable = findSource(qrCode.getIp(), qrCode.getPort());
                }
            }, new Runnable() {

                @Override
                public void run() {
                    mLog.i(TAG, "P2P-FLOW-TARGET: findSource() returned bReachable=%b", bReachable);
                    if (!bReachable) {
                        // check if application should auto connect to other WIFI
                        WifiDirectUtils.setPrevSSID(localSsid);
                        mLog.d(TAG, "mct_autoconnect_enabled=%b, mct_enabled_wifi_options_screen=%b",
                                bAutoConnectEnabled,
                                getResources().getBoolean(R.bool.mct_enabled_wifi_options_screen));
                        // Connecting to the source network is attempted only when auto-connect is
                        // enabled or the Wi-Fi options screen is allowed; otherwise the connection
                        // issue dialog is shown.
                        if (bAutoConnectEnabled
                                || getResources().getBoolean(R.bool.mct_enabled_wifi_options_screen)) {
                            // check if there is router on scanned list, if not - scan for networks
                            AccessPoint toAddress = getAccessPointForSSID(qrCode.getSsid());

                            // A configured network is returned by getAccessPointForSSID only if it
                            // is open or has a WEP key, so finding one means it can be joined
                            // without asking.
                            boolean bAutoConnect = (toAddress != null);

                            if (null == toAddress) {
                                toAddress = getAPfromScanned(qrCode.getSsid());
                                // Checking if we are dealing with open wifi. Use case:
                                // When 'deny connections without security' option is off and we are being asked to
                                // establish connection to a open wifi. In that case we won't be able to find a configured AP.
                                // We would have to find if the wifi network is open in our scanned list.
                                // If open then automatically connect. If secure, let the user choose to connect.
                                bAutoConnect = (toAddress != null) && toAddress.getSecurity() == 0;
                                mLog.i(TAG, "bAutoConnect=%b sec=%d, secSt=%s", bAutoConnect, (toAddress != null ? toAddress.getSecurity(): -1), (toAddress != null ? toAddress.getSecurityString() : "unknown"));
                            }

                            // The first branch covers both the device type reported by isRimDevice
                            // and the case where no matching network is known or visible; only the
                            // latter can lead to the options screen or a connection error.
                            if (isRimDevice() || (toAddress == null)) {
                                mLog.i(TAG, "P2P-FLOW-TARGET: No Access Point for SSID=%s", qrCode.getSsid());

                                // configured networks not found
                                dismissProgressDialog();

                                if (isRimDevice()){
                                    showNoWiFiConnection(R.string.
                                                    mct_andr_on_bb_different_wifi_title_body,
                                            R.string.mct_andr_on_bb_different_wifi_issues_body,
                                            qrCode.getSsid());
                                    performHapticFeedback();
                                } else {
                                    // If any connectivity exists, including hotspot mode, the user
                                    // is sent to the Wi-Fi options screen. With no connectivity at
                                    // all, a connection error naming the source SSID is shown
                                    // instead.
                                    if (((isWifiNetworkConnected())
                                            || (mWifiStatusProvider.isAnyNetworkAvailable()))
                                            || (mWifiStatusProvider.isAPModeEnabled())) {
                                        startActivity(MctWiFiOptionsActivity.class);
                                    } else {
                                        showConnectionToSSIDError(qrCode.getSsid());
                                        performHapticFeedback();
                                    }
                                }
                            } else {
                                if ((bAutoConnect) || (mRoutersList
                                        .isInWhiteList(toAddress.getSSID()))) {
                                    // Device has been already found in preferred SSID and don't
                                    // need any password
                                    showProgressDialog(R.string.wifi_notification_connecting);
                                    // mAutoConnecting is set before connecting so that the
                                    // disconnect from the current network is absorbed by
                                    // onDisconnected rather than shown as an error.
                                    setConnectionState(ConnectionState.CONNECTING);
                                    mAutoConnecting = true;
                                    mAutoConnectionHandler.setAutoConnectionConfig(toAddress);
                                    if (mRoutersList.isInWhiteList(toAddress.getSSID())) {
                                        setAutoConnectionHandlerMobileData(mAutoConnectionHandler,
                                                false, true);
                                    }
                                    mAutoConnectionHandler.connectToAccessPoint(toAddress);
                                } else {
                                    mLog.i(TAG,
                                            "P2P-FLOW-TARGET: Access Point for SSID=%s exist and security=%s",
                                            toAddress.getSSID(), toAddress.getSecurityString());
                                    // No direct connect for source network
                                    // display the option menu for passcode entry.
                                    dismissProgressDialog();
                                    // A secured network that cannot be joined automatically opens
                                    // the Wi-Fi setup fragment. The extras carry the access
                                    // point's SSID, security as text and number, network id and
                                    // signal level, so the user can enter the passcode there.
                                    final Intent intent = new Intent(getApplicationContext(),
                                            MctWiFiOptionsActivity.class);
                                    intent.putExtra("FRAGMENT_ID",
                                            "mct_wifi_setup");
                                    intent.putExtra("AP_SSID",
                                            toAddress.getSSID());
                                    intent.putExtra("AP_SECURITY",
                                            toAddress.getSecurityString());
                                    intent.putExtra("AP_SECURITY_INT",
                                            toAddress.getSecurityInt());
                                    intent.putExtra("AP_NETWORK_ID",
                                            toAddress.getNetworkId());
                                    intent.putExtra("AP_SIGNAL",
                                            toAddress.getLevel());
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // Neither auto-connect nor the options screen is available. The
                            // dialog's OK listener from getOkClickListener restarts scanning.
                            dismissProgressDialog();
                            showConnectionIssueDialog(getOkClickListener());
                        }
                    } else {
                        // The source answered over HTTP, so the download starts at once with the
                        // code's address, port, key and OS. Neither the Wi-Fi speed check nor the
                        // pairing time recording in continueContentRetrieving applies on this
                        // path.
                        mLog.e(TAG,
                                "P2P-FLOW-TARGET: NO-WIFIDIRECT: DSC : Other side is already reachable!");
                        appendSpecialLog("DSC : Other side is already reachable!");
                        downloadServerContent(mQRCode.getIp(),
                                mQRCode.getPort(),
                                mQRCode.getEncryptionKey(), mQRCode.convertOs(mQRCode.getOs()));
                    }
                }
            });
            wrapper.start();
        }
        return result;
    }

    /**
     * OK listener that returns the screen to scanning: restart the preview, forget the failed
     * code, reset the pairing type and re-arm the timeout.
     */
    private DialogInterface.OnClickListener getOkClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mQRSurfaceScanner != null) {
                    mQRSurfaceScanner.restartPreview();
                }

                // Cleared before setupQRSurfaceScanner, since its replay branch would otherwise
                // feed the same failed code straight back in.
                mCode = null;
                setPairingType("qr");

                if (setupQRSurfaceScanner()) {
                    startTimer();
                }
            }
        };
    }

    /**
     * Displaying Connected Wifi Name
     *
     * @param textView
     */
    private void showWiFiNetworkName(final TextView textView) {
        // Callers pass views found by id, and some layouts may lack them.
        if (textView == null) {
            return;
        }
        // Two presentations exist. With the more-info icon, only the given view is updated.
        // Without it, the device message view is also reused for text or a location link.
        if (getResources().getBoolean(R.bool.mct_is_more_info_icon_required)) {
            if (getResources().getBoolean(R.bool.mct_show_connected_wifi_network_details)) {
                final String ssid = getConnectedSSid();
                CharSequence textToDisplay = "";
                // When Wi-Fi is not connected, the default string is used without a network name.
                // The ## tokens in the string mark the part to be drawn in bold.
                if (!mWifiStatusProvider.isWifiConnected()) {
                    textToDisplay = mSpanTokensHelper.setSpanBetweenTokens(
                            getString(R.string.mct_show_connected_wifi_network_name_target_default),
                            "##", new StyleSpan(Typeface.BOLD));
                } else if (!mWifiStatusProvider.isAPModeEnabled() && !"Device Hotspot".contentEquals(ssid)) {
                    textToDisplay = mSpanTokensHelper
                            .setSpanBetweenTokens(
                                    String.format(
                                            getString(
                                                    R.string.mct_show_connected_wifi_network_name_target_default),
                                            getTruncatedWiFiName(ssid)),
                                    "##",
                                    new StyleSpan(Typeface.BOLD));
                } else {
                    textToDisplay = mSpanTokensHelper.setSpanBetweenTokens(
                            String.format(getString(R.string.mct_show_hotspot_name),
                                    getTruncatedWiFiName(ssid)),
                            "##", new StyleSpan(Typeface.BOLD));
                    final TextView deviceMessageView = (TextView) findViewById(
                            R.id.scansIssues_device_message);
                    if(deviceMessageView != null) {
                        deviceMessageView.setVisibility(View.INVISIBLE);
                    }
                }
                textView.setText(textToDisplay);
            }
        } else {
            // Display the name of the connected wifi network on top of the page.

            if (getResources().getBoolean(R.bool.mct_show_connected_wifi_network_details)) {
                // This branch assumes the device message view exists, since it is used without a
                // null check.
                final TextView deviceMessage = (TextView) findViewById(R.id.scansIssues_device_message);
                deviceMessage.setText(R.string.mct_show_connected_devices_message);

                textView.setTextColor(getResources().getColor(R.color.default_font));
                deviceMessage.setTextColor(getResources().getColor(R.color.default_font_disabled));

                final String ssid = getConnectedSSid();
                CharSequence textToDisplay;
                // if location is not enabled then ssid will be unknown
                if (!ismctLocationEnabled(this)) {

                    // Updating the QR text view to suggest user to enable the location
                    textToDisplay = getResources().getString(R.string.mct_Qr_code_wifi);
                    textView.setText(textToDisplay);
                    textView.setTextColor(getResources().getColor(R.color.eat_red));

                    final int linkColor = getResources().getColor(R.color.generic_hyper_link_color);
                    // Updating the hyper link view
                    deviceMessage.setText(mSpanTokensHelper.setSpanBetweenTokens(
                            getString(R.string.mct_Qr_code_wifi_message),
                            "**", new ClickableSpan() {

                                @Override
                                public void onClick(View widget) {
                                    // Invalidate the current
                                    // view to make sure we
                                    // wouldn't see the pressed
                                    // link after Activity A is
                                    // restored
                                    widget.invalidate();
                                    showLocationAlert();
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setUnderlineText(true);
                                    ds.setColor(linkColor);
                                }
                            }));
                    deviceMessage.setHighlightColor(getResources().getColor(R.color.bg_solid_gray_navi));

                    // Required if we would like to handle the link stuff
                    // ourselves rather than using
                    // android:autolink/setAutoLinkMask/Linkify
                    deviceMessage
                            .setMovementMethod(LinkMovementMethod.getInstance());

                } else if (mWifiStatusProvider.isWifiConnected()) {
                    // Android reports the SSID as "<unknown ssid>" when it cannot be read, which
                    // is treated the same as no network.
                    if (TextUtils.isEmpty(ssid) || ssid.equalsIgnoreCase("<unknown ssid>")) {
                        textToDisplay = mSpanTokensHelper.setSpanBetweenTokens(
                                getString(R.string.mct_show_not_connected_wifi_network),
                                "##", new StyleSpan(Typeface.BOLD));
                    } else if (!mWifiStatusProvider.isAPModeEnabled() && !"Device Hotspot".contentEquals(ssid)) {
                        textToDisplay = mSpanTokensHelper
                                .setSpanBetweenTokens(
                                        String.format(
                                                getString(
                                                        R.string.mct_show_connected_wifi_network_name_target),
                                                getTruncatedWiFiName(ssid)),
                                        "##",
                                        new StyleSpan(Typeface.NORMAL));
                        deviceMessage.setVisibility(View.VISIBLE);
                    } else {
                        textToDisplay = mSpanTokensHelper.setSpanBetweenTokens(
                                String.format(getString(R.string.mct_show_hotspot_name),
                                        getTruncatedWiFiName(ssid)),
                                "##", new StyleSpan(Typeface.BOLD));
                        deviceMessage.setVisibility(View.INVISIBLE);
                    }
                } else {
                    textToDisplay = mSpanTokensHelper
                            .setSpanBetweenTokens(
                                    getString(R.string.mct_show_not_connected_wifi_network),
                                    "##",
                                    new StyleSpan(Typeface.BOLD));
                }

                textView.setText(textToDisplay);
                // Lets the network name take focus in touch mode.
                textView.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Compares the link speed, in Mbps, against a threshold that must be strictly exceeded. With
     * thresholds of 50 for 2.4 GHz and 100 for 5 GHz, a 72 Mbps link at 5180 MHz fails, since 72
     * is not above 100. The same link at 2437 MHz passes, since 72 is above 50. A speed equal to
     * the threshold fails.
     */
    public boolean isWIFISpeedOk(WifiInfo wifiInfo, int speed24Threshold, int speed50Threhold) {
        int speed24 = speed24Threshold;
        int speed50 = speed50Threhold;
        int wifi_link_speed = wifiInfo.getLinkSpeed();
        mLog.i(TAG, "P2P-FLOW-TARGET: isWIFISpeedOk: link_speed=" + wifi_link_speed);
        mLog.i(TAG, "P2P-FLOW-TARGET: isWIFISpeedOk: speed_threshold_24=" + speed24);
        mLog.i(TAG, "P2P-FLOW-TARGET: isWIFISpeedOk: speed_threshold_50=" + speed50);

        // On a 5 GHz link the 5 GHz threshold applies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A failed reflective lookup yields -1, which is below 5000 and keeps the 2.4 GHz
            // threshold.
            int iFreq = getFrequency(wifiInfo);
            mLog.i(TAG, "P2P-FLOW-TARGET: isWIFISpeedOk: frequency=" + iFreq);
            if (iFreq >= 5000) {
                speed24 = speed50;
            }
            appendSpecialLog("WiFi Info: SSID=" + wifiInfo.getSSID() + " link speed=" + wifi_link_speed + " frequency=" + iFreq);
        } else {
            appendSpecialLog("WiFi Info: SSID=" + wifiInfo.getSSID() + " link speed=" + wifi_link_speed);
        }

        if (wifi_link_speed > speed24) {
            mLog.i(TAG, "P2P-FLOW-TARGET: isWIFISpeedOk: SPEED IS FAST ENOUGH");
            return true;
        } else {
            mLog.i(TAG, "P2P-FLOW-TARGET: isWIFISpeedOk: SPEED IS NOT FAST ENOUGH");
            return false;
        }
    }

    /**
     * @return the link frequency read by reflection, or -1 if unavailable
     */
    private int getFrequency(WifiInfo wifiInfo) {
        // Calls getFrequency by reflection, so any failure to find or invoke it is swallowed and
        // reported as -1.
        try {
            Method m = wifiInfo.getClass().getMethod("getFrequency");
            return (Integer) m.invoke(wifiInfo);
        } catch (Exception anfe) {
        }
        return -1;
    }

    @Override
    protected void continueContentRetrieving() {
        try {
            // Inventory extraction is stopped before pairing proceeds.
            Mct.getInstance().stopInventoryExtraction();
            devicePairingStartTime = System.currentTimeMillis();
            // Stops the timeout and the preview through onContentRetrieving and shows the
            // connecting dialog, posted with runOnUiThread so it runs on the main thread whichever
            // thread called this method.
            Runnable rn = new Runnable() {

                @Override
                public void run() {
                    onContentRetrieving();

                    showProgressDialog(R.string.wifi_notification_connecting);

                    mLog.i(TAG,
                            "P2P-FLOW-TARGET: GOT A FRAME FROM QR: kill timer/stop preview; mCode=%s",
                            mCode);
                }
            };
            runOnUiThread(rn);

            // On false, isQrCodeSame has already started the reachability test, whose completion
            // runnable continues the flow, so nothing else is done here.
            if (!isQrCodeSame(mQRCode)) {
                mLog.i(TAG,
                        "P2P-FLOW-TARGET: ...looks like the code is not the same... wait for resolution...");
                // wait for other side - if QR codes do match, we will try to test connection
                // if it fails, it means that we are on the wrong wifi so inform the user and proceed
            } else {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            {
                                // Source info is fetched only if none exists yet or it has no
                                // connection list. The P2P id and remote version are taken only
                                // when the fetched info has a non-empty compatibility version.
                                if ((mSourceInfo == null)
                                        || (mSourceInfo.getConnectionList() == null)) {
                                    downloadSourceInfo(mQRCode.getIp(),
                                            mQRCode.getPort(),
                                            mQRCode.getEncryptionKey(),
                                            mQRCode.getVersion(), mQRCode.
                                                    convertOs(mQRCode.getOs()));
                                }

                                if ((mSourceInfo != null) && (mSourceInfo.getCompatibilityVersion()
                                        .length() > 0)) {
                                    setP2PId(mSourceInfo.getConnectionWifiP2PId());
                                    if (mServiceInterface != null) {
                                        mServiceInterface
                                                .setRemoteVersionAndOs(mSourceInfo
                                                        .getCompatibilityVersion(),
                                                        mQRCode.convertOs(mQRCode.getOs()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            mLog.e(TAG, "ERROR continueContentRetrieving()", e);
                            e.printStackTrace();
                        }
                        // NO-WIFI-DIRECT : check whether wifi direct is enabled.
                        //                if true(Enabled) then search for the Peer connection
                        //                else proceed using original wifi connection.
                        if (getResources()
                                .getBoolean(R.bool.wifi_direct_feature_afterpairing_enable)) {

                            // WIFIDIRECT: check whether WiFi Speed is OK or Not with respect to Target
                            WifiManager wifiManager = (WifiManager) getSystemService(
                                    Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            // The whitelist threshold replaces the 2.4 GHz threshold only when it
                            // is above zero. For example, a default of 20 and a whitelist value of
                            // 5 on a whitelisted SSID gives 5, while a whitelist value of 0 keeps
                            // 20.
                            int speed24Threshold = getResources()
                                    .getInteger(R.integer
                                            .wifi_direct_feature_afterpairing_24g_speed_threshold_mbps);
                            //NO-WIFIDIRECT: check for white listed SSID and the speed
                            if (isOnWhitelistedWifiNetwork(wifiInfo.getSSID())) {
                                int whitelisted24GSpeed = getResources().
                                        getInteger(R.integer.
                                                wifi_direct_feature_afterpairing_whitelisted_24g_speed_threshold_mbps);
                                if (whitelisted24GSpeed > 0) {
                                    mLog.d(TAG, "P2P-FLOW-TARGET: WiFi %s is whitelisted "
                                                    + "and 24_threshold %d is specified.",
                                            wifiInfo.getSSID(), whitelisted24GSpeed);
                                    speed24Threshold = whitelisted24GSpeed;
                                }
                            }
                            int speed50Threshold = getResources()
                                    .getInteger(R.integer
                                            .wifi_direct_feature_afterpairing_50g_speed_threshold_mbps);

                            // Passing the speed test means the existing Wi-Fi is used as is, with
                            // the pairing time recorded before the download starts.
                            if (isWIFISpeedOk(wifiInfo, speed24Threshold, speed50Threshold)) {
                                // WiFi Speed is OK so go ahead with Pairing using Existing Wifi
                                mLog.e(TAG,
                                        "P2P-FLOW-TARGET: NO-WIFIDIRECT: DSC : Wifi Speed is OK "
                                                + "so Using Original Wifi IP "
                                                + mQRCode.getIp());
                                appendSpecialLog(
                                        "DSC : Wifi Speed is OK so Using Original Wifi IP "
                                                + mQRCode.getIp());
                                // time to negotiate successfull pairing inside current wifi connection
                                mDataCollectionWrapper.getLocalCollection()
                                        .getFunctionalDuration().setDevicePairingTime(
                                        (int)((System.currentTimeMillis() - devicePairingStartTime) / 1000));

                                downloadServerContent(mQRCode.getIp(),
                                        mQRCode.getPort(),
                                        mQRCode.getEncryptionKey(),
                                        mQRCode.convertOs(mQRCode.getOs()));
                            } else {
                                // A slow link switches the dialog to an analysing message and
                                // starts the peer search, optionally bounded by the fallback timer
                                // below.
                                mLog.e(TAG,
                                        "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Speed is slow so look for WiFi Direct peer");
                                dismissProgressDialog();
                                // WiFi Speed is not Ok so Search for Peer Connection
                                showProgressDialog(getResources()
                                        .getString(R.string.mct_target_analizing_connection));
                                searchForPeerConnection();

                                // Start the timer here
                                //if it's taking too long, fallback to data connection
                                int maxAllowedConnectTimeSeconds = getResources().
                                        getInteger(R.integer.
                                                wifi_direct_feature_afterpairing_max_allowed_connect_time_seconds);
                                // A limit of zero or less waits without a bound. Otherwise any
                                // earlier fallback timer is cancelled first, and a new one fires
                                // after the limit, for example 30 seconds as 30,000 ms.
                                if (maxAllowedConnectTimeSeconds > 0) {
                                    mLog.i(TAG,
                                            "P2P-FLOW-TARGET: WIFIDIRECT: Starting connection limit countdown timer delay " + maxAllowedConnectTimeSeconds + " seconds");
                                    if (mWifidirectTimer != null) {
                                        mWifidirectTimer.cancel();
                                        mWifidirectTimer = null;
                                    }
                                    // Thread name built from getTag, which gives
                                    // Timer_MCT_QRCodeTarget.
                                    mWifidirectTimer = new Timer("Timer_" + getTag().toString());
                                    mWifidirectTimer
                                            .schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    // The expiry work is posted to the main thread,
                                                    // where it discards the timer, records the pairing
                                                    // time and downloads over the original Wi-Fi
                                                    // address.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mWifidirectTimer.cancel();
                                                            mWifidirectTimer = null;
                                                            mLog.e(TAG,
                                                                    "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : It's taking too long to connect "
                                                                            + "so Fallback to using Original Wifi IP " + mQRCode.getIp());
                                                            appendSpecialLog("DSC : It's taking too long to connect "
                                                                    + "so Fallback to using Original Wifi IP " + mQRCode.getIp());
                                                            mDataCollectionWrapper.getLocalCollection()
                                                                    .getFunctionalDuration().setDevicePairingTime(
                                                                    (int)((System.currentTimeMillis() - devicePairingStartTime) / 1000));

                                                            downloadServerContent(mQRCode.getIp(),
                                                                    mQRCode.getPort(),
                                                                    mQRCode.getEncryptionKey(),
                                                                    mQRCode.convertOs(mQRCode.getOs()));
                                                        }
                                                    });
                                                }
                                            }, TimeUnit.SECONDS.toMillis(maxAllowedConnectTimeSeconds));
                                }
                            }
                        } else {
                            // Wifi Speed Not needed to check so go ahead with Pairing using Existing Wifi
                            mLog.e(TAG,
                                    "P2P-FLOW-TARGET: NO-WIFIDIRECT: DSC : Feature is off "
                                            + "so Using Original Wifi IP "
                                            + mQRCode.getIp());
                            // With the speed check feature off, the existing Wi-Fi is always used
                            // and the pairing time is recorded just before the download.
                            appendSpecialLog("DSC : Feature is off so Using Original Wifi IP "
                                    + mQRCode.getIp());
                            //  here is additional time to negotiate successfull pairing inside current wifi connection
                            mDataCollectionWrapper.getLocalCollection()
                                    .getFunctionalDuration().setDevicePairingTime(
                                    (int)((System.currentTimeMillis() - devicePairingStartTime) / 1000));

                            downloadServerContent(mQRCode.getIp(),
                                    mQRCode.getPort(),
                                    mQRCode.getEncryptionKey(),
                                    mQRCode.convertOs(mQRCode.getOs()));
                        }
                    }
                };
                runOnUiThread(runnable);
            }
        } catch (Exception e) {
            mLog.e(TAG, "P2P-FLOW-TARGET: ERROR continueContentRetrieving(): ", e);
        }
        dismissProgressDialog();
    }

    public void searchForPeerConnection() {
    }

    public boolean getFailedToConnectWifiDirect() {
        return false;
    }

    @Override
    protected String getServerSsid() {
        // Returns an empty string until a code has been parsed.
        if (mQRCode == null) {
            return "";
        }
        return mQRCode.getSsid();
    }

    private void startTimer() {
        // The delay comes from a resource in seconds. Zero or less disables the timeout; 60
        // schedules it at 60,000 ms. Any pending timer is cancelled first, so at most one is live.
        int delay = getResources().getInteger(R.integer.mct_qr_fail_timeout_seconds);
        if (delay > 0) {
            mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: Starting qr scan countdown timer with delay %d", delay);
            killTimer();
            mTimer = new Timer("Timer_" + getTag().toString());
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Expiry runs on the main thread: it cancels the timer and reports the timeout
                    // through handleContentRetrievingError.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mLog.i("MCTQRCodeScanning", "P2P-FLOW-TARGET: qr scan timed out");
                            killTimer();
                            handleContentRetrievingError(getString(R.string.mct_qr_scan_time_out));
                        }
                    });
                }
            }, TimeUnit.SECONDS.toMillis(delay));
        }
    }

    @Override
    protected void handleContentRetrievingError(String errorDescription) {
        MctUpdateBroadcast.broadcastUpdate(getApplicationContext(),
                MctUpdateBroadcast.MCT_EVENT_ID_PAIRING_FAILED, null, null, "QR Scan Issue");
        mCode = null;
        mLog.d(TAG, errorDescription);
        Toast.makeText(this, errorDescription, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(getApplicationContext(), WarningResultActivity.class);
        intent.putExtra("TITLE_FULL", getString(R.string.mct_qr_scan_failure_title));
        intent.putExtra("BODY_FULL", getString(R.string.mct_qr_scan_failure_body));
        intent.putExtra("BUTTON", R.string.mct_qr_scan_failure_button);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_RETRY);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RETRY:
                // OK and cancel both restart scanning, so the user returns to an active preview
                // however the warning screen is left.
                if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED)) {
                    // Restart scanning
                    startTimer();
                    mQRSurfaceScanner.restartPreview();
                }
                break;

            case REQUEST_CODE_NETWORK_ERROR:
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    setDisplayingNetworkError(false);
                }
                break;
            default:
                // Request codes not handled here go to the parent activity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * java.util.Timer cannot schedule again once cancelled, which is why startTimer builds a fresh
     * Timer each time instead of reusing this one.
     */
    private void killTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void setupInfoButton() {
        // Two spaces are appended and the icon replaces the second. Original text "Scan", of
        // length 4, becomes "Scan  ", with the image span covering index 5 to 6. The icon is a
        // square the size of one text line.
        SpannableString text = new SpannableString(mOriginalMainText + "  ");
        Drawable infoIcon = getResources().getDrawable(R.drawable.ic_info);
        infoIcon.setBounds(0, 0, mMainTextView.getLineHeight(), mMainTextView.getLineHeight());
        // place the info icon in the second of the two appended spaces
        text.setSpan(new ImageSpan(infoIcon), mOriginalMainText.length() + 1, mOriginalMainText.length() + 2, 0);
        mMainTextView.setText(text);
        // A tap on the single link target shows the next-steps message with the application label
        // filled into both placeholders.
        mMainTextView.setMovementMethod(new SingleLinkClickMovementMethod() {
            @Override
            protected void onClick() {
                final String application_name = MCTQRCodeScanning.this.getString(R.string.application_label);
                MCTQRCodeScanning.this.showMctError(MCTQRCodeScanning.this.getString(R.string.mct_qr_code_next_steps_title),
                        MCTQRCodeScanning.this.getString(R.string.mct_qr_code_next_steps_message_target,
                                application_name, application_name));
            }
        });
    }

    private void setupMoreInfoOption() {
        MCTCustomTextView textView = (MCTCustomTextView) findViewById(R.id.textView_moreinfo);
        // The link is shown only when more info is not offered in the action bar.
        textView.setVisibility(isShowMoreInfoInActionBar ? View.GONE : View.VISIBLE);
        final SpannableString text = new SpannableString(getResources().getString(R.string.mct_more_info));
        // Underlines the whole text so it reads as a link.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String application_name = getString(R.string.mct_integrated_application_label);
                showMctError(getString(R.string.mct_qr_code_next_steps_title),
                        getString(R.string.mct_qr_code_next_steps_message_target, application_name, application_name));
            }
        });
    }

    @Override
    public void onDisconnected() {
        // A disconnect expected from an auto-connect is absorbed once without an error. Any other
        // disconnect shows the network error.
        if (mAutoConnecting) {
            mAutoConnecting = false;
        } else {
            displayNetworkError();
        }

        showNoWiFiConnection();
        // Both network callbacks refresh the name into the scan-issue message view, not the device
        // message view used in onCreate.
        showWiFiNetworkName((TextView) findViewById(R.id.scansIssues_message));
    }

    @Override public void onConnected(int identifier) {
        showWiFiNetworkName((TextView) findViewById(R.id.scansIssues_message));
    }

    private synchronized boolean isDisplayingNetworkError() {
        return mDisplayingNetworkError;
    }

    private synchronized void setDisplayingNetworkError(final boolean displayingNetworkError) {
        this.mDisplayingNetworkError = displayingNetworkError;
    }

    @Override
    protected AccessPoint getAccessPointForSSID(String SSID) {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();

        // networks may be null if wifi is not enabled
        AccessPoint toReturn = null;
        if (networks != null) {
            boolean bShowWifiConErr = getResources()
                    .getBoolean(R.bool.mct_enable_wifi_conn_error_text);
            for (WifiConfiguration config : networks) {
                AccessPoint ap = new AccessPoint(getApplicationContext(), mLog,
                        mPreferencesEndPoint.getSharedPreferences(),
                        bShowWifiConErr, config);
                if (ap.getSSID().equalsIgnoreCase(SSID)) {
                    int secure = ap.getSecurity();
                    mLog.d(TAG, "found configured AccessPoint for %s: security=%d", SSID, secure);
                    // only the first matching network is considered
                    if (secure == 0 || config.wepKeys[0] != null) {
                        toReturn = ap;
                    }
                    break;
                }
            }
        }

        return toReturn;
    }

    /**
     * @param ssid
     * @return AccessPoint if found in cache
     */
    private AccessPoint getAPfromScanned(String ssid) {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        ScanResult foundResult = null;
        try {
            List<ScanResult> scannedList = wifiManager.getScanResults();
            if (scannedList != null && scannedList.size() > 0) {
                for (ScanResult result : scannedList) {
                    if (ssid.equalsIgnoreCase(result.SSID)) {
                        foundResult = result;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccessPoint toReturn = null;
        if (foundResult != null) {
            toReturn = new AccessPoint(getApplicationContext(), mLog,
                    null,
                    getResources().getBoolean(R.bool.mct_enable_wifi_conn_error_text), foundResult);
            mLog.d(TAG, "getAPfromScanned(%s) is found!", ssid);
        }
        return toReturn;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public boolean createWifiNetwork(final Context context, final QRCode qrCode) {

        if (qrCode == null) {
            return false;
        }
        // The previous SSID is recorded only if none is stored yet, so an earlier recorded network
        // is not overwritten.
        if (WifiDirectUtils.getPrevSSID() == null) {
            WifiDirectUtils.setPrevSSID(getConnectedSSid());
        }
        mLog.i(TAG, qrCode.toString());
        mLog.i(TAG, "P2P-FLOW-TARGET: Adding new network...");
        new AddWifiAsyncTask(context, qrCode).execute();

        return true;
    }

    /**
     * Inner, not static, so onPostExecute can call the activity's continueContentRetrieving and
     * check isDestroyed.
     */
    public class AddWifiAsyncTask extends AsyncTask<Void, Void, String> {

        private WifiManager wifiManager;

        private QRCode code;

        public AddWifiAsyncTask(final Context context, final QRCode qrCode) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            code = qrCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLog.i(TAG, "P2P-FLOW-TARGET: Adding new network...");
        }

        @Override
        protected String doInBackground(final Void... params) {
            final String ssid = code.getSsid();
            final String pass =
                    code.getOneTimePass();

            final WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects quoted strings, so an SSID value such as Home is stored as
            // "Home" with its quotes, as is the passcode. An empty passcode leaves the pre-shared
            // key unset.
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            if (!TextUtils.isEmpty(pass)) {
                wifiConfig.preSharedKey = String.format("\"%s\"", pass);
            }

            wifiManager.setWifiEnabled(true);
            // Waits up to 20 passes of 250 ms, about 5 seconds, for Wi-Fi to turn on.
            // Interruptions are ignored and the loop continues.
            for (int i = 0; i < 20 && !wifiManager.isWifiEnabled(); i++) {
                try {
                    int wifiState = wifiManager.getWifiState();
                    Thread.sleep(250);
                    mLog.i(TAG, "P2P-FLOW-TARGET: Wifi state:" + wifiState + " Turning on WiFi pass " + (i + 1));
                } catch (InterruptedException e) {
                    // nothing
                }
            }

            // remove old wifi networks
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            String nwConfigSsid;
            if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
                for (WifiConfiguration nwconfig : configuredNetworks) {
                    nwConfigSsid = nwconfig.SSID;
                    // The quoted form is compared, so only saved entries for exactly this SSID are
                    // removed before the new one is added.
                    if (nwConfigSsid != null && nwConfigSsid.equals(wifiConfig.SSID)) {
                        wifiManager.removeNetwork(nwconfig.networkId);
                        mLog.i(TAG, "P2P-FLOW-TARGET: Removed " + nwconfig.SSID);
                    }
                }
            }

            // add new one
            int netid = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();

            // addNetwork returns -1 on failure. Only a valid id is enabled, and true asks Android
            // to disable the other networks so this one is chosen.
            if (netid != -1) {
                // set true to disable all other wifi(wifi connection is created through this device)
                wifiManager.enableNetwork(netid, true);
            }
            wifiManager.reconnect();

            // wait until the connection is up and running
            int iCounter = 0;
            // Waits up to 20 passes of 250 ms for the connection to report a network id. Returning
            // after that even without a connection lets the next step decide.
            while (iCounter < 20 && wifiManager.getConnectionInfo().getNetworkId() == -1) {
                iCounter++;
                try {
                    Thread.sleep(250);
                    mLog.i(TAG, "P2P-FLOW-TARGET: Waiting for WiFi Connectivity pass " + iCounter);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // isDestroyed exists from API 17 on; below that the flow always continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!MCTQRCodeScanning.this.isDestroyed()) {
                    continueContentRetrieving();
                }
            } else {
                continueContentRetrieving();
            }
        }
    }

    @Override
    protected void onContentRetrieving() {
        killTimer();
        mQRSurfaceScanner.stopPreview();
    }

    @Override
    protected boolean isOnSameNetwork() {
        boolean isOnSameWiFi = false;
        if (mQRCode.getSsid().length() > 0) {
            final String connectedSSid = getConnectedSSid();
            isOnSameWiFi = mQRCode.getSsid().equalsIgnoreCase(connectedSSid);
        }
        // Or isOnSameWiFi can be true if the
        // test ping to the SourceIp works
        isOnSameWiFi |= this.bReachable;
        return isOnSameWiFi;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The permission manager sees the result first. The camera case then clears the pending
        // flag and builds the scanner only if the permission was granted.
        mPermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                mCameraPermissionPending = false;
                if (mPermissionManager.checkSelfPermission(this, Manifest.permission.CAMERA)) {
                    setupQRSurfaceScanner();
                }
            }
        }
    }

    /**
     * Builds two tabs tagged with their own labels, Wi-Fi and OTG cable. The change listener marks
     * the OTG tab by comparing the tag against that label, ignoring case. The starting tab is
     * whatever tag currentTab holds when setCurrentTabByTag runs at the end.
     */
    public void initializeTabView(){
    		String strTab1 = getResources().getString(R.string.mct_wifi_connection);
    		String strTab2 = getResources().getString(R.string.mct_otg_cable);

			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setup();

			//To create and add a tab to the mTabHost
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(strTab1);     //strTab1 -- tabspec tag
			tabSpec.setContent(R.id.tab1);  //tab1 -- FrameLayout container id declared in xml file
			tabSpec.setIndicator(strTab1);
			tabHost.addTab(tabSpec);

			tabSpec = tabHost.newTabSpec(strTab2);
			tabSpec.setContent(R.id.tab2);
			tabSpec.setIndicator(strTab2);
			tabHost.addTab(tabSpec);

			tabHost.setOnTabChangedListener(new MctTabChangeListener(tabHost) {
       	      @Override
       	      public void onTabChanged(String tabId,int transferType) {
       	     if(tabId.equalsIgnoreCase(getResources().getString(R.string.mct_otg_cable))){
        	    	  	MCTQRCodeScanning.this.setOTGCableTab(true);
        	    }else{
        	    	MCTQRCodeScanning.this.setOTGCableTab(false);
        	    }
                    MCTQRCodeScanning.this.setCurrentTab(tabId);
       	    	 mLog.d(TAG, "onTabChanged: getCurrentTab() "+MCTQRCodeScanning.this.getCurrentTab()+" isOTGCableTab = "+MCTQRCodeScanning.this.isOTGCableTab());
       	      }
              });

			mLog.d(TAG, "onCreate: getCurrentTab() "+getCurrentTab()+" isOTGCableTab = "+isOTGCableTab());
			setupOTGMoreInfoOption();
			// The defaults are the Wi-Fi tab and not the OTG tab, before the rules below may
			// change them.
			currentTab = strTab1;
			setOTGCableTab(false);

            // Active OTG mode opens the cable tab. With mobile data connected, the Wi-Fi tab is
            // chosen only if the hotspot is on, otherwise the cable tab. Otherwise the Wi-Fi tab
            // is chosen.
            if (OTGManager.getInstance().isOTGModeActive()) {
                setCurrentTab(strTab2);
            } else if (mWifiStatusProvider.isMobileDataConnected()) {
                if (mHotSpotManager.isWifiApEnabled()) {
                    setCurrentTab(strTab1);
                } else {
                    setCurrentTab(strTab2);
                }
            }else {
                setCurrentTab(strTab1);
            }

            // A stored USB device with the OTG feature enabled forces the cable tab regardless of
            // the choice above.
            if (bOTGFeatureEnabled) {
                if (SyncDriveApplication.otgDevice != null) {
                    currentTab = strTab2;
                    setOTGCableTab(true);
               }
            }

            tabHost.setCurrentTabByTag(currentTab);
		}

    //This method will give provision to give QRCode as input and verify its working or not.
        public void qrbyPass(){

            final EditText customQrCode = (EditText) findViewById(R.id.myCustomQrCode);
            Button customQrCodeButton = (Button) findViewById(R.id.myCustomQrCodeButton);

            // Only in the development debug flavor does the entered text go through
            // handleQRDataText, exactly like a scanned code. Other flavors hide both views.
            if (isDevDebugFlavor()) {
                customQrCode.setVisibility(View.VISIBLE);
                customQrCodeButton.setVisibility(View.VISIBLE);

                customQrCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mLog.d(TAG, "onClick: " + customQrCode.getText());
                        handleQRDataText(customQrCode.getText().toString());
                    }
                });

            }else{
                customQrCode.setVisibility(View.GONE);
                customQrCodeButton.setVisibility(View.GONE);
            }
        }
	private void setupOTGMoreInfoOption() {
        MCTCustomTextView textView = (MCTCustomTextView) findViewById(R.id.otgCableMoreinfo);
        final SpannableString text = new SpannableString(getResources().getString(R.string.mct_more_info));
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        textView.setText(text);
        // Shown only when more info is not offered in the action bar.
        textView.setVisibility(isShowMoreInfoInActionBar ? View.GONE : View.VISIBLE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String application_name = getString(R.string.mct_integrated_application_label);
                showTabbedAlertDialog();
            }
        });
    	// Renders the current cable state as soon as the OTG tab is built.
    	updateOTGStatus();

    }
	@Override
	protected void rightActionBarButtonClicked(View v) {
        // Tab index 0 is the Wi-Fi tab, and it is also assumed when there is no tab host in the
        // Wi-Fi-only layout. It shows the next-steps message, while index 1 shows the tabbed
        // dialog about source devices.
        if(isShowMoreInfoInActionBar) {

            //show information according to tab selected.
            int activeTab = 0;
            if (tabHost != null) {
                activeTab = tabHost.getCurrentTab();
            }

            if (activeTab == 0) {
                final String application_name = getString(R.string.mct_integrated_application_label);
                showMctError(getString(R.string.mct_qr_code_next_steps_title),
                        getString(R.string.mct_qr_code_next_steps_message_target, application_name, application_name));
            } else if (activeTab == 1) {
                showTabbedAlertDialog();
            }
        }
    }

	@Override
	public void swipeDirection(int transferType){
		mLog.d(TAG, "swipeDirection: direction = "+transferType);
	        if (getResources().getBoolean(R.bool.otg_feature_enable) || getResources()
                      .getBoolean(R.bool.ios_otg_feature_enable)) {
	             // With two tabs, a right swipe (transferType 2) on tab 1 moves to tab 0 and does
	             // nothing on tab 0. Any other value on tab 0 moves to tab 1 and does nothing on
	             // the last tab.
	             int activeTab = tabHost.getCurrentTab();
	             // 2 is a right swipe
	             if(transferType == 2){
	            	
	            	if(activeTab != 0){
	            		tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
	            	}
	            }else{
	            	
	            	if(tabHost.getCurrentTab() != tabHost.getTabWidget().getTabCount()-1){
	            		tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);}
	            }
	        } 
	}

	/* Tab Dialog */
	private void showTabbedAlertDialog() {
        // Inflates a separate tab host for the dialog; the local variable shadows the activity's
        // tabHost field, which is left untouched.
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.moreinfo_tab_dialog, null);

        TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
        tabHost.setup();

        setNewTab(this, tabHost, getResources().getString(R.string.mct_android_source), R.id.tab1);
        setNewTab(this, tabHost, getResources().getString(R.string.mct_iphone_source), R.id.tab2);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.mctAppCompatAlertDialogStyle);

        alertDialogBuilder.setView(view);

        alertDialogBuilder.setTitle(getString(R.string.mct_otg_old_device));

        // Not cancelable, so only the OK button closes the dialog.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int id) {
                dialog.dismiss();

            }
        });

        alertDialogBuilder.show();
    }

    private void setNewTab(Context context, TabHost tabhost, String tag, int contentID) {
        // The tag doubles as the tab label.
        TabHost.TabSpec tabSpec = tabhost.newTabSpec(tag);
        tabSpec.setIndicator(tag);
        tabSpec.setContent(contentID);
        tabhost.addTab(tabSpec);
    }

	@Override
	public void deviceAdded(UsbDevice device, MtpDevice mtpDevice) {
		mLog.d(getTag().toString(), "ActivityTracer : MCTQRCodeScanning OTG:  deviceAdded");
		// Both cable callbacks update the flag, redraw the OTG tab and give haptic feedback.
		otg_cable_detected = true;
		updateOTGStatus();
		performHapticFeedback();
	}

	@Override
	public void deviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
		mLog.d(getTag().toString(), "ActivityTracer : MCTQRCodeScanning OTG deviceRemoved");
		otg_cable_detected = false;
		updateOTGStatus();
		performHapticFeedback();
	}


	public void updateOTGStatus() {
		MCTCustomTextView msgToUser = (MCTCustomTextView) findViewById(R.id.connectToOTGCable);
		ImageView connectionType = (ImageView) findViewById(R.id.otgConnection);
		Button btnContinue = (Button) findViewById(R.id.otgButtonContinue);
		// With a cable present, the connected image and message are shown along with a continue
		// button. Its listener is set again on each refresh.
		if (true == otg_cable_detected) {
			connectionType.setImageResource(R.drawable.grphc_otgdevices_connected);
			msgToUser.setText(getResources().getString(
					R.string.mct_client_otg_cable_detected));
			msgToUser.setContentDescription(getResources().getString(
					R.string.mct_client_otg_cable_detected));
			btnContinue.setVisibility(View.VISIBLE);
			btnContinue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Continuing over the cable marks the pairing as OTG, records the current
					// SSID, broadcasts the target event and opens inventory selection.
					setPairingType("otg");
                    WifiDirectUtils.setPrevSSID(getConnectedSSid());
					MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TARGET, null, null, null);
					startActivity(ClientDynamicInventorySelectionActivity.class);
				}
			});
		} else {
			msgToUser.setText(getResources().getString(
					R.string.mct_client_connect_to_otg_cable));
			msgToUser.setContentDescription(getResources().getString(
					R.string.mct_client_connect_to_otg_cable));
			connectionType.setImageResource(R.drawable.grphc_otgdevices);
			// Without a cable, the continue button is removed from the layout.
			btnContinue.setVisibility(View.GONE);
		}

	}

	@Override
	protected Object getTag() {
		return "MCT_QRCodeTarget";
	}

	@Override
	public void sourceModeStarted() {
	}

	@Override
	public void sourceModeStopped() {
	}
}
