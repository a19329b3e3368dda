/*
 * Helpers for device-to-device content transfer: choosing and creating the receive folder,
 * formatting sizes, durations and ETAs, and reading Wi-Fi, camera, network-address and free-space
 * details. It also derives an identity, a PIN and a key string. The category helpers fold the
 * three message categories into one combined "messages.sync" entry, working either from
 * ItemCategory lists or from AllTransferableCategories. A further helper converts ItemCategory
 * arrays back into transferable categories, where remaining bytes equal total minus completed.
 * Instance methods read the injected context and log, and the one shared mutable object is the
 * static random source used for PINs.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.storage.factory.FileFactory;
import com.minonia.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Injected as a single shared instance; its fields are set once in the constructor and never
 * reassigned.
 */
@Singleton
public class MobileContentTransferUtils implements IMobileContentTransferUtils {

    private final Context context;

    private final Log log;

    private static final String LOG_TAG = MobileContentTransferUtils.class.getSimpleName();

    /**
     * Static, so every instance and thread draws PINs from one SecureRandom.
     */
    private static final SecureRandom PIN_RANDOM = new SecureRandom();

    private final FileFactory mFileFactory;

    @Inject
    public MobileContentTransferUtils(Context ctx,
    		Log log,
    		FileFactory fileFactory) {
        this.context = ctx;
        this.log = log;
        mFileFactory = fileFactory;

    }

    /**
     * Tries a folder named after the app label under the external storage root, and falls back to
     * the same label under the public Downloads directory only if the first folder still does not
     * exist after mkdirs. The second directory is returned even if its mkdirs also fails, so the
     * returned path may not exist.
     */
    @Override
    public File getDestination() {
        String appsLabel = MctUtils.getAppsLabel(context);
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appsLabel);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!dir.exists()) {
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath() + "/" + appsLabel;
            dir = new File(downloadsPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return dir;
    }

    /**
     * Picks the unit by the base-1024 order of magnitude and prints at most one decimal, with
     * grouping. Example: 1536 gives log10(1536)/log10(1024) ≈ 1.06, truncated to 1, so 1536/1024 =
     * 1.5 and the result is "1.5 KB". Zero and negative sizes short-circuit to "0" because the
     * logarithm is undefined there.
     */
    @Override
    public String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[] {
                "B",
                "KB",
                "MB",
                "GB",
                "TB"
        };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups];
    }

    /**
     * Counts the link as connected not only when COMPLETED but also while associating and during
     * the key handshakes. Any other supplicant state, or no connection info, gives false.
     */
    public static boolean isWifiConnected(Context context) {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        if (wifiInfo != null) {
            SupplicantState state = wifiInfo.getSupplicantState();
            switch (state) {
                case ASSOCIATED:
                case COMPLETED:
                case AUTHENTICATING:
                case ASSOCIATING:
                case FOUR_WAY_HANDSHAKE:
                case GROUP_HANDSHAKE:
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the SSID from SsidGetter, followed by the link speed such as "(72 Mbps)" only when
     * the mct_show_wifi_rate_in_name boolean resource is true. With no connection info it returns
     * an empty string.
     */
    @Override
    public String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null) {
            boolean shouldShow = context.getResources().getBoolean(R.bool.mct_show_wifi_rate_in_name);
            String linkSpeed = shouldShow ? ("(" + wifiInfo.getLinkSpeed() + " Mbps)") : "";
            return SsidGetter.getInstance().getSSID(wifiManager, log) + linkSpeed;
        } else {
            return "";
        }
    }

    /**
     * Same lookup as getWifiName, but never appends the link speed.
     */
    @Override
    public String getWifiShortName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return SsidGetter.getInstance().getSSID(wifiManager, log);
        } else {
            return "";
        }
    }

    /**
     * Looks up the first rear-facing camera.
     * @return the camera id, or -1 if there is no rear camera
     */
    @SuppressLint("NewApi") public static int getRearCamera() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // The first back-facing camera in index order wins; other cameras are skipped.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Walks every interface and address in enumeration order and returns the first non-loopback
     * IPv4 address outside the excluded subnet, upper-cased. If none qualifies, or enumeration
     * throws, the result is an empty string rather than null.
     */
    @Override
    public String getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        String ipAddr = address.getHostAddress().toUpperCase();
                        // skip addresses on the P2P subnet
                        if (!ipAddr.contains("192.168.49.")) {
                            log.i(LOG_TAG, "The IP4 Address from enumerated P2P=%s", ipAddr);
                            return ipAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Ignores the context argument and delegates to getIPAddress, so the result is not limited to
     * the Wi-Fi interface.
     */
    @Override
    public String getLocalWIFIAddress(android.content.Context ctx)
    {

        return getIPAddress();

    }

    /**
     * Widens the block count to long before multiplying so the product does not overflow int. On
     * any failure, such as an unreadable path, it logs and returns 0.
     */
    @Override
    public long getAvailableSpace(File path) {
        long availableSpace = 0;
        try {
            StatFs fs = new StatFs(path.getAbsolutePath());
            availableSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize();
        } catch (Exception e) {
            log.e(LOG_TAG, "Failed to get available space");
            e.printStackTrace();
        }

        return availableSpace;
    }

    /**
     * Splits the duration into hours (mod 24, so whole days are dropped), minutes and seconds, and
     * appends only the non-zero parts with singular or plural units. Seconds appear only when
     * there are no hours and fewer than 5 minutes. Example: 3,725,000 ms gives 1 h, 2 min, 5 s,
     * printed as "1 hr 2 mins " with the seconds dropped and a trailing space; 0 ms gives an empty
     * string.
     */
    @Override
    public String formatEta(long etaInMs){
        StringBuilder buildEta= new StringBuilder();

        long secondInMS = 1000;
        long minuteInMS = 60 * secondInMS;
        long hourInMS = 60 * minuteInMS;

        long elapsedSeconds = (etaInMs / secondInMS) % 60;
        long elapsedMinutes = (etaInMs / minuteInMS) % 60;
        long elapsedHours = (etaInMs / hourInMS) % 24;

        if (elapsedHours != 0){
            buildEta.append(elapsedHours);
            if (elapsedHours > 1){
                buildEta.append(" hrs ");
            }else {
                buildEta.append(" hr ");
            }
        }

        if (elapsedMinutes > 0){
            buildEta.append(elapsedMinutes);
            if (elapsedMinutes < 2){
                buildEta.append(" min ");
            }else{
                buildEta.append(" mins ");
            }
        }

        if (elapsedSeconds > 0 && elapsedHours == 0 && elapsedMinutes < 5){
            buildEta.append(elapsedSeconds);
            if (elapsedSeconds > 1){
                buildEta.append(" secs ");
            }else {
                buildEta.append(" sec ");
            }
        }

        return buildEta.toString();
    }



    /**
     * Same split as formatEta, but unit words come from string resources and seconds are never
     * shown. Under a minute with any seconds left, it appends a fixed "1 minute". Example: 45,000
     * ms gives "1 minute", while 125,000 ms gives "2" plus the mct_minutes text.
     */
    public String calculateEtaForStopTransfer(long etaInMs){
        StringBuilder buildEta= new StringBuilder();

        long secondInMS = 1000;
        long minuteInMS = 60 * secondInMS;
        long hourInMS = 60 * minuteInMS;

        long elapsedSeconds = (etaInMs / secondInMS) % 60;
        long elapsedMinutes = (etaInMs / minuteInMS) % 60;
        long elapsedHours = (etaInMs / hourInMS) % 24;

        if (elapsedHours != 0){
            buildEta.append(elapsedHours);
            if (elapsedHours > 1){
                buildEta.append(getStringFromRes(R.string.mct_hours));
            }else {
                buildEta.append(getStringFromRes(R.string.mct_hour));
            }
        }

        if (elapsedMinutes > 0){
            buildEta.append(elapsedMinutes);
            if (elapsedMinutes < 2){
                buildEta.append(getStringFromRes(R.string.mct_minute));
            }else{
                buildEta.append(getStringFromRes(R.string.mct_minutes));
            }
        }

        if (elapsedMinutes < 1){
            if (elapsedSeconds > 0L){
                buildEta.append("1 minute");
            }
        }

        return buildEta.toString();
    }

    /**
     * Returns null instead of throwing when the resource lookup fails.
     */
    private String getStringFromRes(final int id) {
    	try {
			return context.getResources().getString(id);
		} catch (final Exception e) {
			return null;
		}
    }


    /**
     * Zero-padded hours:minutes:seconds clock in which hours wrap at 24. Example: 3,725,000 ms
     * gives "01:02:05".
     */
    @Override
    public String formatTime(long timeInMs){
        long secondInMS = 1000;
        long minuteInMS = 60 * secondInMS;
        long hourInMS = 60 * minuteInMS;

        long elapsedSeconds = (timeInMs / secondInMS) % 60;
        long elapsedMinutes = (timeInMs / minuteInMS) % 60;
        long elapsedHours = (timeInMs / hourInMS) % 24;

        return String.format("%02d:%02d:%02d", elapsedHours,
                elapsedMinutes, elapsedSeconds);
    }

    /**
     * Returns the name of the first account whose type equals the matched string, or null when no
     * such account exists.
     */
    public String getGMailAddress(Context ctx) {
        String gMailAddress = null;
        AccountManager manager = AccountManager.get(ctx);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                gMailAddress = account.name;
                break;
            }
        }
        return gMailAddress;
    }

    /**
     * Falls back in order: phone number, then that account name, then a PIN from generatePin(5),
     * so the result is never null.
     */
    public String getIdentity(Context ctx) {
       String identity = getPhoneNumber(ctx);
       if (identity == null) {
           identity = getGMailAddress(ctx);
       }
       if (identity == null) {
           identity = generatePin(5);
       }
       return identity;
    }

    /**
     * Normalises an empty line number to null so getIdentity moves on to the next fallback.
     */
    public static String getPhoneNumber(Context ctx) {
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber=tm.getLine1Number();
        if (phoneNumber != null && phoneNumber.length() == 0) {
            phoneNumber = null;
        }
        return phoneNumber;
    }

    /**
     * Draws a non-negative number from the shared SecureRandom and left-pads it with zeros to at
     * least length digits; for example, 42 with length 5 becomes "00042".
     */
    public String generatePin(int length) {
        long number = PIN_RANDOM.nextInt((int)Math.pow(10, length + 1));
        String format = "%0" + String.valueOf(length) + "d";
        return String.format(format, number);
    }

    /**
     * Treats the three message-related names as one logical message category for the merging
     * helpers below.
     */
    public boolean isMessagesCategory(String categoryName) {
        if ("sms.sync".equals(categoryName) || "mms.sync".equals(categoryName)
                || "mms.sync.attachments".equals(categoryName)) {
            return true;
        }

        return false;
    }

    /**
     * Membership is decided by the keys of TransferConstants.IgnoreSettingsCategory.
     */
    public boolean isIgnoreCategory(String categoryName) {
        return TransferConstants.IgnoreSettingsCategory.containsKey(categoryName);

    }

    /**
     * Copies categories in order but folds every message category into a single "messages.sync"
     * entry by summing files, errors and bytes. The merged entry is added when the first message
     * category is met and then overwritten with the running totals. Example: sms with 10 total
     * files and mms with 4 give one entry with 14.
     */
    public List<ItemCategory> getItemCategories(List<ItemCategory> itemCatList) {
        List<ItemCategory> categories = new ArrayList<ItemCategory>();

        // Starts from zeros, so the first merge simply copies the first message category's
        // counters.
        ItemCategory messageCat = new ItemCategory(null, 0, 0, 0, 0, 0);
        int messagePos = -1;

        for (int pos = 0; pos < itemCatList.size(); pos++) {
            ItemCategory cat = (ItemCategory)itemCatList.get(pos);
			if (isMessagesCategory(cat.getName())) {
                messageCat = new ItemCategory("messages.sync", messageCat.getTotalFiles()
                        + cat.getTotalFiles(), messageCat.getCompletedFiles()
                        + cat.getCompletedFiles(), messageCat.getErrorFiles() + cat.getErrorFiles(),
                        messageCat.getTotalBytes() + cat.getTotalBytes(), messageCat.getCompletedBytes()
                        + cat.getCompletedBytes());

                if (messagePos == -1) {
                    categories.add(messageCat);
                    messagePos = pos;
                } else {
                    categories.set(messagePos, messageCat);
                }
            } else {
                categories.add(cat);
            }
        }

        return categories;
    }

    /**
     * Builds display categories from transferable ones, skipping ignored names, setting error
     * counts to 0 and deriving completed bytes as size minus remaining; for example, 1000 bytes
     * with 250 remaining gives 750. Message categories are merged into one "messages.sync" entry
     * as in the list overload. A category that throws is logged and left out.
     */
    public List<ItemCategory> getItemCategories(AllTransferableCategories allCats) {
        List<ItemCategory> categories = new ArrayList<ItemCategory>();

        ItemCategory messageCat = new ItemCategory(null, 0, 0, 0, 0, 0);
        int messagePos = -1;

        for (int pos = 0; pos < allCats.size(); pos++) {
            TransferableCategory cat = allCats.get(pos);
            if (isIgnoreCategory(cat.getName())) {
                continue;
            }

            try {
                if (isMessagesCategory(cat.getName())) {
                    messageCat = new ItemCategory("messages.sync", messageCat.getTotalFiles()
                            + cat.getCount(), messageCat.getCompletedFiles()
                            + cat.getTransferredFiles(), 0, messageCat.getTotalBytes()
                            + cat.getSizeInBytes(), messageCat.getCompletedBytes()
                            + cat.getSizeInBytes() - cat.getRemaining());

                    if (messagePos == -1) {
                        categories.add(messageCat);
                        messagePos = pos;
                    } else {
                        // Finds the merged entry by name rather than by index, since messagePos is
                        // an index into allCats and skipped categories shift positions in the
                        // output list.
                        for (int p = 0; p < categories.size(); p++) {
                            ItemCategory c = categories.get(p);
                            if (c != null && c.getName().equals("messages.sync")) {
                                categories.set(p, messageCat);
                            }
                        }
                    }
                } else {
                    categories.add(new ItemCategory(cat.getName(), cat.getCount(), cat
                            .getTransferredFiles(), 0, cat.getSizeInBytes(), cat.getSizeInBytes()
                            - cat.getRemaining()));
                }
            } catch (Exception e){
                log.e(LOG_TAG, "Exception while getting item category : " + e.getMessage());
                e.printStackTrace();
            }
        }

        return categories;
    }

    /**
     * Returns null for a null or empty name. For an ordinary name it returns the first category
     * with that exact name, or null if none matches. For any message name it builds a fresh
     * "messages.sync" category whose count, size, remaining bytes and transferred files are summed
     * over all message categories.
     */
    public TransferableCategory getCurrentTransferableCategory(AllTransferableCategories allCats,
                                                               String currentCategoryName){
        if (TextUtils.isEmpty(currentCategoryName)){
            return null;
        }

        TransferableCategory transCat = null;

        if (!isMessagesCategory(currentCategoryName)) {
            for (int pos = 0; pos < allCats.size(); pos++) {
                if (allCats.get(pos).getName().equals(currentCategoryName)) {
                    transCat = allCats.get(pos);
                    break;
                }
            }
        } else {
            long size = 0;
            long remaining = 0;
            int count = 0;
            int transferedFiles = 0;
			int pos = 0;
            for (pos = 0; pos < allCats.size(); pos++) {
                TransferableCategory cat = allCats.get(pos);
                if (isMessagesCategory(cat.getName())) {
                    count += cat.getCount();
                    size += cat.getSizeInBytes();
                    remaining += cat.getRemaining();
                    transferedFiles += cat.getTransferredFiles();
                }
            }

            transCat = new TransferableCategory("messages.sync", count, size, remaining);
            transCat.setTransferredFiles(transferedFiles);
        }

        return transCat;
    }

    /**
     * Reverses the ItemCategory conversion: remaining bytes are total minus completed, so 1000
     * total with 750 completed gives 250 remaining. Completed files become transferred files, and
     * error counts are not carried over. Names are kept, so a merged "messages.sync" entry stays
     * merged.
     */
    public AllTransferableCategories getAllTransferableCategoriesFromItemCategories(ItemCategory[] itemCats){
        AllTransferableCategories cats = new AllTransferableCategories();
        for (ItemCategory itemCat : itemCats){
            TransferableCategory transcat = new TransferableCategory(itemCat.getName(), itemCat.getTotalFiles(), itemCat.getTotalBytes(), (itemCat.getTotalBytes() - itemCat.getCompletedBytes()));
            transcat.setTransferredFiles(itemCat.getCompletedFiles());
            cats.add(transcat);
        }
        return cats;
    }

    public String getEncryptionKeyFromPin(final String pin, final boolean isAES256) {
        // pad the pin with zeros to 16 characters
        final String key = StringUtils.rightPad(pin, 16, '0');

        // Example: pin "1234" becomes "1234000000000000", and a pin already 16 or more characters
        // long is left unchanged. With isAES256 set, the padded string is passed through
        // Utilities.generateChecksum and that result is returned instead.
        if(isAES256){
            return  Utilities.generateChecksum(key);
        }else{
            return key;
        }
    }

}
