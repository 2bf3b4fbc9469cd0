/*
 * Robolectric tests of the PDF test app: each builds its activities by hand, drives them with
 * taps, and uses AppStartTest's waitFor until background work has reached the main looper. Three
 * tests share opensTheFirstIssueOfTheArchive, which waits for the grid's four issues, downloads
 * the first with one tap, opens it with a second and returns with the reader's static document
 * loaded. Another test writes a fresh two-page PDF and hands it to the file opener. The nested
 * application registers the reader's components with the shadow package manager before the app's
 * own start.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static de.torremex.diezeit.epaper.android.AppStartTest.screenshot;
import static de.torremex.diezeit.epaper.android.AppStartTest.texts;
import static de.torremex.diezeit.epaper.android.AppStartTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import de.torremex.diezeit.epaper.android.PublisherServerCase;
import de.torremex.diezeit.epaper.android.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** The reader's own test app, PdfTestApp with its launcher, against the publisher stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "pdftest/AndroidManifest.xml", application = PdfTestAppTest.InstalledPdfTestApp.class)
public class PdfTestAppTest extends PublisherServerCase {

    /**
     * PdfTestApp as its manifest installs it: Robolectric's package manager knows only the
     * components of the resource table's manifest (the app's), so the test app's reader
     * components are declared to it before the app starts.
     */
    public static class InstalledPdfTestApp extends PdfTestApp {
        @Override
        public void onCreate() {
            // The reader's four activities are recorded in a process named after the package plus
            // .pdfreader, while the test app's own activities and the page service keep the
            // package's process.
            String reader = getPackageName() + ".pdfreader";
            for (Class<?> activity : new Class<?>[] {com.obnomex.pdf.PdfReaderActivity.class, com.obnomex.pdf.PdfIndexActivity.class,
                    com.obnomex.pdf.PdfArticleViewActivity.class, com.obnomex.pdf.PdfHTML5Activity.class}) {
                android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
                info.name = activity.getName();
                info.packageName = getPackageName();
                info.processName = reader;
                // Each ActivityInfo carries the class name, package and process;
                // addOrUpdateActivity makes the component resolvable, so Intents aimed at these
                // classes can be recorded and later built by the tests.
                shadowOf(getPackageManager()).addOrUpdateActivity(info);
            }
            for (Class<?> activity : new Class<?>[] {PdfTestMainActivity.class, FileOpenerActivity.class}) {
                android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
                info.name = activity.getName();
                info.packageName = getPackageName();
                info.processName = getPackageName();
                shadowOf(getPackageManager()).addOrUpdateActivity(info);
            }
            android.content.pm.ServiceInfo service = new android.content.pm.ServiceInfo();
            service.name = com.obnomex.pdf.PdfPPDService.class.getName();
            service.packageName = getPackageName();
            service.processName = getPackageName();
            shadowOf(getPackageManager()).addOrUpdateService(service);
            super.onCreate();
        }
    }

    @Test
    public void theArchiveListsTheServersIssuesAndOpensOneInTheReader() throws Exception {
        // Turned once, the screen still holds one archive.
        PdfTestMainActivity main = Robolectric.buildActivity(PdfTestMainActivity.class).setup().recreate().get();
        // Exactly one PdfTestArchivFragment must be attached after recreate() has destroyed and
        // rebuilt the activity, so a second copy added during the rebuild fails the count.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(PdfTestArchivFragment.class::isInstance).count());
        opensTheFirstIssueOfTheArchive(main);
        // The first issue's PDF has four pages; getDocument is static, so it reports the reader
        // opened last.
        assertEquals(4, PdfReaderActivity.getDocument().getPageCount());
    }

    /**
     * Callers can use PdfReaderActivity.getDocument() right after this returns, because waitFor
     * ends with an assertion that the document is set.
     */
    private static PdfReaderActivity opensTheFirstIssueOfTheArchive(PdfTestMainActivity main) throws Exception {
        GridView grid = main.findViewById(R.id.archGridView);
        // The adapter exists only once the archive has loaded, hence the null check before
        // getCount; four issues are expected.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        screenshot(main, "pdftest-archive.png");
        System.out.println("Test app's archive (target/pdftest-archive.png):" + texts(main.getWindow().getDecorView()));

        // The first tap downloads the grid's first issue, the next one opens it in the reader.
        View first = grid.getAdapter().getView(0, null, grid);
        // The item view's tag holds its holder, which carries the issue, so the issue is read from
        // a freshly created view for position 0.
        app.access.Issue issue = ((PdfTestArchivFragment.ItemViewHolder) first.getTag()).issue;
        assertEquals("DIE ZEIT 47/2026", issue.getTitle());
        grid.performItemClick(first, 0, 0);
        // createDownloadTask is called on every poll to read the issue's task state; the wait ends
        // once that state is 3.
        waitFor(() -> App.getInstance().createDownloadTask(issue).getState() == 3);
        // The same view is tapped again, and this time the test expects the reader's Intent to
        // have been recorded.
        grid.performItemClick(first, 0, 0);
        // The shadow only records the start, so the reader is built from the recorded Intent by
        // hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), open.getComponent().getClassName());
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, open).setup().get();
        waitFor(() -> PdfReaderActivity.getDocument() != null);
        return reader;
    }

    @Test
    public void anHtml5PageOnAnIssuesPageOpensFromTheEditionFolder() throws Exception {
        PdfTestMainActivity main = Robolectric.buildActivity(PdfTestMainActivity.class).setup().get();
        PdfReaderActivity reader = opensTheFirstIssueOfTheArchive(main);
        // Page media load asynchronously and stay null until ready; index 2 is the third page, and
        // element 1 of its list is the medium the test taps.
        waitFor(() -> PdfReaderActivity.getMediaForPage(2) != null);
        // Clearing earlier recorded starts makes the next getNextStartedActivity return the HTML5
        // page's Intent rather than an older one.
        shadowOf(reader).clearNextStartedActivities();
        // A tap on page 3's HTML5 medium opens its page, unpacked in the issue's folder.
        java.util.ArrayList<pdf.media.PageMedia.Media> tapped = new java.util.ArrayList<>();
        tapped.add((pdf.media.PageMedia.Media) PdfReaderActivity.getMediaForPage(2).get(1));
        org.junit.Assert.assertTrue(reader.onItemClicked(tapped));
        com.obnomex.pdf.PdfHTML5Activity page = Robolectric.buildActivity(com.obnomex.pdf.PdfHTML5Activity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        // The WebView was given a file URL; its path is read from disk to check the unpacked
        // page's content.
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        String html = new String(java.nio.file.Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
        org.junit.Assert.assertTrue(html, html.contains("Quiz zu DIE ZEIT 47/2026"));
        // Closing the reader ends this test's reader session through ReaderTest's helper.
        de.torremex.diezeit.epaper.android.ReaderTest.close(reader);
    }

    @Test
    public void aPdfFileHandedToTheFileOpenerOpensInTheReader() throws Exception {
        // PDFBox writes two blank pages into the temp folder, overwriting any file of that name
        // left by an earlier run.
        File pdf = new File(System.getProperty("java.io.tmpdir"), "handed-over.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument document = new org.apache.pdfbox.pdmodel.PDDocument()) {
            document.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            document.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            document.save(pdf);
        }
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(pdf));
        FileOpenerActivity opener = Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
        // The opener shows the absolute path taken from the file URI of the VIEW Intent.
        assertEquals(pdf.getAbsolutePath(), ((TextView) opener.findViewById(R.id.filePathTextView)).getText().toString());

        opener.findViewById(R.id.openButton).performClick();
        Intent open = shadowOf(opener).getNextStartedActivity();
        // The reader receives the file as the PDF_FILE_PATH extra, not as the Intent's data.
        assertEquals(pdf.getAbsolutePath(), open.getStringExtra("PDF_FILE_PATH"));
        Robolectric.buildActivity(PdfReaderActivity.class, open).setup();
        waitFor(() -> PdfReaderActivity.getDocument() != null);
        // Two pages match the document written above, which tells this file apart from the
        // four-page issue other tests open.
        assertEquals(2, PdfReaderActivity.getDocument().getPageCount());
    }

    @Test
    public void aBookmarkSetInTheReaderIsListedInTheBookmarks() throws Exception {
        PdfTestMainActivity main = Robolectric.buildActivity(PdfTestMainActivity.class).setup().get();
        PdfReaderActivity reader = opensTheFirstIssueOfTheArchive(main);
        // The overlay's bookmark button comes first, then the set button; the bookmark is stored
        // from the page shown, page 1.
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        reader.findViewById(R.id.pdfSetBookmarkBtn).performClick();
        // Bookmarks are written in the background, so the entry cache is reloaded on every poll
        // until it holds an entry.
        waitFor(() -> {
            thumbcache.EntryCache.getInstance().reload();
            return thumbcache.EntryCache.getInstance().getEntries() != null && !thumbcache.EntryCache.getInstance().getEntries().isEmpty();
        });

        // commitNow attaches the bookmarks fragment synchronously in place of the window's
        // content, so its views exist before the wait starts.
        main.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PdfTestBookmarksFragment()).commitNow();
        // The issue opened at its first page, so the stored bookmark is listed with the label for
        // page 1.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("Seite 1"));
        System.out.println("Test app's bookmarks:" + texts(main.getWindow().getDecorView()));
    }
}
