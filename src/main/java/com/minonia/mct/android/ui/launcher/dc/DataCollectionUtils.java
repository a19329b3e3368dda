/*
 * Gathers analytics about a device-to-device content transfer into a local DataCollection record,
 * keeps the peer device's record beside it, and hands both to an uploader. Callers get the shared
 * instance from getInstance and report events through recordDataCollectionEvents. That method
 * stores the Context that every later helper reads, then sends each DCEvents value to a record
 * method that fills one section: device, networking, application, contents, durations, account,
 * feedback, OTG or extra key/value pairs. The peer's record arrives as JSON through
 * setRemoteCollection or DC_SOURCE_DEVICE_DETAILS and is held in the wrapper. A DC_UPLOAD event
 * picks production or QA endpoints from string resources, configures the instrumentation manager
 * and runs a DataCollectorHandler over both records, so recordDataCollectionEvents must run before
 * any helper that reads mContext.
 */
package com.minonia.mct.android.ui.launcher.dc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.launcher.R;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.dc.DataCollectionWrapperImpl;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.android.instrumentation.DataCollectorImplementation;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.android.instrumentation.countly.CountlyImplementation;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.location.GeoInformation;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Errors;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.helpers.Utils;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ly.count.android.api.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event sink for data collection; one instance normally lives in mDCUtilsInstance, but the public
 * constructor also allows others, and each construction resets the shared static local record.
 */
public class DataCollectionUtils implements DataCollectionEvents {

	private static final String TAG = DataCollectionUtils.class
			.getSimpleName();
	/**
	 * Replaced on every recordDataCollectionEvents call and null until the first one, so helpers
	 * such as recordAppVersionInfo or uploadDataCollection fail if called before any event.
	 */
	private Context mContext;

	/**
	 * Receives the local record in init and the remote record later; uploadDataCollection reads
	 * the remote record from here.
	 */
	private DataCollectionWrapperImpl mDataCollectionWrapperImpl;

	/**
	 * Created lazily by getInstance; public and writable, so any caller can replace the shared
	 * instance.
	 */
	public static DataCollectionUtils mDCUtilsInstance;

	/**
	 * Left unconfigured until upload time, when it gets either a Countly implementation or a
	 * DataCollectorImplementation.
	 */
	protected InstrumentationManager mInstrumentationManager = null;

	private Log mLog;

	private PreferencesEndPoint mPreferencesEndPoint;

	/**
	 * Passed to the DataCollectorHandler at upload and read by recordCrashError for a persisted
	 * throwable.
	 */
	private UncaughtExceptionHelper mUncaughtExceptionHelper;

	/**
	 * Static, so every instance shares one record; each constructor call swaps in a fresh, empty
	 * one.
	 */
	private static DataCollection mLocalDataCollection = null;

	public DataCollectionUtils() {
		init();
	}

	/**
	 * The record is created before it is handed to the wrapper, because the wrapper keeps the
	 * reference given here rather than reading the static field later.
	 */
	private void init() {
		mLog = new LogImpl();
		// Logcat output starts on; recordDataCollectionEvents later sets it from the app's
		// debuggable flag.
		mLog.logToLogCat(true);
		mLocalDataCollection = new DataCollection();
		mDataCollectionWrapperImpl = new DataCollectionWrapperImpl();
		mDataCollectionWrapperImpl.setLocalCollection(mLocalDataCollection);
		mInstrumentationManager = new InstrumentationManager();
	}

	public DataCollection getLocalCollection() {
		return mLocalDataCollection;
	}

	/**
	 * Parses the peer's record from a JSON string; malformed JSON or a null string throws inside
	 * the try, is logged, and leaves the previously stored remote record in place.
	 */
	public void setRemoteCollection(String dataCollection) {
		DataCollection mRemoteDataCollection;
		try {
			mRemoteDataCollection = new DataCollection(new JSONObject(
					dataCollection));
			mDataCollectionWrapperImpl
					.setRemoteCollection(mRemoteDataCollection);
		} catch (Exception e) {
			e.printStackTrace();
			mLog.e(TAG, "Exception in setRemoteCollection " + e);
		}
	}

	public DataCollection getRemoteCollection() {
		return mDataCollectionWrapperImpl.getRemoteCollection();
	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static DataCollectionUtils getInstance() {
		if (mDCUtilsInstance == null) {
			mDCUtilsInstance = new DataCollectionUtils();
		}
		return mDCUtilsInstance;
	}

	/**
	 * Only a non-null, non-empty ID is forwarded, so passing null or an empty string keeps the
	 * handler's current session ID; uploadDataCollection clears it by calling the handler
	 * directly.
	 */
	public void setAppSessionID(String id) {

		if (id != null && id.length() > 0) {
			DataCollectorHandler.setApplicationTransferSessionID(id);
		}
	}

	@Override
	public void recordDataCollectionEvents(Context context, DCEvents event,
			JSONObject jsonObject, JSONArray jsonArray, boolean isTargetDevice) {

		// Stored for the helpers, which all read mContext instead of taking the context as a
		// parameter.
		this.mContext = context;	
		// Logcat logging stays on only when the app is built with FLAG_DEBUGGABLE.
		mLog.logToLogCat((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		switch (event) {
		// Device details run three recorders in order: fixed Build fields, then run type, carrier,
		// timezone and transfer method, then the optional key/value pair plus the HTTPS flag.
		case DC_DEVICE_DETAILS:
			recordDeviceDetails();
			recordAdditionalDetails();
			recordAdditionalDetails(jsonObject, isTargetDevice);
			break;

		case DC_NETWORKING_DETAIIS:
			recordNetworkingDetails(jsonObject, isTargetDevice);
			break;

		case DC_APPLICATION_DETAILS:
			recordApplicationDetails(jsonObject);
			break;

		case DC_CONTENT_DETAILS:
			recordMCTContentDetails(jsonArray);
			break;

		case DC_FUNCTIONAL_DURATION_DETAILS:
			recordFunctionalDurationDetails(jsonObject);
			break;

		case DC_ACCOUNT_DETAILS:
			recordAccountDetails(isTargetDevice);
			break;

		case DC_ADDITIONAL_DETAILS:
			recordAdditionalDetails(jsonObject, isTargetDevice);
			break;

		case DC_USER_FEEDBACK:
			recordUserFeedback(jsonObject);
			break;

		// The incoming JSON becomes the peer's record; a parse failure only prints the stack trace
		// and keeps the old remote record.
		case DC_SOURCE_DEVICE_DETAILS:
			try {
				mDataCollectionWrapperImpl
						.setRemoteCollection(new DataCollection(jsonObject));
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			break;

		// Without a JSON argument the upload goes to production; with one, its UPLOAD_SERVER value
		// decides.
		case DC_UPLOAD:
			if (jsonObject == null) {
				uploadDataCollection(false);

			} else {
				boolean uploadToQa = isuploadToQa(jsonObject);
				uploadDataCollection(uploadToQa);

			}
			break;

		case DC_OTG_DETAILS:
			recordOTGDetails(jsonObject);
			break;

		default:
			break;
		}

	}

	/**
	 * Writes the pair only when the wrapper, the local record and its NPValues all exist;
	 * otherwise the value is dropped without a log.
	 */
	protected void setAdditionalValues(String key, String value) {
		if (mDataCollectionWrapperImpl != null
				&& mLocalDataCollection != null
				&& mLocalDataCollection.getNpValues() != null) {
			mLog.d(TAG, "setAdditionalValues key=%s, value=%s", key, value);
			mLocalDataCollection.getNpValues().setString(key, value);
		}
	}

	/**
	 * {@link DataCollectionEvents} DC_OTG_DETAILS
	 * 
	 * @param jsonObject
	 */
	private void recordOTGDetails(JSONObject jsonObject) {

		// Each of the three keys that is present sets its OTG field and turns enableOTG on; when
		// none is present the flag keeps its earlier value, and a null argument throws inside the
		// try and is logged.
		try {
			if (jsonObject.has("status")) {
				mLocalDataCollection.getOTG().setStatus(
						jsonObject.getString("status"));
				mLocalDataCollection.enableOTG = true;
			}

			if (jsonObject.has("link_type")) {
				mLocalDataCollection.getOTG().setLinkType(
						jsonObject.getString("link_type"));
				mLocalDataCollection.enableOTG = true;
			}

			if (jsonObject.has("link_speed")) {
				mLocalDataCollection.getOTG().setLinkSpeed(
						jsonObject.getString("link_speed"));
				mLocalDataCollection.enableOTG = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			mLog.e(TAG, "Exception in recordNetworkingDetails "
					+ e.getMessage());
		}
	}

	/**
	 * Sets the run type first, then the app version from the package manager; if the package
	 * lookup fails, the version keeps its initial value.
	 */
	void recordAppVersionInfo() {
		applyRunType();
		String version = "";
		try {
			version = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mLog.e(TAG, "Cannot retrieve version", e);
		}

		mLog.d(TAG, "Data Collection Application version is %s", version);
		mLocalDataCollection.getApplication().setVersion(version.toString());
	}

	/**
	 * The flags are checked in priority order: predator wins even when standalone is also true,
	 * and unified is the fallback when neither is set.
	 */
	void applyRunType() {
		if (mContext.getResources().getBoolean(R.bool.mct_predator)) {
			mLocalDataCollection.getNpValues().setPredator();
		} else if (mContext.getResources().getBoolean(R.bool.mct_standalone)) {
			mLocalDataCollection.getNpValues().setStandalone();
		} else {
			mLocalDataCollection.getNpValues().setUnified();
		}
	}

	/**
	 * Fills carrier fields from TelephonyManager, with the network operator as carrier ID and the
	 * SIM operator as active carrier ID, plus a fixed internal version string.
	 */
	void recordDataCollectionAdditionalInfo(NPValues pValues) {

		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		pValues.setCarrierId(telephonyManager.getNetworkOperator());
		pValues.setActiveCarrierId(telephonyManager.getSimOperator());
		pValues.setInternalVersion("20.1.0.3-2");

	}

	/**
	 * Dropped silently when no local record exists.
	 */
	public void recordError(final int errorKey) {
		if (mLocalDataCollection != null) {
			mLocalDataCollection.getErrors().add(errorKey);
		}
	}

	/**
	 * Adds the crash error only when a persisted throwable exists and the error is not already
	 * present, so repeated calls record it once.
	 */
	private void recordCrashError() {
		final String crashError = mUncaughtExceptionHelper
				.getPersistedThrowable();
		if (crashError != null) {
			final Errors errors = mLocalDataCollection.getErrors();
			// 1003 is the crash error id
			if (!errors.getErrors().containsKey(1003)) {
				mLog.d(TAG, "applyCrashError: %s", crashError);
				errors.add(1003);
			}
		}
	}

	/**
	 * {@link DataCollectionEvents} DC_DEVICE_DETAILS
	 */
	private void recordDeviceDetails() {
		// Always uses "android" as the OS name; the version, manufacturer and model come from the
		// Build constants of the running device.
		if (mLocalDataCollection != null) {
			mLog.d(TAG, "DC Recording Device Details");
			mLocalDataCollection.getDevice().setOs("android");
			mLocalDataCollection.getDevice().setOsVersion(Build.VERSION.RELEASE);
			mLocalDataCollection.getDevice().setManufacturer(Build.MANUFACTURER);
			mLocalDataCollection.getDevice().setModel(Build.MODEL);
		}
	}

	/**
	 * {@link DataCollectionEvents} DC_NETWORKING_DETAIIS
	 * 
	 * @param isTargetDevice
	 * @param jsonObject
	 */
	private void recordNetworkingDetails(JSONObject jsonObject,
			final boolean isTargetDevice) {
		// Reads live Wi-Fi state; any failure, including a missing Wi-Fi service, is caught and
		// logged, and fields set before the failure keep their new values.
		if (mDataCollectionWrapperImpl != null) {
			try {
				WifiManager wifiManager = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				String ssid = SsidGetter.getInstance().getSSID(wifiManager,
						mLog);

				/**
				 * Check for Hotspot
				 */

				boolean isAp = false;
				// isWifiApEnabled is reached by reflection because the public WifiManager API does
				// not expose it; any reflection or invocation failure leaves isAp false.
				try {
					final Method method = wifiManager.getClass()
							.getDeclaredMethod("isWifiApEnabled");
					isAp = (Boolean) method.invoke(wifiManager);
				} catch (Exception e) {
				}

				// The caller's link type is used unless hotspot mode overrides it below; without
				// the key it stays null.
				String linkType = null;
				if (jsonObject != null && jsonObject.has("link_type")) {
					linkType = jsonObject.getString("link_type");
				}

				// Hotspot mode replaces any link type from the JSON: origin "source" gives
				// HOTSPOT-S, and any other origin, including null, gives HOTSPOT-T.
				if (isAp) {
					final String origin = mLocalDataCollection.getNetworking()
							.getOrigin();

					linkType = "HOTSPOT-T";
					if ("source".equals(origin)) {
						linkType = "HOTSPOT-S";
					}

				}

				mLocalDataCollection.getNetworking().setLinkType(linkType);

				// The SSID is kept only on the target device, with its quotes stripped, so
				// "\"Home\"" becomes Home; otherwise a placeholder string is stored.
				mLocalDataCollection.getNetworking().setSSID(
						isTargetDevice ? ssid.replace("\"", "") : "SENSITIVE DATA");

				// Link speed comes from the current connection info, as WifiInfo reports it.
				mLocalDataCollection.getNetworking().setLinkSpeed(
						wifiInfo.getLinkSpeed());
				mLocalDataCollection.getNetworking().setChannelWidth(
						wifiInfo.getRssi());

			} catch (Exception e) {
				e.printStackTrace();
				mLog.e(TAG, "Exception in recordNetworkingDetails "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Aligns hotspot roles across both records: if the local link type contains HOTSPOT-T, the
	 * remote one is set to HOTSPOT-T; else if the remote contains HOTSPOT-S, the local one becomes
	 * HOTSPOT-S. For example, local WIFI and remote HOTSPOT-S leaves the local record as
	 * HOTSPOT-S. Both records and their link types must be non-null.
	 */
	public static void dcHotspotValidation() {
      if(getInstance().getLocalCollection().getNetworking().getLinkType().contains("HOTSPOT-T")) {
        getInstance().getRemoteCollection().getNetworking().setLinkType("HOTSPOT-T");
      } else if(getInstance().getRemoteCollection().getNetworking().getLinkType().contains("HOTSPOT-S")) {
        getInstance().getLocalCollection().getNetworking().setLinkType("HOTSPOT-S");
      }
	}

	protected void applyDataCollectionWifiSettings() {
		// The flag is read but not acted upon
		mContext.getResources().getBoolean(R.bool.mct_data_collector_enable);
	}

	/**
	 * {@link DataCollectionEvents} DC_FUNCTIONAL_DURATION_DETAILS
	 * 
	 * @param jsonObjectfunctional_duration
	 */
	private void recordFunctionalDurationDetails(
			JSONObject jsonObjectfunctional_duration) {
		// The three identity fields fall back to this device's values when absent; numeric fields
		// are set only when present. A value of the wrong type throws a JSONException that skips
		// every later field.
		if (mLocalDataCollection != null) {
			try {

				if (jsonObjectfunctional_duration
						.has("device_id")) {
					mLocalDataCollection.getFunctionalDuration().setDeviceId(
							jsonObjectfunctional_duration
									.getString("device_id"));
				} else {
					// Falls back to this device's ANDROID_ID, which may be null if the lookup
					// failed.
					mLocalDataCollection.getFunctionalDuration().setDeviceId(
							getDeviceID());
				}

				if (jsonObjectfunctional_duration
						.has("device_model")) {
					mLocalDataCollection.getFunctionalDuration().setDeviceModel(
							jsonObjectfunctional_duration
									.getString("device_model"));
				} else {
					mLocalDataCollection.getFunctionalDuration().setDeviceModel(
							Build.MODEL);
				}

				if (jsonObjectfunctional_duration
						.has("device_os")) {
					mLocalDataCollection.getFunctionalDuration().setDeviceOS(
							jsonObjectfunctional_duration
									.getString("device_os"));
				} else {
					mLocalDataCollection.getFunctionalDuration().setDeviceOS(
							"android");
				}

				// getInt accepts a numeric string such as "12" but throws on text such as "abc",
				// which ends the parsing here.
				if (jsonObjectfunctional_duration
						.has("content_scanning_time")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setContentScanningTime(
									jsonObjectfunctional_duration
											.getInt("content_scanning_time"));
				}

				if (jsonObjectfunctional_duration
						.has("device_pairing_time")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setDevicePairingTime(
									jsonObjectfunctional_duration
											.getInt("device_pairing_time"));
				}

				if (jsonObjectfunctional_duration
						.has("content_selection")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setContentSelection(
									jsonObjectfunctional_duration
											.getInt("content_selection"));
				}

				if (jsonObjectfunctional_duration
						.has("content_selection_time")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setContentSelectionTime(
									jsonObjectfunctional_duration
											.getInt("content_selection_time"));
				}

				if (jsonObjectfunctional_duration
						.has("initial_transfer_estimate")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setInitialTransferEstimateTime(
									jsonObjectfunctional_duration
											.getInt("initial_transfer_estimate"));
				}

				if (jsonObjectfunctional_duration
						.has("total_transfer_time")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setTotalTransferTime(
									jsonObjectfunctional_duration
											.getInt("total_transfer_time"));
				}

				if (jsonObjectfunctional_duration
						.has("post_processing_time")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setPostProcessingTime(
									jsonObjectfunctional_duration
											.getInt("post_processing_time"));
				}

				// Payload sizes are read as long, while the timing fields above are read as int.
				if (jsonObjectfunctional_duration
						.has("total_payload")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setTotalPayload(
									jsonObjectfunctional_duration
											.getLong("total_payload"));
				}

				if (jsonObjectfunctional_duration
						.has("selected_payload")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setSelectedPayload(
									jsonObjectfunctional_duration
											.getLong("selected_payload"));
				}

				if (jsonObjectfunctional_duration
						.has("transferred_payload")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setTransferredPayload(
									jsonObjectfunctional_duration
											.getLong("transferred_payload"));

				}
				if (jsonObjectfunctional_duration
						.has("transfer_status")) {
					mLocalDataCollection
							.getFunctionalDuration()
							.setTransferStatus(
									jsonObjectfunctional_duration
											.getString("transfer_status"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				mLog.e(TAG, "Exception in recordFunctionalDurationDetails "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Returns null when the settings lookup throws, after logging the error.
	 */
	private String getDeviceID() {
		String id = null;
		try {
			id = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			mLog.e(TAG, "Cannot retrieve device Id", e);
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * {@link DataCollectionEvents} DC_CONTENT_DETAILS
	 * 
	 * @param contentObject
	 */
	private void recordMCTContentDetails(JSONArray contentObject) {
		// Appends to the existing content list, so repeating this event adds duplicate entries; a
		// failure part way keeps the entries already added.
		if (mDataCollectionWrapperImpl != null) {
			try {
				List<Content> contents = mLocalDataCollection.getContents()
						.getContents();
				if (contentObject != null) {
					for (int i = 0; i < contentObject.length(); i++) {
						contents.add(getContent(contentObject.getJSONObject(i)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mLog.e(TAG, "Exception in recordMCTContentDetails "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Always returns a Content object; keys that are absent stay at their defaults, and a bad
	 * value stops parsing, leaving only the fields read before it.
	 */
	private Content getContent(JSONObject content) {

		Content mContent = new Content();

		if (content != null) {
			try {
				if (content.has("name")) {
					mContent.setName(content.getString("name"));
				}

				if (content.has("available_items")) {
					mContent.setAvailableFiles(content
							.getInt("available_items"));
				}

				if (content.has("available_bytes")) {
					mContent.setAvailableBytes(content
							.getLong("available_bytes"));
				}

				if (content.has("transferred_bytes")) {
					mContent.setTransferredBytes(content
							.getLong("transferred_bytes"));
				}

				if (content.has("transferred_items")) {
					mContent.setTransferredFiles(content
							.getInt("transferred_items"));
				}

				if (content.has("failed_items")) {
					mContent.setFailedFiles(content
							.getInt("failed_items"));
				}

				if (content.has("failed_bytes")) {
					mContent.setFailedBytes(content
							.getLong("failed_bytes"));
				}

				if (content.has("selected_bytes")) {
					mContent.setSelectedAvailableBytes(content
							.getLong("selected_bytes"));
				}

				if (content.has("selected_items")) {
					mContent.setSelectedAvailableFiles(content
							.getInt("selected_items"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				mLog.e(TAG, "Exception in getContent " + e.getMessage());
			}
		}

		return mContent;
	}

	/**
	 * {@link DataCollectionEvents} DC_PAGE_ENTER DC_PAGE_LEFT
	 * 
	 * @param classObject
	 */
	public void recordPageVisitDetails(DCEvents event, String classObject) {

		// Visits and leaves are tracked by class name; a null name or any other event type is
		// ignored.
		if (mLocalDataCollection != null && classObject != null) {
			if (event == DCEvents.DC_PAGE_ENTER) {
				mLocalDataCollection.getPages().visit(classObject);
			} else if (event == DCEvents.DC_PAGE_LEFT) {
				mLocalDataCollection.getPages().leave(classObject);
			}
		}
	}

	/**
	 * {@link DataCollectionEvents} DC_APPLICATION_DETAILS
	 * 
	 * @param jsonObject
	 */
	private void recordApplicationDetails(JSONObject jsonObject) {

		Date transfer_start_String = new Date();
		Date transfer_end_String = new Date();
		;
		Date launch_date_String = new Date();
		;

		if (mDataCollectionWrapperImpl != null) {
			try {

				// The version is null if the package lookup failed.
				String version = getApplicationVersionInfo();
				mLog.d(TAG, "Data Collection Application version is %s",
						getApplicationVersionInfo());
				mLocalDataCollection.getApplication().setVersion(version);

				if (jsonObject != null) {
					if (jsonObject.has("transfer_start")) {
						// getDateObject returns null for an empty string and the current time when
						// parsing fails.
						transfer_start_String = getDateObject(jsonObject
								.getString("transfer_start"));
						mLocalDataCollection.getApplication().setTransferStart(
								transfer_start_String);
					}

					if (jsonObject.has("transfer_end")) {
						transfer_end_String = getDateObject(jsonObject
								.getString("transfer_end"));
						mLocalDataCollection.getApplication().setTransferEnd(
								transfer_end_String);
					}

					if (jsonObject.has("launch_date")) {
						launch_date_String = getDateObject(jsonObject
								.getString("launch_date"));
						mLocalDataCollection.getApplication().setLaunch(
								launch_date_String);
					}

					if (jsonObject.has("time_line_days")) {
						int time_line_int = jsonObject
								.getInt("time_line_days");
						mLocalDataCollection.getApplication().setTimeLine(
								time_line_int);
					}

					if (jsonObject.has("session_type")) {
						String session_type = jsonObject
								.getString("session_type");
						mLocalDataCollection.getApplication().setSessionType(
								session_type);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				mLog.e(TAG, "Exception in recordApplicationDetails "
						+ e.getMessage());
			}

			// The exit time is stamped outside the try, so it is set even when parsing the JSON
			// failed.
			mLocalDataCollection.getApplication().setAppExitTime(new Date());
		}
	}

	/**
	 * An empty string yields null, a parse failure yields the current time, and a null string
	 * throws inside the try and also yields the current time.
	 */
	private Date getDateObject(String date) {

		Date dateObject = null;

		try {

			if (!date.isEmpty())
				dateObject = Utils.toDate(date);

		} catch (Exception e) {
			e.printStackTrace();
			dateObject = new Date();
		}

		return dateObject;
	}

	/**
	 * Returns null when the package manager cannot find this package.
	 */
	private String getApplicationVersionInfo() {

		String version = null;
		try {
			version = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mLog.e(TAG, "Cannot retrieve version", e);
		}

		return version;
	}

	/**
	 * {@link DataCollectionEvents} DC_USER_FEEDBACK
	 * 
	 * @param feedback
	 */
	private void recordUserFeedback(JSONObject feedback) {

		// Each present key sets its feedback field; a null argument or a missing local record
		// skips everything.
		if (mLocalDataCollection != null && feedback != null) {
			try {
				if (feedback.has("version")) {
					mLocalDataCollection.getFeedback().setVersion(
							feedback.getString("version"));
				}

				if (feedback.has("xml_version")) {
					mLocalDataCollection.getFeedback().setXmlVersion(
							feedback.getString("xml_version"));
				}

				if (feedback.has("answers")) {
					mLocalDataCollection.getFeedback().setAnswers(
							feedback.getString("answers"));
				}

				if (feedback.has("comments")) {
					mLocalDataCollection.getFeedback().setComments(
							feedback.getString("comments"));
				}

				if (feedback.has("category")) {
					mLocalDataCollection.getFeedback().setTransferCategory(
							feedback.getString("category"));
				}

				if (feedback.has("survey_app_exit_time")) {
					// The survey exit time is read as an int, unlike the string fields above.
					mLocalDataCollection.getFeedback().setSurveyAppExitTime(
							feedback.getInt("survey_app_exit_time"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				mLog.e(TAG, "Exception in recordApplicationDetails "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Runs in order: run type, carrier fields, default timezone ID, the integrated flag stored as
	 * "true" or "false" under mct_unified, then the transfer method, which reads the networking
	 * origin.
	 */
	private void recordAdditionalDetails() {

		if (mLocalDataCollection != null) {

			applyRunType();
			applyGeoInformationAdditionalDetails(mLocalDataCollection
					.getNpValues());
			mLocalDataCollection.getNpValues().setTimezone(
					TimeZone.getDefault().getID());
			mLocalDataCollection.getNpValues().setString(
					"mct_unified",
					String.valueOf(mContext.getResources().getBoolean(
							R.bool.mct_integrated)));
			setTransferMethod();
		}
	}

	/**
	 * Records whether the transfer service uses HTTPS.
	 */

	private void setHttpsAvailableStatus() {
		// Asks the bound transfer service whether HTTPS is in use; a RemoteException is logged and
		// leaves the recorded flag unchanged.
		try {
			TransferServiceRemoteInterface tsri = LauncherIntentService
					.get_mServiceInterface();

			boolean isHttpsUsed = tsri.isHTTPSused();

			mLocalDataCollection.getNpValues().setHttpsUsage(isHttpsUsed);

		} catch (RemoteException e) {
			mLog.d(TAG, "Exception in setHttpsAvailableStatus msg =  "
					+ e.getMessage());
		}

	}

	/**
	 * The transfer mode is derived from the networking origin recorded so far, so its result
	 * depends on the origin being set before device details are recorded.
	 */
	private void setTransferMethod() {

		String origin = mLocalDataCollection.getNetworking().getOrigin();
		String transferMode = SsidGetter.getInstance().getTransferMode(
				mContext, mLog, origin);

		mLog.e(TAG, "Origin = " + origin + " TransferMode = " + transferMode);
		mLocalDataCollection.getNpValues().setString("transfer_method",
				transferMode);

	}

	private void applyGeoInformationAdditionalDetails(NPValues pValues) {
		new GeoInformation(mContext).locate();

		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		pValues.setCarrierId(telephonyManager.getNetworkOperator());
		pValues.setActiveCarrierId(telephonyManager.getSimOperator());
		pValues.setInternalVersion("20.1.0.3-2");
	}

	/**
	 * DC_ADDITIONAL_DETAILS
	 * 
	 * @param jsonObject
	 * @param isTargetDevice
	 */
	private void recordAdditionalDetails(JSONObject jsonObject,
			final boolean isTargetDevice) {
		// A missing key or value defaults to empty and the pair is still written; the HTTPS status
		// is refreshed even when no JSON is given.
		if (mLocalDataCollection != null) {
			String key = "";
			String value = "";
			if (jsonObject != null) {
				try {
					if (jsonObject.has("key")) {
						key = jsonObject.getString("key");
					}

					if (jsonObject.has("value")) {
						value = jsonObject.getString("value");
					}
					mLocalDataCollection.getNpValues().setString(key, value);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			setHttpsAvailableStatus();
			mLog.d(TAG, "setAdditionalValues key=%s, value=%s", key, value);
		}
	}

	/**
	 * {@link DataCollectionEvents} DC_ACCOUNT_DETAILS
	 * 
	 * @param isTargetDevice
	 */
	private void recordAccountDetails(final boolean isTargetDevice) {

		// Phone number and IMEI are read only on the target device; a SecurityException from a
		// missing permission is logged, and a value set before it stays.
		if (isTargetDevice) {
			try {

				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);

				if (tm != null) {
					String routingId = tm.getLine1Number();
					mLocalDataCollection.getAccount().setMSISDN(routingId);
					mLocalDataCollection.getAccount().setIMEI(
							MctUtils.getDeviceIMEI(mContext));
				}

			} catch (SecurityException ex) {
				mLog.e(TAG, "Required permissions ", ex);
			}
		}
		// The consent value is written on every call, "yes" for the target device and "no"
		// otherwise.
		setAdditionalValues("UserConsent", isTargetDevice ? "yes" : "no");
	}

	/**
	 * DC_UPLOAD
	 * 
	 * @param uploadToQa
	 */
	protected void uploadDataCollection(final boolean uploadToQa) {
		String dcServerUrl = null;
		String opco;
		String schema;
		String sendData;
		String countlyConnection;
		mLog.d(TAG.toString(), "uploading data Collection");
		// Clears the transfer session ID before the upload starts.
		DataCollectorHandler.setApplicationTransferSessionID(null);
		opco = mContext.getString(R.string.mct_data_collector_opco);
		dcServerUrl = mContext
				.getString(R.string.mct_data_collector_server_prod);
		// The QA server replaces the production URL only when requested.
		if (uploadToQa) {
			dcServerUrl = mContext
					.getString(R.string.mct_data_collector_server_qa);
		}
		sendData = mContext.getString(R.string.mct_data_collector_send_data);
		schema = mContext.getString(R.string.mct_data_collector_schema);

		// Marks the exit time at upload, overwriting any value set by recordApplicationDetails.
		mLocalDataCollection.getApplication().setAppExitTime(new Date());
		countlyConnection = mContext
				.getResources()
				.getString(R.string.mct_countly_connection);

		if (uploadToQa) {
			countlyConnection = mContext
					.getString(R.string.mct_countly_connection_qa);
		}

		mLog.d(TAG, "DC_URL= " + dcServerUrl + " countly =" + countlyConnection);

		// A non-empty Countly connection string selects Countly as the instrumentation backend; an
		// empty one falls back to DataCollectorImplementation.
		if (!TextUtils.isEmpty(countlyConnection)) {
			final CountlyImplementation implementation = new CountlyImplementation();
			mInstrumentationManager.configure(implementation);
			Countly.a().b(true);
			// A missing boolean resource throws, which is logged so the upload can continue
			// without that setting.
			try {
				final boolean disableUpdateSessionRequestVersionCheck = mContext
						.getResources()
						.getBoolean(
								R.bool.mct_countly_disable_update_session_requests);
				Countly.a().a(disableUpdateSessionRequestVersionCheck);
			} catch (Exception exception) {
				mLog.d(TAG,
						"no boolean value for countly disable update session requests");
			}
			mInstrumentationManager.initialise(new CountlyConfiguration(
					mContext, countlyConnection), mLog);
		} else {
			mInstrumentationManager
					.configure(new DataCollectorImplementation());
		}

		// run is called directly, so the upload work happens on the calling thread with both
		// records and the chosen endpoints.
		new DataCollectorHandler(mLog, "", opco, mLocalDataCollection,
				mDataCollectionWrapperImpl.getRemoteCollection(), mContext,
				dcServerUrl, schema, sendData, mInstrumentationManager,
				mUncaughtExceptionHelper).run();
	}

	/**
	 * UPLOAD_SERVER 2 selects QA; 1, any other number or a missing key keeps production, and a
	 * non-numeric value is logged and also keeps production.
	 */
	boolean isuploadToQa(JSONObject jsonObject) {
		boolean uploadToQa = false;
		try {
			if (jsonObject.has("UPLOAD_SERVER")) {
				final int serverKey = jsonObject
						.getInt("UPLOAD_SERVER");

				// 1 selects the production server, 2 the QA server
				switch (serverKey) {
				case 1:
					uploadToQa = false;
					break;
				case 2:
					uploadToQa = true;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLog.e(TAG, "Exception in isuploadToQa " + e.getMessage());
		}
		return uploadToQa;
	}

}
