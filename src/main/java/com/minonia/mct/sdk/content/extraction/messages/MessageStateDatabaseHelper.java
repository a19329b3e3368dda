package com.minonia.mct.sdk.content.extraction.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minonia.util.Log;

/**
 * Creates the database needed for performing the mapping between client and server message IDs.
 */
public class MessageStateDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * tag for logging purposes
	 */
	static final String TAG = "MessageStateDatabaseHelper";

	/**
	 * database version
	 */
	private static final int MESSAGE_STATE_DATABASE_VERSION = 1;

	/**
	 * name of the message state table
	 */
	static final String MESSAGE_STATE_TABLE_NAME = "message_state";

	/**
	 * row ID
	 */
	private static final String _ID = "_id";

	/**
	 * client ID column
	 */
	static final String CLIENT_ID = "client_id";
	/**
	 * server ID column
	 */
	static final String SERVER_ID = "server_id";

	/**
	 * instance variables
	 */
	private final String mName;
	private final Log mLog;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param log
	 * @param name
	 */
	public MessageStateDatabaseHelper(final Context context, final Log log,
			final String name) {
		// Passing null as the cursor factory makes SQLite use its default cursors; the version
		// constant drives onCreate on first open and onUpgrade when it is raised.
		super(context, name, null, MESSAGE_STATE_DATABASE_VERSION);
		mName = name;
		mLog = log;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		final StringBuilder tableBuilder = new StringBuilder();
		tableBuilder.append("CREATE TABLE ").append(MESSAGE_STATE_TABLE_NAME)
				.append(" (");
		tableBuilder.append(_ID).append(" INTEGER PRIMARY KEY,");
		tableBuilder.append(CLIENT_ID).append(" TEXT,");
		tableBuilder.append(SERVER_ID).append(" TEXT");
		tableBuilder.append(");");
		mLog.d(TAG, tableBuilder.toString());
		// The statement is built once and logged before execution, so the logged text is exactly
		// what was run.
		db.execSQL(tableBuilder.toString());
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Upgrading drops the table and recreates it, so every stored client-to-server ID mapping
		// is lost whenever the version number rises.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_STATE_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * @return the database name
	 */
	public String getName() {
		// Returns the name passed to the constructor, which may be null for an in-memory database.
		return mName;
	}
}
