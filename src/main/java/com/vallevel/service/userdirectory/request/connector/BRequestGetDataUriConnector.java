/*
 * Fetches, in one batch POST, the service URLs for SMS, MMS, call logs, the filer and, optionally,
 * the address book, then stores whichever ones the response reports in shared preferences.
 * getServiceUrl builds the endpoint from the first string parameter, and getInputStreamBody
 * serializes one GET query per store as URL-encoded JSON. The startElement, dataElement and
 * endElement callbacks walk the XML answer, keeping their place in _current, _currentQuery and
 * _currentService and copying each uri attribute into a _fullUrl field. saveResponse later
 * persists those fields, so parsing must finish before it runs.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Retrieve URLs for SMS, MMS, call logs, filer and address book.</p>
 * <p>Send a batch request in order to get these URLs.</p>
 */
public class BRequestGetDataUriConnector extends
        BAbstractRequestOnMobileConnector {
    /**
     *  Debug services response locally ?
     */
    private static boolean DEBUG_SIMULATE_RESPONSE = false;

    /**
     *  Key for the URL of the addressbook, as an additional parameter to send to this request.
     */
    public static final String PARAMETER_URL_ADDRESSBOOK = "urladdressbook";
    
    /**
     * Local TAG.
     */
    private static final String TAG = "BRequestGetDataUriConnector - ";

    //Batch response elements.
    /**
     * Response for batch element TAG.
     */
    private static final String BATCH_RESULT_ELEMENT = "batch-result";

    /**
     * Queries element of the response TAG.
     */
    private static final String QUERIES_ELEMENT = "queries";

    /**
     * Query element of the responses TAG.
     */
    private static final String QUERY_ELEMENT = "query";

    /**
     * Query status element TAG of the response TAG.
     */
    private static final String QUERY_STATUS_ELEMENT = "status";

    /**
     * Query name attribute TAG of the response TAG.
     */
    private static final String QUERY_NAME_ATTRIBUTE = "name";

    /**
     * Response headers element TAG for the query response TAG.
     */
    private static final String RESPONSE_HEADERS_ELEMENT = "response-headers";

    /**
     * Response header element TAG for the query response TAG.
     */
    private static final String RESPONSE_HEADER_ELEMENT = "response-header";

    /**
     * Reponse query name element TAG for the query response TAG.
     */
    private static final String HEADER_NAME_ELEMENT = "name";

    /**
     * Reponse header value element TAG for the query response TAG.
     */
    private static final String HEADER_VALUE_ELEMENT = "value";

    /**
     * Body response element TAG in the query response TAG.
     */
    private static final String BODY_ELEMENT = "body";

    /**
     * SMS store element TAG into response from query response for SMS.
     */
    private static final String SMS_STORE_ELEMENT = "smsStore";

    /**
     * MMS store element TAG into response from query response for MMS.
     */
    private static final String MMS_STORE_ELEMENT = "mmsStore";

    /**
     * Call Log store element TAG into response from query response for call log.
     */
    private static final String CALLLOG_STORE_ELEMENT = "callLogStore";
    
    /**
     * Filer store element TAG into response.
     */
    private static final String FILER_STORE_ELEMENT = "filer";
 
    /**
     * SMS service URLs element TAG into response from query response for SMS.
     */
    private static final String SMS_LIST_ELEMENT = "sms";

    /**
     * MMS service URLs element TAG into response from query response for MMS.
     */
    private static final String MMS_LIST_ELEMENT = "mms";

    /**
     * Call Log service URLs element TAG into response from query response for call log.
     */
    private static final String CALLLOG_LIST_ELEMENT = "callLogs";

    /**
     * Album root list element TAG into response.
     */
    private static final String ALBUM_ROOT_LIST_ELEMENT = "albumRootFolder";

    /**
     * Address book list tags. Like the other list tags, each is read only for its uri and etag
     * attributes.
     */
    private static final String ADDRESSBOOK_CONTACTS_ELEMENT = "contacts";

    private static final String ADDRESSBOOK_AGG_CONTACTS_ELEMENT = "aggContacts";

    private static final String ADDRESSBOOK_COMBINED_LIST_ELEMENT = "combinedList";

    private static final String ADDRESSBOOK_GROUPS_ELEMENT = "groups";

    /**
     * URI attribute.
     */
    private static final String URI_ATTRIBUTE = "uri";

    /**
     * ETAG attribute.
     */
    private static final String ETAG_ATTRIBUTE = "etag";

    /**
     * Used to store remote queries.
     */
    private HashMap<String, TRemoteQuery> _queries;

    /**
     * Current remote query when filling queries from parsed response.
     */
    private TRemoteQuery _currentQuery;
    
    /**
     * Current remote service when filling _services from parsed response.
     */
    private TRemoteService _currentService;

    /**
     * Used to store remote services.
     */
    private SparseArray<TRemoteService> _services;

    /**
     * Parameter for uri in the request body.
     */
    private static final String PARAMETER_URI = "uri";

    /**
     * Parameter for method in the request body.
     */
    private static final String PARAMETER_METHOD = "method";

    /**
     * Parameter for headers in the request body.
     */
    private static final String PARAMETER_HEADERS = "headers";

    /**
     * Parameter for body in the request body.
     */
    private static final String PARAMETER_BODY = "body";

    /**
     * Parameter for params in the request body.
     */
    private static final String PARAMETER_PARAMS = "params";

    /**
     * Parameter for queries name in the request body.
     */
    private static final String PARAMETER_NAME = "name";

    /**
     * Parameter for batch sequence number in the request body.
     */
    private static final String PARAMETER_BATCH_SEQUENCE_NUMBER = "batchSequenceNumber";

    /**
     * Parameter for the Header name in the request body.
     */
    private static final String PARAMETER_HEADER_NAME = "name";

    /**
     * Parameter for the Header value in the request body.
     */
    private static final String PARAMETER_HEADER_VALUE = "value";

    /**
     * Full URL for all SMS.
     */
    private String _fullUrlSMS = null;

    /**
     * Full URL for all MMS.
     */
    private String _fullUrlMMS = null;

    /**
     * Full URL for all CallLog.
     */
    private String _fullUrlCallLog = null;
    
    /**
     * Album root full URL
     */
    private String _fullUrlAlbumRoot = null;

    /**
     * Address book URLs copied from the uri attribute of the matching list tags. They stay null
     * until parsed, and only non-empty values are written to preferences.
     */
    private String _fullUrlAddressbookContacts = null;

    private String _fullUrlAddressbookAggContacts = null;

    private String _fullUrlAddressbookCombinedList = null;

    private String _fullUrlAddressbookGroups = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // Only delegates. The query and service maps are created later, when a queries element is
        // parsed, not here.
        super.initialize();
    }

    /**
     * @see com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector#getServiceUrl()
     */
    @Override
    public String getServiceUrl() {
        // The first string parameter is the server root, and "/batch" is appended to it, so "/api"
        // becomes "/api/batch". Without string parameters, whatever _serviceUrl already holds is
        // returned unchanged.
        if (null != _stringParameters) {
            _serviceUrl = _stringParameters[0] + "/batch";
        }
        return _serviceUrl;
    }

    @Override
    public void dataElement(String a_Data) {
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "dataElement - current: " + _current + " - a_Data: " + a_Data);
        }
        // Text outside any tracked element is dropped. This includes text after a query or body
        // has closed, because endElement resets _current to null.
        if (null == a_Data || null == _current) {
            return;
        }
        try {
            // Status text is expected inside a query element, which supplies _currentQuery. A
            // non-numeric value throws NumberFormatException, which the catch below logs and
            // swallows, leaving _status at 0.
            if (_current.equalsIgnoreCase(QUERY_STATUS_ELEMENT)) {
                _currentQuery._status = Integer.parseInt(a_Data);
            } else {
                super.dataElement(a_Data);
            }
        } catch (Exception exception) {
            Log.e(CoreConfig.TAG_APP, TAG + "dataElement:", exception);
        }
    }

    @Override
    public void endElement(String a_Element) {
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "endElement - current: " + a_Element);
        }
        // A closing query tag files the query under its name attribute, so a later query with the
        // same name replaces the earlier one. Resetting _current stops stray text being attributed
        // to it.
        if (a_Element.equalsIgnoreCase(QUERY_ELEMENT)) {
            _queries.put(_currentQuery._name, _currentQuery);
            _currentQuery = null;
            _current = null;
        } else if (a_Element.equalsIgnoreCase(BODY_ELEMENT)) {
            _services.put(_currentService._type, _currentService);
            _currentService = null;
            _current = null;
        } else {
            super.endElement(a_Element);
        }
    }

    @Override
    public void saveResponse() {
        // _errorType is zeroed for the check. After a check that passes, it is set to -1 and sent
        // as the API error, together with the fixed text "OK" as the URI.
        _errorType = 0;
        if (checkError()) {
            return;
        }
        _errorType = -1;
        // The URLs are committed before the result is set, so they are already stored when the
        // response is published.
        saveInDatabase();
        setResponse(RequestManager.RESULT_OK, "OK", _errorType);
    }
    
    /**
     * Save the retrieved URLs in shared preferences.
     */
    private void saveInDatabase() {
        // This is the same preferences file from which BRequestForgotPassword reads its URL. Only
        // non-empty URLs are written, so a store missing from this response keeps its previously
        // saved value.
        SharedPreferencesManager l_SharedPreferencesManager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
        if (!TextUtils.isEmpty(_fullUrlSMS)) {
            l_SharedPreferencesManager.putString("preffullurlsms", _fullUrlSMS);
        }
        if (!TextUtils.isEmpty(_fullUrlMMS)) {
            l_SharedPreferencesManager.putString("preffullurlmms", _fullUrlMMS);
        }
        if (!TextUtils.isEmpty(_fullUrlCallLog)) {
            l_SharedPreferencesManager.putString("preffullurlcalllog", _fullUrlCallLog);
        }
        if (!TextUtils.isEmpty(_fullUrlAlbumRoot)) {
            l_SharedPreferencesManager.putString("preffullurlalbumroot", _fullUrlAlbumRoot);
        }
        if (!TextUtils.isEmpty(_fullUrlAddressbookAggContacts)) {
            l_SharedPreferencesManager.putString("preffullurladdressbookaggcontacts", _fullUrlAddressbookAggContacts);
        }
        if (!TextUtils.isEmpty(_fullUrlAddressbookCombinedList)) {
            l_SharedPreferencesManager.putString("preffullurladdressbookcombinedlist", _fullUrlAddressbookCombinedList);
        }
        if (!TextUtils.isEmpty(_fullUrlAddressbookContacts)) {
            l_SharedPreferencesManager.putString("preffullurladdressbookcontacts", _fullUrlAddressbookContacts);
        }
        if (!TextUtils.isEmpty(_fullUrlAddressbookGroups)) {
            l_SharedPreferencesManager.putString("preffullurladdressbookgroups", _fullUrlAddressbookGroups);
        }
        // A single commit follows all the puts instead of one commit per key.
        l_SharedPreferencesManager.commit();
    }

    @Override
    public int getMethod() {
        // Method code 1 is used normally. DEBUG_SIMULATE_RESPONSE, which is false and not final,
        // switches the code to 4.
        int l_Method = 1;
        if (DEBUG_SIMULATE_RESPONSE) {
            l_Method = 4;
        }
        return l_Method;
    }

    @Override
    public void startElement(String a_Element, Map<String, String> a_Attributes) {
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "startElement - current: " + a_Element);
        }
        // Both collections are recreated on every queries element, so if a response has two
        // queries blocks, only entries from the second survive. Each starts with a capacity of 3.
        if (BATCH_RESULT_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = BATCH_RESULT_ELEMENT;
        } else if (QUERIES_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = QUERIES_ELEMENT;
            _queries = new HashMap<String, TRemoteQuery>(3);
            _services = new SparseArray<TRemoteService>(3);
        } else if (QUERY_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = QUERY_ELEMENT;
            // A new query record starts with its name attribute. It is added to _queries only when
            // endElement sees the closing query tag.
            _currentQuery = new TRemoteQuery();
            _currentQuery._name = a_Attributes.get(QUERY_NAME_ATTRIBUTE);
        } else if (QUERY_STATUS_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = QUERY_STATUS_ELEMENT;
        } else if (RESPONSE_HEADERS_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = RESPONSE_HEADERS_ELEMENT;
        } else if (RESPONSE_HEADER_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = RESPONSE_HEADER_ELEMENT;
        } else if (HEADER_NAME_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = HEADER_NAME_ELEMENT;
        } else if (HEADER_VALUE_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = HEADER_VALUE_ELEMENT;
        } else if (BODY_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = BODY_ELEMENT;
            // Each body opens a fresh service object. The store and list tags that follow fill it,
            // so they must appear inside a body, or _currentService is null.
            _currentService = new TRemoteService();            
        } else if (SMS_STORE_ELEMENT.equalsIgnoreCase(a_Element)) {
            // Store tags set the service name to the tag text and set the type key later used in
            // _services.
            _current = SMS_STORE_ELEMENT;
            _currentService._name = _current;
            _currentService._type = 0;
        } else if (SMS_LIST_ELEMENT.equalsIgnoreCase(a_Element)) {
            // List tags carry the data. The uri attribute is kept on the service and also copied
            // to the field that saveInDatabase persists. If the attribute is missing, the value is
            // null, and saving skips it.
            _current = SMS_LIST_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlSMS = _currentService._uri;
        } else if (MMS_STORE_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = MMS_STORE_ELEMENT;
            _currentService._name = _current;
            _currentService._type = 2;
        } else if (MMS_LIST_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = MMS_LIST_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlMMS = _currentService._uri;
        } else if (CALLLOG_STORE_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = CALLLOG_STORE_ELEMENT;
            _currentService._name = _current;
            _currentService._type = 1;
        } else if (CALLLOG_LIST_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = CALLLOG_LIST_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlCallLog = _currentService._uri;
        } else if (FILER_STORE_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = FILER_STORE_ELEMENT;
            _currentService._name = _current;
            _currentService._type = 3;
        } else if (ALBUM_ROOT_LIST_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = ALBUM_ROOT_LIST_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlAlbumRoot = _currentService._uri;
        } else if (ADDRESSBOOK_AGG_CONTACTS_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = ADDRESSBOOK_AGG_CONTACTS_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlAddressbookAggContacts = _currentService._uri;
        } else if (ADDRESSBOOK_COMBINED_LIST_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = ADDRESSBOOK_COMBINED_LIST_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlAddressbookCombinedList = _currentService._uri;
        } else if (ADDRESSBOOK_CONTACTS_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = ADDRESSBOOK_CONTACTS_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlAddressbookContacts = _currentService._uri;
        } else if (ADDRESSBOOK_GROUPS_ELEMENT.equalsIgnoreCase(a_Element)) {
            _current = ADDRESSBOOK_GROUPS_ELEMENT;
            _currentService._etag = a_Attributes.get(ETAG_ATTRIBUTE);
            _currentService._uri = a_Attributes.get(URI_ATTRIBUTE);
            _fullUrlAddressbookGroups = _currentService._uri;
        } else {
            // Any tag not matched above is passed to the base class.
            super.startElement(a_Element, a_Attributes);
        }
    }

    @Override
    public InputStream getInputStreamBody() {
        // Without string parameters the base body is used. With them, indexes 1 to 4 are read
        // unconditionally, so all of them must exist.
        if (null != _stringParameters) {
            String l_BatchRequest = "";
            StringBuilder l_BatchBody = new StringBuilder();
            int l_SequenceNumber = 0;

            // The JSON array is built by hand, and URIs are inserted raw, so they must not contain
            // quote or backslash characters. Each entry has the shape
            // {"name":"qGetSMSUrl","batchSequenceNumber":0,"uri":"...","method":"GET","body":"","params":{},"headers":[{"name":"Content-Type","value":"..."}]}.
            l_BatchBody.append("[");
            // First request : get SMS
            l_BatchBody.append("{").append("\"").append(PARAMETER_NAME).append("\":\"")
                .append("qGetSMSUrl").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BATCH_SEQUENCE_NUMBER).append("\":")
                .append(l_SequenceNumber).append(",");
            // Sequence numbers run 0, 1, 2 and 3 for SMS, MMS, call log and filer. The optional
            // address book entry gets 4.
            l_SequenceNumber++;
            l_BatchBody.append("\"").append(PARAMETER_URI).append("\":\"")
                .append(_stringParameters[1]).append("\",");
            l_BatchBody.append("\"").append(PARAMETER_METHOD).append("\":\"")
                .append("GET").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BODY).append("\":\"")
                .append("").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_PARAMS).append("\":")
                .append("{}").append(",");
            l_BatchBody.append("\"").append(PARAMETER_HEADERS).append("\":[")
                .append("{").append("\"").append(PARAMETER_HEADER_NAME).append("\":\"")
                .append("Content-Type").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_HEADER_VALUE).append("\":\"")
                .append(getContentType()).append("\"")
                .append("}");
            l_BatchBody.append("]")
                .append("}");
            // Second request : get MMS
            l_BatchBody
                .append(",")
                .append("{")
                .append("\"")
                .append(PARAMETER_NAME)
                .append("\":\"")
                .append("qGetMMSUrl")
                .append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BATCH_SEQUENCE_NUMBER).append("\":")
                .append(l_SequenceNumber).append(",");
            l_SequenceNumber++;
            l_BatchBody.append("\"").append(PARAMETER_URI).append("\":\"")
                .append(_stringParameters[2]).append("\",");
            l_BatchBody.append("\"").append(PARAMETER_METHOD).append("\":\"")
                .append("GET").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BODY).append("\":\"")
                .append("").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_PARAMS).append("\":")
                .append("{}").append(",");
            l_BatchBody.append("\"").append(PARAMETER_HEADERS).append("\":[")
                .append("{").append("\"").append(PARAMETER_HEADER_NAME).append("\":\"")
                .append("Content-Type").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_HEADER_VALUE).append("\":\"")
                .append(getContentType()).append("\"")
                .append("}");
            l_BatchBody.append("]")
                .append("}");
            // Third request : get Call Logs
            l_BatchBody
                .append(",")
                .append("{")
                .append("\"")
                .append(PARAMETER_NAME)
                .append("\":\"")
                .append("qGetCallLogUrl")
                .append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BATCH_SEQUENCE_NUMBER).append("\":")
                .append(l_SequenceNumber).append(",");
            l_SequenceNumber++;
            l_BatchBody.append("\"").append(PARAMETER_URI).append("\":\"")
                .append(_stringParameters[3]).append("\",");
            l_BatchBody.append("\"").append(PARAMETER_METHOD).append("\":\"")
                .append("GET").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BODY).append("\":\"")
                .append("").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_PARAMS).append("\":")
                .append("{}").append(",");
            l_BatchBody.append("\"").append(PARAMETER_HEADERS).append("\":[")
                .append("{").append("\"").append(PARAMETER_HEADER_NAME).append("\":\"")
                .append("Content-Type").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_HEADER_VALUE).append("\":\"")
                .append(getContentType()).append("\"")
                .append("}");
            l_BatchBody.append("]")
                .append("}");
            // Fourth request : get Filer
            l_BatchBody
                .append(",")
                .append("{")
                .append("\"")
                .append(PARAMETER_NAME)
                .append("\":\"")
                .append("qGetFilerUrl")
                .append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BATCH_SEQUENCE_NUMBER).append("\":")
                .append(l_SequenceNumber).append(",");
            l_SequenceNumber++;
            l_BatchBody.append("\"").append(PARAMETER_URI).append("\":\"")
                .append(_stringParameters[4]).append("\",");
            l_BatchBody.append("\"").append(PARAMETER_METHOD).append("\":\"")
                .append("GET").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_BODY).append("\":\"")
                .append("").append("\",");
            l_BatchBody.append("\"").append(PARAMETER_PARAMS).append("\":")
                .append("{}").append(",");
            l_BatchBody.append("\"").append(PARAMETER_HEADERS).append("\":[")
                .append("{").append("\"").append(PARAMETER_HEADER_NAME).append("\":\"")
                .append("Content-Type").append("\",");
            // The filer entry is left open after its header value so that closing can be shared.
            // Either the address book branch closes it and opens a fifth entry, or the closing
            // code after the branch closes it.
            l_BatchBody.append("\"").append(PARAMETER_HEADER_VALUE).append("\":\"")
                .append(getContentType()).append("\"");
            // The fifth query is added only when the bundle holds a non-empty address book URL.
            // Otherwise the batch has four entries.
            if (null != _bundleParameter && !TextUtils.isEmpty(_bundleParameter
                    .getString(PARAMETER_URL_ADDRESSBOOK))) {
                // Fifth request : get Addressbook
                l_BatchBody
                    .append("}")
                    .append("]")
                    .append("}")
                    .append(",")
                    .append("{")
                    .append("\"")
                    .append(PARAMETER_NAME)
                    .append("\":\"")
                    .append("qGetAddressbookUrl")
                    .append("\",");
                // The sequence number here is 4. It is not incremented afterwards because no entry
                // follows.
                l_BatchBody.append("\"").append(PARAMETER_BATCH_SEQUENCE_NUMBER).append("\":")
                    .append(l_SequenceNumber).append(",");
                l_BatchBody.append("\"").append(PARAMETER_URI).append("\":\"")
                    .append(_bundleParameter.getString(PARAMETER_URL_ADDRESSBOOK)).append("\",");
                l_BatchBody.append("\"").append(PARAMETER_METHOD).append("\":\"")
                    .append("GET").append("\",");
                l_BatchBody.append("\"").append(PARAMETER_BODY).append("\":\"")
                    .append("").append("\",");
                l_BatchBody.append("\"").append(PARAMETER_PARAMS).append("\":")
                    .append("{}").append(",");
                l_BatchBody.append("\"").append(PARAMETER_HEADERS).append("\":[")
                    .append("{").append("\"").append(PARAMETER_HEADER_NAME).append("\":\"")
                    .append("Content-Type").append("\",");
                l_BatchBody.append("\"").append(PARAMETER_HEADER_VALUE).append("\":\"")
                    .append(getContentType()).append("\"");
            }
            // These closings end the last header object, the header array, the last entry and the
            // outer array, producing a tail like "value":"..."}]}].
            l_BatchBody.append("}");
            l_BatchBody.append("]")
                .append("}")
                .append("]");

            // The JSON is sent as a form field named batch, URL-encoded as UTF-8, so "[{" becomes
            // "%5B%7B". UTF-8 is a charset Java always supports, so the catch should never run; if
            // it did, the body would be only "batch=".
            l_BatchRequest = "batch=";
            try {
                l_BatchRequest += URLEncoder.encode(l_BatchBody.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(CoreConfig.TAG_APP, TAG + "getInputStreamBody" + " - body : "
                    + l_BatchBody.toString());
            }
            // getBytes uses the platform charset, but URL-encoded text is plain ASCII, so the
            // bytes do not depend on it.
            ByteArrayInputStream l_ByteArrayInputStream = new ByteArrayInputStream(
                l_BatchRequest.getBytes());
            return l_ByteArrayInputStream;
        }
        return super.getInputStreamBody();
    }

    /**
     * Adds nothing, because all request data travels in the batch body.
     */
    @Override
    public void getRequestParameters(Map<String, String> a_Parameters) {

    }

    @Override
    public boolean hasResponseToParse(InputStream a_InputStream) {
        // Always parse, so the XML callbacks run and fill the URL fields before saveResponse
        // persists them.
        return true;
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    /**
     * Remote query.
     */
    public class TRemoteQuery {
        /**
         * Remote query name.
         */
        public String _name;

        /**
         * Remote query status.
         */
        public int _status;
    }
    
    /**
     * Remote services (SMS, MMS, CallLog, filer).
     */
    public class TRemoteService {
        /**
         * Remote service name.
         */
        public String _name;
        
        /**
         * Remote service etag.
         */
        public String _etag;
        
        /**
         * Remote service uri.
         */
        public String _uri;
        
        /**
         * Remote service type.
         */
        public int _type;
    }
}
