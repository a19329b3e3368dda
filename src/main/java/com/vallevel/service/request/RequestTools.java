package com.vallevel.service.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestTables.RequestData;

/**
 * Helper methods to access the request tables.
 */
public class RequestTools {

	/** The Constant TAG. */
	private static final String TAG = "RequestTools - ";

	/**
	 * Indicates if local debug is enabled.
	 */
	private static final boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;

	/**
	 * Deletes a request from database.
	 *
	 * @param aContext
	 *            the a context
	 * @param operationId
	 *            the operation id
	 * @param notify
	 *            whether the deletion is notified
	 * @return the number of requests deleted
	 */
	public static int deleteRequest(Context aContext, int operationId, boolean notify) {
		// Logs before the null check, so the operation id is traced even when the context is
		// missing.
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "deleteRequest() operation Id = " + operationId);

		// A null context returns 0 rather than throwing, so callers cannot tell it apart from
		// "nothing matched".
		if (aContext == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "deleteRequest() Context null");
			return 0;
		}

		int nNumberUpdated = 0;
		// Ids of zero or below are treated as "no request" and never reach the provider, so this
		// never deletes the whole table by accident.
		if (operationId > 0) {
			// The id is appended as a path segment, so the row is selected by the provider's URI
			// matching, not by a where clause here.
			Uri uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
			// The notify flag is carried on the URI itself, which lets callers delete silently
			// without listeners being woken.
			nNumberUpdated = aContext.getContentResolver().delete(RequestProvider.appendNotification(uri, notify), null, null);
		}
		return nNumberUpdated;
	}

	/**
	 * Deletes all requests from the database table REQUEST_DATA.
	 *
	 * @return the number of requests deleted.
	 */
	public static int deleteAllRequests(Context aContext) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "deleteAllRequests()");

		// Passes the bare table URI with no selection, which deletes every row of the request
		// table.
		int numberdeleted = deleteRequest(aContext, RequestData.CONTENT_URI);

		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "deleteAllRequests() # of deleted requests = " + numberdeleted);

		return numberdeleted;
	}

	/**
	 * Suspends a pending suspendable request in the database table REQUEST_DATA.
	 *
	 * @return the number of requests suspended.
	 */
	public static int suspendRequest(Context aContext, int operationId, long uploadedSize) {
		// Unlike the other helpers there is no null check on the context here; a null context
		// throws from getContentResolver().
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "suspendRequest() operation Id = " + operationId);

		Uri uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
		// Initial capacity 2 matches the status and the optional uploaded size.
		ContentValues values = new ContentValues(2);
		// mark the request as suspended
		values.put(RequestData.STATUS, 3);
		// A zero size is left out so that an earlier stored progress value is kept rather than
		// reset.
		if (uploadedSize != 0) {
			values.put(RequestData.UPLOADED_SIZE, uploadedSize);
		}

		// Only rows in status 1 or 2 whose mode has bit 0x10 set are changed, so a request that is
		// not suspendable, or already finished or suspended, is left alone and the count is 0.
		// Example: mode 0x13 passes (0x13 & 16 = 16), mode 0x03 does not.
		String where = "(" + RequestData.STATUS + "=" + String.valueOf(1) + " OR " + RequestData.STATUS + "=" + String.valueOf(2) + ") AND (" + RequestData.REQUEST_MODE + " & "
				+ String.valueOf(16) + "=" + String.valueOf(16) + ")";
		int numberUpdated = aContext.getContentResolver().update(uri, values, where, null);

		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "suspendRequest() operation Id = " + operationId + " numberUpdated = " + numberUpdated);

		return numberUpdated;
	}

	/**
	 * Updates a request status inside database.
	 *
	 * @param aContext
	 *            the a context
	 * @param operationId
	 *            the operation id
	 * @param newStatus
	 *            the new status
	 * @return true, if successful
	 */
	public static boolean updateRequestStatus(Context aContext, int operationId, int newStatus) {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "updateRequest() operation Id = " + operationId + " new status = " + newStatus);

		if (aContext == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "updateRequestStatus() Context null");
			return false;
		}
		int nNumberUpdated = 0;

		// The target row comes from the URI path, so no where clause is passed and any status
		// value is written unchecked.
		Uri uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
		ContentValues values = new ContentValues(2);
		values.put(RequestData.STATUS, newStatus);

		nNumberUpdated = aContext.getContentResolver().update(uri, values, null, null);
		// True when at least one row changed; an unknown id gives false.
		return (nNumberUpdated > 0);
	}

	/**
	 * Gets the status field of the request from database.
	 *
	 * @param aContext
	 *            the a context
	 * @param operationId
	 *            the operation id
	 * @return the request status, -1 if not found
	 */
	public static int getRequestStatus(Context aContext, int operationId) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getRequestStatus() operation Id = " + operationId);

		if (aContext == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "getRequestStatus() Context null");
			return -1;
		}

		// Stays -1 when the cursor is null or empty, which is how "not found" is reported.
		int currentStatus = -1;
		String selection = RequestData.OPERATION_ID + "=?";
		final String[] selargs = { String.valueOf(operationId) };

		// The column is qualified with the table name so the query still resolves if the provider
		// joins other tables.
		Cursor aCursor = aContext.getContentResolver().query(RequestData.CONTENT_URI, new String[] { RequestData.DATABASE_TABLE + "." + RequestData.STATUS }, selection, selargs, null);
		if (aCursor != null) {
			// Only the first matching row is read; should several rows share an operation id, the
			// rest are ignored.
			if (aCursor.moveToFirst()) {
				currentStatus = aCursor.getInt(0);
			}
			// Closed here on both paths, so the caller never owns this cursor.
			aCursor.close();
		}
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getRequestStatus() ret " + currentStatus);
		return currentStatus;
	}

	/**
	 * Gets the request for the operationId specified as parameter.
	 *
	 * @param aContext
	 *            the ContentProvider context
	 * @param operationId
	 *            the operation id
	 * @param projection
	 *            to apply on the content provider
	 * @return the Cursor to access the query result
	 */
	public static Cursor getRequest(Context aContext, int operationId, String[] projection) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getRequest() operation Id = " + operationId);

		if (aContext == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "getRequest() Context null");
			return null;
		}

		// The caller owns the returned cursor and must close it; it may be null if the context is
		// null or the provider returns none.
		return aContext.getContentResolver().query(RequestData.CONTENT_URI, projection, RequestData.OPERATION_ID + "=?", new String[] { String.valueOf(operationId) }, RequestData.DEFAULT_SORT_ORDER);
	}

	/**
	 * Gets the request for the operationId specified as parameter.
	 *
	 * @param aContext
	 *            the a context
	 * @param operationId
	 *            the operation id
	 * @return the Cursor to access the query result, which has RequestData.PROJECTION applied
	 */
	public static Cursor getRequest(Context aContext, int operationId) {
		// Repeats the null check of the three-argument overload, so a null context returns null
		// from either entry point.
		if (aContext == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "getRequest() Context null");
			return null;
		}

		return getRequest(aContext, operationId, RequestData.PROJECTION);
	}

	/**
	 * Debug hook, does nothing.
	 *
	 * @param context
	 *            the context
	 */
	public static void testRequests(Context context) {
	}

	/**
	 * Deletes a request based on URI.
	 *
	 * @param context
	 *            the context
	 * @param uri
	 *            the uri
	 * @return the int
	 */
	public static int deleteRequest(Context context, Uri uri) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "deleteRequest() uri = " + uri);

		if (context == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "deleteRequest() Context null");
			return 0;
		}

		int nNumberUpdated = 0;

		// A null URI is a no-op returning 0 rather than an error.
		if (uri != null) {
			nNumberUpdated = context.getContentResolver().delete(uri, null, null);
		}
		return nNumberUpdated;
	}

	/**
	 * Deletes the file cache data.
	 *
	 * @return the number of items deleted
	 */
	public static int deleteFileCache(Context aContext) {
		// No null check on the context; a null context throws here.
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "deleteFileCache()");
		// No selection, so every file cache row is removed.
		int numberDeleted = aContext.getContentResolver().delete(RequestTables.FileCache.CONTENT_URI, null, null);

		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "deleteFileCache() # of deleted items = " + numberDeleted);

		return numberDeleted;
	}

	/**
	 * Inserts a new request within the request table, returns the associated Uri.
	 *
	 * @param context
	 *            the context
	 * @param requestFactory
	 *            the request factory
	 * @param operationId
	 *            the operation id
	 * @param requestType
	 *            the request type
	 * @param requestMode
	 *            the request mode
	 * @param retryPolicy
	 *            the retry policy
	 * @param stringParam1
	 *            the string param1
	 * @param stringParam2
	 *            the string param2
	 * @param stringParam3
	 *            the string param3
	 * @param stringParam4
	 *            the string param4
	 * @param stringParam5
	 *            the string param5
	 * @param integerParam1
	 *            the integer param1
	 * @param integerParam2
	 *            the integer param2
	 * @param integerParam3
	 *            the integer param3
	 * @param longParam1
	 *            the long param1
	 * @param longParam2
	 *            the long param2
	 * @param bundle
	 *            the bundle
	 * @return the uri
	 */
	public static Uri newRequest(Context context, String requestFactory, int operationId, int requestType, int requestMode, int retryPolicy, String stringParam1, String stringParam2, String stringParam3, String stringParam4, String stringParam5, int integerParam1, int integerParam2, int integerParam3, long longParam1, long longParam2, Bundle bundle) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "newRequest()");
		}
		if (context == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "newRequest() Context null");
			return null;
		}
		Uri ret = null;
		// Capacity is a sizing hint only; more than 16 values are put and the map grows as needed.
		ContentValues values = new ContentValues(16);
		values.put(RequestData.REQUEST_FACTORY, requestFactory);
		values.put(RequestData.OPERATION_ID, operationId);
		values.put(RequestData.REQUEST_TYPE, requestType);
		values.put(RequestData.REQUEST_MODE, requestMode);
		values.put(RequestData.RETRY_POLICY, retryPolicy);
		values.put(RequestData.STRING_PARAM1, stringParam1);
		values.put(RequestData.STRING_PARAM2, stringParam2);
		values.put(RequestData.STRING_PARAM3, stringParam3);
		values.put(RequestData.STRING_PARAM4, stringParam4);
		values.put(RequestData.STRING_PARAM5, stringParam5);
		values.put(RequestData.INTEGER_PARAM1, integerParam1);
		values.put(RequestData.INTEGER_PARAM2, integerParam2);
		values.put(RequestData.INTEGER_PARAM3, integerParam3);
		values.put(RequestData.LONG_PARAM1, longParam1);
		values.put(RequestData.LONG_PARAM2, longParam2);
		// Without a bundle the blob column is simply not written, leaving it null on insert.
		if (bundle != null) {
			putBundle(bundle, values);
		}
		// Every new request starts in status 1, the same value suspendRequest treats as eligible
		// for suspension.
		values.put(RequestData.STATUS, 1);

		// Returns the provider's URI for the new row, or null when the context was null or the
		// insert failed.
		ret = context.getContentResolver().insert(RequestData.CONTENT_URI, values);
		return ret;
	}

	/**
	 * Updates a request.
	 *
	 * @param context
	 *            the context
	 * @param requestFactory
	 *            the request factory
	 * @param operationId
	 *            the operation id
	 * @param requestType
	 *            the request type
	 * @param requestMode
	 *            the request mode
	 * @param retryPolicy
	 *            the retry policy
	 * @param stringParam1
	 *            the string param1
	 * @param stringParam2
	 *            the string param2
	 * @param stringParam3
	 *            the string param3
	 * @param stringParam4
	 *            the string param4
	 * @param stringParam5
	 *            the string param5
	 * @param integerParam1
	 *            the integer param1
	 * @param integerParam2
	 *            the integer param2
	 * @param integerParam3
	 *            the integer param3
	 * @param longParam1
	 *            the long param1
	 * @param longParam2
	 *            the long param2
	 * @param bundle
	 *            the bundle
	 * @return the int
	 */
	public static int updateRequest(Context context, String requestFactory, int operationId, int requestType, int requestMode, int retryPolicy, String stringParam1, String stringParam2, String stringParam3, String stringParam4, String stringParam5, int integerParam1, int integerParam2, int integerParam3, long longParam1, long longParam2, Bundle bundle) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "updateRequest()");
		}
		if (context == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "updateRequest() Context null");
			return 0;
		}
		ContentValues values = new ContentValues(16);
		values.put(RequestData.REQUEST_FACTORY, requestFactory);
		values.put(RequestData.OPERATION_ID, operationId);
		values.put(RequestData.REQUEST_TYPE, requestType);
		values.put(RequestData.REQUEST_MODE, requestMode);
		values.put(RequestData.RETRY_POLICY, retryPolicy);
		values.put(RequestData.STRING_PARAM1, stringParam1);
		values.put(RequestData.STRING_PARAM2, stringParam2);
		values.put(RequestData.STRING_PARAM3, stringParam3);
		values.put(RequestData.STRING_PARAM4, stringParam4);
		values.put(RequestData.STRING_PARAM5, stringParam5);
		values.put(RequestData.INTEGER_PARAM1, integerParam1);
		values.put(RequestData.INTEGER_PARAM2, integerParam2);
		values.put(RequestData.INTEGER_PARAM3, integerParam3);
		values.put(RequestData.LONG_PARAM1, longParam1);
		values.put(RequestData.LONG_PARAM2, longParam2);
		// A null bundle leaves the stored blob untouched rather than clearing it.
		if (bundle != null) {
			putBundle(bundle, values);
		}
		// Updating always resets the status to 1, so a finished, failed or suspended request
		// becomes eligible to run again.
		values.put(RequestData.STATUS, 1);

		// The row is chosen by the path segment; this value is also rewritten into the
		// OPERATION_ID column above.
		Uri uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
		int updated = context.getContentResolver().update(uri, values, null, null);
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "updateRequest(): updated " + updated + " row(s).");
		return updated;
	}

	/**
	 * Sets response status, value, error type and retry count.
	 *
	 * @param context
	 *            the context
	 * @param operationId
	 *            the operation id
	 * @param status
	 *            the status
	 * @param responseValue
	 *            the response value
	 * @param errorType
	 *            the error type
	 * @param retried
	 *            the retry count
	 * @return true, if successful
	 */
	public static boolean setRequestResponse(Context context, int operationId, int status, String responseValue, int errorType, int retried) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "setRequestResponse() operation Id = " + operationId);

		if (context == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "setRequestResponse() Context null");
			return false;
		}
		int numberUpdated = 0;

		Uri uri = Uri.withAppendedPath(RequestTables.RequestData.CONTENT_URI, String.valueOf(operationId));
		// Capacity 5 is a hint; four values are put.
		ContentValues values = new ContentValues(5);
		values.put(RequestData.STATUS, status);
		values.put(RequestData.RESPONSE_VALUE, responseValue);
		values.put(RequestData.ERROR_TYPE, errorType);
		values.put(RequestData.RETRIED, retried);

		numberUpdated = context.getContentResolver().update(uri, values, null, null);

		// False both for a null context and for an unknown id.
		return (numberUpdated != 0);
	}

	/**
	 * Clear history.
	 *
	 * @param context
	 *            the Application context
	 * @param notify
	 *            whether the deletion is notified
	 * @return the number of history items deleted
	 */
	public static int clearHistory(Context context, boolean notify) {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "clearHistory()");

		if (context == null) {
			Log.w(CoreConfig.TAG_APP, TAG + "clearHistory(): context null");
			return 0;
		}

		// Only rows in status 0 count as history and are deleted; pending and suspended rows stay.
		String where = RequestData.STATUS + "=" + 0;
		int numberDeleted = context.getContentResolver().delete(RequestProvider.appendNotification(RequestData.CONTENT_URI, notify), where, null);

		return numberDeleted;
	}

	/**
	 * Put a bundle inside a ContentValues.
	 *
	 * @param bundle
	 *            the bundle
	 * @param values
	 *            the values
	 */
	private static void putBundle(Bundle bundle, ContentValues values) {
		// The bundle is flattened through a Parcel so it can be stored in the BLOB column;
		// getBundleparameter reverses this.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(bundle);
		values.put(RequestData.BUNDLE_PARAM, parcel.marshall());
		// The parcel is recycled after marshall() has copied its bytes into the values.
		parcel.recycle();
	}
}
