/*
 * Asks the server, in one batch, for contact activity over three date periods and for recent
 * contacts that have an icon, then stores each query's outcome in shared preferences.
 * getInputStreamBody builds a JSON array of four GET queries from _stringParameters, adding an
 * If-None-Match header from each query's stored etag, and URL-encodes it as a batch= form body.
 * While the reply is parsed, the overrides take each query's total from its Content-Range header;
 * for the icon query they also take each contact's icon link, etag and modification date. All
 * other elements go to the batch base class. saveInDatabase then stores the date filter and total
 * for queries answered with 200, leaves them as they are on 304 and drops them on any other
 * status; it also writes the icon list under numbered keys.
 */
package com.vallevel.service.remoteaccess.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BRequestRefreshContactActivityConnector extends BAbstractRequestBatchConnector {

	private static final String TAG = "BRequestRefreshContactActivityConnector - ";
	protected static boolean LOCAL_DEBUG_ELEMENT;

	protected static final String FILTER_ELEMENT_EQ = " EQ ";
	protected static final String FILTER_ELEMENT_NOT_EQ = " NE ";
	protected static final String FILTER_ELEMENT_GTE = " GTE ";
	protected static final String FILTER_ELEMENT_LTE = " LTE ";
	protected static final String FILTER_ELEMENT_LT = " LT ";
	protected static final String FILTER_ELEMENT_GT = " GT ";
	protected static final String AND = " AND ";
	protected static final String IS_NOT_NULL = " IS NOT NULL ";
	protected static String CONTENT_RANGE_ELEMENT = "Content-Range";
	protected static String CONTACT_ELEMENT = "contact";
	protected static String MODIFICATIONDATE_ELEMENT = "modificationDate";
	protected static String ICON_ELEMENT = "icon";
	protected static String DIRECTURI_ATTRIBUTES = "direct-uri";


	/**
	 * Holds the date filter sent for this query and the total read from its Content-Range, which
	 * is 0 until parsed.
	 */
	private class TContactActivityRemoteQuery extends TRemoteQuery{
		public String dateFilter;
		public int contentRange = 0;

		private TContactActivityRemoteQuery(){}

		/**
		 * Maps the query name back to the date filter used in getInputStreamBody: indexes 2, 3 and
		 * 4 of _stringParameters for the three periods, and index 4 again for the icon query. Any
		 * other name leaves dateFilter null, and saveInDatabase stores that null on a 200 status.
		 */
		@Override
		public void setName(String name) {
			super.setName(name);

			if(_name.compareTo(RemoteAccessManager.QRETRIEVE_PERIOD1) == 0){
				dateFilter = _stringParameters[2];
			}else if(_name.compareTo(RemoteAccessManager.QRETRIEVE_PERIOD2) == 0){
				dateFilter = _stringParameters[3];
			}else if(_name.compareTo(RemoteAccessManager.QRETRIEVE_PERIOD3) == 0){
				dateFilter = _stringParameters[4];
			}else if(_name.compareTo(RemoteAccessManager.QRETRIEVE_6) == 0){
				dateFilter = _stringParameters[4];
			}
		}
	}

	/**
	 * One contact from the icon query, filled from the icon element's attributes and from the
	 * contact's modificationDate text.
	 */
	private class TContactResponse {

		public String date;
		public String etag;
		public String iconUri;
	}

	protected static final String REQ_PARAMETER_MODE = "mode";
	protected static final String REQ_PARAMETER_FILTER = "filter";
	protected static final String REQ_PARAMETER_ETAG = "delta";
	protected static final String REQ_PARAMETER_DATE = "date";
	protected static final String REQ_PARAMETER_RANGE = "range";
	protected static final String REQ_PARAMETER_DATE_CALL = "begin";
	protected static final String REQ_PARAMETER_ORDER = "order";

	/**
	 * Grows as the reply is parsed; saveInDatabase writes it out under keys numbered from 1.
	 */
	private List<TContactResponse> mListContactInfo = new ArrayList<TContactResponse>();
	private TContactResponse mCurrentContactResponse;


	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public TRemoteQuery createNewTRemoteQuery() {
		return new TContactActivityRemoteQuery();
	}

	@Override
	public void startElement(String a_Element, Map<String, String> p_Attributes) {
		if(LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG + "startElement - current: " + a_Element);
		}

		if(HEADER_VALUE_ELEMENT.equalsIgnoreCase(a_Element)){
			_current =HEADER_VALUE_ELEMENT;
			// Content-Range values are handled here. Any other header value goes to the base
			// class, which sets _current to the plain-value marker or the etag marker.
			if (CONTENT_RANGE_ELEMENT.equalsIgnoreCase(_fieldName)) {
				_current = CONTENT_RANGE_ELEMENT;
			}else{
				super.startElement(a_Element, p_Attributes);
			}
		}else if(CONTACT_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = CONTACT_ELEMENT;
			// Each contact element starts a new object. The object is added to the list only in
			// the icon branch below.
			mCurrentContactResponse = new TContactResponse();

		}else if(MODIFICATIONDATE_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = MODIFICATIONDATE_ELEMENT;
		}else if(ICON_ELEMENT.equalsIgnoreCase(a_Element)){
			_current = ICON_ELEMENT;
			// The contact is added to the list when its icon element starts, so a contact with no
			// icon element is never stored, and its modificationDate is filled in only if that
			// element comes before the icon. Only the icon query's contacts are kept: the period
			// queries ask for icons too.
			if(p_Attributes != null && mCurrentContactResponse != null && RemoteAccessManager.QRETRIEVE_6.equals(_currentQuery._name)){
				mCurrentContactResponse.iconUri = p_Attributes.get(DIRECTURI_ATTRIBUTES);
				mCurrentContactResponse.etag = p_Attributes.get("etag");
				mListContactInfo.add(mCurrentContactResponse);
			}
		}else {
			super.startElement(a_Element, p_Attributes);
		}
	}

	@Override
	public void dataElement(String a_Data) {
		if(LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG+"dataElement - current: " + _current+" - a_Data: "+a_Data);
		}
		if (a_Data == null){
			return;
		}
		if(_current == null){
			return;
		}

		try {

			if (_current.equalsIgnoreCase(CONTENT_RANGE_ELEMENT)) {
				if (!TextUtils.isEmpty(a_Data)) {
					// Example: in 0-1/57 the slash is at index 3, so substring(4) gives 57 and the
					// query's total becomes 57. A slash at index 0, or no slash at all, is logged
					// and the total stays 0. Non-numeric text after the slash throws, and the
					// catch logs it.
					int indexOf = a_Data.indexOf("/");
					if (indexOf > 0) {
						String data = a_Data.substring(indexOf + 1);
						if (!TextUtils.isEmpty(data)) {
							((TContactActivityRemoteQuery) _currentQuery).contentRange = Integer.valueOf(data);
						} else {
							Log.e(CoreConfig.TAG_APP, TAG + "CONTENT_RANGE_ELEMENT empty no value for content range");
						}
					} else {
						Log.e(CoreConfig.TAG_APP, TAG + "CONTENT_RANGE_ELEMENT empty no /");
					}
				} else {
					Log.e(CoreConfig.TAG_APP, TAG + "CONTENT_RANGE_ELEMENT empty");
				}
			}else if(_current.equalsIgnoreCase(MODIFICATIONDATE_ELEMENT)){
				_current = MODIFICATIONDATE_ELEMENT;
				if(mCurrentContactResponse != null){
					// Date text that arrives outside any contact is ignored.
					mCurrentContactResponse.date = a_Data;
				}
			}else {
				super.dataElement(a_Data);
			}
		}
		catch (Exception e){
			Log.e(CoreConfig.TAG_APP, TAG+"parseException:" , e);
		}
	}
	@Override
	public void endElement(String a_Element) {
		if(LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG+"endElement - current: " + a_Element);
		}
	    super.endElement(a_Element);
	}

	@Override
	public InputStream getInputStreamBody() {
		// Each entry carries name, batchSequenceNumber, uri, method, body, params and headers. The
		// first entry has sequence number 0 and the other three have 1. The query URIs are placed
		// inside the JSON strings as they are.
		StringBuilder body = new StringBuilder("[");

        body.append("{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD1 + "\",\"batchSequenceNumber\":0,\"uri\":\"")
                .append(getQueryUri(RemoteAccessManager.QRETRIEVE_PERIOD1, _stringParameters[2]))
                .append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[" +
                        "{\"name\":\"Accept\",\"value\":\"application/json\"}")
                .append(getEtagValue(RemoteAccessManager.QRETRIEVE_PERIOD1))
                .append("]},");

        body.append("{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD2 + "\",\"batchSequenceNumber\":1,\"uri\":\"")
                .append(getQueryUri(RemoteAccessManager.QRETRIEVE_PERIOD2, _stringParameters[3]))
                .append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[" +
                        "{\"name\":\"Accept\",\"value\":\"application/json\"}")
                .append(getEtagValue(RemoteAccessManager.QRETRIEVE_PERIOD2))
                .append("]},");

		body.append("{\"name\":\""+ RemoteAccessManager.QRETRIEVE_PERIOD3 +"\",\"batchSequenceNumber\":1,\"uri\":\"")
                .append(getQueryUri(RemoteAccessManager.QRETRIEVE_PERIOD3, _stringParameters[4]))
                .append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[" +
                        "{\"name\":\"Accept\",\"value\":\"application/json\"}")
                .append(getEtagValue(RemoteAccessManager.QRETRIEVE_PERIOD3))
                .append("]},");

        // The icon query reuses the date filter at index 4, the same one the third period uses,
        // which matches TContactActivityRemoteQuery.setName.
        body.append("{\"name\":\""+ RemoteAccessManager.QRETRIEVE_6 +"\",\"batchSequenceNumber\":1,\"uri\":\"")
                .append(getQueryIcon(RemoteAccessManager.QRETRIEVE_6, _stringParameters[4]))
                .append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[" +
                        "{\"name\":\"Accept\",\"value\":\"application/json\"}")
                .append(getEtagValue(RemoteAccessManager.QRETRIEVE_6))
                .append("]}");

		body.append("]");
		// The finished JSON is sent as one form field: batch= followed by the UTF-8 URL-encoded
		// array. If encoding throws, the body is just batch=.
		String bodyDataGet = BATCH;
		try{
			bodyDataGet += URLEncoder.encode(body.toString(),"UTF-8");
		}catch (Exception e){
			Log.e(CoreConfig.TAG_APP, TAG+"getInputStreamBody - body : "+bodyDataGet);
		}

		return new ByteArrayInputStream(bodyDataGet.getBytes());
	}

    private String getEtagValue(String query) {
        if (_sharedPreferencesManager != null) {
            StringBuilder etagJsonValue = new StringBuilder();
            // Stored etags are looked up by the plain query name, the same key saveEtags in the
            // base class writes them under.
            String value = _sharedPreferencesManager.getString(query, "");
            if (!TextUtils.isEmpty(value)) {
                // The leading comma lets this entry follow the Accept header in the headers array.
                // With no stored value, or no preferences manager, the empty string returned below
                // adds nothing.
                etagJsonValue.append(",{\"name\":\"If-None-Match\",\"value\":\"")
                        .append(value)
                        .append("\"}");
                return etagJsonValue.toString();
            }
        }
        return "";
    }

	private Object getQueryUri(String etagKey, String dateFilter) {
		if (CoreConfig.DEBUG){
			Log.d(CoreConfig.TAG_APP, TAG+"getQueryUri - dateFilter : " + dateFilter);
		}
		// The filter reads inTrash EQ false AND modificationDate GTE followed by the date. Only
		// the spaced operators are URL-encoded, so their spaces become +, and the date filter is
		// appended as given. range=0-1 and fields=icon limit what the reply contains.
		return _stringParameters[1]
				+"?output=json&filter=inTrash"+URLEncoder.encode(FILTER_ELEMENT_EQ)+"false"
				+URLEncoder.encode(AND)+"modificationDate"+URLEncoder.encode(FILTER_ELEMENT_GTE)+dateFilter
				+"&range=0-1&fields=icon&order!=modificationDate";
	}

	private Object getQueryIcon(String etagKey, String dateFilter) {
		if (CoreConfig.DEBUG){
			Log.d(CoreConfig.TAG_APP, TAG+"getQueryIcon - dateFilter : " + dateFilter);
		}
		// Uses the same filter as getQueryUri plus AND icon IS NOT NULL, and asks for both icon
		// and modificationDate, with the comma encoded as %2C.
		return _stringParameters[1]
				+"?output=json&filter=inTrash"+URLEncoder.encode(FILTER_ELEMENT_EQ)+"false"
				+ URLEncoder.encode(AND) + "modificationDate" + URLEncoder.encode(FILTER_ELEMENT_GTE) + dateFilter
				+ URLEncoder.encode(AND) + "icon" + URLEncoder.encode(IS_NOT_NULL)
				+ "&range=0-1&fields=" + URLEncoder.encode("icon,modificationDate")
				+ "&order!=modificationDate";
 	}


	@Override
	public void saveInDatabase() {
		if(_sharedPreferencesManager != null) {

			// Only queries that were parsed from the reply are handled here.
			if(_queries != null && !_queries.isEmpty()) {
				for (Map.Entry<String, TRemoteQuery> param : _queries.entrySet()) {
					if(param != null && param.getKey() != null && param.getValue() != null) {
						TContactActivityRemoteQuery query = ((TContactActivityRemoteQuery) (param.getValue()));
						if (query != null) {
							// On 200, the date filter and total are stored for the next refresh.
							// On 304, the stored values stay. On any other status, including 0
							// when no status was parsed, both keys for that query are removed.
							if (query._status == HttpURLConnection.HTTP_OK) {
								_sharedPreferencesManager.putString(param.getKey() + RemoteAccessManager.PREF_DATE, query.dateFilter);
								_sharedPreferencesManager.putInt(param.getKey() + RemoteAccessManager.PREF_CONTENTRANGE, query.contentRange);
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.TAG_APP, TAG + "saveInDatabase param.getKey() " + param.getKey() +
											" Date: " + query.dateFilter + " ContentRange: " + query.contentRange);
								}
							} else if (query._status == HttpURLConnection.HTTP_NOT_MODIFIED) {
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.TAG_APP, TAG + "saveInDatabase param.getKey() " + param.getKey() +
											" not modified");
								}
							} else {
								Log.e(CoreConfig.TAG_APP, TAG + "saveInDatabase failed item status : " + query._status);
								_sharedPreferencesManager.remove(param.getKey() + RemoteAccessManager.PREF_DATE);
								_sharedPreferencesManager.remove(param.getKey() + RemoteAccessManager.PREF_CONTENTRANGE);
							}
						} else {
							Log.e(CoreConfig.TAG_APP, TAG + "saveInDatabase invalid item");
						}
					}
				}
				if(mListContactInfo != null && !mListContactInfo.isEmpty()){
					// The count starts at 1, so two contacts are written with suffixes 1 and 2 on
					// their icon link, date and etag keys.
					int count = 1;
					for(TContactResponse response : mListContactInfo){
						//IconUri.
						_sharedPreferencesManager.putString(RemoteAccessManager.QRETRIEVE_6+RemoteAccessManager.PREF_ICONURI+count, response.iconUri);
						//icon Last date.
						_sharedPreferencesManager.putString(RemoteAccessManager.QRETRIEVE_6+RemoteAccessManager.PREF_DATE+count, response.date);
						//Icon etag value.
						_sharedPreferencesManager.putString(RemoteAccessManager.QRETRIEVE_6+RemoteAccessManager.PREF_ICONETAG+count, response.etag);
						String data = " IconUri: "+response.iconUri+" Date :"+response.date+" IconEtag: "+response.etag;
						count++;
						if(CoreConfig.DEBUG) {
							Log.d(CoreConfig.TAG_APP, TAG + data);
						}

					}

				}

			} else {
				// With no parsed queries, the whole preferences file is cleared, including the
				// etags that saveEtags has just committed.
				_sharedPreferencesManager.clear();
			}

			// One commit saves all the puts and removals above.
			_sharedPreferencesManager.commit();
		}
	}

}
