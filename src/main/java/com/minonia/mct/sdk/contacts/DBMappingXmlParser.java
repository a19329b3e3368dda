package com.minonia.mct.sdk.contacts;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.minonia.mct.sdk.R;
import com.minonia.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's contacts mapping from the app's account resource (res/xml/account.xml):
 * {@code <account type=".." name=".." mode="w|rw|r"/>} entries name the accounts contacts are
 * read from and written to, and {@code <field id=".." limit=".." valueType=".."/>} entries limit
 * how many values of a kind (see VcardContactUtil's ids) one contact may get and give the
 * device's date format. The result maps "accounts" to the list of Account and "fields" to the
 * list of Field.
 */
public class DBMappingXmlParser {

	private static final String TAG = "DBMappingXmlParser";

	public static class Account {
		public String type;
	}

	/** An account contacts are written to. */
	public static class WriteAccount extends Account {
		public String name;
	}

	public static class Field {
		public int id;
		public int limit;
		public String valueType;
	}

	private final Context mContext;
	private final Log mLog;

	public DBMappingXmlParser(Context context, Log log) {
		mContext = context;
		mLog = log;
	}

	public Map<String, Object> getDbmappingvalues() {
		return parseDBMapping();
	}

	/**
	 * @return the accounts and fields of the mapping; empty lists when the resource cannot be read
	 */
	public Map<String, Object> parseDBMapping() {
		List<Account> accounts = new ArrayList<Account>();
		List<Field> fields = new ArrayList<Field>();
		XmlResourceParser parser = null;
		try {
			parser = mContext.getResources().getXml(R.xml.account);
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if ("account".equals(parser.getName())) {
						String mode = parser.getAttributeValue(null, "mode");
						Account account;
						if (mode != null && mode.contains("w")) {
							WriteAccount writeAccount = new WriteAccount();
							writeAccount.name = parser.getAttributeValue(null, "name");
							account = writeAccount;
						} else {
							account = new Account();
						}
						account.type = parser.getAttributeValue(null, "type");
						accounts.add(account);
					} else if ("field".equals(parser.getName())) {
						Field field = new Field();
						field.id = parser.getAttributeIntValue(null, "id", 0);
						field.limit = parser.getAttributeIntValue(null, "limit", 0);
						field.valueType = parser.getAttributeValue(null, "valueType");
						fields.add(field);
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			mLog.w(TAG, "unable to read the contacts mapping", e);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("accounts", accounts);
		result.put("fields", fields);
		return result;
	}
}
