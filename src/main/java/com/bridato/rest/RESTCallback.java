package com.bridato.rest;

/**
 * Told how a REST call ended: the checked response, or the failure (a RESTException for an error
 * status, an unexpected body or a body that could not be read; any other Throwable when no
 * answer came).
 */
public interface RESTCallback {

    void onSuccess(RESTResponse response);

    void onFailure(Throwable t);
}
