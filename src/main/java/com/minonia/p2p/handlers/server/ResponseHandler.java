/*
 * Serves as the base for server API handlers. The constructor fixes the x-encrypted value for
 * every response from smartEncr and the request's x-encrypt header. execute stores the
 * compatibility callback, checks the request token, then either runs the subclass's executeCall or
 * returns 401 Unauthorized. Every response made through createResponse passes through addHeaders,
 * so the compatibility, ApiVersion, identity and x-encrypted headers are set in one place. The
 * stream helpers route file or stream content through encrypt, with optional buffering, before it
 * is sent.
 */
package com.minonia.p2p.handlers.server;

import android.text.TextUtils;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class for all response handlers
 */
public abstract class ResponseHandler extends BaseHandler {

    /**
     * Request headers. The constructor reads x-encrypt, authenticate reads token and the remote
     * version, and extractStatus reads status. The map must be non-null whenever the constructor
     * reaches the x-encrypt lookup.
     */
    final Map<String, String> headers;

    /**
     * Null when the six-argument constructor is used.
     */
    final Map<String, String> parameters; // only for those methods that pass in request parameters

    final IServerCallback callback;

    ResponseHandler(ILogging logging,
                    IConfiguration configuration,
                    IServerCallback callback,
                    String encryptionPolicy,
                    Encryption encryption,
                    Map<String, String> headers) {
        this(logging, configuration, callback, encryptionPolicy, encryption, headers, null);
    }

    ResponseHandler(ILogging logging,
                    IConfiguration settings,
                    IServerCallback callback,
                    String encryptionPolicy,
                    Encryption encryption,
                    Map<String, String> headers, Map<String, String> parameters) {
        super(logging, settings, encryptionPolicy, encryption);
        this.configuration = settings;
        this.callback = callback;
        this.headers = headers;
        this.parameters = parameters;

        // Should this response be decrypted/encrypted?
        if (!"no".equalsIgnoreCase(smartEncr) && encryption != null) {

            // Is encryption forced?
            if ("yes".equalsIgnoreCase(smartEncr)) {
                encryptionHeaderValueForRequest = "yes";

            // No, so match the incoming value so that it can be reversed
            } else {
                // Mirrors the client's x-encrypt so the reply matches what the client sent, and an
                // absent or empty header counts as "yes". Example: with smartEncr neither "yes"
                // nor "no", an x-encrypt of "no" gives "no" and no header gives "yes".
                String inbound = headers.get("x-encrypt");
                encryptionHeaderValueForRequest = TextUtils.isEmpty(inbound) ? "yes" : inbound;
            }
        } else {
            // Reached when smartEncr is "no" in any case or no Encryption was given. A null
            // smartEncr is not "no", so with an Encryption present it takes the mirroring branch
            // instead.
            encryptionHeaderValueForRequest = "no";
        }

        logging.logDebug("should encrypt response=" + encryptionHeaderValueForRequest);
    }


    // Adds the compatibility headers when the compatibility callback provides compatibility data
    void setCompatibilityHeader(HttpEngine.Response response) {
        // getCompatibility is called again on the next line, and both headers are added only when
        // it returns non-null here.
        if ((compatibilityCallback != null ? compatibilityCallback.getCompatibility() : null) != null) {
            response.addHeader("X-Application-Version", compatibilityCallback.getCompatibility().getLocalVersion().toString());
            response.addHeader("ADDRESS-BOOK-COMPATIBLITY","1");
        }
    }

    // These headers should be in each response
    void addHeaders(HttpEngine.Response response) {
        setCompatibilityHeader(response);
        response.addHeader("ApiVersion", configuration.getApiVersion());
        if (configuration.getIdentity() != null) {
            // os is left out when the identity reports Os.unknown; identifier and user-agent are
            // each left out when null.
            if (configuration.getIdentity().getOs() != Os.unknown) {
                response.addHeader("os", configuration.getIdentity().getOs().toString());
            }

            if (configuration.getIdentity().getIdentifier() != null) {
                response.addHeader("client-identifier", configuration.getIdentity().getIdentifier());
            }

            if (configuration.getIdentity().getUserAgent() != null) {
                response.addHeader("user-agent", configuration.getIdentity().getUserAgent());
            }
        }

        // Added to every response, echoing the value decided in the constructor.
        response.addHeader("x-encrypted", encryptionHeaderValueForRequest);
    }

    HttpEngine.Response createResponse(HttpStatus status, String mimeType, String message) {
        // The message text of every text response goes into the debug log.
        logging.logDebug("Status=" + status.toString() + ", Text=" + message);
		HttpEngine.Response res = new HttpEngine.Response(status, mimeType, message);
        addHeaders(res);
        return res;
	}

    HttpEngine.Response createResponse(HttpStatus status, String mimeType, InputStream message) {
		return createResponse(status, mimeType, message, null);
	}

    HttpEngine.Response createResponse(HttpStatus status, String mimeType, InputStream message, Runnable onClose) {
		HttpEngine.Response res = new HttpEngine.Response(status, mimeType, message, onClose);
        addHeaders(res);
		return res;
	}

    public HttpEngine.Response createBadRequestResponse(String message)
	{
		return createResponse(HttpStatus.BAD_REQUEST, "", message);
	}

    public HttpEngine.Response createInternalServerErrorResponse()
	{
		return createResponse(HttpStatus.INTERNAL_ERROR, "", "Internal server error");
	}

    public HttpEngine.Response createUnauthorizedResponse()
	{
		return createResponse(HttpStatus.UNAUTHORIZED, "", "Unauthorized");
	}

	boolean authenticate() {

        // Extract remote client version
        extractRemoteVersion(headers);

        boolean authenticated = false;

		// A null token accepts the request without looking at any header.
		if (token == null) {
			authenticated = true;
		}

        // Otherwise the token header must equal token exactly, case included. A missing header
        // fails and triggers unAuthorizedAccess on the callback.
        if (!authenticated && headers.containsKey("token") &&
            (headers.get("token")).equals(token)) {
            authenticated = true;
        }

        if (!authenticated)
        {
            callback.unAuthorizedAccess(null, null);
        }

        return authenticated;
	}

	/**
	 * The main function that is executed for each API and returns an answer
	 */
    public abstract HttpEngine.Response executeCall();

    public HttpEngine.Response execute(BaseHandler.ICompatibilityCallback callback) {
        // Set before authenticate so that the 401 built by createUnauthorizedResponse also carries
        // the compatibility headers.
        compatibilityCallback = callback;
        return authenticate() ? executeCall() : createUnauthorizedResponse();
	}

    protected InputStream streamFromFile(File file) throws FileNotFoundException {
        return streamFromStream(new FileInputStream(file.getAbsolutePath()));
    }

    protected InputStream streamFromFile(String file) throws FileNotFoundException {
        return streamFromStream(new FileInputStream(file));
    }

    protected InputStream streamFromStream(InputStream input) {
        // Buffering wraps the already encrypted stream, so every read from the returned stream
        // pulls data through encrypt.
        return configuration.useBufferedStreams() ? new BufferedInputStream(encrypt(input)) : encrypt(input);
    }

    protected void extractStatus() {
        // A missing header does nothing, and a status whose JSON or Status parsing fails is
        // dropped without notifying the callback.
        if (headers.containsKey("status")) {
            try {
                JSONObject obj = new JSONObject(headers.get("status"));
                IServerCallback cb = callback;
                Status status = Status.fromJson(obj);
                cb.message(status, headers);

            } catch (JSONException | P2PException e) {

            }
        }
    }
}
