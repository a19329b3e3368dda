package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DataCollector Device Information table container object 
 */
//	Apple iPhone 4s
//	manufacturer=Apple
//	model=iPhone
//	firmware=3.2.EC.JO.00608.JKIDJDF
//	origin=local
//	opco=Sprint
//	platform=iOS
//	platform_version=4.1
//	session_id=19390364-E739-49FD-BE6C-96F23B8A9723

public class Device extends Base {
	/**
	 * Column layout of the device table; only opco, origin and session_id are required, and those
	 * are not set by the six-argument constructor.
	 */
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("manufacturer", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("model", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("firmware", DcColumnTypes.STRING, 30, false),
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("os", DcColumnTypes.STRING, 10, false),
		new DcColumnInfo("os_version", DcColumnTypes.STRING, 20, false),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
	};
	
	/**
	 * Constructor to populate all table column values
	 * 
	 * @param origin
	 *            The record's origin
	 * @param os
	 *            The phone's software platform
	 * @param osVersion
	 *            The phone's software platform version
	 * @param manufacturer
	 *            The phone's manufacturer
	 * @param model
	 *            The phone's model
	 * @param firmware
	 *            The phone's firmware
	 */
	public Device(String origin, String os, String osVersion,
			String manufacturer, String model, String firmware) {
		// Arguments are stored in the order shown; opco and session_id are filled later by the
		// parent through setOpCo and setSessionId.
		setOrigin(origin);
		setOs(os);
		setOsVersion(osVersion);
		setManufacturer(manufacturer);
		setModel(model);
		setFirmware(firmware);
		
	}

    public Device() {
        this("", "", "", "", "", "");
    }
	public Device(JSONObject data) throws JSONException {
		super(data);
	}
	
	@Override
	public JSONObject asJson() throws JSONException {
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();
		// The single device row is wrapped in a one-element array under MCTDevice.
		a.put(super.asJson());
		o.put("MCTDevice", a);
		return o;
	}
	
	@Override
	protected void fromJson(JSONObject data) throws JSONException {
		// Reads only the first row of the MCTDevice array; a missing array or an empty one throws
		// JSONException.
		super.fromJson(data.getJSONArray("MCTDevice").getJSONObject(0));
	}

	
	/**
	 * @return the os
	 */
	public String getOs() {
		return getStringValue("os");
	}

	/**
	 * @param os
	 *            the os to set
	 */
	public void setOs(String os) {
		setStringValue("os", os);
	}

	/**
	 * @return the osVersion
	 */
	public String getOsVersion() {
		return getStringValue("os_version");
	}

	/**
	 * @param osVersion
	 *            the osVersion to set
	 */
	public void setOsVersion(String osVersion) {
		setStringValue("os_version", osVersion);
	}

	/**
	 * @return the manufacturer
	 */
	public String getManufacturer() {
		return getStringValue("manufacturer");
	}

	/**
	 * @param manufacturer
	 *            The manufacturer to set
	 */
	public void setManufacturer(String manufacturer) {
		setStringValue("manufacturer", manufacturer);
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return getStringValue("model");
	}

	/**
	 * @param model
	 *            The model to set
	 */
	public void setModel(String model) {
		setStringValue("model", model);
	}

	/**
	 * @return the firmware
	 */
	public String getFirmware() {
		return getStringValue("firmware");
	}

	/**
	 * @param firmware The firmware to set
	 */
	public void setFirmware(String firmware) {
		setStringValue("firmware", firmware);
	}
}
