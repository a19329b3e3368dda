/*
 * Scans the device's content categories on parallel low-priority threads, records each result as
 * an Item in a shared ItemCollection inventory, and publishes the resulting files and per-category
 * status strings through OTGManager. extract() weighs the categories that the comma-separated
 * sequence selects and excludedContent does not remove, to size percentage steps. It then starts
 * the media thread unconditionally, plus one controller thread for each other selected group whose
 * permission is granted, and blocks until they end. The messages and contacts controllers fan out
 * into sub-threads (mms/sms, sim/legacy/regular), whose Thread fields stop_extract() and
 * cancelInventoryCategories() interrupt. Per-group running flags feed isCategoryScanning(), which
 * the status-string builders read whenever a controller finishes.
 */
package com.minonia.mct.sdk.engines;

import android.content.Context;

import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.ZipUtils;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.AggregatedContactsExtractor;
import com.minonia.mct.sdk.content.extractors.AppShortcutsExtractor;
import com.minonia.mct.sdk.content.extractors.ContactsExtractor;
import com.minonia.mct.sdk.content.extractors.ContactsExtractorMarshmallowCompat;
import com.minonia.mct.sdk.content.extractors.ContactsLegacyExtractor;
import com.minonia.mct.sdk.content.extractors.DocumentsExtractor;
import com.minonia.mct.sdk.content.extractors.ImageExtractor;
import com.minonia.mct.sdk.content.extractors.MediaExtractor;
import com.minonia.mct.sdk.content.extractors.MusicExtractor;
import com.minonia.mct.sdk.content.extractors.RawContactsExtractor;
import com.minonia.mct.sdk.content.extractors.VideoExtractor;
import com.minonia.mct.sdk.content.extractors.settings.SettingsIO;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.extractors.settings.WifiIO;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Extracts the device content (contacts, media, messages, call logs, settings, app shortcuts)
 * into the inventory and makes the resulting files available over OTG.
 */
public class ExtractionEngine implements TransferConstants {

    /**
     * Every sequence string is split on SEPARATOR by setSequence, and each resulting token is a
     * category name that shouldExtract looks up.
     */
    public static final String CUT_DOWN_SEQUENCE = "contacts.sync,photos.sync,videos.sync";
    /**
     * The trailing comma lets a category be appended as its own token. FULL_SEQUENCE +
     * APP_SHORTCUTS_CATEGORY ends in "...,wifi,wallpapers,application_shortcuts.sync". Without
     * that suffix, String.split drops the trailing empty string, so no empty category appears.
     */
    public static final String FULL_SETTINGS_SEQUENCE = "wifi,wallpapers" + ",";
    /**
     * Expands to the eight ".sync" categories followed by "wifi,wallpapers,". The last two are the
     * SettingsIO ids that extractSettings checks individually.
     */
    public static final String FULL_SEQUENCE = "contacts.sync,photos.sync,videos.sync,music.sync,document.sync,calllogs.sync,messages.sync,settings.sync" + "," + FULL_SETTINGS_SEQUENCE;
    public static final String WINDOWS_SEQUENCE = "contacts.sync,photos.sync,videos.sync,music.sync,document.sync";
    public static final String IOS_SEQUENCE = "contacts.sync,photos.sync,videos.sync,document.sync";
    /**
     * Joined onto the cache directory path by getDefaultContactsVcfFileName, which the main
     * constructor uses to set contactsVfcFile.
     */
    public static final String DEFAULT_CONTACTS_VCF_FILE_NAME = "contactVcards.vcf";
    private static final String APP_SHORTCUTS_CATEGORY = "application_shortcuts.sync";
    static final String SEPARATOR = ",";
    static final String TAG = "ExtractionEngine";
    /**
     * Sent as the OTG status bytes for contacts, messages or call logs when the matching
     * permission is missing. It is also sent for contacts when no contacts extractor could be
     * created.
     */
    private static final String DENIED_PERM = "denied:denied";
    private final Context context;
    /**
     * Not final because the convenience constructor passes null and instantiateContactExtractor
     * fills it in lazily. It stays null while the contacts permission is missing, which
     * extractContacts checks before starting any contact sub-thread.
     */
    protected ContactsExtractor contactsExtractor;
    final ImageExtractor imageExtractor;
    final VideoExtractor videoExtractor;
    final MusicExtractor musicExtractor;
    final DocumentsExtractor documentsExtractor;
    final MctMessagesUtil messagesUtil;
    final AppShortcutsExtractor appShorcutsExtractor;
    private final Log log;
    /**
     * A fixed-size list from Arrays.asList. It is only ever replaced whole by setSequence, never
     * modified, and both that method and shouldExtract synchronize on the engine.
     */
    List<String> sequence;
    List<String> excludedContent = new ArrayList<>();
    /**
     * Written only by the legacy contacts sub-thread, so both counters stay 0 unless
     * mLegacyContactExtraction is set.
     */
    int extractedStandardContacts;
    int skippedStandardContacts;
    Settings settings;
    /**
     * Prepended to each OTG file name via String.format(uniqueID + "%s", name). For example, the
     * sms file is published as uniqueID followed by "sms.sync.json".
     */
    String uniqueID;
    private String contactsVfcFile;
    private ItemCollection inventory;
    /**
     * Read only by extractContacts to decide whether the legacy sub-thread runs, so setting it
     * after instantiateContactExtractor in the convenience constructor is enough.
     */
    private boolean mLegacyContactExtraction = false;
    private boolean mbAggregatedContact = false;
    /**
     * Set by stop_extract and by interrupted courtesy sleeps in the contacts and settings
     * callbacks. Once true, extract's contacts poll loop ends and extractContacts skips publishing
     * the vcf file.
     */
    private boolean bShuttingDown = false;
    /**
     * Weighted count of selected categories computed at the start of extract. The integer step
     * that returnProgress adds per finished category is 99 divided by this, and
     * mPercentageProgress is the running sum reported to percentageCallback.
     */
    int mTotalCategories;
    int mCategoryIncrement;
    int mPercentageProgress;
    /**
     * Controller thread references, one per category group, kept so stop_extract and
     * cancelInventoryCategories can interrupt or join them.
     */
    Thread contactThread = null;
    Thread mediaThread = null;
    Thread messagesThread = null;
    Thread SettingsThread = null;
    Thread callsThread = null;
    /**
     * Each flag is set true just before its controller starts and false at the end of its run.
     * isCategoryScanning turns these flags into the 1/0 scanning field of the status strings.
     */
    boolean contactThreadRunning = false;
    boolean messagesThreadRunning = false;
    boolean mediaThreadRunning = false;
    boolean settingsThreadRunning = false;
    boolean callsThreadRunning = false;
    boolean appShortcutsThreadRunning = false;
    /**
     * Sub-threads created by extractMessages (mms, sms) and extractContacts (sim, legacy,
     * regular). They are null until those controllers run.
     */
    Thread mmsThread = null;
    Thread smsThread = null;
    Thread simThread = null;
    Thread legacyThread = null;
    Thread regExtThread = null;
    Thread appShortcutsThread = null;
    /**
     * mmsCount and smsCount hold the values returned by the exports. mmsACount holds
     * ZipUtils.zipFolder's result; when positive, the attachments zip name goes into the messages
     * ready status, otherwise "none".
     */
    int mmsCount = 0;
    int smsCount = 0;
    int mmsACount = 0;
    private PercentageCallback percentageCallback;

    /**
     * Sets only the context, log, an empty inventory and uniqueID. The sequence, contactsVfcFile
     * and every extractor stay null.
     */
    public ExtractionEngine(Context context, Log log) {
        this.context = context;
        this.log = log;
        inventory = new ItemCollection();

        contactsExtractor = null;
        imageExtractor = null;
        videoExtractor = null;
        musicExtractor = null;
        documentsExtractor = null;
        messagesUtil = null;
        appShorcutsExtractor = null;
        uniqueID = "9c892fbd-8cac-4476-adfa-11799eac6ba9";
    }

    public ExtractionEngine(String sequence, Context context, Log log,
                            ContactsExtractor contactsExtractor,
                            MctMessagesUtil messagesUtil,
                            ImageExtractor imageExtractor,
                            VideoExtractor videoExtractor,
                            MusicExtractor musicExtractor,
                            DocumentsExtractor documentsExtractor,
                            AppShortcutsExtractor appShortcutsExtractor) {
        // The sequence is split before anything else, so shouldExtract works as soon as the
        // constructor returns. A null sequence string throws from split.
        setSequence(sequence);
        this.context = context;
        this.log = log;
        inventory = new ItemCollection();
        this.contactsExtractor = contactsExtractor;
        this.imageExtractor = imageExtractor;
        this.videoExtractor = videoExtractor;
        this.musicExtractor = musicExtractor;
        this.documentsExtractor = documentsExtractor;
        this.messagesUtil = messagesUtil;
        this.appShorcutsExtractor = appShortcutsExtractor;

        // Points contactsVfcFile at the cache-directory default. The legacy contacts extractor
        // writes there unless setContactsVfcFile changes it before extract.
        setDefaultContactsVcfFileName();
        bShuttingDown = false;

        log.d(TAG, "<init sequence> %s", sequence);
        uniqueID = UUID.randomUUID().toString();
        uniqueID = "9c892fbd-8cac-4476-adfa-11799eac6ba9";
    }

    /**
     * Splits on commas and swaps in the new list under the engine lock, so shouldExtract never
     * sees a partial update. For example, "contacts.sync,photos.sync," yields two entries.
     */
    public synchronized void setSequence(String sequence) {
        this.sequence = Arrays.asList(sequence.split(SEPARATOR));
    }

    public PercentageCallback getPercentageCallback() {
        return percentageCallback;
    }

    public void setPercentageCallback(PercentageCallback percentageCallback) {
        this.percentageCallback = percentageCallback;
    }

    /**
     * Builds the full-sequence engine, appending the shortcuts category and creating its extractor
     * only when addAppShortcutExtractor is true. Video and music extractors receive outputFolder;
     * contacts start as null.
     */
    public ExtractionEngine(Context c, Log log, MctMessagesUtil messagesUtil, String outputFolder, boolean aggregatedContact, boolean legacyContactExtraction, boolean addAppShortcutExtractor, List<String> excludedContent) throws IOException {
        this(
         addAppShortcutExtractor ? FULL_SEQUENCE + APP_SHORTCUTS_CATEGORY : FULL_SEQUENCE,
         c,
         log,
         null,
         messagesUtil,
         new ImageExtractor(c, log),
         new VideoExtractor(c, outputFolder, log),
         new MusicExtractor(c, outputFolder, log),
         new DocumentsExtractor(c, log),
         addAppShortcutExtractor ? new AppShortcutsExtractor(c, log) : null);
        // Must be assigned before instantiateContactExtractor, because that flag picks
        // AggregatedContactsExtractor over RawContactsExtractor.
        this.mbAggregatedContact = aggregatedContact;
        instantiateContactExtractor();
        this.mLegacyContactExtraction = legacyContactExtraction;

        // A null exclusion list becomes an empty one, so getExcludedContent never returns null
        // after this constructor.
        this.excludedContent = (excludedContent == null ? new ArrayList<String>() : excludedContent);
    }

    /**
     * Safe to call more than once; an extractor is only created when none exists yet.
     *
     * @throws IOException
     */
    private void instantiateContactExtractor() throws IOException {
        if (contactsExtractor == null) {
            // Holds PermissionUtil's lock across the permission check and the extractor
            // construction. The finally block releases it even when a constructor throws.
            PermissionUtil.lock();
            log.d(TAG, "instantiateContactExtractor try to instantiate extractor, mbAggregatedContact=%b", mbAggregatedContact);
            try {
                // With the contacts permission, aggregated mode builds the vCard helper from one
                // account resource, and raw mode from two resources plus a false flag.
                if (PermissionUtil.hasSelfPermission(context, PermissionUtil.PermissionConstants.PERMISSIONS_CONTACT)) {
                    try {
                        contactsExtractor = mbAggregatedContact ?
                         new AggregatedContactsExtractor(context, new ContactVcardImpl(context, R.xml.account)) :
                         new RawContactsExtractor(context, new ContactVcardImpl(context, false, R.xml.account_rawcontact, R.xml.account));
                    } catch (SecurityException se) {
                        // A SecurityException thrown despite the permission check falls back to
                        // ContactsExtractorMarshmallowCompat, so the field is non-null on this
                        // path.
                        log.i(TAG, "instantiateContactExtractor Still Android M+ permissions denied!", se);
                        contactsExtractor = new ContactsExtractorMarshmallowCompat(context);
                    }
                } else {
                    log.i(TAG, "instantiateContactExtractor Not ready to init Vox on Android M. Create compatible [empty] extractor");
                    // Leaving the field null makes a later call retry. extractContacts calls this
                    // again on its own thread and reports DENIED_PERM if it is still null.
                    contactsExtractor = null;
                }
            } finally {
                PermissionUtil.unlock();
            }
        }
    }

    /**
     * Narrows an ongoing scan to what an iOS or Windows target accepts: it replaces the sequence,
     * interrupts the message, call and shortcut threads, waits for the controllers, then removes
     * their inventory entries. Any other sourceOS value, compared case-insensitively with the enum
     * names, leaves everything as is.
     */
    public void cancelInventoryCategories(String sourceOS) {

        if (sourceOS.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0) {
            setSequence(IOS_SEQUENCE);
            log.d(TAG, "CONTENT-SCAN: Interrupting MMS thread");
            // The contact threads are neither interrupted nor joined here, so contacts keep
            // extracting on both branches.
            stopThread(mmsThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting SMS thread");
            stopThread(smsThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting SIM thread");
            stopThread(simThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting Messages thread");
            stopThread(messagesThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting Calls thread");
            stopThread(callsThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting AppShortcuts thread");
            stopThread(appShortcutsThread);

            // Joining before deleting keeps a controller that ends late from re-adding the items
            // removed below. The media thread is joined without being interrupted, so this waits
            // for all media extraction to finish.
            try {
                log.d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
                if (mediaThread != null) {
                    mediaThread.join();
                }
                log.d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
                if (messagesThread != null) {
                    messagesThread.join();
                }
                log.d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
                if (callsThread != null) {
                    callsThread.join();
                }
                log.d(TAG, "CONTENT-SCAN: Checking if AppShortcuts thread is finished");
                if (appShortcutsThread != null) {
                    appShortcutsThread.join();
                }
            } catch (InterruptedException e) {
                log.d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", e);
            }

            inventory.deleteStandardItem("calllogs.sync");
            inventory.deleteStandardItem("sms.sync");
            inventory.deleteStandardItem("mms.sync");
            inventory.deleteStandardItem("messages.sync");
            inventory.deleteStandardItem("mms.sync.attachments");
            inventory.deleteStandardItem(APP_SHORTCUTS_CATEGORY);
            // Only the iOS branch drops music as a media type, matching IOS_SEQUENCE, which lacks
            // music.sync while WINDOWS_SEQUENCE keeps it.
            inventory.deleteMediaType("music.sync");
        } else if (sourceOS.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0) {
            setSequence(WINDOWS_SEQUENCE);
            log.d(TAG, "CONTENT-SCAN: Interrupting MMS thread");
            stopThread(mmsThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting SMS thread");
            stopThread(smsThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting SIM thread");
            stopThread(simThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting Messages thread");
            stopThread(messagesThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting Calls thread");
            stopThread(callsThread);
            log.d(TAG, "CONTENT-SCAN: Interrupting AppShortcuts thread");
            stopThread(appShortcutsThread);

            try {
                log.d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
                if (mediaThread != null) {
                    mediaThread.join();
                }
                log.d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
                if (messagesThread != null) {
                    messagesThread.join();
                }
                log.d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
                if (callsThread != null) {
                    callsThread.join();
                }
                log.d(TAG, "CONTENT-SCAN: Checking if AppShortcuts thread is finished");
                if (appShortcutsThread != null) {
                    appShortcutsThread.join();
                }
            } catch (InterruptedException e) {
                log.d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", e);
            }

            inventory.deleteStandardItem("calllogs.sync");
            inventory.deleteStandardItem("sms.sync");
            inventory.deleteStandardItem("mms.sync");
            inventory.deleteStandardItem("messages.sync");
            inventory.deleteStandardItem("mms.sync.attachments");
            inventory.deleteStandardItem(APP_SHORTCUTS_CATEGORY);

        }
    }

    /**
     * True only when the category is in the sequence and not excluded. For example, with
     * FULL_SEQUENCE and excludedContent ["music.sync"], "music.sync" gives false and "videos.sync"
     * gives true.
     */
    synchronized boolean shouldExtract(String category) {
        return sequence.contains(category) && (excludedContent == null || !excludedContent.contains(category));
    }

    public ItemCollection getInventory() {
        return inventory;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Blocks the calling thread until every started controller has ended, or until the contacts
     * poll loop stops.
     */
    public void extract(final ContentProgress progress) {

        // Contacts and messages count 2 each; every other category counts 1. With FULL_SEQUENCE
        // plus shortcuts, the weights sum to 13, so each returnProgress call adds 99/13 = 7. That
        // run makes 13 such calls (messages 3, settings 3, media 4, one each for contacts, calls
        // and shortcuts), reaching 91.
        mPercentageProgress = 0;
        mTotalCategories = 0;
        mTotalCategories += shouldExtract("videos.sync") ? 1 : 0;
        mTotalCategories += shouldExtract("photos.sync") ? 1 : 0;
        mTotalCategories += shouldExtract("music.sync") ? 1 : 0;
        mTotalCategories += shouldExtract("document.sync") ? 1 : 0;
        mTotalCategories += shouldExtract("contacts.sync") ? 2 : 0;
        mTotalCategories += shouldExtract("messages.sync") ? 2 : 0;
        mTotalCategories += shouldExtract("calllogs.sync") ? 1 : 0;
        mTotalCategories += shouldExtract("wallpapers") ? 1 : 0;
        mTotalCategories += shouldExtract("wifi") ? 1 : 0;
        mTotalCategories += shouldExtract("settings.sync") ? 1 : 0;
        mTotalCategories += shouldExtract(APP_SHORTCUTS_CATEGORY) ? 1 : 0;
        // The guard avoids division by zero when nothing is selected. In that case every
        // returnProgress adds 0.
        mCategoryIncrement = mTotalCategories > 0 ? 99/mTotalCategories : 0;

        // With permission and selection, both contacts items start as pending and the controller
        // runs. With permission but no selection, only a pending contacts.sync item with count 0
        // is added. Without permission, the items are marked denied and DENIED_PERM is published
        // whether or not contacts were selected.
        if (PermissionUtil.hasSelfPermission(context, PermissionUtil.PermissionConstants.PERMISSIONS_CONTACT)) {
            if (shouldExtract("contacts.sync")) {
                updateContactsPermissionDenyed(false);
                contactThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        log.d(TAG, "CONTENT-SCAN: Enter Contact Extraction Controller Thread");
                        extractContacts(progress);
                        returnProgress("contacts.sync");
                        log.d(TAG, "CONTENT-SCAN: Exit Contact Extraction Controller Thread");
                        contactThreadRunning = false;
                        OTGUpdateStatus();
                    }
                });
                // The flag is raised before start() so isCategoryScanning already reports 1 when
                // the thread begins. The run body clears it before OTGUpdateStatus, so the
                // published status shows this group as done.
                contactThreadRunning = true;
                contactThread.setPriority(Thread.MIN_PRIORITY);
                contactThread.start();
            } else {
                if (inventory != null) {
                    inventory.addStandardItem("contacts.sync", new Item("contacts.sync", null, "pending", 0, 0));
                }
            }
        } else {
            updateContactsPermissionDenyed(true);
            OTGManager.OTGContactsStatus(DENIED_PERM.getBytes());
        }

        // Started regardless of the sequence. Inside, extractMedia(progress, extractor) skips each
        // media type that shouldExtract rejects.
        mediaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.d(TAG, "CONTENT-SCAN: Enter Media Extraction Controller Thread");
                extractMedia(progress);
                log.d(TAG, "CONTENT-SCAN: Exit Media Extraction Controller Thread");
                mediaThreadRunning = false;
                OTGUpdateStatus();
            }
        });
        mediaThreadRunning = true;
        mediaThread.setPriority(Thread.MIN_PRIORITY);
        mediaThread.start();

        // Same three-way choice as contacts. The granted path marks mms, mms attachments and sms
        // as pending, and the unselected path adds only a pending messages.sync.
        if (PermissionUtil.hasSelfPermission(context, PermissionUtil.PermissionConstants.PERMISSIONS_MESSAGE)) {
            if (shouldExtract("messages.sync")) {
                updateMessagesPermissionDenyed(false);
                messagesThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        log.d(TAG, "CONTENT-SCAN: Enter Messages Extraction Controller Thread");
                        extractMessages(progress);
                        returnProgress("messages.sync");
                        log.d(TAG, "CONTENT-SCAN: Exit Messages Extraction Controller Thread");
                        messagesThreadRunning = false;
                        OTGUpdateStatus();
                    }
                });
                messagesThreadRunning = true;
                messagesThread.setPriority(Thread.MIN_PRIORITY);
                messagesThread.start();
            } else {
                if (inventory != null) {
                    inventory.addStandardItem("messages.sync", new Item("messages.sync", null, "pending", 0, 0));
                }
            }
        } else {
            updateMessagesPermissionDenyed(true);
            OTGManager.OTGMessagesStatus(DENIED_PERM.getBytes());
        }

        // Unlike contacts and messages, the granted path adds no pending item up front.
        // calllogs.sync appears once extractCalls reports progress.
        if (PermissionUtil.hasSelfPermission(context, PermissionUtil.PermissionConstants.PERMISSIONS_CALL_LOG)) {
            if (shouldExtract("calllogs.sync")) {
                callsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        log.d(TAG, "CONTENT-SCAN: Enter Calls Extraction Controller Thread");
                        extractCalls(progress);
                        returnProgress("calllogs.sync");
                        log.d(TAG, "CONTENT-SCAN: Exit Calls Extraction Controller Thread");
                        callsThreadRunning = false;
                        OTGUpdateStatus();
                    }
                });
                callsThreadRunning = true;
                callsThread.setPriority(Thread.MIN_PRIORITY);
                callsThread.start();
            } else {
                if (inventory != null) {
                    inventory.addStandardItem("calllogs.sync", new Item("calllogs.sync", null, "pending", 0, 0));
                }
            }
        } else {
            updateCallLogsPermissionDenied(true);
            OTGManager.OTGCallsStatus(DENIED_PERM.getBytes());
        }

        // No permission is checked here. extractSettings must run first because it assigns the
        // settings field that extractSettingDetails passes to exportSettings.
        if (shouldExtract("settings.sync")) {
            SettingsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: Enter Settings Extraction Controller Thread");
                    settings = extractSettings(progress);
                    extractSettingDetails(progress);
                    returnProgress("settings.sync");
                    log.d(TAG, "CONTENT-SCAN: Exit Settings Extraction Controller Thread");
                    settingsThreadRunning = false;
                    OTGUpdateStatus();
                }
            });
            settingsThreadRunning = true;
            SettingsThread.setPriority(Thread.MIN_PRIORITY);
            SettingsThread.start();
        }

        // Only started when the category is in the sequence, which the convenience constructor
        // arranges exactly when it also creates appShorcutsExtractor.
        if (shouldExtract(APP_SHORTCUTS_CATEGORY)) {
            appShortcutsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: Enter App Shortcuts Extraction Controller Thread");
                    extractAppShortcuts(progress);
                    returnProgress(APP_SHORTCUTS_CATEGORY);
                    log.d(TAG, "CONTENT-SCAN: Exit App Shortcuts Extraction Controller Thread");
                    appShortcutsThreadRunning = false;
                    OTGUpdateStatus();
                }
            });
            appShortcutsThreadRunning = true;
            appShortcutsThread.setPriority(Thread.MIN_PRIORITY);
            appShortcutsThread.start();
        }


        log.d(TAG, "CONTENT-SCAN: All Extraction Controller Threads Started(1)");

        // mmsThread and smsThread may still be null here if the messages controller has not
        // created them yet. They are then skipped, and joining messagesThread covers them, since
        // it joins both.
        try {
            log.d(TAG, "CONTENT-SCAN: Checking if Messages:mms thread is finished");
            if (mmsThread != null) mmsThread.join();
            log.d(TAG, "CONTENT-SCAN: Checking if Messages:sms thread is finished");
            if (smsThread != null) smsThread.join();
            log.d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
            if (mediaThread != null) mediaThread.join();
            log.d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
            if (messagesThread != null) messagesThread.join();
            log.d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
            if (callsThread != null) callsThread.join();
            log.d(TAG, "CONTENT-SCAN: Checking if Settings thread is finished");
            if (SettingsThread != null) SettingsThread.join();
            log.d(TAG, "CONTENT-SCAN: Checking if App Shortcuts thread is finished");
            if (appShortcutsThread != null) appShortcutsThread.join();

            // (workaround) the contacts thread is not joined; its scanning state
            // is polled until it is done or the engine shuts down.
            log.d(TAG, "CONTENT-SCAN: (workaround) WAITING for Contacts thread to finish");
            // Polls contactThreadRunning every 500 ms through isCategoryScanning. If the contacts
            // controller never started, the flag is already false and the loop exits at once. A
            // shutdown or an interrupt during the sleep also ends it.
            while (!bShuttingDown) {
                // returns 1 while scanning, 0 when done
                if (1 == isCategoryScanning("contacts.sync")) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    break;
                }
            }
            log.d(TAG, "CONTENT-SCAN: (workaround) Contacts are not scanning!");

        } catch (InterruptedException e) {
            log.d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", e);
            bShuttingDown = true;
            return;
        }

        log.d(TAG, "CONTENT-SCAN: All Extraction Controller Threads Ended(2)");
    }

    /**
     * Called at the end of every controller thread so OTG receives both status strings, with that
     * group's running flag already cleared.
     */
    private void OTGUpdateStatus() {
        OTGManager.OTGStandardItemsStatus(buildStandardPartialContentString().getBytes());
        OTGManager.OTGMediaItemsStatus(buildMediaPartialContentString().getBytes());
    }

    /**
     * Returns at once on a repeated call. Interruption only sets each thread's flag; the workers
     * stop through their sleep catch blocks or Thread.interrupted checks, and nothing here waits
     * for them.
     */
    public void stop_extract() {
        if (bShuttingDown) {
            // skip if shutting down already
            return;
        }

        bShuttingDown = true;

        // interrupt mms thread
        log.d(TAG, "CONTENT-SCAN: Interrupting MMS thread");
        stopThread(mmsThread);
        // interrupt sms thread
        log.d(TAG, "CONTENT-SCAN: Interrupting SMS thread");
        stopThread(smsThread);
        // interrupt sim thread
        log.d(TAG, "CONTENT-SCAN: Interrupting SIM thread");
        stopThread(simThread);
        // interrupt legacy contacts thread
        log.d(TAG, "CONTENT-SCAN: Interrupting LEG thread");
        stopThread(legacyThread);
        // interrupt regular ext contacts thread
        log.d(TAG, "CONTENT-SCAN: Interrupting EXT thread");
        stopThread(regExtThread);

        // interrupt contacts thread
        log.d(TAG, "CONTENT-SCAN: Interrupting Contacts thread");
        stopThread(contactThread);
        // interrupt media thread
        log.d(TAG, "CONTENT-SCAN: Interrupting Media thread");
        stopThread(mediaThread);
        // interrupt messages thread
        log.d(TAG, "CONTENT-SCAN: Interrupting Messages thread");
        stopThread(messagesThread);
        // interrupt calls thread
        log.d(TAG, "CONTENT-SCAN: Interrupting Calls thread");
        stopThread(callsThread);
        // interrupt settings thread
        log.d(TAG, "CONTENT-SCAN: Interrupting Settings thread");
        stopThread(SettingsThread);
        // interrupt app shortcuts thread
        log.d(TAG, "CONTENT-SCAN: Interrupting App Shortcuts thread");
        stopThread(appShortcutsThread);
    }

    /**
     * Null references are skipped, so threads that were never created need no checks at the call
     * sites.
     */
    public void stopThread(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Adds one fixed step per finished category and reports the cumulative value. Without a
     * callback, the sum still grows but nothing is reported.
     */
    void returnProgress(String category) {
        mPercentageProgress += mCategoryIncrement;
        if (percentageCallback != null) {
            log.d(TAG, "CONTENT-SCAN: reported category=%s, percentage=%d", category, mPercentageProgress);
            percentageCallback.percentage(mPercentageProgress);
        }
    }

    /**
     * Sums the protected-content counts of the four media extractors, skipping null ones, so the
     * first constructor's engine returns 0.
     */
    public int getProtectedContentCount() {
        int count = 0;
        if (imageExtractor != null)
            count += imageExtractor.getProtectedContentCount();
        if (videoExtractor != null)
            count += videoExtractor.getProtectedContentCount();
        if (musicExtractor != null)
            count += musicExtractor.getProtectedContentCount();
        if (documentsExtractor != null)
            count += documentsExtractor.getProtectedContentCount();
        return count;
    }

    /**
     * Runs on the messages controller thread. It exports mms and sms on two parallel sub-threads,
     * each with its own Result, waits for both, and then publishes a combined ready status.
     */
    void extractMessages(final ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: messages extraction thread now starting");
        final long startTime = System.currentTimeMillis();
        OTGManager.OTGMessagesStatus("scanning".getBytes());
        mmsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.d(TAG, "CONTENT-SCAN: mms extraction thread now running");
                final Result result = new Result(context);
                final File otgFile = result.getFile("mms.sync");
                final long startTime = System.currentTimeMillis();
                // The counter is a one-element array because the anonymous listener can only
                // capture effectively final locals. The first progress call with a positive total
                // adds the mms item early, for example count 250 from progress(0, 250); later
                // calls leave it alone.
                final int otgCount[] = {0};
                mmsCount = messagesUtil.exportMms(result, "mms.sync", new MctMessagesUtil.ProgressListener() {

					@Override
                    public void error(Exception ex) {
                        progress.error("mms.sync", ex);
                    }

                    @Override
                    public void finished(int count) {
                        progress.complete("mms.sync", count);
                    }

                    @Override
                    public void progress(int complete, int total) {
                        progress.progress("mms.sync", new ProgressInfo(complete, total));
                        if (otgCount[0] == 0 && total > 0) {
                            otgCount[0] = total;
                            inventory.addStandardItem("mms.sync", new Item("mms.sync", otgFile.getAbsolutePath(), "pending", otgFile.length(), otgCount[0]));
                        }
                        // Sleep clears the interrupt flag when it throws. Stopping the export
                        // therefore relies on messagesUtil.setShuttingDown, and the mms thread
                        // still runs the zip and publish steps afterwards.
                        try {
                            // cpu courtesy sleep
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            log.d(TAG, "CONTENT-SCAN: mms extraction thread was sleep interrupted", e);
                            messagesUtil.setShuttingDown(true);
                        }
                    }

                    @Override
                    public void cancelled(int count) {
                        progress.cancelled();
                    }
                });
                // Attachments are zipped into a fixed cache-directory file. A zip failure is only
                // logged, and mmsACount then keeps its earlier value, initially 0, which makes the
                // status report "none".
                File otgAttachmentsFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.META_FILE_NAME_MMS_ATTACHMENTS);
                result.setZipFile(otgAttachmentsFile);
                try {
                    mmsACount = ZipUtils.zipFolder(result.getAttachmentsFolder(), result.getZipFile());
                } catch (IOException e) {
                    log.d(TAG, "CONTENT-SCAN: Error zipping MMS attachments", e);
                }
                // Replaces the early item with the final count returned by exportMms and the file
                // length after the export.
                inventory.addStandardItem("mms.sync", new Item("mms.sync", otgFile.getAbsolutePath(), "pending", otgFile.length(), mmsCount));

                // Re-read from the Result so the item records whatever file the Result holds after
                // zipping.
                otgAttachmentsFile = result.getZipFile();
                inventory.addStandardItem("mms.sync.attachments",
                        new Item("mms.sync.attachments", otgAttachmentsFile.getAbsolutePath(),
                                "pending",
                                otgAttachmentsFile.length(), 0));

                try {
                    // Both files are published under uniqueID-prefixed names that match the ones
                    // built into the messages ready status.
                    OTGManager.OTGMakeFileAvailable(otgFile, String.format(uniqueID + "%s", "mms.sync.json"));
                    OTGManager.OTGMakeFileAvailable(otgAttachmentsFile, String.format(uniqueID + "%s", "mms.sync.attachments.zip"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                log.d(TAG, "CONTENT-SCAN: messages-> mms extraction, c: %d, t: %d ms", mmsCount,
                 System.currentTimeMillis() - startTime);
                returnProgress("mms.sync");
                log.d(TAG, "CONTENT-SCAN: mms extraction thread now ending");
            }
        });

        smsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.d(TAG, "CONTENT-SCAN: sms extraction thread now running");
                final Result result = new Result(context);
                final File otgFile = result.getFile("sms.sync");
                final long startTime = System.currentTimeMillis();
                final int otgCount[] = {0};
                // Unlike mms, the sms finished callback stores the final count. Any later progress
                // call then sees a non-zero counter and does not rewrite the item.
                smsCount = messagesUtil.exportSms(result, "sms.sync", new MctMessagesUtil.ProgressListener() {

					@Override
                    public void error(Exception ex) {
                        progress.error("sms.sync", ex);
                    }

                    @Override
                    public void finished(int count) {
                        log.d(TAG, "CONTENT-SCAN: sms extraction finished, count=%d", count);
                        otgCount[0] = count;
                    }

                    @Override
                    public void progress(int complete, int total) {
                        progress.progress("sms.sync", new ProgressInfo(complete, total));
                        if (otgCount[0] == 0 && total > 0) {
                            otgCount[0] = total;
                            inventory.addStandardItem("sms.sync", new Item("sms.sync", otgFile.getAbsolutePath(), "pending", otgFile.length(), otgCount[0]));
                        }

                        try {
                            // cpu courtesy sleep
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            log.d(TAG, "CONTENT-SCAN: sms extraction thread was sleep interrupted");
                            messagesUtil.setShuttingDown(true);
                        }
                    }

                    @Override
                    public void cancelled(int count) {
                        progress.cancelled();
                    }
                });

                // A sleep interrupt above has already cleared the flag, so this catches only an
                // interrupt that arrives outside the sleep. Returning here skips the inventory
                // update, the publish and returnProgress.
                if (Thread.interrupted()) {
                    // return when cancelled
                    return;
                }

                inventory.addStandardItem("sms.sync", new Item("sms.sync", otgFile.getAbsolutePath(), "pending", otgFile.length(), smsCount));
                // Sms completion is reported here after the export. Mms reports it from its
                // listener's finished callback.
                progress.complete("sms.sync", smsCount);

                try {
                    OTGManager.OTGMakeFileAvailable(otgFile, String.format(uniqueID + "%s", "sms.sync.json"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                log.d(TAG, "CONTENT-SCAN: messages-> sms extraction, c: %d, t: %d ms", smsCount,
                 System.currentTimeMillis() - startTime);
                returnProgress("sms.sync");
                log.d(TAG, "CONTENT-SCAN: sms extraction thread now ending");
            }
        });
        log.d(TAG, "CONTENT-SCAN: starting up the mms extraction thread");
        mmsThread.setPriority(Thread.MIN_PRIORITY);
        mmsThread.start();
        log.d(TAG, "CONTENT-SCAN: starting up the sms extraction thread");
        smsThread.setPriority(Thread.MIN_PRIORITY);
        smsThread.start();
        // If the controller is interrupted while waiting, it restores its own interrupt flag and
        // returns without publishing a ready status.
        try {
            if (mmsThread != null) mmsThread.join();
            if (smsThread != null) smsThread.join();
        } catch (InterruptedException e) {
            log.d(TAG, "messages extraction interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }

        if (Thread.interrupted()) {
            return;
        }

        // Reports the sum of both exports, for example 120 sms plus 30 mms gives 150.
        progress.complete("messages.sync", smsCount + mmsCount);

        // Builds "ready:<id>sms.sync.json:<id>mms.sync.json:" followed by either
        // "<id>mms.sync.attachments.zip" or "none" when mmsACount is 0.
        String msgStatus = "ready:" + String.format(uniqueID + "%s", "sms.sync.json");
        msgStatus += (":");
        msgStatus += String.format(uniqueID + "%s", "mms.sync.json");
        msgStatus += (":");
        msgStatus += (mmsACount > 0 ? String.format(uniqueID + "%s", "mms.sync.attachments.zip") : "none");
        OTGManager.OTGMessagesStatus(msgStatus.getBytes());
        log.d(TAG, "CONTENT-SCAN: messages extraction, c: %d, t: %d ms", smsCount + mmsCount,
         System.currentTimeMillis() - startTime);
        log.d(TAG, "CONTENT-SCAN: messages extraction thread now ending");
    }

    /**
     * Marks the mms, mms attachments and sms items with empty paths and zero counts. Their status
     * is "source_perm_denied" when denied, which buildStandardPartialContentString reports as
     * scanning value 3.
     */
    void updateMessagesPermissionDenyed(boolean denied) {
        log.d(TAG, "MESSAGES PERMISSIONS DENIED=%b", denied);
        if (inventory != null) {
            inventory.addStandardItem("mms.sync", new Item("mms.sync", "", denied ? "source_perm_denied" : "pending", 0, 0));
            inventory.addStandardItem("mms.sync.attachments", new Item("mms.sync.attachments", "", denied ? "source_perm_denied" : "pending", 0, 0));
            inventory.addStandardItem("sms.sync", new Item("sms.sync", "", denied ? "source_perm_denied" : "pending", 0, 0));
        }
    }

    /**
     * Marks both contacts items the same way; the nonTransferrable one is later replaced only when
     * some contacts were ignored.
     */
    void updateContactsPermissionDenyed(boolean denied) {
        log.d(TAG, "CONTACTS PERMISSIONS DENIED=%b", denied);
        if (inventory != null) {
            inventory.addStandardItem("contacts.sync", new Item("contacts.sync", "", denied ? "source_perm_denied" : "pending", 0, 0));
            inventory.addStandardItem("contacts.sync.nonTransferrable", new Item("contacts.sync.nonTransferrable", "", denied ? "source_perm_denied" : "pending", 0, 0));
        }
    }

    void updateCallLogsPermissionDenied(boolean denied) {
        log.d(TAG, "CALL LOGS PERMISSIONS DENIED=%b", denied);
        if (inventory != null) {
            inventory.addStandardItem("calllogs.sync", new Item("calllogs.sync", "", denied ? "source_perm_denied" : "pending", 0, 0));
        }
    }

    /**
     * Runs directly on the calls controller thread with no sub-thread. Each progress callback
     * rewrites the item with the current file length and total, so the count is visible while
     * scanning.
     */
    void extractCalls(final ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: calls extraction thread now starting");
        final long startTime = System.currentTimeMillis();
        final Result result = new Result(context);
        OTGManager.OTGCallsStatus("scanning".getBytes());
        final File callsFile = result.getFile("calllogs.sync");
        int count = messagesUtil.exportCalls(result, "calllogs.sync", new MctMessagesUtil.ProgressListener() {

			@Override
            public void error(Exception ex) {
                progress.error("calllogs.sync", ex);
            }

            @Override
            public void finished(int count) {
                progress.complete("calllogs.sync", count);
            }

            @Override
            public void progress(int complete, int total) {
                progress.progress("calllogs.sync", new ProgressInfo(complete, total));
                inventory.addStandardItem("calllogs.sync", new Item("calllogs.sync", callsFile.getAbsolutePath(), "pending", callsFile.length(), total));
                try {
                    // cpu/memory low utilization/priority courtesy sleep
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Unlike the mms and sms sleeps, this catch re-raises the interrupt, so the
                    // Thread.interrupted check after the export returns early.
                    log.d(TAG, "CONTENT-SCAN: calls extraction thread was sleep interrupted", e);
                    messagesUtil.setShuttingDown(true);
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void cancelled(int count) {
                progress.cancelled();
            }
        });

        // Returning skips the final item, the publish and the "ready:" status. The calls
        // controller still calls returnProgress afterwards.
        if (Thread.interrupted()) {
            return;
        }

        inventory.addStandardItem("calllogs.sync", new Item("calllogs.sync", callsFile.getAbsolutePath(), "pending", callsFile.length(), count));
        String strFileAvailable = String.format(uniqueID + "%s", "calllogs.sync.json");
        try {
            OTGManager.OTGMakeFileAvailable(callsFile, strFileAvailable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        OTGManager.OTGCallsStatus(("ready:" + strFileAvailable).getBytes());
        log.d(TAG, "CONTENT-SCAN: calls extraction, c: %d, t: %d ms", count,
         System.currentTimeMillis() - startTime);
        log.d(TAG, "CONTENT-SCAN: calls extraction thread now ending");
    }

    /*
     * Settings detail extraction
     */
    void extractSettingDetails(final ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: extractSettingDetails() now starting");
        final long startTime = System.currentTimeMillis();
        final Result result = new Result(context);
        OTGManager.OTGSettingsStatus("scanning".getBytes());
        final File settingsFile = result.getFile("settings.sync");
        int count = messagesUtil.exportSettings(result, "settings.sync", new MctMessagesUtil.ProgressListener() {

			@Override
            public void error(Exception ex) {
                progress.error("settings.sync", ex);
            }

            @Override
            public void finished(int count) {
                progress.complete("settings.sync", count);
            }

            @Override
            public void progress(int complete, int total) {
                progress.progress("settings.sync", new ProgressInfo(complete, total));
                inventory.addStandardItem("settings.sync", new Item("settings.sync", settingsFile.getAbsolutePath(), "pending", settingsFile.length(), total));
                try {
                    // cpu/memory low utilization/priority courtesy sleep
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    log.d(TAG, "CONTENT-SCAN: extractSettingDetails() was sleep interrupted", e);
                    // Besides stopping the export, this sets the engine-wide bShuttingDown. That
                    // also ends extract's contacts polling and makes extractContacts skip
                    // publishing.
                    bShuttingDown = true;
                    messagesUtil.setShuttingDown(bShuttingDown);
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void cancelled(int count) {
                progress.cancelled();
            }
        }, settings);

        if (Thread.interrupted()) {
            return;
        }

        inventory.addStandardItem("settings.sync", new Item("settings.sync", settingsFile.getAbsolutePath(), "pending", settingsFile.length(), count));
        String strFileAvailable = String.format(uniqueID + "%s", "settings.sync.json");
        try {
            OTGManager.OTGMakeFileAvailable(settingsFile, strFileAvailable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        OTGManager.OTGSettingsStatus(("ready:" + strFileAvailable).getBytes());
        log.d(TAG, "CONTENT-SCAN: settings details extraction, c: %d, t: %d ms", count,
         System.currentTimeMillis() - startTime);
        log.d(TAG, "CONTENT-SCAN: extractSettingDetails() now ending");
    }

    /**
     * Writes shortcuts to a fixed cache-directory file. Progress goes through createProgress so
     * calls without a category are tagged with the shortcuts category.
     */
    void extractAppShortcuts(final ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: extractAppShortcuts() now starting");
        final long startTime = System.currentTimeMillis();
        OTGManager.OTGAppShortcutsStatus("scanning".getBytes());
        final File shortcutsFile = new File(context.getCacheDir() + File.separator + RemoteStorageManager.META_FILE_NAME_APPSHORTCUTS);
        final int count = appShorcutsExtractor.extract(shortcutsFile, createProgress(APP_SHORTCUTS_CATEGORY, progress));
        if (Thread.interrupted()) {
            log.w(TAG, "CONTENT-SCAN: extractAppShortcuts() was interrupted, NO shortcuts!");
            return;
        }

        inventory.addStandardItem(APP_SHORTCUTS_CATEGORY,
         new Item(APP_SHORTCUTS_CATEGORY, shortcutsFile.getAbsolutePath(),
          "pending",
          shortcutsFile.length(), count));

        // Published under the plain file name, without the uniqueID prefix used for the other
        // categories.
        final String strFileAvailable = RemoteStorageManager.META_FILE_NAME_APPSHORTCUTS;
        try {
            OTGManager.OTGMakeFileAvailable(shortcutsFile, strFileAvailable);
        } catch (IOException e) {
            log.e(TAG, "unable to OTG aval shortcuts!", e);
        }
        OTGManager.OTGAppShortcutsStatus(("ready:" + strFileAvailable).getBytes());
        log.d(TAG, "CONTENT-SCAN: shortcuts extraction, c: %d, t: %d ms", count,
         System.currentTimeMillis() - startTime);

        log.d(TAG, "CONTENT-SCAN: extractAppShortcuts() now ending");
    }

    /**
     * Creates the contacts extractor if needed, since the permission may have been granted after
     * construction. It then runs SIM import, optional legacy extraction and the regular extraction
     * as parallel sub-threads, waits for all of them and publishes the vcf file.
     */
    void extractContacts(final ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: contacts extraction thread now starting");
        final long startTime = System.currentTimeMillis();
        OTGManager.OTGContactsStatus("scanning".getBytes());
        // Shared by all contact sub-threads. Index 0 is the count written into the contacts item
        // and finally passed to progress.complete.
        final int[] otgCounts = {0, 0};
        try {
            instantiateContactExtractor();
        } catch (IOException e) {
            log.e(TAG, "extractContacts instantiateContactExtractor exception ", e);
        }
        // Every contacts item points at this cache file, and it is the file published over OTG.
        final File vcfFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.META_FILE_NAME_CONTACTS);
        if (contactsExtractor != null) {
            simThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: contacts:sim extraction thread now running");
                    final long startTime = System.currentTimeMillis();
                    contactsExtractor.importSim(new ContentProgress() {

						@Override
                        public void error(Exception ex) {
                        }

                        @Override
                        public void complete() {
                            log.d(TAG, "importSim ");

                        }

                        @Override
                        public void progress(ProgressInfo info) {
                            progress.progress("contacts.sync", info);
                            int total = (int) info.getTotalBytes();
                            // The item is rewritten only when a total exceeds the highest one
                            // seen. Totals 10, 8, 12 produce rewrites at 10 and 12.
                            if (total > otgCounts[0]) {
                                otgCounts[0] = total;
                                inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), otgCounts[0]));
                            }
                        }

                        @Override
                        public void progress(String category, ProgressInfo info) {
                            progress.progress(category, info);
                            int total = (int) info.getTotalBytes();
                            if (total > otgCounts[0]) {
                                otgCounts[0] = total;
                                inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), otgCounts[0]));
                            }
                            try {
                                // cpu/memory low utilization/priority courtesy sleep
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                log.d(TAG, "CONTENT-SCAN: sim extraction thread was sleep interrupted", e);
                                bShuttingDown = true;
                                contactsExtractor.setShuttingDown(bShuttingDown);
                            }
                        }

                        @Override
                        public void complete(String category, long size) {
                            // Overwrites the running maximum with the reported size, so this value
                            // can be lower than one recorded earlier.
                            otgCounts[0] = (int) size;
                            otgCounts[1] = contactsExtractor.getCount();
                            log.d(TAG, "CONTENT-SCAN: SIM contacts extraction: size=%d, count=%d, time=%d ms", size, contactsExtractor.getCount(), System.currentTimeMillis() - startTime);
                        }

                        @Override
                        public void cancelled() {
                        }

						@Override
						public void error(String category, Exception ex) {
						}
                    });
                    log.d(TAG, "CONTENT-SCAN: contacts:sim extraction thread now ending");
                }
            }, "SIMEXTRACTOR");
            log.d(TAG, "CONTENT-SCAN: starting up the contacts:sim extraction thread");
            simThread.setPriority(Thread.MIN_PRIORITY);
            simThread.start();

            if (mLegacyContactExtraction) {
                legacyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        log.d(TAG, "CONTENT-SCAN: contacts:legacy extraction thread now running");
                        final long startTime = System.currentTimeMillis();
                        // Writes to contactsVfcFile, the default cache path unless
                        // setContactsVfcFile changed it, not necessarily vcfFile.
                        final ContactsLegacyExtractor extractor = new ContactsLegacyExtractor(context, contactsVfcFile, "contacts.sync");
                        extractor.extract(new ContentProgress() {
							@Override
                            public void error(Exception ex) {

                            }

                            @Override
                            public void complete() {

                            }

                            @Override
                            public void progress(ProgressInfo info) {

                                // This progress overload only updates the shared count; only the
                                // category-taking overload forwards to the caller's progress.
                                int total = (int) info.getTotalBytes();
                                if (total > otgCounts[0]) {
                                    otgCounts[0] = total;
                                    inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), otgCounts[0]));
                                }
                            }

                            @Override
                            public void progress(String category, ProgressInfo info) {

                                progress.progress("contacts.sync", info);
                                int total = (int) info.getTotalBytes();
                                if (total > otgCounts[0]) {
                                    otgCounts[0] = total;
                                    inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), otgCounts[0]));
                                }
                                try {
                                    // cpu/memory low utilization/priority courtesy sleep
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    log.d(TAG, "CONTENT-SCAN: legacy extraction thread was sleep interrupted", e);
                                    bShuttingDown = true;
                                    extractor.setShuttingDown(bShuttingDown);
                                }
                            }

                            @Override
                            public void complete(String category, long size) {

                                otgCounts[0] = (int) size;
                                otgCounts[1] = extractor.getIgnoredCount();

                                log.d(TAG, "CONTENT-SCAN: Legacy contacts extraction: size(real count)=%d, count(total)=%d, count(ignored/skipped=%d), time=%d ms",
                                 size, extractor.getCount(), extractor.getIgnoredCount(),
                                 System.currentTimeMillis() - startTime);
                            }

                            @Override
                            public void cancelled() {
                            }

							@Override
							public void error(String category, Exception ex) {
								progress.error("contacts.sync", ex);
							}
                        });

                        // The only place these engine counters are set, read back through
                        // getSkippedStandardContacts and getExtractedStandardContacts.
                        skippedStandardContacts = extractor.getIgnoredCount();
                        extractedStandardContacts = extractor.getCount();

                        log.d(TAG, "CONTENT-SCAN: contacts:legacy extraction thread now ending");
                    }
                }, "LEGACYEXTRACTOR");
                log.d(TAG, "CONTENT-SCAN: starting up the contacts:legacy extraction thread");
                legacyThread.setPriority(Thread.MIN_PRIORITY);
                legacyThread.start();
            }
            regExtThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.d(TAG, "CONTENT-SCAN: contacts:regular extraction thread now running");
                    final long startTime = System.currentTimeMillis();

                    contactsExtractor.extract(new ContentProgress() {
						@Override
                        public void error(Exception ex) {
                            progress.error("contacts.sync", ex);
                        }

                        @Override
                        public void complete() {
                            // When the regular extraction completes, index 0 becomes that
                            // extractor's own count, replacing any larger SIM or legacy total.
                            otgCounts[0] = contactsExtractor.getCount();
                            otgCounts[1] = contactsExtractor.getIgnoredCount();

                            log.d(TAG, "CONTENT-SCAN: Regular Contacts extraction complete: count=%d, (ignored/skipped=%d), time=%d ms", contactsExtractor.getCount(),
                             contactsExtractor.getIgnoredCount(),
                             System.currentTimeMillis() - startTime);
                        }

                        @Override
                        public void progress(ProgressInfo info) {

                            progress.progress("contacts.sync", info);
                            int total = (int) info.getTotalBytes();
                            if (total > otgCounts[0]) {
                                otgCounts[0] = total;
                                inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), otgCounts[0]));
                            }
                        }

                        @Override
                        public void complete(String category, long size) {

                            log.d(TAG, "CONTENT-SCAN: Regular [Contacts] extraction(cat=%s, size=%d); count=%d, (ignored/skipped=%d), time=%d ms", category, size, contactsExtractor.getCount(),
                             contactsExtractor.getIgnoredCount(),
                             System.currentTimeMillis() - startTime);
                        }

                        @Override
                        public void progress(String category, ProgressInfo info) {
                            progress.progress(category, info);
                            int total = (int) info.getTotalBytes();
                            if (total > otgCounts[0]) {
                                otgCounts[0] = total;
                                inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), otgCounts[0]));
                            }
                            try {
                                // cpu/memory low utilization/priority courtesy sleep
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                log.d(TAG, "CONTENT-SCAN: contacts:regular extraction thread was sleep interrupted", e);
                                bShuttingDown = true;
                                contactsExtractor.setShuttingDown(bShuttingDown);
                            }
                        }

						@Override
                        public void cancelled() {
                        }

						@Override
						public void error(String category, Exception ex) {
						}
                    });
                    log.d(TAG, "CONTENT-SCAN: contacts:regular extraction thread now ending");
                }
            }, "RegEXTRACTOR");
            log.d(TAG, "CONTENT-SCAN: starting up the contacts:regular extraction thread");
            regExtThread.setPriority(Thread.MIN_PRIORITY);
            regExtThread.start();


            // Joins all three sub-threads. An interrupt here is treated as a shutdown, so the
            // check below skips publishing.
            try {
                if (simThread != null) simThread.join();
                if (legacyThread != null) legacyThread.join();
                if (regExtThread != null) regExtThread.join();
            } catch (InterruptedException e) {
                log.d(TAG, "contacts extraction interrupted", e);
                bShuttingDown = true;
            }

            // Thread.interrupted also clears the flag. Either condition skips the final item and
            // the ready status, but progress.complete still runs below with index 0 of otgCounts.
            if (Thread.interrupted() || bShuttingDown) {
                log.w(TAG, "contacts thread was interrupted and/or shuttingDown=%b", bShuttingDown);
            } else {
                // vcf file saved at the inventory
                inventory.addStandardItem("contacts.sync", new Item("contacts.sync", vcfFile.getAbsolutePath(), "pending", vcfFile.length(), contactsExtractor.getCount()));
                // The nonTransferrable item carries no file and only the ignored count. It is
                // added only when at least one contact was ignored, otherwise the pending or
                // denied placeholder stays.
                if (contactsExtractor.getIgnoredCount() > 0) {
                    log.d(TAG, "CONTENT-SCAN: include %s category since ignored/skipped count=%d", "contacts.sync.nonTransferrable",
                     contactsExtractor.getIgnoredCount());
                    inventory.addStandardItem("contacts.sync.nonTransferrable",
                     new Item("contacts.sync.nonTransferrable",
                      "",
                      "pending",
                      0, contactsExtractor.getIgnoredCount()));
                }

                String strFileAvailable = String.format(uniqueID + "%s", "contacts.sync.vcf");
                try {
                    OTGManager.OTGMakeFileAvailable(vcfFile, strFileAvailable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                OTGManager.OTGContactsStatus(("ready:" + strFileAvailable).getBytes());
                log.d(TAG, "CONTENT-SCAN: Contacts extraction, include legacy=%b, count=%d, time=%d ms", mLegacyContactExtraction, contactsExtractor.getCount(),
                 System.currentTimeMillis() - startTime);
            }
        } else {
            // With no extractor, no sub-thread runs and the reported count below is 0.
            log.d(TAG, "extractContacts unable to instantiate ContactExtractor");
            OTGManager.OTGContactsStatus(DENIED_PERM.getBytes());
        }
        log.d(TAG, "about to report contact completion, reg count=%d", otgCounts[0]);
        // Reports whichever value a sub-thread callback last wrote to index 0, which may differ
        // from the extractor count stored in the inventory item.
        progress.complete("contacts.sync", otgCounts[0]);
        log.d(TAG, "CONTENT-SCAN: contacts extraction thread now ending");
    }

    /**
     * Wraps a caller's progress so calls without a category are tagged with the given category.
     * Calls that pass a category keep their own, because the parameter shadows the captured one.
     * complete() and error(String, Exception) are dropped.
     */
    ContentProgress createProgress(final String category, final ContentProgress progress) {
        return new ContentProgress() {

			@Override
            public void progress(ProgressInfo info) {
                progress.progress(category, info);
            }

            @Override
            public void error(Exception ex) {
                progress.error(category, ex);
            }

            @Override
            public void complete() {

            }

			@Override
			public void progress(String category, ProgressInfo info) {

				progress.progress(category, info);
			}

			@Override
			public void complete(String category, long count) {

				progress.complete(category, count);
			}

			@Override
			public void cancelled() {

				progress.cancelled();
			}

			@Override
			public void error(String category, Exception ex) {
			}
        };
    }

    /**
     * Adds each file as a media item under the given type. The id is the decimal hashCode of its
     * absolute path, so the same path always gets the same id. A missing file yields length 0 and
     * a lastModified date at the epoch.
     */
    void addFilesToInventory(String any, List<com.minonia.mct.sdk.transfer.File> files) {
        for (com.minonia.mct.sdk.transfer.File dt : files) {
            File file = new File(dt.getId());
            String path = file.getAbsolutePath();
            String id = String.valueOf(path.hashCode());
            Item item = new Item(id, path, "", "pending", file.length(), new Date(file.lastModified()));
            inventory.addMediaItem(item, any);
        }
    }


    /*
    * Settings details
    */
    Settings extractSettings(ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: extractSettings() now starting");
        final long startTime = System.currentTimeMillis();
        WallpaperIO wallpaperIO = new WallpaperIO(context);
        WifiIO WifiIO = new WifiIO(context, log);
        SettingsIO[] settingsIOs = new SettingsIO[]{wallpaperIO, WifiIO};

        for (SettingsIO io : settingsIOs) {

            // "wallpapers" and "wifi" are checked separately from "settings.sync", so either can
            // be dropped from the sequence on its own.
            if (shouldExtract(io.getId())) {
                io.extract(progress);
                returnProgress(io.getId());
            }
        }


        Settings settings = new Settings(null,
         null,
         null,
         null,
         wallpaperIO.getWallPapers(), null,
         null,
         WifiIO.getWifis());
        log.d(TAG, "CONTENT-SCAN: extractSettings(), t: %d ms", System.currentTimeMillis() - startTime);
        log.d(TAG, "CONTENT-SCAN: extractSettings() now ending");
        return settings;
    }

    /**
     * The extractor's tag serves as the sequence key, the progress category and the inventory
     * media type, so all three must agree.
     */
    void extractMedia(ContentProgress progress, MediaExtractor extractor) {
        if ( shouldExtract(extractor.getTag()) ) {
            List<com.minonia.mct.sdk.transfer.File> files = extractor.extract(createProgress(extractor.getTag(), progress));
            addFilesToInventory(extractor.getTag(), files);
            returnProgress(extractor.getTag());
        }
    }

    /**
     * Runs the four media types one after another on the media thread in a fixed order: images,
     * videos, music, documents.
     */
    void extractMedia(final ContentProgress progress) {
        log.d(TAG, "CONTENT-SCAN: media extraction thread now running");
        final long startTime = System.currentTimeMillis();
        extractMedia(progress, imageExtractor);
        extractMedia(progress, videoExtractor);
        extractMedia(progress, musicExtractor);
        extractMedia(progress, documentsExtractor);
        log.d(TAG, "CONTENT-SCAN: media extraction, t: %d ms", System.currentTimeMillis() - startTime);
        log.d(TAG, "CONTENT-SCAN: media extraction thread now ending");
    }

    public String getContactsVfcFile() {
        return contactsVfcFile;
    }

    public void setContactsVfcFile(String contactsVfcFile) {
        this.contactsVfcFile = contactsVfcFile;
    }

    void setDefaultContactsVcfFileName() {
        this.contactsVfcFile = getDefaultContactsVcfFileName(context);
    }

    /**
     * Static so the path can be built without an engine. It returns the cache directory, then "/",
     * then contactVcards.vcf.
     */
    public static String getDefaultContactsVcfFileName(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + DEFAULT_CONTACTS_VCF_FILE_NAME;
    }

    public int getSkippedStandardContacts() {
        return skippedStandardContacts;
    }

    public int getExtractedStandardContacts() {
        return extractedStandardContacts;
    }

    public List<String> getExcludedContent() {
        return excludedContent;
    }

    /**
     * Builds the media status string.
     *
     * @return entries of the form "category:count:scanning;" for every media type
     */
    public String buildMediaPartialContentString() {
        // Returns an empty string when there is no inventory. A typical result is
        // "photos.sync:120:1;videos.sync:4:0;", where the last field is isCategoryScanning.
        String categoryInfo = "";

        if (inventory == null) {
            log.d(TAG, "buildPartialContentString : No partial collection");
            return categoryInfo;
        }
        String inventory_categories[] = inventory.getMediaTypes();
        for (String str : inventory_categories) {
            int count = inventory.getMediaCountByType(str);
            Integer isScanning = isCategoryScanning(str);
            categoryInfo += (str + ":");
            categoryInfo += (count + ":");
            categoryInfo += (isScanning + ";");
        }

        log.d(TAG, "buildPartialContentString : partial collection  retrieved: " + categoryInfo);

        return categoryInfo;
    }

    /**
     * Builds the standard items status string.
     *
     * @return entries of the form "category:count:scanning;" for every standard type,
     * where scanning is 3 for permission-denied items
     */
    public String buildStandardPartialContentString() {
        // Same format as the media string, except a denied item reports 3. For example,
        // "contacts.sync:0:3;" when contacts permission is missing.
        String categoryInfo = "";

        if (inventory == null) {
            log.d(TAG, "buildStandardPartialContentString : No partial collection");
            return categoryInfo;
        }
        String inventory_categories[] = inventory.getStandardTypes();
        for (String str : inventory_categories) {
            Item item = inventory.getStandardItem(str);
            int count = item.getCount();

            Integer isScanning = isCategoryScanning(str);
            if (item.getStatus().equalsIgnoreCase("source_perm_denied")) {
                isScanning = 3;
            }
            categoryInfo += (str + ":");
            categoryInfo += (count + ":");
            categoryInfo += (isScanning + ";");
        }

        log.d(TAG, "buildStandardPartialContentString : partial collection  retrieved: " + categoryInfo);

        return categoryInfo;
    }

    /**
     * @param category
     * @return 1 while the thread handling the category is running, otherwise 0
     */
    public Integer isCategoryScanning(String category) {
        // Maps each category to its group's running flag. Sub-categories such as sms.sync follow
        // their controller. Unknown names, including "wallpapers" and "wifi", always give 0.
        if ("contacts.sync".contentEquals(category) || "contacts.sync.nonTransferrable".contentEquals(category)) {
            return contactThreadRunning ? 1 : 0;
        } else if ("messages.sync".contentEquals(category) || "sms.sync".contentEquals(category) || "mms.sync".contentEquals(category) || "mms.sync.attachments".contentEquals(category)) {
            return messagesThreadRunning ? 1 : 0;
        } else if ("calllogs.sync".contentEquals(category)) {
            return callsThreadRunning ? 1 : 0;
        } else if ("videos.sync".contentEquals(category) || "photos.sync".contentEquals(category) || "music.sync".contentEquals(category) || "document.sync".contentEquals(category)) {
            return mediaThreadRunning ? 1 : 0;
        } else if ("settings.sync".contentEquals(category)) {
            return settingsThreadRunning ? 1 : 0;
        } else if (APP_SHORTCUTS_CATEGORY.contentEquals(category)) {
            return appShortcutsThreadRunning ? 1 : 0;
        } else {
            return 0;
        }
    }

    /**
     * Receives the cumulative percentage after each returnProgress call, never the per-category
     * step.
     */
    public interface PercentageCallback {
        void percentage(int percentage);
    }
}
