/*
 * Turns collected content-transfer data into analytics events and queues each one on the
 * InstrumentationManager as an Event named after its table. The full path runs from run through
 * prepareForUpload. That path corrects dates on the target, merges source and target, and stamps
 * both with a shared static session id. It then aligns timeline and feedback, renames content
 * categories, sends every row and clears the merged result. Separate entry points send one
 * stand-alone table, only feedback rows, rows of one named table, or an MDI collection. Static
 * populate helpers fill Device and Account records from platform values.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.events.Event;
import com.minonia.mct.android.ui.launcher.dc.DataCollectionUtils;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.datacollector.Account;
import com.minonia.p2p.containers.datacollector.Application;
import com.minonia.p2p.containers.datacollector.Base;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Device;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.NPValue;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.containers.datacollector.Page;
import com.minonia.p2p.containers.datacollector.PageInteraction;
import com.minonia.p2p.containers.datacollector.Pages;
import com.minonia.p2p.containers.datacollector.mdi.MdiDataCollection;
import com.minonia.p2p.containers.datacollector.mdi.MdiErrors;
import com.minonia.p2p.containers.datacollector.mdi.MdiUrlClicks;
import com.minonia.p2p.helpers.Utils;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Each row sent goes through updateEmptyStrings first, so no event carries an empty or null value.
 */
public class DataCollectorHandler {

    /**
     * Static, so every instance shares one id. prepareForUpload creates it lazily,
     * setApplicationTransferSessionID can replace it, and uploadMdiDataCollection stamps it as is,
     * even while it is still null.
     */
    private static String appSessionID;

    /**
     * source may be null when constructed; prepareForUpload swaps in an empty DataCollection.
     * target must be non-null before run is called.
     */
    private DataCollection target, source;
    private Context context;
    protected String opco;
    private String countlyParameters;
    private String url, schemaUrl, dataUrl;
    private Log mLog;
    private UncaughtExceptionHelper mUncaughtExceptionHelper;

    public static final String SHARED_PREF_KEY_MANUAL_MDN = "manual_mdn";
    static final String TAG = DataCollectorHandler.class.getSimpleName();

    /**
     * Receives every Event built here. Both constructors assign it directly as well as it being
     * injectable.
     */
    @Inject

    protected InstrumentationManager mInstrumentationManager;

    /**
     * Set only by the single-table constructor and read only by tableUpload.
     */
    private String mTableName;
    private Base mTable;

    /**
     * Sets up the merged-collection path (run, upload, uploadFeedback, MDI). It leaves mTableName
     * and mTable unset.
     */
    public DataCollectorHandler(Log log, String countlyParameters,
            String opco, DataCollection target, DataCollection source, Context context, String url,
            String schemaUrl, String dataUrl,InstrumentationManager instrumentationManager,UncaughtExceptionHelper uncaughtExceptionHelper) {
        this.mLog = log;
        this.countlyParameters = countlyParameters;
        this.opco = opco;
        this.target = target;
        this.source = source;
        this.context = context;
        this.url = url;
        this.schemaUrl = schemaUrl;
        this.dataUrl = dataUrl;
        this.mUncaughtExceptionHelper = uncaughtExceptionHelper;
        mInstrumentationManager = instrumentationManager;
        mLog.i(TAG, "DataCollectorHandler initialised");
    }

    /**
     * Sets up the single-table path used by tableUpload. It leaves source, target and opco unset.
     */
    public DataCollectorHandler(Log log, String mTableName,
                                Base mTable, Context context,InstrumentationManager instrumentationManager) {
        mLog = log;
        this.mTableName = mTableName;
        this.mTable = mTable;
        this.context = context;
        mInstrumentationManager = instrumentationManager;
        mLog.d(TAG, "DataCollectionHandler init for table=%s", mTableName);
    }

    /**
     * Wraps mTable's data as the only row under mTableName and sends it as one Event. It then
     * broadcasts the metadata-reported update. The cast requires getData to yield String values.
     */
    public void tableUpload() {
        Map<String, List<Map<String, String>>> nps = new HashMap<String, List<Map<String, String>>>();

        List<Map<String, String>> npsObjectList = new ArrayList<Map<String, String>>();
        npsObjectList.add((Map<String, String>) mTable.getData());

        nps.put(mTableName, npsObjectList);

        // The map built above holds exactly one entry with one row, so this loop runs once.
        for (Entry<String, List<Map<String, String>>> entry : nps.entrySet()) {
            for (Map<String, String> npsData : entry.getValue()) {
                updateEmptyStrings(npsData);
                Event event = new Event(entry.getKey(), npsData);
                mInstrumentationManager.addEvent(event);
                mLog.d(TAG, "MCT analytics: " + entry.getKey() + " -> " + npsData);
            }
        }

        MctUpdateBroadcast.broadcastUpdate(context, MctUpdateBroadcast.MCT_EVENT_ID_METADATA_REPORTED);
    }

    public void run() {
        // Looks up key 1003 in the target's error map. The answer only decides whether the
        // persisted throwable is removed after the upload.
        boolean isReportingCrash = target.getErrors().getErrors()
                .containsKey(1003);

        prepareForUpload(isReportingCrash);
    }

    /**
     * Synchronized on this handler, so two calls on the same instance cannot interleave merge,
     * upload and clear. The step order matters: dates are fixed and session ids stamped before
     * normalize and upload, and reset runs last.
     */
    synchronized void prepareForUpload(boolean isReportingCrash) {
        mLog.d(TAG, "prepareForUpload: isReportingCrash=%b", isReportingCrash);

        // A missing source becomes an empty collection, so the merge and the timeline and feedback
        // steps below still have an object to work on.
        if (source == null) {
            source = new DataCollection();
            mLog.d(TAG, "Source cannot be retrieved");
        }

        source.setOpCo(opco);
        target.setOpCo(opco);

        fixDates(target);

        MergedCollection result = new MergedCollection(source, target);

        // The id is generated only when none exists yet. Later uploads reuse it, so their rows
        // share one session id until it is replaced externally.
        if (appSessionID == null) {
            appSessionID = UUID.randomUUID().toString();
        }

       DataCollectionUtils.dcHotspotValidation();

        setAppSessionID(appSessionID);
        // Source and target get the same id, so their rows can be matched up after upload.
        result.getSource().setSessionId(appSessionID);
        result.getTarget().setSessionId(appSessionID);
        android.util.Log.i(TAG, "appSessionID = " + appSessionID);

        result.normalize();

        normalizeTimeline();
        normalizeFeedback();

        replaceCategories(result.getTarget().getContents().getContents());

        upload(result);


        // This runs only after upload has queued the events, so the stored crash is still kept if
        // upload throws.
        if (isReportingCrash) {
            mUncaughtExceptionHelper.removePersistedThrowable();
        }

        reset(result);
    }

    /**
     * Resets invalid transfer start and end dates to the current time.
     *
     * @param target {@link DataCollection}
     */
    private void fixDates(DataCollection target) {
        // Afterwards neither date is null, zero or in the future, and start is not after end.
        // Example: start is missing and end is 10:00 today; start becomes now (say 10:05). Then
        // end is before start, so end is also reset to now.
        Application dataApplication;
        Date dateStart, dateEnd;
        Map<String, String> dataApplicationAsMap;

        dataApplication = target.getApplication();
        dataApplicationAsMap = dataApplication.getData();

        dateStart = getDateFromData(dataApplication, dataApplicationAsMap, "transfer_start");
        dateEnd = getDateFromData(dataApplication, dataApplicationAsMap, "transfer_end");

        if (isDateInvalid(dateStart)) {
            mLog.d(TAG, "Invalid start date: %s; Resetting to new Date()", toStringSafe(dateStart));
            dateStart = new Date();
            dataApplication.setTransferStart(dateStart);
        }

        // dateStart is non-null here because an invalid start was replaced above.
        if (isDateInvalid(dateEnd) || (dateStart.getTime() > dateEnd.getTime())) {
            mLog.d(TAG, "Invalid end date: %s; Resetting to new Date()", toStringSafe(dateEnd));
            dateEnd = new Date();
            dataApplication.setTransferEnd(dateEnd);
        }
    }

    /**
     * @param date examinee
     * @return "null" for a null date, otherwise the date's string form
     */
    private String toStringSafe(Date date) {
        return (date == null) ? "null" : date.toString();
    }

    /**
     * @param date examinee
     * @return true if date is null, zero or in the future, false otherwise
     */
    private boolean isDateInvalid(Date date) {
        return ((date == null) || (date.getTime() == 0) || (date.getTime() > System.currentTimeMillis()));
    }

    /**
     * Retrieves and parses the date. null if invalid.
     *
     * @param data    the application
     * @param dataMap {@link Application#getData()}
     * @param key     key of the date value
     * @return date parsed from `dataMap`
     */
    private Date getDateFromData(Application data, Map<String, String> dataMap, String key) {
        // Returns null for a missing or empty value, for a parse that yields null, and for a parse
        // that throws; the exception is logged and not rethrown.
        Date result = null;
        String value = dataMap.get(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                result = Utils.toDate(value);

                if (result != null) {
                    mLog.d(TAG, "getDateFromData: Date retrieved for key: %s; date=%s", key, result.toString());
                } else {
                    mLog.d(TAG, "getDateFromData: Null date parsed for key: %s", key);
                }
            } catch (Exception e) {
                mLog.d(TAG, "getDateFromData: Invalid value for key: %s", key);
                e.printStackTrace();
            }
        } else {
            mLog.d(TAG, "getDateFromData: Empty value for key: %s", key);
        }

        return result;
    }

    private void reset(MergedCollection result) {
        result.clear();
    }

    /**
     * Adds the MCTAdditional rows to the merged nps map (putAll replaces any existing entry with
     * that key) and sends one Event per row. It then broadcasts the metadata-reported update.
     */
    void upload(MergedCollection result) {
        Map<String, List<Map<String, String>>> nps = result.getNps();
        Map<String, List<Map<String, String>>> mctAdditionalNPS = getMCTAdditionalForAnalytics(result);
        nps.putAll(mctAdditionalNPS);

        for (Entry<String, List<Map<String, String>>> entry : nps.entrySet()) {
            for (Map<String, String> npsData : entry.getValue()) {

                String entryKey = entry.getKey();
                // Every row under an entry shares that entry's key, so break leaves the inner loop
                // at the first MCTUserFeedback row. None of those rows are sent here;
                // uploadFeedback sends them.
                if (("MCTUserFeedback").equals(entryKey)) {
                    break;
                } else {
                    updateEmptyStrings(npsData);
                    Event event = new Event(entry.getKey(), npsData);
                    mInstrumentationManager.addEvent(event);
                    mLog.d(TAG, "MCT analytics: " + entry.getKey() + " -> " + npsData);
                }

            }
        }
        if (countlyParameters != null) {
            countlyParameters.split(",");
        }
        MctUpdateBroadcast.broadcastUpdate(context, MctUpdateBroadcast.MCT_EVENT_ID_METADATA_REPORTED);
    }

    /**
     * Sends only MCTUserFeedback rows that are non-empty and whose origin equals "target" ignoring
     * case. A row with origin "Source" is skipped, and so is a row with no origin key. The result
     * is left uncleared and no broadcast is sent.
     */
    public void uploadFeedback(MergedCollection result) {
        Map<String, List<Map<String, String>>> nps = result.getNps();

        Map<String, List<Map<String, String>>> mctAdditionalNPS = getMCTAdditionalForAnalytics(result);
        nps.putAll(mctAdditionalNPS);

        for (Entry<String, List<Map<String, String>>> entry : nps.entrySet()) {
            for (Map<String, String> npsData : entry.getValue()) {

                String entryKey = entry.getKey();
                if ((("MCTUserFeedback").equals(entryKey)) && (npsData.size() != 0)
                        && npsData.containsKey("origin") && npsData.get("origin").equalsIgnoreCase("target")) {
                    updateEmptyStrings(npsData);
                    Event event = new Event(entry.getKey(), npsData);
                    mInstrumentationManager.addEvent(event);
                    mLog.d(TAG, "MCT analytics: FEEDBACK : " + entry.getKey() + " -> " + npsData);
                }

            }
        }


    }

    /**
     * Sends only the non-empty rows stored under tableName, then clears the merged result.
     * tableName must be non-null, because equals is called on it.
     */
    public void uploadCollectionByTableName(MergedCollection result, String tableName) {
        Map<String, List<Map<String, String>>> nps = result.getNps();

        Map<String, List<Map<String, String>>> mctAdditionalNPS = getMCTAdditionalForAnalytics(result);
        nps.putAll(mctAdditionalNPS);

        for (Entry<String, List<Map<String, String>>> entry : nps.entrySet()) {
            for (Map<String, String> npsData : entry.getValue()) {
                String entryKey = entry.getKey();

                if ((tableName.equals(entryKey)) && (npsData.size() != 0)) {
                    updateEmptyStrings(npsData);
                    Event event = new Event(entry.getKey(), npsData);
                    mInstrumentationManager.addEvent(event);
                    mLog.d(TAG, "MCT analytics: uploadCollectionByTableName : " + entry.getKey() + " -> " + npsData);
                }
            }
        }
        reset(result);
    }

    /**
     * Overwrites only keys that already exist, so the key set does not change during the loop.
     * Example: {size="", name="x"} becomes {size="0", name="x"}; a null value also becomes "0".
     */
    private void updateEmptyStrings(Map<String, String> npsData) {

        for (String key : npsData.keySet()) {
            if (StringUtils.isEmpty(npsData.get(key)))
                npsData.put(key, Integer.toString(0));
        }
    }

    /**
     * Returns a one-entry map under "MCTAdditional" holding the source NP rows followed by the
     * target NP rows.
     */
    private Map<String, List<Map<String, String>>> getMCTAdditionalForAnalytics(MergedCollection result) {
        Map<String, List<Map<String, String>>> mctAdditionalMap = new HashMap<String, List<Map<String, String>>>();

        List<Map<String, String>> mctAdditionalNPSList = addNps(result.getSource().getNpValues(),
                result.getTarget().getNpValues());

        mctAdditionalMap.put("MCTAdditional", mctAdditionalNPSList);

        return mctAdditionalMap;
    }

    /**
     * Source rows come first and target rows after them. A null value list adds nothing, but both
     * NPValues arguments must themselves be non-null.
     */
    List<Map<String, String>> addNps(NPValues sourceNps, NPValues targetNPValues) {
        List<Map<String, String>> npsList = new ArrayList<Map<String,String>>();
        List<NPValue> valuesList = sourceNps.getValues();

        if (valuesList != null) {
            for (int i = 0; i < valuesList.size(); i++) {
                npsList.add(valuesList.get(i).getData());
            }
        }

        valuesList = targetNPValues.getValues();

        if (valuesList != null) {
            for (int i = 0; i < valuesList.size(); i++) {
                npsList.add(valuesList.get(i).getData());
            }
        }

        return npsList;
    }

    /**
     * Matches the lower-cased name, so "Photos.Sync" matches "photos.sync" and gets the images
     * category string. Names not listed keep their value. A null name would throw.
     */
    private void replaceCategories(List<Content> contents) {
        for (Content content : contents) {
            switch (content.getName().toLowerCase()) {
                case "photos.sync":
                    content.setName(context.getResources().getString(R.string.mct_images_datacollection_category_key));
                    break;
                case "videos.sync":
                    content.setName(context.getResources().getString(R.string.mct_videos_datacollection_category_key));
                    break;
                case "contacts.sync":
                    content.setName(context.getResources().getString(R.string.mct_contacts_datacollection_category_key));
                    break;
                case "calllogs.sync":
                    content.setName(context.getResources().getString(R.string.mct_call_logs_datacollection_category_key));
                    break;
                case "document.sync":
                    content.setName(context.getResources().getString(R.string.mct_documents_datacollection_category_key));
                    break;
                case "messages.sync":
                    content.setName(context.getResources().getString(R.string.mct_messages_datacollection_category_key));
                    break;
                case "google.contacts.sync":
                    content.setName(
                            context.getResources().getString(R.string.mct_google_contacts_datacollection_category_key));
                    break;
                case "music.sync":
                    content.setName(context.getResources().getString(R.string.mct_music_datacollection_category_key));
                    break;
                case "contacts.sync.nontransferrable":
                    content.setName(context.getResources()
                            .getString(R.string.mct_contacts_non_transferrable_datacollection_category_key));
                    break;
                case "applications":
                    content.setName(context.getResources().getString(R.string.mct_applications_datacollection_category_key));
                    break;
                case "wallpapers":
                    content.setName(context.getResources().getString(R.string.mct_wallpapers_datacollection_category_key));
                    break;
                case "bookmarks":
                    content.setName(context.getResources().getString(R.string.mct_bookmarks_datacollection_category_key));
                    break;
                case "userdictionary":
                    content.setName(
                            context.getResources().getString(R.string.mct_userdictionary_datacollection_category_key));
                    break;
            }
        }
    }

    /**
     * Delegates to the static overload using this handler's context.
     */
    public void populate(Account account, String defaultMdn, boolean isMdmEnabled) {
        populate(context, account, defaultMdn, isMdmEnabled);
    }

    /**
     * A device whose manufacturer matches the checked value, ignoring case, gets a fixed OS name
     * and version. Any other device reports "android" and the platform release string.
     * Manufacturer and model are always copied.
     */
    public static void populate(Device device) {
        if (Build.MANUFACTURER.equalsIgnoreCase("RIM")) {
            device.setOs("Blackberry");
            device.setOsVersion("10.3.2");
        } else {
            device.setOs("android");
            device.setOsVersion(android.os.Build.VERSION.RELEASE);
        }

        device.setManufacturer(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
    }

    /**
     * Does nothing unless isMdmEnabled is true and both the account and the telephony service are
     * present. An empty line number falls back to defaultMdn when that is non-empty. The MSISDN is
     * recorded only when the resource flag is true, otherwise as "na". A SecurityException is
     * logged and swallowed, so the account may be left partly filled.
     */
    public static void populate(Context context, Account account, String defaultMdn, boolean isMdmEnabled) {
        if (isMdmEnabled) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if ((account != null) && (telephonyManager != null)) {
                    String mdn = telephonyManager.getLine1Number();
                    if (TextUtils.isEmpty(mdn) && !TextUtils.isEmpty(defaultMdn)) {
                        mdn = defaultMdn;
                    }
                    account.setMSISDN(
                            context.getResources().getBoolean(R.bool.mct_is_record_device_mdn) ? mdn : "na");
                    account.setIMEI(MctUtils.getDeviceIMEI(context));
                }
            } catch (SecurityException e) {
                new LogImpl().i("DataCollectionHandler.populate", "Required permissions for Android M", e);
            }
        }
    }

    public static String getAppSessionID() {
        return appSessionID;
    }

    /**
     * An instance method that writes the static id, so the change is visible to every handler.
     */
    protected void setAppSessionID(String appSessionID) {
        DataCollectorHandler.appSessionID = appSessionID;
    }

    /**
     * A non-null value here is reused by the next prepareForUpload; null makes that call generate
     * a fresh UUID.
     */
    public static void setApplicationTransferSessionID(String sessionID){
        appSessionID=sessionID;
    }

    /**
     * Copies the target's timeline onto the source, but only when both applications exist.
     */
    private void normalizeTimeline() {

       if(source.getApplication()!=null && target.getApplication()!=null) {
           int transferTimeLine = target.getApplication().getTimeLine();
           source.getApplication().setTimeLine(transferTimeLine);
       }
    }


    /**
     * Source feedback is always dropped. Target feedback is kept only while the static
     * DataCollection.enableFeedback flag is true.
     */
    private void normalizeFeedback() {
        source.getFeedback().clear();
        if (!DataCollection.enableFeedback){
            target.getFeedback().clear();
        }
    }

    /**
     * Stamps opco, the shared session id and origin "target", then builds rows under six keys:
     * MDIAdditional, MDIInsurance, MDIErrors, MDIUrlClicks, MDIPages and MDIPageInteractions. It
     * sends one Event per row and finally clears the MDI collection. No broadcast is sent.
     */
    public void uploadMdiDataCollection(MdiDataCollection mdiDataCollection) {
        mdiDataCollection.setOpCo(opco);
        mdiDataCollection.setSessionId(appSessionID);
        mdiDataCollection.setOrigin("target");

        HashMap<String, List<Map<String, String>>> mctAdditionalNPS = new HashMap<String, List<Map<String, String>>>();
        List<Map<String, String>> mctAdditionalNPSList = addMdiNps(mdiDataCollection.getMdiNpValues());
        mctAdditionalNPS.put("MDIAdditional", mctAdditionalNPSList);

        mctAdditionalNPSList = addMdiNps(mdiDataCollection.getMdiInsurance());
        mctAdditionalNPS.put("MDIInsurance", mctAdditionalNPSList);

        appendMdiErrors(mctAdditionalNPS, mdiDataCollection.getMdiErrors());
        appendMdiUrlClicks(mctAdditionalNPS, mdiDataCollection.getUrlClicks());
        addMdiPages(mctAdditionalNPS, mdiDataCollection.getMdiPages());

        for (Entry<String, List<Map<String, String>>> entry : mctAdditionalNPS.entrySet()) {
            for (Map<String, String> npsData : entry.getValue()) {
                updateEmptyStrings(npsData);
                Event event = new Event(entry.getKey(), npsData);
                mInstrumentationManager.addEvent(event);
                mLog.d(TAG, "Uploading : MDI analytics : " + entry.getKey() + " -> " + npsData);
            }
        }

        resetMdiDataCollection(mdiDataCollection);
    }

    private void resetMdiDataCollection(MdiDataCollection mdiDataCollection) {
        mdiDataCollection.clear();
    }

    /**
     * Adds one row per error object and replaces any earlier MDIErrors entry in result.
     */
    void appendMdiErrors(HashMap<String, List<Map<String, String>>> result, MdiErrors mdiErrors) {
        List<Map<String, String>> mdiErrorList = new ArrayList<Map<String, String>>();
        List<Base> errorObjectList = mdiErrors.getErrorObjects();
        for (Base error : errorObjectList) {
            mdiErrorList.add(error.getData());
        }

        result.put("MDIErrors", mdiErrorList);
    }

    /**
     * Adds one row per URL click and replaces any earlier MDIUrlClicks entry in result.
     */
    void appendMdiUrlClicks(HashMap<String, List<Map<String, String>>> result, MdiUrlClicks urlClicks) {
        List<Map<String, String>> mdiErrorList = new ArrayList<Map<String, String>>();
        List<Base> urlClicksList = urlClicks.getUrlClickObjects();
        for (Base urlClick : urlClicksList) {
            mdiErrorList.add(urlClick.getData());
        }

        result.put("MDIUrlClicks", mdiErrorList);
    }

    /**
     * Splits pages into two tables: page rows under MDIPages and all of their interaction rows
     * under MDIPageInteractions.
     */
    void addMdiPages(HashMap<String, List<Map<String, String>>> result, Pages pages) {
        ArrayList<Map<String, String>> mdiPageList = new ArrayList<Map<String, String>>();
        ArrayList<Map<String, String>> mdiPageInteractionList = new ArrayList<Map<String, String>>();
        addMdiPages(mdiPageList, mdiPageInteractionList, pages);

        result.put("MDIPages", mdiPageList);
        result.put("MDIPageInteractions", mdiPageInteractionList);
    }

    /**
     * Each page's row is added before its interactions are. Page order follows the iteration order
     * of the map that getPages returns.
     */
    void addMdiPages(List<Map<String, String>> pagesList, List<Map<String, String>> pageInteractionsList, Pages pages) {
        for (Entry<String, Page> page : pages.getPages().entrySet()) {
            pagesList.add(page.getValue().getData());

            for (PageInteraction pageInteraction : page.getValue().getInteractions()) {
                pageInteractionsList.add(pageInteraction.getData());
            }

        }
    }

    /**
     * A null value list yields an empty list. The key is still put in the map but produces no
     * events.
     */
    List<Map<String, String>> addMdiNps(NPValues sourceNps) {
        List<Map<String, String>> npsList = new ArrayList<Map<String,String>>();
        List<NPValue> valuesList = sourceNps.getValues();

        if (valuesList != null) {
            for (int i = 0; i < valuesList.size(); i++) {
                npsList.add(valuesList.get(i).getData());
            }
        }

        return npsList;
    }
}
