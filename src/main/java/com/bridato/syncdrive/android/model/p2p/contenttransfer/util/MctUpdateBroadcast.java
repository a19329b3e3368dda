/*
 * Builds status-event intents for transfer and scanning progress and sends them through
 * MCTBroadcastManager's local broadcast. Callers pass an event id and, optionally, a
 * RestoreDetails snapshot, a category name and a message. The five-argument broadcastUpdate picks
 * a description for the id and attaches overall totals via addAllCategoriesExtras, per-category
 * figures via addCategoryExtras and a formatted ETA via addEta. It then hands the intent to
 * doBroadcast. Some events send one intent per category, refilling the same Intent each time, and
 * the two shorter overloads delegate with null details and category.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

/**
 * Holds no instance state; all members are static, and broadcastUpdate serializes callers on the
 * class monitor because it is declared synchronized static.
 */
public class MctUpdateBroadcast {
    // using explicit fully qualified path name , with last node being the name (intentName) of the receiver
    public static final String intentName = "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver";
    /**
     * Extra keys; the event id and timestamp are set on every intent that gets built, and the
     * TRANSFERRING branch may later replace the id with the transfer-complete id.
     */
    public static final String MCT_EVENT_ID = "MCT_EVENT_ID";
    public static final String MCT_EVENT_ID_DSC = "MCT_EVENT_ID_DSC";
    public static final String MCT_EVENT_ERROR_MSG = "MCT_EVENT_ERROR_MSG";
    public static final String MCT_EVENT_TIMESTAMP = "MCT_EVENT_TIMESTAMP";
    /**
     * Descriptions stored under MCT_EVENT_ID_DSC; broadcastUpdate chooses one for each handled
     * event id.
     */
    public static final String MCT_EVENT_ID_START_DSC = "Application Launched";
    public static final String MCT_EVENT_ID_EXIT_DSC = "Application Exiting";
    public static final String MCT_EVENT_ID_SOURCE_DSC = "Source Device Flow selected";
    public static final String MCT_EVENT_ID_TARGET_DSC = "Target Device Flow selected";
    public static final String MCT_EVENT_ID_CONTENT_SCANNING_START_DSC = "Content Scanning started";
    public static final String MCT_EVENT_ID_CONTENT_SCANNING_DSC = "Content Scanning in progress";
    public static final String MCT_EVENT_ID_CONTENT_SCANNING_ABORTED_DSC = "Content scanning was cancelled by user";
    public static final String MCT_EVENT_ID_CONTENT_SCANNING_COMPLETE_DSC = "Content Scanning completed";
    public static final String MCT_EVENT_ID_PAIRED_DSC = "Source and Target Phone are paired";
    public static final String MCT_EVENT_ID_PAIRING_FAILED_DSC = "Source and Target Phone failed to pair";
    public static final String MCT_EVENT_ID_PAIRING_FAILED_NETWORK_DSC = "Source and Target Phone failed to pair because of Network connection issues (most common failure)";
    public static final String MCT_EVENT_ID_CONTENT_SELECTION_DSC = "User is reviewing Content Selection";
    public static final String MCT_EVENT_ID_TRANSFERRING_DSC = "Transfer in progress";
    public static final String MCT_EVENT_ID_TRANSFER_COMPLETE_DSC = "Transfer finished";
    public static final String MCT_EVENT_ID_TRANSFER_ABORTED_DSC = "Transfer was cancelled by user";
    public static final String MCT_EVENT_ID_TRANSFER_FAILED_DSC = "Transfer ended due to a failure";
    public static final String MCT_EVENT_ID_METADATA_REPORTED_DSC = "Metadata transferred to SNCR server";
    public static final String MCT_EVENT_ID_PAIRING_ABORTED_DSC = "Pairing was cancelled by user";

    public static final String MCT_EVENT_ID_INVENTORY_PROGRESS_DSC = "Inventory Contents Status";
    public static final String MCT_EVENT_ID_INVENTORY_COMPLETE_DSC = "Inventory Contents Complete";
    public static final String MCT_EVENT_ID_FAILURE_START_DSC = "Application failed to start";
    public static final String MCT_EVENT_ID_TRANSFER_PAUSED_DSC = "Transfer is Paused";
    public static final String MCT_EVENT_ID_TRANSFER_RESUMED_DSC = "Transfer is resumed";
    public static final String MCT_EVENT_ID_NO_CONTENTS_ON_DEVICE_DSC = "No contents on cloud/device to transfer";
    public static final String MCT_EVENT_ID_CONTENT_SELECTION_FAILED_DSC = "Failed to set content selection";
    public static final String MCT_EVENT_ID_CLOUD_ERROR_DSC = "Failed to connect to the cloud - possible authentication/network error";
    public static final String MCT_EVENT_ID_LISTENING_PORT_DSC = "Server Listening Port";
    public static final String MCT_EVENT_ID_SET_TARGET_MODE_DSC = "Failed to set target mode - qrcode is empty";
    public static final String MCT_EVENT_ID_P2P_DSC = "Peer to Peer Transfer";
    public static final String MCT_EVENT_ID_CLOUD_DSC = "Cloud Transfer(backup or restore)";
    public static final String MCT_EVENT_ID_NOT_ENOUGH_SPACE_DSC = "There is not enough space on device to transfer";

    /**
     * Ids are offsets from this base. Checked one by one, offsets 1 through 35 each appear exactly
     * once, so a new event should take 36 to keep every branch in broadcastUpdate matching a
     * single id.
     */
    private static final int MCT_EVENT_ID_BASE = 0;

    public static final int MCT_EVENT_ID_START = MCT_EVENT_ID_BASE + 1;
    public static final int MCT_EVENT_ID_EXIT = MCT_EVENT_ID_BASE + 2;
    public static final int MCT_EVENT_ID_TARGET = MCT_EVENT_ID_BASE + 3;
    public static final int MCT_EVENT_ID_SOURCE = MCT_EVENT_ID_BASE + 4;
    public static final int MCT_EVENT_ID_CONTENT_SCANNING = MCT_EVENT_ID_BASE + 5;
    public static final int MCT_EVENT_ID_CONTENT_SCANNING_COMPLETE = MCT_EVENT_ID_BASE + 6;
    public static final int MCT_EVENT_ID_PAIRED = MCT_EVENT_ID_BASE + 7;
    public static final int MCT_EVENT_ID_PAIRING_FAILED = MCT_EVENT_ID_BASE + 8;
    public static final int MCT_EVENT_ID_PAIRING_FAILED_NETWORK = MCT_EVENT_ID_BASE + 9;
    public static final int MCT_EVENT_ID_CONTENT_SELECTION = MCT_EVENT_ID_BASE + 10;
    public static final int MCT_EVENT_ID_TRANSFERRING = MCT_EVENT_ID_BASE + 11;
    public static final int MCT_EVENT_ID_TRANSFER_COMPLETE = MCT_EVENT_ID_BASE + 12;
    public static final int MCT_EVENT_ID_TRANSFER_ABORTED = MCT_EVENT_ID_BASE + 13;
    public static final int MCT_EVENT_ID_TRANSFER_FAILED = MCT_EVENT_ID_BASE + 14;
    public static final int MCT_EVENT_ID_METADATA_REPORTED = MCT_EVENT_ID_BASE + 15;
    public static final int MCT_EVENT_ID_PAIRING_ABORTED = MCT_EVENT_ID_BASE + 16;
    public static final int MCT_EVENT_ID_CONTENT_SCANNING_ABORTED = MCT_EVENT_ID_BASE + 17;

    /**
     * Declared out of numeric order: inventory progress and complete are 22 and 23, while 18 to 21
     * follow below.
     */
    public static final int MCT_EVENT_ID_INVENTORY_PROGRESS = MCT_EVENT_ID_BASE + 22;
    public static final int MCT_EVENT_ID_INVENTORY_COMPLETE = MCT_EVENT_ID_BASE + 23;
    public static final int MCT_EVENT_ID_FAILURE_START = MCT_EVENT_ID_BASE + 18;
    public static final int MCT_EVENT_ID_TRANSFER_PAUSED = MCT_EVENT_ID_BASE + 19;
    public static final int MCT_EVENT_ID_TRANSFER_RESUMED = MCT_EVENT_ID_BASE + 20;
    public static final int MCT_EVENT_ID_NO_CONTENTS_ON_DEVICE = MCT_EVENT_ID_BASE + 21;
    public static final int MCT_EVENT_ID_CONTENT_SELECTION_FAILED = MCT_EVENT_ID_BASE + 24;
    public static final int MCT_EVENT_ID_CLOUD_ERROR = MCT_EVENT_ID_BASE + 25;
    public static final int MCT_EVENT_ID_LISTENING_PORT = MCT_EVENT_ID_BASE + 26;
    public static final int MCT_EVENT_ID_SET_TARGET_MODE_FAILED = MCT_EVENT_ID_BASE + 27;
    public static final int MCT_EVENT_ID_P2P_TRANSFER = MCT_EVENT_ID_BASE + 28;
    public static final int MCT_EVENT_ID_CLOUD_TRANSFER = MCT_EVENT_ID_BASE + 29;
    public static final int MCT_EVENT_ID_NOT_ENOUGH_SPACE = MCT_EVENT_ID_BASE + 30;

    public static final int MCT_EVENT_ID_OTG_DEVICE_PAIRED = MCT_EVENT_ID_BASE + 31;
    public static final String MCT_EVENT_ID_OTG_DEVICE_PAIRED_DSC = "Target is paired with OTG source device";
    public static final int MCT_EVENT_ID_OTG_DEVICE_REMOVED = MCT_EVENT_ID_BASE + 32;
    public static final String MCT_EVENT_ID_OTG_DEVICE_REMOVED_DSC = "OTG source removed";

    public static final int MCT_EVENT_ID_TRANSFER_STARTED = MCT_EVENT_ID_BASE + 33;
    public static final String MCT_EVENT_ID_TRANSFER_STARTED_DSC = "Transfer started";

    public static final int MCT_EVENT_ID_CONTENT_SCANNING_START = MCT_EVENT_ID_BASE + 34;

    public static final int MCT_EVENT_ID_SOURCE_QR_CODE = MCT_EVENT_ID_BASE + 35;
    public static final String MCT_EVENT_ID_SOURCE_QR_CODE_DESC = "Source QR Code";

    /**
     * These two extras are filled from the errMsg argument rather than from dedicated parameters.
     */
    public static final String MCT_EVENT_QR_CODE = "MCT_EVENT_QR_CODE";
    public static final String MCT_EVENT_LISTENING_PORT = "MCT_EVENT_LISTENING_PORT";

    /**
     * The ETA extra is an HH:MM:SS string and is present only when the details report a positive
     * ETA; progress is an int percentage set in the TRANSFERRING branch.
     */
    public static final String MCT_EVENT_ETA = "MCT_EVENT_ETA";
    public static final String MCT_EVENT_TRANSFER_PROGRESS = "MCT_EVENT_TRANSFER_PROGRESS";

    /**
     * Aggregate extras written by addAllCategoriesExtras: names joined into one string, file
     * counts summed over categories, byte counts taken from the details object.
     */
    public static final String MCT_EVENT_DATA_CATEGORIES = "MCT_EVENT_DATA_CATEGORIES";
    public static final String MCT_EVENT_DATA_TOTAL_FILES = "MCT_EVENT_DATA_TOTAL_FILES";
    public static final String MCT_EVENT_DATA_TOTAL_BYTES = "MCT_EVENT_DATA_TOTAL_BYTES";
    public static final String MCT_EVENT_DATA_CMPLTD_FILES = "MCT_EVENT_DATA_COMPLETED_FILES";
    public static final String MCT_EVENT_DATA_CMPLTD_BYTES = "MCT_EVENT_DATA_COMPLETED_BYTES";
    public static final String MCT_EVENT_DATA_ERROR_FILES = "MCT_EVENT_DATA_ERROR_FILES";
    /**
     * Per-category extras written by addCategoryExtras; in branches that send once per category,
     * each send overwrites all six of them on the same intent.
     */
    public static final String MCT_EVENT_CURRENT_CATEGORY = "MCT_EVENT_CURRENT_CATEGORY";
    public static final String MCT_EVENT_DATA_TOTAL_FILES_CAT = "MCT_EVENT_DATA_TOTAL_FILES_CATEGORY";
    public static final String MCT_EVENT_DATA_TOTAL_BYTES_CAT = "MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY";
    public static final String MCT_EVENT_DATA_CMPLTD_FILES_CAT = "MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY";
    public static final String MCT_EVENT_DATA_CMPLTD_BYTES_CAT = "MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY";
    public static final String MCT_EVENT_DATA_ERROR_FILES_CAT = "MCT_EVENT_DATA_ERROR_FILES_CATEGORY";

    /**
     * Sends an event without details, category or message, so branches that use details fall back
     * to id, timestamp and description only.
     */
    public static void broadcastUpdate(Context context, int eventId) {
        broadcastUpdate(context, eventId, null, null, null);
    }

    /**
     * The message goes under the error extra, except where an id reuses it: the listening port
     * parses it as a number, the QR event also copies it to the QR extra and the space event uses
     * it as the description.
     */
    public static void broadcastUpdate(Context context, int eventId, String errMsg) {
        broadcastUpdate(context, eventId, null, null, errMsg);
    }

    /**
     * Builds one intent with id and timestamp, adds a description and event-specific extras, and
     * sends it; a null context sends nothing. Several branches send inside the chain and return
     * early, so not every path reaches the final send.
     */
    public synchronized static void broadcastUpdate(Context context, int eventId, RestoreDetails reportDetails,
            String catName, String errMsg) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(intentName)) {
            return;
        }
        Intent intent = new Intent(intentName);
        // push event data into the intent to broadcast, first two values are mandatory
        intent.putExtra(MCT_EVENT_ID, eventId);
        long now = System.currentTimeMillis();
        intent.putExtra(MCT_EVENT_TIMESTAMP, now);
        // For the listening-port id the message must be a decimal number, e.g. "9999" becomes int
        // 9999; a non-numeric string makes Integer.parseInt throw NumberFormatException out of
        // this method.
        if (!TextUtils.isEmpty(errMsg)) {
            if (MCT_EVENT_ID_LISTENING_PORT == eventId) {
                intent.putExtra(MCT_EVENT_LISTENING_PORT, Integer.parseInt(errMsg));
            } else {
                intent.putExtra(MCT_EVENT_ERROR_MSG, errMsg);
            }
        }

        // Each handled id sets its description here; ids without a branch reach the final else and
        // return without sending.
        if (MCT_EVENT_ID_START == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_START_DSC);
        } else if (MCT_EVENT_ID_FAILURE_START == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_FAILURE_START_DSC);
        } else if (MCT_EVENT_ID_EXIT == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_EXIT_DSC);
        } else if (MCT_EVENT_ID_TARGET == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TARGET_DSC);
        } else if (MCT_EVENT_ID_SOURCE == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_SOURCE_DSC);
        } else if (MCT_EVENT_ID_P2P_TRANSFER == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_P2P_DSC);
        } else if (MCT_EVENT_ID_CLOUD_TRANSFER == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CLOUD_DSC);
        } else if (MCT_EVENT_ID_CONTENT_SELECTION_FAILED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CONTENT_SELECTION_FAILED_DSC);
        } else if (MCT_EVENT_ID_CONTENT_SCANNING_START == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CONTENT_SCANNING_START_DSC);
        } else if (MCT_EVENT_ID_CONTENT_SCANNING == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CONTENT_SCANNING_DSC);
            // With null details only the id, timestamp and description are sent. Otherwise the
            // totals cover every category and the per-category extras describe the one named
            // catName; if getCategory yields null, addCategoryExtras adds nothing.
            if (reportDetails != null) {
                addAllCategoriesExtras(intent, reportDetails, null);
                ItemCategory curCategory = reportDetails.getCategory(catName);
                addCategoryExtras(intent, curCategory);
            }
        } else if (MCT_EVENT_ID_CONTENT_SCANNING_COMPLETE == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CONTENT_SCANNING_COMPLETE_DSC);
            // Sends one intent per category other than catName, each carrying the totals plus that
            // category's figures. For categories photos, contacts and music with catName contacts,
            // two sends go out: photos, then music.
            if (reportDetails != null) {
                addAllCategoriesExtras(intent, reportDetails, null);
                ItemCategory[] categories = reportDetails.getCategories();
                if (categories != null) {
                    for (ItemCategory category : categories) {
                        if (!category.getName().equals(catName)) {
                            addCategoryExtras(intent, category);
                            doBroadcast(context, intent);
                        }
                    }
                    // Returns even if the loop sent nothing, e.g. for an empty array or one
                    // holding only catName. A null array instead falls through to a single send
                    // with totals only, and null details fall through to a send with no data
                    // extras.
                    return;
                }
            }
        } else if (MCT_EVENT_ID_INVENTORY_COMPLETE == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_INVENTORY_COMPLETE_DSC);
            // Sends only when details are present; the unconditional return below means null
            // details produce no broadcast at all, unlike most other branches.
            if (reportDetails != null) {
                addAllCategoriesExtras(intent, reportDetails, null);
                addEta(intent, reportDetails);
                doBroadcast(context, intent);
            }
            return;
        } else if (MCT_EVENT_ID_INVENTORY_PROGRESS == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_INVENTORY_PROGRESS_DSC);
            if (reportDetails != null) {
                // Sends one intent per category, with ETA and per-category figures but without the
                // aggregate extras, and catName is not excluded here. Null details or categories
                // fall through to one send with no data extras.
                ItemCategory[] categories = reportDetails.getCategories();
                if (categories != null) {
                    addEta(intent, reportDetails);
                    for (ItemCategory category : categories) {
                        addCategoryExtras(intent, category);
                        doBroadcast(context, intent);
                    }
                    return;
                }
            }
        } else if (MCT_EVENT_ID_CONTENT_SELECTION == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CONTENT_SELECTION_DSC);
            // First sends a summary with ETA and totals only, then one send per category other
            // than catName on the same intent. With a null category array the return is skipped,
            // so the final send repeats the summary a second time.
            if (reportDetails != null) {
                addEta(intent, reportDetails);
                addAllCategoriesExtras(intent, reportDetails, null);
                doBroadcast(context, intent);
                ItemCategory[] categories = reportDetails.getCategories();
                if (categories != null) {
                    for (ItemCategory category : categories) {
                        if (!category.getName().equals(catName)) {
                            addCategoryExtras(intent, category);
                            doBroadcast(context, intent);
                        }
                    }
                    return;
                }
            }
        } else if (MCT_EVENT_ID_PAIRED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_PAIRED_DSC);
        } else if (MCT_EVENT_ID_PAIRING_FAILED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_PAIRING_FAILED_DSC);
        } else if (MCT_EVENT_ID_PAIRING_FAILED_NETWORK == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_PAIRING_FAILED_NETWORK_DSC);
        } else if (MCT_EVENT_ID_TRANSFERRING == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TRANSFERRING_DSC);
            if (reportDetails != null) {
                addEta(intent, reportDetails);
                int progress = 0;
                long total = reportDetails.getTotalBytes();
                long processsed = reportDetails.getBytesTransferred();
                // Percent is truncated integer division: 750 of 2000 bytes gives 75000 / 2000 =
                // 37. With a zero total, any transferred bytes count as 100 and none as 0, so
                // there is no division by zero.
                if (total > 0) {
                    progress = (int) ((processsed * 100) / total);
                } else {
                    if (processsed > 0) {
                        progress = 100;
                    }
                }
                intent.putExtra(MCT_EVENT_TRANSFER_PROGRESS, progress);
                addAllCategoriesExtras(intent, reportDetails, null);
                ItemCategory curCategory = reportDetails.getCategory(catName);
                addCategoryExtras(intent, curCategory);
                // A finished transfer is reported under the complete id instead: with 2000 of 2000
                // bytes, progress 100 and an ETA of 0, the id and description are replaced while
                // all progress extras stay on the intent.
                if (reportDetails.getEta() <= 0 && progress >= 100) {
                    intent.putExtra(MCT_EVENT_ID, MCT_EVENT_ID_TRANSFER_COMPLETE);
                    intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TRANSFER_COMPLETE_DSC);
                }
            }
        } else if (MCT_EVENT_ID_TRANSFER_STARTED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TRANSFER_STARTED_DSC);
        } else if (MCT_EVENT_ID_TRANSFER_COMPLETE == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TRANSFER_COMPLETE_DSC);
        } else if (MCT_EVENT_ID_TRANSFER_ABORTED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TRANSFER_ABORTED_DSC);
        } else if (MCT_EVENT_ID_TRANSFER_FAILED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_TRANSFER_FAILED_DSC);
        } else if (MCT_EVENT_ID_METADATA_REPORTED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_METADATA_REPORTED_DSC);
        } else if (MCT_EVENT_ID_PAIRING_ABORTED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_PAIRING_ABORTED_DSC);
        } else if (MCT_EVENT_ID_CONTENT_SCANNING_ABORTED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_CONTENT_SCANNING_ABORTED_DSC);
        } else if (MCT_EVENT_ID_NO_CONTENTS_ON_DEVICE == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_NO_CONTENTS_ON_DEVICE_DSC);
        } else if (MCT_EVENT_ID_LISTENING_PORT == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_LISTENING_PORT_DSC);
        } else if (MCT_EVENT_ID_SOURCE_QR_CODE == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_SOURCE_QR_CODE_DESC);
            // Because the QR id is not the listening-port id, a non-empty message was already
            // stored under the error extra as well, so the code appears under both keys.
            intent.putExtra(MCT_EVENT_QR_CODE, errMsg);
        } else if (MCT_EVENT_ID_NOT_ENOUGH_SPACE == eventId) {
            // The description is the caller's message, not a fixed string; a null or empty message
            // leaves it null or empty.
            intent.putExtra(MCT_EVENT_ID_DSC, errMsg);
        } else if (MCT_EVENT_ID_OTG_DEVICE_PAIRED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_OTG_DEVICE_PAIRED_DSC);
        } else if (MCT_EVENT_ID_OTG_DEVICE_REMOVED == eventId) {
            intent.putExtra(MCT_EVENT_ID_DSC, MCT_EVENT_ID_OTG_DEVICE_REMOVED_DSC);
        } else {
            return;
        }
        doBroadcast(context, intent);
    }

    /**
     * Both getInstance and sendBroadcastLocal run inside the try, so any exception from either is
     * dropped and never reaches the callers of broadcastUpdate.
     */
    private static void doBroadcast(Context context, Intent intent) {
        try {
            // broadcast failures are ignored
            MCTBroadcastManager.getInstance(context).sendBroadcastLocal(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Only a positive ETA is added; zero or negative leaves the extra absent rather than sending
     * 00:00:00.
     */
    private static void addEta(Intent intent, RestoreDetails reportDetails) {
        long eta = reportDetails.getEta();
        if (eta > 0) {
            intent.putExtra(MCT_EVENT_ETA, formatTimeToHHMMSS(eta));
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, and the modulo 24 drops whole days:
     * 3723000 gives 01:02:03, while 90061000 (25 h 1 m 1 s) gives 01:01:01.
     */
    public static String formatTimeToHHMMSS(long timeInMillis) {
        long second = (timeInMillis / 1000) % 60;
        long minute = (timeInMillis / (1000 * 60)) % 60;
        long hour = (timeInMillis / (1000 * 60 * 60)) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Sums file counts over every category except excludedCat and joins their names with ", ".
     * Byte totals come from the details object, not from the categories. A null category array
     * gives no names and zero file counts, and each caller passes null for excludedCat.
     */
    private static void addAllCategoriesExtras(Intent intent, RestoreDetails reportDetails, String excludedCat) {
        ItemCategory[] allCats = reportDetails.getCategories();
        if (allCats == null) {
            allCats = new ItemCategory[0];
        }
        int totalFiles = 0;
        int completedFiles = 0;
        int errorFiles = 0;
        String catNames = "";
        // equals(null) is false, so with a null excludedCat every category is counted.
        for (ItemCategory category : allCats) {
            if (!category.getName().equals(excludedCat)) {
                // Adds a separator only after the first name: photos then music yields "photos,
                // music".
                catNames += TextUtils.isEmpty(catNames) ? "" : ", ";
                catNames += category.getName();
                totalFiles += category.getTotalFiles();
                completedFiles += category.getCompletedFiles();
                errorFiles += category.getErrorFiles();
            }
        }
        intent.putExtra(MCT_EVENT_DATA_CATEGORIES, catNames);
        intent.putExtra(MCT_EVENT_DATA_TOTAL_BYTES, reportDetails.getTotalBytes());
        intent.putExtra(MCT_EVENT_DATA_CMPLTD_BYTES, reportDetails.getBytesTransferred());
        intent.putExtra(MCT_EVENT_DATA_TOTAL_FILES, totalFiles);
        intent.putExtra(MCT_EVENT_DATA_CMPLTD_FILES, completedFiles);
        intent.putExtra(MCT_EVENT_DATA_ERROR_FILES, errorFiles);
    }

    /**
     * A null category adds nothing, so any per-category extras already on a reused intent stay as
     * they were.
     */
    private static void addCategoryExtras(Intent intent, ItemCategory curCategory) {
        if (curCategory != null) {
            intent.putExtra(MCT_EVENT_CURRENT_CATEGORY, curCategory.getName());
            intent.putExtra(MCT_EVENT_DATA_TOTAL_BYTES_CAT, curCategory.getTotalBytes());
            intent.putExtra(MCT_EVENT_DATA_CMPLTD_BYTES_CAT, curCategory.getCompletedBytes());
            intent.putExtra(MCT_EVENT_DATA_TOTAL_FILES_CAT, curCategory.getTotalFiles());
            intent.putExtra(MCT_EVENT_DATA_CMPLTD_FILES_CAT, curCategory.getCompletedFiles());
            intent.putExtra(MCT_EVENT_DATA_ERROR_FILES_CAT, curCategory.getErrorFiles());
        }
    }
}
