package media;

import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pdf.media.PageMedia;

/**
 * Shows an article's text in a web view: its headline and text (the "text" of its content),
 * at one of the zoom levels. With an article template (the index.html of the folder the
 * publisher's template zip unpacks into, or an HTML file), {{headline}}, {{text}} and {{zoom}} are
 * filled in there; media files are found beside the issue.
 */
public final class ArticleRenderer {

    /** Hands the renderer the article on show. */
    public interface ArticleProvider {
        String getField(String name);
        PageMedia.ArticleMedia getArticle();
    }

    private final String template;
    private final File mediaDir;
    private final String[] zoomLevels;

    public ArticleRenderer(File templateFile, File mediaDir, String[] zoomLevels, int fontSizeIndex) throws Exception {
        // A template folder (as the template zip unpacks) holds its page as index.html.
        File page = templateFile != null && templateFile.isDirectory() ? new File(templateFile, "index.html") : templateFile;
        // Without a readable template file, a built-in page with the same three placeholders is
        // used.
        this.template = page != null && page.isFile()
                ? new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
                : "<html><body style=\"font-size:{{zoom}}\"><h1>{{headline}}</h1><div>{{text}}</div></body></html>";
        this.mediaDir = mediaDir;
        this.zoomLevels = zoomLevels;
    }

    public void render(ArticleProvider provider, WebView webView, int fontSizeIndex) {
        render(provider.getArticle(), webView, fontSizeIndex);
    }

    public void render(PageMedia.ArticleMedia article, WebView webView, int fontSizeIndex) {
        String headline = article.getHeadline();
        String text = article.lookup("text");
        // The headline is HTML-escaped but the text goes in as it is, so the text may carry
        // markup. fontSizeIndex is clamped into the zoom levels: -1 takes the first, 99 the last.
        // At least one zoom level is needed.
        String html = template
                .replace("{{headline}}", headline == null ? "" : TextUtils.htmlEncode(headline))
                .replace("{{text}}", text == null ? "" : text)
                .replace("{{zoom}}", zoomLevels[Math.max(0, Math.min(fontSizeIndex, zoomLevels.length - 1))]);
        // The media folder as base URL lets relative media paths in the article resolve beside the
        // issue.
        String base = mediaDir == null ? null : mediaDir.toURI().toString();
        webView.loadDataWithBaseURL(base, html, "text/html", "utf-8", null);
    }
}
