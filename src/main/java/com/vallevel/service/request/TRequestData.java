package com.vallevel.service.request;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestTables.RequestData;

import java.io.Serializable;

/**
 * Store request data content, inside database, and if requested by the application.
 */
public class TRequestData implements Serializable {

	/** The Constant TAG. */
	private static final String TAG = "TRequestData - ";

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -8809845195986898885L;

	/**
	 * Database id of this request.
	 */
	public long DatabaseId;

	/**
	 * The request factory.
	 */
	public String RequestFactory;

	/**
	 * Columns associated with the OPERATION_ID field, in TRequestData.
	 */
	public int OperationId;

	/**
	 * Columns associated with the REQUEST_TYPE field, in TRequestData.
	 */
	public int RequestType;

	/**
	 * Columns associated with the REQUEST_MODE field, in TRequestData.
	 */
	public int RequestMode;

	/**
	 * Columns associated with the STRING_PARAM1 field, in TRequestData.
	 */
	public String StringParam1;

	/**
	 * Columns associated with the STRING_PARAM2 field, in TRequestData.
	 */
	public String StringParam2;

	/**
	 * Columns associated with the STRING_PARAM3 field, in TRequestData.
	 */
	public String StringParam3;

	/**
	 * Columns associated with the STRING_PARAM4 field, in TRequestData.
	 */
	public String StringParam4;

	/**
	 * Columns associated with the STRING_PARAM5 field, in TRequestData.
	 */
	public String StringParam5;

	/**
	 * Columns associated with the INTEGER_PARAM1 field, in TRequestData.
	 */
	public int IntegerParam1;

	/**
	 * Columns associated with the INTEGER_PARAM2 field, in TRequestData.
	 */
	public int IntegerParam2;

	/**
	 * Columns associated with the INTEGER_PARAM3 field, in TRequestData.
	 */
	public int IntegerParam3;

	/**
	 * The long param1.
	 */
	public long LongParam1;

	/**
	 * Columns associated with the long_param2 field, in TRequestData.
	 */
	public long LongParam2;

	/**
	 * Columns associated with the BUNDLE_PARAM field, in TRequestData.
	 */
	public byte[] BundleParam;

	/**
	 * Columns associated with the STATUS field, in TRequestData.
	 */
	public int Status;

	/**
	 * Columns associated with the RESPONSE_VALUE field, in TRequestData.
	 */
	public String ResponseValue;

	/**
	 * Columns associated with the ERROR_TYPE field, in TRequestData.
	 */
	public int ErrorType;

	/**
	 * Columns associated with the RETRY_POLICY field, in TRequestData.
	 */
	public int RetryPolicy;

	/**
	 * Columns associated with the RETRIED field, in TRequestData.
	 */
	public int Retried;

	/**
	 * Columns associated with the CREATED field, in TRequestData.
	 */
	public int Created;

	/**
	 * Instantiates a new t request data.
	 */
	public TRequestData() {
	}

	/**
	 * Instantiates a new t request data.
	 *
	 * @param databaseId
	 *            the database id
	 * @param values
	 *            the values
	 */
	public TRequestData(long databaseId, ContentValues values) {
		// Fields for absent nullable numeric columns keep their Java default of 0.
		DatabaseId = databaseId;

		RequestFactory = values.getAsString(RequestData.REQUEST_FACTORY);
		// These three are unboxed without a null check, so values lacking operation id, type or
		// mode throw NullPointerException.
		OperationId = values.getAsInteger(RequestData.OPERATION_ID);
		RequestType = values.getAsInteger(RequestData.REQUEST_TYPE);
		RequestMode = values.getAsInteger(RequestData.REQUEST_MODE);
		StringParam1 = values.getAsString(RequestData.STRING_PARAM1);
		StringParam2 = values.getAsString(RequestData.STRING_PARAM2);
		StringParam3 = values.getAsString(RequestData.STRING_PARAM3);
		StringParam4 = values.getAsString(RequestData.STRING_PARAM4);
		StringParam5 = values.getAsString(RequestData.STRING_PARAM5);
		Integer value1 = values.getAsInteger(RequestData.INTEGER_PARAM1);
		if (value1 != null) {
			IntegerParam1 = value1.intValue();
		}
		Integer value2 = values.getAsInteger(RequestData.INTEGER_PARAM2);
		if (value2 != null) {
			IntegerParam2 = value2.intValue();
		}
		Integer value3 = values.getAsInteger(RequestData.INTEGER_PARAM3);
		if (value3 != null) {
			IntegerParam3 = value3.intValue();
		}
		Long lvalue1 = values.getAsLong(RequestData.LONG_PARAM1);
		if (lvalue1 != null) {
			LongParam1 = lvalue1.longValue();
		}
		Long lvalue2 = values.getAsLong(RequestData.LONG_PARAM2);
		if (lvalue2 != null) {
			LongParam2 = lvalue2.longValue();
		}
		// The stored bytes are kept as they are; they are only turned back into a Bundle on
		// demand.
		BundleParam = values.getAsByteArray(RequestData.BUNDLE_PARAM);
		Integer status = values.getAsInteger(RequestData.STATUS);
		if (status != null) {
			Status = status.intValue();
		}
		ResponseValue = values.getAsString(RequestData.RESPONSE_VALUE);
		Integer errorType = values.getAsInteger(RequestData.ERROR_TYPE);
		if (errorType != null) {
			ErrorType = errorType.intValue();
		}
		Integer retryPolicy = values.getAsInteger(RequestData.RETRY_POLICY);
		if (retryPolicy != null) {
			RetryPolicy = retryPolicy.intValue();
		}
		Integer retried = values.getAsInteger(RequestData.RETRIED);
		if (retried != null) {
			Retried = retried.intValue();
		}
		Integer created = values.getAsInteger(RequestData.CREATED);
		if (created != null) {
			Created = created.intValue();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Two requests are equal when their operation ids match, whatever their other fields hold.
		if (obj instanceof TRequestData) {
			if (OperationId == ((TRequestData) obj).OperationId)
				return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// A constant hash keeps equal objects in the same bucket, since equality is by operation
		// id alone; hashed collections then degrade to linear search.
		return 0;
	}

	/**
	 * Dump.
	 */
	public void dump() {
		// Logs nothing unless debug is enabled; the bundle and factory are not dumped.
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "======================= DUMP ========================");
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: DATABASE_ID    = " + DatabaseId);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: OPERATION_ID   = " + OperationId);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: REQUEST_TYPE   = " + RequestType);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: REQUEST_MODE   = " + RequestMode);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: STRING_PARAM1  = " + StringParam1);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: STRING_PARAM2  = " + StringParam2);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: STRING_PARAM3  = " + StringParam3);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: STRING_PARAM4  = " + StringParam4);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: STRING_PARAM5  = " + StringParam5);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: INTEGER_PARAM1 = " + IntegerParam1);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: INTEGER_PARAM2 = " + IntegerParam2);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: INTEGER_PARAM3 = " + IntegerParam3);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: LONG_PARAM1    = " + LongParam1);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: LONG_PARAM2    = " + LongParam2);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: STATUS         = " + Status);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: RESPONSE_VALUE = " + ResponseValue);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: ERROR_TYPE     = " + ErrorType);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: RETRY_POLICY   = " + RetryPolicy);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: RETRIED        = " + Retried);
			Log.d(CoreConfig.TAG_APP, TAG + "DUMP: CREATED        = " + Created);
			Log.d(CoreConfig.TAG_APP, TAG + "=====================================================");
		}
	}

	/**
	 * Gets the string parameters.
	 *
	 * @return the string parameters
	 */
	public String[] getStringParameters() {
		return new String[] { StringParam1, StringParam2, StringParam3, StringParam4, StringParam5 };
	}

	/**
	 * Gets the integer parameters.
	 *
	 * @return the integer parameters
	 */
	public int[] getIntParameters() {
		return new int[] { IntegerParam1, IntegerParam2, IntegerParam3 };
	}

	/**
	 * Gets the long parameters.
	 *
	 * @return the long parameters
	 */
	public long[] getLongParameters() {
		return new long[] { LongParam1, LongParam2 };
	}

	/**
	 * Gets the bundleparameter.
	 *
	 * @return the bundleparameter
	 */
	public Bundle getBundleparameter() {
		// Returns null when no bundle was stored.
		Bundle bundle = null;
		if (BundleParam != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(BundleParam, 0, BundleParam.length);
			// The position is rewound after unmarshall, which leaves it at the end of the data;
			// without this readBundle would read nothing.
			parcel.setDataPosition(0);
			// Uses the Bundle class loader, so values of custom Parcelable types may need a
			// different loader to read back.
			bundle = parcel.readBundle(Bundle.class.getClassLoader());
			parcel.recycle();
		}
		return bundle;
	}
}
