package com.vallevel.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Calendar events transfer: export and insert of the events, calendar accounts and the calendar
 * to insert into.
 */
public interface IPIMEvents {
    void open() throws IOException;
    int getCount();
    int getExtractedCount();
    void setShuttingDown(boolean shuttingdown);
    int getIgnoredCount();
    int getInsertedCount();
    InputStream extract(ITransferListener listener, String filename);
    void insert( InputStream is, ITransferListener transferListener ) throws IOException;
    void close();
    List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems();
    List<IPIMNotTransferredItem> getNotTransferredItems();
    List<IPIMNotTransferredItem> getNotTransferredEvents();
    List<IPIMPartiallyTransferredItem> getPartiallyTransferredEvents();
    void setAccount(String accountName);
    void getAccounts(EPIMAccountFilter accountFilter, boolean counEvents, IPIMAccountsCallback success);
    void setCalendar(String aCalendarValue);
}
