/*
 * Moves calendar events between the device calendar and a stream, and lists calendar accounts with
 * optional event counts. The constructor creates the device factory and two processors: a stream
 * processor for exporting and a PIM processor for importing through an event connector, passing
 * 2048 to both the connector and the processor. open attaches a file export target to the exporter
 * and opens the importer, and close destroys both. getAccounts reads accounts from the system,
 * attaches each account's calendars, can set per-calendar and per-account event counts, and hands
 * the list to the callback; setCalendar stores the chosen calendar id in the sync settings.
 */
package com.vallevel.transfer.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.SyncCoreServices;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.event.BEventConnector;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.tools.calendar.CalendarAccountTools;
import com.vallevel.transfer.EPIMAccountFilter;
import com.vallevel.transfer.ICalendar;
import com.vallevel.transfer.IPIMAccountsCallback;
import com.vallevel.transfer.IPIMContainer;
import com.vallevel.transfer.IPIMEvents;
import com.vallevel.transfer.IPIMNotTransferredItem;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.client.CalendarEventsExportToFileImpl;
import com.vallevel.transfer.client.StreamProcessor;
import com.vallevel.transfer.client.event.CalendarAccountImpl;
import com.vallevel.transfer.client.event.CalendarImpl;
import com.vallevel.transfer.parser.xml.XmlParserException;
import com.vallevel.transfer.server.handler.pim.PimProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarEventsImpl implements IPIMEvents
{
	private static final String TAG = CalendarEventsImpl.class.getSimpleName() + " - ";
	private boolean _shuttingdown = false;
    protected static final boolean LOCAL_DEBUG = false;

    private Context _context;
    private int _accountExtractResId;
    private int _allAccountResId;

    private StreamProcessor handlerStreamProcessor;
    private PimProcessor handlerPimProcessor;

    public CalendarEventsImpl ( final Context aContext ) throws IOException
    {
		_context = aContext;
		
		DeviceFactory.createInstance(_context);
		
        Map<String,String> map = new HashMap<String,String>();

        // The connector receives a single option, checkDeduplication set to true.
        map.put("checkDeduplication", "true");

        handlerStreamProcessor = new StreamProcessor(_context);
        handlerPimProcessor = new PimProcessor(_context,
                BConnectorFactory.newConnector(aContext, BEventConnector.class.getName(), 2048, map, null, null), 
                        2048);
    }

    @Override
	public void open() throws IOException
	{
        if(handlerStreamProcessor != null) {
            handlerStreamProcessor.open(new CalendarEventsExportToFileImpl(_context));
        }
        
        if(handlerPimProcessor != null) {
            handlerPimProcessor.open();
        }
	}


    @Override
	public int getCount()
    {
        // Export-side counts come from the stream processor; without one the result is 0.
        if(handlerStreamProcessor != null)
     	    return handlerStreamProcessor.getCount();
        
        return 0;
    }

    @Override
	public int getExtractedCount() 
    {
    	if(handlerStreamProcessor != null)
     	    return handlerStreamProcessor.getExtractedCount();
        
        return 0;
    }

    

	 @Override
	public void setShuttingDown(boolean shuttingdown)
	 {
		 _shuttingdown = shuttingdown;
	 }

	  
  
    @Override
    public int getIgnoredCount() {
    	// not implemented
        return 0;
    }

    @Override
    public int getInsertedCount() 
    {
    	// The inserted count comes from the import side, unlike getCount and getExtractedCount.
    	if(handlerPimProcessor != null)
      	    return handlerPimProcessor.getInsertedCount();
        
        return 0;
    }

    @Override
    public InputStream extract(ITransferListener listener, String filename) 
    {
    	// Yields null when there is no stream processor, so callers must check before reading.
    	if(handlerStreamProcessor != null)
      	    return handlerStreamProcessor.process(listener, filename);
        
        return null;
    }

    @Override
    public void insert( final InputStream is, final ITransferListener transferListener ) throws IOException 
    {
    	// The flag starts true so every path that skips the import block, such as a null stream,
    	// ends in an IOException.
    	boolean illegalParameter = true;
        if( is != null && handlerPimProcessor != null )
	    {
        	illegalParameter = false;
	        try
	        {
	            // Parser errors are caught here, so insert returns normally after them, with only
	            // those other than a stopped parse logged.
	            handlerPimProcessor.process( is, transferListener );
	        }
            catch (XmlParserException e)
            {
                // exception type 4 is not logged as an error
                if(e.getExceptionType() != XmlParserException.PARSING_STOPPED ) {
                    Log.e(CoreConfig.TAG_APP, TAG, e);
                }
            }
            // The importer is destroyed right after each import, whether the run ended normally or
            // with a caught parser error; close destroys it again later.
            handlerPimProcessor.destroy();
        }
        
        if(illegalParameter)
            throw new IOException("Invalid parameter");
    }


	@Override
	public void close()
	{
		// Releases the importer first and then the exporter.
		if (handlerPimProcessor != null){
		    handlerPimProcessor.destroy();
		}

		if (handlerStreamProcessor != null){
		    handlerStreamProcessor.destroy();
		}
	}

    @Override
    public List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems()
    {
       // Both item getters delegate to the event-specific methods, which return null, so callers
       // get null rather than an empty list.
       return getPartiallyTransferredEvents();
    }

    @Override
    public List<IPIMNotTransferredItem> getNotTransferredItems()
    {
       return getNotTransferredEvents();
    }

    @Override
    public List<IPIMNotTransferredItem> getNotTransferredEvents()
    {
        // Not Implemented
        return null;
    }

    @Override
    public List<IPIMPartiallyTransferredItem> getPartiallyTransferredEvents()
    {
        // Not Implemented
        return null;
    }
	
    @Override
    public void setAccount(final String accountName) {
        // Not Implemented
    }

    /**
     * counEvents decides whether the counting pass runs; without it, item counts keep whatever
     * they held, zero for newly built containers.
     */
    @Override
	public void getAccounts(EPIMAccountFilter accountFilter, boolean counEvents, IPIMAccountsCallback success) {
	    // SIM accounts are rejected before any lookup: the callback gets onError and onEnd is not
	    // called.
	    if(accountFilter == EPIMAccountFilter.TYPE_SIM) {
	        Log.i(TAG, "getAccounts TYPE_SIM not supported");
	        if(success != null) {
	            success.onError(new Exception("Invalid parameter"));
	        }
	        return;
	    }
	    
	    // Every container returned is cast to CalendarAccountImpl below, so the lookup must
	    // produce that class.
	    final List<IPIMContainer> listIPIMContainer = CalendarAccountTools.getCalendarAccountsFromSystem(_context, accountFilter);
	    
	    if(listIPIMContainer != null && listIPIMContainer.size() > 0)
	    {
	    	for(final IPIMContainer iPimContainer : listIPIMContainer)
	    	{
	    		final CalendarAccountImpl calAccount = (CalendarAccountImpl)iPimContainer;
	    		if(calAccount != null)
	    		{
	    			Log.d(TAG, "getAccounts calAccount name " + calAccount.getName() + " calAccount type " + calAccount.getType());
	    			
	    			// Calendars are looked up by the account's name and type with the same filter,
	    			// and the result replaces whatever list the account held.
	    			final List<ICalendar> list_Calendar= CalendarAccountTools.getCalendarFromCalendarAccount(_context, calAccount.getName(), calAccount.getType(), accountFilter);
					calAccount.setContainers(list_Calendar);
	    		}
	    	}
	    }

        // iCalendarsItems holds the latest single-calendar count, while iAllEventItems is reset
        // per account and summed. Example: calendars with 3 and 5 events give the account a count
        // of 8.
        long iCalendarsItems = 0;
        int iAllEventItems = 0;

        if(counEvents && listIPIMContainer != null)
        {
            // A null list from the system lookup skips this loop, so no counts are set.
            for(final IPIMContainer iPimContainer : listIPIMContainer)
            {
                final CalendarAccountImpl calAccount = (CalendarAccountImpl)iPimContainer;
                // Resetting here keeps one account's total from carrying into the next.
                iAllEventItems=0;
                if(calAccount != null)
                {
                    for(final ICalendar iCalendar : calAccount.getCalendars())
                    {
                        final CalendarImpl calendar = (CalendarImpl)iCalendar;
                        if(calendar != null)
                        {
                        	// Each calendar is counted by its id.
                        	iCalendarsItems = CalendarAccountTools.getEventItemsCount( _context, calendar.getId() );
                        	Log.d(TAG, "getAccounts calendar name " + calAccount.getName() + " calendar iEventItems " + iCalendarsItems);
                            calendar.setItemCount(iCalendarsItems);
                            iAllEventItems += iCalendarsItems;
                        }
                    }
                    Log.d(TAG, "getAccounts calAccount name " + calAccount.getName() + " calAccount iAllEventItems " + iAllEventItems);
                    calAccount.setItemCount(iAllEventItems);
                }
            }
        }
        // A diagnostic dump of the final counts, which runs only when LOCAL_DEBUG is set to true.
        if (LOCAL_DEBUG)
        {
            for(final IPIMContainer iPimContainer : listIPIMContainer)
            {
                final CalendarAccountImpl calAccount = (CalendarAccountImpl)iPimContainer;
                if(calAccount != null)
                {
                    Log.d(TAG, "getAccounts calAccount name " + calAccount.getName() +
                            " calAccount type " + calAccount.getType() +
                            "calAccount item count " + calAccount.getItemCount() );
                    if (calAccount.getCalendars() != null)
                    {
                        for(final ICalendar calendar : calAccount.getCalendars())
                        {
                            if(calendar != null)
                            {
                                Log.d(TAG, "getAccounts cal name " + calendar.getName() +
                                        "cal type " + calendar.getType() +
                                        "cal item count " + calendar.getItemCount() );
                            }
                        }
                    }
                }
            }
        }
	    
		// onEnd receives the same list the system lookup returned, possibly null or empty, now
		// carrying calendars and any counts.
		if(success != null) {
			if(success != null) {
				success.onEnd(listIPIMContainer);
			}
		} else if (success != null){
			success.onError(new Exception("OPERATION_FAILED"));
		}
		
	}
	
    @Override
    public void setCalendar(final String aCalendarValue)
    {
    	// Null or empty values are ignored; any other value must parse as a long, since
    	// Long.valueOf throws NumberFormatException otherwise.
    	if ( !TextUtils.isEmpty( aCalendarValue ) )
    	{
        	SyncCoreServices.setCalendarId( _context, Long.valueOf(aCalendarValue) );
    	}
    }

}
