/*
 * Turns broadcast intents from a device-to-device transfer into data-collection records, which it
 * sends through the DataCollectionUtils singleton. onReceive branches on three action strings:
 * status updates keyed by MCT_EVENT_ID, launcher events keyed by LAUNCHER_DC_EVENT_ID, and
 * transfer commands keyed by COMMAND_ID. Stage timestamps held on the instance are set the first
 * time a stage is reached, and later events subtract them and divide by 1000 to report durations
 * in seconds. Per-category counts from status updates build up in mtransferStatus and are sent as
 * one content-details array when the whole transfer ends. Each recordDataCollectionEvents call is
 * given the consent flag from setUserConsent.
 */
package com.minonia.mct.android.ui.launcher;

import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_ACCOUNT_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_ADDITIONAL_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_APPLICATION_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_CONTENT_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_DEVICE_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_FUNCTIONAL_DURATION_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_NETWORKING_DETAIIS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_OTG_DETAILS;
import static com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents.DC_UPLOAD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.mct.android.ui.launcher.dc.DataCollectionEvents.DCEvents;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.p2p.containers.datacollector.IDataCollectionConstants;
import com.minonia.p2p.helpers.Utils;
import com.minonia.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timing, payload and category state lives in instance fields across broadcasts, so durations and
 * content details are only right when one instance receives a whole session's events in order. The
 * static upload flag is the only state shared between instances.
 */
public class DCEventsLListener extends BroadcastReceiver {
    private final String TAG = "DCEventsLListener";
    private Log mLog = null;
    /**
     * Maps each category name to a JSON object with available, selected, transferred and failed
     * items and bytes. getCurrentCatStatus fills it, setSelectedCategory and
     * setAllCategoriesSelected change the selected fields, and sendContentsToDC flattens it into
     * an array at the end of a transfer.
     */
    private JSONObject mtransferStatus = new JSONObject();
    /**
     * Epoch-millisecond stage timestamps, plus totalpayload as the first total-bytes report. Zero
     * means not set yet, and each is assigned only while it is zero or less, so the first event to
     * reach a stage fixes it. Durations use integer division, so start 10000 and end 12500 give 2
     * seconds. If an end is fixed while its start is still 0, the result is the end time itself in
     * seconds.
     */
    long contentScanningStartTime = 0,
            contentScanningEndTime = 0,
            pairingEndTime = 0,
            pairingStartTime = 0,
            selectionStartTime = 0,
            selectionEndTime = 0,
            totalpayload = 0,
            transferStartTime = 0,
            transferEndTime = 0;
    /**
     * When true, OTG status records are added at events 8, 14 and 17, and event 28 reports the
     * link type as otg whatever the stored networking link type is.
     */
    private boolean mOtg = false;
    /**
     * Static, so the choice made by an UPLOAD_SERVER_EVENT command holds for every instance. It is
     * false until such a command sets it, and upload adds UPLOAD_SERVER 2 to its record only while
     * it is true.
     */
    private static boolean muploadToQa;
    /**
     * Starts as true and is passed unchanged to each recordDataCollectionEvents call made after it
     * is set.
     */
    private boolean muserConsent = true;


    /**
     * Only setOTG checks the log for null. onReceive and the helpers call mLog directly, so a log
     * has to be set before any broadcast is handled.
     */
    public void setLog(Log log) {
        mLog = log;
    }

    public void setOTG(boolean bOtg) {
       if (mLog!=null)
       {
           mLog.d(TAG, "Set Otg mode:"+bOtg);
       }
        // Read by events 8, 14, 17 and 28, and by event 14 only when the transfer ends in failure.
        mOtg = bOtg;
    }

    public void setUserConsent(boolean enable)
    {
        // Affects only records made after this call, because the flag is read each time a record
        // is written.
        muserConsent=enable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action or extras bundle leads to the else branch at the end, which only logs
        // the intent and otherwise ignores it.
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (action != null && extras != null) {
            try {
                // One payload object is shared by every record this intent writes. Keys put early
                // in a branch are sent again with later records in the same branch, unless those
                // records pass null instead.
                JSONObject data = new JSONObject();

                // For status updates, the MCT_EVENT_ID extra picks the stage. A missing id reads
                // as 0 and, like any unlisted id, reaches the default case and records nothing.
                if (action.contentEquals("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver")) {
                    int eventId = extras.getInt("MCT_EVENT_ID");
                    switch (eventId) {
                        case 17:
                            // Outside OTG mode this event records nothing.
                            if (mOtg) {
                                mLog.d(TAG, "Recording OTG Event 303 ");
                                data.put("status", "303");
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_OTG_DETAILS, data, null, muserConsent);
                            }
                            break;

                        case 28:
                            mLog.d(TAG, "Recording " + DC_NETWORKING_DETAIIS + " link_type");
                            // Link type order of precedence is OTG mode first, then a stored
                            // networking link type that contains HOTSPOT-T, and qr otherwise.
                            if (mOtg) {
                                data.put("link_type", "otg");
                            } else if (DataCollectionUtils.getInstance().getLocalCollection().getNetworking()
                                    .getLinkType().contains("HOTSPOT-T")) {
                                data.put("link_type", "HOTSPOT-T");
                            } else {
                                data.put("link_type", "qr");
                            }
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_NETWORKING_DETAIIS, data, null, muserConsent);
                            break;

                        case 3:
                        case 4:
                            // Events 3 and 4 both record application, device, networking and
                            // account details. Event 4 also starts a new session id, marks the
                            // origin as source and logs permissions first, while event 3 only
                            // marks the origin as target.
                            if (eventId == 4) {
                                // Each event 4 makes a fresh random UUID, so a repeated event 4
                                // replaces the session id stored before it.
                                DataCollectionUtils.getInstance().getLocalCollection().setSessionId(UUID.randomUUID().toString());
                                DataCollectionUtils.getInstance().getLocalCollection().setOrigin("source");
                                mLog.d(TAG, "Recording Permissions");
                                logAllPermissionStatus(context);
                                mLog.d(TAG, "Recording " + DC_FUNCTIONAL_DURATION_DETAILS);
                                // data is still empty at this point, so this functional-duration
                                // record is sent with no keys from this branch.
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            } else
                                DataCollectionUtils.getInstance().getLocalCollection().setOrigin("target");
                            // Only the first of events 3 or 4 sets the pairing start; later ones
                            // keep that value for event 7 or 31 to measure from.
                            if (pairingStartTime <= 0)
                                pairingStartTime = System.currentTimeMillis();
                            mLog.d(TAG, "pairingStartTime "+String.valueOf(pairingStartTime));
                            mLog.d(TAG, "Recording " + DC_APPLICATION_DETAILS);
                            // launch_date and session_type go only into the application record,
                            // because the three records after it pass null data.
                            data.put("launch_date", Utils.fromDate(new Date()));
                            data.put("session_type", "transfer");
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_APPLICATION_DETAILS, data, null, muserConsent);

                            mLog.d(TAG, "Recording " + DC_DEVICE_DETAILS);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_DEVICE_DETAILS, null, null, muserConsent);

                            mLog.d(TAG, "Recording " + DC_NETWORKING_DETAIIS);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_NETWORKING_DETAIIS, null, null, muserConsent);

                            mLog.d(TAG, "Recording " + DC_ACCOUNT_DETAILS);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_ACCOUNT_DETAILS, null, null, muserConsent);
                            break;

                        case 6:
                            // The end is fixed only once, but unlike event 23 this case records
                            // content_scanning_time every time it arrives. It then merges the
                            // category figures from the extras.
                            if (contentScanningEndTime <= 0)
                                contentScanningEndTime = System.currentTimeMillis();
                            // Example: start 1000000 and end 1045900 give 45900 / 1000 = 45
                            // seconds after integer division.
                            long scanningTime = (contentScanningEndTime - contentScanningStartTime) / 1000;
                            mLog.d(TAG, "contentScanningEndTime " + String.valueOf(contentScanningEndTime) + " Total Scanning Time=" + scanningTime);
                            mLog.d(TAG, "Recording content_scanning_time " + scanningTime);
                            data.put("content_scanning_time", scanningTime);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            // Passing 6 makes getCurrentCatStatus store zeroed transferred, failed
                            // and selected figures for the current category.
                            getCurrentCatStatus(extras, 6);
                            break;

                        case 7:
                        case 31:
                            //1.device_pairing_time
                            if (pairingEndTime <= 0)
                                pairingEndTime = System.currentTimeMillis();

                            // Events 7 and 31 both close pairing and open scanning and selection.
                            // Event 31 also records OTG status 300 with link type otg, in OTG mode
                            // or not.
                            long deviceTime = (pairingEndTime - pairingStartTime) / 1000;
                            if (eventId == 31) {
                                mLog.d(TAG, "Recording OTG Event 300 " + deviceTime);
                                data.put("status", "300");
                                data.put("link_type", "otg");
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_OTG_DETAILS, data, null, muserConsent);
                            }
                            mLog.d(TAG, "Recording device_pairing_time " + deviceTime);
                            // For event 31, data already holds status and link_type, so both are
                            // repeated in this functional-duration record.
                            data.put("device_pairing_time", deviceTime);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);

                            // Scanning and selection start here unless an earlier event has set
                            // them already; event 34 can set the scanning start first.
                            if (contentScanningStartTime <= 0)
                                contentScanningStartTime = System.currentTimeMillis();
                            mLog.d(TAG, "contentScanningStartTime " + String.valueOf(contentScanningStartTime));

                            if (selectionStartTime <= 0)
                                selectionStartTime = System.currentTimeMillis();
                            mLog.d(TAG, "selectionStartTime " + String.valueOf(selectionStartTime));
                            break;

                        case 8:
                            if (mOtg) {
                                mLog.d(TAG, "Recording OTG Event 301 ");
                                data.put("status", "301");
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_OTG_DETAILS, data, null, muserConsent);
                            }
                            break;

                        case 22:
                            // Only updates the category table, with the transfer and selection
                            // figures set to 0.
                            getCurrentCatStatus(extras, 22);
                            break;

                        case 23:
                            // Closes scanning only if event 6 has not done so, and writes the
                            // scanning time in its own record before the payload record below.
                            if (contentScanningEndTime <= 0) {
                                contentScanningEndTime = System.currentTimeMillis();
                                long totalTime = (contentScanningEndTime - contentScanningStartTime) / 1000;
                                mLog.d(TAG, "contentScanningEndTime " + String.valueOf(contentScanningEndTime) + " Total Scanning Time=" + totalTime);
                                // data keeps this key, so the payload record at the end of this
                                // case repeats content_scanning_time.
                                data.put("content_scanning_time", totalTime);
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            }
                            long totalBytes = extras.getLong("MCT_EVENT_DATA_TOTAL_BYTES");
                            // The first report carries the total payload, later ones the selection
                            if (totalpayload <= 0) {
                                // A first report of 0 bytes leaves totalpayload at 0, so the next
                                // report is also taken as the total payload and not as a
                                // selection.
                                totalpayload = totalBytes;
                                mLog.d(TAG, "Recording total_payload " + totalpayload);
                                data.put("total_payload", totalpayload);
                            } else {
                                int totalItems = extras.getInt("MCT_EVENT_DATA_TOTAL_FILES");
                                data.put("selected_payload", totalBytes);
                                // The estimate defaults to an empty string when absent and is read
                                // as hours:minutes:seconds.
                                String initialTransferEstimate = extras.getString("MCT_EVENT_ETA", "");
                                long totalSecs = 0;
                                if (initialTransferEstimate != null) {
                                    String[] elements = initialTransferEstimate.split(":");

                                    // With fewer than three parts, the empty default included, the
                                    // estimate stays 0. Example: 01:02:03 gives 3600 + 120 + 3 =
                                    // 3723 seconds. A part that is not a number throws
                                    // NumberFormatException, which is not a JSONException and so
                                    // leaves onReceive.
                                    if (elements.length > 2) {
                                        int hours = Integer.parseInt(elements[0]) * 60 * 60;
                                        int minutes = Integer.parseInt(elements[1]) * 60;
                                        int secs = Integer.parseInt(elements[2]);
                                        totalSecs = hours + minutes + secs;
                                    }
                                }
                                mLog.d(TAG, "Recording initial_transfer_estimate " + totalSecs);
                                data.put("initial_transfer_estimate", totalSecs);
                                mLog.d(TAG, "Recording selected_bytes " + totalBytes);
                                // selected_bytes holds the same value already put as
                                // selected_payload.
                                data.put("selected_bytes", totalBytes);
                                mLog.d(TAG, "Recording selected_items " + totalItems);
                                data.put("selected_items", totalItems);
                            }
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            break;

                        case 11:
                            // Uses the current category's completed bytes, not the overall
                            // completed bytes that events 12 to 14 read. Then passing 11 lets
                            // getCurrentCatStatus store transferred and failed figures.
                            long progressBytes = extras.getLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY");
                            mLog.d(TAG, "Recording prog transferred_payload:" + progressBytes);
                            data.put("transferred_payload", progressBytes);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            getCurrentCatStatus(extras, 11);
                            break;

                        case 12:
                        case 13:
                        case 14:
                            // Events 12, 13 and 14 end as success, cancel and failure. The final
                            // exit is recognised by a missing MCT_EVENT_DATA_CATEGORIES extra, and
                            // transferEndTime makes sure the end records are written once. Any
                            // other arrival of these events is treated as progress.
                            if (extras.getString("MCT_EVENT_DATA_CATEGORIES") == null && transferEndTime <= 0)//exit of complete transfer
                            {
                                mLog.d(TAG, "Recording transfer_end");
                                data.put("transfer_end", Utils.fromDate(new Date()));
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_APPLICATION_DETAILS, data, null, muserConsent);
                                // Set after transfer_end is recorded. Example: a transfer start of
                                // 5000 ms and an end of 65000 ms give a total_transfer_time of 60
                                // seconds.
                                transferEndTime = System.currentTimeMillis();
                                long totalTransferTime = (transferEndTime - transferStartTime) / 1000;
                                mLog.d(TAG, "Recording total_transfer_time:" + totalTransferTime);
                                data.put("total_transfer_time", totalTransferTime);
                                String transferStatus = "success";
                                if (eventId == 13) {
                                    transferStatus = "cancel";
                                } else if (eventId == 14) {
                                    transferStatus = "failure";
                                    if (mOtg) {
                                        mLog.d(TAG, "Recording OTG Event 302 ");
                                        // status 302 is added to the shared data, so it also goes
                                        // into the functional-duration record below.
                                        data.put("status", "302");
                                        DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_OTG_DETAILS, data, null, muserConsent);
                                    }
                                }
                                // The functional-duration record written next also carries
                                // transfer_end and total_transfer_time, since they are already in
                                // data.
                                data.put("transfer_status", transferStatus);
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                                // Sends the category table as it stands now; categories never
                                // reported have no entry.
                                sendContentsToDC(context);
                            } else {// transferred payload
                                // Unlike event 11, this reads the overall completed bytes.
                                long completedBytes = extras.getLong("MCT_EVENT_DATA_COMPLETED_BYTES");
                                mLog.d(TAG, "Recording transferred_payload:" + completedBytes);
                                data.put("transferred_payload", completedBytes);
                                DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            }
                            break;

                        case 32:
                            // Status 305 is recorded if the transfer has started and 304
                            // otherwise, whether OTG mode is on or not.
                            if (transferStartTime > 0) {
                                mLog.d(TAG, "Recording OTG Event 305");
                                data.put("status", "305");
                            } else {
                                mLog.d(TAG, "Recording OTG Event 304");
                                data.put("status", "304");
                            }
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_OTG_DETAILS, data, null, muserConsent);
                            break;

                        case 33:
                            // Same selection-end and transfer-start steps as the launcher
                            // DC_EVENT_TRANSFER_STARTED branch below, without the permission
                            // logging.
                            if (selectionEndTime <= 0)
                                selectionEndTime = System.currentTimeMillis();

                            long totaltime = (selectionEndTime - selectionStartTime) / 1000;

                            mLog.d(TAG, "selectionEndTime=%d, Total Selection Time=%d", selectionEndTime, totaltime);

                            if (transferStartTime <= 0)
                                transferStartTime = System.currentTimeMillis();
                            // The log shows seconds, but the field stays in milliseconds for the
                            // division when the transfer ends.
                            mLog.d(TAG, "Set transferStartTime=%d (sec)", transferStartTime / 1000);
                            // 1.functional_duration_details.content_selection_time
                            mLog.d(TAG, "Recording %s=%d", "content_selection_time", totaltime);
                            data.put("content_selection_time", totaltime);

                            // 2.functional_duration_details.transfer_start
                            mLog.d(TAG, "Recording %s", "transfer_start");
                            data.put("transfer_start", Utils.fromDate(new Date()));

                            // 3.functional_duration_details.content_selection
                            mLog.d(TAG, "Recording content_selection:" + extras.getInt("partial_transfer", 0));
                            // partial_transfer defaults to 0 when the extra is missing, and
                            // selected_bytes below defaults to 0 in the same way.
                            data.put("content_selection", extras.getInt("partial_transfer", 0));

                            // 4.functional_duration_details.selected_payload
                            mLog.d(TAG, "Recording selected_payload:" + extras.getLong("selected_bytes", 0));
                            data.put("selected_payload", extras.getLong("selected_bytes", 0L));

                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                            break;

                        case 34:
                            // Sets the scanning start early, so a later event 7 or 31 keeps this
                            // value.
                            if (contentScanningStartTime <= 0)
                                contentScanningStartTime = System.currentTimeMillis();
                            mLog.d(TAG, "contentScanningStartTime " + String.valueOf(contentScanningStartTime));
                            break;

                        default:
                            break;
                    }
                } else if (action.contentEquals("com.minonia.mct.android.ui.launcher_dc_event")) {
                    // Launcher events use their own id extra and compare it with
                    // LauncherIntentService constants. Unmatched ids record nothing.
                    int eventId = extras.getInt("LAUNCHER_DC_EVENT_ID");
                    switch (eventId) {
                        case LauncherIntentService.DC_EVENT_UPLOAD_DC_RECORDS:
                            // The upload record is written before the completion broadcast is sent
                            // through MCTBroadcastManager.
                            upload(context);
                            MCTBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.minonia.mct.android.ui.upload_dc_records_completed"));
                            break;
                        case LauncherIntentService.DC_EVENT_TRANSFER_STARTED:
                            // Writes the same selection and transfer-start fields as status event
                            // 33, then logs the permission set.
                            if (selectionEndTime <= 0)
                                selectionEndTime = System.currentTimeMillis();

                            long totaltime = (selectionEndTime - selectionStartTime) / 1000;

                            mLog.d(TAG, "selectionEndTime " + String.valueOf(selectionEndTime) + " Total Selection Time=" + totaltime);
                            if (transferStartTime <= 0)
                                transferStartTime = System.currentTimeMillis();
                            mLog.d(TAG, "transferStartTime " + String.valueOf(transferStartTime));

                            // 1.functional_duration_details.content_selection_time
                            mLog.d(TAG, "Recording content_selection_time:" + totaltime);
                            data.put("content_selection_time", totaltime);

                            // 2.functional_duration_details.transfer_start
                            mLog.d(TAG, "Recording transfer_start");
                            data.put("transfer_start", Utils.fromDate(new Date()));

                            // 3.functional_duration_details.content_selection
                            mLog.d(TAG, "Recording content_selection:" + extras.getInt("partial_transfer", 0));
                            data.put("content_selection", extras.getInt("partial_transfer", 0));

                            // 4.functional_duration_details.selected_payload
                            mLog.d(TAG, "Recording selected_payload:" + extras.getLong("selected_bytes", 0));
                            data.put("selected_payload", extras.getLong("selected_bytes", 0));

                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);

                            mLog.d(TAG, "Recording Permissions");
                            logAllPermissionStatus(context);
                            break;
                        case LauncherIntentService.DC_EVENT_ERROR:
                            int errorCode = extras.getInt("LAUNCHER_DC_ERROR_CODE", 0);
                            // Only positive codes are recorded. A missing code reads as 0 and is
                            // skipped.
                            if (errorCode > 0) {
                                mLog.d(TAG, "Recording Error:" + errorCode);
                                DataCollectionUtils.getInstance().recordError(errorCode);
                            }
                            break;
                        case LauncherIntentService.DC_EVENT_SET_APP_SESSION_ID:
                            String appSessionId = extras.getString("APP_SESSION_ID", null);
                            // A missing session id is ignored, and the stored one stays as it was.
                            if (appSessionId != null) {
                                mLog.d(TAG, "Recording app session id:" + appSessionId);
                                DataCollectionUtils.getInstance().setAppSessionID(appSessionId);
                            }
                            break;
                        case LauncherIntentService.DC_EVENT_REMOTE_DC:
                            String dataArray = extras.getString("REMOTE_DC_JSON", null);
                            // The remote collection is replaced only when the JSON string is
                            // present, but the log line runs either way.
                            if (dataArray != null)
                                DataCollectionUtils.getInstance().setRemoteCollection(dataArray);
                            mLog.d(TAG, "Recording remote dc:" + dataArray);
                            break;
                        default:
                            break;
                    }
                } else if (action.contentEquals("com.minonia.mct.transferCommand")) {
                    // Commands are told apart by COMMAND_ID. Only record, cancel,
                    // category-selection and partial-start commands do anything here.
                    int command_id = extras.getInt("COMMAND_ID");

                    if (command_id == LauncherIntentService.MCT_COMMAND_RECORD_DC_EVENT) {

                        String dc_record_details_in_json = extras.getString("DC_RECORD_DETAILS");

                        // Empty or missing details are ignored. Malformed JSON is caught by the
                        // handler inside, so it does not reach the outer one.
                        if (dc_record_details_in_json != null && dc_record_details_in_json.length() > 0) {
                            try {
                                JSONObject dc_record_details = new JSONObject(dc_record_details_in_json);
                                // A missing DC_RECORD_TYPE becomes an empty string, which matches
                                // none of the types below.
                                String RecordType = dc_record_details.has("DC_RECORD_TYPE") ? dc_record_details.getString("DC_RECORD_TYPE") : "";
                                // Writes the abandoned status, then the error, then uploads at
                                // once, so these records are included in that upload.
                                if (RecordType.contentEquals("Abandoned")) {
                                    mLog.d(TAG, "Recording transfer_status abandoned");
                                    data.put("transfer_status", "abandoned");
                                    DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                                    mLog.d(TAG, "Recording Error 213");
                                    DataCollectionUtils.getInstance().recordError(IDataCollectionConstants.MCT_ABANDONED_TRANSFER);
                                    upload(context);
                                }
                                // Starts a separate if chain after the Abandoned check. A type
                                // equals only one string, so at most one of these branches runs.
                                if (RecordType.contentEquals("PAGE_EVENT")) {
                                    String pageId = dc_record_details.has("DC_PAGE_ID") ? dc_record_details.getString("DC_PAGE_ID") : "";
                                    if (pageId.length() > 0) {
                                        // A missing DC_PAGE_EVENT reads as 0. Any value other than
                                        // the visit and leave constants records nothing.
                                        int PageEvent = dc_record_details.has("DC_PAGE_EVENT") ? dc_record_details.getInt("DC_PAGE_EVENT") : 0;
                                        if (PageEvent == LauncherIntentService.MCT_COMMAND_DC_PAGE_EVENT_VISIT) {
                                            DataCollectionUtils.getInstance().recordPageVisitDetails(DCEvents.DC_PAGE_ENTER, pageId);
                                        } else if (PageEvent == LauncherIntentService.MCT_COMMAND_DC_PAGE_EVENT_LEAVE) {
                                            DataCollectionUtils.getInstance().recordPageVisitDetails(DCEvents.DC_PAGE_LEFT, pageId);
                                        }
                                    }
                                } else if (RecordType.contentEquals("SESSION_ID_EVENT")) {
                                    if (dc_record_details.has("SESSION_ID")) {
                                        String sessionId = dc_record_details.getString("SESSION_ID");
                                        mLog.d(TAG, "External Session Id:" + sessionId);
                                        data.put("key", "External_Session");
                                        data.put("value", sessionId);
                                        DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_ADDITIONAL_DETAILS, data, null, muserConsent);
                                    }
                                } else if (RecordType.contentEquals("UPLOAD_SERVER_EVENT")) {
                                    if (dc_record_details.has("UPLOAD_SERVER")) {
                                        // A value of 1 clears muploadToQa and 2 sets it. Other
                                        // values leave it as it was, and the static field holds
                                        // for every instance.
                                        int bPreview = dc_record_details.getInt("UPLOAD_SERVER");
                                        if (bPreview == 1)
                                            muploadToQa = false;
                                        else if (bPreview == 2) {
                                            muploadToQa = true;
                                        }
                                        mLog.d(TAG, "Set Upload to Qa:" + muploadToQa);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mLog.e(TAG, "Exception in DCEventListener::onReceive");
                            }
                        }
                    }// dc_details
                    else if (command_id == LauncherIntentService.MCT_COMMAND_CANCEL_TRANSFER_ID) {
                        // Records the cancel status and the cancel error. Unlike Abandoned, it
                        // does not upload.
                        mLog.d(TAG, "Recording transfer_status cancel");
                        data.put("transfer_status", "cancel");
                        DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_FUNCTIONAL_DURATION_DETAILS, data, null, muserConsent);
                        mLog.d(TAG, "Recording Error 205");
                        DataCollectionUtils.getInstance().recordError(IDataCollectionConstants.MCT_ERROR_FILE_CANCEL);
                    }
                    else if ((command_id == LauncherIntentService.MCT_COMMAND_CATEGORY_SELECTION_ID)
                            || (command_id == LauncherIntentService.MCT_COMMAND_START_TRANSFER_PARTIAL_ID)) {
                        // The selection string comes from CATEGORY_SELECTION, or from
                        // PARTIAL_TRANSFER_EXTRA when the first is absent.
                        String selection = intent.getStringExtra("CATEGORY_SELECTION");

                        if (selection == null)
                            selection = intent.getStringExtra("PARTIAL_TRANSFER_EXTRA");

                        if (selection != null) {
                            mLog.d(TAG, "Recording selected_items " + selection);

                            //MCT_INTENT_EXTRA_PARTIAL_TRANSFER_CONTENTS="Contacts.sync;Calllogs.sync:3mo";
                            //MCT_INTENT_EXTRA_PARTIAL_TRANSFER_CONTENTS="all.sync:all";
                            //MCT_INTENT_EXTRA_PARTIAL_TRANSFER_CONTENTS="all.sync:1yr";

                            boolean bPartialSelection = false;
                            int timeSelection = -1;

                            // Three forms are handled. all.sync alone, or all.sync:all, gives -1
                            // days. all.sync with another suffix gives that suffix's timespan. Any
                            // other string is a semicolon list of name:timespan tokens.
                            if (selection.contentEquals("all.sync:all") ||
                                    selection.contentEquals("all.sync")) {
                                timeSelection = -1;
                            }
                            else if(selection.contains("all.sync")){

                                int index = selection.lastIndexOf(":");
                                // index > 1 needs at least two characters before the colon. For
                                // example, all.sync:6mo takes the suffix 6mo and gives 180 days.
                                if(index>1)
                                    timeSelection = getTimespan(selection.substring(index+1));
                            }
                            else {
                                String[] tokens = selection.split(";");
                                // only the first category's timespan is used
                                String attribute = null;

                                // Example: Contacts.sync;Calllogs.sync:3mo sends Contacts.sync to
                                // the invalid branch because it has no colon. It then marks
                                // Calllogs.sync as selected and gives 90 days.
                                for (int i = 0; i < tokens.length; i++) {
                                    String category = tokens[i];

                                    int index = category.lastIndexOf(":");
                                    if (index > 1) {
                                        if(attribute==null)
                                        {
                                            attribute = category.substring(index + 1);
                                            timeSelection = getTimespan(attribute);
                                        }
                                        // setSelectedCategory only changes categories already in
                                        // mtransferStatus, so names no status event has reported
                                        // are skipped without a message.
                                        String catName = category.substring(0, index);
                                        setSelectedCategory(catName);
                                    } else {
                                        mLog.d(TAG, "Invalid Category:" + category);
                                    }
                                }
                                // Any list form counts as partial, even when every token was
                                // invalid, so setAllCategoriesSelected is not called.
                                bPartialSelection = true;
                            }
                            mLog.d(TAG, "Recording Time_line_days:" + timeSelection);
                            // -1 is the value getTimespan returns for all time or an unknown
                            // suffix.
                            data.put("time_line_days", timeSelection);
                            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DCEvents.DC_APPLICATION_DETAILS, data, null, muserConsent);

                            // Both all.sync forms reach this point, so every category reported so
                            // far is marked as selected.
                            if (bPartialSelection == false)//all categories are selected
                                setAllCategoriesSelected();
                        } else {
                            mLog.e(TAG, "null category selection, error");
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLog.e(TAG, "Exception in onReceive");
            }
        } else {
            mLog.d(TAG, " received empty event...");
        }
    }

    /**
     * Marks every category in the table so far as fully selected. Categories first reported after
     * this call are left as they are.
     */
    private void setAllCategoriesSelected() {
        Iterator<String> iter = mtransferStatus.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            setSelectedCategory(key);
        }
    }

    /**
     * Copies available_items and available_bytes into the selected fields of a known category, and
     * ignores an unknown key. A category first stored with zero total bytes is an empty object, so
     * getInt throws. The exception is logged and the entry is left unchanged.
     */
    private void setSelectedCategory(String key) {
        try {
            JSONObject catData = mtransferStatus.has(key) ? mtransferStatus.getJSONObject(key) : null;
            if (catData != null) {
                int totalItems = catData.getInt("available_items");
                Long totalBytes = catData.getLong("available_bytes");
                catData.put("selected_items", totalItems);
                catData.put("selected_bytes", totalBytes);
                mtransferStatus.put(key, catData);
                mLog.d(TAG, "Selected Category " + key + " Selected Bytes:" + totalBytes + " Selected Items:" + totalItems);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mLog.d(TAG, "Exception in setSelectedCategory for " + key);
        }
    }

    /**
     * Merges one category's figures from a status bundle into mtransferStatus and returns whether
     * they were written, though the callers shown ignore that result. Missing numeric extras read
     * as 0 through the Bundle defaults.
     */
    private boolean getCurrentCatStatus(Bundle mCurrentCategoryData, int broadcastEvent) {
        String Category = mCurrentCategoryData.getString("MCT_EVENT_CURRENT_CATEGORY");
        Long totalBytes = mCurrentCategoryData.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
        Long completedBytes = mCurrentCategoryData.getLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY");
        int totalFiles = mCurrentCategoryData.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
        int completedFiles = mCurrentCategoryData.getInt("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY");
        int errorFiles = mCurrentCategoryData.getInt("MCT_EVENT_DATA_ERROR_FILES_CATEGORY");
        boolean bChanged = false;
        if (Category != null && Category.length() > 0) {
            try {
                JSONObject catData = mtransferStatus.has(Category) ? mtransferStatus.getJSONObject(Category) : null;
                if (catData == null) {
                    catData = new JSONObject();
                }
                // Only a positive total fills the entry. Otherwise an existing entry is put back
                // unchanged, or a new empty object is stored for that category.
                if (totalBytes > 0) {
                    catData.put("name", Category);
                    catData.put("available_items", totalFiles);
                    catData.put("available_bytes", totalBytes);

                    // transfer figures are only filled in for the progress event (11)
                    if (broadcastEvent == 11) {
                        catData.put("transferred_bytes", completedBytes);
                        catData.put("transferred_items", completedFiles);
                        // Failed counts are whatever has not completed yet. Example: 10 files with
                        // 7 done gives 3 failed_items. On a progress event that is still in the
                        // middle of a transfer, this counts files that are still pending.
                        catData.put("failed_items", totalFiles - completedFiles);
                        catData.put("failed_bytes", totalBytes - completedBytes);
                        catData.put("selected_bytes", totalBytes);
                        catData.put("selected_items", totalFiles);
                    } else {
                        // Any other event resets the transfer, failure and selection figures to 0,
                        // so a later event 6 or 22 overwrites progress stored by event 11.
                        catData.put("transferred_bytes", 0);
                        catData.put("transferred_items", 0);
                        catData.put("failed_items", 0);
                        catData.put("failed_bytes", 0);
                        catData.put("selected_bytes", 0);
                        catData.put("selected_items", 0);
                    }
                    bChanged = true;
                }
                mtransferStatus.put(Category, catData);
            } catch (JSONException e) {
                e.printStackTrace();
                mLog.e(TAG, e.getMessage());
                mLog.e(TAG, "Exception in getCurrentCatStatus" + mCurrentCategoryData);
            }
        } else {
            mLog.d(TAG, "getCurrentCatStatus - null category ignore");
        }
        return bChanged;
    }

    /**
     * Collects each category object into an array in the JSONObject's iteration order. A key whose
     * get fails is skipped silently, and an empty table gives an empty array.
     */
    private void sendContentsToDC(Context context) {

        JSONArray dc_record_array = new JSONArray();
        Iterator<String> iter = mtransferStatus.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                dc_record_array.put(mtransferStatus.get(key));
            } catch (JSONException e) {
            }
        }
        mLog.d(TAG, "Recording " + DC_CONTENT_DETAILS + ":" + dc_record_array.toString());
        // The array goes in the list argument, and the data argument is null.
        DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_CONTENT_DETAILS, null, dc_record_array, muserConsent);
    }

    /**
     * Maps 3mo, 6mo and 1yr to 90, 180 and 365 days by substring match, checked in that order.
     * Anything else, all included, returns -1 and logs an error, so Contacts.sync:all logs an
     * error but still gives all time.
     */
    private int getTimespan(String attribute) {
        int totalDays = 90;
        if (attribute.contains("3mo"))
            totalDays = 90;
        else if (attribute.contains("6mo"))
            totalDays = 180;
        else if (attribute.contains("1yr"))
            totalDays = 365;
        else {
            totalDays = -1;//all
            mLog.e(TAG, "Invalid timespan " + attribute);
        }
        return totalDays;
    }

    /**
     * Writes a DC_UPLOAD record whose data is null unless muploadToQa is set. When it is set, the
     * data carries UPLOAD_SERVER 2.
     */
    private void upload(Context context) {
        JSONObject data = new JSONObject();
        try {
            if (muploadToQa)
                data.put("UPLOAD_SERVER", 2);
            else
                data = null;
            mLog.d(TAG, "Calling DC_UPLOAD Upload To QA:" + muploadToQa);
            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_UPLOAD, data, null, muserConsent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one additional-details pair: the key is the permission label and the value is 1 or 0
     * as a string. A JSON failure is logged and that single entry is skipped.
     */
    private void logPermissionStatus(String permission, boolean status, Context context) {
        try {
            JSONObject permissionData = new JSONObject();
            mLog.d(TAG, permission + " " + status);
            permissionData.put("key", permission);
            permissionData.put("value", "" + (status ? 1 : 0));
            DataCollectionUtils.getInstance().recordDataCollectionEvents(context, DC_ADDITIONAL_DETAILS, permissionData, null, muserConsent);
        } catch (JSONException e) {
            e.printStackTrace();
            mLog.e(TAG, "Exception in logPermissionStatus");
        }
    }

    /**
     * Called on status event 4 and on launcher DC_EVENT_TRANSFER_STARTED. Contacts and messages
     * come from PermissionUtil checks, while the five call-log and media entries are always
     * reported as granted.
     */
    protected void logAllPermissionStatus(Context context) {
        logPermissionStatus("permission_contacts",PermissionUtil.hasSelfPermission(context,PermissionUtil.PermissionConstants.PERMISSIONS_CONTACT),context);
        logPermissionStatus("permission_messages",PermissionUtil.hasSelfPermission(context, PermissionUtil.PermissionConstants.PERMISSIONS_MESSAGE),context);

        logPermissionStatus("permission_calllogs", true,context);
        logPermissionStatus("permission_photos", true,context);
        logPermissionStatus("permission_videos", true,context);
        logPermissionStatus("permission_music", true,context);
        logPermissionStatus("permission_documents", true,context);
    }

    private String getTag() {
        return TAG;
    }

}
