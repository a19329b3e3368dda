/*
 * Drives a restore by running one Runnable per content category, with subclasses supplying each
 * process method. run resets the inventory, marks each requested category that has an executor as
 * pending in shared preferences, runs four priority categories in a fixed order, then the rest in
 * list order, wrapping each in categoryStart and categoryEnd. It finally records restore_end and
 * calls progress.end. Preference writes happen only once initSharedPreferences has been called.
 */
package com.minonia.mct.sdk.transfer;

import android.content.SharedPreferences;

import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Manages all the details of getting transfer information from source device and putting it on the target device via
 * the RemoteStorageManager. It also communicates updates to content objects, progress and overall transfer state
 * via the callback
 */
public abstract class TransferManager implements TransferConstants {
    protected final Log log;
    protected final RemoteStorageManager remoteStorageManager;

    protected TransferManager(final Log log, final RemoteStorageManager remoteStorageManager) {
        this.remoteStorageManager = remoteStorageManager;
        this.log = log;
    }

    /**
     * Set by run so subclasses can report during the run.
     */
    protected TransferProgress progress;
    protected Settings settings;
    /**
     * Replaced with an empty collection at the start of each run; null before the first run.
     */
    protected ItemCollection inventory;

    public ItemCollection getInventory() {
        return inventory;
    }

    /**
     * Runs the executors for the given categories, reporting events via the progress callback.
     *
     * @param catList  the categories to process
     * @param progress callback for all events during transfer
     */
    public void run(List<String> catList, final TransferProgress progress) {
        //create inventory object for result assembly
        this.inventory = new ItemCollection();
        this.progress = progress;

        log.d(getTag(), "ABOUT TO RUN RESTORE EXECUTORS:");

        progress.start();
        // Executors are built per run, so whether contacts has one reflects the cancel flag at
        // this moment.
        HashMap<String, Runnable> runnables = createExecutors(progress);

        // Categories without an executor are neither marked nor run; for example an unknown name
        // in catList is skipped without notice.
        String value = "pending";
        for (String key : catList) {
            log.d(getTag(), "restore cat=%s", key);
            if (runnables.containsKey(key)) {
                setPrefStatusValue(key, value);
            }
        }

        //First time process the categories which needs to be sent first
        String[] ords = new String[]{"application_shortcuts.sync", "messages.sync", "calllogs.sync", "contacts.sync"};
        // Priority order is application_shortcuts.sync, messages.sync, calllogs.sync,
        // contacts.sync, whatever their position in catList.
        List<String> lords = Arrays.asList(ords);
        for (String key : lords) {
            if (catList.contains(key) && runnables.containsKey(key)) {
                progress.categoryStart(key);
                runnables.get(key).run();
                progress.categoryEnd(key);
                // Removing the key keeps the second loop from running it again but changes the
                // caller's list, so catList must support remove; a fixed-size or unmodifiable list
                // throws UnsupportedOperationException. Only the first occurrence is removed.
                catList.remove(key);
            }
        }

        // Remaining categories run in catList order, one after another on the calling thread.
        for (String key : catList) {
            if (runnables.containsKey(key)) {
                progress.categoryStart(key);
                runnables.get(key).run();
                progress.categoryEnd(key);
            }
        }

        // Written after every category has run, whatever each processor did; dropped if
        // preferences were never initialized.
        setPrefStatusValue("restore_end", "YES");
        progress.end();
    }

    /**
     * Creates the map of executors, keyed by category name.
     *
     * @param progress callback passed to each category processor
     * @return map of category name to its executor
     */
    HashMap<String, Runnable> createExecutors(final TransferProgress progress) {
        final HashMap<String, Runnable> result = new HashMap<>();

        // Contacts gets an executor only while TransferHandler.mIsCanceled is false; otherwise run
        // neither marks it pending nor runs it.
        if(TransferHandler.mIsCanceled == false) {
            result.put("contacts.sync", new Runnable() {
                @Override
                public void run() {
                    // Contacts, call logs and messages record "started" before processing; other
                    // categories keep only their pending mark.
                    setPrefStatusValue("contacts.sync", "started");
                    processContacts(progress);
                }
            });
        }
        result.put("photos.sync", new Runnable() {
            @Override
            public void run() {
                processImages(progress);
            }
        });
        result.put("videos.sync", new Runnable() {
            @Override
            public void run() {
                processVideos(progress);
            }
        });
        result.put("music.sync", new Runnable() {
            @Override
            public void run() {
                processMusic(progress);
            }
        });
        result.put("document.sync", new Runnable() {
            @Override
            public void run() {
                processDocuments(progress);
            }
        });
        result.put("calllogs.sync", new Runnable() {
            @Override
            public void run() {
                setPrefStatusValue("calllogs.sync", "started");
                processCallLogs(progress);
            }
        });
        result.put("messages.sync", new Runnable() {
            @Override
            public void run() {
                setPrefStatusValue("messages.sync", "started");
                processMessages(progress);
            }
        });
        result.put("wallpapers", new Runnable() {
            @Override
            public void run() {
                processWallpapers(progress);
            }
        });
        result.put("ringtones", new Runnable() {
            @Override
            public void run() {
                processRingtones(progress);
            }
        });
        result.put("bookmarks", new Runnable() {
            @Override
            public void run() {
                processBookmarks(progress);
            }
        });
        result.put("userdictionary", new Runnable() {
            @Override
            public void run() {
                processUserDictionary(progress);
            }
        });
        result.put("application_shortcuts.sync", new Runnable() {
            @Override
            public void run() {
                processAppShortcuts(progress);
            }
        });
        result.put("wifi", new Runnable() {
            @Override
            public void run() {
                processWifis(progress);
            }
        });
        return result;
    }

    public abstract void run(TransferProgress progress);

    protected abstract void processVideos(TransferProgress progress);

    protected abstract void processImages(TransferProgress progress);

    protected abstract void processMusic(TransferProgress progress);

    protected abstract void processDocuments(TransferProgress progress);

    protected abstract void processWallpapers(TransferProgress progress);

    protected abstract void processBookmarks(TransferProgress progress);

    protected abstract void processAppShortcuts(TransferProgress progress);

    protected abstract void processSettingDetails(TransferProgress progress);

    protected abstract void processContacts(TransferProgress progress);

    protected abstract void processCallLogs(TransferProgress progress);

    protected abstract void processMessages(TransferProgress progress);

    protected abstract void processWifis(TransferProgress progress);

    protected abstract void processRingtones(TransferProgress progress);

    protected abstract void processUserDictionary(TransferProgress progress);

    public abstract File processFile(File file, final RemoteStorageManager.TransferCallback callback);

    protected abstract String getTag();

    /**
     * Both stay null until initSharedPreferences, and setPrefStatusValue drops writes until then.
     */
    SharedPreferences.Editor prefEditor;
    SharedPreferences mPrefernces;

    protected void initSharedPreferences(SharedPreferences sharedPref) {
        mPrefernces = sharedPref;
        // One editor is kept and reused for every later status write.
        prefEditor = mPrefernces.edit();
    }

    protected void setPrefStatusValue(String key, String value) {
        if (mPrefernces != null && prefEditor != null) {
            prefEditor.putString(key, value);
            // commit writes synchronously, so each status is stored before the caller moves on.
            prefEditor.commit();
        }
    }
}
