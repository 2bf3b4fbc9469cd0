/*
 * OkHttp authenticator for the share-token request. When the server demands authentication, it
 * returns a copy of the request with a Basic Authorization header, and it stops after a bounded
 * number of attempts.
 */
package app.share;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.share.ArticleShareHelper.TokenFetchTask;


final class TokenAuthenticator implements Authenticator {
    final TokenFetchTask fetchTask;

    TokenAuthenticator(final TokenFetchTask tokenFetchTask) {
        this.fetchTask = tokenFetchTask;
    }

    @Override
    public final Request authenticate(final Route route, final Response response) {
        // Counts this response and its prior ones; gives up from the third attempt on
        Response urlResponse = response;
        // Starts at 1 for this response and adds one per prior response. Example: the first
        // challenge counts 1 and retries, the second counts 2 and retries, the third counts 3 and
        // stops.
        int retryCount = 1;
        while (true) {
            urlResponse = urlResponse.priorResponse();
            if (urlResponse == null) {
                break;
            }
            ++retryCount;
        }
        if (retryCount >= 3) {
            // Returning null tells OkHttp to stop and hand the challenge response to the caller.
            return null;
        }
        final String credential = Credentials.basic("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        // Builds on the challenged request so its URL and method are kept; the header replaces any
        // earlier Authorization value.
        final Request.Builder builder = response.request().newBuilder();
        builder.header("Authorization", credential);
        final Request request = builder.build();
        return request;
    }
}
