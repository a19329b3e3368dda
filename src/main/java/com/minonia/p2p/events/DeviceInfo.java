package com.minonia.p2p.events;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The description of a device that the peers exchange on /getdeviceinfo and that a transfer event
 * records for its source and target: the fields of EventInterpreter's device schema.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String MAKE = "make";
    static final String MODEL = "model";
    static final String NUMBER = "number";
    static final String ICCID = "iccid";
    static final String IMEI = "imei";
    static final String OS = "os";
    static final String OS_VERSION = "osVersion";
    static final String QR_DISPLAYED = "qrDisplayed";

    private final String make;
    private final String model;
    private final String number;
    private final String iccid;
    private final String imei;
    private final String os;
    private final String osVersion;
    private final int qrDisplayed;

    public DeviceInfo(String make, String model, String number, String iccid, String imei, String os, String osVersion, int qrDisplayed) {
        this.make = make;
        this.model = model;
        this.number = number;
        this.iccid = iccid;
        this.imei = imei;
        this.os = os;
        this.osVersion = osVersion;
        this.qrDisplayed = qrDisplayed;
    }

    public DeviceInfo(JSONObject json) throws JSONException {
        this(json.optString(MAKE), json.optString(MODEL), json.optString(NUMBER), json.optString(ICCID),
                json.optString(IMEI), json.optString(OS), json.optString(OS_VERSION), json.optInt(QR_DISPLAYED));
    }

    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(MAKE, make);
        json.put(MODEL, model);
        json.put(NUMBER, number);
        json.put(ICCID, iccid);
        json.put(IMEI, imei);
        json.put(OS, os);
        json.put(OS_VERSION, osVersion);
        json.put(QR_DISPLAYED, qrDisplayed);
        return json;
    }
}
