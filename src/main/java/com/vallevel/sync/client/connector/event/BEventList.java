/*
 * Adapts the device calendar provider to the sync engine's EventList interface. The constructor
 * reads settings from the XML parameter map and checks the calendar. The class then hands the
 * engine an enumeration of event ids and BEvent items. Deletes either go straight to the content
 * resolver or are queued in a BatchModeCollector between batchModeStart and batchModeEnd, and
 * reminder rows can be preloaded per event for a batch. The inner TAttendee and TAlarm types wrap
 * attendee and reminder rows, converting between provider integer codes and vCalendar-style
 * strings. setSyncMode has to run before the first ids or count call, because getEnumeration
 * caches whichever enumeration type it builds first.
 */
package com.vallevel.sync.client.connector.event;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.EventList;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.database.BatchModeCollector;
import com.vallevel.tools.database.SelectInIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Many interface methods give fixed answers (null, false, 0, -1) or have empty bodies. The working
 * paths are configuration, enumeration, item loading, deletion, batching, and the attendee, alarm
 * and deduplication helpers.
 */
public class BEventList implements EventList {

    private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
    private static final String TAG = "SYNC - BEventList - ";
    /**
     * Keys looked up in the strXMLParam map by the constructor; an absent or empty value leaves
     * the matching default in place.
     */
    private static final String PARAM_ALL_CALENDARS_AS_ONE = "backupAccountCalendarsAsOne";
    private static final String PARAM_ENABLE_MEETING = "EnableMeeting";
    private static final String PARAM_FILTER_BIRTHDAY = "filterBirthday";
    public static final String PARAM_CHECK_DEDUPLICATION = "checkDeduplication";

    /**
     * Set only by setSyncMode: true when the all-calendars feature is enabled and the mode is not
     * an import mode. It decides whether getEnumeration builds a CalendarEventEnumeration.
     */
    private boolean _backupAccountCalendarsAsOne;

    /**
     * Whether or not to filter birthday events
     */
    protected boolean _bFilterBirtDay = true;
    /**
     * Starts as the shared BEvent.mSupportedFields array. The constructor may swap in a shorter
     * copy without the meeting field; the shared array itself is never written here.
     */
    private int [] _supportedFields = BEvent.mSupportedFields;

    /**
     * Null until batchModeStart creates it. While it is non-null, delete queues operations here
     * instead of deleting immediately.
     */
    private BatchModeCollector _batchModeCollector;
    /**
     * Built lazily by getEnumeration and then reused by count, ids and close.
     */
    private EventEnumeration _eventEnumeration;
    
    protected int _dbId;
    protected Context _context;
    protected Map<String, String> _strXMLParam;
    protected String _clientDbName;
    private long _calendarId;
    private ContactAccount _calendarAccount;
    /**
     * Filled by preloadListOfAlarms. Once non-null, getListOfAlarms answers only from this map and
     * no longer queries the provider.
     */
    private LongSparseArray<List<TAlarm>> _mapOfAlarms;
    private boolean _checkDeduplication = false;
    /**
     * Hash codes of title-plus-start strings of existing events; stays null unless deduplication
     * is enabled.
     */
    private List<Integer> _existingEventList = null;
    
    /**
     * One attendee row, convertible in both directions: from parsed meeting values to provider
     * ContentValues, and from a provider cursor back to strings.
     */
    protected class TAttendee{
        /*
         * CalendarContract.Attendees.ATTENDEE_STATUS
         */
        public static final int ATTENDEE_STATUS_NONE = 0;
        public static final int ATTENDEE_STATUS_ACCEPTED = 1;
        public static final int ATTENDEE_STATUS_DECLINED = 2;
        public static final int ATTENDEE_STATUS_INVITED = 3;
        public static final int ATTENDEE_STATUS_TENTATIVE = 4;
        
        public static final int RELATIONSHIP_NONE = 0;
        public static final int RELATIONSHIP_ATTENDEE = 1;
        public static final int RELATIONSHIP_ORGANIZER = 2;
        public static final int RELATIONSHIP_PERFORMER = 3;
        public static final int RELATIONSHIP_SPEAKER = 4;
        
        public static final int TYPE_NONE = 0;
        public static final int TYPE_REQUIRED = 1;
        public static final int TYPE_OPTIONAL = 2;
        public static final int TYPE_RESOURCE = 3;
        
        public int _attendeeId;
        public String _attendeeEmail;
        public String _attendeeType;
        public String _attendeeStaus;
        public String _attendeeRole;
        public String _attendeeName;

        /**
         * Reads role, name, status, type and email from positions 0, 1, 2, 4 and 5 of the value
         * array. The array therefore needs at least six entries, matching the six elements
         * stringArraySize reports for the meeting field.
         */
        public TAttendee(String[] rdtval) {
            _attendeeRole = rdtval[0];
            _attendeeName = rdtval[1];
            _attendeeStaus = rdtval[2];
            _attendeeType = rdtval[4];
            _attendeeEmail = rdtval [5];
            
        }

        /**
         * Builds a provider row for the given event id; role, status and type strings not
         * recognised below fall back to a default code rather than failing.
         */
        public ContentValues getAttendeeContentValues(String eventId) {
            ContentValues att_values = new ContentValues();

            att_values.put("event_id", eventId);
            // The name is written only when non-empty; email is written even when null.
            if (!TextUtils.isEmpty(_attendeeName)) {
                att_values.put("attendeeName", _attendeeName);
            }

            att_values.put("attendeeEmail", _attendeeEmail);

            int relationship;

            if (TextUtils.equals("ORGANIZER", _attendeeRole)) {
                relationship = RELATIONSHIP_ORGANIZER;
            } else if(TextUtils.equals("ATTENDEE", _attendeeRole)) {
                relationship= RELATIONSHIP_ATTENDEE;
            } else {
                relationship = RELATIONSHIP_NONE;
            }


            att_values.put("attendeeRelationship", relationship);

            int vcalstate;
            if (TextUtils.equals("ACCEPTED", _attendeeStaus)) {
                vcalstate = ATTENDEE_STATUS_ACCEPTED;
            } else if(TextUtils.equals("DECLINED", _attendeeStaus)) {
                vcalstate = ATTENDEE_STATUS_DECLINED;
            } else if(TextUtils.equals("NEEDS-ACTION", _attendeeStaus)) {
                vcalstate = ATTENDEE_STATUS_INVITED;
            } else if(TextUtils.equals("TENTATIVE", _attendeeStaus)) {
                vcalstate = ATTENDEE_STATUS_TENTATIVE;
            } else {
                vcalstate = ATTENDEE_STATUS_NONE;
            }

            att_values.put("attendeeStatus", vcalstate);

            int type;
            // For example "REQUEST" gives TYPE_OPTIONAL. Any other text, including null, gives
            // TYPE_RESOURCE.
            if (TextUtils.equals("REQUIRE", _attendeeType)) {
                type = TYPE_REQUIRED;
            } else if (TextUtils.equals("REQUEST", _attendeeType)) {
                type = TYPE_OPTIONAL;
            } else {
                type = TYPE_RESOURCE;
            }

            att_values.put("attendeeType", type);

            return att_values;
        }

		/**
		 * Reads an attendee row by column position: 0 id, 2 email, 3 name, 4 relationship, 5
		 * status, 6 type.
		 */
		public TAttendee(Cursor aCursor) {
            _attendeeId = aCursor.getInt(0);
            _attendeeEmail = aCursor.getString(2);
            _attendeeName = aCursor.getString(3);

            int relationship = aCursor.getInt(4);
            switch (relationship) {
            case RELATIONSHIP_ORGANIZER:
                _attendeeRole = "ORGANIZER";
                break;
            case RELATIONSHIP_ATTENDEE:
            // Every relationship other than organizer, including none, performer and speaker, is
            // read back as "ATTENDEE".
            default:
                _attendeeRole = "ATTENDEE";
                break;
            }

            int state = aCursor.getInt(5);
            switch (state) {
            case ATTENDEE_STATUS_ACCEPTED:
                _attendeeStaus = "ACCEPTED";
                break;
            case ATTENDEE_STATUS_DECLINED:
                _attendeeStaus = "DECLINED";
                break;
            case ATTENDEE_STATUS_INVITED:
                _attendeeStaus = "NEEDS-ACTION";
                break;
            case ATTENDEE_STATUS_NONE:
                _attendeeStaus = "DELEGATED";
                break;
            case ATTENDEE_STATUS_TENTATIVE:
                _attendeeStaus = "TENTATIVE";
                break;
            // A status code outside the five known values leaves _attendeeStaus null.
            default:
                break;
            }

            int type = aCursor.getInt(6);
            switch (type) {
            case TYPE_OPTIONAL:
                _attendeeType = "REQUEST";
                break;
            case TYPE_REQUIRED:
                _attendeeType = "REQUIRE";
                break;
            case TYPE_RESOURCE:
            // Resource and unknown types read as "REQUEST". Writing such an attendee back through
            // getAttendeeContentValues therefore yields TYPE_OPTIONAL (2), not TYPE_RESOURCE (3).
            default:
                _attendeeType = "REQUEST";
                break;
            }

        }

        /**
         * Uses the same five text fields as equals and leaves out _attendeeId. Two rows with
         * identical details are therefore equal and hash alike even when their row ids differ.
         */
        @Override
        public int hashCode() {
            int result = -1;
            result = BUtils.createHash(result, _attendeeEmail);
            result = BUtils.createHash(result, _attendeeName);
            result = BUtils.createHash(result, _attendeeRole);
            result = BUtils.createHash(result, _attendeeStaus);
            result = BUtils.createHash(result, _attendeeType);

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TAttendee other = (TAttendee) obj;
            if (_attendeeEmail == null) {
                if (other._attendeeEmail != null)
                    return false;
            } else if (!_attendeeEmail.equals(other._attendeeEmail))
                return false;
            if (_attendeeName == null) {
                if (other._attendeeName != null)
                    return false;
            } else if (!_attendeeName.equals(other._attendeeName))
                return false;
            if (_attendeeRole == null) {
                if (other._attendeeRole != null)
                    return false;
            } else if (!_attendeeRole.equals(other._attendeeRole))
                return false;
            if (_attendeeStaus == null) {
                if (other._attendeeStaus != null)
                    return false;
            } else if (!_attendeeStaus.equals(other._attendeeStaus))
                return false;
            if (_attendeeType == null) {
                if (other._attendeeType != null)
                    return false;
            } else if (!_attendeeType.equals(other._attendeeType))
                return false;

            return true;
        }

        @Override
        public String toString() {
            return "TAttendee [_attendeeId=" + _attendeeId
                    + ", _attendeeEmail=" + _attendeeEmail
                    + ", _attendeeType=" + _attendeeType + ", _attendeeStaus="
                    + _attendeeStaus + ", _attendeeRelationship="
                    + _attendeeRole + ", _attendeeName=" + _attendeeName + "]";
        }
    }
    
    /**
     * One reminder row read by position: column 0 id, 2 minutes, 3 method. preloadListOfAlarms
     * reads column 1 separately as the owning event id.
     */
    protected class TAlarm{
        public int _alarmId;
        public int _minutes;
        public int _method;

        public TAlarm(Cursor aCursor) {
            _alarmId = aCursor.getInt(0);
            _minutes = aCursor.getInt(2);
            _method = aCursor.getInt(3);
        }
    }
	/**
	 * Taken from the backupAccountCalendarsAsOne parameter. setSyncMode combines it with the sync
	 * mode, and it also decides when checkCalendar runs.
	 */
	private boolean _calendarsAsOneFeatureEnabled=false;
    
	/**
	 * Settings are read in a fixed order: deduplication flag, database name, birthday filter,
	 * meeting field, calendars-as-one. The calendar check then runs, and the sync calendar id and
	 * account load after it. Only then is the deduplication scan done, if enabled.
	 */
	public BEventList(int dbid, Context context, Map<String, String> strXMLParam) throws SyncException {
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG +  "BEventList with dbid " + dbid);
		_context = context;
		_strXMLParam = strXMLParam;
        _dbId = dbid;
        
    	String ptr;
    	_checkDeduplication = false;
	    // Boolean.valueOf yields true only for "true" in any letter case; any other non-empty text
	    // turns deduplication off.
	    if(!TextUtils.isEmpty(ptr = strXMLParam.get(PARAM_CHECK_DEDUPLICATION))){
	    	_checkDeduplication = Boolean.valueOf(ptr);
	    }
	    if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG +  "initConnector() - _checkDeduplication " + _checkDeduplication);

		// Without a DbName entry, the name comes from BConnectorFactory for this dbid.
		if(!TextUtils.isEmpty(ptr = strXMLParam.get("DbName"))) {
			_clientDbName = ptr;
		}
		else {
			_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(_dbId);
		}

		if(!TextUtils.isEmpty(ptr = strXMLParam.get(PARAM_FILTER_BIRTHDAY))) {
		    _bFilterBirtDay = Boolean.parseBoolean(ptr);
		}

		// The meeting field is removed only when EnableMeeting is present and parses to false; an
		// absent parameter keeps it.
		if(!TextUtils.isEmpty(ptr = strXMLParam.get(PARAM_ENABLE_MEETING)) &&
				Boolean.parseBoolean(ptr)==false) {
			// remove the meeting field (109) from the supported fields
			int [] supportedFields = new int [_supportedFields.length-1];
			int meetingIndex=0;
			for(meetingIndex=0; meetingIndex<_supportedFields.length;meetingIndex++) {
				if(_supportedFields[meetingIndex]==109) {
					break;
				}
			}
			
			// When 109 is not in the list, the loop ends at the array length and the shorter array
			// is simply dropped.
			if(meetingIndex<_supportedFields.length) {
				System.arraycopy(_supportedFields, 0, supportedFields, 0, meetingIndex);
				System.arraycopy(_supportedFields, meetingIndex+1, supportedFields, meetingIndex, _supportedFields.length-meetingIndex-1);
				_supportedFields = supportedFields;
			}
		}
		
		if (!TextUtils.isEmpty(ptr = strXMLParam.get(PARAM_ALL_CALENDARS_AS_ONE))) {
		    _calendarsAsOneFeatureEnabled = Boolean.parseBoolean(ptr);
		}
		// When the feature is off, the check runs now with _backupAccountCalendarsAsOne still
		// false. When it is on, the check waits for setSyncMode, because its argument depends on
		// the mode.
		if (!_calendarsAsOneFeatureEnabled) {
	        checkCalendar();
		}
        // Loaded after the calendar check so that, if the check throws, construction stops before
        // these lookups. getCalendarId and getCalendarAccount return these values.
        _calendarId = CalendarTools.loadCalendarIdForSync(_context);
        _calendarAccount = CalendarTools.loadCalendarAccountForSync(_context);

        // The deduplication list is built only here; no other method of this class adds to it.
        if(_checkDeduplication) {
        	fetchEventsForDeDuplication();
        }
	}
	
    /**
     * Example: with the feature enabled, an export mode sets the flag true, while an import mode
     * sets it false. The calendar is then checked with that value; with the feature off, the
     * constructor has already done the check.
     */
    public void setSyncMode(int mode) throws SyncException {
        _backupAccountCalendarsAsOne = _calendarsAsOneFeatureEnabled && !PARSERENUM.SyncMode.isImportMode(mode);
        if (_calendarsAsOneFeatureEnabled) {
            checkCalendar();
        }
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "setSyncModeIsExport: sync mode = " + mode + ", backup all calendars = " + _backupAccountCalendarsAsOne);
    }
	
    /**
     * The type is fixed on first use. Calling setSyncMode after count or ids does not switch
     * between the all-calendars and single-calendar enumerations.
     */
    private EventEnumeration getEnumeration() {
        if (_eventEnumeration == null) {
            if (_backupAccountCalendarsAsOne) {
                _eventEnumeration = new CalendarEventEnumeration(_context, this);
            }
            else {
                _eventEnumeration = new EventEnumeration(_context, this);
            }
        }
        return _eventEnumeration;
    }

    /**
     * The log messages read the codes as follows: 3 means a calendar is decided and passes. 2
     * means the user must choose a calendar and throws 23; 1 means no calendar exists and throws
     * 24. Any other value throws 5.
     */
    private void checkCalendar() throws SyncException {
        switch(CalendarTools.checkCalendarState(_context, _backupAccountCalendarsAsOne, null)){
        case 3:
            if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "BEventList: calendar ID is decided.");
            /* all good */
            break;

        case 2:
            if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "BEventList: calendar ID is NOT decided (need to choose)");
            throw new SyncException(23, "Need to choose a calendar to sync.");

        case 1:
            if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "BEventList: no calendar identified (empty).");
            throw new SyncException(24, "No available calendar to sync.");

        default:
            if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "BEventList: error while identifying calendars");
            throw new SyncException(5, "Error querying calendars.");
        }
    }

    protected long getCalendarId() {
        return _calendarId;
    }

    protected ContactAccount getCalendarAccount() {
        return _calendarAccount;
    }

    @Override
    public boolean supportSyncAccount() {
        return false;
    }

    @Override
    public boolean usePersonalSyncAdapter() {
        return false;
    }

    @Override
    public boolean supportDetectionModifications() {
        return false;
    }

    @Override
    public void resume(DataInputStream is) {
    }

    @Override
    public void suspend(DataOutputStream os) {
    }

    /**
     * Returns the Android Context given to the constructor.
     */
    @Override
    public Object getParameters() {
        return _context;
    }

    /**
     * -1 tells BEvent that no existing provider row backs the new event.
     */
    @Override
    public Event createEvent() {
        return createEvent(-1);
    }

    public Event createEvent(long eventid) {
        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG +  "createEvent");
    	return new BEvent(_context, eventid, this);
    }

    @Override
    public Event importEvent(Event event) {
        return null;
    }

    /**
     * Deletion goes by the event's id string through delete, so batching applies here too. A null
     * event is only logged.
     */
    @Override
    public void removeEvent(Event anEvent) {
        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "removeEvent");
    	if(anEvent!=null){
    		delete(anEvent.getId());
    	}
    	else {
    	    Log.e(CoreConfig.TAG_APP, TAG + "removeEvent: event is null");
    	}
    }

    @Override
    public void close() {
        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "close");
        // This also builds the enumeration if none exists yet, in order to close it.
        getEnumeration().close();
    }

    /**
     * The id must parse as a long. Text that does not parse is logged and leaves id at -1, so
     * nothing is deleted. Example: "42" targets the Events URI with 42 appended, either queued in
     * the batch or deleted at once.
     */
    @Override
    public void delete(String index) {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "delete: event id " + index);
    	long id=-1;
    	try {
			id=Long.parseLong(index);
		} catch (NumberFormatException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "delete: invalid id", e);
		}
    	if(id!=-1 ) {
    		if(_batchModeCollector!=null){
    			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "delete: add to batch list");
    			Uri eventUri = ContentUris.withAppendedId(CalendarTools.Events.getUri(), id);
    			_batchModeCollector.addDelete(ContentProviderOperation.newDelete(eventUri).build());
    		}
    		else {
    			_context.getContentResolver().delete(ContentUris.withAppendedId(CalendarTools.Events.getUri(), id), null, null);
    		}
    	}
    }

    @Override
    public String getName() {
        return _clientDbName;
    }
    
    /**
     * Returns false whenever deduplication is off or the scan never built a list. A match only
     * occurs for a hash built the same way as in fetchEventsForDeDuplication, from title followed
     * by start time.
     */
    public boolean isEventExist(int aEventHashCode){
    	if(_checkDeduplication && _existingEventList != null) {
    		if(LOCAL_DEBUG)  Log.d(CoreConfig.TAG_APP, TAG + "isEventExist: event HashCode "+aEventHashCode);
    		if (_existingEventList.contains(aEventHashCode)){
        		Log.d(CoreConfig.TAG_APP, TAG +"isEventExist: event already exist "+aEventHashCode);
    			return true;
    		}
    	}
    	return false;
    }

    @Override
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /**
     * Returns a fixed value, not the _dbId passed to the constructor.
     */
    @Override
    public int getDbId() {
        return 2048;
    }

    /**
     * The meeting field (109) is an array of six strings, matching what the TAttendee array
     * constructor reads; every other field reports 0.
     */
    @Override
    public int stringArraySize(int field) {
        if( field == 109 )
            return 6;
        else
            return 0;
    }

    @Override
    public int maxCategories() {
        return 0;
    }

    @Override
    public int[] getSupportedFields() {
        return _supportedFields;
    }

    /**
     * A new array is built on each call, so callers may change it freely.
     */
    @Override
    public int[] getSupportedAttributes(int field) {
        // attributes supported by the meeting field
        if(field == 109) {
            return new int[] {
                2,
                16,
                4,
                32,
                8
            };
        }
        else
            return null;
    }

    /**
     * Answers true for any field and attribute pair, independent of getSupportedAttributes.
     */
    @Override
    public boolean isSupportedAttribute(int field, int attribute) {
        return true;
    }

    /**
     * Maps field ids to data-type codes. Any field not listed, including unsupported ones, gets 4.
     */
    @Override
    public int getFieldDataType(int field) {
        switch(field) {
        case 109:
            return 5;
        case 102:
        case 106:
            return 2;
        case 100:
        case 105:
            return 3;
        default:
            return 4;
        }
    }

    /**
     * Scans the current supported list, so the meeting field reports unsupported after the
     * constructor removed it.
     */
    @Override
    public boolean isSupportedField(int field) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSupportedField for " + field);
        for (int current : getSupportedFields()) {
            if (field == current) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int[] getSupportedRepeatRuleFields(int field) {
        return null;
    }

    @Override
    public void onNewGeneratedUID(long swindleId, String uid) {
    }

    @Override
    public boolean getDontReverseFormattedName() {
        return false;
    }

    @Override
    public void setDontReverseFormattedName(boolean dontReverse) {
    }

    @Override
    public void renameCategory(String oldName, String newName) {
    }

    @Override
    public void deleteCategory(String categoryName, boolean deleteAfterContactRemove) {
    }

    @Override
    public void addCategory(String categoryName) {
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    /**
     * Goes through getEnumeration, so calling count first fixes the enumeration type for the rest
     * of the session.
     */
    @Override
    public int count() {
        int count = getEnumeration().getCount();
        if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "count() # of events: " + count);
        return count;
    }

    @Override
    public String getArrayElementLabel(int field, int arrayElement) {
        return null;
    }

    @Override
    public void setGroupId(String groupId) {
    }

    @Override
    public Enumeration<PIMItem> items() {
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(String category) {
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(PIMItem matchingItem) {
        return null;
    }

    /**
     * The id text must parse as a long, and a NumberFormatException propagates. Without
     * includeAllData, the returned BEvent carries only its id and nothing is loaded.
     */
    @Override
    public PIMItem getItem(TSyncId id, boolean includeAllData, IFields dataToInclude) {
        long eventId = Long.parseLong(id.getId());
        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getItem() for id " + eventId);

        BEvent vevent = (BEvent)createEvent(eventId);
        if (includeAllData) {
            vevent.load(dataToInclude);
        }
        return vevent;
    }

    /**
     * Parameters are set on the cached enumeration and the same object is returned. A second call
     * resets the parameters on that shared instance rather than creating a new one.
     */
    @Override
    public Enumeration<TSyncId> ids(int category, IFields dataToInclude, IPIMFilterRecord filter) {
        getEnumeration().setEnumerationParams(category, dataToInclude, filter);
        return getEnumeration();
    }

    @Override
    public Enumeration<PIMItem> itemsByCategory(String category) {
        return null;
    }

    @Override
    public int groupingArrayPos(int field, int elt, IFields fieldToInclude) {
        return -1;
    }

    @Override
    public boolean isGroupingField(int field) {
        return false;
    }

    @Override
    public int getGroupingField(int elt, IFields fieldsToInclude) {
        return -1;
    }

    @Override
    public int maxValues(int field) {
        return 0;
    }

    @Override
    public boolean isCategory(String category) {
        return false;
    }

    public Enumeration<TSyncId> ids(int category, boolean includeAllData) {
        return null;
    }

    @Override
    public boolean isSupportedArrayElement(int elt, int arrayElement) {
        return false;
    }

    @Override
    public int[] getSupportedArrayElements(int elt) {
        return null;
    }
    
    /**
     * Has two modes. After a preload, the result comes from _mapOfAlarms, and an event with no
     * reminders there gives null. Without a preload, the reminders table is queried for this
     * event, and a list is returned even when empty.
     */
    protected List<TAlarm> getListOfAlarms(long eventId) {
        if (_mapOfAlarms != null)
            return _mapOfAlarms.get(eventId);
        else {
            List<TAlarm> alarmsList = new ArrayList<TAlarm>();
            int count = 0;
            Cursor cursor = null;
            try {
                if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfAlarms: retrieving number of alarms associated to the event " + eventId);
                // The event id is passed as a bound selection argument rather than placed in the
                // selection text.
                cursor = _context.getContentResolver().query(CalendarTools.Reminders.getUri(),
                        CalendarTools.Reminders.PROJECTION, "event_id=?",
                        new String[] { String.valueOf(eventId) }, null);
                if (cursor != null) {
                    count = cursor.getCount();
                    while (cursor.moveToNext()) {
                        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfAlarms: saving first alarm ID");
                        alarmsList.add(new TAlarm(cursor));
                    }
                } else {
                    Log.w(CoreConfig.TAG_APP, TAG + "getNumberOfAlarms: cannot query list of alarms for event " + eventId);
                }
            } catch (Exception e) {
                Log.e(CoreConfig.TAG_APP, TAG + "getNumberOfAlarms: exception while retrieving number of alarms", e);
            } finally {
                if (cursor != null) {
                    if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfAlarms: closing cursor.");
                    cursor.close();
                }
            }
            if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNumberOfAlarms: number of alarms: " + count);

            return alarmsList;
        }
    }

    /**
     * Attendees are always queried fresh per event; there is no preload for them as there is for
     * alarms. A failed query yields an empty or partial list, never null.
     */
    protected List<TAttendee> getListOfAttendees (long eventId) {
        List<TAttendee> attList = new ArrayList<TAttendee>();
        Cursor cursor = null;

        int count = 0;
        try {
            if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getListOfAttendees: retrieving number of attendees associated to the event " + eventId);
            cursor = _context.getContentResolver().query(CalendarTools.Attendees.getUri(),
                    CalendarTools.Attendees.PROJECTION, "event_id=?",
                    new String[] { String.valueOf(eventId) }, null);
            if (cursor != null) {
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getListOfAttendees: saving first attendee ID");
                    attList.add( new TAttendee(cursor));
                }
            } else {
                Log.w(CoreConfig.TAG_APP, TAG + "getListOfAttendees: cannot query list of attendee for event " + eventId);
            }
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, TAG + "getListOfAttendees: exception while retrieving number of attendee", e);
        } finally {
            if (cursor != null) {
                if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getListOfAttendees: closing cursor.");
                cursor.close();
            }
        }
        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getListOfAttendees: number of attendees: " + count);

        return attList;
    }

    /**
     * Reads reminders for all given event ids through SelectInIterator and groups them by event
     * id, so later getListOfAlarms calls need no query.
     */
    private void preloadListOfAlarms(List<String> aGivenIdList) {
        int length = aGivenIdList.size();
        
        if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "preloadListOfAlarms");
        
        String[] projection = CalendarTools.Reminders.PROJECTION;
        
        // A new map replaces any earlier one, so reminders preloaded by a previous batch are
        // dropped.
        _mapOfAlarms = new LongSparseArray<List<TAlarm>>(length);
        SelectInIterator iter = new SelectInIterator(_context, CalendarTools.Reminders.getUri(), 
                projection, "event_id IN ", null, aGivenIdList.iterator(), aGivenIdList.size());
        while (iter.hasNext()) {
            Cursor cursor = iter.next();
            if (cursor != null) {
                // Column 1 holds the owning event id, which is used as the grouping key; TAlarm
                // reads the other columns.
                long evId = cursor.getLong(1);
                List<TAlarm> listOfAlarms = _mapOfAlarms.get(evId);
                if (listOfAlarms == null) {
                    listOfAlarms = new ArrayList<TAlarm>();
                    _mapOfAlarms.put(evId, listOfAlarms);
                }
                listOfAlarms.add( new TAlarm(cursor));
            }
        }
        iter.close();
    }
    
    @Override
    public IBatchModeCollector getBatchModeCollector() {
    	return _batchModeCollector;
    }
    
	/**
	 * Starts batching: deletes are queued from now on, and reminders for the given ids are
	 * preloaded when the list is non-empty.
	 */
	@Override
	public void batchModeStart(List<String> aGivenIdList) {
		// When VersionTools reports a version below 5, no collector is created and no alarms are
		// preloaded.
		if(VersionTools.getPlateformSdkVersion()<5){
			return;
		}
		// Operations are collected against the calendar provider authority, so commit applies them
		// to that provider only.
		_batchModeCollector = new BatchModeCollector(_context, CalendarTools.Calendars.AUTHORITY);
		if(aGivenIdList != null && aGivenIdList.size()>0) {
		    preloadListOfAlarms(aGivenIdList);
		}
	}
	
	@Override
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> aCmdList,Map<TSyncItem, TSyncId> aBatchEnd) {
	}

	/**
	 * Commits the queued operations and returns their result; returns null when batchModeStart
	 * never created a collector.
	 */
	@Override
	public IBatchModeCollector.BatchModeResult batchModeEnd() {
		if(_batchModeCollector!=null){
			return _batchModeCollector.commit();
		}
		return null;
	}
	
	/**
	 * Builds _existingEventList from every row in the events table, since no selection is passed.
	 * Each row contributes one hash of its title text followed by its start time.
	 */
	private void fetchEventsForDeDuplication(){		
		Cursor cursor = null;
		try {
			_existingEventList = new ArrayList<Integer>();
			 String[] projectionCalendar = CalendarTools.Events.PROJECTION;
			 cursor = _context.getContentResolver().query(CalendarTools.Events.getUri(), projectionCalendar, null, null, null);
			if( cursor != null && cursor.getCount()>0 ){
				if(cursor.moveToFirst()){
					do{
						String title = cursor.getString(1);
						long dtstart = cursor.getLong(4);
						// Example: title "Lunch" with start 1000 gives "Lunch1000" and that
						// string's hashCode. A null title is concatenated as "null".
						String eventData = title + dtstart;
						if(!TextUtils.isEmpty(eventData)){
							if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG +  "fetchEventsForDeDuplication isEventExist: event data "+eventData);
							// Duplicate hashes are stored once, so two events with the same title
							// and start add one entry.
							if(!_existingEventList.contains(eventData.hashCode()))
								_existingEventList.add(eventData.hashCode());	
						}else{
							Log.i(CoreConfig.TAG_APP, TAG + "fetchEventsForDeDuplication isEventExist: event HashCode failed for id: " + cursor.getString(0));
						}				
					}while(cursor.moveToNext());
				}
			}
		}catch (Exception e){	
			// On an exception the list keeps the hashes gathered so far; the cursor is closed in
			// finally either way.
			Log.e(CoreConfig.TAG_APP, TAG + "SYNC - fetchEventsForDeDuplication Exception", e);
		}finally{
			if(cursor!=null){
				cursor.close();
			}				
		}
	}
}
