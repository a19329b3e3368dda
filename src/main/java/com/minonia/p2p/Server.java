package com.minonia.p2p;

import android.os.Build;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.handlers.server.Authenticate;
import com.minonia.p2p.handlers.server.GeneratePin;
import com.minonia.p2p.handlers.server.GetAggregatedContacts;
import com.minonia.p2p.handlers.server.GetApplicationShortcuts;
import com.minonia.p2p.handlers.server.GetCalls;
import com.minonia.p2p.handlers.server.GetCapabilities;
import com.minonia.p2p.handlers.server.GetContactCards;
import com.minonia.p2p.handlers.server.GetContacts;
import com.minonia.p2p.handlers.server.GetDataCollection;
import com.minonia.p2p.handlers.server.GetDeviceInfo;
import com.minonia.p2p.handlers.server.GetFeedbackScore;
import com.minonia.p2p.handlers.server.GetGlobalStatus;
import com.minonia.p2p.handlers.server.GetItemContent;
import com.minonia.p2p.handlers.server.GetItemContentChunked;
import com.minonia.p2p.handlers.server.GetItemThumb;
import com.minonia.p2p.handlers.server.GetItems;
import com.minonia.p2p.handlers.server.GetItemsAsZip;
import com.minonia.p2p.handlers.server.GetMessageAttachments;
import com.minonia.p2p.handlers.server.GetMessages;
import com.minonia.p2p.handlers.server.GetPing;
import com.minonia.p2p.handlers.server.GetRawContent;
import com.minonia.p2p.handlers.server.GetRawStream;
import com.minonia.p2p.handlers.server.GetSettings;
import com.minonia.p2p.handlers.server.GetSourceInfo;
import com.minonia.p2p.handlers.server.GetStorageSpace;
import com.minonia.p2p.handlers.server.GetVCards;
import com.minonia.p2p.handlers.server.Responder;
import com.minonia.p2p.handlers.server.ResponseHandler;
import com.minonia.p2p.handlers.server.SetGlobalStatus;
import com.minonia.p2p.handlers.server.SetInventoryFilter;
import com.minonia.p2p.helpers.SNCRCipherInputStreamMgr;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.util.Map;

/*
 Server is used to create a server on the local device. It can be set to any available port and when created will respond to api requests at that port.
 This kind of server is referred to as a P2P endpoint.
 */
public class Server extends Engine
{

    /**
     * Read once at class load and shared by all instances.
     */
    public static int osVersion = Build.VERSION.SDK_INT;
    IServerCallback callback;
    String pin;
    /**
     * 1048576 bytes is 1 MiB; a 5 MiB transfer trips the activity callback about 5 times, keeping
     * the server from looking idle during long streams.
     */
    long tripSize = 1048576;  // number of bytes sent between activity callbacks.
    /**
     * Read per request by getItems, so a change applies to the next inventory request, not to one
     * already being served.
     */
    private boolean enableDripFeedInventory = false;

    /* constructor, which sets local vars and inits the object.
     *
     * @param configuration -  client implements this object to configure the object
     * @param logging - client implements this object to receive logging from the object
     */
    public Server(IConfiguration configuration, ILogging logging )
    {
        //save locals
        super(configuration, logging);
        logging.logDebug("Server.Server()");
    }

    public boolean isEnableDripFeedInventory() {
        return enableDripFeedInventory;
    }

    public void setEnableDripFeedInventory(boolean enableDripFeedInventory)
    {
        this.enableDripFeedInventory = enableDripFeedInventory;
        logging.logInfo("enabling Drip " + enableDripFeedInventory);
    }

    /**
     * Get the server address - its port and hostname used to accept connections
     *
     * @return String containing hostname and port of the listen socket of the server or an empty string.
     */
    public String getServerAddress()
    {
        // Returns an empty string, never null, when no listen socket exists, for example before
        // start() or after stop().
        return myServerSocket == null ? "" : myServerSocket.getLocalSocketAddress().toString();
    }


    // start the server - up to 3 times on IO errors, other errors give up at once.
    // if the server is still not alive afterwards, throw.
    public void start(int port, IServerCallback callback) throws P2PException
    {
        // Checked before any state changes, so a null callback leaves port and previous callback
        // untouched.
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        //save locals
        this.callback = callback;
        Exception lastException;
        logging.logInfo( "entered Server.start()");

        // The port is stored before the retry loop, so every attempt binds the same port; a retry
        // only helps if the port frees up between attempts.
        setPort(port);
        // Seeded with a generic exception so the final throw always has a cause, even when every
        // failure was an IO error that never replaces it.
        lastException = new P2PException("UNABLE TO START SERVER!");

        // attempt to start server 3 times or throw
        int attempt = 0;
        // Each attempt calls stop() before start(), so a half-started listener from a failed
        // attempt is torn down before the next bind. With 3 IO failures the loop ends after
        // attempts 1, 2 and 3.
        do {
            try {
                stop();
                start();
                return;
            } catch (IllegalArgumentException | IOException e) {
                // IllegalArgumentException and IOException are retried; only the counter moves,
                // and lastException is not updated, so the thrown P2PException carries the generic
                // message rather than the IO cause.
                attempt++;
                logging.logError("Server IO Exception, attempt=" + attempt, e);
            } catch( Exception e ) {
                logging.logError("Server Exception: ", e);
                logging.logError("Server Exception!!!!!!!!!!!!!!!!!!!!!!!");
                // Any other exception is kept as the cause and ends the loop at once by forcing
                // the counter to its limit.
                lastException = e;
                attempt = 3;
            }
        } while( attempt < 3 );
        logging.logInfo("Server.start() - were too many attempts to start servers...");
        // Reaching here does not by itself mean failure: if the engine reports alive, the method
        // returns normally and the caller gets no exception.
        if( ! this.isAlive() ) {
            logging.logInfo("Server.start(): failed to start ANY server, throwing [last] exception");
            throw new P2PException( lastException );
        } else {
            logging.logInfo("Server.start(): looks like HTTP server IS running - proceed without HTTPS!");
        }
    }

    // stop all servers and cleanup
    @Override
    public void stop()
    {
        logging.logInfo( "Server.stop()");
        // Delegates to Engine.stop(); start() also calls this before each attempt.
        super.stop();
    }

    // save the stream callback to a field
    public synchronized void setSocketStreamCallback(MinoniaIOUtils.IProgressCallback callback)
    {
        // Synchronized so the assignment is published to threads serving requests.
        this.streamCallback = callback;
    }

    /* serve() dispatches the call to the correct method handler.
     * GET calls are dispatched to handleGets, POST calls to handlePosts.
     *
     * @param uri -containing the URI as captured from the HTTP call
     * @param method -whether the method is a GET or a POST
     * @param params - all the params, either as a part of the URL or in the post body
     * @param headers - the header info parsed into a map.
     *
     * @return HttpEngine.Response- Always a HttpEngine.Response, for good and errors
     */
    @Override
    protected  HttpEngine.Response serve(String uri, HttpEngine.Method method, Map<String, String> params, Map<String, String> headers)
    {
        // Stays null when the method is neither GET nor POST or when no handler matches the URI;
        // both cases become a bad request below.
        HttpEngine.Response result = null;
        try
        {
            //update activity anytime anything is called.
            syncLastActivity();
            if (method == HttpEngine.Method.GET )
                result = handleGets(uri, params, headers);
            else if( method == HttpEngine.Method.POST )
                result = handlePosts(uri, params, headers );
        }
        catch(Exception e)
        {
            result = new Responder(logging, configuration, callback, getToken(), encryption).createInternalServerErrorResponse();
            return result;
        }
        // The same bad request reply covers an unknown URI and an unsupported method, and the
        // message names the URI.
        if (result == null)  result = new Responder(logging, configuration, callback, getToken(), encryption).createBadRequestResponse("Method " + uri + " not found");
        return result;
    }


    // handleGets dispatches the API calls to their respective handlers, comparing URIs ignoring case.
    HttpEngine.Response handleGets(String uri, Map<String, String> params, Map<String, String> headers)
    {
        // Matching is case insensitive and exact; a trailing slash or query text in uri would not
        // match and falls through to null.
        if(uri.compareToIgnoreCase("/getitems")==0)
            return getItems(params, headers );

        else if(uri.compareToIgnoreCase("/getfeedbackscore") ==0)
            return getFeedbackScore(params, headers );

        else if(uri.compareToIgnoreCase("/getItemContent")==0)
        {
            return getItemContent( params, headers );
        }

        else if(uri.compareToIgnoreCase("/getItemContentChunked")==0)
            return getItemContentChunked( params, headers );

        else if(uri.compareToIgnoreCase("/getItemThumb")==0)
            return getItemThumb(params, headers );

        else if(uri.compareToIgnoreCase("/ping")==0)
            return getPing(params, headers);

        else if(uri.compareToIgnoreCase("/generatePin")==0)
            return generatePin( params, headers );

        else if(uri.compareToIgnoreCase("/auth")==0)
            return auth(params);

        else if(uri.compareToIgnoreCase("/getContacts")==0)
            return getContacts(params);

        else if(uri.compareToIgnoreCase("/getContactsCards")==0)
            return getContactsCards(params);

        else if(uri.compareToIgnoreCase("/getCalls")==0)
            return getCalls(params);

        else if(uri.compareToIgnoreCase("/getdeviceinfo")==0)
            return getDeviceInfo(params);

        else if(uri.compareToIgnoreCase("/getsourceinfo")==0)
            return getSourceInfo(params);

        else if(uri.compareToIgnoreCase("/getmessages")==0)
            return getMessages(params);

        else if(uri.compareToIgnoreCase("/getmessageattachments")==0)
            return getMessageAttachments(params);

        else if (uri.compareToIgnoreCase("/getApplicationShortcuts") == 0)
            return new GetApplicationShortcuts(logging, configuration, callback, getToken(), encryption, params).execute(compatibilityCallback);

        else if(uri.compareToIgnoreCase("/getRawContent")==0)
            return getRawContent( params, headers );

        else if(uri.compareToIgnoreCase("/getvcards")==0)
            return getVCards( params);

        else if(uri.compareToIgnoreCase("/getdatacollection")==0)
            return getDataCollection( params, headers);

        else if(uri.compareToIgnoreCase("/getglobalstatus")==0)
            return getGlobalStatus( params, headers );

        else if(uri.compareToIgnoreCase("/getaggregatedcontacts")==0)
            return getAggregatedContacts( params);

        else if(uri.compareToIgnoreCase("/getStorageSpace")==0)
            return getStorageSpace( params);

        else if(uri.compareToIgnoreCase("/getSettings")==0)
            return getSettings( params, headers );

        else if(uri.compareToIgnoreCase("/getItemsZipped")==0)
            return getItemsZipped(params, headers );

        else if(uri.compareToIgnoreCase("/getRawStream")==0)
            return getRawStream( params, headers );

        else if(uri.compareToIgnoreCase("/getCapabilities")==0)
            return getCapabilities( params, headers );

        // Null means not found; serve() turns it into a bad request reply.
        return null;
    }

    // handlePosts dispatches the API calls to their respective handlers, comparing URIs ignoring case.
    HttpEngine.Response handlePosts(String uri, Map<String, String> params, Map<String, String> headers)
    {

        // Only these four URIs accept POST; generatePin and auth are accepted by both GET and
        // POST.
        if(uri.compareToIgnoreCase("/generatePin")==0)
            return generatePin( params, headers );

        else if(uri.compareToIgnoreCase("/auth")==0)
            return auth(params);

        else if(uri.compareToIgnoreCase("/setglobalstatus")==0)
            return setGlobalStatus( params );

        else if(uri.compareToIgnoreCase("/setInventoryFilter")==0)
            return setInventoryFilter(params);

        // Null means not found; serve() turns it into a bad request reply.
        return null;
    }

    // HANDLERS FOLLOW............

    /* getPing
     * this handler returns a ping response to the phone
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all of the headers passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getPing(Map<String, String> args, Map<String, String> headers)
    {
        // The encryption object is passed only when media encryption is configured; otherwise the
        // handler receives null.
        GetPing handler = new GetPing(logging, configuration, callback, getToken(), configuration.encryptMedia() ?  encryption : null, args, headers);
        return handler.execute(compatibilityCallback);
    }

    /* getItemThumb
     * this handler returns a thumbnail in response to the phone
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all of the headers passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getItemThumb( Map<String, String> args, Map<String, String> headers)
    {
        ResponseHandler handler = new GetItemThumb(logging, configuration, callback, getToken(), configuration.encryptMedia() ?  encryption : null, args, headers);
        // Each tripSize bytes sent refreshes the last activity time so a long thumbnail transfer
        // is not seen as idle.
        handler.setActivityTripCallback(tripSize, new SNCRCipherInputStreamMgr.Callback() {
            @Override
            public void trip(long octetsSent) {
                Server.this.syncLastActivity();
            }
        });
        return handler.execute(compatibilityCallback);
    }

    /* getItemContent
     * this handler returns an item in response to the phone
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all of the headers passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getItemContent( Map<String, String> args,Map<String, String> headers )
    {


        ResponseHandler handler = new GetItemContent(logging, configuration, callback, getToken(), configuration.encryptMedia() ?  encryption : null, args, headers);
        // Each tripSize bytes sent refreshes the last activity time so a long content transfer is
        // not seen as idle.
        handler.setActivityTripCallback(tripSize, new SNCRCipherInputStreamMgr.Callback() {
            @Override
            public void trip(long octetsSent) {
                Server.this.syncLastActivity();
            }
        });
        return handler.execute(compatibilityCallback);

    }

    /* getItemsZipped
     * this handler zips the requested items and sends them to the phone
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all of the headers passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getItemsZipped( Map<String, String> args,Map<String, String> headers )
    {
        ResponseHandler handler;
        handler = new GetItemsAsZip(logging, configuration, callback, getToken(), configuration.encryptMedia() ?  encryption : null, args, headers);
        // Each tripSize bytes sent refreshes the last activity time while the zip is streamed.
        handler.setActivityTripCallback(tripSize, new SNCRCipherInputStreamMgr.Callback() {
            @Override
            public void trip(long octetsSent) {
                Server.this.syncLastActivity();
            }
        });
        return handler.execute(compatibilityCallback);
    }


    /* getItemContentChunked
     * this handler sends an item in chunks in response to the phone
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all of the headers passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getItemContentChunked( Map<String, String> args,Map<String, String> headers )
    {
        // Unlike the other content handlers, encryption is always passed here regardless of
        // encryptMedia(), and no activity trip callback is set.
        return new GetItemContentChunked(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* generatePin
     * this handler generates a pin and keeps it for a later auth call.
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all of the headers passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response generatePin(Map<String, String> args, Map<String, String> headers)
    {
        // No token is passed, since this call happens before authentication.
        GeneratePin generatePinHandler = new GeneratePin(logging, configuration, callback, encryption, args, headers);
        HttpEngine.Response response = generatePinHandler.execute(compatibilityCallback);
        // The pin is read after execute() and replaces any earlier one, so only the most recent
        // generatePin call can be authenticated against; it is a single field shared by all
        // clients.
        pin = generatePinHandler.getPin();    //save the pin generated.
        return response;
    }

    /* auth
     * this handler authenticates the client against the pin from generatePin.
     *
     * @param args - Map containing all of the arguments passed.
     * @return HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response auth(Map<String, String> args)
    {
        // Uses the pin held at the time of the call; if generatePin has never run, the stored pin
        // is null.
        return new Authenticate(logging, configuration, callback, encryption, pin, args).execute(compatibilityCallback);
    }

    /* setGlobalStatus
     * sets the global status.
     *
     * @param args - Map containing all of the arguments passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response setGlobalStatus( Map<String, String> args)
    {
        return new SetGlobalStatus(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* setInventoryFilter
     * sets the inventory filter.
     *
     * @param args - Map containing all the arguments passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response setInventoryFilter(Map<String, String> args)
    {
        return new SetInventoryFilter(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getItems
     *
     * sends the item inventory to the phone, drip fed if enabled.
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all the headers passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getItems(Map<String, String> args, Map<String, String> headers)
    {
        // The drip feed flag is read here per request.
        return new GetItems(logging, configuration, callback, getToken(), encryption, isEnableDripFeedInventory(), args, headers).execute(compatibilityCallback);
    }

    /* getFeedbackScore
     *
     * sends the feedback score to the phone
     *
     * @param args - Map containing all of the arguments passed.
     * @param headers - Map containing all the headers passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getFeedbackScore(Map<String, String> args, Map<String, String> headers)
    {
        return new GetFeedbackScore(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* getContactsCards
     * send contact cards to the phone
     *
     * @param args - Map containing all of the arguments passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getContactsCards(Map<String, String> args)
    {
        return new GetContactCards(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getContacts
     * send contacts to the phone
     *
     * @param args - Map containing all of the arguments passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getContacts(Map<String, String> args)
    {
        return new GetContacts(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getCalls
     * send call logs to the phone
     *
     * @param args - Map containing all of the arguments passed.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getCalls(Map<String, String> args)
    {
        return new GetCalls(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getDeviceInfo
     * send device info to phone
     *
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - device info on the server
     */
    HttpEngine.Response getDeviceInfo(Map<String, String> args)
    {
        return new GetDeviceInfo(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getSourceInfo
     * send source info to phone
     *
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - source info on the server
     */
    HttpEngine.Response getSourceInfo(Map<String, String> args)
    {
        return new GetSourceInfo(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }


    /* getMessageAttachments
     * get message attachments from device
     *
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getMessageAttachments(Map<String, String> args)
    {
        return new GetMessageAttachments(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getMessages
     * send messages to phone
     *
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getMessages(Map<String, String> args)
    {
        return new GetMessages(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getRawContent
     * get raw content from a URI.
     *
     * @param args - Map containing all of the arguments passed to the method.
     * @param headers - incoming http headers
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getRawContent( Map<String, String> args,Map<String, String> headers )
    {
        return new GetRawContent(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* getGlobalStatus
     * returns the global status
     *
     * @param args - Map containing all of the arguments passed to the method.
     * @param headers - incoming http headers
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getGlobalStatus( Map<String, String> args, Map<String, String> headers)
    {
        return new GetGlobalStatus(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* getDataCollection
     * handles the data collection request
     *
     * @param args - Map containing all of the arguments passed to the method.
     * @param headers - incoming http headers
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getDataCollection( Map<String, String> args, Map<String, String> headers)
    {
        return new GetDataCollection(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* getVCards
     * handles the vcards
     *
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getVCards( Map<String, String> args)
    {
        return new GetVCards(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }


    /* getAggregatedContacts
     * send aggregated contacts to the phone.
     *
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getAggregatedContacts( Map<String, String> args)
    {
        return new GetAggregatedContacts(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getStorageSpace
     * get the details of the storage space available
     * @param args - Map containing all of the arguments passed to the method.
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getStorageSpace( Map<String, String> args)
    {
        return new GetStorageSpace(logging, configuration, callback, getToken(), encryption, args).execute(compatibilityCallback);
    }

    /* getSettings
     * get the settings
     * @param args - Map containing all of the arguments passed to the method.
     * @param headers - incoming http headers
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getSettings( Map<String, String> args, Map<String, String> headers)
    {
        return new GetSettings(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* getRawStream
     * sends streamed content to the client.
     *
     * @param args - Map containing all of the arguments passed to the method.
     * @param headers - incoming http headers
     *
     * @returns HttpEngine.Response - raw stream
     */
    HttpEngine.Response getRawStream( Map<String, String> args, Map<String, String> headers )
    {
        return new GetRawStream(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }

    /* getCapabilities
     * fetches the capabilities of the P2P endpoint.
     *
     * @param args - Map containing all of the arguments passed to the method.
     * @param headers - incoming http headers
     *
     * @returns HttpEngine.Response - the HTTP reply.
     */
    HttpEngine.Response getCapabilities( Map<String, String> args, Map<String, String> headers )
    {
        return new GetCapabilities(logging, configuration, callback, getToken(), encryption, args, headers).execute(compatibilityCallback);
    }
}
