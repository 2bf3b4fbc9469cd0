/*
 * Turns a response code, header map and body string into a result object, or throws ApiException.
 */
package app.network;

import app.api.ApiException;

import java.util.LinkedHashMap;

public interface ResponseHandler<T> {
    Object handleResponse(int responseCode, LinkedHashMap responseHeaders, String responseStr) throws ApiException;
}
