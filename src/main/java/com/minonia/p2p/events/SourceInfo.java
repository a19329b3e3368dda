/*
 * Carries a peer's descriptive data (version strings, OS, data formats, a session id, feature
 * flags) plus optional lists of connections and protocols, and converts it to and from JSON.
 * asJson writes the fields under the key constants declared at the top, and setFromJSONObject
 * reads the same keys back, so the two must change together. The constructors that take JSON start
 * from the defaults of the no-argument constructor and swallow parse errors, so a failed parse can
 * leave an object that is only partly filled. The lists stay null until the first add, and the
 * clear methods and each parse set them back to null.
 */
package com.minonia.p2p.events;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents source info data
 *
 * Currently includes:
 *
 * String sourceInfoVersion;
 * String os;
 * String osVersion;
 * String appVersion;
 * String internalVersion;
 * String compatibilityVersion;
 * String secondaryPort;
 * String contactsFormat;
 * String messagesFormat;
 * String callLogsFormat;
 * String sessionid;
 */
public class SourceInfo implements Serializable {

    /**
     * Key names used by both asJson and setFromJSONObject; changing one changes the wire format in
     * both directions.
     */
    public static final String SOURCEINFO_VERSION = "sourceInfoVersion";
    public static final String OS = "os";
    public static final String OS_VERSION = "osVersion";
    public static final String APP_VERSION = "appVersion";
    public static final String INTERNAL_VERSION = "internalVersion";
    public static final String COMPATIBILITY_VERSION = "compatibilityVersion";
    public static final String SOURCE_SECONDARY_PORT = "secondaryPort";
    public static final String CONTACTS_FORMAT = "contactsFormat";
    public static final String MESSAGES_FORMAT = "messagesFormat";
    public static final String CALL_LOGS_FORMAT = "callLogsFormat";
    public static final String SI_SESSION_ID = "sessionid";
    /**
     * Read in setFromJSONObject; asJson leaves these two keys out.
     */
    public static final String IOS_HEIF = "heif";
    public static final String IOS_HEVC = "hevc";
    public static final String FILE_SHARING = "share";
    public static final String MUSIC_SUBSCRIPTION = "musicSubscription";
    public static final String TABLET = "tablet";
    public static final String CONNECTION_LIST = "connections";
    public static final String PROTOCOL_LIST = "protocols";


    private String sourceInfoVersion;
    private String os;
    private String osVersion;
    private String appVersion;
    private String internalVersion;
    private String compatibilityVersion;
    private String secondaryPort;
    private String contactsFormat;
    private String messagesFormat;
    private String callLogsFormat;
    private String sessionid;
    private boolean heif = false; //for iOS
    private boolean hevc = false; //for iOS
    private boolean fileSharing = false;
    private boolean isSourceTablet = false;
    private boolean isMusicSubscriptionAvailable = false;

    // current connections
    private ArrayList<Connection> connectionList = null;
    // protocols supported 
    private ArrayList<Protocol> protocolList = null;


    public SourceInfo () {
        sourceInfoVersion = "v2";
        os = "";
        osVersion = "";
        appVersion = "";
        internalVersion = "";
        compatibilityVersion = "14.3.0.0";
        secondaryPort = "";
        contactsFormat = "";
        messagesFormat = "";
        callLogsFormat = "";
        sessionid = "";
        heif = false;
        hevc = false;
        fileSharing = false;
        isSourceTablet = false;
        isMusicSubscriptionAvailable = false;
        connectionList = null;
        protocolList = null;
    }


    /**
     * Copies every field from source, which must not be null. The two lists are shared, not
     * duplicated: addConnection on either object appends to the shared list, and
     * clearConnectionList empties it for both before nulling only the caller's reference. When
     * source's list is null, each object later creates its own.
     */
    public SourceInfo (SourceInfo source) {
        this.sourceInfoVersion = source.sourceInfoVersion;
        this.os = source.os;
        this.osVersion = source.osVersion;
        this.appVersion = source.appVersion;
        this.internalVersion = source.internalVersion;
        this.compatibilityVersion = source.compatibilityVersion;
        this.secondaryPort = source.secondaryPort;
        this.contactsFormat = source.contactsFormat;
        this.messagesFormat = source.messagesFormat;
        this.callLogsFormat = source.callLogsFormat;
        this.sessionid = source.sessionid;
        this.heif = source.heif;
        this.hevc = source.hevc;
        this.fileSharing = source.fileSharing;
        this.isSourceTablet = source.isSourceTablet;
        this.isMusicSubscriptionAvailable = source.isMusicSubscriptionAvailable;
        this.connectionList = source.connectionList;
        this.protocolList = source.protocolList;
    }

    // This adds a connection
    public Boolean addConnection(Boolean isPrimary,
                                 String type,
                                 String status,
                                 String linkSpeed,
                                 String ssid,
                                 String passcode,
                                 String wifiP2P)
    {
        Connection item;

        item = new Connection(isPrimary, type, status, linkSpeed, ssid, passcode, wifiP2P);

        try {
            // Creates the list on first use; entries are appended in call order and duplicates are
            // kept. The method returns true in every case, so the result cannot signal failure.
            if (connectionList == null) {
                connectionList = new ArrayList<Connection>();
            }

            if (connectionList != null){
                connectionList.add(item);
            }

        }
        catch (Exception e){
        }

        return true;
    }

    // This clears the connection list
    public Boolean clearConnectionList() {
        // Emptying the list before dropping it also empties a list shared through the copy
        // constructor; the null makes asJson omit the connections key.
        if (connectionList != null) {
            connectionList.clear();
        }
        connectionList = null;
        return true;
    }

    /**
     * Returns the live list, or null when no connection has been added since the last clear or
     * parse; changes made to it show up in asJson.
     */
    public ArrayList<Connection> getConnectionList() {
        return connectionList;
    }

    // This adds a protocol
    public Boolean addProtocol(Boolean isPrimary,
                                String type)
    {
        Protocol item;

        item = new Protocol(isPrimary, type);

        try {
            // Same lazy creation and always-true result as addConnection.
            if (protocolList == null) {
                protocolList = new ArrayList<Protocol>();
            }

            if (protocolList != null){
                protocolList.add(item);
            }

        }
        catch (Exception e){
        }

        return true;
    }

    // This clears the protocol list
    public Boolean clearProtocolList() {
        if (protocolList != null) {
            protocolList.clear();
        }
        protocolList = null;
        return true;
    }

    /**
     * Live list or null, as with getConnectionList.
     */
    public ArrayList<Protocol> getProtocolList() {
        return protocolList;
    }


    /**
     * Only these six fields come from the arguments; formats, session id and flags keep the
     * defaults.
     */
    public SourceInfo (String os,
                       String osVersion,
                       String appVersion,
                       String internalVersion,
                       String compatibilityVersion,
                       String secondaryPort) {
        this();
        this.os = os;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.internalVersion = internalVersion;
        this.compatibilityVersion = compatibilityVersion;
        this.secondaryPort = secondaryPort;

    }


    /**
     * A string that is not valid JSON leaves all defaults in place; valid JSON that lacks a
     * required key leaves the fields read before that key already overwritten.
     */
    public SourceInfo (String jsonString) {
        this();
        /* attempt to build from JSONObject */
        try {
            this.setFromJSONObject ( new JSONObject(jsonString));
        }
        catch (JSONException e) {
            // Unable to parse the jsonObject
        }

    }

    /**
     * jsonObject must not be null, since only JSONException is caught.
     */
    public SourceInfo (JSONObject jsonObject) {

        this();
        /* attempt to build from JSONObject */
        try {
            this.setFromJSONObject(jsonObject);
        }
        catch (JSONException e) {
            // Unable to parse the jsonObject
        }

    }

    /**
     * Reads the eleven string keys in order with getString, which throws JSONException on a
     * missing key, so each is required and the earlier fields are already assigned when a later
     * one fails. The boolean keys are optional and keep their prior values when absent. Both lists
     * are rebuilt from scratch, so previous entries are discarded.
     */
    public void setFromJSONObject(JSONObject jsonObject) throws JSONException {
        sourceInfoVersion = jsonObject.getString(SOURCEINFO_VERSION);
        os = jsonObject.getString(OS);
        osVersion = jsonObject.getString(OS_VERSION);
        appVersion = jsonObject.getString(APP_VERSION);
        internalVersion = jsonObject.getString(INTERNAL_VERSION);
        compatibilityVersion = jsonObject.getString(COMPATIBILITY_VERSION);
        secondaryPort = jsonObject.getString(SOURCE_SECONDARY_PORT);
        contactsFormat = jsonObject.getString(CONTACTS_FORMAT);
        messagesFormat = jsonObject.getString(MESSAGES_FORMAT);
        callLogsFormat = jsonObject.getString(CALL_LOGS_FORMAT);
        sessionid = jsonObject.getString(SI_SESSION_ID);
        // heif and hevc share one try, so if heif is absent or not a boolean, hevc is not read
        // either.
        try {
            heif = jsonObject.getBoolean(IOS_HEIF);
            hevc = jsonObject.getBoolean(IOS_HEVC);
        } catch (Exception e) {
            // optional field
        }
        try {
            fileSharing = jsonObject.getBoolean(FILE_SHARING);
        } catch (Exception e) {
            // optional field
        }
        try {
            isSourceTablet = jsonObject.getBoolean(TABLET);
        } catch (Exception e) {
            // optional field
        }
        try {
            isMusicSubscriptionAvailable = jsonObject.getBoolean(MUSIC_SUBSCRIPTION);
        } catch (Exception e) {
            // Compatibility - Get error if field does not exist
        }

        connectionList = null;
        // asJson omits empty lists, so the array may be absent
        JSONArray connections = jsonObject.optJSONArray(CONNECTION_LIST);
        // An empty array is treated like an absent one and leaves the list null, matching asJson,
        // which never writes an empty array.
        if (connections != null && connections.length() > 0) {
            connectionList = new ArrayList<Connection>();
            if (connectionList != null) {
                for (int i = 0; i < connections.length(); i++) {
                    // Every entry must have all seven keys; a missing one throws out of the method
                    // and leaves the connections read so far in the list. Key spellings such as
                    // linkspeed and wifiP2PID must match those in asJson.
                    JSONObject item = connections.getJSONObject(i);
                    Boolean primary = item.getBoolean("isPrimary");
                    String type = item.getString("type");
                    String status = item.getString("status");
                    String linkSpeed = item.getString("linkspeed");
                    String ssid = item.getString("ssid");
                    String passcode = item.getString("passcode");
                    String wifiP2P = item.getString("wifiP2PID");

                    Connection entry = new Connection(primary, type, status, linkSpeed,  ssid,  passcode, wifiP2P);
                    connectionList.add(entry);
                }
            }
        }

        protocolList = null;
        JSONArray protocols = jsonObject.optJSONArray(PROTOCOL_LIST);
        // Handled like the connections: null for an absent or empty array, and each entry needs
        // isPrimary and type.
        if (protocols != null && protocols.length() > 0) {
            protocolList = new ArrayList<Protocol>();
            if (protocolList != null) {
                for (int i = 0; i < protocols.length(); i++) {
                    JSONObject item = protocols.getJSONObject(i);
                    Boolean primary = item.getBoolean("isPrimary");
                    String type = item.getString("type");
                    Protocol entry = new Protocol(primary, type);
                    protocolList.add(entry);
                }
            }
        }
    }

    /**
     * Writes all eleven strings and three of the flags; the lists are added only when non-empty,
     * so an empty list and a null list give the same JSON. org.json's put drops a key whose value
     * is null, so a string field set to null is left out and setFromJSONObject then treats that
     * key as missing.
     */
    public JSONObject asJson() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SOURCEINFO_VERSION, sourceInfoVersion);
        jsonObject.put(OS, os);
        jsonObject.put(OS_VERSION, osVersion);
        jsonObject.put(APP_VERSION, appVersion);
        jsonObject.put(INTERNAL_VERSION, internalVersion);
        jsonObject.put(COMPATIBILITY_VERSION, compatibilityVersion);
        jsonObject.put(SOURCE_SECONDARY_PORT, secondaryPort);
        jsonObject.put(CONTACTS_FORMAT, contactsFormat);
        jsonObject.put(MESSAGES_FORMAT, messagesFormat);
        jsonObject.put(CALL_LOGS_FORMAT, callLogsFormat);
        jsonObject.put(SI_SESSION_ID, sessionid);
        jsonObject.put(MUSIC_SUBSCRIPTION, isMusicSubscriptionAvailable);
        jsonObject.put(FILE_SHARING, fileSharing);
        jsonObject.put(TABLET, isSourceTablet);

        // Add connectionList if present
        if (connectionList != null && connectionList.size() > 0) {
            JSONArray connections = new JSONArray();
            for (Connection item : this.connectionList) {
                JSONObject entry = new JSONObject();
                entry.put("isPrimary", item.primary);
                entry.put("type", item.type);
                entry.put("status", item.status);
                entry.put("linkspeed", item.linkSpeed);
                entry.put("ssid", item.ssid);
                entry.put("passcode", item.passcode);
                entry.put("wifiP2PID", item.wifiP2PId);
                connections.put(entry);
            }
            jsonObject.put(CONNECTION_LIST, connections);
        }

        // Add protocolList if present
        if (protocolList != null && protocolList.size() > 0) {
            JSONArray protocols = new JSONArray();
            for (Protocol item : this.protocolList) {
                JSONObject entry = new JSONObject();
                entry.put("isPrimary", item.primary);
                entry.put("type", item.type);
                protocols.put(entry);
            }
            jsonObject.put(PROTOCOL_LIST, protocols);
        }

        return jsonObject;
    }

    /**
     * Returns the wifiP2PId of the first connection whose type is WIFID and whose status is
     * AVAILABLE, or the empty string when there is none or the list is null.
     */
    public String getConnectionWifiP2PId() {

        if (connectionList != null && connectionList.size() > 0) {
            for (Connection item : this.connectionList) {
                if (item.type.equals("WIFID") && item.status.equals("AVAILABLE")) {
                    return item.wifiP2PId;
                }
            }
        }
        return "";
    }

    /**
     * Appends a new WIFID/AVAILABLE entry rather than replacing one, so after several calls
     * getConnectionWifiP2PId still returns the first id added; the entry has an empty ssid and
     * link speed.
     */
    public void setConnectionWifiP2PId(String wifiP2PId) {

        addConnection(false,"WIFID","AVAILABLE","","", "", wifiP2PId);
    }

    /**
     * Looks at the connections in list order and uses the first whose ssid is non-empty and equal
     * to the argument. Its link speed is parsed as an int: "433" gives 433, while "" or "fast"
     * gives 0, as does no match. An empty ssid argument never matches, since entries with empty
     * ssids are skipped.
     */
    public int getLinkSpeedForSSID(String ssid) {

        if (connectionList != null && connectionList.size() > 0) {

            for (Connection item : this.connectionList) {
                if (!item.ssid.isEmpty()) {
                    if (item.ssid.equals(ssid)) {
                        try {
                            return Integer.parseInt(item.linkSpeed);
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                }
            }
        }
        return 0;
    }


    public String getSourceInfoVersion() {
        return sourceInfoVersion;
    }

    public void setSourceInfoVersion(String sourceInfoVersion) {
        this.sourceInfoVersion = sourceInfoVersion;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(String internalVersion) {
        this.internalVersion = internalVersion;
    }

    public String getCompatibilityVersion() {
        return compatibilityVersion;
    }

    public void setCompatibilityVersion(String compatibilityVersion) {
        this.compatibilityVersion = compatibilityVersion;
    }

    public String getSecondaryPort() {
        return secondaryPort;
    }

    public void setSecondaryPort(String secondaryPort) {
        this.secondaryPort = secondaryPort;
    }

    public String getContactsFormat() {
        return contactsFormat;
    }

    public void setContactsFormat(String contactsFormat) {
        this.contactsFormat = contactsFormat;
    }

    public String getMessagesFormat() {
        return messagesFormat;
    }

    public void setMessagesFormat(String messagesFormat) {
        this.messagesFormat = messagesFormat;
    }

    public String getCallLogsFormat() {
        return callLogsFormat;
    }

    public void setCallLogsFormat(String callLogsFormat) {
        this.callLogsFormat = callLogsFormat;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public boolean isMusicSubscriptionAvailable() {
        return isMusicSubscriptionAvailable;
    }

    public void setMusicSubscriptionAvailable(boolean musicSubscriptionAvailable) {
        isMusicSubscriptionAvailable = musicSubscriptionAvailable;
    }

    public boolean isFileSharing() {
        return fileSharing;
    }

    public void setFileSharing(boolean fileSharing) {
        this.fileSharing = fileSharing;
    }

    public boolean isSourceTablet() {
        return isSourceTablet;
    }

    public void setSourceAsTablet(boolean sourceTablet) {
        this.isSourceTablet = sourceTablet;
    }

    /**
     * One entry of the connections list; SourceInfo's JSON and lookup methods read its private
     * fields directly, as it has no getters.
     */
    private class Connection implements Serializable {
        private Boolean primary;
        private String type;
        private String status;
        private String linkSpeed;
        private String ssid;
        private String passcode;
        private String wifiP2PId;
        public Connection(Boolean isPrimary,
                        String type,
                        String status,
                        String linkSpeed,
                        String ssid,
                        String passcode,
                        String wifiP2PId) {
            this.primary = isPrimary;
            this.type = type;
            this.status = status;
            this.linkSpeed = linkSpeed;
            this.ssid = ssid;
            this.passcode = passcode;
            this.wifiP2PId = wifiP2PId;
        }
    }

    /**
     * One entry of the protocols list, holding only the primary flag and the type string written
     * under isPrimary and type.
     */
    private class Protocol implements Serializable {
        private Boolean primary;
        private String type;
        public Protocol(Boolean isPrimary,
                        String type) {

            this.primary = isPrimary;
            this.type = type;

        }
    }

    /**
     * Each constant carries a one-letter code that toString returns, so fromString matches the
     * codes, not the constant names.
     */
    public enum Os {
        ios("i"),
        android("a"),
        blackberry("b"),
        windows("w"),
        unknown("u");

        private final String name;

        private Os(String s) {
            name =  s;
        }

        @Override
        public String toString(){
            return name;
        }

        /**
         * Compares case-insensitively against the codes, so "A" gives android while "android"
         * gives unknown; text must not be null, since equalsIgnoreCase is called on it.
         */
        public static Os fromString(String text) {

            if (text.equalsIgnoreCase(android.toString()))
                return android;
            else if (text.equalsIgnoreCase(ios.toString()))
                return ios;
            else if (text.equalsIgnoreCase(blackberry.toString()))
                return blackberry;
            else if (text.equalsIgnoreCase(windows.toString()))
                return windows;
            else
                return unknown;
        }

        /**
         * Maps a single-letter code to the toString of the com.minonia.p2p.containers.Os
         * constant with the same name. Unmatched text maps to unknown.
         */
        public static String fullOSname(String text) {

            // Same matching and null rule as fromString; only the returned string differs.
            if (text.equalsIgnoreCase(android.toString()))
                return com.minonia.p2p.containers.Os.android.toString();
            else if (text.equalsIgnoreCase(ios.toString()))
                return com.minonia.p2p.containers.Os.ios.toString();
            else if (text.equalsIgnoreCase(blackberry.toString()))
                return com.minonia.p2p.containers.Os.blackberry.toString();
            else if (text.equalsIgnoreCase(windows.toString()))
                return com.minonia.p2p.containers.Os.windows.toString();
            else
                return com.minonia.p2p.containers.Os.unknown.toString();
        }
    }

}
