/*
 * Builds a fixed schema text of column elements, one per line, joined by CRLF. It holds eight
 * device fields with a src_ prefix, the same eight with a dst_ prefix, then a count field and a
 * byte-size field for each of seven content categories. All of it is static string assembly:
 * createSchemaItem produces each element and createSchemaPair each quoted attribute.
 */
package com.minonia.p2p.events;

import com.minonia.p2p.common.ILogging;

public class EventInterpreter {

    /**
     * Maximum lengths written into the length attribute of the string columns.
     */
    static final int IMEI_LENGTH = 30;
    static final int ICCID_LENGTH = 30;
    static final int NUMBER_LENGTH = 20;
    static final int MODEL_LENGTH = 30;
    static final int MAKE_LENGTH = 40;
    static final String SOURCE_DEVICE_PRE = "src_";
    static final String DESTINATION_DEVICE_PRE = "dst_";
    static final String LINE_FEED = "\r\n";

    static final String TYPE_STRING = "string";
    static final String TYPE_LONG = "long";
    static final String TYPE_INTEGER = "integer";
    static final String NAME = "name";
    static final String REQUIRED = "required";
    static final String TYPE = "type";
    static final String LENGTH = "length";
    static final String COLUMN = "column";
    static final int OS_LENGTH = 15;

    static final int OS_VERSION_LENGTH = 20;
    static final String IMAGES = "image";
    static final String VIDEOS = "video";
    static final String MUSIC = "music";
    static final String DOCUMENTS = "document";
    static final String CONTACTS = "contact";
    static final String MESSAGES = "message";
    static final String CALLS = "call";
    static final String ITEM_COUNT = "items";
    static final String ITEM_SIZE = "bytes";

    ILogging logging;

    public EventInterpreter(ILogging logging) {
        this.logging = logging;
    }

    /**
     * Produces 30 lines in all (8 + 8 + 14) with no trailing line feed; the order of the sections
     * is the order of the calls.
     */
    public static String getSchema() {


        return createDeviceInfoFields(SOURCE_DEVICE_PRE) + LINE_FEED +
                createDeviceInfoFields(DESTINATION_DEVICE_PRE) + LINE_FEED +
                createContentFields();
    }

    static String createContentFields() {

        return createContentField(IMAGES, true) + LINE_FEED +
                createContentField(VIDEOS, true) + LINE_FEED +
                createContentField(MUSIC, false) + LINE_FEED +
                createContentField(DOCUMENTS, false) + LINE_FEED +
                createContentField(CONTACTS, true) + LINE_FEED +
                createContentField(MESSAGES, false) + LINE_FEED +
                createContentField(CALLS, false);

    }

    /**
     * For example, images gives image_items (integer) and image_bytes (long), both without a
     * length attribute since 0 is passed.
     */
    static String createContentField(String type, boolean required) {

        return createSchemaItem(type + "_" + ITEM_COUNT, required, TYPE_INTEGER, 0) + LINE_FEED +
                createSchemaItem(type + "_" + ITEM_SIZE, required, TYPE_LONG, 0);

    }

    /**
     * Every device field is required; only the seven string fields carry a length, while
     * qrDisplayed is an integer with none.
     */
    static String createDeviceInfoFields(String prefix) {

        return createSchemaItem(prefix + "make", true, TYPE_STRING, MAKE_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "model", true, TYPE_STRING, MODEL_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "number", true, TYPE_STRING, NUMBER_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "iccid", true, TYPE_STRING, ICCID_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "imei", true, TYPE_STRING, IMEI_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "os", true, TYPE_STRING, OS_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "osVersion", true, TYPE_STRING, OS_VERSION_LENGTH) + LINE_FEED +
                createSchemaItem(prefix + "qrDisplayed", true, TYPE_INTEGER, 0);
    }

    /**
     * Example: ("src_make", true, "string", 40) gives <column name="src_make" required="true"
     * type="string" length="40"/>; a length of 0 or less leaves the length attribute out.
     */
    static String createSchemaItem(String name, boolean required, String type, int length) {

        StringBuilder sb = new StringBuilder();
        sb.append("<").append(COLUMN).append(" ").append(createSchemaPair(NAME, name)).append(" ").append(createSchemaPair(REQUIRED, required ? "true" : "false")).append(" ").append(createSchemaPair(TYPE, type));
        if (length > 0) {
            sb.append(" ").append(createSchemaPair(LENGTH, String.valueOf(length)));
        }

        sb.append("/>");

        return sb.toString();
    }

    static String createSchemaPair(String name, String value) {
        // Produces name="value" with the value inserted unchanged.
        return new StringBuilder(name).append("=").append("\"").append(value).append("\"").toString();
    }

}
