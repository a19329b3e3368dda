/*
 * Exposes contact export and import behind IContactVcard by combining a stream processor, which
 * extracts contacts and counts them, with a PIM processor, which inserts incoming data and records
 * per-item results. The constructor builds both handlers. open() must succeed before the counts,
 * extract, insert or item lists are used, because checkIfInitialised throws IllegalStateException
 * until then. close() clears that state and destroys both handlers under the same lock that open()
 * takes. importContacts copies the first SIM account into the default account through a SIM import
 * controller, and the inner ContactImportListener turns that controller's events into calls on the
 * caller's listener.
 */
package com.vallevel.transfer.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.impl.ContactsImportApiTools;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.transfer.EPIMAccountFilter;
import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.IPIMAccountsCallback;
import com.vallevel.transfer.IPIMNotTransferredItem;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.client.ContactExportToFileImpl;
import com.vallevel.transfer.client.StreamProcessor;
import com.vallevel.transfer.parser.xml.XmlParserException;
import com.vallevel.transfer.server.contact.BContactConnector;
import com.vallevel.transfer.server.handler.pim.PimProcessor;
import com.minonia.syncdrive.android.nab.vox.imports.BContactsImportController;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportControllerSim;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactVcardImpl implements IContactVcard {
    private static final boolean LOCAL_DEBUG = true;
    private static final String TAG = ContactVcardImpl.class.getSimpleName() + " - ";
    /**
     * Passed to each ContactExportToFileImpl built in open(); when true, getIgnoredCount answers 0
     * without querying any accounts.
     */
    private boolean _bModeAggregated = true;
    private Context _context = null;
    /**
     * The extract category drives the AccountController, the export and importContacts; the
     * all-account category is read only by getIgnoredCount, and the two-argument constructor sets
     * it to -1.
     */
    private int _accountExtractResId, _allAccountResId;

    /**
     * Serves extract() and the total and extracted counts.
     */
    private StreamProcessor handlerStreamProcessor;
    /**
     * Serves insert(), the inserted count and the partially and not transferred item lists;
     * setShuttingDown and close() destroy it.
     */
    private PimProcessor handlerPimProcessor;

    /**
     *
     * @param bModeAggregated - will the extract be aggregated or not
     * @throws IOException
     */
    public ContactVcardImpl(Context context, boolean bModeAggregated, int accountCategoryId, int allAccountCategoryId) throws IOException {
        _context = context;
        DeviceFactory.createInstance(_context);
        _accountExtractResId = accountCategoryId;
        _allAccountResId = allAccountCategoryId;
        _bModeAggregated = bModeAggregated;

        handlerStreamProcessor = new StreamProcessor(_context);
        // The accounts controller is scoped to the extract category and handed to the contact
        // connector that the PIM processor wraps.
        AccountController accountsController = new AccountController(_context,
            "accountstoolsmctprefsfile",  _accountExtractResId, null, true, false, null);
        handlerPimProcessor = new PimProcessor(_context,
            BConnectorFactory.newConnector(_context,
                BContactConnector.class.getName(),
                2,
                new HashMap<String, String>(), accountsController, null), 2);
    }

    /**
     * Creates an instance in aggregated mode.
     * 
     * @throws IOException
     */
    public ContactVcardImpl(Context context, int accountCategoryId) throws IOException {
        // The -1 all-account category is never reached, since aggregated mode makes
        // getIgnoredCount return before building its import tool.
        this(context, true, accountCategoryId, -1);
    }

    @Override
    public void open() throws IOException {
        handlerStreamProcessor.open(new ContactExportToFileImpl(_context, _bModeAggregated, _accountExtractResId));
        // After a first successful open, later calls return here and leave the PIM processor as it
        // is.
        if (mInitialized) {
            return;
        }

        // Holds mLock, which close() also takes, so the handlers are opened and the flag is set
        // without close() interleaving.
        synchronized (mLock) {
            handlerStreamProcessor.open(new ContactExportToFileImpl(_context, _bModeAggregated, _accountExtractResId));
            handlerPimProcessor.open();
            mInitialized = true;
        }
    }
    
    /**
     * Set by open(), cleared by close() and checked by checkIfInitialised before any call that
     * needs open handlers.
     */
    private boolean mInitialized;
    
    @Override
    public void setShuttingDown(boolean shuttingDown) {
		this.mShuttingDown = shuttingDown;
		// Whatever the flag's value, a non-null PIM processor is stopped, destroyed and sent its
		// end event on every call, not only when shutting down.
		handlerStreamProcessor.setShuttingDown(shuttingDown);
    	if (handlerPimProcessor != null) {
    		Log.d(CoreConfig.TAG_APP, TAG + "shutting down all services along with contacts restore");
        	handlerPimProcessor.stopBatchoperation(true);
        	handlerPimProcessor.destroy();
        	handlerPimProcessor.onPimEventEnd();
    	}
	}

    private boolean mShuttingDown = false;

    @Override
    public int getCount() {
        checkIfInitialised();
        return handlerStreamProcessor.getCount();
    }

    @Override
    public int getExtractedCount() {
    	checkIfInitialised();
        int i = handlerStreamProcessor.getExtractedCount();
        Log.d(CoreConfig.TAG_APP, TAG + "getExtractedCount=" + i);
        return i;
    }

    @Override
    public int getIgnoredCount() {
        int i = 0;
        // Aggregated mode reports nothing as ignored and skips the account query entirely.
        if (_bModeAggregated) {
            Log.d(CoreConfig.TAG_APP, TAG + "getIgnoredCount=0 (aggregated)");
            return 0;
        } else {
            int totalCount = 0;
            try {
                ContactsImportTool tool = new ContactsImportTool(_context, _allAccountResId);
                // Uses the all-account category, so the sum covers every account, not only the
                // extracted ones.
                List<Account> accounts = tool.getAccounts(2, true);
                if (accounts != null) {
                    for (Account account : accounts) {
                        // Only accounts with a positive contact count add to the total, which is
                        // truncated to int.
                        if (account.getContactCount() > 0)
                            totalCount = (int) (totalCount + account.getContactCount());
                    }
                    // For example, accounts holding 10 and 5 contacts with getCount() at 12 give 3
                    // ignored; a getCount() of 20 gives -5, which is clamped to 0.
                    i = totalCount - getCount();
                    if (i < 0)
                        i = 0;
                }
            } catch (Exception e) {
                Log.e(CoreConfig.TAG_APP, TAG, e);
                // falls back to the number of contacts counted so far
                i = totalCount;
            }
        }
        Log.d(CoreConfig.TAG_APP, TAG + "getIgnoredCount=" + i);
        return i;
    }

    @Override
    public int getInsertedCount() {
        checkIfInitialised();
        int i = 0;
        // Reports 0 inserted when no PIM processor exists.
        if (handlerPimProcessor != null) {
            i = handlerPimProcessor.getInsertedCount();
        }
        Log.d(CoreConfig.TAG_APP, TAG + "getInsertedCount=" + i);
        return i;
    }

    @Override
    public InputStream extract(ITransferListener listener, String filter) {
        checkIfInitialised();
        // The caller receives the stream produced by the stream processor for this listener and
        // filter.
        return handlerStreamProcessor.process(listener, filter);
    }

    @Override
    public void insert(InputStream is, ITransferListener listener) throws IOException {
        checkIfInitialised();
        // A null stream or a missing PIM processor is rejected with an IOException.
        if (is != null && handlerPimProcessor != null) {
            try {
                handlerPimProcessor.process(is, listener);
            } catch (XmlParserException e) {
                // A parse stopped on request is dropped silently; other parse errors are logged
                // and not rethrown, so the caller still returns normally.
                if (e.getExceptionType() == XmlParserException.PARSING_STOPPED) {
                    //do nothing
                } else {
                    Log.e(CoreConfig.TAG_APP, TAG, e);
                }
            }
            // The PIM processor is destroyed after each insert, whether parsing completed or hit
            // an XmlParserException.
            handlerPimProcessor.destroy();
        } else {
            throw new IOException("Invalid parameter");
        }
    }
    
    @Override
    public void close()
    {
         // Clearing the flag first makes every guarded call fail with IllegalStateException until
         // open() runs again.
         synchronized(mLock) {
             mInitialized = false;
		if (handlerPimProcessor != null) {
			handlerPimProcessor.destroy();
		}
		if (handlerStreamProcessor != null) {
			handlerStreamProcessor.destroy();
		}
         }
    }
    /**
     * Guards the open and close paths against each other.
     */
    private Object mLock = new Object();
    
    @Override
    public List<IPIMPartiallyTransferredItem> getPartiallyTransferredContacts() {
        checkIfInitialised();
        List<IPIMPartiallyTransferredItem> ppti = handlerPimProcessor.getPartiallyTransferredItems();
        // A null result is logged as size -1 and returned unchanged.
        Log.d(CoreConfig.TAG_APP, TAG + "getPartiallyTransferredContacts size=" + (ppti != null ? ppti.size() : -1));
        return ppti;
    }

    @Override
    public List<IPIMNotTransferredItem> getNotTransferredContacts() {
        checkIfInitialised();
        List<IPIMNotTransferredItem> pnti = handlerPimProcessor.getNotTransferredItems();
        Log.d(CoreConfig.TAG_APP, TAG + "getNotTransferredContacts size=" + (pnti != null ? pnti.size() : -1));
        return pnti;
    }
    
    @Override
    public void getAccounts(EPIMAccountFilter filter, boolean bIncludeImplicitAccounts, IPIMAccountsCallback onCompletedCallback) {
    	// TODO implement getAccounts
    }

	@Override
	public void importContacts(Map<String, Object> parameters, IContactImportListener listener) {
		try {
            boolean foundDefaultAccount = false;
            boolean foundSimAccount = false;
            ContactsImportTool tool = new ContactsImportTool(_context, _accountExtractResId);
            ContactImportListener contactImportListener = new ContactImportListener(listener);
            // A null account list throws inside the loop and ends in the outer catch, which calls
            // onFailed.
            List<Account> accounts = tool.getAccounts(0, false);
            // Only the first default account is used, because the break after the inner loop ends
            // the search.
            for (Account account : accounts) {
                if (!account.isDefault())
                    continue;
                foundDefaultAccount = true;
                try {
                    // The first SIM account in the list becomes the single source; the break below
                    // stops after one import.
                    for (Account simAccount : accounts) {
                        if (simAccount.isSim()) {
                            ContactAccount contactsAccounts[] = {ContactsImportApiTools.getContactAccount(simAccount)};
                            ContactAccount contactsDest = ContactsImportApiTools.getContactAccount(account);
                            foundSimAccount = true;

                            BContactsImportController controller = new ContactsImportControllerSim(_context, contactImportListener, null, contactsAccounts, contactsDest, 2);
                            // If the query cannot start, no import runs and onFailed is reported;
                            // foundSimAccount is already true, so no second failure is reported
                            // below.
                            if (controller.startQuery()) {
                                controller.invokeImport();
                            } else {
                            	Log.e(TAG, " importContacts - startQuery failed no import invoked ");
                                listener.onFailed();
                            }
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, " importContacts - InterruptedException: " + e);
                    listener.onFailed();
                }
                break;
            }
            // A missing default account or a missing SIM account each yields exactly one onFailed.
            if (!foundDefaultAccount) {
                Log.e(TAG, "No default account");
                listener.onFailed();
            } else if (!foundSimAccount) {
                Log.e(TAG, "No Sim account");
                listener.onFailed();
            }
        } catch (Exception e) {
            Log.e(TAG, "ContactsImportException: " + e);
            listener.onFailed();
        }		
	}
	
	@Override
    public List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems() {
        checkIfInitialised();
        // Delegates to getPartiallyTransferredContacts, so the result is logged once there and
        // once here.
        List<IPIMPartiallyTransferredItem> ppti = getPartiallyTransferredContacts();
        Log.d(CoreConfig.TAG_APP, TAG + "getPartiallyTransferredItems size=" + (ppti != null ? ppti.size() : -1));
        return ppti;
    }

    @Override
    public List<IPIMNotTransferredItem> getNotTransferredItems() {
        checkIfInitialised();
        List<IPIMNotTransferredItem> pnti = getNotTransferredContacts();
        Log.d(CoreConfig.TAG_APP, TAG + "getNotTransferredItems size=" + (pnti != null ? pnti.size() : -1));
        return pnti;
    }

	/**
	 * Every guarded method calls this first.
	 */
	private void checkIfInitialised() {
		if(!mInitialized)
		{
			throw new IllegalStateException("Not initialized");
		}
	}
	
	/**
	 * Relays import controller events to the caller's listener and tallies per-item outcomes until
	 * the finish event.
	 */
	private class ContactImportListener implements BContactsImportController.IImportEventListener {
    	/**
    	 * The total comes from the start event; the three counters grow with each item event and
    	 * are sent in the finish summary.
    	 */
    	long totalToTransfer = 0;
    	long transferredCount = 0;
    	long partiallyTransferredCount = 0; 
    	long notTransferredCount = 0;
    	IContactImportListener importListener;
    	
        public ContactImportListener(IContactImportListener listener) {
        	importListener = listener;
		}
    	
        @Override
        public boolean event(int what, String displayName, long index, long Total, int section) {
            Log.d(TAG, "onImportState, state = " + what);
            if(importListener != null) {
	            switch (what) {
	                case 0: // import started
	                	importListener.start();
	                    totalToTransfer = Total;
	                	break;
	                case 1: // one item processed
	                	// The long index and total are truncated to int for the progress callback.
	                	importListener.progress((int)index, (int)Total, displayName);
	                    if (CoreConfig.DEBUG) {
	                        Log.d(TAG, "onImportState SENDING_ITEMS : Total: " + Total + " position: " + index + " display name: " + displayName);
	                    }
	                    switch (section) {
	                        case -1:
	                            ++transferredCount;
	                            break;
	                        case -4:
	                            ++partiallyTransferredCount;
	                            break;
	                        case -5:
	                            ++notTransferredCount;
	                            break;
	                        // Any other section is shown as progress but counted in none of the
	                        // tallies.
	                        default:
	
	                            break;
	                    }
	                	break;
	                case 2: // import finished
	                    // Only section -1 ends with the summary map of the four long counts; any
	                    // other section reports onFailed.
	                    switch (section) {
	                        case -1: {
	                        	Map<String, Object> info = new HashMap<String, Object>();
	                        	info.put("items_total_to_transfer", totalToTransfer);
	                        	info.put("items_transferred", transferredCount);
	                        	info.put("items_partially_transferred", partiallyTransferredCount);
	                        	info.put("items_not_transferred", notTransferredCount);
	                            if (CoreConfig.DEBUG) {
	                                Log.d(TAG, "onImportState SENDING_ITEMS : CONTACTS_TOTAL_TO_TRANSFER: " + totalToTransfer + " CONTACTS_TRANSFERRED: " + transferredCount+ " CONTACTS_PARTIALLY_TRANSFERRED " + partiallyTransferredCount + " CONTACTS_NOT_TRANSFERRED: " + notTransferredCount);
	                            }
	                        	importListener.end(info);
	                        	break;
	                        }
	                        default: 
	                        	importListener.onFailed();
	                        	break;
	                    }
	                    break;
	            }
            } else {
            	// Without a listener, events are logged and counters stay untouched.
            	Log.e(TAG, "onImportState invalid mContactsImportListener");
            }

            return true;
        }
    }
}
