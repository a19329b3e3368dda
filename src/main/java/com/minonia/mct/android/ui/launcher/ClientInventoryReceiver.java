/*
 * Builds and maintains the client-side content inventory. The singleton seeds
 * ClientInventoryDataSet with one MctSelection row per category, then listens for broadcasts
 * carrying partial inventory strings, per-category progress, completion and not-enough-space
 * events, and folds each into that data set. registerSntInventoryReceivers must be called first:
 * it starts a watchdog timer, seeds the rows, then registers both receivers. Handled events set
 * isInventoryStarted, which the timer polls to stop itself; if no event arrives in time, the timer
 * broadcasts a CANCEL user action. Permission checks decide whether contacts, messages and call
 * logs rows are scanned or shown as non-transferable, and tablets show messages as
 * non-transferable and omit call logs.
 */
package com.minonia.mct.android.ui.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ClientInventoryReceiver {
    private static String TAG = ClientInventoryReceiver.class.getSimpleName();
    /**
     * Shared by all instances and both receivers; the constructor turns its logcat output on only
     * for debuggable builds.
     */
    private static Log mLog = new LogImpl();
    /**
     * Set true only while handling the completion event (23); every later partial update or
     * progress event resets it, so isInventoryScanCompleted reports whether the most recent
     * handled event was the completion.
     */
    private static boolean inventoryScanCompleted = false;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ClientInventoryReceiver __instance = null;
    private Context mContext = null;
    /**
     * Watchdog timer created by startInventoryProgressTimer; null while none is running.
     */
    private Timer m_InventoryProgressTimer;

    // Processes partial inventory updates
    private BroadcastReceiver mPartialInventoryDataReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mLog.d(TAG, "mPartialInventoryDataReceiver.onReceive()");
                    // Only intents carrying the percentage extra are handled. The inventory text
                    // itself is read from the "partial-inventory" extra; if that extra is absent,
                    // getStringExtra returns null and populatePartialInventory returns without
                    // changes.
                    if (intent != null && intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA")){
                        // Marking the inventory as started lets the watchdog timer stop on its
                        // next run instead of sending CANCEL.
                        isInventoryStarted = true;
                        inventoryScanCompleted = false;
                        String partialInventoryData = intent.getStringExtra("partial-inventory");
                        populatePartialInventory(partialInventoryData);
                    }
                }
            };

    // Processes full inventory progress, completion and not-enough-space events
    private BroadcastReceiver mFullInventoryDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLog.d(TAG, "mFullInventoryDataReceiver.onReceive()");
            if (intent != null) {
                Bundle eventExtras = intent.getExtras();
                if (eventExtras == null)
                    return;
                // Bundle.getInt returns 0 when the key is missing, so an event without an id falls
                // into the ignored branch below.
                int eventType = eventExtras
                        .getInt("MCT_EVENT_ID");
                // Only progress (22) and complete (23) reach populateFullInventory; of all other
                // ids, only 30, which is logged as not-enough-space, has an effect: its
                // MCT_EVENT_ID_DSC text is passed to the data set.
                if (eventType != 22
                        && eventType != 23) {
                    if(eventType == 30){
                        isInventoryStarted = true;
                        mLog.d(TAG,"Received MCT_EVENT_ID_NOT_ENOUGH_SPACE");
                        String dsc = eventExtras.getString("MCT_EVENT_ID_DSC");
                        ClientInventoryDataSet.getInstance().reportItemsSizeExceeded(dsc);
                    }
                    return;
                }
                // Set before processing so the watchdog sees a started inventory even if
                // population throws and is caught inside populateFullInventory.
                isInventoryStarted = true;
                inventoryScanCompleted = false;
                populateFullInventory(eventType,eventExtras);
            }
        }

    };

    private ClientInventoryReceiver( Context context) {
        mContext = context;
        // FLAG_DEBUGGABLE is a bit in ApplicationInfo.flags, so the mask test is true only for
        // debuggable builds.
        mLog.logToLogCat((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Lazily creates the single instance; the context from the first call is kept and contexts
     * passed on later calls are ignored.
     */
    public static ClientInventoryReceiver getInstance(final Context context) {
        if (__instance == null) {
            __instance = new ClientInventoryReceiver(context);
        }
        return __instance;
    }

    /**
     * Returns true only when Build.MODEL exactly equals an entry of the
     * mct_foldable_mobile_devices string array. A null context, an empty model or an empty array
     * gives false, and any exception while reading resources is logged and also yields false.
     */
    private static boolean isFoldableDevice(Context pContext){
        if(pContext != null) {
            try {
                String [] foldableArray = pContext.getResources().getStringArray(R.array.mct_foldable_mobile_devices);
                if(foldableArray != null && foldableArray.length > 0) {
                    String model = Build.MODEL;
                    if(!TextUtils.isEmpty(model)){
                        for(String str : foldableArray){
                            if(model.equals(str)) {
                                return true;
                            }
                        }
                    }
                }
            }
            catch (Exception e){
                mLog.d(TAG, "Exception in isFoldableDevice() : ClientInventoryReceiver",e);
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isInventoryScanCompleted(){
        return inventoryScanCompleted ;
    }

    /**
     * Seeds the data set before any broadcast arrives. Rows built by addClientInventoryItem start
     * as NOT_FOUND with scanning on. Contacts, messages and call logs without their permission
     * become NON_TRANSFERABLE with zero counts and scanning off. Media and settings rows are
     * switched to not scanning, so at first only permitted contacts, messages and call logs show a
     * scanning state.
     */
    private void initClientInventoryDataSet(){
        HashMap<String, MctSelection> dataSet = new HashMap<>();
        MctSelection item = null;

        if (hasPermission("contacts.sync")) {
            item = addClientInventoryItem("contacts.sync");
        } else {
            item = new MctSelection(
                    "contacts.sync",
                    getCategoryName("contacts.sync"), 0, 0,
                    MctSelection.SelectionType.NON_TRANSFERABLE);
            item.setScanning(false);
        }
        dataSet.put("contacts.sync", item);

        // The non-transferable contacts row is always added, as an INFO row that never scans.
        MctSelection nonTransferableItem = addClientInventoryItem("contacts.sync.nonTransferrable");
        nonTransferableItem.setScanning(false);
        nonTransferableItem.setSelectionType(MctSelection.SelectionType.INFO);
        dataSet.put("contacts.sync.nonTransferrable",
                nonTransferableItem);

        // On tablets, messages are listed as non-transferable
        if (MctUtils.isTablet(mContext)) {
            item = addClientInventoryItem("messages.sync");
            item.setScanning(false);
            item.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
            dataSet.put("messages.sync", item);
        } else {
            if (hasPermission("messages.sync")) {
                item = addClientInventoryItem("messages.sync");
            } else {
                item = new MctSelection("messages.sync",
                        getCategoryName("messages.sync"), 0, 0,
                        MctSelection.SelectionType.NON_TRANSFERABLE);
                item.setScanning(false);
            }
            dataSet.put("messages.sync", item);
        }


        // Tablets get no call logs row at all, so calllogs.sync entries in later partial updates
        // find no row and are skipped.
        if (!MctUtils.isTablet(mContext)) {
            if (hasPermission("calllogs.sync")) {
                item = addClientInventoryItem("calllogs.sync");
            } else {
                item = new MctSelection("calllogs.sync",
                        getCategoryName("calllogs.sync"), 0, 0,
                        MctSelection.SelectionType.NON_TRANSFERABLE);
                item.setScanning(false);
            }
            dataSet.put("calllogs.sync", item);
        }
        item = addClientInventoryItem("photos.sync");
        item.setScanning(false);
        dataSet.put("photos.sync", item);

        item = addClientInventoryItem("videos.sync");
        item.setScanning(false);
        dataSet.put("videos.sync", item);

        item = addClientInventoryItem("music.sync");
        item.setScanning(false);
        dataSet.put("music.sync", item);

        item = addClientInventoryItem("document.sync");
        item.setScanning(false);
        dataSet.put("document.sync", item);

        item = addClientInventoryItem("settings.sync");
        item.setScanning(false);
        dataSet.put("settings.sync", item);

        // Publishes all seeded rows to the shared ClientInventoryDataSet in a single update.
        ClientInventoryDataSet.getInstance().updateInventoryDataSet(dataSet);
    }

    /**
     * Builds a row for the key with its display name, zero counts, type NOT_FOUND and scanning on.
     * It only returns the row; callers put it into their map.
     */
    private MctSelection addClientInventoryItem(final String key){
        final MctSelection item;
        item = new MctSelection(key, getCategoryName(key),
                0, 0, MctSelection.SelectionType.NOT_FOUND);
        item.setScanning(true);
        return item;
    }

    /**
     * Register SNT Inventory 2 receivers : 1 - Receiver to process Partial
     * Inventory 2 - Receiver to process Full Inventory
     */
    public void registerSntInventoryReceivers() {
        // The watchdog starts first, so its 30000 ms window counts from this call.
        startInventoryProgressTimer();
        // Seeding before registering means incoming partial updates find existing rows to update.
        initClientInventoryDataSet();
        IntentFilter partialInventoryDataFilter = new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
        MCTBroadcastManager.getInstance(mContext).registerReceiver(
                mPartialInventoryDataReceiver,
                partialInventoryDataFilter);
        // Progress, completion and not-enough-space events all arrive on this one action and are
        // told apart by MCT_EVENT_ID in the receiver.
        IntentFilter fullInventoryDataFilter = new IntentFilter(
                "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver");

        MCTBroadcastManager.getInstance(mContext).registerReceiver(
                mFullInventoryDataReceiver,
                fullInventoryDataFilter);
    }

    /**
     * Un-Register SNT Inventory 2 receivers : 1 - Receiver to process Partial
     * Inventory 2 - Receiver to process Full Inventory
     */
    public void unregisterSntInventoryReceivers() {
        // Only the two receivers are removed; a running watchdog timer keeps polling until it sees
        // a started inventory or times out.
        MCTBroadcastManager.getInstance(mContext).unregisterReceiver(
                mPartialInventoryDataReceiver);

        MCTBroadcastManager.getInstance(mContext).unregisterReceiver(
                mFullInventoryDataReceiver);
    }

    /**
     * Applies a partial inventory string of "category:count:scanning" entries
     * separated by ';' to the inventory data set.
     */
    private void populatePartialInventory(String partialInventory) {
        mLog.d(TAG, "populatePartialInventory(): " + partialInventory);
        try {
            ClientInventoryDataSet.getInstance();
            // Rows are looked up here by category key; only keys already present in this map get
            // updated.
            HashMap<String, MctSelection> dataSet = ClientInventoryDataSet.getInventoryDataSet();

            if (null == partialInventory || partialInventory.isEmpty())
                return;

            HashMap<String, MctSelection> updateItemDataSet = new HashMap<String, MctSelection>();

            // Split partial inventory data by every category
            List<String> myStrings = Arrays.asList(partialInventory.split("\\s*;\\s*"));
            int myStringsLength = (null != myStrings) ? myStrings.size() : 0;

            // Message and settings sub-categories are totalled across all entries and applied to
            // their single rows after the loop.
            boolean hasSmsCount = false;
            boolean hasMmsCount = false;
            boolean hasMmsAttachCount = false;
            int msgCount = 0;
            boolean settingsScanning = false ;
            int settingsCount = 0;

            for (int i = 0; i < myStringsLength; i++) {
                List<String> myString = Arrays.asList(myStrings.get(i).split("\\s*:\\s*"));
                // Entries that do not split into exactly three fields are skipped. A non-numeric
                // count makes parseInt throw, which ends the whole update in the outer catch.
                if(null == myString || myString.size() != 3) {
                    continue;
                }
                String categoryName = myString.get(0);
                String categoryCount = myString.get(1);
                Integer catCount = Integer.parseInt(categoryCount);
                String state = myString.get(2);
                // State "1" means still scanning; any other value means that category has
                // finished.
                boolean hasScanningCategory = true;
                if (null != state) {
                    hasScanningCategory = state.contentEquals("1");
                }

                mLog.d(TAG, "Category Name: " + categoryName + "; Count: "
                        + catCount + "; Scan State: " + hasScanningCategory);

                //if category is sms.sync or mms.sync or mms.sync.attachment, add the count
                boolean hasSettings = false;
                // For "sms.sync:5:1;mms.sync:2:0;mms.sync.attachments:3:0", msgCount becomes 10
                // and hasSmsCount is true, so on a phone with the messages permission the messages
                // row shows 10 and keeps scanning.
                if(categoryName.equals("sms.sync")) {
                    msgCount += catCount;
                    if(hasScanningCategory)
                        hasSmsCount = true ;
                }else if (categoryName.equals("mms.sync")) {
                    msgCount += catCount;
                    if(hasScanningCategory)
                        hasMmsCount = true ;
                }else if (categoryName.equals("mms.sync.attachments")) {
                    msgCount += catCount;
                    if(hasScanningCategory)
                        hasMmsAttachCount = true ;
                }
                // All settings sub-categories add into the single settings.sync row, which scans
                // if any of them still scans. For example,
                // "sound_settings:2:0;wallpaper_settings:1:0" gives a count of 3 and type PENDING.
                if(categoryName.equals("settings.sync") ||
                        categoryName.equals("sound_settings") ||
                        categoryName.equals("ringtone_settings") ||
                        categoryName.equals("wallpaper_settings") ||
                        categoryName.equals("screen_settings") ||
                        categoryName.equals("settings") ||
                        categoryName.equals("settings_restore_failed") ||
                        categoryName.equals("custom_restore_settings")) {
                   if(hasScanningCategory)
                       settingsScanning = true ;
                    settingsCount += catCount;
                    hasSettings = true;
                }


                // Aggregated categories are applied after the loop, so they skip the per-row
                // update below.
                if(categoryName.equals("sms.sync") ||
                        categoryName.equals("mms.sync") ||
                        categoryName.equals("mms.sync.attachments") ||
                       hasSettings){
                    continue;
                }

                MctSelection item = null;
                item = dataSet.get(categoryName);
                //do not update unknown categories, non-transferable contacts, or categories without permission
                if(item == null ||
                        categoryName.equals("contacts.sync.nonTransferrable") ||
                        !hasPermission(categoryName)){
                    continue;
                }

                // A finished category becomes PENDING with scanning off; a category that is still
                // scanning keeps its current selection type.
                item.setCount(Integer.parseInt(categoryCount));
                if (hasScanningCategory) {
                    item.setScanning(true);
                }else{
                    item.setScanning(false);
                    item.setSelectionType(MctSelection.SelectionType.PENDING);
                }
                updateItemDataSet.put(categoryName, item);
            }

            // Messages scan if any of the three message sub-categories reported state 1; the
            // summed count is applied either way. A string with no message entries therefore sets
            // the row to 0 and PENDING on a phone.
            boolean hasMessages = hasSmsCount || hasMmsCount || hasMmsAttachCount;
            // Without the messages permission the row is left exactly as it was seeded.
            if(hasPermission("messages.sync")) {
                MctSelection messagesItem = dataSet.get("messages.sync");
                if (messagesItem != null) {
                    // On tablets, messages are listed as non-transferable with no count
                    if (MctUtils.isTablet(mContext)) {
                        messagesItem.setCount(0);
                        messagesItem.setScanning(false);
                        messagesItem.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
                    } else {
                        messagesItem.setCount(msgCount);
                        if (hasMessages) {
                            messagesItem.setScanning(true);
                        } else {
                            messagesItem.setScanning(false);
                            messagesItem.setSelectionType(MctSelection.SelectionType.PENDING);
                        }
                    }
                    updateItemDataSet.put("messages.sync", messagesItem);
                }
            }
            // set settings count
            MctSelection settingsItem = dataSet.get("settings.sync");
            if(settingsItem != null)
            {
                settingsItem.setCount(settingsCount);
                if(settingsScanning){
                    settingsItem.setScanning(true);
                }else{
                    settingsItem.setScanning(false);
                    settingsItem.setSelectionType(MctSelection.SelectionType.PENDING);
                }
                updateItemDataSet.put("settings.sync", settingsItem);
            }
            // set non transferrable item
            MctSelection item = dataSet.get("contacts.sync.nonTransferrable");
            if(item != null){
                item.setSelectionType(MctSelection.SelectionType.INFO);
                item.setChecked(false);
                item.setScanning(false);
                updateItemDataSet.put("contacts.sync.nonTransferrable",
                        item);
            }

            // Only a non-empty map is pushed to the data set.
            if (updateItemDataSet.size() > 0) {
                 ClientInventoryDataSet.getInstance()
                    .updateInventoryDataSet(updateItemDataSet);
            }
            updateItemDataSet.clear();

        } catch (Exception err) {
            mLog.d(TAG,
                    "Exception in populatePartialInventory(): "
                            + err.toString());
        }
    }

    /**
     * Handles inventory progress (22) and inventory complete (23) events.
     */
    public void populateFullInventory(int eventType, Bundle eventData) {

        mLog.d(TAG, "populateFullInventory()");
        try {
            // Progress (22) builds a fresh row for a single category from the event's file count,
            // byte total and ETA. Keys missing from the bundle leave 0 or an empty string.
            if(eventType == 22) {

                mLog.d(TAG, "populateFullInventory.MCT_EVENT_ID_INVENTORY_PROGRESS");
                int totalFilesSelected = 0;
                long totalFilesSizeSelected = 0;
                String categoryName = "";
                String categoryETA = "";
                if (eventData.containsKey("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY"))
                    totalFilesSelected = eventData.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
                if (eventData.containsKey("MCT_EVENT_CURRENT_CATEGORY"))
                    categoryName = eventData.getString("MCT_EVENT_CURRENT_CATEGORY");
                if (eventData.containsKey("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY")) {
                    totalFilesSizeSelected = eventData.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
                    mLog.d(TAG, "Total Bytes: " + totalFilesSizeSelected);
                }
                if(eventData.containsKey("MCT_EVENT_ETA")) {
                    categoryETA = eventData.getString("MCT_EVENT_ETA");
                    mLog.d(TAG, "ETA: "+categoryETA);
                }

                MctSelection mctListItem = null;

                if (getCategoryName(categoryName).
                        equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    mctListItem = new MctSelection(categoryName,
                            getCategoryName(categoryName), 0,
                            MctSelection.SelectionType.NON_TRANSFERABLE);
                } else {
                    mctListItem = new MctSelection(categoryName,
                            getCategoryName(categoryName),
                            totalFilesSelected,
                            0, totalFilesSizeSelected, true, 0, categoryETA);
                }


                // The raw key is compared here, turning a non-transferable contacts progress row
                // into an unchecked, non-scanning INFO row.
                if (categoryName.equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                    mctListItem
                            .setSelectionType(MctSelection.SelectionType.INFO);
                    mctListItem.setChecked(false);
                    mctListItem.setScanning(false);
                }

                // On tablets, a messages progress row is forced to non-transferable, matching how
                // it was seeded.
                if (MctUtils.isTablet(mContext)) {
                    if (categoryName.equalsIgnoreCase("messages.sync")) {
                        mctListItem.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
                        mctListItem.setChecked(false);
                        mctListItem.setScanning(false);
                    }
                }

                // Rows for contacts, messages or call logs without permission are dropped. Every
                // other category passes hasPermission and is stored.
                if (hasPermission(categoryName)) {
                    ClientInventoryDataSet.getInstance().updateInventoryDataSet(
                                       categoryName, mctListItem);

                }
                mLog.d(TAG, "MCT_EVENT_ID_INVENTORY_PROGRESS - Name: "
                        + categoryName + "; Total Files: " + totalFilesSelected
                        + "; Total Size: " + totalFilesSizeSelected);
            } else if (eventType == 23) {
                mLog.d(TAG, "populateFullInventory.MCT_EVENT_ID_INVENTORY_COMPLETE");
                HashMap<String, MctSelection> inventoryCompleteDataSet = new HashMap<>();
                Iterator iterator = null;
                Map.Entry mapElement = null;
                // Raised before the rows are processed, so it stays true even if an exception
                // interrupts the loop below.
                inventoryScanCompleted = true;
                ClientInventoryDataSet clientInventoryDataSet = ClientInventoryDataSet.getInstance();
                HashMap<String, MctSelection> clientDataSet = clientInventoryDataSet.getInventoryDataSet();
                iterator = clientDataSet.entrySet().iterator();
                while(iterator.hasNext()) {
                    mapElement = (Map.Entry) iterator.next();
                    MctSelection mctSelection = (MctSelection) mapElement.getValue();
                    mctSelection.setChecked(mctSelection.getCount() > 0);
                    mctSelection.setScanning(false);

                    if (mctSelection.getKey().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                        mctSelection.setSelectionType(MctSelection.SelectionType.INFO);
                        mctSelection.setChecked(false);
                        mctSelection.setScanning(false);
                    }

                    // On tablets, messages are listed as non-transferable with no count
                    if (MctUtils.isTablet(mContext)) {
                        // This override applies only when the messages permission is granted.
                        if (mctSelection.getKey().equalsIgnoreCase("messages.sync")
                                && hasPermission(mctSelection.getKey())) {
                            mctSelection.setSelectionType(MctSelection.SelectionType.NON_TRANSFERABLE);
                            mctSelection.setCount(0);
                            mctSelection.setChecked(false);
                            mctSelection.setScanning(false);
                        }
                    }

                    inventoryCompleteDataSet.put((String) mapElement.getKey(), mctSelection);
                }

                if (inventoryCompleteDataSet.size() > 0) {
                    ClientInventoryDataSet.getInstance().updateInventoryDataSet(inventoryCompleteDataSet);
                }
                // Called after the final rows are pushed, even when the data set held no rows.
                ClientInventoryDataSet.getInstance().onInventoryScanCompleted();
                inventoryCompleteDataSet.clear();
            }
        } catch (Exception err) {
            mLog.d(TAG, "Exception in populateFullInventory(): " + err.toString());
        }
    }

    /*
     * Check if calllogs, contacts, or messages permission is granted
     */
    private boolean hasPermission(final String name) {
        mLog.d(TAG, "hasPermission() - " + name);
        boolean hasPermission = false;
        try {

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            // Defaults to granted so that names outside the switch pass.
            hasPermission = true;
            switch (name) {
                case "messages.sync":
                    if (mContext.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                        // Permission not granted
                        hasPermission = false;
                    }
                    break;
                case "contacts.sync":
                    if (mContext.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // Permission not granted
                        hasPermission = false;
                    }
                    break;
                case "calllogs.sync":
                    if (mContext.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        // Permission not granted
                        hasPermission = false;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception err) {
            mLog.d(TAG, "Exception in hasPermission(): " + err.toString());
            hasPermission = false;
        }
        mLog.d(TAG, "hasPermission() - " + name + "Permission Granted: " + hasPermission);
        return hasPermission;
    }

    /*
     * Return true if the passed in name is not one of the contacts, messages or call log categories
     */
    private boolean isMediaItem(String name) {
        // Keys are compared ignoring case, and a null name returns false.
        return name != null && !name.equalsIgnoreCase("contacts.sync")
                && !name.equalsIgnoreCase("contacts.sync.nonTransferrable") && !name.equalsIgnoreCase("messages.sync")
                && !name.equalsIgnoreCase("sms.sync") && !name.equalsIgnoreCase("mms.sync")
                && !name.equalsIgnoreCase("mms.sync.attachments") && !name.equalsIgnoreCase("calllogs.sync");
    }

    /**
     * Maps a category key to its localized display string, matching case exactly. All four message
     * keys share the messages label. Any unlisted key, including the settings sub-categories,
     * returns the literal "INVALID_KEY", and a null name throws NullPointerException.
     */
    public String getCategoryName(String name) {
        if (name.equals("messages.sync") || name.equals("sms.sync")
                || name.equals("mms.sync") || name.equals("mms.sync.attachments")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_messages);
        } else if (name.equals("contacts.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_contacts);
        } else if (name.equals("calllogs.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_call_logs);
        } else if (name.equals("photos.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_images);
        } else if (name.equals("videos.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_videos);
        } else if (name.equals("music.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_music);
        } else if (name.equals("document.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_documents);

        } else if (name.equals("contacts.sync.nonTransferrable")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_contacts_non_transferable);
        }
        else if (name.equals("settings.sync")) {
            return mContext
                    .getString(R.string.snt_mct_client_select_content_settings);
        }
        return "INVALID_KEY";
    }

    /**
     * Replaces any running watchdog with one that polls every 1000 ms, starting immediately. Each
     * run stops the timer once isInventoryStarted is true. Otherwise, once more than 30000 ms have
     * passed, it broadcasts CANCEL and stops. For example, with no events at all, the run near
     * 31000 ms sends CANCEL.
     */
    private void startInventoryProgressTimer() {
        try {
            mLog.d(TAG, "startInventoryProgressTimer()");
            // Cancels a watchdog left from an earlier registration before creating a new one.
            stopInventoryProgressTimer();
            m_InventoryProgressTimer = new Timer();
            m_InventoryProgressTimer.schedule(new TimerTask() {
                                          // Captured when the task object is built, just before
                                          // scheduling, so elapsed time is measured from this
                                          // start.
                                          long startTime = System.currentTimeMillis();

                                          @Override
                                          public void run() {
                                              if(isInventoryStarted) {
                                                  mLog.d(TAG, "isInventoryStarted stop timer");
                                                  // Timer allows cancel from inside its own task; the
                                                  // current run finishes and no further runs are
                                                  // scheduled.
                                                  stopInventoryProgressTimer();
                                              }else if ((System.currentTimeMillis() - startTime) > MCT_INVENTORY_PROGRESS_TIMEOUT) {
                                                  mLog.d(TAG, "Inventory progress is not received");
                                                  sendUserActionBroadcast("CANCEL");
                                                  stopInventoryProgressTimer();
                                              }
                                          }
                                      },
                    0, m_InventoryProgressTimerFrequency);
        } catch (Exception ex) {
            mLog.e(TAG, "startWifiConnectionTimer: " + ex.toString());
        }
    }

    /**
     * Does nothing when no timer is running. The field is nulled so the next start creates a new
     * Timer.
     */
    private void stopInventoryProgressTimer() {
        try {
            mLog.d(TAG, "stopInventoryProgressTimer()");
            if (m_InventoryProgressTimer != null) {
                m_InventoryProgressTimer.cancel();
                m_InventoryProgressTimer = null;
            }
        } catch (Exception ex) {
            mLog.e(TAG, "stopInventoryProgressTimer: " + ex.toString());
        }
    }

    /**
     * Sends the action string in the USER_ACTION extra through the same MCTBroadcastManager the
     * receivers are registered with.
     */
    private void sendUserActionBroadcast(String userAction){
        Intent intent = new Intent("com.minonia.mct.sntUserAction");
        intent.putExtra("USER_ACTION",userAction);

        MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Polling period of the watchdog, in milliseconds.
     */
    private int m_InventoryProgressTimerFrequency = 1000;

    /**
     * Watchdog limit in milliseconds; once it passes without a started inventory, CANCEL is
     * broadcast.
     */
    private int MCT_INVENTORY_PROGRESS_TIMEOUT = 30000;

    /**
     * Set by the receivers when a handled event arrives and never reset, so after the first event,
     * any later watchdog stops on its first run.
     */
    private boolean isInventoryStarted = false;

}
