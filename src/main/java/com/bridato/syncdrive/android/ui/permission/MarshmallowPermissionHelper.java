/*
 * Keeps application-wide permission state as a singleton and offers ways to re-run start-up work
 * once permissions change. reRunAllMethods first replays the application's onCreate with the
 * injected Context, then restarts data collection with the stored "manual_mdn" preference, the
 * local account and the isCollectData flag. A keyed map of ItemCategory entries, built from
 * MctSelection values, is shared by every caller of the singleton and can be read as a live map,
 * read as a fresh list, or cleared.
 */
package com.bridato.syncdrive.android.ui.permission;

import android.app.Application;
import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MarshmallowPermissionHelper {

    @Inject
    SyncDrive mSyncDrive;

    @Inject
    Context mContext;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    DataCollectionWrapper mDataCollectionWrapper;

    @Inject
    ApiConfigManager mConfigManager;

    /**
     * Defaults to false and is only read when reRunDataCollection passes it on to
     * DataCollectorHandler.populate.
     */
    boolean isCollectData;

    /**
     * Later puts with the same key replace the earlier entry; HashMap iteration order is
     * unspecified.
     */
    protected Map<String, ItemCategory> denyDataClasses = new HashMap<String, ItemCategory>();

    public void reRunAllMethods() {
        // Re-initialisation runs before collection, so collection starts only after onCreate has
        // returned.
        reInitialiseMctSdk();
        reRunDataCollection();
    }

    public void reInitialiseMctSdk() {
        // The injected Context must be the Application instance, otherwise the cast throws a
        // ClassCastException.
        mSyncDrive.onCreate((Application) mContext);
    }

    public void reRunDataCollection() {
        // The preference is read again on every call, so a change made between runs is picked up.
        String mdn = mPreferencesEndPoint.getStringPreference("manual_mdn");
        DataCollectorHandler.populate(mContext, mDataCollectionWrapper
                        .getLocalCollection().getAccount(),
                mdn, isCollectData());
    }

    public void addDenyDataClass(String key, MctSelection mctSelection) {
        // Uses the selection's count in both the second and fourth arguments and its size in the
        // fifth, with zeros elsewhere; for example, count 5 and size 2048 give (key, 5, 0, 5,
        // 2048, 0L).
        ItemCategory item = new ItemCategory(mctSelection.getKey(), mctSelection.getCount(), 0,
                mctSelection.getCount(), mctSelection.getSize(), 0L);
        denyDataClasses.put(key, item);
    }

    public List<ItemCategory> getDenyDataClassesList() {
        // Builds a new list on each call, so the caller can change it without touching the map;
        // its order follows the map's unspecified order.
        List<ItemCategory> denyDataList = new ArrayList<ItemCategory>();
        for (Map.Entry<String, ItemCategory> entry : denyDataClasses.entrySet()) {
            denyDataList.add(entry.getValue());
        }
        return denyDataList;
    }

    public Map<String, ItemCategory> getDenyDataClasses() {
        // Returns the map itself, so changes made through it are visible to every user of the
        // singleton.
        return denyDataClasses;
    }

    public void clearDenyDataClasses() {
        this.denyDataClasses.clear();
    }

    public boolean isCollectData() {
        return isCollectData;
    }

    public void setCollectData(boolean collectData) {
        isCollectData = collectData;
    }
}
