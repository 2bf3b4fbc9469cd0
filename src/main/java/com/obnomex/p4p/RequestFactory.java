/*
 * Builds and runs synchronous OkHttp requests and turns each response into a Result through a
 * pluggable handler. get and post parse the URL and let the push helper append query parameters.
 * They then take an OkHttpClient cached per service and data URL pair, and wrap a Request.Builder
 * in a RequestBuilder tagged with a numeric type. RequestBuilder.build adds the User-Agent, custom
 * headers, and the method and form body for that type, then gives a RequestCall its request,
 * client and handler, with the string handler as the default. RequestCall.execute runs the call
 * once and stores either the handler's output or the thrown Throwable in a Result.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.obnomex.util.FileUtils;

import interceptor.ConfigInterceptor;
import interceptor.InterceptorConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * HTTP request builder and executor.
 * 
 * Executes requests synchronously and provides handlers
 * that read responses as strings, from zip files or into files.
 */
public final class RequestFactory {
	
	/**
	 * Only the octet-stream type is kept in a field, and octetStreamType returns it; the other
	 * types parsed in the static block are discarded.
	 */
	private static final MediaType OCTET_STREAM_TYPE;

	static {
		MediaType.get("application/json; charset=utf-8");
		OCTET_STREAM_TYPE = MediaType.get("application/octet-stream");
		MediaType.get("text/plain; charset=utf-8");
		MediaType.get("text/xml; charset=utf-8");
	}

	/**
	 * Timeouts are in milliseconds and are read only when getClient builds a new client, so
	 * changing them has no effect on clients already in clientCache.
	 */
	public int connectTimeout = 30 * 1000;
	public int readTimeout = 60 * 1000;
	public int writeTimeout = 60 * 1000;

	/**
	 * Maps the concatenation of serviceUrl and dataUrl to a client, so a new client is built
	 * whenever either URL in AppConfig changes.
	 */
	private HashMap<String, OkHttpClient> clientCache;
	
	/**
	 * Receives a Result that still holds the open response; the handlers in this class fill body
	 * or error on that same object and return it.
	 */
	public static interface ResponseHandler {
	    public Result handle(Result result);
	}
	
	/**
	 * Represents the result of a HTTP request.
	 */
	public static final class Result {
		
		/**
		 * exception holds a failure of the call itself (no response), error holds a failure while
		 * a handler read the response, and body holds the handler's text output.
		 */
		protected Response response;
		protected String body;
		protected Throwable error;
		protected Throwable exception;

		protected Result(Throwable t){
		    this.response = null;
			this.body = null;
			this.error = null;
			this.exception = t;
		}

		protected Result(Response r){
			this.response = r;
			this.body = null;
			this.exception = null;
			this.error = null;
        }
		
		/**
		 * -1 means the call threw before any response existed.
		 */
		public int getStatusCode() {
			if(this.response==null){
			    return -1;
            }
			else{
			    return this.response.code();
            }
		}
		
		/**
		 * Ignores error, so a response whose body could not be read still counts as successful;
		 * isCleanSuccess below also requires error to be null.
		 */
		public boolean isSuccessful() {
	        return response != null && exception == null;
	    }
		
		public String getBody() {
	        return body;
	    }
		
		/**
		 * A call failure takes precedence over a handler failure when both are set.
		 */
		public Throwable getError() {
		    if(exception!=null){
		        return exception;
            }
		    else{
		        return this.error;
            }
	    }
		
		public ResponseBody getPayload() {
		    if(this.response==null){
		        return null;
            }
		    else{
		        return this.response.body();
            }
	    }

		public boolean isCleanSuccess() {
			return response != null && exception == null
					&& error == null;
		}

    }
	
	/**
	 * build reads type as 1 GET, 2 POST, 4 HEAD and 5 DELETE; the parameter maps are raw HashMaps
	 * that build casts to String keys and values.
	 */
	public static final class RequestBuilder {
	    protected int type;
        protected ResponseHandler handler;
	    protected HashMap headers,
            queryParams,
            bodyParams;
        protected Request.Builder requestBuilder;
        protected OkHttpClient client;
        protected RequestCall call;

	    protected RequestBuilder(Uri uri,
                         int type,
                         Request.Builder builder,
                         OkHttpClient client) {
            this.headers = new HashMap();
            this.queryParams = new HashMap();
            this.bodyParams = new HashMap();
            this.type = type;
            this.requestBuilder = builder;
            this.client = client;

            // copy query params into request
            if(type==2){
                // newPost strips the query from the URL, so for POST the URI's query parameters
                // are kept here and later sent as form fields; for a repeated name only the value
                // returned by getQueryParameter is kept.
                Set<String> names = uri.getQueryParameterNames();
                for(String name : names){
                    queryParams.put(name,uri.getQueryParameter(name));
                }
            }
        }

        public RequestCall build() {
            this.call = new RequestCall();
            call.httpClient = client;

            String ua = AppConfig.instance.getUserAgent();
            // Set before the custom headers, and header() replaces, so a User-Agent entry in
            // headers overrides this value.
            requestBuilder.header("User-Agent", ua);

            if(headers!=null){
                for(String name : (Set<String>)headers.keySet()){
                    String value = (String)headers.get(name);
                    requestBuilder.header(name,value);
                }
            }

            // Any type other than those handled here keeps the builder's default method, GET.
            if(type==1){
                // GET: nothing to add
            }
            else if(type==4){
                // HEAD
                requestBuilder.method("HEAD",null);
            }
            else if(type==5){
                // DELETE
			    requestBuilder.method("DELETE", Util.EMPTY_REQUEST);
            }
            else if(type==2){
                // POST
                HashMap allParams = new HashMap<String,String>(bodyParams);
                // Query parameters are copied after body parameters, so on a shared key the URI
                // wins: body {a=1} and URI ?a=2 send a=2.
                for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)queryParams.entrySet()){
                    allParams.put(entry.getKey(),entry.getValue());
                }

                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)allParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    formBuilder.add(key,value);
                }

                FormBody bodyForm = formBuilder.build();
                requestBuilder.post(bodyForm);
            }

            // The built Request is stored in the field named factory, which execute passes to the
            // client.
            call.factory = requestBuilder.build();

            // Without useZipHandler or saveTo, the body is read as a string.
            if(this.handler==null){
                call.handler = new StringResponseHandler();
            }
            else{
                call.handler = this.handler;
            }

            return call;
        }

        /**
         * Each call builds a fresh RequestCall, so the same builder can be executed again with its
         * headers and parameters.
         */
        public Result execute() {
            RequestCall call = build();
            return call.execute();
        }

        /**
         * Only POST reads bodyParams, so parameters added for other types are not sent.
         */
        public void addParams(HashMap params){
            bodyParams.putAll(params);
        }

        /**
         * useZipHandler and saveTo both replace the handler; the last one called before build is
         * the one used.
         */
        public void useZipHandler() {
            this.handler = new ZipResponseHandler();
        }

        public void saveTo(File file) {
            handler = new FileResponseHandler(file);
        }
	}

	public static final class RequestCall {
	    protected Request factory;
        protected OkHttpClient httpClient;
        protected ResponseHandler handler;
        protected Result result;
        protected AtomicBoolean running;

        protected RequestCall() {
		    this.running = new AtomicBoolean(false);
        }

        public Result execute() {
		    // A concurrent second execute on the same call returns null instead of a Result.
		    if(running.getAndSet(true)){ // already running
		        return null;
            }
		    // mark as running
            running.set(true);

		    try{
                // Network failures, and any throw escaping the handler, end up in the catch as a
                // Result with exception set and no response.
                Response response = httpClient.newCall(factory).execute();
                result = new Result(response);
                result = handler.handle(result);
            }
            catch (Throwable t) {
                result = new Result(t);
            }

            // Reached on both paths because the catch takes every Throwable, so the call can be
            // executed again afterwards.
            running.set(false);
            return result;
        }

    }

	RequestFactory() {
		this.clientCache = new HashMap<>();
	}

    static MediaType octetStreamType() {
        return OCTET_STREAM_TYPE;
    }

    /**
     * Shortcut for HTTP GET.
     */
	public RequestBuilder get(String absUrl){
	    Uri uri = Uri.parse(absUrl);
	    uri = App.getInstance().getPushHelper().appendQueryParams(uri);
        OkHttpClient client = getClient();
        return newGet(uri,client);
    }

    /**
     * Shortcut for HTTP POST.
     */
	public RequestBuilder post(String absUrl){
	    Uri uri = Uri.parse(absUrl);
        uri = App.getInstance().getPushHelper().appendQueryParams(uri);
        OkHttpClient client = getClient();
        return newPost(uri,client);
    }

    public static RequestBuilder newGet(Uri uri, OkHttpClient client){
        String url = uri.toString();

        Request.Builder rqb0 = new Request.Builder();
        rqb0.url(url);
        return new RequestBuilder(uri,1,rqb0,client);
    }

    public static RequestBuilder newHead(Uri uri, OkHttpClient client){
        String url = uri.toString();

        Request.Builder rqb0 = new Request.Builder();
        rqb0.url(url);
        return new RequestBuilder(uri,4,rqb0,client);
    }

    public static RequestBuilder newPost(Uri uri, OkHttpClient client){
        String scheme = uri.getScheme();
        String auth = uri.getEncodedAuthority();
        String path = uri.getEncodedPath();
        String url = scheme+"://"+auth+path;
        Request.Builder rqb0 = new Request.Builder();
        rqb0.url(url);
        return new RequestBuilder(uri,2,rqb0,client);
    }

    public OkHttpClient getClient(){
	    AppConfig cfg = AppConfig.instance;
	    String qUrl = cfg.serviceUrl;
	    String dUrl = cfg.dataUrl;

        String key = qUrl+dUrl;

        OkHttpClient client = clientCache.get(key);
	    if(client==null){
            client = this.createClient();

            // The interceptor receives the URLs current at creation; a later URL change gives a
            // different cache key and a new client.
            ConfigInterceptor icp = new ConfigInterceptor(new InterceptorConfig(qUrl,dUrl));

            OkHttpClient.Builder b1 = client.newBuilder();
            b1.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            b1.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            b1.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            b1.addInterceptor(icp);

            client = b1.build();
            clientCache.put(key,client);
        }

        return client;
    }

    public OkHttpClient createClient(){
		OkHttpClient.Builder httpBuilder = new OkHttpClient().newBuilder();
		httpBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
		httpBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
		httpBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);

        return httpBuilder.build();
    }

    protected static final class StringResponseHandler implements ResponseHandler {

        @Override
        public Result handle(Result result0) {
            Result result = result0;

            try{
                // string() reads the whole body into memory; a read failure is stored in error, so
                // the Result stays isSuccessful but not isCleanSuccess.
                result.body = result0.response.body().string();
            }
            catch (Throwable t) {
                result.error = t;
            }

            return result;
        }

    }

    protected static final class ZipResponseHandler implements ResponseHandler {

        @Override
        public Result handle(Result result0) {
            Result result = result0;

            try{
                BufferedInputStream bis = new BufferedInputStream(result0.response.body().byteStream());
                ZipInputStream zipStream = new ZipInputStream(bis);
                // Only the first zip entry is read; an archive with no entries returns the Result
                // with both body and error null.
                ZipEntry e = zipStream.getNextEntry();
                if(e==null){
                    return result;
                }

                byte[] data = new byte[100 * 1024];
                int max = data.length;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Copies the entry in 100 KiB chunks until read returns -1, then decodes all bytes
                // as UTF-8.
                int read = zipStream.read(data, 0, max);
                while(read >= 0){
                    os.write(data, 0, read);
                    read = zipStream.read(data, 0, max);
                }
                zipStream.closeEntry();
                zipStream.close();
                os.close();

                result.body = new String(os.toByteArray(),"utf-8");

            }
            catch (Throwable t){
                result.error = t;
            }

            return result;
        }

    }

    public static abstract class ReaderHandler implements ResponseHandler {

        @Override
        public Result handle(Result result) {
            try {
                result.response.body().contentLength();
                BufferedInputStream stream = new BufferedInputStream(
                        result.response.body().byteStream(),
                        32*1024);
                InputStreamReader isr = new InputStreamReader(stream,"utf-8");
                new com.google.gson.stream.JsonReader(isr);

                throw new NullPointerException();
            }
            catch (Throwable t){
                result.error = t;
            }
            finally{
                // Closing the body in finally releases the connection whether reading succeeds or
                // fails.
                result.response.body().close();
            }
            return result;
        }

    }

    protected static final class FileResponseHandler implements ResponseHandler {

        protected File file;

        @Override
        public Result handle(Result result0) {
            Result result = result0;

            try{
                InputStream inputStream = result0.response.body().byteStream();
                byte[] data = new byte[100 * 1024];
                int max = data.length;

                // An existing file is deleted first, so the result is never appended to old
                // content.
                if(file.exists()){
                    file.delete();
                }

                FileOutputStream fos = new FileOutputStream(file);

                int read = inputStream.read(data, 0, max);
                while(read >= 0){
                    fos.write(data, 0, read);
                    // After a short read the loop pauses 5 ms before reading again.
                    if(read < max){
                        try{
                            Thread.sleep(5l);
                        }
                        catch (Exception e){}
                    }

                    // The first chunk comes from InputStream.read and later chunks from
                    // FileUtils.readFully; the loop ends on a negative count.
                    read = FileUtils.readFully(inputStream, data);
                }
                inputStream.close();

                fos.flush();
                fos.close();
            }
            catch (Throwable t) {
                result.error = t;
            }

            return result;
        }

        protected FileResponseHandler(File file) {
            this.file = file;
        }

    }


}
