/*
 * Holds one session's marketing record as thirteen string fields. The main constructor fills each
 * field through typed setters that store text in Base's string storage, and the getters read the
 * same keys back. The click flag is converted between Boolean and its text form. asJson and
 * fromJson wrap or unwrap the record as the single element of an array under the MCTMarketing key.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Marketing extends Base {

    /**
     * Each entry gives a key, a type, a declared length and a flag. The keys match the thirteen
     * fields the main constructor sets, so adding a field means adding both an entry here and a
     * setter call.
     */
    public static DcColumnInfo columns[] = new DcColumnInfo[]{
            new DcColumnInfo(SESSION_ID, DcColumnTypes.STRING, SESSION_ID_LENGTH, true),
            new DcColumnInfo(ORIGIN, DcColumnTypes.STRING, SESSION_TYPE_LENGTH, true),
            new DcColumnInfo(OPCO, DcColumnTypes.STRING, SESSION_TYPE_LENGTH, true),
            new DcColumnInfo(IMEI, DcColumnTypes.STRING, 20, false),
            new DcColumnInfo(MSISDN, DcColumnTypes.STRING, 20, false),
            new DcColumnInfo(MARKETING_CLICK, DcColumnTypes.STRING, 10, false),
            new DcColumnInfo(TARGET_APP_VERSION, DcColumnTypes.STRING, 30, true),
            new DcColumnInfo(SOURCE_APP_VERSION, DcColumnTypes.STRING, 30, true),
            new DcColumnInfo(SOURCE_MANUFACTURER, DcColumnTypes.STRING, 20, false),
            new DcColumnInfo(SOURCE_DEVICE_MODEL, DcColumnTypes.STRING, 20, false),
            new DcColumnInfo(SOURCE_OS, DcColumnTypes.STRING, 20, false),
            new DcColumnInfo(TARGET_OS, DcColumnTypes.STRING, 20, false),
            new DcColumnInfo(SESSION_ID_TYPE, DcColumnTypes.STRING, SESSION_TYPE_LENGTH, false)
    };

    /**
     * Stores every argument in column order. The primitive marketingClick is boxed for
     * setMarketingClick, so it is never null on this path.
     */
    public Marketing(String id, String origin, String opco, String imei, String msisdn, boolean marketingClick,
                     String tav, String sav, String mfr, String model, String sos, String tos, String idType) {
        super();
        setSessionId(id);
        setOrigin(origin);
        setOpCo(opco);
        setIMEI(imei);
        setMSISDN(msisdn);
        setMarketingClick(marketingClick);
        setTargetAppVersion(tav);
        setSourceAppVersion(sav);
        setSourceManufacturer(mfr);
        setSourceDeviceModel(model);
        setSourceOs(sos);
        setTargetOs(tos);
        setSessionIdType(idType);
    }

    public Marketing(){
        // Every string field is left empty except IMEI and MSISDN, which get the SENSITIVE_DATA
        // placeholder. The marketing click is recorded as false.
        this("", "", "", SENSITIVE_DATA, SENSITIVE_DATA, false, "","","","","","","");
    }

    public Marketing(JSONObject jObj) throws JSONException {
        super(jObj);
    }

    @Override
    public JSONObject asJson() throws JSONException {
        // Produces {"MCTMarketing": [ {fields} ]}, the shape fromJson expects.
        JSONObject jDoc = new JSONObject();
        JSONArray docs = new JSONArray();
        docs.put(super.asJson());
        jDoc.put(TABLE_MARKETING, docs);
        return jDoc;
    }

    @Override
    protected void fromJson(JSONObject jObj) throws JSONException {
        // Only the first array element is read, and any further elements are ignored. A missing
        // key or an empty array makes org.json throw JSONException.
        JSONArray docs = jObj.getJSONArray(TABLE_MARKETING);
        super.fromJson(docs.getJSONObject(0));
    }


    public String getIMEI() {
        return getStringValue(IMEI);
    }

    public void setIMEI(String value) {
        setStringValue(IMEI, value);
    }

    public String getMSISDN() {
        return getStringValue(MSISDN);
    }

    public void setMSISDN(String value) {
        setStringValue(MSISDN, value);
    }

    public Boolean getMarketingClick() {
        // Any stored text other than "true" in any letter case, such as "yes" or "", reads as
        // false.
        return getStringValue(MARKETING_CLICK).equalsIgnoreCase("true");
    }

    public void setMarketingClick(Boolean marketingClick) {
        // A null argument throws NullPointerException from toString.
        setStringValue(MARKETING_CLICK, marketingClick.toString());
    }

    public void setTargetAppVersion(String version) {setStringValue(TARGET_APP_VERSION, version);}
    public String getTargetAppVersion() {return  getStringValue(TARGET_APP_VERSION);}

    public void setSourceAppVersion(String version) {setStringValue(SOURCE_APP_VERSION, version);}
    public String getSourceAppVersion() {return  getStringValue(SOURCE_APP_VERSION);}

    public void setSourceManufacturer(String manufacturer) {setStringValue(SOURCE_MANUFACTURER, manufacturer);}
    public String getSourceManufacturer() {return  getStringValue(SOURCE_MANUFACTURER);}

    public void setSourceDeviceModel(String model) {setStringValue(SOURCE_DEVICE_MODEL, model);}
    public String getSourceDeviceModel() {return  getStringValue(SOURCE_DEVICE_MODEL);}

    public void setSourceOs(String os) {setStringValue(SOURCE_OS, os);}
    public String getSourceOs() {return  getStringValue(SOURCE_OS);}

    public void setTargetOs(String os) {setStringValue(TARGET_OS, os);}
    public String getTargetOs() {return  getStringValue(TARGET_OS);}

    public void setSessionIdType(String sesIdType) {setStringValue(SESSION_ID_TYPE, sesIdType);}
    public String getSessionIdType() {return  getStringValue(SESSION_ID_TYPE);}

}
