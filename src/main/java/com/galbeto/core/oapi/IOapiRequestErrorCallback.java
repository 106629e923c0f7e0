/*
 * Gets one text code for each failed meeting.getConfig request.
 */
package com.galbeto.core.oapi;

/**
 * Told why a meeting.getConfig request failed, e.g. "no_internet_connection", "status_code_500",
 * "response_null" or "error_code_15".
 */
public interface IOapiRequestErrorCallback {
    void onRequestError(String code);
}
