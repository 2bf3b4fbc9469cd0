package app.share;

import androidx.activity.o_2;

import app.share.ArticleShareHelper.TokenFetchTask;

import m9.b_2;
import m9.c0_2;
import m9.z_2;

/**
 * Supplies credentials when the server asks for authentication during a token fetch.
 */
final class TokenAuthenticator implements b_2 {
    final TokenFetchTask fetchTask;

    TokenAuthenticator(final TokenFetchTask tokenFetchTask) {
        this.fetchTask = tokenFetchTask;
    }

    @Override
    public final z_2 a(final c0_2 response) {
        // Counts this response and its prior ones; gives up from the third attempt on
        c0_2 urlResponse = response;
        int retryCount = 1;
        while (true) {
            // Walks the chain of prior responses to count how many attempts were made already.
            urlResponse = urlResponse.C();
            if (urlResponse == null) {
                break;
            }
            ++retryCount;
        }
        // Returning null stops further retries, which prevents endless authentication loops.
        if (retryCount >= 3) {
            return null;
        }
        final String credential = o_2.f("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        // Copies the failed request so the retry differs only by the Authorization header.
        final z_2.a_2 builder = response.G().g();
        builder.c("Authorization", credential);
        final z_2 request = builder.b();
        return request;
    }
}
