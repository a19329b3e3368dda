/*
 * Wraps the Android calendar provider for a sync feature. It saves the calendar and account the
 * sync uses in the "syncmanagerprefsfile" preferences and checks that saved calendar against the
 * provider. It also supplies column names, projection index constants, content URIs and selection
 * strings for the calendars, events, instances, attendees and reminders tables. Each table class
 * picks between legacy names or URIs and CalendarContract constants, based on the SDK level held
 * in osversion. checkCalendarState loads the saved TCalendar and can verify its account. It then
 * re-reads the calendar by id and compares name and owner; if the state is still undecided, it
 * saves the first owner-access calendar. The preference and state methods close their cursors in
 * finally blocks and log query exceptions instead of throwing them.
 */
package com.vallevel.tools.calendar;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.AccountToolsEx;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers only, with no instance state; the nested table classes all read the shared static
 * osversion, so every URI and column choice here follows the same SDK level.
 */
@SuppressLint("InlinedApi")
public class CalendarTools {

    private static final String TAG = "CalendarTools - ";
    /**
     * DEBUG && false is always false, so every LOCAL_DEBUG log line in this class is skipped
     * whatever CoreConfig.DEBUG holds.
     */
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * Keys in the "syncmanagerprefsfile" preferences; the public load and save methods and
     * TCalendar read and write these same five keys, so renaming one orphans values already
     * stored.
     */
    private static final String PREFS_SYNCADAPTER_CALENDAR_ID = "CalendarId";
    private static final String PREFS_SYNCADAPTER_CALENDAR_NAME = "CalendarName";
    private static final String PREFS_SYNCADAPTER_CALENDAR_OWNER = "CalendarOwner";
    private static final String PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_NAME = "CalendarAccountName";
    private static final String PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_TYPE = "CalendarAccountType";

    /**
     * Legacy events column used below SDK 14 to filter out contact-derived events in
     * Events.getCalendarSelection.
     */
    private static final String CONTACT_DATA_ID = "contact_data_id";
    /**
     * Owner value compared against on SDK 14 and up to exclude that calendar's events;
     * getCalendarSelection wraps it in double quotes.
     */
    private static final String CONTACT_EVENT_OWNER = "#contacts@group.v.calendar.google.com";

    // Internal states used while checking the calendar, mapped to TCalendarState on return
    private static final int CALENDAR_STATE_ERROR = -2;
    /**
     * UNDECIDED is the starting value; only if the state is still UNDECIDED after the
     * saved-calendar checks does checkCalendarState search for a new calendar.
     */
    private static final int CALENDAR_STATE_UNDECIDED = -1;
    private static final int CALENDAR_STATE_EMPTY = 0;
    private static final int CALENDAR_STATE_DECIDED = 1;

    /**
     * Public and non-final; each static final derived from it is fixed when its class initializes,
     * while each getUri reads it on its first call.
     */
    public static int osversion = VersionTools.getPlateformSdkVersion();
    /**
     * Below SDK 5 the legacy "calendar" authority is used, otherwise CalendarContract.AUTHORITY;
     * the annotation silences lint about that newer constant.
     */
    @SuppressLint("InlinedApi")
    public static final String AUTHORITY = (osversion < 5 ? "calendar" : CalendarContract.AUTHORITY);

    /**
     * Returns the saved calendar id, or -1 when none was stored; TCalendar.saveToPrefs(null) also
     * writes -1.
     */
    public static long loadCalendarIdForSync(Context a_Context) {
    	long id = -1;

    	SharedPreferencesManager prefs = new SharedPreferencesManager(a_Context, "syncmanagerprefsfile");
    	id = prefs.getLong(PREFS_SYNCADAPTER_CALENDAR_ID, -1L);

    	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "loadCalendarIdForSync: id=" + id);

    	return id;
    }

    /**
     * Builds the account from the saved name and type, with empty strings for keys never stored;
     * TCalendar.loadFromPrefs reads the same keys but defaults to null.
     */
    public static ContactAccount loadCalendarAccountForSync(Context a_Context) {
    	ContactAccount account;

    	SharedPreferencesManager prefs = new SharedPreferencesManager(a_Context, "syncmanagerprefsfile");
    	String name = prefs.getString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_NAME, "");
    	String type = prefs.getString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_TYPE, "");

    	account = new ContactAccount(a_Context, name, type, false);

    	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "loadCalendarAccountForSync: account=" + account);

    	return account;
    }

    /**
     * Stores the id together with the calendar's current display name and owner, which
     * checkCalendarState later compares with the provider's row. Nothing is written if a_NewPrefs
     * is null, the id is not found, or the query throws; the account keys are never touched here.
     */
    public static void saveCalendarIdForSync(final Context a_Context,
        final SharedPreferencesManager a_NewPrefs, final long a_CalendarId) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP,
            TAG + "saveCalendarIdForSync a_CalendarId:" + a_CalendarId);

        if (a_NewPrefs != null) {
            Cursor cursor = null;
            try {
                // Filters on _id with a bound argument; in Calendars.PROJECTION the owner sits at
                // index 1 and the display name at index 2.
                cursor = a_Context.getContentResolver().query(Calendars.getUri(), Calendars.PROJECTION,
                    Calendars.ID + "=?", new String[] {String.valueOf(a_CalendarId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP,
                        TAG + "saveToPrefs: calendar found");

                    String name = cursor.getString(Calendars.DISPLAY_NAME_INDEX);
                    String owner = cursor.getString(Calendars.OWNER_INDEX);

                    if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP,
                        TAG + "saveToPrefs: dbname " + name);

                    a_NewPrefs.putLong(PREFS_SYNCADAPTER_CALENDAR_ID, a_CalendarId);
                    a_NewPrefs.putString(PREFS_SYNCADAPTER_CALENDAR_NAME, name);
                    a_NewPrefs.putString(PREFS_SYNCADAPTER_CALENDAR_OWNER, owner);
                    // Reached only when the row was found, so an unknown id leaves the earlier
                    // saved values in place.
                    a_NewPrefs.commit();
                }
             } catch (Exception e) {
                 Log.e(CoreConfig.TAG_APP, TAG + "saveCalendarIdForSync: exception while retrieving "
                    + "the list of calendars", e);
             } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
             }
        }
    }

    /**
     * When a_NewPrefs is non-null, writes name and type exactly as given, null or empty included;
     * loadCalendarAccountForSync later reads them back with empty-string defaults.
     */
    public static void saveCalendarAccountForSync(final Context a_Context,
        final SharedPreferencesManager a_NewPrefs,
        String a_AccountName, String a_AccountType) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveCalendarAccountForSync:" + a_AccountName + "/" + a_AccountType);

        if (a_NewPrefs != null) {
            a_NewPrefs.putString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_NAME, a_AccountName);
            a_NewPrefs.putString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_TYPE, a_AccountType);
            a_NewPrefs.commit();

        }
    }

    /**
     * Starts from the accounts AccountToolsEx reports and adds the accounts of local-type
     * calendars with at least owner access. On a query exception it logs and returns whatever was
     * gathered so far.
     */
    public static List<ContactAccount> listCalendarAccounts(Context a_Context) {
    	List<ContactAccount> accounts = AccountToolsEx.getCalendarAccountsFromSystem(a_Context);

        Cursor cursor = null;
        try {
            // Only two columns are projected, so getString(0) is the account name and getString(1)
            // the account type.
            cursor = a_Context.getContentResolver().query(Calendars.getUri(),
               new String[] {Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE},
                Calendars.ACCOUNT_TYPE + " =? AND " + Calendars.ACCESS_LEVEL + ">=?",
                new String[] {
            	   Calendars.ACCOUNT_TYPE_LOCAL, String.valueOf(Calendars.CAL_ACCESS_OWNER)},
                null);
            if (cursor != null && cursor.moveToFirst()) {

                do {
                	ContactAccount contactAccount = new ContactAccount(a_Context, cursor.getString(0), cursor.getString(1), false);
                	// contains relies on ContactAccount's equality, so an account the system
                	// already reported is not added a second time.
                	if (!accounts.contains(contactAccount)) {
                		accounts.add(contactAccount);
                	}
                } while (cursor.moveToNext());
            }
         } catch (Exception e) {
             Log.e(CoreConfig.TAG_APP, TAG + "listCalendarAccounts: exception while retrieving "
                + "the list of calendar accounts", e);
         } finally {
             if (cursor != null) {
                 cursor.close();
             }
         }
        return accounts;
    }

    /**
     * Public results of checkCalendarState, numbered 1 to 4, unlike the internal -2 to 1 values;
     * ERROR is 4 here but -2 inside.
     */
    public static class TCalendarState
    {
    	public final static int CALENDAR_STATE_EMPTY      = 1;
    	public final static int CALENDAR_STATE_UNDECIDED  = 2;
    	public final static int CALENDAR_STATE_DECIDED    = 3;
    	public final static int CALENDAR_STATE_ERROR      = 4;
    }
    
    /**
     * Snapshot of one calendar: id, display name, owner and, when read from preferences, the sync
     * account name and type; checkCalendarState reads the underscored fields directly.
     */
    protected static class TCalendar
    {
    	private long _id      = -1;
    	private String _name  = null;
    	private String _owner = null;
    	private String _account_name   = null;
    	private String _account_type   = null;
    	
    	public TCalendar(long a_Id, String a_Name, String a_Owner, String account_name, String account_type)
    	{
    		_id = a_Id;
    		_name = a_Name;
    		_owner = a_Owner;
    		_account_name = account_name;
    		_account_type = account_type;

    	}

    	/**
    	 * Used for rows read from the provider, where account columns are not queried, so both
    	 * account fields stay null.
    	 */
    	public TCalendar(long a_Id, String a_Name, String a_Owner)
    	{
    		this(a_Id, a_Name, a_Owner, null, null);
    	}

    	/**
    	 * Always returns an object, never null; with empty preferences it holds id -1 and null
    	 * strings.
    	 */
    	private static TCalendar loadFromPrefs(Context a_Context)
    	{
    		TCalendar result;

	    	SharedPreferencesManager prefs = new SharedPreferencesManager(a_Context, "syncmanagerprefsfile");

	    	long id      = prefs.getLong(PREFS_SYNCADAPTER_CALENDAR_ID, -1L);
	    	String name  = prefs.getString(PREFS_SYNCADAPTER_CALENDAR_NAME, null);
	    	String owner = prefs.getString(PREFS_SYNCADAPTER_CALENDAR_OWNER, null);
	    	String account_name  = prefs.getString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_NAME, null);
	    	String account_type = prefs.getString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_TYPE, null);


	    	result = new TCalendar(id, name, owner, account_name, account_type);

	    	return result;
    	}

    	/**
    	 * A null calendar resets all five keys to -1 and nulls, clearing the saved account as well
    	 * as the calendar.
    	 */
    	private static void saveToPrefs(final Context a_Context, TCalendar a_Calendar)
    	{
	    	SharedPreferencesManager prefs = new SharedPreferencesManager(a_Context, "syncmanagerprefsfile");


	    	prefs.putLong(PREFS_SYNCADAPTER_CALENDAR_ID, (a_Calendar == null) ? -1 : a_Calendar._id);
	    	prefs.putString(PREFS_SYNCADAPTER_CALENDAR_NAME, (a_Calendar == null) ? null : a_Calendar._name);
	    	prefs.putString(PREFS_SYNCADAPTER_CALENDAR_OWNER, (a_Calendar == null) ? null : a_Calendar._owner);
	    	prefs.putString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_NAME, (a_Calendar == null) ? null : a_Calendar._account_name);
	    	prefs.putString(PREFS_SYNCADAPTER_CALENDAR_ACCOUNT_TYPE, (a_Calendar == null) ? null : a_Calendar._account_type);
	        prefs.commit();
    	}

    	@Override
    	public String toString()
    	{
    		// Prints only id, name and owner; the account fields are left out.
    		return _id + ", " + _name + ", " + _owner;
    	}

    	/**
    	 * Compares display name and owner only, not the id. It calls equals on this object's
    	 * fields, so a null _name or _owner throws; in checkCalendarState that exception lands in
    	 * the catch and yields the error state. Example: saved (5, Work, ownerX) matches a
    	 * provider row (5, Work, ownerX), but not one renamed to Home.
    	 */
    	public boolean matches(TCalendar a_Calendar)
    	{
    		boolean result = (a_Calendar != null)
    			&& (_name.equals(a_Calendar._name))
    			&& (_owner.equals(a_Calendar._owner));

    		return result;
    	}
    }

    /**
     * Steps: load the saved TCalendar. If a_CheckAccount, require that its account has an
     * owner-access calendar. If an id is saved, re-read that row and compare name and owner. If
     * still undecided, list owner-access calendars and save the first. A non-null calendars
     * argument receives the candidates; a null one is replaced by a local list.
     */
    public static int checkCalendarState(final Context a_Context, boolean a_CheckAccount, ArrayList<TCalendar> calendars)
    {
    	int state = CALENDAR_STATE_UNDECIDED;
    	int result;

		// Old calendar ID in prefs
    	TCalendar calendar = TCalendar.loadFromPrefs(a_Context);
    	// loadFromPrefs never returns null, so the null check below always passes and the checks
    	// run even when nothing was saved.
    	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: from prefs= " + calendar.toString());

       	if (calendar != null)
    	{
           Cursor cursor = null;
           
           //checking account
           if (a_CheckAccount)   
           {
        	   // Both strings empty means no account was saved, which ends in the error state with
        	   // no candidate search; if only one is empty, the selection matches that column with
        	   // IS NULL.
        	   if (TextUtils.isEmpty(calendar._account_name) && TextUtils.isEmpty(calendar._account_type))
           	{
           		state = CALENDAR_STATE_ERROR;
           	}
        	   else 
        	   {
                 try {
                       // With a non-null account the selection matches account name, type and
                       // owner access, and the -1 id argument is ignored.
                       cursor = a_Context.getContentResolver().query(
                               Calendars.getUri(),
                               Calendars.PROJECTION,
								Calendars.getCalendarSelection(new SyncAccount(calendar._account_name, calendar._account_type), -1),
                               null,
                               null);

                       if (cursor != null && cursor.moveToFirst()) {
                       	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: account found. OK.");
                       	// Any owner-access calendar of the account suffices. The id check below
                       	// can still set error on a null cursor or exception, but a missing or
                       	// changed saved calendar does not reset this to undecided.
                       	state = CALENDAR_STATE_DECIDED;
                       }
                       else
                       {
                       	state = CALENDAR_STATE_ERROR;
                       }

                    } catch (Exception e) {
                        Log.e(CoreConfig.TAG_APP, TAG + "checkCalendarState: exception while retrieving "
                           + "the list of calendars", e);
                        state = CALENDAR_STATE_ERROR;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
        	   }
			}
    	
        	// Skipped after an account error or when no id was saved (-1); the state from the
        	// account step, or UNDECIDED, then carries on.
        	if ((state != CALENDAR_STATE_ERROR) && (calendar._id != -1))
        	{
                try {
                    cursor = a_Context.getContentResolver().query(Calendars.getUri(), Calendars.PROJECTION, Calendars.ID + "=?", new String[] {String.valueOf(calendar._id)}, null);
                    if (cursor != null)
                    {
                    	if (cursor.moveToFirst()) {
                    		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: calendar found");

                            // Check name / owner
                            String name = cursor.getString(Calendars.DISPLAY_NAME_INDEX);
                            String owner = cursor.getString(Calendars.OWNER_INDEX);

                            TCalendar c = new TCalendar(calendar._id, name, owner);
                        	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: values " + c.toString());

                            // On a name or owner mismatch the state is left as it was, so if it is
                            // still UNDECIDED a new calendar is auto-selected below, replacing the
                            // saved one.
                            if (calendar.matches(c))
                            {
                            	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: same calendar found. OK.");
                            	state = CALENDAR_STATE_DECIDED;
                            }
                    	}
                    	else
                    	{
                    		// Clearing the preferences also clears the saved account keys; with
                    		// the state still UNDECIDED, the candidate search then saves a fresh
                    		// calendar.
                    		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: calendar not found");

                    		// Calendar was deleted
                    		TCalendar.saveToPrefs(a_Context, null);
                    	}
                    }
                    else
                    {
                    	Log.e(CoreConfig.TAG_APP, TAG + "checkCalendarState: cursor is null.");
                    	// A null cursor counts as a provider failure, not as an empty result.
                    	state = CALENDAR_STATE_ERROR;
                    }

                 } catch (Exception e) {
                     Log.e(CoreConfig.TAG_APP, TAG + "checkCalendarState: exception while retrieving "
                        + "the list of calendars", e);
                     state = CALENDAR_STATE_ERROR;
                 } finally {
                     if (cursor != null) {
                         cursor.close();
                     }
                 }
        	}
    	}

       // Reached when nothing was saved, the saved row changed, or it was deleted.
       if (state == CALENDAR_STATE_UNDECIDED)
       {
    	   	//Let's fetch calendars candidates
    	   	if (calendars == null)
    	   	{
    	   		calendars = new ArrayList<>();
    	   	}
    	   	
    	   	// Gives the row count, -2 for a null cursor, or, after a logged exception, the value
    	   	// reached so far (0 if the query itself threw).
    	   	int nbre_calandars = getNumberOfWritableCalendars(a_Context, calendars);
    	   	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkCalendarState: found calendars candidates " + nbre_calandars);
    	   	
    	   	// Example: three owner-access calendars give 3, the first is saved and the state
    	   	// becomes DECIDED. Rows are appended, so with a non-empty caller list its existing
    	   	// first entry is saved. The candidate has no account fields, so saving writes null
    	   	// account keys, and a later call with a_CheckAccount ends in error.
    	   	if (nbre_calandars >= 1)
    	   	{
    	   		//Let's select the first calendar found
    	   		calendar = calendars.get(0);
        		TCalendar.saveToPrefs(a_Context, calendar);
       			Log.i(CoreConfig.TAG_APP, TAG + "checkCalendarState: new auto-selected calendar: " + calendar.toString());    			
    	   		
    	   		state = CALENDAR_STATE_DECIDED;
    	   	}
    	   	else if (nbre_calandars <= -1) //Error while listing calendars
    	   	{
    	   		// Covers the -2 returned for a null cursor.
    	   		state = CALENDAR_STATE_ERROR;
    	   	}    	   	
    	   	else if (nbre_calandars == 0) //No new calendar
    	   	{
    	   		state = CALENDAR_STATE_EMPTY;
    	   	}
       }   	   	   	   
    	   
       // Maps the internal state to TCalendarState; only the error case is logged.
       if (state == CALENDAR_STATE_ERROR)
       {
    	   result = TCalendarState.CALENDAR_STATE_ERROR;
    	   Log.e(CoreConfig.TAG_APP, TAG + "checkCalendarState: error while identifying calendars.");    	   
       }
       else if (state == CALENDAR_STATE_EMPTY)
       {
    	   result = TCalendarState.CALENDAR_STATE_EMPTY;
       }
       else if (state == CALENDAR_STATE_DECIDED)
       {
    	   result = TCalendarState.CALENDAR_STATE_DECIDED;
       }
       else
       {
    	   result = TCalendarState.CALENDAR_STATE_UNDECIDED;
       }

    	return result;
    }

    /**
     * Counts calendars whose access level is at least CAL_ACCESS_OWNER and, when list is non-null,
     * appends each as a TCalendar without account fields.
     */
    private static int getNumberOfWritableCalendars(final Context a_Context, final ArrayList<TCalendar> list)
    {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfWritableCalendars");

    	int a_NbrCalendars = 0;

    	Cursor cursor = null;
        try {
            cursor = a_Context.getContentResolver().query(Calendars.getUri(),
                Calendars.PROJECTION,
                Calendars.ACCESS_LEVEL + ">=?",
                new String[] {String.valueOf(Calendars.CAL_ACCESS_OWNER)},
                null);

            if (cursor != null) {
            	// Taken before iterating, so the count covers every matching row even when list is
            	// null.
            	a_NbrCalendars = cursor.getCount();
                if (list != null) {
	                // A new cursor sits before its first row, so moveToNext alone visits each row
	                // once.
	                while (cursor.moveToNext()) {
	                	
	                	// Index 2 is the display name and index 1 the owner in
	                	// Calendars.PROJECTION; TCalendar takes them as name then owner.
	                	String name = cursor.getString(2);
	                    if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfWritableCalendars: found writable calendar " + name);
	                    
	                    list.add(new TCalendar(cursor.getLong(0), name, cursor.getString(1)));	                    
	                }
                }

                if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfWritableCalendars: # of calendars: " + a_NbrCalendars);
            }
            else
            {
            	Log.e(CoreConfig.TAG_APP, TAG + "getNumberOfWritableCalendars: invalid cursor.");
            	// checkCalendarState treats any count of -1 or less as an error.
            	a_NbrCalendars = -2;
            }

         } catch (Exception e) {
             Log.e(CoreConfig.TAG_APP, TAG + "getNumberOfWritableCalendars: exception while retrieving "
                + "the list of calendars", e);
         } finally {
             if (cursor != null) {
                 cursor.close();
             }
         }

    	return a_NbrCalendars;
    }

    private abstract static class CalendarTable {

        protected static Uri getUri(String a_TableName) {
			Uri uri = null;

			if (osversion < 8)
        	{
        		uri = Uri.parse("content://calendar/" + a_TableName);
        	}
        	else if (osversion < 14)
        	{
        		uri = Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + a_TableName);
        	}

			// Tracing only; the returned URI is unchanged.
			if (CoreConfig.CALLS_SQL_DEBUG) {
				String msg = "getUri "
					+ "_uri" + uri
					+ " uri=" + uri;
				SqlTools.logCall(TAG, msg, StackTools.caller());
			}

			return uri;
        }
    }

	/**
	 * Attendee columns; each *_INDEX constant is the column's position in PROJECTION, not its
	 * declaration order, so reordering PROJECTION means updating the indexes.
	 */
	public static  class Attendees extends CalendarTable {
		/**
		 * Each table class declares its own cached URI, computed on the first getUri call and
		 * reused afterwards even if osversion changes.
		 */
		private static Uri _uri = null;

        public static final String ID = "_id";
        public static final int ID_INDEX = 0;

		/**
		 * The ID of the event.
		 *
		 * Type: INTEGER
		 *
		 * Requiredand must not be NULL.
		 * <P>Type: INTEGER</P>
		 */
        public static final String EVENT_ID = "event_id";
        public static final int EVENT_ID_INDEX = 1;

		/**
		 * The name of the attendee.
		 *
		 * Type: TEXT
		 *
		 * Optional.
		 * <P>Type: TEXT</P>
		 */
        public static final String ATTENDEE_NAME = "attendeeName";
        public static final int ATTENDEE_NAME_INDEX = 3;

		/**
		 * The email address of the attendee.
		 *
		 * Type: TEXT
		 *
		 * Requiredand must not be NULL.
		 * <P>Type: TEXT</P>
		 */
        public static final String ATTENDEE_EMAIL = "attendeeEmail";
        public static final int ATTENDEE_EMAIL_INDEX = 2;

		/**
		 * The relationship between the organizer and the attendee.
		 *
		 * Type: INTEGER
		 *
		 * Optional.
		 * <P>Type: INTEGER</P>
		 *
		 *
		 */
        public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
        public static final int ATTENDEE_RELATIONSHIP_INDEX = 4;

		/**
		 * The type of attendee.
		 *
		 * Type: INTEGER
		 *
		 * Requiredand must not be NULL.
		 * <P>Type: INTEGER</P>
		 *
		 *
		 */
        public static final String ATTENDEE_TYPE = "attendeeType";
        public static final int ATTENDEE_TYPE_INDEX = 6;

		/**
		 * The attendance status of the attendee.
		 * <P>Type: INTEGER</P>
		 *
		 *
		 */
        public static final String ATTENDEE_STATUS = "attendeeStatus";
        public static final int ATTENDEE_STATUS_INDEX = 5;

        /**
         * Order fixes the indexes: 0 id, 1 event id, 2 email, 3 name, 4 relationship, 5 status, 6
         * type.
         */
        public static final String[] PROJECTION = {
            ID,
            EVENT_ID,
            ATTENDEE_EMAIL,
            ATTENDEE_NAME,
            ATTENDEE_RELATIONSHIP,
            ATTENDEE_STATUS,
            ATTENDEE_TYPE
        };

        /**
         * Legacy attendees URI below SDK 14, CalendarContract.Attendees.CONTENT_URI otherwise.
         */
        public static Uri getUri() {
			if (_uri == null) {
				_uri = (osversion < 14) ? getUri("attendees") : CalendarContract.Attendees.CONTENT_URI;
			}
			if (CoreConfig.CALLS_SQL_DEBUG) {
				String msg = "getUri "
					+ "_uri" + _uri
					+ " uri=" + _uri;
				SqlTools.logCall(TAG, msg, StackTools.caller());
			}
			return _uri;
		}
	}

	/**
	 * Reminder columns, following the same projection-index pattern as Attendees.
	 */
	public static  class Reminders extends CalendarTable {

		private static Uri _uri = null;

		/**
		 * The ID of the reminder.
		 *
		 * Type: INTEGER (long; read-only)
		 *
		 *
		 */
        public static final String ID = "_id";
        public static final int ID_INDEX = 0;

		/**
		 * The ID of the associated event.
		 *
		 * Type: INTEGER (long)
		 *
		 *
		 */
        public static final String EVENT_ID = "event_id";
        public static final int EVENT_ID_INDEX = 1;

		/**
		 * The type of reminder (METHOD_DEFAULT, METHOD_ALERT, METHOD_EMAIL, METHOD_SMS).
		 *
		 * Type: INTEGER
		 *
		 *
		 */
        public static final String METHOD = "method";
        public static final int METHOD_INDEX = 3;

		/**
		 * The minutes prior to the event that the alarm should ring.  The default value is -1,
		 * which indicates that the reminder needs to be set.  (Read-only.)
		 *
		 * Type: INTEGER (int)
		 *
		 *
		 */
        public static final String MINUTES = "minutes";
        public static final int MINUTES_INDEX = 2;

        /**
         * Minutes comes before method, matching MINUTES_INDEX 2 and METHOD_INDEX 3.
         */
        public static final String[] PROJECTION = {
            ID,
            EVENT_ID,
            MINUTES,
            METHOD
        };

        /**
         * Reminder's method: not specified.
         */
        public static final int METHOD_DEFAULT = (osversion < 14) ? 0 : CalendarContract.Reminders.METHOD_DEFAULT;

        /**
         * Legacy reminders URI below SDK 14, CalendarContract.Reminders.CONTENT_URI otherwise.
         */
        public static Uri getUri() {
			if (_uri == null) {
				_uri = (osversion < 14) ? getUri("reminders") : CalendarContract.Reminders.CONTENT_URI;
			}
			if (CoreConfig.CALLS_SQL_DEBUG) {
				String msg = "getUri "
					+ "_uri" + _uri
					+ " uri=" + _uri;
				SqlTools.logCall(TAG, msg, StackTools.caller());
			}
			return _uri;
		}
	}

	/**
	 * Event columns; UID, sequence and timestamp live in sync_data columns, DELETED and
	 * ORIGINAL_ID switch names at SDK 14, and each *_INDEX is a position in PROJECTION.
	 */
	@SuppressLint("InlinedApi")
	public static  class Events extends CalendarTable {
		private static Uri _uri = null;

        /**
         * The ID of the event.
         *
         * Type: INTEGER (read-only)
         *
         * <P>A constant for the _id column name.</P>
         *
         */
        public static final String ID = "_id";
        public static final int ID_INDEX = 0;

        /**
         * The title or subject for the event.
         *
         * Type: TEXT
         *
         * Optional.
         * <P>Type: TEXT</P>
         */
        public static final String TITLE = "title";
        public static final int TITLE_INDEX = 1;

        /**
         * The location where the event takes place.
         *
         * Type: TEXT
         *
         * Optional.
         * <P>Type: TEXT</P>
         *
         */
        public static final String LOCATION = "eventLocation";
        public static final int LOCATION_INDEX = 2;

        /**
         * The description for the event.
         *
         * Type: TEXT
         *
         * Optional.
         * <P>Type: TEXT</P>
         *
         */
        public static final String DESCRIPTION = "description";
        public static final int DESCRIPTION_INDEX = 3;

        /**
         * The beginning time of the event, in UTC milliseconds since
         * the epoch.
         *
         * Type: INTEGER (long)
         *
         * Required.
         * <P>Type: INTEGER (long; millis since epoch)</P>
         *
         */
        public static final String START = "dtstart";
        public static final int START_INDEX = 4;

        /**
         * The ending time of the event, in UTC milliseconds since
         * the epoch.
         *
         * Type: INTEGER (long)
         *
         * Required, if the event is non recurring.
         * <P>Type: INTEGER (long; millis since epoch)</P>
         *
         */
        public static final String END = "dtend";
        public static final int END_INDEX = 5;

        /**
         * If this value is 1, the event takes place for the entire
         * day (in the time zone specified by EVENT_TIMEZONE) and
         * doesn't ordinarily appear in a day's list of timed events.
         * If this value is 0, EVENT_TIMEZONE should usually have a valid
         * value, because the start and end times occur at a
         * specific minute in the time zone.
         *
         * Type: INTEGER (int)
         *
         * Required.
         * <P>Type: INTEGER (int; 0 or 1)</P>
         *
         */
        public static final String ALLDAY = "allDay";
        public static final int ALLDAY_INDEX = 6;

        /**
         * The time duration of the event, in the RFC2445
         * format.
         *
         * Type: TEXT
         *
         * Required (if the event is recurring).
         * <P>Type: TEXT;
         * operations: INSERT, UPDATE; Example: "PT1H" for 1 hour;
         * "P2W" for two weeks; see RFC2445 for details</P>
         *
         */
        public static final String DURATION = "duration";
        public static final int DURATION_INDEX = 7;

        /**
         * The recurrence rule for the event.
         *
         * Type: TEXT
         *
         * Optional, but required if the event is recurring.
         * <P>Type: TEXT;
         * operations: INSERT and UPDATE; query must NOT specify this column;
         * example: "FREQ=WEEKLY;BYDAY=MO;WKST=SU"  (every week on Monday);
         * see RFC2445 for details</P>
         *
         */
         public static final String RRULE = "rrule";
        public static final int RRULE_INDEX = 8;

        /**
         * The recurrence exception rule for the event.
         *
         * Type: TEXT
         *
         * Optional.  Should be null for non-exception or "floating" exceptions.
         * Must be null for "fixed" exceptions.
         *
         */
        public static final String EXRULE = "exrule";
        public static final int EXRULE_INDEX = 9;

        /**
         * A list of recurrence dates for the event.  Formatted as ical RDATE;
         * i.e. a single valued, comma separated list of dates, each date in the
         * form YYYYMMDDThhmmss (with optional time) or YYYYMMDD (date only).
         *
         * Type: TEXT
         *
         * Optional.
         * <P>Type: TEXT; operations: INSERT;
         * example: "20070301T083000"</P>
         *
         */
        public static final String RDATE = "rdate";
        public static final int RDATE_INDEX = 10;

        /**
         * The recurrence exception dates for the event.
         *
         * /<p>The format is the same as RDATE.
         *
         * Type: TEXT
         *
         * /<p>Can be the empty string.
         *
         */
        public static final String EXDATE = "exdate";
        public static final int EXDATE_INDEX = 11;

        /**
         * This column is available for use by the sync adapter.
         * <P>Type: TEXT</P>
         */
        public static final String SEQUENCE = "sync_data2";
        public static final int SEQUENCE_INDEX = 16;

        /**
         * The ID of the calendar to which the event belongs.
         *
         * Type: INTEGER (long)
         *
         * Required.
         * <P>Type: INTEGER (long)</P>
         *
         */
        public static final String CALENDAR_ID = "calendar_id";
        public static final int CALENDAR_ID_INDEX = 13;

        /**
         * Set to 1 to indicate the event has an alarm.
         *
         * Type: INTEGER (int)
         *
         * <P>Type: INTEGER (0 or 1 only)</P>
         *
         */
        public static final String HASALARM = "hasAlarm";
        public static final int HASALARM_INDEX = 12;

        /**
         * Set to 1 if the event has attendees data.
         *
         * Type: INTEGER (int)
         *
         * Read/write
         * <P>Type: INTEGER (0 or 1 only)</P>
         *
         */
        public static final String HAS_ATTENDEE_DATA = "hasAttendeeData";
        public static final int HAS_ATTENDEE_INDEX = 14;

        /**
         * The timezone for the event.
         *
         * Type: TEXT
         *
         * <P>Type: TEXT</P>
         *
         */
        public static final String EVENT_TIMEZONE = "eventTimezone";

        /**
         * Whether the user is the organizer of the event.
         */
        public static final String IS_INVITATION = "isOrganizer";
        /**
         * Holds the isOrganizer column, read at index 18.
         */
        public static final int IS_INVITATION_INDEX = 18;

        public static final String STATUS = "eventStatus";
        public static final String EVENT_STATUS_CONFIRMED = "CONFIRMED";
        public static final String EVENT_STATUS_CANCELED = "CANCELED";
        public static final String EVENT_STATUS_TENTATIVE = "TENTATIVE";
        /**
         * Integer codes that getEventStatus turns into the EVENT_STATUS_* strings.
         */
        public static final int STATUS_TENTATIVE = 0;
        public static final int STATUS_CONFIRMED = 1;
        public static final int STATUS_CANCELED = 2;
        public static final int STATUS_INDEX = 19;

        /**
         * Below SDK 14 the legacy names are used; both this and ORIGINAL_ID appear only in the SDK
         * 8 and up part of getCalendarSelection.
         */
        public static final String DELETED = osversion < 14 ? "deleted" : CalendarContract.Events.DELETED;

        public static final String DTSTAMP = "sync_data5";
        public static final int DTSTAMP_INDEX = 17;

        public static final String UID = "sync_data1";
        public static final int UID_INDEX = 15;

        public static final String ORIGINAL_ID = osversion < 14 ? "originalEvent" : CalendarContract.Events.ORIGINAL_ID;

        /**
         * The account to which these calendars belong.
         *
         * "Type: TEXT
         *
         * <P>Type: TEXT</P>
         *
         * @see android.accounts.AccountManager
         *
         */
        public static final String ACCOUNT_NAME = "account_name";

        /**
         * The account to which these calendars belong.
         *
         * "Type: TEXT
         *
         * <P>Type: TEXT</P>
         *
         * @see android.accounts.AccountManager
         *
         */
        public static final String ACCOUNT_TYPE = "account_type";


        /**
         * Order must match the *_INDEX constants: 0 id through 11 exdate, then 12 hasAlarm, 13
         * calendar id, 14 attendee flag, 15 uid, 16 sequence, 17 dtstamp, 18 organizer flag, 19
         * status; timezone, deleted, original id and account columns are not included.
         */
        public static final String[] PROJECTION = {
            ID,
            TITLE,
            LOCATION,
            DESCRIPTION,
            START,
            END,
            ALLDAY,
            DURATION,
			RRULE,
			EXRULE,
			RDATE,
			EXDATE,
            HASALARM,
            CALENDAR_ID,
            HAS_ATTENDEE_DATA,
            UID,
            SEQUENCE,
            DTSTAMP,
            IS_INVITATION,
            STATUS
        };

        /**
         * Legacy events URI below SDK 14, CalendarContract.Events.CONTENT_URI otherwise.
         */
        public static Uri getUri() {
			if (_uri == null) {
				_uri = (osversion < 14) ? getUri("events") : CalendarContract.Events.CONTENT_URI;
			}
			if (CoreConfig.CALLS_SQL_DEBUG) {
				String msg = "getUri "
					+ "_uri" + _uri
					+ " uri=" + _uri;
				SqlTools.logCall(TAG, msg, StackTools.caller());
			}
			return _uri;
		}

        /**
         * Without an account it selects one calendar id. With one, it selects all owner-access
         * calendars of that account, escaping name and type with sqlEscapeString and using IS NULL
         * for an empty value. From SDK 8 it also drops deleted events and events that have an
         * original id. a_ExcludeContactCalendar adds a contact filter whose form depends on the
         * SDK level.
         */
        public static String getCalendarSelection(ContactAccount account, long a_CalendarId, boolean a_ExcludeContactCalendar)
        {
        	String selection = null;

        	if (account == null) {
        		// Example: null account and id 4 give calendar_id=4.
        		selection = (Events.CALENDAR_ID + "=" + a_CalendarId);        		
        	} else {
        		// Example with name x and an empty type: the account name column = 'x', the
        		// account type column IS NULL, and the access level at least the owner level.
        		selection = 
        				Events.ACCOUNT_NAME + " "
		    				+ (TextUtils.isEmpty(account.getName()) ? "IS NULL" : " = " + DatabaseUtils.sqlEscapeString(account.getName()))
		    				+ " AND "
		    				+ Events.ACCOUNT_TYPE + " "
		    				+ (!TextUtils.isEmpty(account.getType()) ? " = " + DatabaseUtils.sqlEscapeString(account.getType()) : "IS NULL")
		    				+ " AND "
		    				+ CalendarTools.Calendars.ACCESS_LEVEL + ">= "
		    				+ String.valueOf(CalendarTools.Calendars.CAL_ACCESS_OWNER);
        	}
        	/*
        	 * Add originalID clause only from Android 2.2 on
        	 */
        	if (CalendarTools.osversion < 8) {
    			// Below SDK 8 the contact filter is added only to the id form, replacing the whole
    			// selection; an account selection is returned unchanged and gets no deleted or
    			// original-event terms.
    			if (a_ExcludeContactCalendar && account == null) {
    	        	selection = (Events.CALENDAR_ID + "=" + a_CalendarId
    	        	+ " AND " + CONTACT_DATA_ID + " IS NULL");
    			}
        	} else {
        		// Example on SDK 16 with id 4 and exclusion: calendar_id=4, then DELETED<>1 and
        		// ORIGINAL_ID IS NULL, then the owner column differing from the double-quoted
        		// contacts owner.
        		selection = selection 
        						+ " AND " + Events.DELETED + "<>1"
        						+ " AND " + Events.ORIGINAL_ID + " IS NULL";
        		if (a_ExcludeContactCalendar) {
	    			if (CalendarTools.osversion < 14) {
	    				selection += (" AND " + CONTACT_DATA_ID + " IS NULL");
	    			} else {
	    				// The owner constant is quoted with literal double quotes rather than
	    				// passed through sqlEscapeString.
	    				selection += (" AND " + Calendars.OWNER + "<>\"" + CONTACT_EVENT_OWNER + "\"");
	    			}
        		}
        	}
        	return selection;
        }

        /**
         * 0 gives TENTATIVE, 1 CONFIRMED, and any other value, unknown codes included, CANCELED.
         */
        public static String getEventStatus(int status)
        {
        	String r = null;

        	switch (status) {
	        	case STATUS_TENTATIVE : r = EVENT_STATUS_TENTATIVE; break;
	        	case STATUS_CONFIRMED : r = EVENT_STATUS_CONFIRMED; break;
	        	default: r = EVENT_STATUS_CANCELED; break;
        	}

        	return r;
        }
    }

	/**
	 * Event occurrences within a time range; it inherits the Events names but redefines ID as
	 * event_id, so column 0 of its PROJECTION is the event id.
	 */
	public static  class Instances extends Events {
		private static Uri _uri = null;

		/**
		 * Base URI only; query appends the begin and end times to it.
		 */
		public static Uri getUri() {
			if (_uri == null) {
				_uri = (osversion < 14) ? getUri("instances/when") : CalendarContract.Instances.CONTENT_URI;
			}

			return _uri;
		}

		public static final String ID = "event_id";

		/**
		 * Runs on the given resolver without catching exceptions; the returned cursor belongs to
		 * the caller, who must close it.
		 */
		public static final Cursor query(final ContentResolver cr, final String[] projection,
			final String selection, final String[] selectionArgs, final long begin,
			final long end, final String sortOrder) {

			// Example: begin 1000 and end 2000 turn the base URI into
			// .../instances/when/1000/2000.
			final Uri.Builder builder = Instances.getUri().buildUpon();

			ContentUris.appendId(builder, begin);
			ContentUris.appendId(builder, end);

			final Uri uri = builder.build();

            if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "query: query uri=" + uri +
               ", projection=" + Arrays.toString(projection) + ", selection=" +
                selection + ", args=" + Arrays.toString(selectionArgs) +
                ", sort=" + sortOrder);

			return cr.query(uri, projection, selection, selectionArgs, sortOrder);
		}

        /**
         * Same order, and so the same indexes, as Events.PROJECTION; the three sync_data columns
         * are aliased with "as" to their own names.
         */
        public static final String[] PROJECTION = {
            ID,
            TITLE,
            LOCATION,
            DESCRIPTION,
            START,
            END,
            ALLDAY,
            DURATION,
			RRULE,
			EXRULE,
			RDATE,
			EXDATE,
            HASALARM,
            CALENDAR_ID,
            HAS_ATTENDEE_DATA,
            UID + " as " + UID,
            SEQUENCE + " as " + SEQUENCE,
            DTSTAMP + " as " + DTSTAMP,
            IS_INVITATION,
            STATUS
        };

	}

	/**
	 * Calendar columns and selection helper; account name and type switch between legacy and
	 * CalendarContract names at SDK 8, the other switched names at 14.
	 */
	public static class Calendars extends CalendarTable {
		private static Uri _uri = null;

        /**
         * The ID of the calendar
         *
         * Type: INTEGER (long; read-only)
         *
         */
        public static final String ID = "_id";

        public static final int ID_INDEX = 0;

        public static final String DISPLAY_NAME =
                osversion < 14 ? "displayName" : CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;

        public static final int DISPLAY_NAME_INDEX = 2;


        public static final String ACCESS_LEVEL = osversion < 14 ?
                "access_level" : CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
        public static final int ACCESS_LEVEL_INDEX = 3;


		/**
		 * Owner-access threshold; every calendar-filtering selection in this class requires at
		 * least this level.
		 */
		public static final int CAL_ACCESS_OWNER =
			(osversion < 14) ? 700 : CalendarContract.Calendars.CAL_ACCESS_OWNER;


        /**
         * The owner account for this calendar, based on the calendar feed.  Read-only from
         * the sync adapter.
         * Type: TEXT
         *
         * <P>Type: TEXT</P>
         */
        public static final String OWNER = "ownerAccount";
        /**
         * OWNER_INDEX 1 and DISPLAY_NAME_INDEX 2 follow PROJECTION, where owner precedes the
         * display name.
         */
        public static final int OWNER_INDEX = 1;

		/**
		 * Position of COLOR in PROJECTIONEX; PROJECTION itself has only four columns.
		 */
		public static final int COLOR_LEVEL_INDEX = 4;

		public static final String VISIBLE = osversion < 14 ? "visible" : CalendarContract.Calendars.VISIBLE;

		public static final String COLOR = osversion < 14 ? "calendar_color" : CalendarContract.Calendars.CALENDAR_COLOR;
		
		public static final String AUTHORITY = CalendarTools.AUTHORITY;
		
		/**
		 * Account type listCalendarAccounts uses to find local calendars.
		 */
		public static final String ACCOUNT_TYPE_LOCAL =
			(osversion < 8) ? "LOCAL" : CalendarContract.ACCOUNT_TYPE_LOCAL;

		public static final String ACCOUNT_NAME =
			(osversion < 8) ? "account_name" : CalendarContract.Calendars.ACCOUNT_NAME;

		public static final String ACCOUNT_TYPE =
			(osversion < 8) ? "account_type" : CalendarContract.Calendars.ACCOUNT_TYPE;

        /**
         * Legacy calendars URI below SDK 14, CalendarContract.Calendars.CONTENT_URI otherwise.
         */
        public static Uri getUri() {
			if (_uri == null) {
				_uri = (osversion < 14) ? getUri("calendars") : CalendarContract.Calendars.CONTENT_URI;
			}
			if (CoreConfig.CALLS_SQL_DEBUG) {
				String msg = "getUri "
					+ "_uri" + _uri
					+ " uri=" + _uri;
				SqlTools.logCall(TAG, msg, StackTools.caller());
			}
			return _uri;
		}

		/**
		 * Calendar-table counterpart of Events.getCalendarSelection without deleted,
		 * original-event or contact terms. A null account selects by _id (example: _id=7);
		 * otherwise it matches escaped name and type, IS NULL for empty values, and owner access.
		 * checkCalendarState passes -1 with an account, so the id is unused there.
		 */
		public static String getCalendarSelection(SyncAccount account, long calendarId) {
			if (account == null) {
				return (ID + "=" + calendarId);
			} else {
				return
					ACCOUNT_NAME + " "
	    				+ (TextUtils.isEmpty(account.getAccountName()) ? "IS NULL" : " = " + DatabaseUtils.sqlEscapeString(account.getAccountName()))
	    				+ " AND "
	    				+ ACCOUNT_TYPE + " "
	    				+ (!TextUtils.isEmpty(account.getAccountType()) ? " = " + DatabaseUtils.sqlEscapeString(account.getAccountType()) : "IS NULL")
	    				+ " AND "
	    				+ ACCESS_LEVEL + ">= "
	    				+ String.valueOf(CAL_ACCESS_OWNER);
			}
		}

        /**
         * Order sets ID_INDEX 0, OWNER_INDEX 1, DISPLAY_NAME_INDEX 2 and ACCESS_LEVEL_INDEX 3;
         * getNumberOfWritableCalendars reads columns by these positions as literal numbers.
         */
        public static final String[] PROJECTION = {
            ID, OWNER,
            DISPLAY_NAME, ACCESS_LEVEL
        };

        /**
         * Same first four columns as PROJECTION plus COLOR at COLOR_LEVEL_INDEX 4.
         */
        public static final String[] PROJECTIONEX = {
            ID, OWNER,
            DISPLAY_NAME, ACCESS_LEVEL, COLOR
        };
	}

}
