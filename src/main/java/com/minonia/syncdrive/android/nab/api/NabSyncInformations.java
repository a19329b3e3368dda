package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.NabErrors;

import java.util.Date;
import java.util.List;

/**
 * 
 * Representation of the synchronization informations
 * 
 *
 * @hide
 *
 */
public class NabSyncInformations {

	/**
	 * Time stamp of the last successfully synchronization
	 */
	private long mLastSyncSuccessTime;
	
	/**
	 * Status of the last synchronization
	 */
	private NabErrors mLastSyncStatus;
	
	/**
	 * Pending modification to be synchronized
	 */
	private int mPendingCount;
	
	/**
	 * Total number of contacts on the server side
	 */
	private int mTotalServerCount;
	
	/**
	 * Total number of contacts to restore
	 */
	private int mTotalContactCountToRestore;
	
	/**
	 * total number of contact that are already synchronized
	 */
	private int mTotalSyncedCount;
	
	/**
	 * Define the number of contacts we have to create with the restore
	 */
	private int mLastSyncNewContacts;
	
	/**
	 * list of nab accounts
	 */
	private List<NabAccount> mListNabAccount;
	
	public long getLastSyncSuccessTime() {
		return mLastSyncSuccessTime;
	}
	
	public void setLastSyncSuccessTime(long lastSyncSuccessTime) {
		// The value is passed to java.util.Date in toString, so it is read as milliseconds since
		// the epoch.
		mLastSyncSuccessTime = lastSyncSuccessTime;
	}
	
	public NabErrors getLastSyncStatus() {
		return mLastSyncStatus;
	}
	
	public void setLastSyncStatus(NabErrors lastSyncStatus) {
		mLastSyncStatus = lastSyncStatus;
	}

	public int getPendingCount() {
		return mPendingCount;
	}

	public void setPendingCount(int pendingCount) {
		mPendingCount = pendingCount;
	}

	/**
	 * Total Count on the server (not linked to any sync list) for the synchronization 
	 * @return The total Count on the server
	 */
	public int getTotalServerCount() {
		return mTotalServerCount;
	}
	
	/**
	 * Total contact count to restore 
	 * @return The total contact count to restore
	 */
	public int getTotalContactCountToRestore() {
		return mTotalContactCountToRestore;
	}

	/**
	 * Define the total Count on the server (not linked to any sync list) for the synchronization 
	 * @param totalServerCount The total Count on the server
	 */
	public void setTotalServerCount(int totalServerCount) {
		this.mTotalServerCount = totalServerCount;
	}

	/**
	 * Define the total Count on the server that we have to restore 
	 * @param totalCount The total Count to restore
	 */
	public void setTotalContactCountToRestore(int totalCount) {
		this.mTotalContactCountToRestore = totalCount;
	}
	
	/**
	 * Total Count have synced with the server 
	 * @return the total count i have synced
	 */
	public int getTotalSyncedCount() {
		return mTotalSyncedCount;
	}

	/**
	 * set the total Count that have synced with the server 
	 * @param totalSyncedCount the total of Count i have synced
	 */
	public void setTotalSyncedCount(int totalSyncedCount) {
		this.mTotalSyncedCount = totalSyncedCount;
	}
	
	/**
	 * Define the number of found contacts (contact we have to create) during this sync 
	 * @param lastSyncNewFoundContacts the number of found contacts
	 */
	public void setLastSyncNewContacts(int lastSyncNewFoundContacts) {
		this.mLastSyncNewContacts = lastSyncNewFoundContacts;
	}
	
	public int getLastSyncNewContacts() {
		return this.mLastSyncNewContacts;
	}
	
	/**
	 * List Nab Account of contact
	 * @param listNabAccount
	 */
	public void setListNabAccount(List<NabAccount> listNabAccount) {
		// The list reference is stored as given, and the getter returns that same reference.
		this.mListNabAccount = listNabAccount;
	}
	
	/**
	 * Return the list of nab accounts
	 */
	public List<NabAccount> getListNabAccount() {
		return this.mListNabAccount;
	}

	/**
	 * Returns an information about the last synchronization
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
    	// A time of 0, for example when no sync has succeeded, prints as the epoch date.
    	return  "LastSyncSuccessTime = " + new Date(mLastSyncSuccessTime) + 
    			" - LastSyncStatus = " + mLastSyncStatus + 
    			" - PendingCount = " + mPendingCount + 
    			" - TotalServerCount = " + mTotalServerCount + 
    			" - TotalSyncedCount = " + mTotalSyncedCount + 
    			" - LastSyncNewContacts = " + mLastSyncNewContacts;
    }

}
