package app.share;

import android.os.AsyncTask;
import android.view.View;

import app.content.ContentModel;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import de.torremex.diezeit.epaper.android.PdfArticleActivity;
import de.torremex.diezeit.epaper.android.R;

import java.util.concurrent.TimeUnit;

import m9.b_2;
import m9.w_2;
import m9.z_2;

import org.json.JSONObject;

public final class ArticleShareHelper {

    public interface ShareLinkCallback {
        public void onLinkReady(String link);
    }

    /**
     * Fetches a share token off the main thread and hands the finished link to the callback.
     */
    public static final class TokenFetchTask extends AsyncTask {
        View view;
        ShareLinkCallback callback;

        public TokenFetchTask(final ShareLinkCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final void onPreExecute() {
            if (this.view != null) this.view.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            // Expects exactly the issue id followed by the article id, as generateShareLink passes
            // them.
            final Integer[] objs = (Integer[]) array;
            final Integer issueId = objs[0];
            final Integer articleId = objs[1];
            final AppState appState = App.getInstance().getState();
            String baseUrl = null;
            // A catalog setting overrides the default host; the same base is used again to build
            // the final link.
            if (appState != null && appState.getCatalog() != null) baseUrl = appState.getCatalog().getSetting("shareArtBaseUrl");
            String linkStr = null;
            String apiUrl = baseUrl != null ? baseUrl + "/api/article/generate-token/%d/%d.json" : "https://epaper.publisher.example/api/article/generate-token/%d/%d.json";
            apiUrl = String.format(apiUrl, issueId, articleId);
            try {
                final b_2 authenticator = new TokenAuthenticator(this);
                final w_2.b_2 builder = new w_2.b_2();
                builder.a(authenticator);
                final TimeUnit unit = TimeUnit.SECONDS;
                // Connect and read timeouts are 10 s and the third is 30 s, which bounds how long
                // the spinner can stay visible.
                builder.c(10L, unit);
                builder.f(10L, unit);
                builder.e(30L, unit);
                final w_2 okHttpClient = builder.b();
                final z_2.a_2 builder2 = new z_2.a_2();
                builder2.g(apiUrl);
                final z_2 request = builder2.b();
                final String responseStr = okHttpClient.m(request).b().b().q();
                final JSONObject jsonObj = new JSONObject(responseStr);
                // A response without "token" throws here, so linkStr stays null.
                final String tokenStr = jsonObj.getString("token");
                linkStr = (baseUrl != null ? baseUrl + "/article/%s" : "https://epaper.publisher.example/article/%s");
                linkStr = String.format(linkStr, tokenStr);
            } catch (final Exception e) {
            }
            return linkStr;
        }

        @Override
        protected final void onPostExecute(final Object linkStr) {
            if (this.view != null) this.view.setVisibility(View.GONE);
            // Runs on the main thread; the link may be null, so callers must handle that.
            if (this.callback != null) this.callback.onLinkReady((String) linkStr);
        }
    }

    /**
     * Starts the fetch without blocking; a failure to start is ignored and the callback is never
     * called.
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

    public static String buildShareBody(final PdfArticleActivity activity, final ContentModel.ArticleMedia article, final String authorSuffix) {
        final StringBuilder body = new StringBuilder();
        {
            // Parts are HTML joined with <br> breaks; body and author lines are added only when
            // present.
            body.append(activity.getResources().getString(R.string.shareArticleByMailContentPrefix));
            body.append("————<br><br>");
            if (article.getContent() != null) {
                body.append(article.getValue("body"));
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
