/*
 * Represents one saved wireless network together with a set of sound and screen values, all stored
 * as keyed entries in the SettingsBase store. Scalar values map straight to int or string keys
 * through with... methods that return this, so calls can be chained. Flag sets arrive as BitSets
 * indexed by enum ordinal; setFromBitSet stores them as comma-separated constant names and
 * getBitSetFrom rebuilds them. WEP keys are stored as a count plus up to four numbered keys, and
 * isSecured and hasKey read the stored values so that Wifis can count networks.
 */
package com.minonia.p2p.containers.settings;

import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Wifi extends SettingsBase {

    /**
     * These strings are the stored keys; changing one makes data saved under the old key
     * unreadable through the getters.
     */
    static final String SSID = "SSID";
    static final String BSSID = "BSSID";
    static final String PRIORITY = "priority";
    static final String ALLOWEDPROTOCOLS = "allowedProtocols";
    static final String ALLOWEDKEYMANAGEMENT = "allowedKeyManagement";
    static final String ALLOWEDAUTHALGORITHMS = "allowedAuthAlgorithms";
    static final String ALLOWEDPAIRWISECIPHERS = "allowedPairwiseCiphers";
    static final String ALLOWEDGROUPCIPHERS = "allowedGroupCiphers";
    public static final String PRESHAREDKEY = "psk";
    public static final String WEPKEYSN = "wepKeysN";
    public static final String WEPKEYS0 = "wep_key0";
    public static final String WEPKEYS1 = "wep_key1";
    public static final String WEPKEYS2 = "wep_key2";
    public static final String WEPKEYS3 = "wep_key3";
    public static final String WEPTPKEYINDEX = "wep_tx_keyidx";
    static final String NETWORKID = "networkId";

    /**
     * The sound and screen values share the store with the network fields and are read back by the
     * same int and string accessors.
     */
    static final String Ring_Mode = "ringmode";
    static final String Ring_Volume = "ringvolume";
    static final String Media_s_Volume = "mediavolume";
    static final String Alarm_Volume = "Alaramclockvolume";
    static final String System_Volume = "systemvolume";
    static final String Notification_s_Volume = "notifcationvolume";
    static final String Voice_call_Volume = "voicecallvolume";
    static final String Screen_Timeout = "screentimeout";
    static final String Screen_Font_Size = "screenfontsize";
    static final String Ring_tone_url = "ringtoneurl";
    static final String Notification_tone_url = "notificationtoneurl";

    /**
     * The order of constants in each enum defines the bit positions callers use with the BitSet
     * methods: bit 0 of a protocols BitSet means WPA and bit 1 means RSN. Reordering constants
     * changes what callers' bits mean, though stored names still parse.
     */
    enum Protocol {
        WPA, RSN;
    }

    enum KeyMgmt {
        NONE, WPA_PSK, WPA_EAP, IEEE8021X;
    }

    enum AuthAlgorithm {
        OPEN, SHARED, LEAP
    }

    enum PairwiseCipher {
        NONE, TKIP, CCMP
    }

    enum GroupCipher {
        WEP40, WEP104, TKIP, CCMP
    }

    public Wifi(JSONObject j) throws JSONException {
        super(j);
    }

    public Wifi() {
    }

    public Wifi withNetworkId(int networkId) {
        setIntValue(NETWORKID, networkId);
        return this;
    }

    public int getNetworkId() {
        return getIntValue(NETWORKID);
    }

    public Wifi withSSID(String ssid) {
        setStringValue(SSID, ssid);
        return this;
    }

    public String getSSID() {
        return getStringValue(SSID);
    }

    public Wifi withRingMode(int ringMode) {
        setIntValue(Ring_Mode, ringMode);
        return this;
    }

    public int getRingMode() {
        return getIntValue(Ring_Mode);
    }

    public Wifi withRingVolume(int ringVolume) {
        setIntValue(Ring_Volume, ringVolume);
        return this;
    }

    public int getRingVolume() {
        return getIntValue(Ring_Volume);
    }

    public Wifi withMediaVolume(int mediaVolume) {
        setIntValue(Media_s_Volume, mediaVolume);
        return this;
    }

    public int getMediaVolume() {
        return getIntValue(Media_s_Volume);
    }

    public Wifi withAlarmVolume(int alramVolume) {
        setIntValue(Alarm_Volume, alramVolume);
        return this;
    }

    public int getAlarmVolume() {
        return getIntValue(Alarm_Volume);
    }

    public Wifi withSystemVolume(int systemVolume) {
        setIntValue(System_Volume, systemVolume);
        return this;
    }

    public int getSystemVolume() {
        return getIntValue(System_Volume);
    }

    public Wifi withNotificationVolume(int notificationVolume) {
        setIntValue(Notification_s_Volume, notificationVolume);
        return this;
    }

    public Wifi withVoiceCallVolume(int voiceCallVolume) {
        setIntValue(Voice_call_Volume, voiceCallVolume);
        return this;
    }

    public int getVoiceCallVolume() {
        return getIntValue(Voice_call_Volume);
    }

    public int getNotificationVolume() {
        return getIntValue(Notification_s_Volume);
    }

    public Wifi withScreenTimeOut(int timeOut) {
        setIntValue(Screen_Timeout, timeOut);
        return this;
    }

    public int getScreenTimeOut() {
        return getIntValue(Screen_Timeout);
    }

    public Wifi withScreenFontSize(int fontSize) {
        setIntValue(Screen_Font_Size, fontSize);
        return this;
    }

    public int getScreenFontSize() {
        return getIntValue(Screen_Font_Size);
    }

    public Wifi withRingtoneURL(String ringtonUri) {
        setStringValue(Ring_tone_url, ringtonUri);
        return this;
    }

    public String getRingtoneURL() {
        return getStringValue(Ring_tone_url);
    }

    public Wifi withNotificationtoneURL(String notficationUri) {
        setStringValue(Notification_tone_url, notficationUri);
        return this;
    }

    public String getNotificationtoneURL() {
        return getStringValue(Notification_tone_url);
    }

    public Wifi withBSSID(String bssid) {
        setStringValue(BSSID, bssid);
        return this;
    }

    public String getBSSID() {
        return getStringValue(BSSID);
    }

    public Wifi withPriority(int priority) {
        setIntValue(PRIORITY, priority);
        return this;
    }

    public int getPriority() {
        return getIntValue(PRIORITY);
    }

    public Wifi withAllowedProtocols(BitSet protocols) {
        setFromBitSet(protocols, Protocol.class, ALLOWEDPROTOCOLS);
        return this;
    }

    public BitSet getAllowedProtocols() {
        return getBitSetFrom(Protocol.class, ALLOWEDPROTOCOLS);
    }

    public Wifi withAllowedKeyManagement(BitSet protocols) {
        setFromBitSet(protocols, KeyMgmt.class, ALLOWEDKEYMANAGEMENT);
        return this;
    }

    public BitSet getAllowedKeyManagement() {
        return getBitSetFrom(KeyMgmt.class, ALLOWEDKEYMANAGEMENT);
    }

    public Wifi withAllowedAuthAlgorithms(BitSet protocols) {
        setFromBitSet(protocols, AuthAlgorithm.class, ALLOWEDAUTHALGORITHMS);
        return this;
    }

    public BitSet getAllowedAuthAlgorithms() {
        return getBitSetFrom(AuthAlgorithm.class, ALLOWEDAUTHALGORITHMS);
    }

    public Wifi withAllowedPairwiseCiphers(BitSet protocols) {
        setFromBitSet(protocols, PairwiseCipher.class, ALLOWEDPAIRWISECIPHERS);
        return this;
    }

    public BitSet getAllowedPairwiseCiphers() {
        return getBitSetFrom(PairwiseCipher.class, ALLOWEDPAIRWISECIPHERS);
    }

    public Wifi withAllowedGroupCiphers(BitSet protocols) {
        setFromBitSet(protocols, GroupCipher.class, ALLOWEDGROUPCIPHERS);
        return this;
    }

    public BitSet getAllowedGroupCiphers() {
        return getBitSetFrom(GroupCipher.class, ALLOWEDGROUPCIPHERS);
    }

    public Wifi withPreSharedKey(String key) {
        setStringValue(PRESHAREDKEY, key);
        return this;
    }

    public String getPreSharedKey() {
        return getStringValue(PRESHAREDKEY);
    }

    /**
     * Accepts one to four keys. With zero or more than four, nothing is written, not even the
     * count, and earlier stored keys stay. Example: withWepKeys("a", "b") stores count 2, wep_key1
     * "b" and wep_key0 "a", and leaves wep_key2 and wep_key3 as they were.
     */
    public Wifi withWepKeys(String... keys) {
        int numKeys = keys.length;
        if ((numKeys > 0) && (numKeys <= 4)) {
            setIntValue(WEPKEYSN, numKeys);
            if (numKeys == 4) {
                setStringValue(WEPKEYS3, keys[3]);
            }
            if (numKeys >= 3) {
                setStringValue(WEPKEYS2, keys[2]);
            }
            if (numKeys >= 2) {
                setStringValue(WEPKEYS1, keys[1]);
            }
            if (numKeys >= 1) {
                setStringValue(WEPKEYS0, keys[0]);
            }
        }

        return this;
    }

    /**
     * keysOut must have at least four slots, because all four are cleared first. Only the first
     * count slots are filled from the store and the rest stay null, so a wep_key3 left over from
     * an earlier four-key write is not returned once the count is 2.
     */
    public void getWepKeys(String[] keysOut) {
        for (int i = 0; i < 4; ++i) {
            keysOut[i] = null;
        }
        int numKeys = getIntValue(WEPKEYSN);
        if ((numKeys > 0) && (numKeys <= 4)) {
            if (numKeys == 4) {
                keysOut[3] = getStringValue(WEPKEYS3);
            }
            if (numKeys >= 3) {
                keysOut[2] = getStringValue(WEPKEYS2);
            }
            if (numKeys >= 2) {
                keysOut[1] = getStringValue(WEPKEYS1);
            }
            if (numKeys >= 1) {
                keysOut[0] = getStringValue(WEPKEYS0);
            }
        }
    }

    public Wifi withWepTxKeyIndex(int index) {
        setIntValue(WEPTPKEYINDEX, index);
        return this;
    }

    public int getWepTxKeyIndex() {
        return getIntValue(WEPTPKEYINDEX);
    }

    /**
     * Splits the stored string on commas and sets the ordinal bit of each name that Enum.valueOf
     * accepts. A null or empty string gives an empty BitSet. Example: "WPA,XYZ" yields a set with
     * only bit 0, because XYZ is not a Protocol constant.
     */
    private BitSet getBitSetFrom(Class<? extends Enum> enumClass, String key) {
        BitSet out = new BitSet();
        String str = getStringValue(key);
        if (str != null && str.length() > 0) {
            String enumArray[] = str.split(",");
            for (String element : enumArray) {
                try {
                    Enum<?> e = Enum.valueOf(enumClass, element);
                    out.set(e.ordinal());
                } catch (Exception e) {
                    // Just ignore the element if it's missing and try to get
                    // the next one.
                    continue;
                }
            }
        }
        return out;
    }

    /**
     * Walks bit indexes up to the smaller of bitSet.length() and the enum size, so set bits past
     * the last constant are dropped. Each set bit appends its constant's name and a comma, and the
     * final comma is trimmed. Example: KeyMgmt bits 1 and 3 give "WPA_PSK,IEEE8021X", and an empty
     * BitSet stores the empty string. A null bitSet throws NullPointerException.
     */
    private void setFromBitSet(BitSet bitSet, Class<? extends Enum> enumClass,
            String key) {
        Enum[] enumConstants = enumClass.getEnumConstants();
        int numConst = enumConstants.length;
        int numBits = bitSet.length();
        int min = Math.min(numBits, numConst);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < min; ++i) {
            if (bitSet.get(i)) {
                sb.append(enumConstants[i].toString());
                sb.append(',');
            }
        }
        int sbLength = sb.length();
        if (sbLength > 0) {
            sb.setLength(sbLength - 1);
        }
        setStringValue(key, sb.toString());
    }

    /**
     * True when any one of four tests holds: a key is present, or the NONE, OPEN or WEP40 bit is
     * missing from its set. An empty stored set leaves those bits clear, which alone makes the
     * network count as secured. A network counts as open only when it has no key and NONE, OPEN
     * and WEP40 are all allowed.
     */
    public boolean isSecured() {
        return (hasKey()
                || !getAllowedKeyManagement().get(KeyMgmt.NONE.ordinal())
                || !getAllowedAuthAlgorithms().get(AuthAlgorithm.OPEN
                        .ordinal()) || !getAllowedGroupCiphers().get(
                GroupCipher.WEP40.ordinal()));
    }

    /**
     * A network counts as keyed when a pre-shared key is stored or the WEP transmit index is zero
     * or above; the WEP key strings themselves are not checked.
     */
    public boolean hasKey() {
        return getPreSharedKey() != null || getWepTxKeyIndex() >= 0;
    }
}
