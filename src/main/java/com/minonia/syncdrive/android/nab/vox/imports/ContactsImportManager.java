/*
 * Runs one contacts import and turns the controller's progress callbacks into observer
 * notifications. start resets the counters, chooses the SIM controller or the general controller
 * from the account list, and then runs startQuery followed by invokeImport. The controller reports
 * back through event(), which wraps its arguments in a TContactsImportEvent.
 * onContactsImportEventReceived then builds a parameter map for that state, tallies the per-item
 * results and passes everything to the registered observers. close cancels the run, closes the
 * controller, clears the observers and nulls the context, so a start after close hands the new
 * controller a null context.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.api.contactsimport.impl.ContactsImportApiTools;
import com.vallevel.api.contactsimport.impl.ContactsImportObserverList;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsImportManager implements BContactsImportController.IImportEventListener {
	
	private static final String TAG = "ContactsImportManager - ";
	protected static final boolean LOCAL_DEBUG 	= CoreConfig.DEBUG ;
	
	/**
	 * Per-item result codes sent with events; during SENDING_ITEMS, NO_ERROR counts as a full
	 * transfer and the two contact codes count as partial or failed transfers.
	 */
	public static final int NO_ERROR = -1;
	public static final int ERROR_INTERNAL = -2;
	public static final int ERROR_NOT_FOUND = -3;
	public static final int ERROR_CONTACT_PARTIALLY_TRANSFERRED = -4;
	public static final int ERROR_CONTACT_NOT_TRANSFERRED = -5;
	
	/**
	 * State codes carried by events and dispatched in onContactsImportEventReceived.
	 */
	public static final int START_IMPORT = 0;
	public static final int SENDING_ITEMS = 1;
	public static final int END_IMPORT = 2;
	
	private boolean mStarted = false;
	/**
	 * Set only by cancel and cleared by start; startImport checks it before running the
	 * controller.
	 */
	private boolean mCanceled = false;
	private BContactsImportController.IContactsImportController mImport = null;
	/**
	 * Per-run tallies: reset by start and again on START_IMPORT, incremented on SENDING_ITEMS, and
	 * reported on END_IMPORT.
	 */
	private long mContactsTranferred = 0;
	private long mContactsPartiallyTranferred = 0;
	private long mContactsNotTranferred = 0;
	private ContactsImportObserverList mObserverList;
	private Context mContext;
	
	public ContactsImportManager(Context context) {
		 if (LOCAL_DEBUG) 
			 Log.v(CoreConfig.TAG_APP, TAG + "onCreate");
		 mContext = context;
		 mObserverList = new ContactsImportObserverList();
	}
	
	/**
	 * check if isStarted
	 */
	public boolean isStarted(){
		 if (LOCAL_DEBUG) 
			 Log.d(CoreConfig.TAG_APP, TAG + "isStarted mbStarted " + mStarted);
		 return mStarted;
	}
	
	@Override
	public boolean event(int lState, String lItemName, long lItemPosition, long lItemCount, int lErrorCode){
		// Every callback is forwarded synchronously, and the return value is always true.
		onContactsImportEventReceived(new TContactsImportEvent(lState, lItemName, lItemPosition, lItemCount, lErrorCode));
		return true;
	}
	
	public void close() {
		if (LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG +  "close");
		// Cancelling first tells a running controller to stop before it is closed and released.
		cancel();
		if (mImport != null){
			mImport.close();
			mImport = null;
		}
		if (mObserverList != null)
			mObserverList.clear();
		mContext = null;
	}
	
	public void registerObserver(ContactsImportObserver lObserver) {
		if (lObserver == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "registerObserver INVALID_PARAMETER");
			return;
		}
		mObserverList.add(lObserver); 
	}
	
	public void unregisterObserver(ContactsImportObserver lObserver) {
		if (lObserver == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "unregisterObserver INVALID_PARAMETER");
			return;
		}
		// Removal is attempted only on a non-empty list; otherwise the call just logs.
		if (!mObserverList.isEmpty())
			mObserverList.remove(lObserver);
		else Log.d(CoreConfig.TAG_APP, TAG + "unregisterObserver isEmpty list");
	}
	
	public void start(List<Account> lAccountList, Account lAggregationAccount, int lAction) {
		// Passes a null id list; for the SIM controller this reads every phonebook entry.
		start(null, ContactsImportApiTools.getContactAccounts(lAccountList), ContactsImportApiTools.getContactAccount(lAggregationAccount), lAction);
	}
	
	public void start(ArrayList<Integer> lContactIdList, List<ContactAccount> lContactAccountList, ContactAccount lAggregationAccount, int lAction) {
		 if (LOCAL_DEBUG) 
			 Log.d(CoreConfig.TAG_APP, TAG + "startImport()");
		 mCanceled = false;
		 mContactsTranferred = 0;
		 mContactsPartiallyTranferred = 0;
		 mContactsNotTranferred = 0;
		 Object[] accounts = null;
		 // A null account list leaves accounts null, which always selects the general controller.
		 if (lContactAccountList != null)
			 accounts = lContactAccountList.toArray();
		 if (useControllerSim(accounts))
    		mImport = new ContactsImportControllerSim(mContext, this, lContactIdList, accounts, lAggregationAccount, lAction);
    	else 
    		mImport = new ContactsImportController(mContext, this, lContactIdList, accounts, lAggregationAccount, lAction);
		startImport(mImport);
	}

	/**
	 * check for controller sim use
	 */
	private boolean useControllerSim(Object[] lAccounts){
		boolean lResult = false;
		// filter to keep only Sim part
		if (lAccounts!= null && lAccounts.length == 1){
			ContactAccount contactAccount;
			for (int i = 0; i < lAccounts.length; i++){
				contactAccount = ((ContactAccount)lAccounts[i]);
				// Both conditions are required; a SIM account that is not a virtual provider uses
				// the general controller.
				if (contactAccount.isSim() && contactAccount.isSimVirtualProvider()) {
					lResult = true;
					break;
				}
			}
		}
		
		if (lResult) {
			if (LOCAL_DEBUG) 
				Log.d(CoreConfig.TAG_APP, TAG + "useControllerSim() return true");
		}
		else 
			if (LOCAL_DEBUG) 
				Log.d(CoreConfig.TAG_APP, TAG + "useControllerSim() return false");
		return lResult;
	}
    
	private void startImport(BContactsImportController.IContactsImportController lController) {
		try {
			 // start clears mCanceled just before this call, so the check only stops the run if
			 // close has set the flag in the meantime.
			 if (!mCanceled) {
				 // The query must run before invokeImport, since the import reads its rows; an
				 // InterruptedException from either call is logged and start returns normally.
				 lController.startQuery();
				 lController.invokeImport();
			 }
		}catch(InterruptedException e) {
			 Log.e(CoreConfig.TAG_APP, TAG + "startImport", e);
		}
	}
	
	private void cancel() {
		 mCanceled = true;
		 if (mImport != null)
			 mImport.cancel();
	}

    /**
     * Gets a message and notifies the observers.
     */
	private void onContactsImportEventReceived(TContactsImportEvent lEvent) {
		 if (lEvent != null) {
			 if (LOCAL_DEBUG) 
				 Log.d(CoreConfig.TAG_APP, TAG + "onContactsImportEventReceived contactsImportState:" + lEvent._state);
			
			 // A fresh map per event, so observers only see the keys set by this event's case.
			 Map<ContactsImportStateKey, Object> contactsImportStateParams = new HashMap<ContactsImportStateKey, Object>();
			
			 switch (lEvent._state)  {
				 // Start import
				 case START_IMPORT:

					 // Resetting again here makes the END_IMPORT totals cover only the current
					 // run.
					 mContactsTranferred = 0;
					 mContactsPartiallyTranferred = 0;
					 mContactsNotTranferred = 0;

					 // When the error code maps to no return code, the ERROR_CODE key is simply
					 // left out.
					 ContactsImportRetCode contactsImportRetCode = ContactsImportApiTools.getContactsImportRetCode(lEvent._errorCode); 
					 if (contactsImportRetCode != null) {
						 contactsImportStateParams.put(ContactsImportStateKey.ERROR_CODE, contactsImportRetCode);
						 if (CoreConfig.DEBUG) 
							 Log.d(CoreConfig.TAG_APP, TAG + "onContactsImportEventReceived Event START_IMPORT _errorCode: " +  contactsImportRetCode);
					 }
					 contactsImportStateParams.put(ContactsImportStateKey.ITEMS_COUNT, lEvent._itemCount);

					 break;
					 
				// End import
				 case END_IMPORT:

					 contactsImportRetCode = ContactsImportApiTools.getContactsImportRetCode(lEvent._errorCode); 
					 if (contactsImportRetCode != null) {
						 contactsImportStateParams.put(ContactsImportStateKey.ERROR_CODE, contactsImportRetCode);
						 if (CoreConfig.DEBUG) 
							 Log.d(CoreConfig.TAG_APP, TAG + "onContactsImportEventReceived Event START_IMPORT _errorCode: " +  contactsImportRetCode);
					 }
					 contactsImportStateParams.put(ContactsImportStateKey.ITEM_POSITION, lEvent._itemPosition);
					 contactsImportStateParams.put(ContactsImportStateKey.ITEMS_COUNT, lEvent._itemCount);
					 // Totals from the SENDING_ITEMS tallies, e.g. five items reported as
					 // NO_ERROR, NO_ERROR, NO_ERROR, partially and not transferred give 3, 1 and
					 // 1.
					 contactsImportStateParams.put(ContactsImportStateKey.ITEMS_IMPORTED, mContactsTranferred);
					 contactsImportStateParams.put(ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED, mContactsPartiallyTranferred);
					 contactsImportStateParams.put(ContactsImportStateKey.ITEMS_NOT_IMPORTED, mContactsNotTranferred);

					 break; 
					 
				// sending items
				 case SENDING_ITEMS:
					 if (CoreConfig.DEBUG) 
						 Log.d(CoreConfig.TAG_APP, TAG + "onContactsImportEventReceived Event SENDING_ITEMS ITEM_DISPLAY_NAME: " +  lEvent._itemName  +" ,ITEM_POSITION: "+ lEvent._itemPosition);
					 contactsImportStateParams.put(ContactsImportStateKey.ITEM_DISPLAY_NAME, lEvent._itemName);
					 contactsImportStateParams.put(ContactsImportStateKey.ITEM_POSITION, lEvent._itemPosition);
					 	 
					 // Other codes, such as ERROR_INTERNAL or ERROR_NOT_FOUND, are counted in none
					 // of the three tallies.
					 switch(lEvent._errorCode){
					 	case ERROR_CONTACT_PARTIALLY_TRANSFERRED : 
					 		mContactsPartiallyTranferred++;
					 		break;
					 	case ERROR_CONTACT_NOT_TRANSFERRED :
					 		mContactsNotTranferred++;
					 		break;
					 	case NO_ERROR:
					 		mContactsTranferred++;
					 		break;
					 }
					 break;
					 
				 default:
					 break;
			 }
			
			// Get contactsImportState
			ContactsImportState contactsImportState = ContactsImportApiTools.getContactsImportState(lEvent._state);
			//Notify observers
			if (contactsImportState != null) {
				mObserverList.notifyObservers(contactsImportState, contactsImportStateParams);
			}
		}
	}

}
