package com.vallevel.api.sync.launcher;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Iterator;
import java.util.List;

/**
 * this class is a list of SyncHistory classe that will show you the previous
 * and last synchronizations
 */
public class SyncHistoryList {
	private final static String TAG = "SyncHistoryList - ";
	
	/**
	 * The list is kept as given, not copied, so later changes by the caller show through.
	 */
	private final List<SyncHistory> _historyList;
	
	/*------------------------------------------------------------*
	 * constructor OF RETRIEVE HISTORY ACTION 					  * 
	 *------------------------------------------------------------*/
	
	public SyncHistoryList(List<SyncHistory> historyList) {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SyncHistoryList");
		_historyList = historyList;
	}
	
	/*------------------------------------------------------------*
	 * getLast method returns the last synchronization history    *
	 *------------------------------------------------------------*/
	
	public SyncHistory getLast() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getLast");
		if (_historyList == null || _historyList.size() < 1) {
			return null;
		}
			return _historyList.get(0);
	}
	
	/*------------------------------------------------------------*
	 *    getAll method returns an iterator over all histories    *
	 *------------------------------------------------------------*/
	
	public Iterator<SyncHistory> getAll() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getAll");
		// Returns null rather than an empty iterator when no list was given.
		if (_historyList == null) return null;
		
		return _historyList.iterator();
	}
	
	/**
	 * isLastSyncSuspended method returns true if the last synchronisation 
	 * ended on a suspension error, false otherwise
	 */
	public boolean isLastSyncSuspended() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "isLastSyncSuspended");
		
		SyncHistory last = getLast();
		if (last == null) return false;
		
		// Only these four codes count as a suspension; an empty history counts as not suspended.
		return (last.Status == SyncRetCode.CANCELLED ||
				last.Status == SyncRetCode.COMMUNICATION ||
				last.Status == SyncRetCode.COMMUNICATION_UNREACHABLE ||
				last.Status == SyncRetCode.HTTP_COMMUNICATION);
	}
}
