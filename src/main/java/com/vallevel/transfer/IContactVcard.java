package com.vallevel.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Contacts transfer: export of the phone contacts as a stream of vCards, insert of such a stream,
 * with the items only partly or not transferred, and the SIM contacts import.
 */
public interface IContactVcard {
    void open() throws IOException;
    void setShuttingDown(boolean shuttingDown);
    int getCount();
    int getExtractedCount();
    int getIgnoredCount();
    int getInsertedCount();
    InputStream extract(ITransferListener listener, String filter);
    void insert(InputStream is, ITransferListener listener) throws IOException;
    void close();
    List<IPIMPartiallyTransferredItem> getPartiallyTransferredContacts();
    List<IPIMNotTransferredItem> getNotTransferredContacts();
    void getAccounts(EPIMAccountFilter filter, boolean bIncludeImplicitAccounts, IPIMAccountsCallback onCompletedCallback);
    void importContacts(Map<String, Object> parameters, IContactImportListener listener);
    List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems();
    List<IPIMNotTransferredItem> getNotTransferredItems();
}
