package interceptor;

import com.obnomex.p4p.AppConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives the requests to the configured servers the app's user agent, unless they carry one of
 * their own.
 */
public final class ConfigInterceptor implements Interceptor {

    private final InterceptorConfig config;

    public ConfigInterceptor(InterceptorConfig config) {
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A user agent the request already carries is kept. With no AppConfig instance yet, the
        // request goes out unchanged rather than failing.
        if (config.covers(request.url().toString()) && request.header("User-Agent") == null && AppConfig.instance != null) {
            // header replaces any earlier value of that name on the rebuilt request.
            request = request.newBuilder().header("User-Agent", AppConfig.instance.getUserAgent()).build();
        }
        return chain.proceed(request);
    }
}
