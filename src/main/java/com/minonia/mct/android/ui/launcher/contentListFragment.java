/*
 * Shows the content categories a user can pick for transfer, keeps the list in step with a shared
 * client inventory, and tells the host whether the transfer button may be enabled. Inventory
 * updates arrive through ClientInventoryDataSet callbacks and go to updateAdapterDataSet. That
 * method orders items by a resource list, keeps the user's earlier check choices and then calls
 * calculateSpace. calculateSpace sums the size, count and estimated time of checked items, and
 * setEstText shows those totals, checks free space in the public Downloads directory and updates
 * the button state. When the host reports the transfer button, the selection is broadcast as a
 * full or partial transfer command, and list updates stop from then on.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that receives inventory callbacks and handles host navigation events; a host activity
 * that implements IContentListSelections receives button-state and dialog requests through
 * mCallback.
 */
public class contentListFragment extends Fragment implements ClientInventoryCallback, IContentListFragmentInterface {

    public static final String SNT_MCT_USER_NAV_COMMAND = "com.minonia.mct.sntUserAction";
    public static final String SNT_MCT_USER_ACTION = "USER_ACTION";
    public static final String SNT_MCT_USER_NAV_CANCEL = "CANCEL";

    /**
     * Set in onAttach and used to build the adapter, send broadcasts and reach system services.
     */
    private Context mContext = null;
    /**
     * Logger whose logcat output is switched on in onAttach for debuggable builds only.
     */
    private Log mLog = new LogImpl();
    /**
     * Argument key for the QR code string that onCreateView reads to learn the source device's OS.
     */
    public static final String QRCODE_INFO = "QRCODE_INFO";
    private static final String TAG = "contentListFragment";

    /**
     * Static, so the OS parsed by one instance stays in place for later instances, including ones
     * created without a QR argument; updateOrderedList uses it to pick the sort-order resource.
     */
    private static QRCode.Os mSourceOS;

    /**
     * Set once a transfer command has been broadcast; after that updateAdapterDataSet ignores
     * inventory changes and the scan-complete announcement is skipped.
     */
    private boolean mTransferStarted = false;

    /**
     * Estimate and error labels, bound in vLoadLayout; while they are null, setEstText only
     * updates the button state.
     */
    TextView contentEstSize = null;
    TextView contentEstTime = null;
    TextView contentError = null;

    /**
     * Built once in initTransferItemsList; the same adapter instance is reused when the layout is
     * reloaded.
     */
    protected SntContentAdapter mContentSelectionAdapter;
    protected SntContentAdapter.OnItemListener  mOnItemListener;
    /**
     * Category keys in display order; only keys in this list are added to the adapter, at the
     * index they hold here.
     */
    protected List<String> mSortOrderList;

    /**
     * Argument key for a flag that drops the messages.sync entry from the sort order on Android P
     * and later; it defaults to true when absent.
     */
    public static final String SUPPRESS_MESSAGES_FOR_ANDROID_P_AND_LATER = "SUPPRESS_MESSAGES_FOR_ANDROID_P_AND_LATER";

    /**
     * Last state of each item the user has toggled, keyed by item key, so inventory refreshes keep
     * the user's choice instead of the default of checked-when-count-positive.
     */
    HashMap<String, MctSelection> userSelectedItemHashMap = new HashMap<>();

    public static final String INFO_MODAL_CLOUD_CONTACTS = "INFO_MODAL_CLOUD_CONTACTS";
    public static final String INFO_MODAL_SETTINGS = "INFO_MODAL_SETTINGS";
    /**
     * Set to this in onCreate so BACK and SKIP can unregister the same object that view setup
     * registered.
     */
    ClientInventoryCallback inventoryCallback;

    protected SNTListView mItems;

    private boolean mSuppressMessagesForAndroidPAndLater = true;
    private boolean mScanCompleteAlreadyAnnounced = false;

    public contentListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG, "onCreate()");
        inventoryCallback = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mLog.d(TAG, "onCreateView()");

        // A QR argument changes the static source OS only when it is present; a missing
        // suppression flag falls back to true, matching the field default.
        final Bundle args = getArguments();
        if (args != null) {
            final String pin = args.getString(QRCODE_INFO, null);
            if (pin != null) {
                final QRCode qrCode = new QRCode(pin);
                mSourceOS = qrCode.getOs();
            }
            mSuppressMessagesForAndroidPAndLater = args.getBoolean(SUPPRESS_MESSAGES_FOR_ANDROID_P_AND_LATER, true);
        }
        // Passing false lets the fragment manager attach the returned view itself, and
        // onViewCreated then performs the list setup.
        return vLoadLayout(inflater, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        mLog.d(TAG, "onViewCreated()");

        try {

            // Must run before initTransferItemsList, because updateAdapterDataSet adds only keys
            // found in mSortOrderList and adds nothing while that list is null.
            updateOrderedList();//order list according to ios and android devices

            // Assigned before initTransferItemsList because the Runnable posted there attaches the
            // adapter to this view.
            mItems = view.findViewById(R.id.contentToTransfer);
            initTransferItemsList();

            // Registration comes after the adapter exists so callbacks can fill it; any callback
            // that arrives earlier returns early on the null adapter.
            ClientInventoryDataSet.getInstance();
            ClientInventoryDataSet.registerCallback(this);

            mItems.setItemsCanFocus(true);

        } catch (Exception ex) {
            mLog.d(TAG, "Exception in onViewCreated(): " + ex.toString());
        }
    }

    /**
     * Inflates the list layout and binds the estimate labels. With isViewCreated true, it swaps
     * the new view into the container and repeats the onViewCreated setup, because onViewCreated
     * is not called for a view inflated this way.
     */
    public View vLoadLayout(LayoutInflater inflater, ViewGroup container, boolean isViewCreated) {

        if (isViewCreated) container.removeAllViews();

        final View view = inflater.inflate(R.layout.content_list_fragment, container, false);
        if (isViewCreated) container.addView(view);
        // The button starts disabled; calculateSpace at the end enables it again when the
        // selection allows.
        if (mCallback != null) {
            mCallback.enableTransferButton(false);
        }

        contentEstSize = view.findViewById(R.id.contentEstSizeText);
        contentEstTime = view.findViewById(R.id.contentEstTimeText);
        contentError = view.findViewById(R.id.contentError);

        if(isViewCreated) {
            try {
                updateOrderedList();//order list according to ios and android devices

                mItems = view.findViewById(R.id.contentToTransfer);
                initTransferItemsList();

                ClientInventoryDataSet.getInstance();
                ClientInventoryDataSet.registerCallback(this);

                mItems.setItemsCanFocus(true);

            } catch (Exception ex) {
                mLog.d(TAG, "Exception in onViewCreated(): " + ex.toString());
            }
        }

        // With no adapter yet, the totals are zero and the labels are hidden; during onCreateView
        // getView() is still null, so the button keeps the disabled state set above.
        calculateSpace();
        return view;
    }

    /**
     * Creates the adapter on first use, fills it from the inventory and attaches it to the list on
     * the UI thread.
     */
    private void initTransferItemsList() {
        mLog.d(TAG, "initTransferItemsList()");

        try {

            if (mContentSelectionAdapter == null) {
                // The listener must exist before the adapter is built, since the adapter receives
                // mOnItemListener when it is constructed.
                setOnItemSelectedListener();
                // Needs mContext from onAttach; a null context throws here, and the catch below
                // logs it.
                mContentSelectionAdapter = new SntContentAdapter(mContext, mOnItemListener, 0,
                        mContext.getResources().getString(R.string.client));
            }

            // true marks the first fill, so notifyDataSetChanged runs even when accessibility is
            // on.
            updateAdapterDataSet(true);

            // setAdapter is posted to the UI thread; if getActivity() returns null, the call
            // throws and is only logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mItems.setAdapter(mContentSelectionAdapter);
                }
            });

        } catch (Exception ex) {
            mLog.d(TAG, "Exception in initTransferItemsList(): " + ex.toString());
        }
    }

    /**
     * Stops inventory broadcasts and callbacks once the view is gone, so updates no longer reach
     * released views; the adapter and the user's toggles stay on the fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLog.d(TAG, "Unregistering receiver");
        ClientInventoryReceiver.getInstance(mContext).unregisterSntInventoryReceivers();
        mLog.d(TAG, "Unregistering callback");
        ClientInventoryDataSet.getInstance();
        ClientInventoryDataSet.unregisterCallback(this);
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        mLog.d(TAG, "onAttach()");

        // mCallback stays null when the host does not implement the interface, and each call
        // through it checks for null first.
        if (context instanceof IContentListSelections){
            mCallback = (IContentListSelections) context;
        }

        mContext = context;

        // Reads the debuggable flag from the application info to decide whether log output also
        // goes to logcat.
        boolean debug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        mLog.logToLogCat(debug);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Formats a byte count in binary units with at most one decimal. For example, 1536 bytes gives
     * log10(1536)/log10(1024) ≈ 1.06, which is group 1, and 1536/1024 prints "1.5 KB"; 1023 bytes
     * stays in group 0 and prints "1,023 B".
     */
    public String readableFileSize(long bytes) {

        mLog.d(TAG, "readableFileSize() called");

        String readableSize = "";
        try {

            // Zero or negative input returns "0" with no unit, which also keeps log10 away from
            // non-positive values.
            if(bytes <= 0) return "0";
            final String[] units = new String[] { "B", "KB", "MB", "GB", "TB"};
            // An input large enough to give a group above 4 indexes past the units array; the
            // exception is logged and the empty string is returned.
            int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));

            // Fixed English symbols keep '.' as the decimal separator and ',' as the grouping
            // separator whatever the device locale.
            DecimalFormatSymbols unusualSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
            unusualSymbols.setDecimalSeparator('.');
            unusualSymbols.setGroupingSeparator(',');

            DecimalFormat df = new DecimalFormat("#,##0.#", unusualSymbols);
            readableSize = df.format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

        } catch (Exception ex) {
            mLog.e(TAG, "Exception in readableFileSize(): "  + ex.toString());
        }

        return readableSize;
    }

    /**
     * Builds the adapter's item listener, which records each toggle and recalculates the totals.
     */
    private void setOnItemSelectedListener() {

        mLog.d(TAG, "setOnItemSelectedListener() called");

        try {

            mOnItemListener = new SntContentAdapter.OnItemListener() {

                @Override
                public void OnItemCheckedChanged(MctSelection item) {

                    if(item.isSelectable()) {
                        item.setChecked(item.isChecked());
                        // messages.sync toggles are not logged; other selectable toggles log key
                        // and state with a fixed timespan of -1.
                        if (!"messages.sync".equals(item.getKey())) {
                            mLog.d(TAG, "OnItemCheckedChanged(): itemkey=%s, checked=%b, timespan=%d",
                                    item.getKey(), item.isChecked(), -1);
                        }
                    }

                    // save user selected items in a map, include all items even if they are not selectable
                    userSelectedItemHashMap.put(item.getKey(),item);

                    // Each toggle refreshes the estimate labels, the space error and the transfer
                    // button.
                    calculateSpace();
                }

                @Override
                public void OnNewLinkPressed(MctSelection item) {
                }

                @Override
                public void showInfoModalDialog(View view, String message) {
                    // Info requests are forwarded to the host; without a host callback they are
                    // dropped.
                    if(mCallback != null) {
                        mCallback.showInfoModalDialog(view, message);
                    }
                }
            };

        } catch (Exception ex) {
            mLog.d(TAG, "Exception in setOnItemSelectedListener() - " + ex.toString());
        }
    }

    /**
     * Broadcasts the selection as a full transfer when no item is still scanning and the receiver
     * reports the inventory scan done; otherwise it broadcasts a partial transfer.
     */
    private void sendTransferCommand() {
        try {

            boolean fullTransferOption = isScanCompleteForAllItems() && ClientInventoryReceiver.isInventoryScanCompleted();

            mLog.i(TAG, "isScanCompleteForAllItems() - " + isScanCompleteForAllItems());
            mLog.i(TAG, "isInventoryScanCompleted() - " + ClientInventoryReceiver.isInventoryScanCompleted());

            // Partial path: one command that lists each item's key with 1 or 0; for example, a
            // checked item "a" and an unchecked item "b" give "a:1;b:0;".
            if(!fullTransferOption){
                Intent intent = new Intent("com.minonia.mct.transferCommand");
                intent.putExtra("COMMAND_ID", LauncherIntentService.MCT_COMMAND_START_TRANSFER_PARTIAL_ID);
                String categories = getCategorySelectionString(true);
                intent.putExtra("PARTIAL_TRANSFER_EXTRA", categories);
                mLog.i(TAG, "Partial Transfer - " + categories);
                MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else {

                // Full path: two broadcasts in this order. The first is the category selection,
                // which lists only checked items as key:all, for example "a:all;"; the second is
                // the start command with no category extra.
                Intent intent = new Intent("com.minonia.mct.transferCommand");
                intent.putExtra("COMMAND_ID", LauncherIntentService.MCT_COMMAND_CATEGORY_SELECTION_ID);
                String categories = getCategorySelectionString(false);
                intent.putExtra("CATEGORY_SELECTION", categories);
                MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                Intent intentFull = new Intent("com.minonia.mct.transferCommand");
                intentFull.putExtra("COMMAND_ID", LauncherIntentService.MCT_COMMAND_START_TRANSFER_ID);
                mLog.i(TAG, "Full Transfer - " + categories);
                MCTBroadcastManager.getInstance(mContext).sendBroadcast(intentFull);
            }

            // Reached only when no broadcast threw; from here on, inventory updates no longer
            // change the list.
            mTransferStarted = true;

        } catch (Exception ex){
            mLog.e(TAG, ex.toString());
        }
    }

    /**
     * True unless a checked item is still scanning; a null adapter or item array counts as
     * complete. It is used for the button state, so scanning of unchecked items does not block the
     * button.
     */
    private boolean isScanCompleteForAllSelectedItems() {

        boolean result = true;

        try {

            if (mContentSelectionAdapter != null) {

                MctSelection[] itemArray = mContentSelectionAdapter.getItems();

                if (itemArray != null) {

                    for (MctSelection i : itemArray) {
                        if (i != null && i.isScanning() && i.isChecked()) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            mLog.e(TAG, ex.toString());
        }
        return  result;
    }

    /**
     * Like isScanCompleteForAllSelectedItems, but any scanning item, checked or not, returns
     * false; sendTransferCommand uses it to choose between full and partial transfer.
     */
    private boolean isScanCompleteForAllItems() {

        boolean result = true;

        try {

            if (mContentSelectionAdapter != null) {

                MctSelection[] itemArray = mContentSelectionAdapter.getItems();

                if (itemArray != null) {

                    for (MctSelection i : itemArray) {
                        if (i != null && i.isScanning()) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            mLog.e(TAG, ex.toString());
        }
        return  result;
    }

    /**
     * Enables the host's button only when the fragment has a view, no checked item is scanning,
     * the size or count is positive and no space error was found; otherwise it disables the
     * button. For example, size 0 with count 3 still enables it.
     */
    private void updateTransferBtnState(long totalSize, boolean totalItemSelectWithError, long totalItemCount) {

        try {

            if(getView() != null) {
                if(isScanCompleteForAllSelectedItems() && (totalSize > 0 || totalItemCount > 0) && !totalItemSelectWithError) {
                    if (mCallback != null) {
                        mCallback.enableTransferButton(true);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.enableTransferButton(false);
                    }
                }
            }
        } catch (Exception ex) {
            mLog.e(TAG, ex.toString());
        }
    }

    /**
     * Joins item keys into a string where each entry ends with a semicolon. With getAllModules
     * true it lists every item as key:1 or key:0; otherwise it lists only checked items as
     * key:all. An empty string comes back when nothing qualifies or building the string fails.
     */
    private String getCategorySelectionString(boolean getAllModules) {

        String categories = "";
        MctSelection[] itemArray = null;

        try {

            if (mContentSelectionAdapter != null) {
                itemArray = mContentSelectionAdapter.getItems();
            }
                if(getAllModules) {//Partial transfer
                    for (MctSelection i : itemArray) {
                        if(i.isChecked()) {
                            categories += i.getKey() + ":" + "1;";
                        } else {
                            categories += i.getKey() + ":" + "0;";
                        }
                    }
                } else {//full transfer
                    for (MctSelection i : itemArray) {
                        if(i.isChecked()){
                            categories += i.getKey() + ":" + "all;";
                        }
                    }
                }

                mLog.d(TAG, "Partial Transfer: " + getAllModules + ";getCategorySelectionString() - " + categories);

        } catch (Exception ex){
            mLog.e(TAG, ex.toString());
        }

        return categories;
    }

    /**
     * Sums size, count and estimated time over non-null, selectable, checked items, passes the
     * totals to setEstText and returns the size. For example, checked items of 2000 and 3000 bytes
     * with times "00:00:10" and "0" give 5000 bytes and 10000 ms; the "0" time is skipped.
     */
    private long calculateSpace() {

        long totalSize = 0;
        long etaMilliSec = 0;
        long totalCount = 0;

        // Without an adapter all totals stay zero, so setEstText hides the estimates and the
        // button is disabled.
        if (mContentSelectionAdapter != null) {

            MctSelection[] sizeOfitems = mContentSelectionAdapter.getItems();

            for (MctSelection i : sizeOfitems) {

                if (i == null) {
                    continue;
                }
                if (!i.isSelectable()) {
                    // not consider non-selectable
                    continue;
                }
                if (!i.isChecked()) {
                    // not consider unchecked
                    continue;
                }

                totalSize = totalSize + i.getSize();//Total size
                String validETA = i.getSizeTime();//time in HH:MM:SS
                totalCount = totalCount + i.getCount();
                // Null, empty and "0" times add nothing; other strings go through
                // getETAInMilliseconds, which yields 0 for text it cannot parse.
                if(validETA!=null && !validETA.isEmpty() && !validETA.equals("0")) {
                    etaMilliSec = etaMilliSec + getETAInMilliseconds(validETA);
                }
            }
        }

        setEstText(totalSize, etaMilliSec, totalCount);

        return totalSize;
    }

    /**
     * Apply the size and time calculation and setting it to UI<br>
     * ETA: totalTime
     * @param totalSize
     * @param totalTime
     */
    public void setEstText(long totalSize, long totalTime, long totalCount) {

        // A positive size with no time, such as every item reporting "0", is shown as at least one
        // second so the labels are not hidden.
        if(totalSize > 0 && totalTime == 0) {
            // if size is greater than 0, ensure we have at least 1 second worth of time.
            totalTime = 1000;
        }

        boolean totalItemSelectWithError = false;

        // If the labels are not bound, no space check runs and the button is updated with no
        // error.
        if (contentEstSize != null && contentEstTime != null) {
            // The labels show only when both totals are positive; when hidden they are also made
            // non-focusable, so accessibility focus skips them.
            if(totalSize > 0 && totalTime > 0) {
                contentEstSize.setVisibility(View.VISIBLE);
                contentEstTime.setVisibility(View.VISIBLE);
                contentEstSize.setFocusable(true);
                contentEstTime.setFocusable(true);

                contentEstSize.setText(getString(R.string.label_mobiletransfer_transfer_est_size)+ " "+readableFileSize(totalSize));

                String text = formatEta(totalTime);
                contentEstTime.setText(getString(R.string.label_mobiletransfer_transfer_est_time)+ " "+text);

                // The content description spells out the abbreviated units of the time text.
                String contentDescEst = formatTransferTimeDesc(text);
                contentEstTime.setContentDescription(getString(R.string.snt_label_mobiletransfer_transfer_est_time_desc)+" "+contentDescEst);
            } else {
                contentEstSize.setVisibility(View.INVISIBLE);
                contentEstTime.setVisibility(View.INVISIBLE);
                contentEstSize.setFocusable(false);
                contentEstTime.setFocusable(false);
            }

            if (contentError != null) {

                try {

                    // Free space is checked only when something is selected; otherwise the error
                    // is hidden.
                    if (totalSize > 0) {

                        // free space in the public Downloads directory
                        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        // getAvailableSpace returns 0 when StatFs fails, so in that case any
                        // positive selection shows the space error.
                        long availableSpace = getAvailableSpace(new File(path));
                        long remainingSpace = availableSpace - totalSize;

                        mLog.i(TAG, "Target Directory Path: " + path + "; Available Space on Target: " + availableSpace);

                        mLog.i(TAG, "Total Selected Content Size: " + totalSize + "; Remaining Space on Target: " + remainingSpace);

                        String msg = null;

                        // check if remaining space is at most 1K
                        if(remainingSpace <= 1024) {
                            // For example, 5,000,000 bytes free and 4,999,500 selected leave 500,
                            // so the error appears and the button is disabled.
                            msg = getString(R.string.snt_label_mobiletransfer_transfer_error_msg_space);
                        }

                        if(msg != null) {
                            // The error flag goes to updateTransferBtnState so the button stays
                            // disabled while the message is shown.
                            totalItemSelectWithError = true;
                            contentError.setVisibility(View.VISIBLE);
                            contentError.setText(msg);
                        } else {
                            contentError.setVisibility(View.GONE);
                        }
                    } else {
                        contentError.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    mLog.d(TAG, "setEstText err : " + ex.getMessage());
                }
            }
        }

        // Runs even when the labels are not bound, so the button state follows the latest totals.
        updateTransferBtnState(totalSize, totalItemSelectWithError, totalCount);
    }

    /**
     * Parses an "HH:mm:ss" duration in UTC and returns milliseconds since the epoch, which equals
     * the duration because the parsed date falls on the epoch day; for example, "00:01:30" gives
     * 90000. Null, empty and unparseable text give 0. Parsing is lenient by default, so "00:90:00"
     * rolls over to 5400000.
     */
    public static long getETAInMilliseconds(final String time) {

        // midnight only holds the parsed Date; setTime replaces whatever time it had.
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(time == null || time == ""){
            return 0;
        }

        try {
            midnight.setTime(df.parse(time));
            long milliSecHasLap = midnight.getTimeInMillis();
            return milliSecHasLap;
        } catch ( ParseException e) {
            e.printStackTrace();
        }

       return 0;
    }

    /**
     * Take a time and return a nice string.
     * @param timeMilliSec time in milliseconds
     * @return ETA as hours, minutes and seconds with their unit labels
     */
    public String  formatEta(long timeMilliSec) {

        String eta = null;

        try {
            StringBuilder strElapsedTime = new StringBuilder(64);

            // Splits the duration into seconds, minutes and hours within a day; the modulo on
            // hours drops whole days, so 90,000,000 ms (25 h) shows as 1 hour.
            long unitsSeconds = (timeMilliSec / 1000) % 60;
            long unitsMins = (timeMilliSec / (1000 * 60)) % 60;
            long unitsHours = (timeMilliSec / (1000 * 60 * 60))  % 24;

            // If reading resources throws, the catch logs it and null is returned instead of a
            // string.
            Resources res = getResources();
            if(res != null) {
                String hour = res.getString(R.string.transfer_time_abbreviated_string_hour);
                String hours = res.getString(R.string.transfer_time_abbreviated_string_hours);

                String min = res.getString(R.string.transfer_time_abbreviated_string_minute);
                String mins = res.getString(R.string.transfer_time_abbreviated_string_minutes);

                String sec = res.getString(R.string.transfer_time_abbreviated_string_second);
                String secs = res.getString(R.string.transfer_time_abbreviated_string_seconds);

                // Each part starts with a space, so the result has a leading space, and singular
                // labels are used for a value of 1. For example, 3,725,000 ms gives 1 hour, 2
                // minutes and 5 seconds, printed as " 1 <hour> 2 <mins>"; seconds are dropped
                // because hours are non-zero.
                if (unitsHours != 0) {
                    strElapsedTime.append(" " + unitsHours);
                    strElapsedTime.append(unitsHours > 1 ? " "+hours : " "+hour);
                }

                if (unitsMins > 0) {
                    strElapsedTime.append(" " + unitsMins);
                    strElapsedTime.append(unitsMins > 1 ? " "+mins : " "+min);
                }

                // Don't show seconds if we have a duration of 5 mins or longer.
                // Don't show seconds if we have hours duration, or we won't see the hours!
                if (unitsSeconds > 0 && unitsHours == 0 ) {
                    // When hours are zero, seconds show only under five minutes; for example, 4
                    // min 30 s shows both units, while 6 min 30 s shows minutes only.
                    if (unitsMins < 5) {
                        strElapsedTime.append(" " + unitsSeconds);
                        strElapsedTime.append(unitsSeconds > 1 ? " "+secs : " "+sec);
                    }
                }
            }

            eta = strElapsedTime.toString();

        } catch (Exception ex) {
            android.util.Log.e(TAG, "Exception in formatEta(): " + ex.getMessage());
        }

        return eta;
    }

    /**
     * Takes a high-precision version of available space in a directory.
     * @param path directory to check
     * @return Available space in bytes.
     */
    private long getAvailableSpace(File path) {
        long availableSpace = 0;

        StatFs statFs = null;

        // retry creating the StatFs once if the first attempt fails
        boolean recalStatfs = false;
        try {
            statFs = new StatFs(path.getAbsolutePath());
        } catch (Exception ex) {
            android.util.Log.e(TAG, "Exception in getAvailableSpace() while doing StatFs.");
            ex.printStackTrace();
            recalStatfs = true;
        }
        try {
            // If this second attempt also throws, the catch below logs it and 0 is returned.
            if(recalStatfs) {
                statFs = new StatFs(path.getAbsolutePath());
            }

            if(statFs != null) {

                // Size of a block. Find number of blocks that are available and multiply.
                if (Build.VERSION.SDK_INT >= 18) {
                    // From API 18 the long getters give the block count and block size directly.
                    availableSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                } else {
                    // The cast to long before multiplying keeps the int block count times the
                    // block size from overflowing 32 bits.
                    availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
                }
            }
        } catch (Exception ex) {
            android.util.Log.e(TAG, "Exception in getAvailableSpace().");
            ex.printStackTrace();
        }
        return availableSpace;
    }

    /**
     * True when the user has toggled this key at least once, whether the toggle left it checked or
     * not; a null key gives false.
     */
    public boolean isUserSelectedItem(final String itemKey) {

        if (userSelectedItemHashMap != null) {

            return (  userSelectedItemHashMap != null
                        && itemKey != null
                        && userSelectedItemHashMap.containsKey(itemKey) );
        }
        return false;
    }

    /**
     * Returns the checked state the user last left for the key, or false when the key was never
     * toggled or is null.
     */
    public boolean getUserSelectedItemCheckedValue(final String itemKey) {

        if (userSelectedItemHashMap != null
                && userSelectedItemHashMap.get(itemKey) != null
                && itemKey != null) {

            if (userSelectedItemHashMap.containsKey(itemKey)) {
                MctSelection mctItem = userSelectedItemHashMap.get(itemKey);
                if (mctItem != null) {
                    return mctItem.isChecked();
                }
            }
        }
        return  false;
    }
    /**
     * Inventory changes re-sync the list without the first-fill flag, so with accessibility on and
     * rows shown, rows are refreshed in place.
     */
    @Override
    public void onClientInventoryUpdated() {
        updateAdapterDataSet(false);
    }

    /**
     * Repeats the free-space check for a size given as a decimal string, then updates the button
     * with that size and an item count of 0, so a size of 0 leaves the button disabled.
     */
    @Override
    public void onItemsSizeExceededDuringPartialTransfer(String size) {

        long totalSize = Long.parseLong(size);
        boolean totalItemSelectWithError = false;

        if(contentError != null) {
            if(totalSize > 0) {

                String msg = null;

                try {

                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                    // Holds free space first and then what would remain after the transfer; 1024
                    // bytes or less remaining shows the space error.
                    long remainingSpace = getAvailableSpace(new File(path));
                    remainingSpace = remainingSpace - totalSize;

                    if (remainingSpace <= 1024) {
                        msg = getString(R.string.snt_label_mobiletransfer_transfer_error_msg_space);
                    }

                    if (msg != null) {
                        totalItemSelectWithError = true;
                        contentError.setVisibility(View.VISIBLE);
                        contentError.setText(msg);
                    } else {
                        contentError.setVisibility(View.GONE);
                    }
                } catch (Exception ex){
                    mLog.d(TAG, "onItemsSizeExceededDuringPartialTransfer err : " + ex.getMessage());
                }

            } else {
                contentError.setVisibility(View.GONE);
            }
        }

        updateTransferBtnState(totalSize, totalItemSelectWithError, 0);
    }

    /**
     * Rebuilds the adapter from the shared inventory in sort-list order, keeps user toggles, then
     * recomputes totals. It does nothing when the inventory is null, after a transfer has started,
     * or before the adapter exists.
     */
    private void updateAdapterDataSet(boolean firstAddition) {

        boolean updateSizeAndTime = true;
        mLog.d(TAG, "updateAdapterDataSet()");

        ClientInventoryDataSet.getInstance();
        HashMap<String, MctSelection> clientInventoryDataSet = ClientInventoryDataSet.getInventoryDataSet();

        if(clientInventoryDataSet == null) {
            //Do nothing
            return;
        }

        // Don't do any work if the transfer started
        if(mTransferStarted) {
            return;
        }

        // Don't do any work if the adpater is null
        if( mContentSelectionAdapter == null) {
            return;
        }

        // Only the map values are used; items are matched by their own key, not by the map key.
        Collection<MctSelection> dataSet = clientInventoryDataSet.values();

        if(mSortOrderList != null) {

            // if we have items in the adapter we check if accessibility is enable.
            int count = 0;
            if(mItems != null)  count = mItems.getChildCount();

            // Full notification is used on the first fill, when accessibility is off, or when no
            // rows are shown yet; only with accessibility on and rows visible are rows refreshed
            // in place. For example, a later update with accessibility on and 4 rows shown gives
            // false.
            updateSizeAndTime = (firstAddition || ( !isAccessibilityEnabled() || count <= 0 ));

            //order list according to snt list
            for (int i = 0; i < mSortOrderList.size(); i++) {
                MctSelection selectedItem = getItem(mSortOrderList.get(i), dataSet);
                if (selectedItem != null) {
                    // An item is checked by default when it has at least one entry; a recorded
                    // user toggle overrides that, so an item with count 0 that the user checked
                    // stays checked.
                    boolean itemChecked = (selectedItem.getCount() > 0);
                    if (isUserSelectedItem(selectedItem.getKey())) {
                        itemChecked = getUserSelectedItemCheckedValue(selectedItem.getKey());
                    }
                    selectedItem.setChecked(itemChecked) ;
                    // The item goes at its index in the sort list, and the sort-list size is
                    // passed along with it.
                    mContentSelectionAdapter.addItem(selectedItem, i, mSortOrderList.size());

                    // before we update, let's make sure accessibility is not the reason we are only
                    // updating the size and time.
                    if(!updateSizeAndTime) {

                        // see if we can get the view child.
                        if (mItems != null && count > i) {

                            // get the child view.  Note, it might be null
                            View iView = mItems.getChildAt(i);

                            // update the child view, will update getContentDescription, which is now current.
                            if (iView != null) {
                                // Indexes below the current child count are rebound onto their
                                // existing row view, which updates text and content description
                                // without notifying the whole list.
                                mContentSelectionAdapter.getView(i, iView, null);
                            }
                        }
                    }
                }
            }
        }

        if (mContentSelectionAdapter != null) {

            mLog.d(TAG, "updateAdapterDataSet : " + updateSizeAndTime);

            if (updateSizeAndTime) {
                mContentSelectionAdapter.notifyDataSetChanged();
            }
            // Totals are recomputed on every update that gets this far, even when the list itself
            // was not notified.
            calculateSpace();
        }
    }

    /**
     * Finds the item with the given key in the data set.
     * @param key
     * @param dataSet
     * @return the matching item, or null
     */
    private MctSelection getItem(String key, Collection<MctSelection> dataSet) {

        if (key == null || dataSet == null) {
            return null;
        }

        // Linear search that returns the first item whose key equals the given key.
        for (MctSelection item : dataSet) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }

        return null;
    }


    /**
     * Host callbacks: enable or disable the transfer button, hide the navigation bar for a dialog,
     * and show an info dialog for a view.
     */
    public interface IContentListSelections {
        void enableTransferButton(boolean yes);
        void hideNavBar(Dialog dialog, Context context);
        void showInfoModalDialog(View view, String message);
    }

    /**
     * Set in onAttach only when the host implements the interface, so it may be null.
     */
    public IContentListSelections mCallback;


    /**
     * Shows a non-cancelable info dialog; because getDialog blocks back and outside touches, the
     * OK button, when the layout has one, is what dismisses it.
     */
    private void showSettingInfoDialogshowSettingInfoDialog() {
        if (mContext != null) {
            final Dialog dialog = getDialog(mContext, R.layout.snt_info_dialog);
            Button btnOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            if (btnOK != null) {
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        }
    }

    /**
     * Builds a title-less, non-cancelable dialog with a custom background, using the layout id
     * passed as theme for its content; the host may hide the navigation bar for it.
     */
    private Dialog getDialog(final Context context, int theme) {
        Dialog dailog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        dailog.getWindow().setBackgroundDrawableResource(R.drawable.snt_dialog_background);
        // requestWindowFeature must come before setContentView; the platform throws if a window
        // feature is requested after content is set.
        dailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dailog.setContentView(theme);
        dailog.setCancelable(false);
        dailog.setCanceledOnTouchOutside(false);
        if(mCallback != null) {
            // Passes getActivity(), which is null if the fragment is detached.
            mCallback.hideNavBar(dailog,getActivity());
        }
        return dailog;
    }

    /**
     * Reads the secure display-inversion setting and, if that setting does not exist, the system
     * high_contrast setting with a default of 0; the result is true only when the value read is 1.
     */
    private boolean isAccessibilityInversionModeEnabled() {

        android.util.Log.d(TAG, "isAccessibilityInversionModeEnabled");

        int invMode = 0;

        try {
            invMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            android.util.Log.d(TAG, " Exception while getting ACCESSIBILITY_DISPLAY_INVERSION_ENABLED. Getting status of negetive color enable status");
            invMode = Settings.System.getInt(getActivity().getContentResolver(), "high_contrast", 0);
        }

        if (invMode == 1) {
            android.util.Log.d(TAG, "inversion enabled");
            return true;
        } else {
            android.util.Log.d(TAG, "inversion disabled");
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Chooses the display order from resources: the iOS list for an iOS source, otherwise a tablet
     * or phone list; on Android P and later it may then drop messages.sync.
     */
    private void updateOrderedList() {

        // mSourceOS is null when no QR code has been read, which leads to the Android lists.
        if (mSourceOS == QRCode.Os.ios) {

            mSortOrderList = Arrays
                    .asList(getResources().getStringArray(R.array.mct_snt_transfer_classes_ordered_list_for_ios));

        } else {

            if (MctUtils.isTablet(mContext)) {
                mSortOrderList = Arrays
                        .asList(getResources().getStringArray(R.array.mct_snt_transfer_classes_ordered_list_tablet));
            } else {
                mSortOrderList = Arrays
                        .asList(getResources().getStringArray(R.array.mct_snt_transfer_classes_ordered_list));
            }
        }

        // Arrays.asList returns a fixed-size list, so the keys are copied into ArrayLists before
        // an entry is removed.
        if(mSuppressMessagesForAndroidPAndLater && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            List<String> tempSortOrderList = new ArrayList<String>();

            if (mSortOrderList != null && mSortOrderList.size() > 0) {

                // add it all to tempSortOrderList
                tempSortOrderList.addAll(mSortOrderList);
                mSortOrderList = new ArrayList<String>();

                Iterator iterator = tempSortOrderList.iterator();

                // look for item to remove
                String removalString = "messages.sync";
                while (iterator.hasNext()) {
                    String item = (String) iterator.next();
                    // The match ignores case, and the break means only the first match is removed.
                    if (removalString.equalsIgnoreCase(item)) {
                        iterator.remove();
                        break;
                    }
                }

                if (tempSortOrderList.size() > 0 && mSortOrderList != null) {
                    mSortOrderList.addAll(tempSortOrderList);
                }
            }
        }
    }

    /**
     * Replaces the abbreviated unit labels from formatEta with their expanded forms for the
     * content description. It returns an empty string if resources cannot be read, and a null text
     * is caught the same way.
     */
    private String formatTransferTimeDesc(String text) {
        String formattedText = "";
        try {
            Resources res = getResources();
            if(res != null) {

                formattedText = text.replace(res.getString(R.string.transfer_time_abbreviated_string_hour), res.getString(R.string.transfer_time_expanded_string_hour));
                formattedText = formattedText.replace(res.getString(R.string.transfer_time_abbreviated_string_hours), res.getString(R.string.transfer_time_expanded_string_hours));

                formattedText = formattedText.replace(res.getString(R.string.transfer_time_abbreviated_string_minute), res.getString(R.string.transfer_time_expanded_string_minute));
                formattedText = formattedText.replace(res.getString(R.string.transfer_time_abbreviated_string_minutes), res.getString(R.string.transfer_time_expanded_string_minutes));

                formattedText = formattedText.replace(res.getString(R.string.transfer_time_abbreviated_string_second), res.getString(R.string.transfer_time_expanded_string_second));
                formattedText = formattedText.replace(res.getString(R.string.transfer_time_abbreviated_string_seconds), res.getString(R.string.transfer_time_expanded_string_seconds));
            }
        } catch (Exception ex) {
            android.util.Log.e(TAG, "formatTransferTimeDesc(): " + ex.getMessage());
        }

        return formattedText;
    }

    /*
     *  Determine whether Accessibility is turned on or turned off.
     *
     *  Accessibility is determined to be ON only if:
     *  - The Accessibility Manager has access, and
     *  - isEnabled() returns true, and
     *  - enabled_accessibility_services setting list contains TalkBack, and
     *  - accessibility_enabled is non-zero, and
     *  -  touch_exploration_enabled is non-zero.
     *
     *  Else, it is determined to be OFF.
     */
    public boolean isAccessibilityEnabled()  {

        if (mContext != null) {
            AccessibilityManager manager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

            if (manager != null) {

                // Ensure Accessibility Manager is enabled (should normally be, but check anyhow)
                boolean enabled = manager.isEnabled();
                if (enabled) {

                    // Ensure TalkBack is one of the enabled services
                    String serviceList = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

                    if (serviceList != null) {
                        // A null service list skips the remaining checks and leaves the result as
                        // the manager's enabled state.
                        enabled = serviceList.toLowerCase().contains("talkback");

                        // Ensure generic accessibility is enabled
                        if (enabled) {
                            String genericAccessibility = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
                            if (genericAccessibility != null) {
                                // contains("1") counts any setting value with a 1 in it as on; a
                                // null value keeps the previous result.
                                enabled = genericAccessibility.contains("1");
                            }
                        }

                        // Ensure touch exploration is enabled
                        if (enabled) {
                            String touchExploration = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED);
                            if (touchExploration != null) {
                                enabled = touchExploration.contains("1");
                            }
                        }
                    }
                }

                mLog.i(TAG, "Accessibility is determined to be " + (enabled ? "ON" : "OFF"));

                return enabled;
            }
        }

        return false;
    }

    /**
     * Posts an accessibility announcement that totals have arrived, half a second later, on the
     * Looper of the calling thread; a thread without a Looper makes the Handler constructor throw,
     * which is logged. The conditions are checked when the Runnable runs, so a transfer started
     * during that delay prevents the announcement.
     */
    @Override
    public void onInventoryScanCompleted() {
        mLog.i(TAG, "onInventoryScanCompleted()");
        try {
            if (mContext != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                            if(!mScanCompleteAlreadyAnnounced) {
                                if (!mTransferStarted) {
                                    // The announcement is sent only if accessibility is enabled,
                                    // no announcement is marked as made and no transfer has
                                    // started.
                                    AccessibilityEvent accessEvent = AccessibilityEvent.obtain();
                                    if (accessEvent != null) {
                                        accessEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                        accessEvent.setClassName(getClass().getName());
                                        accessEvent.setPackageName(mContext.getPackageName());
                                        accessEvent.getText().add(getString(R.string.snt_mct_totals_arrived));
                                        accessibilityManager.sendAccessibilityEvent(accessEvent);
                                    }
                                }
                            }
                        }
                    }
                }, 500);
            }
        } catch (Exception ex) {
            mLog.e(TAG, "Exception in onInventoryScanCompleted(): " + ex.getMessage());
        }

    }

    /**
     * BACK and SKIP stop inventory updates the same way onDestroyView does, unregistering the
     * callback registered at view creation; TRANSFER sends the transfer command, and other buttons
     * are ignored.
     */
    @Override
    public void onNavButtonClicked(NavButton navButton) {

        mLog.i(TAG, "onNavButtonClicked(): " + navButton.toString());

        switch (navButton) {
            // BACK has no statements of its own and falls through to SKIP.
            case BACK:
                case SKIP:
                mLog.d(TAG, "Unregistering receiver");
                ClientInventoryReceiver.getInstance(mContext).unregisterSntInventoryReceivers();
                mLog.d(TAG, "Unregistering callback");
                ClientInventoryDataSet.getInstance();
                ClientInventoryDataSet.unregisterCallback(inventoryCallback);
                break;
            case TRANSFER:
                sendTransferCommand();
                break;
            default:
                break;
        }
    }
}
