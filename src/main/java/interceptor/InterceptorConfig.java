package interceptor;

/** The server URLs whose requests ConfigInterceptor marks with the app's user agent. */
public final class InterceptorConfig {

    final String serviceUrl;
    final String dataUrl;

    public InterceptorConfig(String serviceUrl, String dataUrl) {
        this.serviceUrl = serviceUrl;
        this.dataUrl = dataUrl;
    }

    /**
     * Matches by prefix of the full URL. A null or empty base never matches, since an empty prefix
     * would match every URL.
     */
    boolean covers(String url) {
        return (serviceUrl != null && !serviceUrl.isEmpty() && url.startsWith(serviceUrl))
                || (dataUrl != null && !dataUrl.isEmpty() && url.startsWith(dataUrl));
    }
}
