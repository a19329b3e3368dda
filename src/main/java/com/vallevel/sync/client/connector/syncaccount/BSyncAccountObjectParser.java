/*
 * Decodes a wbxml-encoded account into the ContactAccount given to the constructor, filling its
 * fields in place. parse hands the buffer to a WbXmlParser, which calls startElement, dataElement
 * and endElement in document order. startElement maps each page and token to a tag id and records
 * it in the inherited _currentTag, dataElement writes text into the field picked by that tag, and
 * endElement resets the tag to 0 so that text outside a known element is dropped.
 */
package com.vallevel.sync.client.connector.syncaccount;

import static com.vallevel.app.CoreConfig.TAG_APP;

import android.util.Log;

import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.parser.BSyncMLCommonReader;
import com.vallevel.sync.client.engine.parser.IWbXmlEvent;
import com.vallevel.sync.client.engine.parser.SYNCMLENUM;
import com.vallevel.sync.client.engine.parser.TOutputStream;
import com.vallevel.sync.client.engine.parser.WbXmlParser;
import com.vallevel.tools.account.ContactAccount;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Helper class to parse an ADS from Wbxml.
 *
 */
public class BSyncAccountObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

    private static final String TAG = "SYNC - BSyncAccountObjectParser - ";

    private static final boolean LOCAL_DEBUG = BSyncAccountConnector.LOCAL_DEBUG;

    private ContactAccount _item;

    private WbXmlParser _wbxmlParser;

    public BSyncAccountObjectParser(ContactAccount a_item) {
        if (LOCAL_DEBUG)
            Log.d(TAG_APP, TAG + "BSyncAccountObjectParser");
        // The parser uses the SyncAccountExtension table and reports its events to this object.
        _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.SyncAccountExtension);
        _item = a_item;

    }

    public void parse(byte[] a_data) throws SyncException {
        try {
            // The whole array is parsed; a null array fails with NullPointerException, and an
            // IOException is logged and rethrown as SyncException.
            _wbxmlParser.parseBuffer(a_data, a_data.length);
        } catch (IOException e) {
            Log.e(TAG_APP, "SYNC", e);
            throw new SyncException(10);
        }

    }

    private void start(int a_tag) {
        _currentTag = a_tag;
    }

    private void end(int a_tag) {
        _currentTag = 0;
    }

    private boolean data(String a_data) {
        switch (_currentTag) {
            // Tags 261 to 263 are the same numbers the encoder writes for type, name and mode.
            case 261:
                _item.type = a_data;
                break;
            case 262:
                _item.name = a_data;
                break;
            case 263:
                // Mode "1" sets readOnly to true, any other number sets it to false, and
                // non-numeric text throws NumberFormatException.
                int iMode = Integer.valueOf(a_data).intValue();
                _item.readOnly  = (iMode == 1);
                break;
            default:
                break;
        }
        // The parser is always given false.
        return false;
    }
   
    /************************************************************************
     * WbXmlEvents
     ************************************************************************/

    @Override
    public TOutputStream startElement(int a_page, boolean a_extension, int a_token, Hashtable<Integer, WbXmlParser.Attribute> a_attributes) {
        int matchedTag = 0;

        matchedTag = SYNCMLENUM.TagTable.getSyncMlId(a_page, a_token);

        // A token with no mapping leaves the previous current tag in place.
        if (0 != matchedTag) {
            start(matchedTag);
        }

        /*
         * The outputstream is always null.
         */
        return null;
    }

    @Override
    public void endElement(int a_page, int a_token) {

        int matchedTag = 0;

        matchedTag = SYNCMLENUM.TagTable.getSyncMlId(a_page, a_token);

        if (0 != matchedTag) {
            end(matchedTag);
        }

    }

    @Override
    public boolean dataElement(String a_data) {
        // Null or empty text is ignored, so an empty element leaves the field unchanged.
        if (null != a_data && a_data.length() > 0) {
            return data(a_data);
        }
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public void dataElement(byte[] a_data) {
    }

    @SuppressWarnings("unused")
    @Override
    public void dataElement(byte[] buffer, int size){};

    public void close(){};
}
