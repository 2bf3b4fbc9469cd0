/*
 * Declares one request call taking a cache Uri, URL, header map, request, override flag and
 * ResponseHandler; it reports failures as ApiException, IOException or RequestException.
 */
package app.network;

import android.net.Uri;

import app.api.ApiException;

import java.io.IOException;
import java.util.LinkedHashMap;

public interface RequestExecutor {
    NetworkResponse execute(Uri cacheUri, String url, LinkedHashMap responseHeadersMap, NetworkRequest request, boolean override, ResponseHandler responseHandler) throws ApiException, IOException, RequestException;
}
