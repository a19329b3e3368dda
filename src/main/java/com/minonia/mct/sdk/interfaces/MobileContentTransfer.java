/*
 * Declares the SDK's content-transfer contract. Setup goes through configure and connectToService.
 * The interface also covers building an inventory of items and categories, querying it and
 * tracking its progress. It covers USB OTG mode as well, including MTP media transfer and iOS OTG
 * readiness checks. Results include transferred categories, failed items and contact counts, and a
 * feedback score can be read and set.
 */
package com.minonia.mct.sdk.interfaces;

import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpObjectInfo;

import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.util.List;
import java.util.Map;

public interface MobileContentTransfer {

    /**
     * Tag string for a peer-to-peer remote storage; RemoteStorageManager reports its own tag
     * through getTag.
     */
    public static final String REMOTE_STORAGE_MANAGER_TAG_P2P = "p2p";

    public boolean isOTGModeActive();
    public boolean isIosOTGModeActive();

    public boolean isIosOTGTransferReady();

    public boolean waitForOTGMediaRetrieved();

    public boolean isExtractSettings();

    public void setExtractSettings(boolean extract);

    public void setOTGMode(UsbDevice device);

    public ItemCollection populateInventory(String logPrefix, ContentProgress progress);

    public UsageInfo getUsageInfo(String tag);

    public void setFeedbackScore(FeedbackScore score);

    public FeedbackScore getFeedbackScore();

    public void prepareDB(String logPrefix);

    public void appExit();

    public boolean isOTGMediaRetrieved();

    public void getOTGMedia(boolean transfer);
    /**
     * Takes the MTP metadata of a single object and a destination path; the boolean reports the
     * outcome for that one item.
     */
    public boolean transferOTGMediaItem(MtpObjectInfo info, String path);

    public void cancelInventoryExtraction();
    public void stopInventoryExtraction();

    public List<ItemCategory> getTransferredCategories();
    public List<ItemCategory> getTransferredCategoriesWL();

    public void forgetCurrentWiFiNetworkIfWhiteListed();

    /**
     * Takes everything an implementation needs at once: a Context, a Log, remote storage managers
     * keyed by String, an output stream factory, a files directory, a router list, several feature
     * flags and a list of base GUIDs.
     */
    public void configure(Context context, Log log, Map<String, RemoteStorageManager> remoteStorages,
                          FileOutputStreamFactory outputStreamFactory, String filesDir,
                          RoutersList routers, boolean transfers, boolean group, boolean haAlwaysOn,
                          boolean payloadDataTransferEnabled, boolean videoAvailable, List<String> listBaseGuids);

    /**
     * The connection is reported through the listener, which receives both the Android
     * ServiceConnection and the TransferServiceRemoteInterface.
     */
    public void connectToService(Context context, MobileContentTransfer.ServiceConnectionListener connectionListener);
    public String getContactsVcfFile();
    public void setContactsVcfFile(String file);

    public List<TransferableCategory> getCategoryListFromInventory(int contentType, boolean getPlayLists);

    public int getInventoryExtractionProgress();

    public Map<String, Item> getStandardCategoryListFromInventory();
    public void removeCategoryFromRemoteInventory(String category);

    public long getSelectionSizeInBytesFromInventory();

    /**
     * Failed items are grouped under String keys, each key with its own list; getFailedItemsCount
     * gives a single total.
     */
    public Map<String,List<Item>> getFailedItems();
    public int getSkippedStandardContacts();
    public int getExtractedStandardContacts();
    public int getProtectedContentCount();
    
    public int getFailedItemsCount();
    public void setCategoryStatusInInventory(String category, boolean status, int reason);
    public int getFullInventoryProgress();

    public void setAllContentToPending();

    /**
     * Members of an interface are implicitly public and static, so this listener can be used
     * outside the package even without a public modifier.
     */
    static interface ServiceConnectionListener {
        public void onServiceConnected(ServiceConnection conn, TransferServiceRemoteInterface transferService);
    }

}
