package com.vallevel.sync.client.connector.syncaccount;

import static com.vallevel.app.CoreConfig.TAG_APP;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.WbXmlWriter;
import com.vallevel.tools.account.ContactAccount;

/**
 * Helper class to encode ADS into wbxml format.
 *
 */
public class BSyncAccountObjectEncoder {

    /**
     * This type and version must match what getDataStore and getSyncCapabilities advertise.
     */
    public static final String CONTENT_TYPE = "application/sync-account+wbxml";

    public static final String CONTENT_VERSION = "1.0";

    private static final String TAG = "BSyncAccountObjectEncoder - ";

    // Account types starting with this prefix are sent as this type
    protected static final String DD_SYNCRONOSS_NEXUS_ACCOUNT = "com.minonia";

    private static final boolean LOCAL_DEBUG = BSyncAccountConnector.LOCAL_DEBUG;

    private ContactAccount _item;

    public BSyncAccountObjectEncoder(ContactAccount a_item) {
        _item = a_item;
    }

    public byte[] encode(boolean a_bcaseSensitive) {
        
        WbXmlWriter wxw = new WbXmlWriter(50);

        // The public id and charset passed here start the document the parser reads back with its
        // extension tag table.
        wxw.startDocument(0x0010, 0x1211, false);

        wxw.startElement(260); // Account
        String itemType = _item.type;
        if( LOCAL_DEBUG ) 
            Log.v(TAG_APP, TAG + "encode itemType = "+itemType);
        // Any type beginning with the prefix is collapsed to the prefix alone, so, for example,
        // "com.minonia.x" is sent as "com.minonia".
        if (!TextUtils.isEmpty(itemType) && (itemType.startsWith(DD_SYNCRONOSS_NEXUS_ACCOUNT))) {
            if( CoreConfig.DEBUG ) 
                Log.v(TAG_APP, TAG + "encode change itemType = "+ DD_SYNCRONOSS_NEXUS_ACCOUNT);
            itemType = DD_SYNCRONOSS_NEXUS_ACCOUNT;
        }
        wxw.element(261, itemType); // Type
        wxw.element(262, _item.name); // Name

        // 1 means read-only and 2 read/write, matching the MODE enum and the parser.
        wxw.element(263, Integer.toString(_item.readOnly ? 1 : 2)); // Mode
        wxw.endElement(260); // Account
        wxw.endDocument();

        return wxw.getData();
    }
}
