/*
 * Loads an optional properties file of debug overrides from the root of external or phone storage
 * and offers typed lookups that fall back to the caller's defaults. The constructor resolves the
 * path. Only when the file exists does it post a warning toast to the main thread and load the
 * file, and any error there is printed and ignored. When no file is found debugProps stays null,
 * and every getter then returns the default, or null in the case of getValue.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileInputStreamFactory;

import java.io.FileInputStream;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class DebugProperties {

    private static final String LOG_TAG = "DebugProperties";

    public static final String BACKUP_REPEAT_INTERVAL_MINS = "backup.repeat.interval.mins";

    public static final String BACKUP_DONT_START_IN_MINS = "backup.dont.start.in.mins";

    public static final String LOG_TO_LOGCAT = "log.to.logcat";

    public static final String DISABLE_GZIP = "disable.gzip";

    public static final String MAX_CHUNK_SIZE_KB = "max.chunk.size.kb";

    public static final String UPLOAD_THREAD_COUNT = "upload.thread.count";

    public static final String FORCE_NEED_TO_BE_DEFAULT_SMS_APP = "force.need.to.be.default.sms.app";

    public static final String MIN_CHUNK_SIZE_KB = "min.chunk.size.kb";

    public static final String MARSHMALLOW_SUPPORT_ENABLED = "marshmallow.support.enabled";

    public static final String TRUST_ALL_CERTIFICATES = "trust.all.certificates";

    public static final String SNCCONFIG_ADDRESS_OVERRIDE = "sncconfig.url";

    public static final String UPGRADE_ADDRESS_OVERRIDE = "upgrade.url";

    public static final String ENRICHMENT_HEADER_VALUE = "fake.msisdn";

    public static final String FORCE_CONFIG_UPDATE_WITH_VERSION = "force.config.update.with.version";

    public static final String ENABLE_MCT_NETWORK_VALIDATION = "enable.mct.network.validation";

    public static final String LOCAL_SNC_CONFIG = "local.snc.config";

    public static final String MCC_OVERRIDE = "fake.mcc";

    /**
     * Null means no file was found or construction failed before loading; after a failed read it
     * is a new Properties object, possibly partly filled.
     */
    private Properties debugProps = null;

    private final FileFactory mFileFactory;

    private final FileInputStreamFactory mFileInputStreamFactory;

    private final Storage mStorage;

    @Inject
    public DebugProperties(Context context, FileFactory fileFactory,
                              FileInputStreamFactory fileInputStreamFactory,
                              @Named("applicationDebugFile") String filename,
                              Storage storage, ToastFactory toastFactory) {
        mFileFactory = fileFactory;
        mFileInputStreamFactory = fileInputStreamFactory;
        mStorage = storage;
        try {
            // The injected name is replaced by the full path, so the existence check and the load
            // use the same location.
            filename = getPathToFile(filename);
            if (mFileFactory.newFile(filename).exists()) {
                //Toast must be shown on the UI thread, so post it to the main looper
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toastFactory.newToast(
                                "Debug configuration found on device - properties may be overwritten!!!",
                                Toast.LENGTH_LONG).show();
                    }
                });

                // The boolean result is ignored; a failed read leaves only whatever entries were
                // read before the error.
                loadDebugProperties(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the external storage root when it is mounted, else the phone storage root if
     * non-null, else returns the name unchanged; for example root "/sdcard" and name "debug.props"
     * give "/sdcard/debug.props".
     */
    public String getPathToFile(String filename) {
        String ret;
        ret = null;
        if (Environment.MEDIA_MOUNTED.equals(
                mStorage.getExternalStorageState(LOG_TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS))) {
            ret = mStorage.getExternalStorageRoot(LOG_TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS).getAbsolutePath();
        } else {
            // The phone root is fetched twice: first only to test for null, then to build the
            // path.
            if (mStorage.getPhoneStorageRoot(LOG_TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS) != null) {
                ret = mStorage.getPhoneStorageRoot(LOG_TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS).getAbsolutePath();
            }
        }
        if (ret != null) {
            ret += "/" + filename;
        } else {
            ret = filename;
        }
        return ret;
    }

    /**
     * Returns false on any read error; the stream is closed in every case, and closeQuietly
     * accepts the null left when opening failed.
     */
    private boolean loadDebugProperties(String filename) {
        debugProps = new Properties();
        FileInputStream is = null;
        try {
            is = mFileInputStreamFactory.newFileInputStream(filename);
            debugProps.load(is);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return true;
    }

    public String getOverrideValue(String key, String defaultValue) {
        String value;
        if (debugProps != null) {
            value = debugProps.getProperty(key);
            // A missing key or an empty value, such as a line "key=", both yield the default.
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } else {
            value = defaultValue;
        }
        return value;
    }

    public int getIntegerOverrideValue(String key, int defaultValue, int multiplier) {
        int value = defaultValue;
        if (debugProps != null) {
            String strValue = debugProps.getProperty(key);
            if (!TextUtils.isEmpty(strValue)) {
                // A non-numeric value throws NumberFormatException to the caller. The multiplier
                // scales units, for example "5" with multiplier 60000 gives 300000, and a large
                // product overflows int without any check.
                value = Integer.parseInt(strValue) * multiplier;
            }
        }
        return value;
    }

    public int getIntegerOverrideValue(String key, int defaultValue) {
        return getIntegerOverrideValue(key, defaultValue, 1);
    }

    public String getValue(String key) {
        //May return null. Null-check the result before using it
        if (null != debugProps) {
            // Unlike getOverrideValue, an empty value is returned as is rather than replaced.
            return debugProps.getProperty(key);
        }
        return null;
    }

    public boolean getBooleanOverrideValue(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (debugProps != null) {
            String strValue = debugProps.getProperty(key);
            if (!TextUtils.isEmpty(strValue)) {
                // Only "true", in any letter case, gives true; any other non-empty text such as
                // "yes" or "1" gives false, not the default.
                value = Boolean.parseBoolean(strValue);
            }
        }
        return value;
    }

}
