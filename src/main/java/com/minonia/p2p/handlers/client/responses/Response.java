/*
 * Base holder for the outcome of a client request: the status, an optional body stream, the
 * response headers and any exception. The server identity is derived from the headers once, at
 * construction. The status checks compare numeric codes rather than enum constants.
 */
package com.minonia.p2p.handlers.client.responses;

import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

public abstract class Response {
    final HttpStatus status;
    final InputStream inputStream;
    final Map<String, String> headers;
    final IInstanceIdentity serverIdentity ;
    final Exception exception;

    protected Response(HttpStatus status, InputStream inputStream, Map<String, String> headers, Exception e) {
        this.status = status;
        this.inputStream=inputStream;
        this.headers = headers;
        // With no headers, as in error responses, there is no server identity to build, so it
        // stays null.
        serverIdentity = headers == null ? null : new InstanceIdentity(headers);
        exception = e;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
    public Exception getException() {
        return exception;
    }
    public IInstanceIdentity getServerIdentity() {
        return serverIdentity;
    }
    public HttpStatus getStatus() {
        return status;
    }

    /**
     * Compares the numeric request codes, not the enum constants themselves.
     */
    public boolean notFound() {
        return status.getRequestStatus() == HttpStatus.NOT_FOUND.getRequestStatus();
    }

    public boolean unAuthorized() {
        return status.getRequestStatus() == HttpStatus.UNAUTHORIZED.getRequestStatus();
    }


}
