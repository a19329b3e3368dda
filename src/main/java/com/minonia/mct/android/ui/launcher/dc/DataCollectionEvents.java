package com.minonia.mct.android.ui.launcher.dc;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DataCollectionEvents {

	/* DC events categories */
	public enum DCEvents {
		DC_ACCOUNT_DETAILS,
		DC_DEVICE_DETAILS,
		DC_NETWORKING_DETAIIS,
		DC_APPLICATION_DETAILS,
		DC_CONTENT_DETAILS,
		DC_FUNCTIONAL_DURATION_DETAILS,
		DC_SOURCE_DEVICE_DETAILS,
		DC_PAGE_ENTER,
		DC_PAGE_LEFT,
		DC_ADDITIONAL_DETAILS,
		DC_USER_FEEDBACK,
		DC_UPLOAD,
		DC_OTG_DETAILS
	}

	/**
	 * These strings are record keys, and the values themselves have to stay unchanged for matching
	 * to work.
	 */
	public static final String DC_TRANSFER_SUMMARY = "TRANSFER_SUMMARY";

	public static final String DC_RECORD_SSID = "SSID";
	public static final String DC_RECORD_RSSI = "RSSI";
	public static final String DC_RECORD_LINK_SPEED = "LINK_SPEED";
	public static final String DC_RECORD_TX_END_DATE = "TRANSFER_END_DATE";

	/**
	 * Records one data collection event with its details (a JSON object or array, either may be
	 * null) for the source or the target device.
	 */
	void recordDataCollectionEvents(Context context, DCEvents event, JSONObject jsonObject,
			JSONArray jsonArray, boolean isTargetDevice);

}
