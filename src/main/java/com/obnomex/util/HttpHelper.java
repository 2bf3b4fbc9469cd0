/*
 * Sends HTTP requests through OkHttp and the app's RequestFactory and wraps text replies in
 * Result, whose status stays 0 and body null unless a request succeeded cleanly. startPolling
 * keeps one registered background thread per URL that sends HEAD requests until its RetryPolicy
 * returns a negative delay or a request throws; the thread then removes itself from the shared
 * map. The client factories build OkHttp clients with 30 s connect and 60 s read and write
 * timeouts, and two of them memoise clients in a static map keyed by their arguments.
 */
package com.obnomex.util;

import android.net.Uri;


import com.obnomex.p4p.App;
import com.obnomex.p4p.RequestFactory;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import interceptor.ConfigInterceptor;
import interceptor.InterceptorConfig;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public final class HttpHelper {
    static {
        MediaType.get("application/json; charset=utf-8");
        MediaType.get("application/octet-stream");
        MediaType.get("text/plain; charset=utf-8");
    }
    public static final int defaultFlags = 0;

    private static HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();

    /**
     * isSuccessful accepts 200 only, so a clean 204 still counts as a failure.
     */
    public static final class Result<T> {
        protected int status; protected String body;

        public Result() { status = 0; }

        public final boolean isSuccessful() { return status == 200; }
        public final T getBody() { return (T)body; }
    }

    private static final HashMap<String, PollingThread> pollingThreads = new HashMap<String, PollingThread>();

    public interface RetryPolicy {
        /** based on last request:
         * @return 0 or positive wait time, negative if no more server requests are needed.
         * This method is called AFTER the last request has run, but before any subsequent
         * request.
         */
        int nextDelay(boolean success);
    }

    static HashMap getPollingThreads() { return pollingThreads; }

    /**
     * Reads and swaps of the listener share the thread's lock, so startPolling can replace the
     * policy mid-request. The delay comes from whichever listener is set once the request ends.
     */
    private static final class PollingThread extends Thread {
        private String url;
        private boolean useAppUri;
        private RetryPolicy listener;

        public PollingThread(String url, RetryPolicy listener) {
            this.url = url;
            this.useAppUri = true;
            this.listener = listener;
        }

        private synchronized int getRetryDelay(int statusCode, boolean success) {
            if (listener == null) return -1;
            return listener.nextDelay(success);
        }

        public final synchronized void setListener(RetryPolicy listener) { this.listener = listener; }

        @Override
        public final void run() {
            boolean active = true;
            while (active) {
                try {
                    RequestFactory.Result r;
                    // With useAppUri the URL gets the push helper's query parameters and the
                    // factory's shared client; otherwise it is sent as given on a newly created
                    // client.
                    if (useAppUri) {
                        RequestFactory rf = App.getInstance().getDocumentCache();
                        r = rf.newHead(App.getInstance().getPushHelper().appendQueryParams(Uri.parse(url)),
                                rf.getClient()).execute();
                    }
                    else {
                        RequestFactory rf = App.getInstance().getDocumentCache();
                        r = rf.newHead(Uri.parse(url), rf.createClient()).execute();
                    }
                    boolean success = r.isSuccessful();
                    int statusCode = r.getStatusCode();

                    int retry = getRetryDelay(statusCode, success);
                    // A negative delay stops the loop, a positive one sleeps that many
                    // milliseconds, and 0 polls again at once. A policy giving 5000 on failure and
                    // -1 on success polls every 5 s until a HEAD succeeds.
                    if (retry < 0) active = false;
                    else if (retry > 0) {
                        try {
                            Thread.sleep(retry);
                        } catch (Throwable tt) {
                        }
                    }
                } catch (Throwable tt) {
                    // Any exception ends polling without asking the listener.
                    break;
                }
            }
            // Dropping the entry under the map lock lets a later startPolling for this URL start a
            // new thread.
            synchronized (HttpHelper.getPollingThreads()) {
                HttpHelper.getPollingThreads().remove(url);
            }
        }
    }

    /**
     * The map lock makes lookup and registration one step, so a repeated call for a URL only
     * replaces the listener of the thread already polling it.
     */
    public static void startPolling(String url, RetryPolicy listener) {
        synchronized (pollingThreads) {
            PollingThread thread = pollingThreads.get(url);
            if (thread != null) {
                thread.setListener(listener);
                return;
            }
            thread = new PollingThread(url, listener);
            pollingThreads.put(url, thread);
            thread.start();
        }
    }

    /**
     * Sends a GET through the document cache with the zip handler on. On a clean success the
     * payload is closed before the status and body are copied.
     */
    public static Result<String> fetchTextDirect(String url) {
        RequestFactory.RequestBuilder request = App.getInstance().getDocumentCache().get(url);
        request.useZipHandler();
        RequestFactory.Result r = request.execute();
        Result<String> r2 = new Result<String>();
        if (r.isCleanSuccess()) {
            r2.status = r.getStatusCode();
            r.getPayload().close();
            r2.body = (String)r.getBody();
        } else {
            Throwable ex = r.getError();
        }
        return r2;
    }

    /**
     * Rewrites each charset=macintosh in the body to charset=utf-8. The pattern has no regex
     * metacharacters, so replaceAll works as a literal replace, and a failed fetch is returned
     * untouched.
     */
    public static Result<String> fetchTextFixMacintosh(String url) {
        Result<String> r = fetchText(url);
        if (r.body != null) {
            r.body = r.body.replaceAll("charset=macintosh", "charset=utf-8");
        }

        return r;
    }

    public static Result<String> fetchText(String url) {
        Result<String> r2 = new Result<String>();
        RequestFactory.Result r = App.getInstance().getDocumentCache().
                get(url).
                execute();
        if (r.isCleanSuccess()) {
            r2.status = r.getStatusCode();
            r.getPayload().close();
            r2.body = (String)r.getBody();
        } else {
            Throwable ex = r.getError();
        }
        return r2;
    }

    /**
     * Sends params through addParams on a POST via the document cache.
     */
    public static Result<String> fetchTextWithHeaders(String url, HashMap<String, String> params) {
        Result<String> r2 = new Result<String>();
        RequestFactory.RequestBuilder request = App.getInstance().getDocumentCache().post(url);
        request.addParams(params);
        RequestFactory.Result r = request.execute();
        if (r.isCleanSuccess()) {
            r2.status = r.getStatusCode();
            r.getPayload().close();
            r2.body = (String)r.getBody();
        } else {
            Throwable ex = r.getError();
        }
        return r2;
    }

    /**
     * Sends a POST with no parameters via the document cache.
     */
    public static Result<String> fetchTextNoCache(String url) {
        Result<String> r2 = new Result<String>();
        RequestFactory.Result r = App.getInstance().getDocumentCache().
                post(url).execute();
        if (r.isCleanSuccess()) {
            r2.status = r.getStatusCode();
            r.getPayload().close();
            r2.body = (String)r.getBody();
        } else {
            Throwable ex = r.getError();
        }
        return r2;
    }

    /**
     * Has the document cache write the GET response to dst; the payload is closed on a clean
     * success.
     */
    public static void downloadToFile(File dst, String srcUrl) {
        RequestFactory.RequestBuilder request = App.getInstance().getDocumentCache().get(srcUrl);
        request.saveTo(dst);
        RequestFactory.Result r = request.execute();
        if (r.isCleanSuccess()) {
            int statusCode = r.getStatusCode();
            r.getPayload().close();
        }
    }

    /**
     * Builds the GET with RequestFactory.newGet on a client freshly made by the document cache's
     * createClient, and returns a raw Result.
     */
    public static Result fetchResponse(String url) {
        Result r = new Result();
        OkHttpClient client = App.getInstance().getDocumentCache().createClient();
        RequestFactory.Result result = RequestFactory.newGet(Uri.parse(url), client).build().execute();
        if (result.isCleanSuccess()) {
            r.status = result.getStatusCode();
            result.getPayload().close();
            r.body = (String)result.getBody();
        } else {
            Throwable ex = result.getError();
        }
        return r;
    }

    /**
     * POSTs params on the caller's client rather than on one picked by the factory.
     */
    public static Result<String> fetchWithHeaders(OkHttpClient client,
                                                       String url,
                                                       HashMap<String, String> params) {
        Result<String> r = new Result<String>();
        RequestFactory rf = App.getInstance().getDocumentCache();
        RequestFactory.RequestBuilder request = rf.newPost(Uri.parse(url), client);
        request.addParams(params);
        RequestFactory.Result result = request.execute();
        if (result.isCleanSuccess()) {
            r.status = result.getStatusCode();
            result.getPayload().close();
            r.body = (String)result.getBody();
        } else {
            Throwable ex = result.getError();
        }
        return r;
    }

    /**
     * Builds a new, uncached client on every call.
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder b = new OkHttpClient().newBuilder();
        b.connectTimeout(30000, TimeUnit.MILLISECONDS);
        b.readTimeout(60000, TimeUnit.MILLISECONDS);
        b.writeTimeout(60000, TimeUnit.MILLISECONDS);
        return b.build();
    }

    /**
     * Returns the client stored under serviceUrl+dataUrl, building it on first use with a
     * ConfigInterceptor set up from both URLs. Later calls with equal arguments get that same
     * instance.
     */
    public static OkHttpClient getCachedClient(String serviceUrl, String dataUrl) {
        String key = serviceUrl + dataUrl;
        OkHttpClient tryClient = clientCache.get(key);
        if (tryClient != null) return tryClient;
        OkHttpClient newClient = new OkHttpClient();
        ConfigInterceptor userAgent = new ConfigInterceptor(new InterceptorConfig(serviceUrl, dataUrl));
        OkHttpClient.Builder b = newClient.newBuilder();
        b.connectTimeout(30000, TimeUnit.MILLISECONDS);
        b.readTimeout(60000, TimeUnit.MILLISECONDS);
        b.writeTimeout(60000, TimeUnit.MILLISECONDS);
        b.addInterceptor(userAgent);
        newClient = b.build();
        clientCache.put(key, newClient);
        return newClient;
    }

    /**
     * Builds a client that answers authentication challenges with Basic credentials, cached under
     * the prefix plus username and password.
     */
    public static OkHttpClient getBasicAuthClient(final String username, final String password) {
        String key = "BasicHttpAuth-" + username + password;
        OkHttpClient tryClient = clientCache.get(key);
        if (tryClient != null) return tryClient;
        OkHttpClient.Builder b = (new OkHttpClient()).newBuilder();
        b.connectTimeout(30000, TimeUnit.MILLISECONDS);
        b.readTimeout(60000, TimeUnit.MILLISECONDS);
        b.writeTimeout(60000, TimeUnit.MILLISECONDS);
        b.authenticator(new okhttp3.Authenticator() {
            @Override
            public final okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response c0) {
                int responseCount = 1;
                okhttp3.Response priorResponse = c0;

                // Counts this response and each earlier one in its chain. The first challenge
                // gives 1 and the one after the first retry gives 2, so credentials are sent
                // twice; a third gives 3, and returning null makes OkHttp give up and return that
                // response.
                while ((priorResponse = priorResponse.priorResponse()) != null) {
                    responseCount++;
                }
                if (responseCount >= 3)
                    return null; // give up after two previous attempts

                final String credential = Credentials.basic(username, password);
                okhttp3.Request.Builder builder = c0.request().newBuilder();
                builder.header("Authorization", credential);
                return builder.build();
            }
        });
        OkHttpClient newClient = b.build();
        clientCache.put(key, newClient);
        return newClient;
    }
}
