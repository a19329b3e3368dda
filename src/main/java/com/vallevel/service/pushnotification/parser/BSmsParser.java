/*
 * Parses SMS texts whose first four characters are a hex signature, and stores the results in
 * public fields of this instance for callers to read afterwards. parse keeps the message,
 * setCurrentMessage turns the signature into an SmsCommand, and processCurrentMessage passes the
 * whole string to the alert, settings or command parser. Each of those reads fixed-width fields
 * that follow the signature and a version field. Settings and command payloads also go through
 * Base64.decodeBase64, and settings bytes are then walked by the nested Tokenizer. Fields are
 * written only when a message carries them, so a reused parser keeps values from earlier messages;
 * the nested static classes hold the field widths, codes and ids the parsers use.
 */
package com.vallevel.service.pushnotification.parser;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BSmsParser {
    
    /**
     * These constants count from 1, while SmsStimulationTypes counts from 0, so the same kind is
     * one higher here: NEVER_USED is 2 here and 1 there.
     */
    public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;
    public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;
    public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;
    
    private static final String TAG = "BSmsParser - ";
    /**
     * The "&& false" makes this false whatever CoreConfig.DEBUG is, so no log guarded by it ever
     * runs; only logs guarded by CoreConfig.DEBUG alone, and the unguarded Log.e calls, can
     * appear.
     */
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
    
    /**
     * body of the message
     */
    public String _body;
    /**
     * GUID of the message
     */
    public String _guid;
    public String _to;
    
    /**
     * The full message last given to parse, signature included; processCurrentMessage hands it
     * unchanged to the sub-parser, so every offset those parsers use counts from the first
     * signature character.
     */
    private String mCurrentMessage;
    
    /**
     * parseSmsAlert sets this for any V1_1 alert, even when the end-marker check fails;
     * parseSmsSettings1_1 sets it before validating anything; parseSmsCommand sets it only after
     * the params are split. Nothing here resets it to false, so a reused instance keeps it true.
     */
    public boolean mIsVoxSms;
    
    
    /**
     * NONE means the message was under four characters or its signature was not ALERT, SETTINGS or
     * COMMAND; setCurrentMessage maps no other signature, so FORMAT and STIMULATION also give
     * NONE.
     */
    public enum SmsCommand {
        NONE,
        COMMAND_UNKNOWN,
        SYNC_SETTINGS,
        SYNC,
    }

    /**
     * setCurrentMessage resets this to NONE and then picks it from the signature. If
     * processCurrentMessage runs before any parse, it is still null, and the switch throws a
     * NullPointerException, which that method's catch logs.
     */
    public SmsCommand mMessageType;
    
    
    // With version 1.1:
    public static class BConnectorSync {
        
        /**
         * Taken from an 8-hex-character field, or set to SmsAlertConnectorsIds.ALL when the alert
         * lists zero connectors.
         */
        public int connectorId;
        /**
         * Holds the connector's own mode field when that is nonzero, otherwise the
         * SmsAlertSyncModes value mapped from the alert's main command.
         */
        public int syncMainType;
        /**
         * Set to 0 in the ALL case and never set in the per-connector loop, so it stays at its
         * default of 0 there too.
         */
        public int connectorDataType;
        /**
         * Counted in characters, twice the byte count read from the length field, so a length byte
         * of 3 stores 6.
         */
        public int connectorParamLength;
        /**
         * Kept as the raw hex characters of the message, not turned into bytes; null in the ALL
         * case.
         */
        public String connectorParam;
    }
    /**
     * parseSmsAlert sets mConnectorSyncSize to 0 before any check, but replaces this array only
     * after the V1_1 and end-marker checks pass, so an older array can outlive a rejected alert;
     * read it only up to mConnectorSyncSize.
     */
    public BConnectorSync[] mConnectorSync;
    /**
     * Count of valid entries in mConnectorSync; it is 1 for an alert that lists zero connectors.
     */
    public int mConnectorSyncSize;
    
    
    /**
     * setCurrentMessage compares these four-character prefixes case-insensitively, so "004f"
     * matches ALERT; SIZE is their length in characters.
     */
    public static class SmsSignatures {
        public static final int SIZE = 4;
        public static final String ALERT = "004F";
        public static final String SETTINGS = "0051";
        public static final String FORMAT = "0053";
        public static final String STIMULATION = "0055";
        public static final String COMMAND = "0100";
    }
    
    /**
     * The version sits in characters 4 to 9, right after the signature; the alert and settings
     * parsers compare it to these constants case-sensitively.
     */
    public static class SmsVersions {
        public static final int SIZE = 6;
        public static final String V1_0 = "312E30";
        public static final String V1_1 = "312E31";
    }
    
    public static class SmsVersionsBinary {
        public static final int SIZE = 3;
        public static final String V1_0 = "1.0";
    }
    
    /**
     * The two-character end marker; the alert and command parsers read it as a decimal number and
     * need 0, while the settings parser needs this exact text.
     */
    public static class SmsValues {
        public static final String END = "00";
        public static final int END_SIZE = END.length();
    }
    
    /**
     * SIZE is the width in hex characters of a connector id field. The other values are single
     * bits, except AGENDA, which is EVENT plus TASK, and ALL, which parseSmsAlert stores when an
     * alert names no connector.
     */
    public static class SmsAlertConnectorsIds {
        public static final int SIZE = 8;
        public static final int ALL = 57487;
        public static final int CONTACT = 1; // 0x0001
        public static final int EVENT = 2; // 0x0002
        public static final int TASK = 4; // 0x0004
        public static final int AGENDA = 6; // 0x0006
        public static final int EMAIL = 8; // 0x0008
        public static final int CALLLOGS = 16; // 0x0010
        public static final int PHOTO = 8192; // 0x2000
        public static final int VIDEO = 16384; // 0x4000
        public static final int MUSIC = 32768; // 0x8000
        public static final int SMS = 128; // 0x0080
    }
    
    /**
     * parseSmsAlert derives BACKUP, RESTORE or SYNC from the main command, or 0 (NOT_SET) for a
     * code it does not map; a nonzero per-connector mode field is stored as is, without checking
     * it against this list.
     */
    public static class SmsAlertSyncModes {
        public static final int NOT_SET = 0;
        public static final int TWO_WAY_SYNC = 1;
        public static final int SLOW_SYNC = 2;
        public static final int ONE_WAY_CLIENT = 3;
        public static final int REFRESH_CLIENT = 4;
        public static final int ONE_WAY_SERVER = 5;
        public static final int REFRESH_SERVER = 6;
        public static final int OWNER_SYNC = 7;
        public static final int IMPORT_SYNC = 8;
        public static final int BACKUP = 100;
        public static final int RESTORE = 101;
        public static final int SYNC = 102;
    }
    
    /**
     * Widths in hex characters. After signature and version come a 2-character command and a
     * 2-character connector count, then for each connector an 8-character id, an 8-character mode,
     * a 2-character parameter length and the parameter itself.
     */
    public static class SmsAlertsSizes {
        public static final int SYNC_MODE = 8;
        public static final int CONNECTOR_NUMBER = 2;
        public static final int PARAM_LENGTH = 2;
        public static final int PARAM_TYPE = 1;
        public static final int END_CHARACTER = 2;
    }
    
    /**
     * Holds SmsSettingsGroupIds values, such as 1 for contacts or 14 for photos, not the
     * SmsStimulationDbIds bit flags; each entry is a group whose AUTO_SYNC_TASK value was nonzero.
     * The array is replaced only when the settings SMS lists at least one such group.
     */
    public int mAutoSyncAddDbs[];
    /**
     * Groups whose AUTO_SYNC_TASK value was 0; left as it was when a settings SMS names none.
     */
    public int mAutoSyncRemoveDbs[];
    
    public int mStimulationType;

    public static class SmsStimulationTypes {
        public static final int SIZE = 1;
        public static final int USER_INACTIVITY = 0;
        public static final int NEVER_USED = 1;
        public static final int NON_USAGE = 2;
    }
    
    public int mDbIds;
    
    public static class SmsStimulationDbIds {
        public static final int SIZE = 4;
        public static final int CONTACT = 1; // 0x0001
        public static final int EVENT = 2; // 0x0002
        public static final int TASK = 4; // 0x0004
        public static final int PHOTO = 8192; // 0x2000
        public static final int VIDEO = 16384; // 0x4000
        public static final int MUSIC = 32768; // 0x8000
    }
    
    public static class SmsStimulationSizes {
        public static final int SIGNATURE = 2;
        public static final int DB_COUNT = 1;
    }
    
    /*
     *************
     * Settings SMS
     *************
     */
    public int mRoaming = SmsSettingsRaomingModes.NOT_SET;

    /**
     * mRoaming stays NOT_SET until a global ALLOW_ROAMING setting arrives; its boolean then maps
     * to ALLOW (3) or FORBID (0).
     */
    public static class SmsSettingsRaomingModes {
        public static final int NOT_SET = -1;
        public static final int FORBID = 0;
        public static final int ALLOW = 3;
    }
    
    /**
     * Login, password and url are copied from global settings whose value starts as null and is
     * filled only for the STRING type, so a setting with another value type stores null over any
     * earlier value.
     */
    public String mLogin;
    
    public String mPassword;
    
    public String mUrl;
    
    /**
     * Copied from a scheduler SCHEDULING_MODE setting's integer without checking it against this
     * list; a value type other than INTEGER stores -1, the same as NOT_SET.
     */
    public int mScheduleType = SmsSettingsSchedulingModes.NOT_SET;

    public static class SmsSettingsSchedulingModes {
        public static final int NOT_SET = -1;
        public static final int NONE = 0;
        public static final int WEEKLY = 4;
        public static final int DAILY = 3;
        public static final int MONTHLY = 5;
        public static final int AT_ANY_CHANGE = 6;
        public static final int WARNING_MESSAGE = 7;
    }
    
    /**
     * Filled the same way from scheduler DAY_OF_WEEK and DAY_OF_MONTH settings, with -1 when the
     * value type is not INTEGER.
     */
    public int mScheduleDayOfWeek = SmsSettingsSchedulingModes.NOT_SET;
    public int mScheduleDayOfMonth = SmsSettingsSchedulingModes.NOT_SET;

    
    public static class SmsSettingsSizes {
        public static final int SETTING_NUMBER = 2;
        public static final int VALUE_LENGTH = 2;
    }
    
    /**
     * Width in bytes of the operation field at the start of the decoded v1.1 payload.
     * parseSmsSettings1_1 skips SIZE minus SmsSettingsOperations.SIZE bytes and reads only the
     * last byte, so both 00 01 and 7F 01 mean REPLACE.
     */
    public static class SmsSettingsCommands {
        public static final int SIZE = 2;
        public static final int REPLACE = 0;
    }

    public static class SmsSettingsIds {
        public static final int SIZE = 2;
        public static final int LOGIN = 1;
        public static final int PASSWORD = 2;
        public static final int URL = 3;
    }

    public static class SmsSettingsTypes {
        public static final int SIZE = 2;
        public static final int ASCII = 1;
        public static final int UTF8 = 1;
    }
    
    
    /********************************
     * SMS settings v.1.1
     ********************************/
    public static class SmsSettingsGroupIds {
        /**
         * Group ids take one byte in the decoded payload; the DB_* ids are what ends up in
         * mAutoSyncAddDbs and mAutoSyncRemoveDbs.
         */
        public static final int SIZE = 1;
        public static final int GLOBAL = 0;
        public static final int DB_CONTACT = 1;
        public static final int DB_EVENT = 2;
        public static final int DB_TASK = 3;
        public static final int DB_PHOTO = 14;
        public static final int DB_VIDEO = 15;
        public static final int DB_MUSIC = 16;
        public static final int SCHEDULER = 13;
    }

    /**
     * The settings count and each value length are one byte, so one payload holds at most 255
     * settings, each with a value of at most 255 bytes.
     */
    public static class SmsSettingsGlobalSizes {
        public static final int NUMBER_OF_SETTINGS = 1;
        public static final int VALUE_LENGTH = 1;
        public static final int SETTINGS_VALUE_SIZE = 1;
        public static final int END = 1;
    }
    
    /**
     * The value type picks the Tokenizer read; any other code reads no bytes and leaves the value
     * at its default.
     */
    public static class SmsSettingsValueTypes {
        public static final int SIZE = 1;
        public static final int STRING = 1;
        public static final int INTEGER = 2;
        public static final int BOOLEAN = 3;
    }       
    
    public static class SmsSettingsOperations {
        public static final int SIZE = 1;
        public static final int REPLACE = 1;
    }
    
    public static class SmsSettingsSettingsIds {
        public static final int SIZE = 1;
        public static final int LOGIN = 0;
        public static final int PASSWORD = 1;
        public static final int URL = 2;
        public static final int SCHEDULING_MODE = 101;
        public static final int DAY_OF_WEEK = 102;
        public static final int DAY_OF_MONTH = 103;
        public static final int ALLOW_ROAMING = 5;
        public static final int AUTO_SYNC_TASK = 19;
    }
    
    /**
     * Main alert command codes, two hex characters wide; parseSmsAlert maps 1 to BACKUP, 2 to
     * RESTORE and both 4 and 8 to SYNC.
     */
    public static class SmsAlertCommands {
        public static final int SIZE = 2;
        public static final int NONE = 0;
        public static final int BACKUP = 1;
        public static final int RESTORE = 2;
        public static final int SLOW_SYNC = 4;
        public static final int FAST_SYNC = 8;
    }
    
    /**
     * SIZE is both the width of the 2-hex-character command id and the width of the end marker cut
     * off before Base64 decoding; ITEM_ID_SIZE is 16 hex characters.
     */
    public static class SmsSpecificCommands {
        public static final int SIZE = 2;
        public static final int NONE = 0;
        public static final int ITEM_ID_SIZE = 16;
        
        public static final String COMMAND_ID = "COMMAND_ID";
        public static final String ITEM_ID = "ITEM_ID";
        public static final String PARAM_DELIMITER = "|#|";
        public static final String SOURCETYPE_ID = "SOURCETYPE_ID";
        public static final String ITEM_PARAMS = "ITEM_PARAMS";
    }
    
    public int mCommandId;
    /**
     * Decimal text of the hex item id, so "00000000000000FF" becomes "255"; if that parse fails,
     * it keeps the raw 16 characters.
     */
    public String mItemId;
    /**
     * A new list is created for each command that gets as far as splitting its parameters.
     */
    public ArrayList<String> mArrrayItemParams;
    
    public static class SmsMessage {
        public static final String TO = "TO";
        public static final String BODY = "BODY";
        public static final String GUID = "GUID";
    }
    
    /**
     * Call a parsing on a special incoming SMS.
     * 
     * @param messageBody
     *            the incoming sms
     */
    public void parse(String messageBody) {
        // With a null body nothing is updated, so mMessageType and mCurrentMessage keep what the
        // previous call left.
        if (messageBody == null) {
            if (CoreConfig.DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG+ "messageBody is null");
            }
        } else {
            this.mCurrentMessage = messageBody;
            
            if (LOCAL_DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG+ "messageBody length : "+ this.mCurrentMessage.length());
            }
            
            // delegate the sub parsing following the message signature
            setCurrentMessage();
            // NONE means no sub-parser runs, so nothing after the signature is looked at.
            if (mMessageType != SmsCommand.NONE) {
                processCurrentMessage();
            }
        }
    }
    
    /**
     * Set Current Message and his Signature
     */
    private void setCurrentMessage() {
        // by default the type is NONE
        mMessageType = SmsCommand.NONE;
        
        // Only a message shorter than four characters logs the "unknown" message; a four-character
        // signature that matches nothing stays NONE without a log.
        if ((null != mCurrentMessage) && (mCurrentMessage.length() >= SmsSignatures.SIZE)) {
            // Get signature
            String signature = mCurrentMessage.substring(0, SmsSignatures.SIZE);
        
            if (LOCAL_DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG+ "BSmsParser - setCurrentMessage signature is : "+ signature);
            }
            
            if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
                mMessageType = SmsCommand.SYNC;
            } else if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
                mMessageType = SmsCommand.SYNC_SETTINGS;
            } else if (signature.equalsIgnoreCase(SmsSignatures.COMMAND)) {
                mMessageType = SmsCommand.COMMAND_UNKNOWN;
            }
        } else {
            if (CoreConfig.DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG+ "setCurrentMessage Error the message type is unknown");
            }
        }
    }
    
    /**
     * processCurrentMessage
     * <p>
     * Delegates the parsing of the current message according to its type.
     */
    public void processCurrentMessage() {
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG+ "processCurrentMessage");
        }
        
        // Runtime exceptions from the sub-parsers end here. Examples are
        // StringIndexOutOfBoundsException on a truncated message or NumberFormatException on
        // non-hex text, and fields written before the failure stay written.
        try {
            switch (mMessageType) {
                case SYNC:
                    parseSmsAlert(mCurrentMessage);
                    break;
                case SYNC_SETTINGS:
                    parseSmsSettings(mCurrentMessage);
                    break;
                // When parseSmsCommand returns, control falls into default, which only logs under
                // LOCAL_DEBUG and so changes nothing.
                case COMMAND_UNKNOWN:
                    parseSmsCommand(mCurrentMessage);
                    // falls through
                default:
                    if (LOCAL_DEBUG) {
                        Log.v(CoreConfig.TAG_APP, TAG+ "processCurrentMessage SMS type not supported");
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, TAG+ "Can not parse SMS", e);
        }
    }
    
    /**
     * The generic parsing for the given SMS. This parsing depends on the version of the SMS
     * 
     * @param messageBodyWithoutSignature the sms.
     */
    protected void parseSmsAlert(String messageBodyWithoutSignature) {
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert SMS alert");
        }
        
        // The version takes characters 4 to 9, so the first data field starts at character 10.
        final int signatureAndVersionLength = SmsSignatures.SIZE + SmsVersions.SIZE;
        int smsAlertSize = mConnectorSyncSize = 0;// To reinitialize it
        
        // Only messages under six characters return here. A length from 6 to 9 passes, and the
        // substring below throws StringIndexOutOfBoundsException, which processCurrentMessage
        // catches.
        if (messageBodyWithoutSignature.length() < SmsVersions.SIZE) {
            if (CoreConfig.DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert : wrong size");
            }
            return;
        }
        
        // Any version other than V1_1 skips all field parsing and leaves mIsVoxSms unchanged.
        String mVersion = messageBodyWithoutSignature.substring(SmsSignatures.SIZE, signatureAndVersionLength);
        
        // check the version
        if (mVersion.equals(SmsVersions.V1_1)) {
            
            // A character cursor that each field read moves forward by that field's width.
            int incPos = signatureAndVersionLength;
            // check the END char
            int tmp = Integer.parseInt(messageBodyWithoutSignature.substring(messageBodyWithoutSignature.length()
                    - SmsValues.END_SIZE, messageBodyWithoutSignature.length()));
            // The last two characters are parsed as a decimal number and only 0 lets fields be
            // read, though mIsVoxSms is still set below when they are not 0; non-digits throw
            // NumberFormatException.
            if (tmp == 0) {
                int mainType = Integer.parseInt(messageBodyWithoutSignature.substring(incPos, incPos
                        + SmsAlertCommands.SIZE), 16);
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert : MainType=" + mainType);
                }
                
                incPos += SmsAlertCommands.SIZE;
                int syncMainType = 0;
                // Any code other than 1, 2, 4 or 8 leaves syncMainType at 0, which is
                // SmsAlertSyncModes.NOT_SET.
                switch (mainType) {
                    case 1:
                        syncMainType = SmsAlertSyncModes.BACKUP;
                        break;
                    case 2:
                        syncMainType = SmsAlertSyncModes.RESTORE;
                        break;
                    case 4:
                    case 8:
                        syncMainType = SmsAlertSyncModes.SYNC;
                        break;
                }
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert : syncMainType=" + syncMainType);
                }
                
                // The count is two hex characters, so at most 255 connectors.
                smsAlertSize = Integer.parseInt(messageBodyWithoutSignature.substring(incPos,
                        incPos + SmsAlertsSizes.CONNECTOR_NUMBER), 16);
                incPos += SmsAlertsSizes.CONNECTOR_NUMBER;
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert : connector sync size=" + smsAlertSize);
                }
                int param = 0;
                int syncMode = 0;
                // A count of 0 means every connector: one ALL entry carrying the main sync type
                // and no parameter.
                if (smsAlertSize == 0) {
                    // in case of all sync type
                    mConnectorSyncSize = 1;
                    mConnectorSync = new BConnectorSync[1];
                    mConnectorSync[0] = new BConnectorSync();
                    mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
                    mConnectorSync[0].syncMainType = syncMainType;
                    mConnectorSync[0].connectorDataType = 0;
                    mConnectorSync[0].connectorParamLength = 0;
                } else {
                    // Example: signature ALERT, version V1_1, then 08 01 00000001 00000000 02 ABCD
                    // 00. Command 8 becomes SYNC (102) and count is 1. The id is 1 (CONTACT), mode
                    // 0 inherits 102, and length 2 gives connectorParamLength 4 with
                    // connectorParam "ABCD"; the cursor goes 10, 12, 14, 22, 30, 32, 36.
                    mConnectorSyncSize = smsAlertSize;
                    mConnectorSync = new BConnectorSync[smsAlertSize];
                    for (int j = 0; j < mConnectorSyncSize; j++) {
                        mConnectorSync[j] = new BConnectorSync();
                        
                        param = Integer.parseInt(messageBodyWithoutSignature.substring(incPos, incPos + SmsAlertConnectorsIds.SIZE),
                                16);
                        mConnectorSync[j].connectorId = param;
                        incPos += SmsAlertConnectorsIds.SIZE;
                        
                        syncMode = Integer.parseInt(messageBodyWithoutSignature.substring(incPos, incPos + SmsAlertsSizes.SYNC_MODE), 16);
                        if (LOCAL_DEBUG) {
                            Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert : connector["+ j+ "] baseSyncMode="+ syncMode);
                        }
                        // A nonzero mode field overrides the main type for this connector alone.
                        if (syncMode != 0) {
                            mConnectorSync[j].syncMainType = syncMode;
                        } else {
                            mConnectorSync[j].syncMainType = syncMainType;
                        }
                        if (LOCAL_DEBUG) {
                            Log.v(CoreConfig.TAG_APP, TAG+ "parseSmsAlert : connector["+ j+ "] syncMainType="+ mConnectorSync[j].syncMainType);
                        }
                        
                        incPos += SmsAlertsSizes.SYNC_MODE;
                        
                        // The & 0x7F drops the top bit of the length byte, so "82" gives 2, and a
                        // parameter is at most 127 bytes, or 254 characters.
                        param = Integer.parseInt(messageBodyWithoutSignature.substring(incPos, incPos + SmsAlertsSizes.PARAM_LENGTH),
                                16)
                                & 0x7F;
                        incPos += SmsAlertsSizes.PARAM_LENGTH;
                        mConnectorSync[j].connectorParamLength = param * 2;
                        // Characters between the last parameter and the end marker are not
                        // examined; a parameter running past the end of the string throws.
                        mConnectorSync[j].connectorParam = messageBodyWithoutSignature.substring(incPos, incPos + param * 2);
                        incPos += param * 2; // we count the connector param as
                                                // bytes not as chars
                    }
                }
            }
            
            mIsVoxSms = true;
        }
    }
    
    /**
     * Takes the whole message, signature included. A message too short for the end check makes
     * regionMatches return false, so it returns here instead of throwing. For V1_1 it strips
     * signature, version and the end marker and hands the rest on as Base64 text.
     */
    private void parseSmsSettings(String messageBody) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "parseSmsSettings");
        }

        try {
            boolean hasEnd = messageBody.regionMatches(false, messageBody.length() - SmsValues.END_SIZE,
                    SmsValues.END, 0, SmsValues.END_SIZE);
            if (!hasEnd) {
                return;
            }

            // V1_0 is recognised but only logs under LOCAL_DEBUG, and any other version falls
            // through both branches, so both leave every field unchanged.
            if (messageBody.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_0, 0, SmsVersions.SIZE)) {
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP, TAG + "SMS Settings V1.0 is not supported, please use V1.1");
                }
            } else if (messageBody.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_1, 0, SmsVersions.SIZE)) {
                messageBody = messageBody.substring(SmsSignatures.SIZE + SmsVersions.SIZE, messageBody.length() - SmsValues.END_SIZE);
                parseSmsSettings1_1(messageBody);
            }
        } catch (Exception e) {
            // Exceptions from parseSmsSettings1_1 end here, including its unknown-operation
            // exception and Tokenizer index errors; settings stored before the failure stay
            // stored.
            Log.e(CoreConfig.TAG_APP, TAG + "parseSmsSettings Error parsing SMS Settings: " + e);
        }
    }

    /**
     * Example of a decoded payload: 00 01 01 00 00 01 03 'a' 'b' 'c'. One byte is skipped and
     * operation 1 is REPLACE, with a count of 1. Then come group 0 (GLOBAL), setting 0 (LOGIN),
     * type 1 (STRING) and size 3, so mLogin becomes "abc".
     */
    protected void parseSmsSettings1_1(String body) throws Exception {
        final byte[] bytes = Base64.decodeBase64(body
                .getBytes());

        final Tokenizer tokenizer = new Tokenizer(bytes);

        final ArrayList<Integer> addDbs = new ArrayList<Integer>(2);
        final ArrayList<Integer> removeDbs = new ArrayList<Integer>(2);

        // sms settings v1.1
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "parseSmsSettings1_1 SMS settings version 1.1");
        }
        // Set before the operation check, so it stays true even if that check throws.
        mIsVoxSms = true;
        
        // Commands
        tokenizer.skip(SmsSettingsCommands.SIZE - SmsSettingsOperations.SIZE);
        int command = tokenizer.readInt(SmsSettingsOperations.SIZE);
        // Any operation other than REPLACE throws before a single setting is read, leaving all
        // settings fields unchanged.
        if (command != SmsSettingsOperations.REPLACE) {
            throw new Exception("Unknown operation type: " + command);
        }

        int numberOfSettings = tokenizer.readInt(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);

        // Each setting is four one-byte header fields followed by valueSize bytes of value.
        for (int i = 0; i < numberOfSettings; i++) {
            int groupId = tokenizer.readInt(SmsSettingsGroupIds.SIZE);
            int settingsId = tokenizer.readInt(SmsSettingsSettingsIds.SIZE);
            int settingsValueType = tokenizer.readInt(SmsSettingsValueTypes.SIZE);
            int valueSize = tokenizer.readInt(SmsSettingsGlobalSizes.VALUE_LENGTH);
            String value = null;
            int iValue = -1;
            boolean bValue = false;

            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "parseSmsSettings1_1 numberOfSettings = " + numberOfSettings
                        + ", groupId = " + groupId + ", settingsId = " + settingsId + ", settingsValueType = "
                        + settingsValueType + ", valueSize = " + valueSize);
            }
            // Read the value
            switch (settingsValueType) {
                case SmsSettingsValueTypes.STRING:
                    value = tokenizer.readString(valueSize);
                    break;
                case SmsSettingsValueTypes.INTEGER:
                    iValue = tokenizer.readInt(valueSize);
                    break;
                case SmsSettingsValueTypes.BOOLEAN:
                    bValue = tokenizer.readBoolean(valueSize);
                    break;

                // An unknown value type reads no bytes and leaves value, iValue and bValue at
                // null, -1 and false.
                default:
                    break;
            }

            // store value depending on groupId and settingsId
            switch (groupId) {
                case SmsSettingsGroupIds.GLOBAL:
                    switch (settingsId) {
                        case SmsSettingsSettingsIds.LOGIN:
                            this.mLogin = value;
                            break;
                        case SmsSettingsSettingsIds.PASSWORD:
                            this.mPassword = value;
                            break;
                        case SmsSettingsSettingsIds.URL:
                            this.mUrl = value;
                            break;
                        // Roaming uses the boolean value; if the type was not BOOLEAN, bValue is
                        // false and roaming becomes FORBID.
                        case SmsSettingsSettingsIds.ALLOW_ROAMING:
                            if (bValue) {
                                this.mRoaming = SmsSettingsRaomingModes.ALLOW;
                            } else {
                                this.mRoaming = SmsSettingsRaomingModes.FORBID;
                            }
                            break;

                        default:
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.TAG_APP, TAG
                                        + "parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for global group: "
                                        + settingsId);
                            }
                            break;
                    }

                    groupId = -1;
                    break;

                case SmsSettingsGroupIds.SCHEDULER:
                    switch (settingsId) {
                        case SmsSettingsSettingsIds.SCHEDULING_MODE:
                            this.mScheduleType = iValue;
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.TAG_APP, TAG
                                        + "parseSmsSettings1_1 SMS Settings - schedule type : " + mScheduleType);
                            }
                            break;
                        case SmsSettingsSettingsIds.DAY_OF_WEEK:
                            this.mScheduleDayOfWeek = iValue;
                            break;
                        case SmsSettingsSettingsIds.DAY_OF_MONTH:
                            this.mScheduleDayOfMonth = iValue;
                            break;

                        default:
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.TAG_APP, TAG
                                        + "parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for scheduler group: "
                                        + settingsId);
                            }
                            break;
                    }

                    groupId = -1;
                    break;

                // An iValue of 0 puts the group on the remove list; any other value, including the
                // -1 left by a non-INTEGER value type, puts it on the add list.
                case SmsSettingsGroupIds.DB_CONTACT:
                case SmsSettingsGroupIds.DB_EVENT:
                case SmsSettingsGroupIds.DB_TASK:
                case SmsSettingsGroupIds.DB_VIDEO:
                case SmsSettingsGroupIds.DB_PHOTO:
                case SmsSettingsGroupIds.DB_MUSIC:
                    switch (settingsId) {
                        case SmsSettingsSettingsIds.AUTO_SYNC_TASK:
                            if (iValue == 0) {
                                removeDbs.add(groupId);
                            } else {
                                addDbs.add(groupId);
                            }
                            break;

                        default:
                            if (LOCAL_DEBUG) {
                                Log.d(CoreConfig.TAG_APP, TAG
                                        + "parseSmsSettings1_1 Error parsing SMS Settings - unknown settings Id for database group: "
                                        + settingsId);
                            }
                            break;
                    }

                    groupId = -1;
                    break;

                // The value bytes were already read above, so skipping an unknown group keeps the
                // cursor in step for the next setting.
                default:
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG
                                + "parseSmsSettings1_1 Error parsing SMS Settings - unknown group Id: " + groupId);
                    }
                    break;
            }
        }

        // Arrays are built only from non-empty lists, and duplicates are kept in the order they
        // came.
        if (!addDbs.isEmpty()) {
            mAutoSyncAddDbs = new int[addDbs.size()];
            for (int i = 0; i < addDbs.size(); i++) {
                mAutoSyncAddDbs[i] = addDbs.get(i);
            }
        }

        if (!removeDbs.isEmpty()) {
            mAutoSyncRemoveDbs = new int[removeDbs.size()];
            for (int i = 0; i < removeDbs.size(); i++) {
                mAutoSyncRemoveDbs[i] = removeDbs.get(i);
            }
        }
    }
    
    /**
     * Reads the decoded bytes in order, big-endian, with no bounds checks of its own, so reading
     * past the end throws an index exception up to parseSmsSettings.
     */
    private static class Tokenizer {
        private final byte[] data;
        private int position;

        public Tokenizer(byte[] data) {
            this.data = data;
            this.position = 0;
        }

        /**
         * Moves the cursor without checking the length, so a later read can start past the end.
         */
        public void skip(int size) {
            position += size;
        }

        /**
         * Big-endian: bytes 01 02 with size 2 give 0x01, shifted left by 8 to 0x100, ORed with
         * 0x02 to make 258. Size 0 returns 0 and reads nothing, and with more than 4 bytes the
         * high bytes are shifted out.
         */
        public int readInt(int size) {
            int value = 0;
            for (int i = position; i < position + size; i++) {
                value |= (data[i] & 0xFF);
                if (i < position + size - 1) {
                    value <<= 8;
                }
            }
            position += size;
            return value;
        }

        /**
         * Decodes exactly size bytes as UTF-8; malformed sequences become the replacement
         * character instead of throwing.
         */
        public String readString(int size) throws UnsupportedEncodingException {
            final String value = new String(data, position, size, "UTF-8");
            position += size;
            return value;
        }

        /**
         * Only the first byte decides the result, but size bytes are consumed, so 00 01 with size
         * 2 reads false.
         */
        public boolean readBoolean(int size) {
            final boolean value = data[position] != 0;
            position += size;
            return value;
        }
    }


    /**
     * Layout: signature, version, a 2-hex-character command id at 10, a 16-hex-character item id
     * at 12, Base64 parameters from 28, and a two-character end marker that must read as decimal
     * 0.
     */
    private void parseSmsCommand(String _body) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "parseSmsCommand");
        }
        
        try {

            // As in parseSmsAlert, lengths 6 to 9 pass this check and then throw on the substrings
            // below; that exception is caught here.
            if (_body.length() < SmsVersions.SIZE) {
                Log.e(CoreConfig.TAG_APP, TAG + "parseSmsCommand : wrong size");
                return;
            }

            String version = _body.substring(SmsSignatures.SIZE, SmsSignatures.SIZE + SmsVersions.SIZE);

            // An end marker other than 0 sets nothing, and mIsVoxSms stays as it was.
            boolean enc = Integer.parseInt(_body
                    .substring(_body.length() - 2, _body.length())) == 0;

            if (enc) {
                mCommandId = Integer.parseInt(_body.substring(
                        SmsVersions.SIZE + SmsSignatures.SIZE, SmsVersions.SIZE + SmsSignatures.SIZE
                                + SmsSpecificCommands.SIZE), 16);

                int indexParam = SmsVersions.SIZE + SmsSignatures.SIZE + SmsSpecificCommands.SIZE;
                mItemId = _body.substring(indexParam, (indexParam + SmsSpecificCommands.ITEM_ID_SIZE));

                if (!TextUtils.isEmpty(mItemId)) {
                    try {
                        // parseLong is signed, so 16 hex digits above 7FFFFFFFFFFFFFFF throw. The
                        // method then returns with mItemId holding the raw hex text and
                        // mArrrayItemParams untouched.
                        mItemId = String.valueOf(Long.parseLong(mItemId, 16));
                    } catch (NumberFormatException nfe) {
                        // Note: Long.parseLong exception
                        Log.e(CoreConfig.TAG_APP, TAG
                                + "parseSmsCommand Error parsing SMS specific command: " + "Long.parseLong "
                                + nfe.getMessage());
                        return;
                    }
                }

                indexParam += SmsSpecificCommands.ITEM_ID_SIZE;
                // Cuts off the last SmsSpecificCommands.SIZE characters, the end marker, before
                // decoding.
                String sBase64Params = _body.substring(indexParam, _body.length() - SmsSpecificCommands.SIZE);
                byte[] decode = Base64.decodeBase64(sBase64Params.getBytes());
                sBase64Params = new String(decode);

                mArrrayItemParams = new ArrayList<String>();
                int iNextIndex = 0;
                String sParam;
                // Splits on "|#|": "a|#|b" gives ["a", "b"], "a|#|" gives ["a"], and an empty
                // decoded string gives an empty list.
                while (sBase64Params.length() > 0) {
                    iNextIndex = sBase64Params.indexOf(SmsSpecificCommands.PARAM_DELIMITER);
                    // A delimiter at index 0 gives -1 or 0 here, and both take the rest as one
                    // param, so a payload starting with "|#|" becomes a single param that contains
                    // it.
                    if (iNextIndex > 0) {
                        sParam = sBase64Params.substring(0, iNextIndex);
                        mArrrayItemParams.add(sParam);

                        sBase64Params = sBase64Params.substring(iNextIndex + SmsSpecificCommands.PARAM_DELIMITER.length());
                    } else {
                        sParam = sBase64Params;
                        mArrrayItemParams.add(sParam);
                        sBase64Params = "";
                    }
                }

                mIsVoxSms = true;
            }
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, TAG + "Error parsing SMS specific command: " + e);
        }
    }

    
    
    /************************************************************************
     * Utility methods.
     ************************************************************************/
    public byte[] hexStringToBytesArray(final String s) {
        // Each pair of characters becomes one byte and a trailing odd character is ignored, so
        // "0A1F" gives {10, 31} and "0A1" gives {10}.
        final byte[] buf = new byte[s.length() / 2];
        int i = 0;
        int j = 0;
        while (j + 2 <= s.length()) {
            // i moves in steps of 2 and is halved, so i/2 equals j/2, the index of the current
            // pair.
            buf[i / 2] = hexStringToByte(s.substring(j, j + 2));
            j += 2;
            i += 2;
        }
        return buf;
    }

    /**
     * Transform a string of 2 hexadecimal values to a byte.
     * 
     * @param chars
     *            the string of 2 character in hexadecimal representation.
     * @return the representation of the 2 hexadecimal characters in byte.
     */
    public byte hexStringToByte(final String chars) {
        // Parses as an int and then narrows, so "FF" gives 255, stored as the byte -1; "100" gives
        // 256, which narrows to 0. Non-hex text throws NumberFormatException.
        final byte test = (byte) Integer.parseInt(chars, 16);
        return test;
    }
}
