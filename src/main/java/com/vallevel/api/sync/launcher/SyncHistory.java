/*
 * Plain public-field record of one synchronization run, with one DatabaseHistory per database.
 * Each DatabaseHistory holds client and server counters whose error counts are derived by
 * subtraction. The inner classes are non-static, so instances are created from inside a
 * SyncHistory, as DefaultSyncHistory does.
 */
package com.vallevel.api.sync.launcher;

import java.util.LinkedHashMap;

public class SyncHistory {
	
	public long SyncId;
	public SyncRetCode Status;
	public long Date;
	public long Duration;
	public int Size;
	public boolean SyncAuto;
	public SyncHistory.DatabaseHistory[] Databases;
		
	public class DatabaseHistory {
		public SyncDatabase DatabaseName;
		public SyncRetCode Status;
		public int NumberItemsInSyncTotal = 0;
		public SyncHistory.SyncPeerHistory ClientHistory;
		public SyncHistory.SyncPeerHistory ServerHistory;
		public LinkedHashMap<SyncAccount, Integer> NumberItemsInSyncBySource;
	}
	
	public class SyncPeerHistory {
		public int NumberAdded;
		public int NumberAddedTotal;

		public int NumberReplaced;
		public int NumberReplacedTotal;

		public int NumberDeleted;
		public int NumberDeletedTotal;
		
		/**
		 * Failed additions are the total attempted minus the successful ones; NumberAddedTotal 10
		 * and NumberAdded 7 give 3. The two methods below apply the same rule.
		 */
		public int getAdddedErrorCount() {
			return NumberAddedTotal - NumberAdded;
		}
		
		public int getUpdatedErrorCount() {
			return NumberReplacedTotal - NumberReplaced;
		}
		
		public int getDeletedErrorCount() {
			return NumberDeletedTotal - NumberDeleted;
		}
	}
}
