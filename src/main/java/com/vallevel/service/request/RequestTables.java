package com.vallevel.service.request;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Describes the tables used by the request service to store its data in database.
 */
public class RequestTables {

	/**
	 * The request table.
	 */
	public static class RequestData implements BaseColumns {

		/**
		 * The Constant TABLE_NAME.
		 */
		public static final String TABLE_NAME = "request_data";

		/**
		 * The Constant DATABASE_TABLE.
		 */
		public static final String DATABASE_TABLE = "request";

		/**
		 * The content uri.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + RequestProvider.getProviderAuthorities() + "/request/" + TABLE_NAME);

		/** The Constant DATABASE_CREATE. */
		// Database creation SQL statement
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + RequestData.OPERATION_ID + " INTEGER, " + RequestData.REQUEST_TYPE + " INTEGER, " + RequestData.REQUEST_MODE + " INTEGER, " + RequestData.STRING_PARAM1 + " TEXT, " + RequestData.STRING_PARAM2 + " TEXT, " + RequestData.STRING_PARAM3 + " TEXT, " + RequestData.STRING_PARAM4 + " TEXT, " + RequestData.STRING_PARAM5 + " TEXT, " + RequestData.INTEGER_PARAM1 + " INTEGER, " + RequestData.INTEGER_PARAM2 + " INTEGER, " + RequestData.INTEGER_PARAM3 + " INTEGER, " + RequestData.LONG_PARAM1 + " INTEGER, " + RequestData.LONG_PARAM2
				+ " INTEGER, " + RequestData.BUNDLE_PARAM + " BLOB, " + RequestData.STATUS + " INTEGER, " + RequestData.RESPONSE_VALUE + " TEXT, " + RequestData.ERROR_TYPE + " INTEGER, " + RequestData.CREATED + " INTEGER, " + RequestData.UPLOADED_SIZE + " INTEGER, " + RequestData.REQUEST_FACTORY + " TEXT, " + RequestData.RETRY_POLICY + " INTEGER, " + RequestData.RETRIED + " INTEGER" + ");";

		/**
		 * The Constant DEFAULT_SORT_ORDER.
		 */
		public static final String DEFAULT_SORT_ORDER = null;

		/**
		 * The Constant REQUEST_FACTORY, contains factory class used to generate request.
		 */
		public static final String REQUEST_FACTORY = "_request_factory";

		/**
		 * The Constant OPERATION_ID, the operation id of the request.
		 */
		public static final String OPERATION_ID = "_operation_id";

		/**
		 * The Constant REQUEST_TYPE, type of request.
		 */
		public static final String REQUEST_TYPE = "_request_type";

		/**
		 * The Constant REQUEST_MODE, bit flags of the request mode (0x10: suspendable).
		 */
		public static final String REQUEST_MODE = "_request_mode";

		/**
		 * The Constant STRING_PARAM1, string parameter 1.
		 */
		public static final String STRING_PARAM1 = "_string_param1";

		/**
		 * The Constant STRING_PARAM2, string parameter 2.
		 */
		public static final String STRING_PARAM2 = "_string_param2";

		/**
		 * The Constant STRING_PARAM3, string parameter 3.
		 */
		public static final String STRING_PARAM3 = "_string_param3";

		/**
		 * The Constant STRING_PARAM4, string parameter 4.
		 */
		public static final String STRING_PARAM4 = "_string_param4";

		/**
		 * The Constant STRING_PARAM5, string parameter 5.
		 */
		public static final String STRING_PARAM5 = "_string_param5";

		/**
		 * The Constant INTEGER_PARAM1, integer parameter 1.
		 */
		public static final String INTEGER_PARAM1 = "_integer_param1";

		/**
		 * The Constant INTEGER_PARAM2, integer parameter 2.
		 */
		public static final String INTEGER_PARAM2 = "_integer_param2";

		/**
		 * The Constant INTEGER_PARAM3, integer parameter 3.
		 */
		public static final String INTEGER_PARAM3 = "_integer_param3";

		/**
		 * The Constant LONG_PARAM1, long parameter 1.
		 */
		public static final String LONG_PARAM1 = "_long_param1";

		/**
		 * The Constant LONG_PARAM2, long parameter 2.
		 */
		public static final String LONG_PARAM2 = "_long_param2";

		/**
		 * The Constant UPLOADED_SIZE, uploaded size when request is suspendable
		 */
		public static final String UPLOADED_SIZE = "_uploaded_size";

		/**
		 * The Constant TRANSFER_SIZE, total transfer size
		 */
		public static final String TRANSFER_SIZE = "_transfer_size";

		/**
		 * The Constant BUNDLE_PARAM.
		 */
		public static final String BUNDLE_PARAM = "_bundle_param";

		/**
		 * The Constant REQUEST_DATA.
		 */
		public static final String REQUEST_DATA = "_request_data";

		/**
		 * The Constant STATUS.
		 */
		public static final String STATUS = "_status";

		/**
		 * The Constant RESPONSE_VALUE.
		 */
		public static final String RESPONSE_VALUE = "_response_value";

		/**
		 * The Constant ERROR_TYPE.
		 */
		public static final String ERROR_TYPE = "_error_type";

		/**
		 * The Constant RETRY_POLICY.
		 */
		public static final String RETRY_POLICY = "_retry_policy";

		/**
		 * The Constant RETRIED.
		 */
		public static final String RETRIED = "_retried";

		/**
		 * The Constant CREATED.
		 */
		public static final String CREATED = "_created";

		/**
		 * Projection of all request columns.
		 */
		public static final String[] PROJECTION = { DATABASE_TABLE + "." + _ID, DATABASE_TABLE + "." + OPERATION_ID, DATABASE_TABLE + "." + REQUEST_TYPE, DATABASE_TABLE + "." + REQUEST_MODE, DATABASE_TABLE + "." + STRING_PARAM1, DATABASE_TABLE + "." + STRING_PARAM2, DATABASE_TABLE + "." + STRING_PARAM3, DATABASE_TABLE + "." + STRING_PARAM4, DATABASE_TABLE + "." + STRING_PARAM5, DATABASE_TABLE + "." + INTEGER_PARAM1, DATABASE_TABLE + "." + INTEGER_PARAM2, DATABASE_TABLE + "." + INTEGER_PARAM3, DATABASE_TABLE + "." + LONG_PARAM1, DATABASE_TABLE + "." + LONG_PARAM2, DATABASE_TABLE + "." + BUNDLE_PARAM,
				DATABASE_TABLE + "." + STATUS, DATABASE_TABLE + "." + RESPONSE_VALUE, DATABASE_TABLE + "." + ERROR_TYPE, DATABASE_TABLE + "." + RETRY_POLICY, DATABASE_TABLE + "." + RETRIED, DATABASE_TABLE + "." + CREATED, DATABASE_TABLE + "." + UPLOADED_SIZE, DATABASE_TABLE + "." + REQUEST_FACTORY };

		/**
		 * Column index for _ID.
		 */
		public static final int ID_COLUMN_INDEX = 0;

		/**
		 * Column index for OPERATION_ID.
		 */
		public static final int OPERATION_ID_COLUMN_INDEX = 1;

		/**
		 * Column index for REQUEST_TYPE.
		 */
		public static final int REQUEST_TYPE_COLUMN_INDEX = 2;

		/**
		 * Column index for REQUEST_MODE.
		 */
		public static final int REQUEST_MODE_COLUMN_INDEX = 3;

		/**
		 * Column index for STRING_PARAM1.
		 */
		public static final int STRING_PARAM1_COLUMN_INDEX = 4;

		/**
		 * Column index for STRING_PARAM2.
		 */
		public static final int STRING_PARAM2_COLUMN_INDEX = 5;

		/**
		 * Column index for STRING_PARAM3.
		 */
		public static final int STRING_PARAM3_COLUMN_INDEX = 6;

		/**
		 * Column index for STRING_PARAM4.
		 */
		public static final int STRING_PARAM4_COLUMN_INDEX = 7;

		/**
		 * Column index for STRING_PARAM5.
		 */
		public static final int STRING_PARAM5_COLUMN_INDEX = 8;

		/**
		 * Column index for INTEGER_PARAM1.
		 */
		public static final int INTEGER_PARAM1_COLUMN_INDEX = 9;

		/**
		 * Column index for INTEGER_PARAM2.
		 */
		public static final int INTEGER_PARAM2_COLUMN_INDEX = 10;

		/**
		 * Column index for INTEGER_PARAM3.
		 */
		public static final int INTEGER_PARAM3_COLUMN_INDEX = 11;

		/**
		 * Column index for LONG_PARAM1.
		 */
		public static final int LONG_PARAM1_COLUMN_INDEX = 12;

		/**
		 * Column index for LONG_PARAM2.
		 */
		public static final int LONG_PARAM2_COLUMN_INDEX = 13;

		/**
		 * Column index for BUNDLE_PARAM.
		 */
		public static final int BUNDLE_PARAM_COLUMN_INDEX = 14;

		/**
		 * Column index for STATUS.
		 */
		public static final int STATUS_COLUMN_INDEX = 15;

		/**
		 * Column index for RESPONSE_VALUE.
		 */
		public static final int RESPONSE_VALUE_COLUMN_INDEX = 16;

		/**
		 * Column index for ERROR_TYPE.
		 */
		public static final int ERROR_TYPE_COLUMN_INDEX = 17;

		/**
		 * Column index for RETRY_POLICY.
		 */
		public static final int RETRY_POLICY_COLUMN_INDEX = 18;

		/**
		 * Column index for RETRIED.
		 */
		public static final int RETRIED_COLUMN_INDEX = 19;

		/**
		 * Column index for CREATED.
		 */
		public static final int CREATED_COLUMN_INDEX = 20;

		/**
		 * Column index for UPLOADED_SIZE.
		 */
		public static final int UPLOADED_SIZE_COLUMN_INDEX = 21;

		/**
		 * Column index for REQUEST_FACTORY.
		 */
		public static final int REQUEST_FACTORY_COLUMN_INDEX = 22;

	}

	/**
	 * Describes the file cache table; its column constants are separate from RequestData, so the
	 * shared "_status" name has a different value set here (STATUS_NOT_EXIST, STATUS_PENDING,
	 * STATUS_DOWNLOADED).
	 */
	public static final class FileCache implements BaseColumns {

		/**
		 * The Constant DATABASE_TABLE.
		 */
		public static final String DATABASE_TABLE = "filecache";

		/**
		 * The content uri.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + RequestProvider.getProviderAuthorities() + "/request/" + DATABASE_TABLE);

		/** The Constant DATABASE_CREATE. */
		// Database creation SQL statement
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY, " + FileCache.URL + " TEXT, " + FileCache.GUID + " TEXT, " + FileCache.STATUS + " INTEGER, " + FileCache.TYPE + " INTEGER default '-1', " + FileCache.TYPE_SIZE + " INTEGER, " + FileCache.DATA + " TEXT, " + FileCache.LAST_ACCESS_DATE + " INTEGER" + ");";

		/**
		 * The Constant DEFAULT_SORT_ORDER.
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * The Constant DATA.
		 */
		public static final String DATA = "_data";

		/**
		 * The Constant URL.
		 */
		public static final String URL = "_url";

		/**
		 * The Constant GUID, which is the GUID.
		 */
		public static final String GUID = "_guid";

		/**
		 * The Constant STATUS.
		 */
		public static final String STATUS = "_status";

		/**
		 * The Constant TYPE: -1: not applicable, 0: thumbnail, 1: preview
		 */
		public static final String TYPE = "_type";

		/**
		 * The Constant TYPE_SIZE.
		 */
		public static final String TYPE_SIZE = "_typeSize";

		/**
		 * The Constant LAST_ACCESS_DATE.
		 */
		public static final String LAST_ACCESS_DATE = "_last_access_date";

		/**
		 * File cache status: not existing.
		 */
		public static final int STATUS_NOT_EXIST = 0;

		/**
		 * File cache status: pending.
		 */
		public static final int STATUS_PENDING = 1;

		/**
		 * File cache status: downloaded.
		 */
		public static final int STATUS_DOWNLOADED = 2;

		/**
		 * File cache data type not applicable.
		 */
		public static final int TYPE_NOT_APPLICABLE = -1;

		/**
		 * File cache data type thumbnail.
		 */
		public static final int TYPE_THUMBNAIL = 0;

		/**
		 * File cache data type preview.
		 */
		public static final int TYPE_PREVIEW = 1;

	}
}
