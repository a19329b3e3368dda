package com.vallevel.sync.client.connector.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.parser.TPropParam;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.pim.BFields;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Event;
import com.vallevel.sync.client.pim.api.EventList;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.RepeatRule;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.DateTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * This class implements the behaviour needed for synchronizing and managing 
 * events.
 * 
 */
public class BEventConnector extends BPimConnector {
	private static final String TAG = "SYNC - BEventConnector - ";
	protected static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	
	/**
	 * The option giving the number of days back used by the date filter.
	 */
	private static final String PARAM_DAY_BACK = "dayback";
	/**
	 * The option giving the number of days ahead used by the date filter.
	 */
	private static final String PARAM_DAY_FRONT = "dayfront";

	/**
	 * Integer that indicates the version of the database handle by the Handset Storage user.
	 */
	private int _databaseType;
	
	/**
	 * Constructs the Event Connector
	 */
	public BEventConnector() {
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(2048);
		_encodingContentType = "text/x-vcalendar";
		_encodingVersion = "1.0";
	}
	
	/**
	 * Initialize the connector with the parameters sent by the Engine Client 
	 */
	@Override
	public void initConnector(Context context, int recordType, Map<String, String> options, Map<String, Object> settings) throws IOException {
		super.initConnector(context, recordType, options, settings);		
		// The list must exist before the filter, which asks it whether field 109 is supported.
		_pimList = new BEventList(recordType, context, options);
		
		// Initialize PIM-like filter
		String dayBack = options.get(PARAM_DAY_BACK);
		String dayFront = options.get(PARAM_DAY_FRONT);
		// The filter is built only when both options are present; if either is missing, no date
		// filter is applied.
		if (!TextUtils.isEmpty(dayBack) && !TextUtils.isEmpty(dayFront)) {
			_filterRecord = new TEventFilter(dayBack, dayFront, 
					_pimList.isSupportedField(109));
		}
	}
	
	@Override
	public boolean useNatifSyncAdapter() {
		return _pimList.usePersonalSyncAdapter();
	}
	
	/**
	 * Open the PIMList 
	 */
	@Override
	public boolean open(int mode) throws SyncException {
		((BEventList)_pimList).setSyncMode(mode);
		return super.open(mode);
	}
	
	
	/**
	 * Every connector needs to implement this method to create the new
	 * item object that it manages.
	 */
	@Override
	protected PIMItem createItem() {
		return ((EventList)_pimList).createEvent();
	}
	
	/**
	 * Every connector needs to implement this method to suppress the specify item
	 * from the list of items that it manages.
	 */
	protected void deleteItem(PIMItem item) throws SyncException {
		try {
			((EventList)item.getPIMList()).removeEvent((Event)item);
		} catch (PIMException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "deleteItem", e);
			// Any PIM failure on removal is reported to the engine as SyncException 12.
			throw new SyncException(12);
		}
	}
	
	/**
	 * Not supported for events: always returns null.
	 */
	@Override
	public TSyncItem compareAndUpdate(TSyncItem remoteItem, IDataConnector.ConflictRules rule) {
		
		return null;
	}

	/**
	 * Return a String corresponding to the Displayed name of the specified item.
	 */
	@Override
	protected String getDisplayName(PIMItem item) {
		String displayedName = null;
		Event event = (Event) item;
		
		try {
			if (_pimList.isSupportedField(107)) {
				// TODO change to use a meaningful field
				displayedName = event.getString(107, 0);
				if (_pimList.isSupportedField(106)) {
					// Add the start date to the name 
					displayedName += (" " + BUtils.dateToString(event.getDate(106, 0)));
				}
			}
		} catch (Exception ex) {
			Log.e(CoreConfig.TAG_APP, TAG + "getDisplayName", ex);
		}
		
		if (LOCAL_DEBUG){
			Log.d(CoreConfig.TAG_APP, TAG + "getDisplayName() - " + displayedName);
		}
		
		return displayedName;
	}
	
	@Override
	protected void initEncoder() {
		// The encoder is created once and reused; getExtendedFieldValue casts it to
		// BEventObjectEncoder.
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BEventObjectEncoder(_pimList, _xmlStrParam);
		}
	}
	
	@Override
	protected String getExtendedFieldValue(PIMItem item, int key) {
		String fieldValue = null;
		
		// Export the RRULE property data.
		if (key == 1100) {
			fieldValue = ((BEventObjectEncoder) _pimObjectEncoder).getRRule(item);
			
		} else if (key == 1102) {
			fieldValue = ((BEventObjectEncoder) _pimObjectEncoder).getExDate(item);
			
		} else if (key == 1103) {
			fieldValue = CLIENTENUM.DatabaseTypeId.toString(_databaseType);
		}
		
		return fieldValue;
	}

	/**
	 * Intercept the field property queries for the alarm field (0x6D) and build
	 * its property with the field's attributes as parameters.
	 */
	@Override
	protected TProperty getFieldProperty(BFields pimFields, String verbose) {
		int key = pimFields.getFieldId(verbose);
		// For field 109 a property is built with one parameter per attribute name and no values;
		// with no attributes it has no parameters.
		if (key == 109) {
			// NB: the Alarm property does not exist in default. We have to create it
			TProperty property = new TProperty();
			property.Name = verbose;
			String[] params = pimFields.getAttributesList(verbose);
			
			if (params != null && params.length > 0) {
				property.PropParams = new TPropParam[params.length];
				for (int i = 0; i < property.PropParams.length; i++) {
					property.PropParams[i] = new TPropParam();
					property.PropParams[i].Name  = params[i];
				}
			}
			return property;
		}
		return super.getFieldProperty(pimFields, verbose);
	}
	
	/**
	 * @see BPimConnector#getHashCode(PIMItem, boolean)
	 */
	@Override
	protected long getHashCode(PIMItem item, boolean includeVersion) {
		// Uses the item's own hashCode whatever includeVersion is.
		return item.hashCode();
	}

	@Override
	protected PIMItem convertItemAfterDecode(int fillMode, PIMItem item) {
		// No conversion needed
		return item;
	}
	
	public static class TEventFilter implements IPIMFilterRecord {
		private Date _since;
		protected long _sinceTime;
		private Date _before;
		protected long _beforeTime;
		protected boolean _isMeetingEnabled;
		
		public TEventFilter(String dayBack, String dayFront, boolean isMeetingEnabled) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "TEventFilter() with " + dayBack + " / " + dayFront);
			try {
				long daysAsLong = Integer.parseInt(dayBack);
				long daysFrontAsLong = Integer.parseInt(dayFront);
				// Compute since date
				_sinceTime = Calendar.getInstance().getTime().getTime() + (daysAsLong * 24 * 3600 * 1000);
				_since = new Date(_sinceTime);
				
				// Compute before date
				_beforeTime = Calendar.getInstance().getTime().getTime() + (daysFrontAsLong * 24 * 3600 * 1000);
				_before = new Date(_beforeTime);
				
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "TEventFilter() since=" + _since.toString() + ", before=" + _before.toString());
			} catch (NumberFormatException nfe) {
				// Only the Date fields are cleared; the long times keep whatever was computed, so
				// _sinceTime may already hold a value when dayfront alone fails to parse.
				_before = _since = null;
				// Both values (since/before) are unset.
				Log.e(CoreConfig.TAG_APP, TAG + "Exception while converting dayback/dayfront values", nfe);
			}
			_isMeetingEnabled = isMeetingEnabled;
		}

		@Override
		public String getFilterRecord() {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getFilterRecord()");
			StringBuilder record = new StringBuilder();
			if (_isMeetingEnabled) {
				// The meeting clause always ends with the AND separator, so with no valid window
				// the record ends in a dangling AND.
				record.append("MEETING&EQ;TRUE&AND;");
			}
			// The date clauses are written only when both bounds parsed; otherwise the record
			// holds at most the meeting clause.
			if (_since != null && _before != null) {
				record.append("SINCE&EQ;").append(DateTools.dateToUTC(_since, "000000Z", false));
				record.append("&AND;BEFORE&EQ;").append(DateTools.dateToUTC(_before, "000000Z", false));
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getFilterRecord() = " + record.toString());
			}
			return record.toString();
		}

		@Override
		public boolean isItemExcluded(PIMItem item) {
			boolean handledByServerSide = true;
			if (item != null && _since != null && _before != null) {
				handledByServerSide = false;
				long start = item.getDate(106, 0);
				long end = item.getDate(102, 0);
				RepeatRule rRules = ((Event)item).getRepeat();
				
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isItemExcluded() comparing if: ... item  start / end " + new Date(start).toString() + " / " + new Date(end).toString() + " ... windo since / before " + _since.toString() + " / " + _before.toString());
				
				if (rRules == null) {
					// A single event is kept when it overlaps the window at all: it ends on or
					// after since and starts on or before before.
					if (end >= _sinceTime && start <= _beforeTime) {
						handledByServerSide = true;
					}
				} else {
					long endDate = 0;
					try {
						endDate = rRules.getDate(64);
					} catch (Exception pe) {
						endDate = 0;
						Log.e(CoreConfig.TAG_APP, TAG + " Exception in isItemExcluded " + pe.toString());
					}
					// A recurring event is kept when it starts before the window end and its
					// repeat end reaches the window start; an end of 0, from no end date or a
					// failed read, counts as repeating without end.
					if (start <= _beforeTime
							&& (endDate >= _sinceTime || endDate == 0)) {
						handledByServerSide = true;
					}
				}
			}
			// Items kept by the window are not excluded; with no window or a null item, nothing is
			// excluded.
			return !handledByServerSide;
		}
	}

	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> itemIdList){
		return false;
	}
	
	
}
