package de.torremex.diezeit.epaper.android;

import static de.torremex.diezeit.epaper.android.AppStartTest.find;
import static de.torremex.diezeit.epaper.android.AppStartTest.subscriberOpensTheNewestIssue;
import static de.torremex.diezeit.epaper.android.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;

import app.forms.InteractiveObjectsManager;
import crossword.PuzzleGrid;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader, opened from the home screen as a subscriber opens it, against a publisher server of its own. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends PublisherServerCase {

    /** A reader an earlier test left open is closed, as its user closes it. */
    @Before
    public void closeTheLastReader() {
        if (PdfReaderActivity.getInstance() != null) {
            PdfReaderActivity.getInstance().closeReader();
        }
    }

    /** The shown page's view, drawn as the screen draws it (Robolectric draws no frame by itself). */
    static PdfView shownPage(PdfActivity reader) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (androidx.fragment.app.Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PdfViewPageFragment && ((PdfViewPageFragment) fragment).isCurrentPage()) {
                PdfView page = find(fragment.getView(), PdfView.class);
                page.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
                return page;
            }
        }
        return null;
    }

    /** Where the page is drawn, in the view's pixels. */
    private static android.graphics.RectF pageRect(PdfView page) throws Exception {
        return (android.graphics.RectF) field(PdfView.class, "pageRect").get(page);
    }

    /** A tap on the shown page, at a point of the page's own (drawn) pixels. */
    static void tap(PdfView page, float x, float y) throws Exception {
        android.graphics.RectF at = pageRect(page);
        long now = SystemClock.uptimeMillis();
        page.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.left + x, at.top + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The reader closed as a user closes it: back, until it finishes. */
    public static void close(PdfReaderActivity reader) {
        while (!reader.isFinishing()) {
            reader.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aDownloadThatBrokeOffResumesWhereItStoppedAndTheIssueOpens() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null && !com.obnomex.p4p.App.getInstance().getState().isRestored());
        // The newest issue's download broke off halfway: its pack file holds the zip's first half.
        app.download.ZipDownload download = com.obnomex.p4p.App.getInstance().createDownloadTask(home.mainIssueCover.issue);
        download.delete();
        String url = download.getEntryNames() != null ? download.getEntryNames()[0] : download.getEntryName();
        byte[] zip;
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            zip = in.readAllBytes();
        }
        download.getPackFile().getParentFile().mkdirs();
        java.nio.file.Files.write(download.getPackFile().toPath(), java.util.Arrays.copyOf(zip, zip.length / 2));

        // The read button resumes it; the whole issue opens.
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        assertEquals(5, PdfReaderActivity.getDocument().getPageCount());

        // A double tap on its laid out page zooms in, once the zoom's animation has been drawn.
        PdfView page = shownPage(reader);
        shownPage(reader);
        float width = pageRect(page).width();
        long now = SystemClock.uptimeMillis();
        page.onDoubleTap(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        Thread.sleep(700);
        shownPage(reader);
        assertTrue(pageRect(page).width() + " after " + width, pageRect(page).width() > width * 2);
        close(reader);
    }

    @SuppressWarnings("unchecked")
    private static java.util.ArrayList<pdf.media.PageMedia.Media> medium(int page, int index) {
        return new java.util.ArrayList<>(java.util.List.of((pdf.media.PageMedia.Media) PdfReaderActivity.getMediaForPage(page).get(index)));
    }

    @Test
    public void eachKindOfPageMediaDoesWhatATapOnItRoutesItTo() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        waitFor(() -> PdfReaderActivity.getMediaForPage(2) != null);
        // Each medium's icon, which the load fetched, is drawn at its box.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(768, 1024, android.graphics.Bitmap.Config.ARGB_8888));
        for (int index = 2; index <= 3; index++) {
            for (Object medium : PdfReaderActivity.getMediaForPage(index)) {
                pdf.media.PdfIcon icon = pdf.media.MediaRepository.getInstance().getIcon(((pdf.media.PageMedia.Media) medium).getMediaType());
                assertTrue(icon != null && icon.draw(canvas, ((pdf.media.PageMedia.Media) medium).getBounds(), 1));
            }
        }
        assertTrue(reader.selectPageIdx(new int[] {2}));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(reader).clearNextStartedActivities();

        // The video goes to a player app the user picks.
        assertTrue(reader.onItemClicked(medium(2, 0)));
        android.content.Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(reader.getString(R.string.pdf_pick_video_player), String.valueOf(chooser.getCharSequenceExtra(android.content.Intent.EXTRA_TITLE)));
        android.content.Intent video = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(video.getType().equals("video/*") && new java.io.File(video.getData().getPath()).isFile());

        // The page link goes to the last page.
        assertTrue(reader.onItemClicked(medium(2, 2)));
        assertEquals(5, reader.getCurrentPageNumber());

        // On page 4 a tap on the photo, then on the gallery, opens it in place on the page; a tap closes it.
        assertTrue(reader.selectPageIdx(new int[] {3}));
        PdfView page = shownPage(reader);
        for (int index = 0; index < 2; index++) {
            android.graphics.RectF at = ((pdf.media.PageMedia.Media) PdfReaderActivity.getMediaForPage(3).get(index)).getBounds();
            tap(page, at.centerX(), at.centerY());
            assertTrue(com.obnomex.pdf.engine.GalleryRect.getCurrent() != null);
            tap(page, at.centerX(), at.centerY());
            assertNull(com.obnomex.pdf.engine.GalleryRect.getCurrent());
        }

        // The Brightcove video opens its address.
        assertTrue(reader.onItemClicked(medium(3, 2)));
        android.content.Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/video/5003\\.mp4"));
        close(reader);
    }

    /** The app the chooser, opened by the activity's last share, hands on: its intent. */
    private static android.content.Intent shared(android.app.Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
    }

    private static void drag(PdfView page, float[][] points) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            page.onTouchEvent(MotionEvent.obtain(start, start + i * 200, action, points[i][0], points[i][1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageACutOutAndAnArticleAreSharedAndACutOutIsPinnedToTheBookmarks() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        PdfView page = shownPage(reader);

        // The page by mail: a JPEG of it attached.
        reader.findViewById(R.id.pdfOverlayShareBtn).performClick();
        reader.findViewById(R.id.pdfSharePageByEmailBtn).performClick();
        java.util.List<android.net.Uri> pages = shared(reader).getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).toString(), pages.get(0).toString().endsWith(".jpg"));

        // A rectangle cut out of the page, placed as the page draws in cut mode, goes out as a PNG.
        reader.findViewById(R.id.pdfOverlayCutOptionBtn).performClick();
        reader.findViewById(R.id.pdfRectCutBtn).performClick();
        shownPage(reader);
        reader.findViewById(R.id.pdfCutFinalCopyShareBtn).performClick();
        android.content.Intent cut = shared(reader);
        assertEquals("image/png", cut.getType());
        assertTrue(cut.getParcelableExtra(android.content.Intent.EXTRA_STREAM) != null);

        // A lasso drawn on the page goes out the same way.
        reader.findViewById(R.id.pdfOverlayCutOptionBtn).performClick();
        reader.findViewById(R.id.pdfFreeCutBtn).performClick();
        drag(page, new float[][] {{60, 60}, {200, 60}, {200, 200}, {60, 200}, {60, 70}});
        reader.findViewById(R.id.pdfCutFinalCopyShareBtn).performClick();
        assertEquals("image/png", shared(reader).getType());

        // A rectangle pinned to the bookmarks is listed there.
        reader.findViewById(R.id.pdfOverlayCutOptionBtn).performClick();
        reader.findViewById(R.id.pdfRectCutBtn).performClick();
        shownPage(reader);
        reader.findViewById(R.id.pdfCutFinalToBookmarksBtn).performClick();
        home.launchBookmarksActivity(null);
        BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> AppStartTest.texts(list.getWindow().getDecorView()).contains("Seite 1"));

        // Page 2's article shows in the template the issue's opening fetched (once its fetch has
        // ended), filled in with it, ...
        waitFor(() -> PdfReaderActivity.getMediaForPage(1) != null
                && new java.io.File(com.obnomex.pdf.PdfReader.getDefaultTemplateDir(), "index.html").isFile()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof com.obnomex.p4p.HtmlTemplateUpdater));
        assertTrue(reader.onItemClicked(new java.util.ArrayList<>(PdfReaderActivity.getMediaForPage(1))));
        PdfArticleActivity view = Robolectric.buildActivity(PdfArticleActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowWebView article = shadowOf(find(view.getWindow().getDecorView(), android.webkit.WebView.class));
        waitFor(() -> article.getLastLoadDataWithBaseURL() != null);
        assertTrue(article.getLastLoadDataWithBaseURL().data,
                article.getLastLoadDataWithBaseURL().data.contains("<article><header><h1>Leitartikel</h1></header><section>DIE ZEIT 50/2026 Seite 2</section>"));

        // ... and goes out with its text and its link.
        view.findViewById(R.id.pdfShareButton).performClick();
        String text = String.valueOf(shared(view).getCharSequenceExtra(android.content.Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("DIE ZEIT 50/2026 Seite 2")
                && text.matches("(?s).*" + System.getProperty("publisher.url") + "/article/[0-9a-f]{16}.*"));
        close(reader);
    }

    /** The reader's spreads, by their page numbers. */
    private static String spreads(PdfActivity reader) {
        StringBuilder spreads = new StringBuilder();
        for (int i = 0; reader.getPageAt(i) != null; i++) {
            spreads.append(i == 0 ? "" : " ").append(java.util.Arrays.toString(reader.getPageAt(i).getLogicalPageNos()));
        }
        return spreads.toString();
    }

    @Test
    public void inLandscapeAnIssueOpensAsSpreadsAndOnceClosedLeavesNothingToTheNextReader() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        // The cover alone, then two pages side by side.
        assertEquals("[1] [2, 3] [4, 5]", spreads(reader));
        close(reader);
        assertNull(PdfReaderActivity.getDocument());

        // Turned upright, the issue opened again reads page by page.
        RuntimeEnvironment.setQualifiers("+port");
        PdfActivity upright = subscriberOpensTheNewestIssue(home);
        assertEquals("[1] [2] [3] [4] [5]", spreads(upright));
        close(upright);
    }

    private static PuzzleGrid puzzleOnPageFive(PdfActivity reader) throws Exception {
        assertTrue(reader.selectPageIdx(new int[] {4}));
        waitFor(() -> InteractiveObjectsManager.getInstance().getPageObjects(4) != null);
        return (PuzzleGrid) InteractiveObjectsManager.getInstance().getPageObjects(4).objects.get(0);
    }

    private static String row(PuzzleGrid grid, int row) {
        StringBuilder letters = new StringBuilder();
        for (PuzzleGrid.Cell cell : grid.getCells()[row]) {
            letters.append(cell.getContent() == null ? "." : cell.getContent());
        }
        return letters.toString();
    }

    @Test
    public void aCrosswordOnAPageTakesLettersAndKeepsThemForTheNextOpening() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        PuzzleGrid grid = puzzleOnPageFive(reader);
        PdfView page = shownPage(reader);
        android.widget.EditText keys = find(page, android.widget.EditText.class);
        InputMethodManager keyboard = (InputMethodManager) reader.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        PuzzleGrid.Cell first = grid.getCells()[0][0], blocked = grid.getCells()[1][1];

        // A tap beside the grid, or on a blocked cell, selects nothing: a letter typed then fills no cell.
        tap(page, first.getLeftPx() - 30, first.getTopPx() - 30);
        tap(page, (blocked.getLeftPx() + blocked.getRightPx()) / 2f, (blocked.getTopPx() + blocked.getBottomPx()) / 2f);
        keys.append("q");
        assertEquals("..........", row(grid, 0) + row(grid, 1));

        // A tap on the first free cell selects it and offers the keyboard; the letters typed fill the word across.
        tap(page, (first.getLeftPx() + first.getRightPx()) / 2f, (first.getTopPx() + first.getBottomPx()) / 2f);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        for (String letter : new String[] {"z", "e", "i", "t", "s"}) {
            keys.append(letter);
        }
        assertEquals("ZEITS", row(grid, 0));
        assertEquals(".....", row(grid, 2));

        // Leaving the grid at the word's end saves it; the issue opened again shows the letters.
        java.io.File state = new java.io.File(com.obnomex.p4p.App.getInstance().getExternalDir(), "interactiveObjectsState");
        waitFor(() -> state.list() != null && state.list().length > 0);
        close(reader);
        assertNull(PdfReaderActivity.getDocument());
        PdfActivity again = subscriberOpensTheNewestIssue(home);
        assertEquals("ZEITS", row(puzzleOnPageFive(again), 0));

        // A puzzle page that came without its objects has its grid found on the page's image.
        java.io.File objects = new java.io.File(again.getFileDir(), "interactiveObjects/5.json");
        close(again);
        assertTrue(objects.delete());
        PdfActivity third = subscriberOpensTheNewestIssue(home);
        assertTrue(third.selectPageIdx(new int[] {4}));
        shownPage(third);
        PuzzleGrid found = puzzleOnPageFive(third);
        assertEquals(3, found.getCells().length);
        assertEquals(5, found.getCells()[0].length);
        close(third);
    }
}
