/*
 * Builds what is needed to share an article: a web link obtained from the server, and an HTML mail
 * body. generateShareLink starts a TokenFetchTask with the issue and article ids. The task shows
 * an optional progress view, fetches a token over HTTP on a background thread and formats the link
 * from it. Back on the main thread it hides the view and hands the callback the link, or null on
 * any failure. The base URL comes from the catalog's shareArtBaseUrl parameter when the app state
 * provides it, otherwise from a built-in host, and buildShareBody assembles the mail text
 * synchronously on its own.
 */
package app.share;

import android.os.AsyncTask;
import android.view.View;


import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import de.torremex.diezeit.epaper.android.PdfArticleActivity;
import de.torremex.diezeit.epaper.android.R;

import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import pdf.media.PageMedia;

import org.json.JSONObject;

public final class ArticleShareHelper {

    public interface ShareLinkCallback {
        public void onLinkReady(String link);
    }

    /**
     * One-shot AsyncTask; view and callback are set before execute, and either may be null.
     */
    public static final class TokenFetchTask extends AsyncTask {
        View view;
        ShareLinkCallback callback;

        public TokenFetchTask(final ShareLinkCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the main thread before the fetch, so the progress view appears as the request
         * starts.
         */
        @Override
        protected final void onPreExecute() {
            if (this.view != null) this.view.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            // Parameters must be an Integer array holding the issue id and then the article id,
            // which is how generateShareLink passes them.
            final Integer[] objs = (Integer[]) array;
            final Integer issueId = objs[0];
            final Integer articleId = objs[1];
            final AppState appState = App.getInstance().getState();
            String baseUrl = null;
            // Missing state or catalog leaves baseUrl null, which selects the built-in host for
            // both URLs below.
            if (appState != null && appState.getCatalog() != null) baseUrl = appState.getCatalog().getParameter("shareArtBaseUrl");
            String linkStr = null;
            String apiUrl = baseUrl != null ? baseUrl + "/api/article/generate-token/%d/%d.json" : "https://epaper.publisher.example/api/article/generate-token/%d/%d.json";
            // Example: base B, issue 12 and article 345 give
            // B/api/article/generate-token/12/345.json.
            apiUrl = String.format(apiUrl, issueId, articleId);
            try {
                // The authenticator answers an authentication challenge by retrying with Basic
                // credentials, at most twice.
                final Authenticator authenticator = new TokenAuthenticator(this);
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.authenticator(authenticator);
                // Connect and read give up after 10 seconds and write after 30; a timeout throws
                // and ends in a null link.
                final TimeUnit unit = TimeUnit.SECONDS;
                builder.connectTimeout(10L, unit);
                builder.readTimeout(10L, unit);
                builder.writeTimeout(30L, unit);
                final OkHttpClient okHttpClient = builder.build();
                final Request.Builder builder2 = new Request.Builder();
                builder2.url(apiUrl);
                final Request request = builder2.build();
                // The synchronous call is fine here because doInBackground runs off the main
                // thread. The whole body is read as text and must parse as a JSON object.
                final String responseStr = okHttpClient.newCall(request).execute().body().string();
                final JSONObject jsonObj = new JSONObject(responseStr);
                // Throws if the response has no token, leaving linkStr null.
                final String tokenStr = jsonObj.getString("token");
                linkStr = (baseUrl != null ? baseUrl + "/article/%s" : "https://epaper.publisher.example/article/%s");
                // Example: token abc with base B gives B/article/abc. linkStr is set only here,
                // after every step has succeeded, so any exception returns null.
                linkStr = String.format(linkStr, tokenStr);
            } catch (final Exception e) {
            }
            return linkStr;
        }

        @Override
        protected final void onPostExecute(final Object linkStr) {
            // Hides the view on success and failure alike, so the callback must handle a null
            // link.
            if (this.view != null) this.view.setVisibility(View.GONE);
            if (this.callback != null) this.callback.onLinkReady((String) linkStr);
        }
    }

    /**
     * Exceptions from starting the task are swallowed, and the callback is then never called.
     * AsyncTask expects execute to be called on the main thread.
     */
    public static void generateShareLink(final int issueId, final int articleId, final View view, final ShareLinkCallback shareLinkCallback) {
        try {
            final Integer boxedIssueId = issueId;
            final Integer boxedArticleId = articleId;
            final TokenFetchTask task = new TokenFetchTask(shareLinkCallback);
            if (view != null) task.view = view;
            task.execute(new Integer[] { boxedIssueId, boxedArticleId });
        } catch (final Exception e) { }
    }

    /**
     * Builds HTML with <br> breaks in a fixed order. It starts with the localized prefix string
     * and a separator. The article's body lookup follows only when getContent is non-null, and the
     * author suffix only when it is non-empty. A fixed rights notice and a fixed promotional
     * closing end the text.
     */
    public static String buildShareBody(final PdfArticleActivity activity, final PageMedia.ArticleMedia article, final String authorSuffix) {
        final StringBuilder body = new StringBuilder();
        {
            body.append(activity.getResources().getString(R.string.shareArticleByMailContentPrefix));
            body.append("————<br><br>");
            if (article.getContent() != null) {
                body.append(article.lookup("body"));
                body.append("<br><br>");
            }
            if (authorSuffix != null && !authorSuffix.isEmpty()) {
                body.append(authorSuffix);
                body.append("<br><br>");
            }
            body.append("© Die inhaltlichen Rechte bleiben dem Verlag vorbehalten. Nutzung der journalistischen Inhalte ist ausschließlich zu privaten, nichtkommerziellen Zwecken erlaubt.<br><br>");
            body.append("————<br><br>Entdecken auch Sie die digitale POST - Lesen Sie alle Artikel der POST und des POSTmagazins bequem unterwegs oder zu Hause.<br><br>Sichern Sie sich hier 4 Gratis-Ausgaben im Kennenlern-Angebot: https://premium.publisher.example/current-issue");
        }
        return body.toString();
    }
}
