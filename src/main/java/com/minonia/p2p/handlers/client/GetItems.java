/*
 * Requests a folder listing from the peer's /getitems endpoint and delivers it to the callback as
 * an ItemCollection. run builds the query with createUrl and adds a user-inventory header when one
 * was given. It then hands the status to processResponse, which parses the JSON body, reports that
 * the listing is not ready yet with a progress value, or throws. Exceptions from the connection,
 * the JSON parser or processResponse are each mapped to one callback call, and the connection is
 * closed afterwards.
 */
package com.minonia.p2p.handlers.client;

import android.text.TextUtils;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends CallbackRequestHandler {

    private final String folder;
    private final int limit;
    private final boolean refresh;
    private final IItemCollectionCallback callback;
    /**
     * Sent as the user-inventory header; null, as set by the first constructor, sends no header.
     */
    private final String userInventory;
    
    public GetItems(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback,
            int timeOut, String folder, int limit, boolean refresh, IItemCollectionCallback callback)
    {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut);
        this.folder = folder;
        this.limit = limit;
        this.refresh = refresh;
        this.callback = callback;
        userInventory = null;
    }
    
    /**
     * Same as the first constructor but also carries userInventory; it comes before timeOut in the
     * argument list.
     */
    public GetItems(ILogging logging, IConfiguration configuration, IPeer peer, String authorization,
    		Encryption encryptCallback, String userInventory, int timeOut, String folder, int limit, boolean refresh, IItemCollectionCallback callback)
    {
    	super(logging, configuration, peer, authorization, encryptCallback, timeOut);
        this.folder = folder;
        this.limit = limit;
        this.refresh = refresh;
        this.callback = callback;
        this.userInventory = userInventory;
    }

    /**
     * Builds the path and query. Example: refresh false, limit 50, folder "My Docs" gives
     * /getitems?refresh=false&limit=50&folder=My+Docs; a null or empty folder leaves the folder
     * parameter out.
     */
    String createUrl() {

        StringBuilder url = new StringBuilder();
        url.append("/getitems");
        
        url.append("?");
        url.append("refresh");
        url.append("=");
        // Either branch appends the text true or false; the false branch appends the boolean,
        // which StringBuilder prints the same way.
        url.append(refresh ? "true" : false);
        url.append("&");
        url.append("limit");
        url.append("=");
        url.append(limit);
                
        if (folder != null && folder.length() > 0) {
            try {
                // URLEncoder turns spaces into + and escapes &, = and other reserved characters so
                // the folder cannot break the query. If encoding fails, the folder parameter is
                // dropped and the request still goes out.
                String encodedFolder = URLEncoder.encode(folder, "UTF-8");
                url.append("&");
                url.append("folder");
                url.append("=");
                url.append(encodedFolder);
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
         
        return url.toString();
    }

    @Override
    protected void run() {        
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getBaseConnection(createUrl());
            logging.logDebug("P2P-STREAM HTTP-REQUEST got base connection");
            if(userInventory != null){
            	logging.logDebug("P2P-STREAM HTTP-REQUEST userInventory= "+userInventory);
            	urlConnection.setRequestProperty("user-inventory", userInventory);
            }
            logging.logDebug("P2P-STREAM HTTP-REQUEST requesting response");
            int response = getAuthResponse(urlConnection);
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing response "+response);
            processResponse(urlConnection, response);                        
               
        } 
        catch (IOException e) {
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing IOException ");
        	callback.error(new P2PException(e));
        } 
        catch (JSONException e) {
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing JSONException ");
            callback.error(new P2PException(e));
        } 
        catch (P2PAuthException e) {
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing P2PAuthException ");
            callback.onUnauthorized();
        } 
        catch (P2PJsonException e) {
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing P2PJsonException ");
            callback.error(e);
        }
        catch (P2PHttpException e) {
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing P2PHttpException ");
            callback.error(e);
        }
        catch (P2PException e) {
            logging.logDebug("P2P-STREAM HTTP-REQUEST processing P2PException ");
            callback.error(e);
        }
        finally {
            safeClose(urlConnection);            
        }
             
    }
    
    /**
     * Dispatches on the status code. OK and SERVICE_READY both carry a full listing. MULTI_STATUS,
     * NO_CONTENT and PARTIAL_CONTENT mean the listing is still being prepared and go to notReady.
     * Any other status throws P2PHttpException, which run passes to error.
     */
    void processResponse(HttpURLConnection urlConnection, int response) throws P2PException, IOException, JSONException {
        logging.logInfo("GetItems.processResponse, response is " + String.valueOf(response));
        
        if ( (response == HttpStatus.OK.getRequestStatus())||(response == HttpStatus.SERVICE_READY.getRequestStatus())) {
            // The whole reply is read into a string before parsing; a malformed body makes the
            // JSONObject constructor throw JSONException, which run reports through error.
            String content = MinoniaIOUtils.toString(getInputStream(urlConnection));
            logging.logInfo("GetItems.processResponse, creating JSON Object from: " + content);
            
            JSONObject json = new JSONObject(content);
            ItemCollection result = null;
            
            String inventory = urlConnection.getHeaderField("inventory");
            logging.logInfo("GetItems.processResponse, creating JSON Object from: Header : inventory : " + inventory);
            
            // When the base class's compatibilityCallback supplies a compatibility object, the raw
            // JSON is converted by it first, so JSONHelper parses the converted form.
            if (this.compatibilityCallback.getCompatibility() != null) {     
                JSONObject convertedObject = this.compatibilityCallback.getCompatibility().convertItemCollection(json);
                result = new JSONHelper().collectionFromJson(convertedObject);
            } else {
                result = new JSONHelper().collectionFromJson(json);
            }
            
            logging.logInfo("GetItems.processResponse, JSON Object created");            
            
            // The inventory header is copied only when present and non-empty; otherwise
            // setHeaderInventory is not called.
            if (result != null && inventory != null && !inventory.isEmpty()) {
                result.setHeaderInventory(inventory);
            }            
            if (result == null)
                throw new P2PException("Item collection is null");
            
            String xShare = urlConnection.getHeaderField("x-share");
            
            boolean isShareMode = false;
            // Shared mode is on only for an x-share header equal to yes in any letter case, such
            // as YES; a missing, empty or other value turns it off.
            if( !TextUtils.isEmpty(xShare) &&
                    "yes".equalsIgnoreCase(xShare) ) {
                isShareMode = true;
            } else {
                isShareMode = false;
            }
            
            result.setSharedMode( isShareMode );

            logging.logInfo("GetItems.processResponse, success, file share mode="+result.isSharedMode() );
            callback.success(result);            
        }
        else if (response == HttpStatus.MULTI_STATUS.getRequestStatus())
        {
            logging.logInfo("GetItems.processResponse, notReady");
            // MULTI_STATUS reports no progress at all; the cast picks the notReady overload that
            // takes a Progress, since a bare null would also match the String overload used below.
            callback.notReady(0, (Progress) null);
        }
        else if ( (response == HttpStatus.NO_CONTENT.getRequestStatus()) || (response == HttpStatus.PARTIAL_CONTENT.getRequestStatus()) )
        {            
            logging.logInfo("GetItems.processResponse, partial/no content");
            String headerPercentage = urlConnection.getHeaderField("progress-percentage");
            int percentage = 0;
            if (headerPercentage != null) {
                //Percentage can be invalid
                logging.logInfo("GetItems.processResponse, percentage is " + headerPercentage);
                try {
                    // Integer.valueOf throws NumberFormatException for text such as 42% or an
                    // empty value, which is swallowed so percentage stays 0; a header of 42 gives
                    // 42.
                    percentage = Integer.valueOf(headerPercentage);
                } catch (Exception e) {                    
                }
            }
            String partialInventory = urlConnection.getHeaderField("partial-inventory");            
            // partialInventory is the header text, or null when the peer sent none.
            callback.notReady(percentage, partialInventory);
        }
        else
        {
            logging.logError("GetItems.processResponse, throwing exception");
            throw new P2PHttpException(response, urlConnection.getResponseMessage());
        }
         
    }
}
