package com.minonia.p2p;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IFeedbackScoreCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.callbacks.IGetAggregatedContactsCallback;
import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.callbacks.IGetCallsCallback;
import com.minonia.p2p.callbacks.IGetCapabilitiesCallback;
import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.callbacks.IGetDeviceInfoCallback;
import com.minonia.p2p.callbacks.IGetGlobalStatusCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetItemChunkedCallback;
import com.minonia.p2p.callbacks.IGetItemThumbCallback;
import com.minonia.p2p.callbacks.IGetItemsAsZipCallback;
import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.callbacks.IGetMultipleItemsCallback;
import com.minonia.p2p.callbacks.IGetRawContentCallback;
import com.minonia.p2p.callbacks.IGetRawStream;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.callbacks.IGetStorageSpaceCallback;
import com.minonia.p2p.callbacks.IGetVCardsCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.handlers.client.Authenticate;
import com.minonia.p2p.handlers.client.GeneratePin;
import com.minonia.p2p.handlers.client.GetAggregatedContacts;
import com.minonia.p2p.handlers.client.GetApplicationShortcuts;
import com.minonia.p2p.handlers.client.GetCalls;
import com.minonia.p2p.handlers.client.GetCapabilities;
import com.minonia.p2p.handlers.client.GetContacts;
import com.minonia.p2p.handlers.client.GetContactsCards;
import com.minonia.p2p.handlers.client.GetDataCollection;
import com.minonia.p2p.handlers.client.GetDeviceInfo;
import com.minonia.p2p.handlers.client.GetFeedbackScore;
import com.minonia.p2p.handlers.client.GetGlobalStatus;
import com.minonia.p2p.handlers.client.GetItem;
import com.minonia.p2p.handlers.client.GetItemContentChunked;
import com.minonia.p2p.handlers.client.GetItemThumb;
import com.minonia.p2p.handlers.client.GetItems;
import com.minonia.p2p.handlers.client.GetItemsAsZip;
import com.minonia.p2p.handlers.client.GetMessageAttachments;
import com.minonia.p2p.handlers.client.GetMessages;
import com.minonia.p2p.handlers.client.GetMultipleItems;
import com.minonia.p2p.handlers.client.GetRawContent;
import com.minonia.p2p.handlers.client.GetRawStream;
import com.minonia.p2p.handlers.client.GetSettings;
import com.minonia.p2p.handlers.client.GetSourceInfo;
import com.minonia.p2p.handlers.client.GetStorageSpace;
import com.minonia.p2p.handlers.client.GetVCards;
import com.minonia.p2p.handlers.client.Ping;
import com.minonia.p2p.handlers.client.SetGlobalStatus;
import com.minonia.p2p.handlers.client.SetInventoryFilter;
import com.minonia.p2p.server.HttpEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Provides client service in P2P environment <br/> Typical life cycle: <br/> <ul>
 * <li>Instantiate.</li> <li>Set server to connect to using {@link #setServer(com.minonia.p2p.common.IPeer)}.</li>
 * <li>Perform some access methods like {@link #auth(int, String, com.minonia.p2p.callbacks.IAuthCallback)}.</li> </ul>
 * For each access method: <br/> 1. Parameter {@code int requestId} is used for matching (pairing) the callback with the corresponding request. <br/>
 * 2. A callback interface is provided separately for each type of request, i.e. {@link IAuthCallback} for {@link
 * #auth(int, String, IAuthCallback)}.
 */
public class Client extends Engine implements IDownloadable{

    /**
     * OS version. Can be used to check compatibility with client.
     */
    public static int osVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Current {@link com.minonia.p2p.common.IPeer peer} with which it is performed communication.
     */
    IPeer server;

    /**
     * Public and mutable with no use shown in this class; any reader elsewhere sees whatever the
     * last writer set, defaulting to 0 and 16.
     */
    public int adjustFlag = 0 ;
    public int adjustLength = 16;


    /**
     * Validation of configuration and logging happens in the Engine constructor, so a null for
     * either throws IllegalArgumentException before the debug log call below runs.
     */
    public Client(IConfiguration configuration, ILogging logging) {
        super(configuration, logging);
        logging.logDebug("Client.Client()");
        // These are JVM-wide system properties, not per-client settings: every HttpURLConnection
        // in the process keeps connections alive and pools up to 5 per host from here on.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "5");
    }

    /**
     * Not synchronized, unlike the token and key setters; each request method reads the field at
     * call time, so changing it only affects requests started afterwards. Requests made before
     * this is called pass a null peer to their handler.
     */
    public void setServer(IPeer server) {
        this.server = server;
    }

    public IPeer getServer() {
        return server;
    }

    /**
     * Every request method follows the same pattern: build a handler from the current token and
     * key, then run it with the shared compatibility callback so the handler checks the negotiated
     * versions. The requestId is only carried through to the callback for pairing.
     */
    public void getFeedbackScore(int requestId, IFeedbackScoreCallback feedbackScoreCallback) {
        new GetFeedbackScore(logging, configuration, server, getToken(), encryption, requestId, feedbackScoreCallback).run(compatibilityCallback);
    }


    public void getItems(int requestId, String folder, int value, boolean getCountOnly, IItemCollectionCallback itemCollectionCallback) {
        new GetItems(logging, configuration, server, getToken(), encryption, requestId, folder, value, getCountOnly, itemCollectionCallback).run(compatibilityCallback);
    }


    public void getItems(String id, int requestId, String folder, int value, boolean getCountOnly, IItemCollectionCallback itemCollectionCallback) {
        new GetItems(logging, configuration, server, getToken(), encryption, id, requestId, folder, value, getCountOnly, itemCollectionCallback).run(compatibilityCallback);
    }

    public void getStorageSpace(int requestId, IGetStorageSpaceCallback getStorageSpaceCallback)
    {
        new GetStorageSpace(logging, configuration, server, getToken(), encryption, requestId, getStorageSpaceCallback).run(compatibilityCallback);
    }

    public void ping(int requestId, int length, String value, IRequestCallback pingCallback) {
        // Ping body encryption follows encryptMedia(): when it is false the handler gets null even
        // if a key is set, so the payload goes in the clear.
        Ping handler = new Ping(logging, configuration, server, getToken(), configuration.encryptMedia() ? encryption : null, requestId, pingCallback, length, value);
        handler.run(compatibilityCallback);
    }

    public void generatePin(int requestId, String value, IGeneratePinCallback generatePinCallback)
    {
        // PIN generation and authentication run before a session exists, so no token is passed;
        // these are the only two requests built without getToken().
        new GeneratePin(logging, configuration, server, encryption, requestId, value, generatePinCallback).run(compatibilityCallback);
    }

    public void auth(int requestId, String value, IAuthCallback authCallback)
    {
        new Authenticate(logging, configuration, server, encryption, requestId, value, authCallback).run(compatibilityCallback);
    }

    /**
     * Sends item getting request to the server with the given {@code status}. Encryption is applied only if
     * {@link IConfiguration#encryptMedia()} is set and client has set {@link #setEncryptionKey(String) encryption}.
     *
     * @param item   {@link Item item} to request
     * @param status   {@link Status status} sent with the request
     * @param requestId    Request id
     * @param itemCallback   See {@link IGetItemCallback}.
     * @see Status
     * @see IGetItemCallback
     */
    public void getItem(Item item, Status status, int requestId, IGetItemCallback itemCallback) {
        // Media requests (item, zip, multiple items, thumbnail) pass the key only when
        // encryptMedia() is true; a null key means the content is sent unencrypted.
        GetItem handler = new GetItem(logging, configuration, server, getToken(), status,configuration.encryptMedia() ? encryption : null, requestId, item, itemCallback);
        handler.run(compatibilityCallback);
    }

    /**
     * Sends request to the server to zip files and send them as a one portion.
     */

    public void getItemsZipped(final List<Item> id, final Status status, int requestId, final IGetItemsAsZipCallback callback) {
        GetItemsAsZip handler = new GetItemsAsZip(logging, configuration, server, getToken(), status, configuration.encryptMedia() ? encryption : null, requestId, id, callback);
        handler.run(compatibilityCallback);
    }

    public void getMultipleItems(final List<Item> id, final Status status, int requestId, final IGetMultipleItemsCallback callback) {
        GetMultipleItems handler = new GetMultipleItems(logging, configuration, server, getToken(), status, configuration.encryptMedia()
                ? encryption : null, requestId, id, callback);
        handler.run(compatibilityCallback);
    }

    /**
     * Stack-based variant: the handler receives the queue of items plus a count, unlike the List
     * overload which receives only the items.
     */
    public void getMultipleItems(final Stack<Item> id, int requestId, final Status status, final int count, final IGetMultipleItemsCallback callback) {
        GetMultipleItems handler = new GetMultipleItems(logging, configuration, server, getToken(), status, configuration.encryptMedia()
                ? encryption : null, count, id, requestId, callback);
        handler.run(compatibilityCallback);
    }

    /**
     * No item collection is given here; only count and status go to the handler.
     */
    public void getMultipleItems(int requestId, final Status status, final int count, final IGetMultipleItemsCallback callback) {
        GetMultipleItems handler = new GetMultipleItems(logging, configuration, server, getToken(), status, configuration.encryptMedia() ? encryption : null, count, requestId, callback);
        handler.run(compatibilityCallback);
    }


    /**
     * Sends item getting request to the server without a status. Encryption is applied only if
     * {@link IConfiguration#encryptMedia()} is set.
     *
     * @param id   {@link Item item} to request
     * @param requestId    Request id
     * @param itemCallback   see {@link IGetItemCallback}.
     * @see IGetItemCallback
     */
    @Override
    public void getItem(Item id, int requestId, IGetItemCallback itemCallback) {
        // Same as the status overload but sends a null status.
        GetItem handler = new GetItem(logging, configuration, server, getToken(), null, configuration.encryptMedia()
                ? encryption : null, requestId, id, itemCallback);
        handler.run(compatibilityCallback);
    }



    /**
     * Sends item getting request with {@code start position} and {@code length} to the server.
     * May be used if client side {@code getItem} request bandwidth flow needs to be limited.
     *
     * @param id  {@link Item item} to request
     * @param start  Start position
     * @param length  Length of the chunk
     * @param requestId    Request id
     * @param itemChunkedCallback   see {@link IGetItemChunkedCallback}.
     * @see IGetItemChunkedCallback
     */
    @Override
    public void getItemChunked(Item id, long start, long length,int requestId, IGetItemChunkedCallback itemChunkedCallback) {
        // Unlike getItem, the chunked transfer always passes the key, ignoring encryptMedia(); a
        // null key occurs only when setEncryptionKey(null) was called or no key was ever set.
        GetItemContentChunked handler = new GetItemContentChunked(logging, configuration, server, getToken(), encryption, requestId, id, start, length, itemChunkedCallback);
        handler.run(compatibilityCallback);
    }

    /**
     * Sends contacts getting request to the server. The contacts are returned to client in {@link IGetContactsCallback callback}.
     *
     * @param requestId    Request id
     * @param contactsCallback   see {@link IGetContactsCallback}.
     */
    public void getContacts(int requestId,IGetContactsCallback contactsCallback){
        GetContacts handler = new GetContacts(logging, configuration, server, getToken(), encryption, requestId, contactsCallback);
        handler.run(compatibilityCallback);
    }

    public void getContactsCards(int requestId, IGetContactsCardsCallback contactsCardsCallback){
        GetContactsCards handler = new GetContactsCards(logging, configuration, server, getToken(), encryption, requestId, contactsCardsCallback);
        handler.run(compatibilityCallback);
    }
    /**
     * Sends calls getting request to the server. The calls are returned to client in {@link IGetCallsCallback callback}.
     *
     * @param requestId    Request id
     * @param limit    Limit of calls to request
     * @param callsCallback   see {@link IGetCallsCallback}.
     */
    public void getCalls(int requestId, int limit, IGetCallsCallback callsCallback) {
        GetCalls handler = new GetCalls(logging, configuration, server, getToken(), encryption, requestId, limit, callsCallback);
        handler.run(compatibilityCallback);
    }

    /**
     * Sends status setting request to the server. The result is returned to client in {@link IMessageCallback callback}.
     *
     * @param status   {@link Status status} of the {@link Client client} which is sending it
     * @param requestId    Request id
     * @param globalStatusCallback   see {@link IMessageCallback}.
     */
    public void postGlobalStatus(Status status, int requestId, IMessageCallback globalStatusCallback) {
        SetGlobalStatus handler = new SetGlobalStatus(logging, configuration, server, getToken(), encryption, requestId, status, globalStatusCallback);
        handler.run(compatibilityCallback);
    }

    /**
     * Sends inventory filter setting request to the server. The result is returned to client in {@link IMessageCallback callback}.
     *
     * @param inventory   {@link InventoryItems inventory} to set on the server
     * @param requestId    Request id
     * @param callback see {@link IMessageCallback}.
     */
    public void setInventoryFilter(InventoryItems inventory, int requestId, IMessageCallback callback) {
        SetInventoryFilter handler = new SetInventoryFilter(logging, configuration, server, getToken(), encryption, requestId, inventory, callback);
        handler.run(compatibilityCallback);
    }

    public void getDeviceInfo(int requestId, IGetDeviceInfoCallback callback) {
        GetDeviceInfo handler = new GetDeviceInfo(logging, configuration, server, getToken(), encryption, requestId, callback);
        handler.run(compatibilityCallback);
    }

    public void getSourceInfo(int requestId, IGetSourceInfoCallback callback) {
        GetSourceInfo handler = new GetSourceInfo(logging, configuration, server, getToken(), encryption, requestId, callback);
        handler.run(compatibilityCallback);
    }

    public void getMessages(int requestId, int limit, int offset, String folder, IGetMessagesCallback callback) {
        GetMessages handler = new GetMessages(logging, configuration, server, getToken(), encryption, requestId, limit, offset, folder, callback);
        handler.run(compatibilityCallback);
    }

    public void getMessages(int requestId, String folder, IGetMessagesCallback callback) {
        GetMessages handler = new GetMessages(logging, configuration, server, getToken(), encryption, requestId, folder, callback);
        handler.run(compatibilityCallback);
    }

    public void getMessagesAttachments(int requestId, IGetMessageAttachmentsCallback callback) {
        GetMessageAttachments handler = new GetMessageAttachments(logging, configuration, server, getToken(), encryption, requestId, callback);
        handler.run(compatibilityCallback);
    }

    public void getRawContent(int requestId, String value, Map<String, String> headers, IGetRawContentCallback callback) {
        GetRawContent handler = new GetRawContent(logging, configuration, server, getToken(), encryption, callback, value, headers, requestId);
        handler.run(compatibilityCallback);
    }

    public void getVCards(int requestId, IGetVCardsCallback callback, int limit, int compatibility) {
        GetVCards handler = new GetVCards(logging, configuration, server, getToken(), encryption, callback, limit, compatibility, requestId);
        handler.run(compatibilityCallback);
    }

    public void getAggregatedContacts(int requestId, IGetAggregatedContactsCallback callback) {
        GetAggregatedContacts handler = new GetAggregatedContacts(logging, configuration, server, getToken(), encryption, callback, requestId);
        handler.run(compatibilityCallback);
    }

    /**
     * Sends vcards getting request to the server with zero limit and compatibility. The vcards are returned to client in
     * {@link IGetVCardsCallback callback}.
     *
     * @param requestId    Request id
     * @param vCardsCallback   see {@link IGetVCardsCallback}.
     */
    public void getVCards(int requestId, IGetVCardsCallback vCardsCallback) {
        // Zero limit and zero compatibility are passed as the defaults.
        getVCards(requestId, vCardsCallback, 0, 0);
    }

    public void getDataCollection(int requestId, IGetDataCollectorCallback callback){
        GetDataCollection handler = new GetDataCollection(logging, configuration, server, getToken(), encryption, callback, requestId);
        handler.run(compatibilityCallback);
    }

    public void getGlobalStatus(int requestId, IGetGlobalStatusCallback callback) {
        GetGlobalStatus handler = new GetGlobalStatus(logging,configuration,server,getToken(),encryption,requestId,callback);
        handler.run(compatibilityCallback);
    }

    public void getItemThumb(final Item id, final int requestId, final IGetItemThumbCallback callback) {
        GetItemThumb handler = new GetItemThumb(logging, configuration, server, getToken(), configuration.encryptMedia() ? encryption : null, requestId, id, callback);
        handler.run(compatibilityCallback);
    }
    public void getSettings(int requestId,IGetSettingsCallback callback){
        GetSettings handler = new GetSettings(logging, configuration, server, getToken(), encryption, callback, requestId);
        handler.run(compatibilityCallback);
    }
    public void getApplicationShortcuts(int requestId, IGetApplicationShortcutsCallback callback) {
        GetApplicationShortcuts handler = new GetApplicationShortcuts(logging, configuration, server, getToken(), encryption, requestId, callback);
        handler.run(compatibilityCallback);
    }
    public void getRawStream(final int requestId, Map<String, String> headers, IGetRawStream callback) {
        GetRawStream handler = new GetRawStream(logging, configuration, server, getToken(), encryption, requestId, headers, callback);
        handler.run(compatibilityCallback);
    }

    public void getRawStream (int requestId, String type, IGetRawStream callback){
        // Convenience overload: wraps type as the only header. Example: type "x" becomes headers
        // {type=x}.
        final Map<String, String> header = new HashMap<String, String>();
        header.put(HttpConstants.PARAMETER_TYPE, type);
        this.getRawStream(requestId,header,callback);

    }
    public void getRawStream (int requestId, String type, String callId, IGetRawStream callback){
        // Adds the call id under the "id" parameter next to type; the map is fresh per call, so
        // callers' maps are never shared.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HttpConstants.PARAMETER_TYPE, type);
        headers.put(HttpConstants.PARAMETER_ID, callId);
        this.getRawStream(requestId,headers,callback);

    }

    /**
     Check connected server capabilities
     **/
    public void getCapabilities(int requestId, IGetCapabilitiesCallback capabilitiesCallback){
        GetCapabilities handler = new GetCapabilities(logging, configuration, server, getToken(), encryption, requestId, capabilitiesCallback);
        handler.run(compatibilityCallback);
    }

    /**
     * The client side does not answer inbound HTTP; returning null means this engine never
     * produces responses.
     */
    @Override
    protected HttpEngine.Response serve(String uri, HttpEngine.Method method, Map<String, String> headers, Map<String, String> parms) {
        return null;
    }

}
