/*
 * Shared string names for the HTTP exchange between peers: request paths, query parameter names,
 * header names and a few fixed header values. Client code builds requests from these, as
 * getRawStream does when it fills a header map with PARAMETER_TYPE and PARAMETER_ID. Because every
 * value is a literal, a changed string no longer matches a peer that still uses the old one.
 */
package com.minonia.p2p;

public interface HttpConstants {
    /**
     * Each path begins with a slash. Their case is mixed, for example "/getitems" next to
     * "/getItemContent", so each must be copied exactly.
     */
    String PING = "/ping";
    String AUTH = "/auth";
    String GENERATE_PIN = "/generatePin";
    String GET_ITEMS = "/getitems";
    String GET_ITEM_CONTENT = "/getItemContent";
    String GET_ITEM_THUMB = "/getItemThumb";
    String GET_ITEMS_ZIPPED = "/getItemsZipped";
    String GET_STORAGE_SPACE = "/getStorageSpace";
    String GET_ITEM_CONTENT_CHUNKED = "/getItemContentChunked";
    String GET_DEVICE_INFO = "/getdeviceinfo";
    String GET_SETTINGS = "/getSettings";
    String GET_SOURCE_INFO = "/getsourceinfo";
    String GET_RAW_STREAM = "/getRawStream";
    String GET_APPLICATION_SHORTCUTS = "/getApplicationShortcuts";
    String GET_MESSAGES = "/getmessages";
    String GET_MESSAGE_ATTACHMENTS = "/getmessageattachments";
    String GET_RAW_CONTENT = "/getRawContent";
    String GET_DATA_COLLECTION = "/getdatacollection";

    String GET_VCARDS = "/getvcards";

    String GET_AGGREGATED_CONTACTS = "/getaggregatedcontacts";
    /**
     * SetGlobalStatus is the sender.
     */
    String POST_GLOBAL_STATUS = "/setglobalstatus";
    /**
     * Reading the global status uses its own path, separate from POST_GLOBAL_STATUS above.
     */
    String GET_GLOBAL_STATUS = "/getglobalstatus";
    String GET_FEEDBACK_SCORE = "/getfeedbackscore";
    String GET_CONTACTS = "/getContacts";
    String GET_CONTACTS_CARDS = "/getContactsCards";
    String GET_CALLS = "/getCalls";
    String POST_INVENTORY_FILTER = "/setInventoryFilter";
    String GET_CAPABILITIES = "/getCapabilities";

    //Default values
    int MAX_PING = 1024*1024*1024;

    /**
     * These strings are used as keys in request maps. getRawStream, for example, stores the stream
     * type under "type" and the call id under "id".
     */
    String PARAMETER_LIMIT = "limit";
    String PARAMETER_LENGTH = "length";
    String PARAMETER_ID = "id";
    String PARAMETER_IDS      = "ids";
    String PARAMETER_REFRESH = "refresh";
    String PARAMETER_FOLDER = "folder";
    String PARAMETER_TYPE = "type";
    String PARAMETER_PIN = "pin";

    /**
     * These are header names. Some carry session data, such as the token and API version, and
     * others carry transfer details, such as file length, count and progress percentage.
     */
    String HEADER_TOKEN = "token";
    String HEADER_STATUS = "status";
    String HEADER_API_VERSION = "ApiVersion";
    String  HEADER_PARAM_INVENTORY = "inventory";
    String  HEADER_PROGRESS_PERCENTAGE = "progress-percentage";
    String HEADER_CLIENT_VERSION = "X-Application-Version";
    String HEADER_FILE_LENGTH = "file-length";
    String HEADER_CLIENT_IDENTIFIER = "client-identifier";
    String HEADER_FILTER = "filter";
    String HEADER_COUNT = "count";
    String HEADER_OS = "os";
    String HEADER_USER_AGENT = "user-agent";
    String HEADER_ADDRESS_BOOK_COMPATIBILITY = "ADDRESS-BOOK-COMPATIBLITY";
    String HEADER_MESSAGE_TYPE = "message-type";
    String HEADER_AGE_IN_DAYS="ageindays";
    /**
     * Specifies size of required content range (in bytes).
     */
    String HEADER_CONTENT_RANGE = "content-range";
    /**
     * The share header is paired with the value "yes", given as HEADER_FILE_SHARE_IS_USED.
     */
    String HEADER_FILE_SHARE_OPTION = "x-share";
    String HEADER_FILE_SHARE_IS_USED = "yes";
    /**
     * The two encryption header names, "x-encrypted" and "x-encrypt", each take one of the three
     * values below: "smart", "yes" or "no".
     */
    String HEADER_BODY_ENCRYPTED = "x-encrypted";
    String HEADER_BODY_ENCRYPT = "x-encrypt";
    String HEADER_BODY_SMART_ENCR = "smart";
    String HEADER_BODY_ALWAYS_ENCR = "yes";
    String HEADER_BODY_NOT_ENCR = "no";
}
