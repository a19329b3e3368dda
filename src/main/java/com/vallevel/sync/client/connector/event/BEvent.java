/*
 * Wraps one Android calendar event as a PIM Event whose field values are read and written by
 * numeric field id. A cursor row or a provider query fills the fields through loadFields, and the
 * getters, setters and countValues serve them to the sync engine. commit then writes the event
 * back, either as direct ContentResolver calls or as operations queued on the list's batch
 * collector. Recurrence strings go through parseAndroidRRule and formatAndroidRRule, which map
 * RRULE text to and from a RepeatRule. Reminders and attendees live in their own tables, and
 * writeAlarmToDb and writeAttendeeToDb keep those tables in step with this object.
 */
package com.vallevel.sync.client.connector.event;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BEvent implements Event {

	private static final String TAG = "SYNC - BEvent - ";
	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

	private Context mContext;
	private long mEventId;
	private String mSummary;
	private String mNote;
	private String mLocation;
	/**
	 * Start and end are milliseconds since the epoch, as the calendar provider stores them; 0
	 * means unset, and countValues and getContentvalues test for that.
	 */
	private long mStart;
	private long mEnd;
	private boolean mAllDay;
	/**
	 * Duration in the RFC 5545 form that convertDuration reads and determineDuration builds, for
	 * example "P3600S" or "P2D".
	 */
	private String mDuration;
	/**
	 * Always kept in the normalized form that formatAndroidRRule produces when it comes from the
	 * database, so RRULE keys this class does not handle are dropped on load.
	 */
	private String mRepeatRule;
	private String mUid;
	private String mSequence;
	private String mDtstamp;
	private String mRevision;
	private String mStatus;
	private String mIsInvitation;
	private String mIsInvitationSent;
	private Uri mEventUri;
	private boolean _bHasAlarm;
	private boolean _bHasAttendee;
	/**
	 * Alarm offset in minutes before the event; ALARM_NOT_SET means the event has no alarm, and
	 * countValues(100) then reports 0.
	 */
	private int _alarmMinutes;
	/**
	 * Owning list, used for the calendar id, the batch collector, supported fields and the
	 * reminder and attendee lookups; it must not be null once any of those paths run.
	 */
	private BEventList _pimList;
	// attendee list
	private List<BEventList.TAttendee> _listOfAttendees;
	
	/**
	 * RRULE keys are searched with indexOf, so each includes its '=' to keep "BYMONTH=" from
	 * matching inside "BYMONTHDAY=".
	 */
	private static final String KEY_FREQ = "FREQ=";
	private static final String KEY_UNTIL = "UNTIL=";
	private static final String KEY_COUNT = "COUNT=";
	private static final String KEY_INTERVAL = "INTERVAL=";
	private static final String KEY_BYDAY = "BYDAY=";
	private static final String KEY_BYMONTHDAY = "BYMONTHDAY=";
	private static final String KEY_BYMONTH = "BYMONTH=";

	private static final String FREQ_DAILY = "DAILY";
	private static final String FREQ_WEEKLY = "WEEKLY";
	private static final String FREQ_MONTHLY = "MONTHLY";
	private static final String FREQ_YEARLY = "YEARLY";
	
	/**
	 * Each index here lines up with the flag at the same index in DAYS_OF_WEEK, so dayFromString
	 * and appendDayInWeek can map in either direction through a shared index.
	 */
	private static final String[] DAYS_OF_WEEK_AS_STRING = { "MO", "TU", "WE",
			"TH", "FR", "SA", "SU" };
	// RepeatRule day flags, in the order of DAYS_OF_WEEK_AS_STRING
	private static final int[] DAYS_OF_WEEK = { 32768, 16384, 8192, 4096,
			2048, 1024, 65536 };
	// RepeatRule month flags, index 1 is January
	private static final int[] MONTHS_IN_YEAR = { 0, 131072, 262144, 524288,
			1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864,
			134217728, 268435456 };

	// system default alarm
	private static final int ALARM_DEFAULT = -1;
	/**
	 * Marker for "no alarm" that is never written to the reminders table; it stays distinct from
	 * ALARM_DEFAULT, which is a value the reminders table itself can hold.
	 */
	private static final int ALARM_NOT_SET = -2;
	// in minutes
	private static final int ALARM_DEFAULT_VALUE = 10;

	// //////////////////////////////////////////////////////////////////////////
	// construction
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a new event
	 */
	public BEvent(Context acontext, long a_eventId, BEventList a_pimList) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "BEvent with id " + a_eventId);
		}
		// An id of -1 leaves mEventUri null, and load(Cursor, ...) treats that as the sign that
		// the event has not been loaded yet.
		mContext = acontext;
		mEventId = a_eventId;
		_pimList = a_pimList;
		// no alarm and no attendee
		_bHasAlarm = false;
		_bHasAttendee = false;
		_alarmMinutes = ALARM_NOT_SET;

		// Any non-negative id gets its content URI right away, so load(IFields) can query the row
		// directly.
		if (mEventId >= 0) {
			mEventUri = eventUri(mEventId);
		}
	}

	public static BEvent createAndLoad(Context acontext, BEventList a_pimList,
			Cursor a_cursor, IFields a_actualFields) throws SyncException {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "createAndLoad");
		}
		BEvent elem = new BEvent(acontext, -1, a_pimList);

		// load returns false only for a null cursor, which is then turned into a SyncException for
		// the caller.
		boolean ok = elem.load(a_cursor, true, a_actualFields);
		if (!ok) {
			throw new SyncException(9, "createAndLoad failed");
		}

		return elem;
	}

	/**
	 * @param a_cursor
	 *            cursor's position should already be on first row
	 * @param a_loadAllFields
	 *            not used
	 */
	public boolean load(Cursor a_cursor, boolean a_loadAllFields,
			IFields a_actualFields) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "load");
		}
		// Nothing is loaded when the cursor is null; the caller sees false.
		if (a_cursor == null) {
			Log.w(CoreConfig.TAG_APP, TAG + "load: cursor is null.");
			return false;
		}

		// Loading happens only once: an event that already has a URI keeps its data, and the
		// method logs a warning and still returns true.
		if (mEventUri == null) {
			// Column 0 must hold the event id; the other columns are read by fixed position in
			// loadFields.
			mEventId = a_cursor.getLong(0);
			mEventUri = eventUri(mEventId);
			loadFields(a_cursor, a_actualFields);
		} else {
			Log.w(CoreConfig.TAG_APP, TAG + "load: event already loaded.");
		}

		return true;
	}

	/**
	 * Loads event fields<br>
	 * Loads every fields that have a value
	 */
	public void load(IFields a_actualFields) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "load fields");
		}
		if (mEventUri == null) {
			Log.w(CoreConfig.TAG_APP, TAG + "load: event URI is null.");
			return;
		}

		// Skips rows flagged as deleted and rows that have ORIGINAL_ID set, so only base events
		// are loaded.
		String where = "deleted<>1 AND "
				+ CalendarTools.Events.ORIGINAL_ID + " IS NULL";
		if (CoreConfig.CALLS_SQL_DEBUG) {
			SqlTools.logCall(TAG, "load query uri=" + mEventUri, StackTools.caller());
		}
		
		// The column order of CalendarTools.Events.PROJECTION must match the fixed indexes used in
		// loadFields.
		Cursor cursor = mContext.getContentResolver().query(mEventUri,
				CalendarTools.Events.PROJECTION, where, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					loadFields(cursor, a_actualFields);
				} else {
					Log.w(CoreConfig.TAG_APP, TAG
							+ "load: no event found in database for " + mEventUri);
				}
			} finally {
				cursor.close();
			}
		} else {
			Log.w(CoreConfig.TAG_APP, TAG
					+ "load: null cursor returned by query.");
		}
	}

	protected void loadFields(Cursor a_cursor, IFields a_actualFields) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "loadFields");
		}
		// Columns are read by position, so the cursor's projection must place title, location,
		// description, dtstart, dtend, allDay, duration, rrule, hasAlarm, hasAttendee and the uid
		// at exactly these indexes.
		mSummary = a_cursor.getString(1);
		mNote = a_cursor.getString(3);
		mLocation = a_cursor.getString(2);
		mStart = a_cursor.getLong(4);
		mEnd = a_cursor.getLong(5);
		mAllDay = a_cursor.getInt(6) == 1;
		mDuration = a_cursor.getString(7);
		mRepeatRule = a_cursor.getString(8);
		mUid = a_cursor.getString(15);
		_bHasAlarm = a_cursor.getInt(12) == 1;
		_bHasAttendee = a_cursor.getInt(14) == 1;

		// Passing the stored rule through parse and format normalizes it. For example,
		// "FREQ=WEEKLY;BYDAY=MO;WKST=SU" becomes "FREQ=WEEKLY;BYDAY=MO", because WKST is not
		// handled.
		if (mRepeatRule != null) {
			RepeatRule rr = parseAndroidRRule(mRepeatRule);
			String newRRule = formatAndroidRRule(rr);
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "loadFields: changing rrule"
						+ " from " + mRepeatRule + " to " + newRRule);
			}
			mRepeatRule = newRRule;
		}

		// transforms empty strings into null values
		if (mNote != null && mNote.length() == 0) {
			// Empty text becomes null so that countValues and getContentvalues treat it like a
			// missing value.
			mNote = null;
		}

		if (mLocation != null && mLocation.length() == 0) {
			mLocation = null;
		}

		// Exactly one of end and duration is derived, and only when the other is missing. For
		// example, start 0 with duration "PT1H" gives an end of 3600000. When both are present, or
		// both are absent, nothing changes.
		if (mEnd == 0 && mDuration != null) {
			
			// DTEND is missing => calculate it with DTSTART and DURATION
			long duration = convertDuration();
			mEnd = mStart + duration;
			
		} else if (mEnd != 0 && mDuration == null) {

			// DURATION is missing => calculate it with DTSTART and DTEND
			mDuration = determineDuration();
		}

		// The hasAlarm column only says whether reminders exist; the offset itself comes from the
		// first reminder row.
		if (_bHasAlarm) {
			_alarmMinutes = readAlarmFromDb();
		}

		if (_bHasAttendee) {
			// attendee field
			if (_pimList.isSupportedField(109) == true) {
				readAttendeeFromDb();
				
				// Sequence, dtstamp, invitation and status are read only when the event has
				// attendees and the list supports field 109, so in every other case they stay null
				// and countValues reports 0 for them.
				mSequence = a_cursor.getString(16);
				mDtstamp = a_cursor.getString(17);
				// Stored as the upper-cased text "TRUE" or "FALSE" of the boolean, so
				// getString(113) returns one of those two words.
				mIsInvitation = String.valueOf(a_cursor.getInt(18) == 1).toUpperCase(Locale.getDefault());
				// Treated as sent when dtstamp has more than one character.
				mIsInvitationSent = String.valueOf(
						(mDtstamp != null) && (mDtstamp.length() > 1))
						.toUpperCase(Locale.getDefault());
				
				mStatus = CalendarTools.Events.getEventStatus(a_cursor.getInt(19));				
			}
		}
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "loadFields: " + toString());
		}
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("id=").append(mEventId);
		buf.append(", summary=").append(
				mSummary == null ? "(null)" : mSummary);
		buf.append(", note=").append(mNote == null ? "(null)" : mNote);
		buf.append(", location=").append(
				mLocation == null ? "(null)" : mLocation);
		buf.append(", start=").append(mStart);
		buf.append(", end=").append(mEnd);
		buf.append(", allday=").append(mAllDay);
		buf.append(", duration=").append(
				mDuration == null ? "(null)" : mDuration);
		buf.append(", repeatrule=").append(
				mRepeatRule == null ? "(null)" : mRepeatRule);
		// Reports "(not set)" only when there is no alarm flag and the minutes still hold the
		// initial marker.
		buf.append(", alarm=").append(
				(_bHasAlarm == false && _alarmMinutes == ALARM_NOT_SET) ? "(not set)"
						: _alarmMinutes);

		return buf.toString();
	}

	/**
	 * Converts a single-unit duration to milliseconds from its last letter, S, M, H or D. For
	 * example, "PT2H" gives 3600000 * 2 = 7200000 and "P3600S" gives 1000 * 3600 = 3600000. An
	 * unknown unit returns 0.
	 */
	protected long convertDuration() {

		long ms = 0;
		try {
			if (mDuration.endsWith("S")) {
				ms = 1000L;
			} else if (mDuration.endsWith("M")) {
				ms = 60000L;
			} else if (mDuration.endsWith("H")) {
				ms = 3600000L;
			} else if (mDuration.endsWith("D")) {
				ms = 86400000L;
			} // TODO else wrong format

			// The number sits between the "P" or "PT" prefix and the unit letter. If it fails to
			// parse, the exception is logged and ms keeps the bare unit factor, because the
			// multiplication never happens.
			if (ms > 0) {
				// value between the leading "P" (or "PT") and the unit
				ms *= Integer.parseInt(mDuration.substring(
						mDuration.startsWith("PT") ? 2 : 1, mDuration
						.length() - 1));
			}
		} catch (Exception ex) {
			Log.e(CoreConfig.TAG_APP, TAG + "loadFields() - error with duration",
					ex);
		}

		return ms;
	}

	/**
	 * Returns the {@link Uri} for the given event id
	 */
	public static Uri eventUri(long eventId) {
		// Appends the id as the last path segment; create later reads the id back from a URI of
		// this same shape with getLastPathSegment.
		return Uri.withAppendedPath(CalendarTools.Events.getUri(), Long
				.toString(eventId));
	}

	/**
	 * The RepeatRule is rebuilt from the stored text on each call; null text gives a null rule.
	 */
	public RepeatRule getRepeat() {
		return parseAndroidRRule(mRepeatRule);
	}

	/**
	 * A null rule clears the recurrence, and getContentvalues then writes dtend instead of
	 * duration.
	 */
	public void setRepeat(RepeatRule rule) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "setRepeat");
		}
		if (rule == null) {
			mRepeatRule = null;
		} else {
			mRepeatRule = formatAndroidRRule(rule);
		}
	}

	/**
	 * Each add* method writes index 0 through the matching set*, because every field here holds at
	 * most one value, except attendees.
	 */
	public void addBinary(int field, int attributes, byte[] value, int offset,
			int length) {
		setBinary(field, 0, attributes, value, offset, length);
	}

	public void addBoolean(int field, int attributes, boolean value) {
		setBoolean(field, 0, attributes, value);
	}

	public void addDate(int field, int attributes, long value) {
		setDate(field, 0, attributes, value);
	}

	public void addInt(int field, int attributes, int value) {
		setInt(field, 0, attributes, value);
	}

	public void addString(int field, int attributes, String value) {
		setString(field, 0, attributes, value);
	}

	public void addStringArray(int field, int attributes, String[] values) {
		setStringArray(field, 0, attributes, values);
	}

	@Override
	public boolean equals(Object o) {
		return false;
	}

	public long getAccountId() {
		return 0;
	}

	public int getAttributes(int a_field, int a_index) {
		// flat fields (no attributes)
		return 0;
	}

	/**
	 * Only the all-day flag (1101) is a boolean; any other field returns false.
	 */
	public boolean getBoolean(int a_field, int ignored) {

		boolean value = false;
		switch (a_field) {
		case 1101: // all day
			value = mAllDay;
			break;
		default:
			break;
		}

		return value;
	}

	public byte[] getBinary(int a_field, int a_index) {
		return null;
	}

	public long getDate(int a_field, int a_index) {
		// flat fields (no attributes)
		long lValue = 0;

		// Only start (106) and end (102) are dates; any other field returns 0.
		switch (a_field) {
		case 106: // start
			lValue = mStart;
			break;
		case 102: // end
			lValue = mEnd;
			break;
		}

		return lValue;
	}

	public int getInt(int a_field, int a_index) {
		int value = 0;
		switch (a_field) {
		// The alarm is stored in minutes but exchanged in seconds. For example, 10 minutes gives
		// 600. When no alarm is set, the marker gives -120, so callers should check
		// countValues(100) first.
		case 100: // alarm
			// alarm is stored in minutes, given in seconds
			value = _alarmMinutes * 60;
			break;
		default:
			break;
		}

		return value;
	}

	public int[] getFields() {
		// The array is sized from the list's supported fields minus one and then trimmed, so the
		// result holds only the fields that have a value, in the fixed order tested below. The
		// all-day flag is never listed.
		int nb = _pimList.getSupportedFields().length - 1;
		int[] fields = new int[nb];
		int nbelt = 0;
		if (countValues(103) > 0) {
			fields[nbelt++] = 103;
		}
		
		if (countValues(104) > 0) {
			fields[nbelt++] = 104;
		}
		
		if (countValues(105) > 0) {
			fields[nbelt++] = 105;
		}

		if (countValues(106) > 0) {
			fields[nbelt++] = 106;
		}

		if (countValues(102) > 0) {
			fields[nbelt++] = 102;
		}
		
		if (countValues(107) > 0) {
			fields[nbelt++] = 107;
		}
		
		if (countValues(1100) > 0) {
			fields[nbelt++] = 1100;
		}
		
		if (countValues(100) > 0) {
			fields[nbelt++] = 100;
		}

		if (countValues(109) > 0) {
			fields[nbelt++] = 109;
		}
		
		if (countValues(108) > 0) {
			fields[nbelt++] = 108;
		}

		if (countValues(110) > 0) {
			fields[nbelt++] = 110;
		}

		if (countValues(111) > 0) {
			fields[nbelt++] = 111;
		}
		
		if (countValues(112) > 0) {
			fields[nbelt++] = 112;
		}
		
		if (countValues(113) > 0) {
			fields[nbelt++] = 113;
		}
		
		if (countValues(114) > 0) {
			fields[nbelt++] = 114;
		}

		// Copies the first nbelt entries into an array of exact length, so callers can use
		// fields.length directly.
		if (nbelt < nb) {
			// recompute fields to reach the correct size
			int[] tmp = new int[nbelt];
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = fields[i];
			}
			fields = tmp;
		}
		return fields;
	}

	public String getId() {
		return String.valueOf(mEventId);
	}

	/**
	 * Field 1003 gives the duration even though it is not in mSupportedFields; any unknown field
	 * returns null.
	 */
	public String getString(int field, int index) {
		switch (field) {
		case 104: // note
			return mNote;
		case 1100: // repeat
			return mRepeatRule;
		case 103: // location
			return mLocation;
		case 1003: // duration
			return mDuration;
		case 107: // summary
			return mSummary;
		case 108: // uid
			return mUid;
		case 110: // sequence
			return mSequence;
		case 111: // dtstamp
			return mDtstamp;
		case 112: // status
			return mStatus;
		case 113: // invitation
			return mIsInvitation;
		case 114: // invitation sent
			return mIsInvitationSent;
		default:
			break;
		}
		return null;
	}

	public String[] getStringArray(int a_field, int a_index) {

		switch (a_field) {
		case 109: // attendee
			if (_listOfAttendees == null) {
				return null;
			}
			// a_index must be below countValues(109); the six-element array puts role, name,
			// status, a fixed RSVP "YES", type and email in that order.
			BEventList.TAttendee theAttendee = _listOfAttendees.get(a_index);
			
			if (theAttendee != null) {
				return new String[] {
					theAttendee._attendeeRole,//ATTENDEE_RELATION,
					theAttendee._attendeeName, //ATTENDEE_FULLNAME,
					theAttendee._attendeeStaus, //ATTENDEE_STATUS,
					"YES", //ATTENDEE_ROLSVP,
					theAttendee._attendeeType, //ATTENDEE_TYPE,
					theAttendee._attendeeEmail //ATTENDEE_EMAIL
				};
			}
			return null;
		default:
			break;
		}

		return null;
	}

	/**
	 * Most fields count 1 when a value is present and 0 otherwise. Attendees count as the size of
	 * their list, which is the index range that getStringArray accepts.
	 */
	public int countValues(int a_field) {

		int value = 0;
		switch (a_field) {

		case 100: // alarm
			// The alarm counts as present for any minutes value other than the not-set marker,
			// including 0.
			value = _alarmMinutes == (ALARM_NOT_SET) ? 0 : 1;
			break;
		case 109: // attendee
			if (_listOfAttendees == null || _listOfAttendees.isEmpty()) {
				value = 0;
			} else {
				value = _listOfAttendees.size();
			}
			break;
		case 104: // Note
			value = (mNote == null || mNote.length() == 0) ? 0 : 1;
			break;
		case 106: // start
			value = (mStart == 0) ? 0 : 1;
			break;
		case 102: // end
			value = (mEnd == 0) ? 0 : 1;
			break;
		case 103: // location
			value = (mLocation == null || mLocation.length() == 0) ? 0 : 1;
			break;
		case 1100: // repeat
			value = (mRepeatRule == null || mRepeatRule.length() == 0) ? 0 : 1;
			break;
		case 107: // summary
			value = (mSummary == null || mSummary.length() == 0) ? 0 : 1;
			break;
		case 108: // uid
			value = (mUid == null || mUid.length() == 0) ? 0 : 1;
			break;
		case 110: // sequence
			value = (mSequence == null || mSequence.length() == 0) ? 0 : 1;
			break;
		case 111: // dtstamp
			value = (mDtstamp == null || mDtstamp.length() == 0) ? 0 : 1;
			break;
		case 105: // revision
			value = (mRevision == null || mRevision.length() == 0) ? 0 : 1;
			break;
		case 113: // invitation
			value = (mIsInvitation == null || mIsInvitation.length() == 0) ? 0 : 1;
			break;
		case 114: // invitation sent
			value = (mIsInvitationSent == null || mIsInvitationSent.length() == 0)? 0 : 1;
			break;
		case 112: // status
			value = (mStatus == null || mStatus.length() == 0) ? 0 : 1;
			break;
		default:
			break;

		}
		return value;
	}

	public int maxCategories() {
		return 0;
	}

	public boolean isModified() {
		return false;
	}

	public void removeValue(int field, int index) {
		// do nothing
	}

	public void setBinary(int field, int attribute, int index, byte[] value,
			int offset, int length) {
		// ignore
		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "setBinary do NOTHING");
		}
	}

	public void setBoolean(int field, int attribute, int index, boolean value) {
		switch (field) {
		case 1101: // all day
			mAllDay = value;
			break;
		default:
			break;
		}
	}

	public void setDate(int field, int attribute, int index, long value) {
		switch (field) {
		case 106: // start
			mStart = value;
			break;
		case 102: // end
			mEnd = value;
			break;
		}
	}

	public void setInt(int field, int attribute, int index, int value) {
		switch (field) {
		default:
			break;
		case 100: // alarm
			// Setting an alarm marks the event as having one; seconds become minutes by integer
			// division. For example, 900 gives 15, and 90 gives 1.
			_bHasAlarm = true;
			// in Android, alarm is in minutes
			_alarmMinutes = value / 60;
			break;
		}

	}

	public void setString(int field, int attribute, int index, String value) {
		switch (field) {
		case 107: // summary
			// value must be non-null for summary, note and location, because trim is called on it;
			// uid and repeat are stored as given.
			mSummary = value.trim();
			break;
		case 104: // note
			mNote = value.trim();
			break;
		case 103: // location
			mLocation = value.trim();
			break;
		case 108: // uid
			mUid = value;
			break;
		case 1100: // repeat
			mRepeatRule = value;
			break;
		default:
			break;
		}
	}

	public void setStringArray(int field, int attribute, int index,
			String[] values) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "setStringArray " + Arrays.toString(values));
		}
		switch (field) {
		case 109: // attendee
			// The first attendee creates the list and sets the attendee flag, which
			// writeAttendeeToDb later uses to choose between syncing and deleting attendees.
			if (_listOfAttendees == null) {
				_bHasAttendee = true;
				_listOfAttendees = new ArrayList<BEventList.TAttendee>();
			}
			// TAttendee is an inner class of BEventList, so each one is created through the owning
			// list instance.
			BEventList.TAttendee at = _pimList.new TAttendee(values);
			_listOfAttendees.add(at);
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// categories
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Event has no categories.
	 */
	public void addToCategory(String category) {
		// do nothing
	}

	public String[] getCategories() {
		return null;
	}

	/**
	 * Event has no categories.
	 */
	public void removeFromCategory(String category) {
		// do nothing
	}

	// //////////////////////////////////////////////////////////////////////////
	// event specific methods
	// //////////////////////////////////////////////////////////////////////////

	public static final int[] mSupportedFields = new int[] {
		108, 107, 104, 103, 106, 102, 100, 1100, 1101, 109, 110, 111, 112,
		113, 114 };

	/**
	 * Stores this event in the event list.
	 */
	public void commit(IFields a_actualFields, boolean a_notify) {
		// An id of -1 means the event has not been stored yet, so it is inserted; any other id
		// updates the existing row.
		if (mEventId == -1) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "commit: creating event.");
			}
			// Duplicate detection keys on the summary text followed by the start time, for example
			// "Meeting" with start 1000 gives "Meeting1000", and passes that string's hashCode to
			// the list.
			String summary = mSummary;
			summary += mStart;
			
			if (!TextUtils.isEmpty(summary)
					&& _pimList.isEventExist(summary.hashCode())) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG
							+ "save - duplicated event found = " + summary);
				}
				return;
			}
			
			// A new event is inserted only when no event with the same summary-and-start key
			// already exists; otherwise commit returns without writing.
			create();
		} else {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "commit: updating event.");
			}
			update(a_actualFields);
		}
	}

	private ContentValues getContentvalues(boolean creation, int alarmMethod) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "getContentvalues");
		}
		ContentValues v = new ContentValues();

		// Only inserts carry calendar_id, so an update never moves an event to another calendar.
		if (creation) {
			long calendarId = _pimList.getCalendarId();
			// A negative id means the list has no target calendar, and the PIMException is raised
			// unchecked through sneakyThrow.
			if (calendarId < 0) {
				Log
						.e(CoreConfig.TAG_APP, TAG
								+ "getContentvalues: for creation, default calendar isn't defined.");
				// PIMException is thrown unchecked
				throw BEvent.<RuntimeException>sneakyThrow(new PIMException(
						"default calendar not defined", 1));
			}

			v.put("calendar_id", calendarId);
		}

		// On creation a null text field is left out; on update it is written as null, which clears
		// the stored column.
		if ((mSummary != null) || !creation) {
			v.put("title", mSummary);	
		}

		if ((mNote != null) || !creation) {
			v.put("description", mNote);
		}

		if ((mLocation != null) || !creation) {
			v.put("eventLocation", mLocation);
		}

		// A missing start is only logged on creation, so the insert is still attempted without
		// dtstart.
		if (mStart != 0) {
			v.put("dtstart", mStart);
		} else if (creation) {
			Log.w(CoreConfig.TAG_APP, TAG
					+ "getContentvalues: no DTSTART");
		}

		// This repeats the end and duration derivation from loadFields, so values set through the
		// setters get it too; it also updates the fields themselves.
		if (mEnd == 0 && mDuration != null) {

			// DTEND is missing => calculate it with DTSTART and DURATION
			long duration = convertDuration();
			mEnd = mStart + duration;
			
		} else if (mEnd != 0 && mDuration == null) {

			// DURATION is missing => calculate it with DTSTART and DTEND
			mDuration = determineDuration();
		}

		// If RRULE defined, then must define duration and not dtend.
		if (mEnd != 0 && mRepeatRule == null) {
			// Non-recurring events store dtend and clear duration; recurring ones take the
			// opposite branch below.
			v.put("dtend", mEnd);
			v.putNull("duration");
		}

		v.put("allDay", mAllDay ? 1 : 0);
		// All-day events are pinned to UTC; other events take the device's current time zone,
		// because a zone must always be given.
		if (mAllDay) {
			v.put("eventTimezone", "UTC");
		} else {
			// time zone is required
			v.put("eventTimezone", Time.getCurrentTimezone());
			
		}

		// Recurring events store duration and clear dtend. determineDuration has already filled
		// mDuration whenever an end was known.
		if (mDuration != null && mRepeatRule != null) {
			v.put("duration", mDuration);
			v.putNull("dtend");
		}

		// On update the rrule is always written, so a null rule removes the recurrence from an
		// existing event.
		if (mRepeatRule != null || !creation) {
			
			v.put("rrule", mRepeatRule);
		}

		// alarmMethod is actually the reminder count returned by writeAlarmToDb, so any positive
		// count sets hasAlarm to 1.
		v.put("hasAlarm", alarmMethod > 0 ? 1 : 0);
		
		return v;
	}

	/**
	 * Create an event in the DB
	 */
	private void create() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "create");
		}

		// A non-null collector means every write is queued as a ContentProviderOperation instead
		// of being run now.
		IBatchModeCollector batchModeCollector = _pimList.getBatchModeCollector();

		// hasAlarm is written as 0 at first and set to 1 afterwards only if a reminder is actually
		// stored.
		ContentValues v = getContentvalues(true, 0);
		if (batchModeCollector != null) {
			// startSet returns the back-reference index for the event insert, which lets the
			// reminder and attendee inserts in the same batch pick up the new event's id.
			int backRef = batchModeCollector.startSet();
			
			mEventId = batchModeCollector
					.addInsert(ContentProviderOperation.newInsert(
							CalendarTools.Events.getUri()).withValues(v).build());
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG
						+ "create: new event created with id " + mEventId);
			}

			// The hasAlarm update matches on _id, and withSelectionBackReference replaces
			// selection argument 0 with the id produced by the event insert at backRef.
			if (writeAlarmToDb(batchModeCollector, backRef, true) > 0) {
				ContentValues alarmVal = new ContentValues(1);
				alarmVal.put("hasAlarm", 1);
				batchModeCollector
						.addUpdate(ContentProviderOperation.newUpdate(
								CalendarTools.Events.getUri()).withSelection(
								"_id=?", new String[] { String.valueOf(mEventId) })
								.withSelectionBackReference(0, backRef)
								.withValues(alarmVal).build());
			}

			writeAttendeeToDb(batchModeCollector, backRef, true);
			
			// endSet closes the group opened by startSet; every operation for this event must be
			// queued between the two calls.
			batchModeCollector.endSet();

			
		} else {
		
			// The event row must be inserted before reminders and attendees, because they need its
			// id.
			Uri eventUri = mContext.getContentResolver().insert(
					CalendarTools.Events.getUri(), v);
			if (eventUri == null) {
				Log.e(CoreConfig.TAG_APP, TAG
						+ "create: event creation failed");
				// PIMException is thrown unchecked
				throw BEvent.<RuntimeException>sneakyThrow(new PIMException(
						"impossible to create event", 1));
			}
			// The new id is the last path segment of the returned URI; storing it with the URI
			// lets later updates and loads target this row.
			mEventId = Long.parseLong(eventUri.getLastPathSegment());
			mEventUri = eventUri;
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG
						+ "create: new event created with id " + mEventId);
			}
	
			// -1 as the back reference is unused here, because without a collector the real event
			// id is already known.
			if (writeAlarmToDb(null, -1, true) > 0) {
				ContentValues alarmVal = new ContentValues(1);
				alarmVal.put("hasAlarm", 1);
				if (CoreConfig.CALLS_SQL_DEBUG) {
					SqlTools.logCall(TAG, "create update uri=" + eventUri, StackTools.caller());
				}
					
				mContext.getContentResolver().update(eventUri, alarmVal, null,
						null);
			}
			
			writeAttendeeToDb(null, -1, true);
		}
	}

	protected String determineDuration() {

		// Builds the duration from end minus start. For example, a 1-hour timed event gives 3600 s
		// and "P3600S", and a 2-day all-day event gives 172800 s and "P2D". An unset end gives
		// "+P0S".
		String duration = "+P0S";
		if (mEnd != 0) {
			long ms = mEnd - mStart;
			duration = "P";

			ms /= 1000;
			// Days are used only for all-day events with an exact whole-day span; anything else
			// falls back to seconds.
			if (mAllDay && (ms % 86400 == 0)) {
				duration += ms / 86400 + "D";
			} else {
				duration += ms + "S";
			}
		}

		return duration;
	}

	/**
	 * update an event in DB
	 */
	private void update(IFields a_actualFields) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "update event " + mEventId);
		}
		// Reminders and attendees are written before the event row, because the reminder count
		// decides the hasAlarm value in that row.
		IBatchModeCollector batchModeCollector = _pimList.getBatchModeCollector();

		// The returned count becomes the hasAlarm flag in getContentvalues; -1 is passed as the
		// back reference because the event id is already known.
		int alarmMinutes = writeAlarmToDb(batchModeCollector, -1, false);

		writeAttendeeToDb(batchModeCollector, -1, false);
		
		Uri uri = ContentUris.withAppendedId(CalendarTools.Events.getUri(),
				mEventId);
		// update passes false for creation, so null text fields and the rrule are written,
		// clearing any old values.
		ContentValues values = getContentvalues(false, alarmMinutes);
		if (batchModeCollector != null) {
			
				batchModeCollector.addUpdate(ContentProviderOperation
						.newUpdate(uri).withValues(values).build());
		} else {
			if (CoreConfig.CALLS_SQL_DEBUG) {
				SqlTools.logCall(TAG, "update update uri=" + uri, StackTools.caller());
			}
			
			mContext.getContentResolver().update(uri, values, null, null);
		}
	}

	public PIMList getPIMList() {
		return _pimList;
	}

	private void readAttendeeFromDb() {

		// Replaces the in-memory attendee list with whatever the list returns for this event id;
		// the loop below only logs it.
		_listOfAttendees = _pimList.getListOfAttendees(mEventId);

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "readAttendeeFromDb:"
					+ " finding associated attendees for event " + mEventId);
		}
		for (BEventList.TAttendee at : _listOfAttendees) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP,TAG + "Attendee : "+ at);
			}
		}
	}

	/**
	 * Returns the first reminder's minutes. A stored -1, the system-default marker, becomes
	 * ALARM_DEFAULT_VALUE (10), and an event with no reminders returns ALARM_NOT_SET (-2).
	 */
	private int readAlarmFromDb() {
		// minutes of the first alarm, or ALARM_NOT_SET
		int res = ALARM_NOT_SET;
		List<BEventList.TAlarm> listOfAlarms = _pimList.getListOfAlarms(mEventId);
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,
					TAG + "readAlarmFromDb: finding associated alarms for event "
							+ mEventId);
		}
		if (listOfAlarms.size() > 0) {
			// Android: use only the first alarm
			res = listOfAlarms.get(0)._minutes;
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG
						+ "readAlarmFromDb: alarm found in minutes = " + res);
			}
			if (res == ALARM_DEFAULT) {
				Log
						.w(
								CoreConfig.TAG_APP,
								TAG
										+ "readAlarmFromDb: alarm value is set to system default (unknown), then using our default: "
										+ ALARM_DEFAULT_VALUE);
				res = ALARM_DEFAULT_VALUE;
			}

		} else {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP,
						TAG
								+ "readAlarmFromDb: no alarm associated to this event");
			}
		}
		return res;
	}

	/**
	 * Stores the alarm of this event in the reminders and returns the number
	 * of alarms of the event.
	 */
	private int writeAlarmToDb(IBatchModeCollector batchModeCollector, int backRef,
			boolean creation) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP,
					TAG
							+ "writeAlarmToDb: addition of a reminder with minutes = "
							+ _alarmMinutes);
		}
		// Returns the number of reminders left for the event after the write, and the caller turns
		// that into the hasAlarm flag. Creation inserts at most one reminder; an update compares
		// the wish with the stored reminders.
		if (creation) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG
						+ "writeAlarmToDb: creation mode");
			}
			if (_bHasAlarm) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG
							+ "writeAlarmToDb: inserting new alarm.");
				}
				ContentValues v = new ContentValues();

				v.put("event_id", mEventId);
				v.put("minutes", _alarmMinutes);
				v.put("method", CalendarTools.Reminders.METHOD_DEFAULT);

				if (batchModeCollector != null) {
					// In batch mode event_id is filled from the result of the event insert at
					// backRef, overriding the id put above, which is still -1 at that point.
					batchModeCollector.addInsert(
							ContentProviderOperation.newInsert(
									CalendarTools.Reminders.getUri()).withValues(v)
									.withValueBackReference(
											"event_id",
											backRef).build());
				} else {
					if (CoreConfig.CALLS_SQL_DEBUG) {
						SqlTools.logCall(TAG, "update update", StackTools.caller());
					}
					mContext.getContentResolver().insert(
							CalendarTools.Reminders.getUri(), v);
				}
				return 1;
			} else {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG
							+ "writeAlarmToDb: no alarm to set.");
				}
				return 0;
			}
		} else {
			// TODO: we should not always delete/create: use update - Check for
			// performance
			List<BEventList.TAlarm> listOfAlarms = _pimList.getListOfAlarms(mEventId);

			// No stored reminders: insert one if an alarm is wanted and return 1, or return 0
			// without writing.
			if (listOfAlarms == null || listOfAlarms.isEmpty()) {
				if (_bHasAlarm) {
					ContentValues v = new ContentValues();

					v.put("event_id", mEventId);
					v.put("minutes", _alarmMinutes);
					v.put("method", CalendarTools.Reminders.METHOD_DEFAULT);

					if (batchModeCollector != null) {
						batchModeCollector.addInsert(
								ContentProviderOperation.newInsert(
										CalendarTools.Reminders.getUri())
										.withValues(v).build());
					} else {
						mContext.getContentResolver().insert(
								CalendarTools.Reminders.getUri(), v);
					}
					return 1;
				} else {
					return 0;
				}
			} else {
				// Stored reminders but no wanted alarm: only the first reminder is deleted, by its
				// own id, so the count left is the list size minus one.
				if (!_bHasAlarm) {
					String[] args = new String[] { String
							.valueOf(listOfAlarms.get(0)._alarmId) };
					if (batchModeCollector != null) {
						batchModeCollector
								.addDelete(ContentProviderOperation.newDelete(
										CalendarTools.Reminders.getUri())
										.withSelection("_id=?", args).build());
					} else {
						int nb = mContext.getContentResolver().delete(
								CalendarTools.Reminders.getUri(), "_id=?", args);

						if (LOCAL_DEBUG) {
							Log.d(CoreConfig.TAG_APP,
									TAG
											+ "writeAlarmToDb: number of deleted alarms: "
											+ nb);
						}

					}
					return listOfAlarms.size() - 1;
				} else {
					// Stored reminders with a wanted alarm: all rows for the event are deleted and
					// then re-inserted. Only the first one takes the new minutes, and the rest
					// keep their minutes and method.
					String[] args = new String[] { String.valueOf(mEventId) };
					if (batchModeCollector != null) {
						batchModeCollector.addDelete(ContentProviderOperation
								.newDelete(CalendarTools.Reminders.getUri())
								.withSelection(
										"event_id=?", args)
								.build());
					} else {
						int nb = mContext.getContentResolver().delete(
								CalendarTools.Reminders.getUri(),
								"event_id=?", args);

						if (LOCAL_DEBUG) {
							Log.d(CoreConfig.TAG_APP,
									TAG
											+ "writeAlarmToDb: ... first: alarms deleted = "
											+ nb);
						}
					}

					// only the first alarm carries the event's alarm value
					listOfAlarms.get(0)._minutes = _alarmMinutes;

					// For example, stored reminders of 5, 30 and 60 minutes with a new alarm of 15
					// minutes are rewritten as 15, 30 and 60, and 3 is returned.
					for (int i = 0; i < listOfAlarms.size(); i++) {
						BEventList.TAlarm alarm = listOfAlarms.get(i);
						ContentValues alarmVal = new ContentValues();
						alarmVal.put("event_id", mEventId);
						alarmVal.put("minutes", alarm._minutes);
						alarmVal.put("method", alarm._method);
						if (batchModeCollector != null) {
							batchModeCollector.addInsert(ContentProviderOperation
									.newInsert(CalendarTools.Reminders.getUri())
									.withValues(alarmVal).build());
						} else {
							mContext.getContentResolver().insert(
									CalendarTools.Reminders.getUri(), alarmVal);
						}
					}
					return listOfAlarms.size();
				}

			}
		}
	}

	/**
	 * Stores the attendees of this event in the attendees table
	 */
	private void writeAttendeeToDb(IBatchModeCollector batchModeCollector,
			int backRef, boolean creation) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "writeAttendeeToDb: addition of a attendee"
					+ " a_ForCreation = " + creation + ", hasAttendee = "
					+ _bHasAttendee);
		}

		// Creation inserts every attendee, using the back reference in batch mode. An update works
		// out the changes between the in-memory list and the calendar's attendee rows.
		if (creation) {
			if (_bHasAttendee) {
				// _bHasAttendee is set only with a list through setStringArray or loadFields, so
				// the list is present here.
				for (BEventList.TAttendee att : _listOfAttendees) {
					ContentValues vals = att
							.getAttendeeContentValues(String.valueOf(mEventId));
					if (batchModeCollector != null) {
						batchModeCollector.addInsert(ContentProviderOperation
								.newInsert(CalendarTools.Attendees.getUri()).withValues(vals)
								.withValueBackReference(
										"event_id", backRef)
								.build());
					} else {
						mContext.getContentResolver().insert(
								CalendarTools.Attendees.getUri(), vals);
					}
				}
			}
		} else {
			// TODO: we should not always delete/create: use update - Check for
			// performance
			// get from Calendar database
			List<BEventList.TAttendee> listOfAttendeeInCalendar = _pimList
					.getListOfAttendees(mEventId);

			// if the class as an attendee
			if (_bHasAttendee) {
				// and if the calendar has already an attendee
				if (listOfAttendeeInCalendar != null
						&& !listOfAttendeeInCalendar.isEmpty()) {
					// Create a list of value of the list that recorded in the
					// object
					List<BEventList.TAttendee> listEntityInApp = _listOfAttendees;
					// The lists are copied, because removeAll changes them in place and the stored
					// and in-memory lists must keep their content.
					List<BEventList.TAttendee> listEntityInCalendar = new ArrayList<BEventList.TAttendee>(
							listOfAttendeeInCalendar);

					List<BEventList.TAttendee> listToDeleteFromCalendar = new ArrayList<BEventList.TAttendee>(
							listOfAttendeeInCalendar);
					List<BEventList.TAttendee> listEntityInApp_cpy = new ArrayList<BEventList.TAttendee>(
							listEntityInApp);
					// retrieve the email from listEntityInCalendar
					List<String> listEmailInCalendar = new ArrayList<String>();
					for (BEventList.TAttendee aLocalAttendee : listEntityInCalendar) {
						listEmailInCalendar.add(aLocalAttendee._attendeeEmail);
					}

					// retrieve the email from listEntityInApp
					List<String> listEmailInApp = new ArrayList<String>();
					for (BEventList.TAttendee aLocalAttendee : listEntityInApp_cpy) {
						listEmailInApp.add(aLocalAttendee._attendeeEmail);
					}	
					
					
					// What to delete
					listToDeleteFromCalendar.removeAll(listEntityInApp);

					// What is to add
					listEntityInApp_cpy.removeAll(listEntityInCalendar);

					// After removeAll, which compares through TAttendee's equals, this holds the
					// in-memory attendees that have no identical row. Those whose email already
					// exists are updated by event and email, and the rest are inserted.
					for (BEventList.TAttendee in : listEntityInApp_cpy) {
						if (listEmailInCalendar.contains(in._attendeeEmail)) {
							// update the attendee
							if (LOCAL_DEBUG) {
								Log.d(CoreConfig.TAG_APP, TAG
										+ "writeAttendeeToDb: " + "UPDATE attendee "
										+ in._attendeeEmail);
							}

							String eventId = String.valueOf(mEventId);
							String[] args = { eventId, in._attendeeEmail };
							ContentValues vals = in
									.getAttendeeContentValues(String.valueOf(mEventId));
							if (batchModeCollector != null) {
								batchModeCollector.addUpdate(ContentProviderOperation
										.newUpdate(CalendarTools.Attendees.getUri())
										.withValues(vals)
										.withSelection(
												"event_id=? AND attendeeEmail=?", args).build());
							} else {
								mContext
										.getContentResolver()
										.update(
												CalendarTools.Attendees.getUri(),
												vals,
												"event_id=? AND attendeeEmail=?", args);
							}

						} else {
							if (LOCAL_DEBUG) {
								Log.d(CoreConfig.TAG_APP, TAG
										+ "writeAttendeeToDb: "
										+ "INSERT attendee " + in._attendeeEmail);
							}
							// else insert a new attendee
							ContentValues vals = in
									.getAttendeeContentValues(String.valueOf(mEventId));

							if (batchModeCollector != null) {
								batchModeCollector.addInsert(ContentProviderOperation
										.newInsert(CalendarTools.Attendees.getUri())
										.withValues(vals).build());
							} else {
								mContext.getContentResolver().insert(
										CalendarTools.Attendees.getUri(), vals);
							}

						}
					}

					// What to delete
					for (BEventList.TAttendee out : listToDeleteFromCalendar) {
						if (LOCAL_DEBUG) {
							Log.d(CoreConfig.TAG_APP, TAG + "writeAttendeeToDb: "
									+ "DELETE attendee " + out._attendeeEmail);
						}
						// A stored attendee whose row differs but whose email is still in the
						// in-memory list was just updated above, so only emails missing from the
						// list are deleted.
						if (!listEmailInApp.contains(out._attendeeEmail)) { 
							String eventId = String.valueOf(mEventId);
							String[] args = { eventId, out._attendeeEmail };
							if (batchModeCollector != null) {
								batchModeCollector.addDelete(ContentProviderOperation
										.newDelete(CalendarTools.Attendees.getUri())
										.withSelection(
												"event_id=? AND attendeeEmail=?", args).build());
							} else {
								mContext
										.getContentResolver()
										.delete(
												CalendarTools.Attendees.getUri(),
												"event_id=? AND attendeeEmail=?", args);
							}
						}
					}
				} else {
					// the calendar does not have the attendee

					// then all the value of the attendee are inserted into the
					// calendar
					int arraySize = _listOfAttendees.size();
					// The calendar has no attendees yet, so every in-memory attendee is inserted
					// without comparing anything.
					for (int i = 0; i < arraySize; i++) {
						BEventList.TAttendee tAtt = _listOfAttendees.get(i);
						
						ContentValues vals = tAtt.getAttendeeContentValues(String
								.valueOf(mEventId));

						if (batchModeCollector != null) {
							batchModeCollector.addInsert(ContentProviderOperation
									.newInsert(CalendarTools.Attendees.getUri())
									.withValues(vals).build());
						} else {
							mContext.getContentResolver().insert(
									CalendarTools.Attendees.getUri(), vals);
						}
					}
				}
			} else {
				// if the class does not have attendee, then:
				// if the calendar has attendee, they will be deleted
				if (listOfAttendeeInCalendar != null
						&& !listOfAttendeeInCalendar.isEmpty()) {
					// The event no longer has attendees, so every attendee row for it is removed
					// with one delete by event id.
					String eventId = String.valueOf(mEventId);

					String[] args = { eventId };
					if (batchModeCollector != null) {
						batchModeCollector.addDelete(ContentProviderOperation
								.newDelete(CalendarTools.Attendees.getUri())
								.withSelection("event_id=?",
										args).build());
					} else {
						mContext.getContentResolver().delete(
								CalendarTools.Attendees.getUri(),
								"event_id=?", args);
					}
				}
			}

		}

	}

	/**
	 * Reads the rule by searching each key in the text. For example,
	 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" sets frequency 17, interval 2 under key 128 and days
	 * 32768|8192 = 40960 under key 2. Null text gives null.
	 */
	public RepeatRule parseAndroidRRule(String rrule) {
		if (rrule == null)
			return null;
		RepeatRule rr = new RepeatRule();
		int pos;
		int endPos;

		// Each value runs from just after its key to the next ';' or to the end of the string; a
		// frequency word that is not recognised leaves the frequency unset.
		pos = rrule.indexOf(KEY_FREQ);
		if (pos >= 0) {
			endPos = rrule.indexOf(';', pos);
			pos += KEY_FREQ.length();
			String freqStr;
			if (endPos == -1) {
				freqStr = rrule.substring(pos);
			} else {
				freqStr = rrule.substring(pos, endPos);
			}
			// frequency: 16 daily, 17 weekly, 18 monthly, 19 yearly
			if (freqStr.equalsIgnoreCase(FREQ_DAILY)) {
				rr.setInt(0, 16);
			} else if (freqStr.equalsIgnoreCase(FREQ_WEEKLY)) {
				rr.setInt(0, 17);
			} else if (freqStr.equalsIgnoreCase(FREQ_MONTHLY)) {
				rr.setInt(0, 18);
			} else if (freqStr.equalsIgnoreCase(FREQ_YEARLY)) {
				rr.setInt(0, 19);
			}
		}

		pos = rrule.indexOf(KEY_UNTIL);
		if (pos >= 0) {
			endPos = rrule.indexOf(';', pos);

			pos += KEY_UNTIL.length();

			String until;

			if (endPos == -1) {
				until = rrule.substring(pos);
			} else {
				until = rrule.substring(pos, endPos);
			}

			// An eight-character date-only value gets "T000000Z" appended, so BUtils.UTCToDate
			// always receives a full UTC date-time (midnight).
			if (until.length() == 8) {
				until += "T000000Z";
			}
			// end date
			rr.setDate(64, BUtils.UTCToDate(until).getTime());

		}

		// A missing INTERVAL is stored as 1; a non-numeric value throws NumberFormatException from
		// parseInt.
		pos = rrule.indexOf(KEY_INTERVAL);
		if (pos >= 0) {
			endPos = rrule.indexOf(';', pos);

			pos += KEY_INTERVAL.length();

			String interv;

			if (endPos == -1) {
				interv = rrule.substring(pos);
			} else {
				interv = rrule.substring(pos, endPos);
			}

			rr.setInt(128, Integer.parseInt(interv));
		} else {
			rr.setInt(128, 1);
		}

		pos = rrule.indexOf(KEY_COUNT);
		if (pos >= 0) {
			endPos = rrule.indexOf(';', pos);

			pos += KEY_COUNT.length();

			String count;

			if (endPos == -1) {
				count = rrule.substring(pos);
			} else {
				count = rrule.substring(pos, endPos);
			}

			rr.setInt(32, Integer.parseInt(count));
		}

		// BYDAY, BYMONTHDAY and BYMONTH are read only for frequencies where this class maps them;
		// daily rules ignore them.
		switch (rr.getInt(0)) {

		case 17: // weekly

			// Weekly days are ORed together; unknown day codes add 0, and the days are stored only
			// if at least one was recognised.
			pos = rrule.indexOf(KEY_BYDAY);
			if (pos >= 0) {
				endPos = rrule.indexOf(';', pos);

				pos += KEY_BYDAY.length();

				String byday;

				if (endPos == -1) {
					byday = rrule.substring(pos);
				} else {
					byday = rrule.substring(pos, endPos);
				}

				String[] days = byday.split(",");
				int dayOfWeek = 0;
				for (String day : days) {
					dayOfWeek |= dayFromString(day);
				}

				if (dayOfWeek > 0) {
					rr.setInt(2, dayOfWeek);
				}
			}
			break;
		case 18: // monthly
			// Monthly rules take BYMONTHDAY when present; only when it is absent do they use a
			// positional BYDAY.
			pos = rrule.indexOf(KEY_BYMONTHDAY);
			if (pos >= 0) {
				endPos = rrule.indexOf(';', pos);

				pos += KEY_BYMONTHDAY.length();

				String bymdays;

				if (endPos == -1) {
					bymdays = rrule.substring(pos);
				} else {
					bymdays = rrule.substring(pos, endPos);
				}

				if ((bymdays != null) && (bymdays.length() > 0)) {
					rr.setInt(1, Integer.valueOf(bymdays));
				}

			} else {
				// format should be like: BYDAY=-1FR or BYDAY=1SA
				pos = rrule.indexOf(KEY_BYDAY);
				if (pos >= 0) {
					endPos = rrule.indexOf(';', pos);

					pos += KEY_BYDAY.length();

					String byday;

					if (endPos == -1) {
						byday = rrule.substring(pos);
					} else {
						byday = rrule.substring(pos, endPos);
					}

					String[] days = byday.split(",");
					for (String day : days) {
						// Each entry is a signed week number followed by a two-letter day. For
						// example, "-1FR" gives position -1, which is mapped to 32 under key 16,
						// and FR, which is 2048 under key 2. Each later entry overwrites the
						// earlier one, so only the last entry is kept.
						int weekInMonth = Integer.parseInt(day.substring(0, day
								.length() - 2));
						rr.setInt(16,
								getRepeatRulePosition(weekInMonth));
						rr.setInt(2, dayFromString(day
								.substring(day.length() - 2, day.length())));
					}
				}

			}

			break;
		case 19: // yearly

			pos = rrule.indexOf(KEY_BYMONTHDAY);
			if (pos >= 0) {
				endPos = rrule.indexOf(';', pos);

				pos += KEY_BYMONTHDAY.length();

				String bymdays;

				if (endPos == -1) {
					bymdays = rrule.substring(pos);
				} else {
					bymdays = rrule.substring(pos, endPos);
				}

				if ((bymdays != null) && (bymdays.length() > 0)) {
					rr.setInt(1, Integer.valueOf(bymdays));
				}

			}

			pos = rrule.indexOf(KEY_BYMONTH);
			if (pos >= 0) {
				endPos = rrule.indexOf(';', pos);

				String month;

				if (endPos == -1) {
					month = rrule.substring(pos + KEY_BYMONTH.length());
				} else {
					month = rrule.substring(pos + KEY_BYMONTH.length(), endPos);
				}

				if ((month != null) && (month.length() > 0)) {
					// The month number is converted to the RepeatRule month value by
					// BEventObjectEncoder before it is stored under key 8.
					rr.setInt(8, BEventObjectEncoder
							.getMonthInYearRev(Integer.valueOf(month)));
				}

			}

			break;
		default:
			break;
		}

		return rr;
	}

	/**
	 * Matches a two-letter code regardless of case and returns its flag; an unknown code returns
	 * 0, which leaves an ORed mask unchanged.
	 */
	private int dayFromString(String day) {
		for (int i = 0; i < DAYS_OF_WEEK_AS_STRING.length; i++) {
			if (day.equalsIgnoreCase(DAYS_OF_WEEK_AS_STRING[i])) {
				return DAYS_OF_WEEK[i];
			}
		}
		return 0;

	}

	/**
	 * Writes the keys in a fixed order: FREQ, then UNTIL, INTERVAL, COUNT, BYDAY, BYMONTHDAY,
	 * BYMONTH. For example, weekly, interval 2 and days 40960 give
	 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
	 */
	public String formatAndroidRRule(RepeatRule rr) {
		String result = null;
		int freq = rr.getInt(0);
		long until = rr.getDate(64);
		int interv = rr.getInt(128);
		int weekdays = rr.getInt(2);
		int monthdays = rr.getInt(1);
		int posday = rr.getInt(16);
		int month = rr.getInt(8);
		int count = rr.getInt(32);

		// A rule without a frequency gives null, which callers store as "no recurrence".
		if (freq == 0) {
			return result;
		}

		StringBuilder res = new StringBuilder();
		res.append(KEY_FREQ);
		switch (freq) {
		case 16:
			res.append(FREQ_DAILY);
			break;
		case 17:
			res.append(FREQ_WEEKLY);
			break;
		case 18:
			res.append(FREQ_MONTHLY);
			break;
		case 19:
			res.append(FREQ_YEARLY);
			break;
		}

		// until
		if (until != 0) {
			res.append(';');
			res.append(KEY_UNTIL);
			res.append(BUtils.dateToUTC(until));
		}

		// An interval of 1 is left out, which matches how parseAndroidRRule defaults a missing
		// INTERVAL to 1.
		if (interv > 1) {
			res.append(';');
			res.append(KEY_INTERVAL);
			res.append(interv);
		}

		// COUNT is written whenever it is set.
		if (count > 0) {
			// The count is written whenever it is positive, even next to UNTIL.
			res.append(';');
			res.append(KEY_COUNT);
			res.append(count);
		}

		// weekdays
		if (weekdays != 0) {
			res.append(';');
			res.append(KEY_BYDAY);
			// A week position is placed before the days. For example, position 32 with day 2048
			// gives "BYDAY=-1FR", the inverse of the monthly parsing.
			if (posday != 0) {
				appendWeekInMonth(posday, res);
			}
			appendDayInWeek(weekdays, res);
		}

		// monthdays
		if (monthdays != 0) {
			res.append(';');
			res.append(KEY_BYMONTHDAY);
			res.append(monthdays);
		}

		// month
		if (month != 0) {
			res.append(';');
			res.append(KEY_BYMONTH);
			appendMonthInYear(month, res);
		}

		result = res.toString();
		return result;
	}

	private void appendWeekInMonth(int week, StringBuilder res) {
		// Only the lowest set position flag is written; the order 1..5 and then -1..-5 is the
		// reverse of getRepeatRulePosition.
		if ((week & 0x1) != 0) {
			res.append(1);
		} else if ((week & 0x2) != 0) {
			res.append(2);
		} else if ((week & 0x4) != 0) {
			res.append(3);
		} else if ((week & 0x8) != 0) {
			res.append(4);
		} else if ((week & 0x10) != 0) {
			res.append(5);
		} else if ((week & 0x20) != 0) {
			res.append(-1);
		} else if ((week & 0x40) != 0) {
			res.append(-2);
		} else if ((week & 0x80) != 0) {
			res.append(-3);
		} else if ((week & 0x100) != 0) {
			res.append(-4);
		} else if ((week & 0x200) != 0) {
			res.append(-5);
		}

	}

	/**
	 * Emits the day codes in Monday-to-Sunday order, comma-separated. The "first" flag becomes
	 * true after the first code is written, so a comma goes only between codes.
	 */
	private void appendDayInWeek(int dayInWeek, StringBuilder res) {
		boolean first = false;
		for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
			if ((DAYS_OF_WEEK[i] & dayInWeek) != 0) {
				if (first) {
					res.append(',');
				}
				first = true;
				res.append(DAYS_OF_WEEK_AS_STRING[i]);
			}
		}

	}

	/**
	 * Starts at index 1 because index 0 holds no month; only the first matching month is written,
	 * so at most one number is emitted.
	 */
	private void appendMonthInYear(int month, StringBuilder res) {
		for (int i = 1; i < MONTHS_IN_YEAR.length; i++) {
			if ((MONTHS_IN_YEAR[i] & month) != 0) {
				res.append(i);
				break;
			}
		}

	}

	/**
	 * Folds the synced fields into one value in a fixed order, so reordering the calls changes
	 * every hash. Attendees are folded in list order, and dtstamp and sequence are included only
	 * when non-null.
	 */
	public int hashCode() {
		int hashCode = -1;

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "hashCode: " + toString());
		}

		hashCode = BUtils.createHash(hashCode, mSummary);
		hashCode = BUtils.createHash(hashCode, mNote);
		hashCode = BUtils.createHash(hashCode, mLocation);
		hashCode = BUtils.combineHash(hashCode, ((Long) mStart).hashCode());
		hashCode = BUtils.combineHash(hashCode, ((Long) mEnd).hashCode());
		hashCode = BUtils.combineHash(hashCode, mAllDay ? 1 : 0);
		hashCode = BUtils.createHash(hashCode, mDuration);
		hashCode = BUtils.createHash(hashCode, mRepeatRule);

		hashCode = BUtils.combineHash(hashCode, _alarmMinutes);
		if (_listOfAttendees != null && !_listOfAttendees.isEmpty()) {
			for (BEventList.TAttendee at : _listOfAttendees) {
				hashCode = BUtils.combineHash(hashCode, at.hashCode());
			}
		}

		hashCode = BUtils.createHash(hashCode, mUid);

		if (mDtstamp != null) {
			hashCode = BUtils.createHash(hashCode, mDtstamp);
		}
		if (mSequence != null) {
			hashCode = BUtils.createHash(hashCode, mSequence);
		}
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "hashCode() = " + hashCode);
		}
		return hashCode;
	}

	// maps a BYDAY position (1..5, -1..-5) to the RepeatRule week flag
	private int getRepeatRulePosition(int posDay) {
		// Maps a BYDAY week number to its RepeatRule position flag. For example, 1 gives 1 and -1
		// gives 32. Any other number gives 0.
		switch (posDay) {
		case -5:
			return 512;
		case -4:
			return 256;
		case -3:
			return 128;
		case -2:
			return 64;
		case -1:
			return 32;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 4;
		case 4:
			return 8;
		case 5:
			return 16;

		}
		return 0;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// Because generics are erased, the cast does nothing at run time, so a checked exception
		// escapes from methods that do not declare it; callers write "throw sneakyThrow(...)" only
		// to satisfy the compiler.
		throw (T) thrown;
	}
}
