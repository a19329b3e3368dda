/*
 * Parses the XML reply to a batched remote request and saves its results. The callbacks
 * startElement, dataElement and endElement move a shared _current marker so that each piece of
 * text reaches the right field. Each query element gets a query object from the subclass factory
 * createNewTRemoteQuery, and only the first status inside that query is kept. An Etag response
 * header is recorded under the query's name, and the finished query is stored in _queries by name.
 * After parsing, saveResponse checks for errors, stores the etags in the preferences file, hands
 * off to the subclass saveInDatabase and reports success; initialize must run first, because it
 * creates the preferences manager and the etag map.
 */
package com.vallevel.service.remoteaccess.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class BAbstractRequestBatchConnector extends BAbstractRequestOnMobileConnector {

	private static final String TAG = "BAbstractRequestBatchConnector - ";
	/**
	 * Defaults to false; when true, every parser callback logs the element or text it receives.
	 */
	protected static boolean LOCAL_DEBUG_ELEMENT;

	protected static final String BATCH = "batch=";
	protected static final String BATCH_PREFIX = "/batch";
	protected static final String BATCH_RESULT_ELEMENT = "batch-result";
	protected static final String QUERIES_ELEMENT = "queries";
	protected static final String QUERY_ELEMENT = "query";
	protected static final String QUERY_NAME_ATTRIBUTE = "name";
	protected static final String QUERY_STATUS_ELEMENT = "status";
	protected static final String RESPONSE_HEADERS_ELEMENT = "response-headers";
	protected static final String RESPONSE_HEADER_ELEMENT = "response-header";
	protected static final String BODY_ELEMENT = "body";
	protected static final String ETAG_ELEMENT = "Etag";

	protected static final String HEADER_NAME_ELEMENT = "name";
	protected static final String HEADER_VALUE_ELEMENT = "value";

	protected static final String PARAMETER_NAME = "name";
	protected static final String PARAMETER_BATCH_SEQUENCE_NUMBER = "batchSequenceNumber";
	protected static final String PARAMETER_URI = "uri";
	protected static final String PARAMETER_HEADERS = "headers";
	protected static final String PARAMETER_HEADER_NAME = HEADER_NAME_ELEMENT;
	protected static final String PARAMETER_HEADER_VALUE = HEADER_VALUE_ELEMENT;
	protected static final String PARAMETER_METHOD = "method";
	protected static final String PARAMETER_BODY = BODY_ELEMENT;
	protected static final String PARAMETER_PARAMS = "params";
	protected static final String HEADER_FIELD_ETAG = "Etag";

	/**
	 * Result of one query in the batch. It is a non-static inner class, so each instance belongs
	 * to a connector. A _status of 0 means no status has been read yet, which the parser relies on
	 * to keep only the first status.
	 */
	abstract public class TRemoteQuery {

		public String _name;
		public int _status;

		public TRemoteQuery() {
		}

		public void setName(String name){
			_name = name;
		}
	}

	protected SharedPreferencesManager _sharedPreferencesManager = null;
	protected String _uri;
	protected HashMap<String, TRemoteQuery> _queries;
	protected int _messageType;
	protected String _messageGuid;
	protected HashMap<String, String> _etags;
	protected TRemoteQuery _currentQuery;

	@Override
	public void initialize() {
		// The subclass reads etags back from this preferences file when it builds the next
		// request. The etag map must exist before parsing, because dataElement fills it.
		_sharedPreferencesManager = new SharedPreferencesManager(_context, "remoteaccessmanagerprefsfile");
		_etags = new HashMap<String, String>();
		super.initialize();
	}

	@Override
	public String getServiceUrl() {
		// Without string parameters, the previously computed _uri is returned unchanged, which is
		// null if it was never set.
		if(_stringParameters != null){
			_uri = _stringParameters[0] + BATCH_PREFIX;
		}
		return _uri;
	}

	@Override
	public int getMethod() {
		return 1;
	}

	@Override
	public void startElement(String a_Element, Map<String, String> p_Attributes) {
		if(LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG+"startElement - current: " + a_Element);
		}

		if (BATCH_RESULT_ELEMENT.equalsIgnoreCase(a_Element)) {
			_current = BATCH_RESULT_ELEMENT;
		}else if(QUERIES_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = QUERIES_ELEMENT;
			// A new map is made for each queries element; endElement for a query assumes this map
			// already exists.
			_queries = new HashMap<String, TRemoteQuery>(2);
		}else if(QUERY_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = QUERY_ELEMENT;
			_currentQuery = createNewTRemoteQuery();
			// The query's name attribute becomes its key in _queries and _etags, and subclasses
			// may read it in setName to choose their own settings.
			_currentQuery.setName(p_Attributes.get(QUERY_NAME_ATTRIBUTE));
		}else if (QUERY_STATUS_ELEMENT.equalsIgnoreCase(a_Element) && (_currentQuery != null && _currentQuery._status == 0)) {
			_current = QUERY_STATUS_ELEMENT;
		}else if(RESPONSE_HEADERS_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = RESPONSE_HEADERS_ELEMENT;
		}else if(RESPONSE_HEADER_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = RESPONSE_HEADER_ELEMENT;
		}else if(HEADER_NAME_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = HEADER_NAME_ELEMENT;
		}else if(HEADER_VALUE_ELEMENT.equalsIgnoreCase(a_Element)){
			_current =HEADER_VALUE_ELEMENT;
			// _fieldName is inherited and is compared here as the header name. When it is Etag,
			// the value goes to the etag store instead of the generic header handling.
			if (ETAG_ELEMENT.equalsIgnoreCase(_fieldName)) {
				_current = ETAG_ELEMENT;
			}
		}else if(BODY_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = BODY_ELEMENT;
		}else {
			super.startElement(a_Element, p_Attributes);
		}
	}

	@Override
	public void dataElement(String a_Data) {
		if(LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG+"dataElement - current: " + _current+" - a_Data: "+a_Data);
		}
		if (a_Data == null) {
			return;
		}
		if(_current == null){
			return;
		}

		try {
			if (_current.equalsIgnoreCase(QUERY_STATUS_ELEMENT) && _currentQuery != null && _currentQuery._status == 0) {
				// A non-numeric status throws; the catch below logs it and the status stays 0.
				_currentQuery._status = Integer.parseInt(a_Data);
			} else if(_current.equalsIgnoreCase(ETAG_ELEMENT)){
				if(_etags != null && !TextUtils.isEmpty(a_Data)){
					// Stored under the current query's name, so a later Etag in the same query
					// replaces the earlier one.
					_etags.put(_currentQuery._name, a_Data);
				}
			} else {
				super.dataElement(a_Data);
			}
		}catch (Exception e){
			Log.e(CoreConfig.TAG_APP, TAG+"parseException:" , e);
		}
	}

	@Override
	public void endElement(String a_Element) {
		if(LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG+"endElement - current: " + a_Element);
		}

		if(a_Element.equalsIgnoreCase(QUERY_ELEMENT)){
			// If two queries share a name, only the later one stays in the map. Clearing _current
			// stops trailing text from being written into a field of the finished query.
			_queries.put(_currentQuery._name, _currentQuery);
			_currentQuery = null;
			_current = null;
		}else {
			super.endElement(a_Element);
		}
	}

	protected void saveEtags(){
		// Entries with a null name or value are skipped, and commit runs even when there is
		// nothing to put.
		if(_sharedPreferencesManager != null) {

			if(_etags != null && !_etags.isEmpty()){
				for (Map.Entry<String,String> param : _etags.entrySet()) {
					if(param != null && param.getKey() != null && param.getValue() != null)
						_sharedPreferencesManager.putString(param.getKey(), param.getValue());
				}
			}

			_sharedPreferencesManager.commit();
		}
	}

	@Override
	public boolean hasResponseToParse(InputStream a_xmlData) {
		// Always true, whatever the stream holds, so the reply is always parsed.
		return true;
	}


	@Override
	public void saveResponse() {
		// When the inherited error check reports a problem, nothing is stored and no success
		// result is set here.
		if(checkError()){
			return;
		}

		_errorType = -1;

		// Etags are committed first. saveInDatabase then works on the same preferences, so
		// anything it removes or clears also affects the etags just written.
		saveEtags();
		saveInDatabase();

		setResponse(RequestManager.RESULT_OK, "OK", _errorType);
	}

    public abstract void saveInDatabase();

	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	public abstract TRemoteQuery createNewTRemoteQuery();
}
