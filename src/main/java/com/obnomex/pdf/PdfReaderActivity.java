/*
 * Runs the PDF reader screen: it opens a file or page directory in a background task, groups its
 * pages into single pages or landscape spreads, and shows one spread per page of a ViewPager. The
 * loaded document, media, bookmarks, search source and image cache sit in static fields, so a new
 * instance opened for the same path reuses them and goes straight to setupDocument, while a
 * different path closes them first. Saved state can only be applied once setupDocument has built
 * the spreads, so onRestoreInstanceState parks the bundle until then. Each newly shown spread
 * updates the visible index arrays, the thumbnail overlay, the stored reading position and
 * page-wise download requests to PdfPPDService, whose progress callbacks drive the PPD bars. Media
 * taps are dispatched by type to video, URL, HTML5, article or in-document page targets.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import listeners.FileCallback;
import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageImageLoader;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageSpread;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.util.PhotoDescriptionView;
import de.torremex.diezeit.epaper.android.R;
import listeners.EventListener;
import app.forms.InteractiveObjectsManager;
import history.ReadingHistory;
import pdf.media.MediaRepository;
import pdf.media.PageMedia;
import puzzle.detect.BasePage;
import app.pdf.search.PdfTextSearchProvider;
import app.pdf.search.SearchResultsAdapter;
import document.PdfDocument;
import document.PdfPageSource;
import thumbcache.CacheEntry;
import thumbcache.EmptyGroup;
import thumbcache.EntryCache;
import thumbcache.EntryGroup;
import tracking.ArticleRichMediaTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PageListener, EventListener {

    /**
     * Registered in onStart only when the document has a PPD URL; onStop unregisters it and sets
     * it back to null so a second stop does nothing.
     */
    private PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    /**
     * Static like the document fields below, so the search source built during loading outlives
     * the activity that built it; null when the document offers no search.
     */
    protected static SearchResultsAdapter pageSource;

    /**
     * Shared by every reader instance; onCreate keeps it only when its path equals the file this
     * activity was opened for, otherwise closeDocument drops it.
     */
    protected static PdfPageSource document;
    protected static PageMedia media;
    protected static EntryGroup bookmarks;
    /**
     * Created in setupDocument only while still null, so its memory and disk limits come from the
     * first activity that set up a document.
     */
    protected static PageImageLoader bitmapCache;

    protected PhotoDescriptionView utils;
    protected Bitmap placeholderBitmap;
    protected Bitmap[] mediaDotBitmaps;

    /**
     * Wraps the two PPD progress bars; created in onCreate after the content view is set, since
     * its constructor looks the bars up by id.
     */
    protected PdfReaderActivity.PpdBarHolder ppdBar;
    protected ArticleRichMediaTracker overlayHelper;
    protected ViewPager viewPager;
    protected PageAdapter pageAdapter;
    protected PdfThumbsAdapter overlay;
    /**
     * PdfPageSpread entries in pager order, built by setupDocument; a pager position is an index
     * into this list.
     */
    protected ArrayList pages;
    /**
     * Thumbnail and bookmark sizes come from dimension resources and are widened in onCreate to
     * the configured minimum width.
     */
    protected int doubleThumbWidth;
    protected int thumbWidth;
    protected int thumbHeight;
    protected int bookmarkWidth;
    protected int bookmarkDoubleWidth;
    protected int bookmarkHeight;
    /**
     * Set in onCreate; cleared in onDestroy when no load is running, or by the load task when it
     * finishes after this activity was destroyed.
     */
    private static PdfReaderActivity instance;
    /**
     * speichert letzte Orientation
     */
    private boolean portrait = true;
    /**
     * False until setupDocument has built the spreads; restore requests arriving before then are
     * kept in pendingState and replayed afterwards.
     */
    private boolean initialized = false;
    private Bundle pendingState = null;
    /**
     * Read from a boolean resource in onCreate; when false, back does not close the overlay and
     * refreshOverlay does not show it.
     */
    protected boolean overlayToggleEnabled = true;
    /**
     * Non-null while the background load runs; onDestroy then leaves clearing instance to the
     * task's onPostExecute.
     */
    protected DocumentLoadTask loadTask = null;
    /**
     * Keeps the open-issue analytics event to one successful send per activity instance.
     */
    protected boolean analyticsSent = false;

    public static PdfReaderActivity getInstance() {
        return instance;
    }

    /**
     * Needs a loaded document; the static document field is read without a null check.
     */
    public static PdfPage[] getDocumentPages() {
        return document.getPages();
    }

    public static PdfPageSource getDocument() {
        return document;
    }

    /**
     * Null when no media set was loaded for the document.
     */
    public static List getMediaForPage(int pageIndex) {
        return (media == null ? null : media.getMediaForPage(pageIndex));
    }

    public static SearchResultsAdapter getPageSource() {
        return pageSource;
    }

    /**
     * Reports whether the left or right page of a spread carries an interactive object of type
     * CROSSWORD, checking the left page first. A null spread gives false, and a page without any
     * registered objects ends the search with false.
     */
    private static boolean hasCrossword(PdfPageSpread page) {
        if (page == null) {
            return false;
        } else {
            PdfPage leftPage = page.getLeftPage();
            BasePage.PageType type = BasePage.PageType.CROSSWORD;

            InteractiveObjectsManager.PageObjects rightPageObjects;
            if (leftPage != null) {
                rightPageObjects = InteractiveObjectsManager.getInstance().getPageObjects(leftPage.getPageIndex());
                if (rightPageObjects == null) {
                    return false;
                }


                for (BasePage rightPage : rightPageObjects.objects) {
                    if (rightPage.getType() == type) {
                        return true;
                    }
                }
            }


            if (page.getRightPage() != null) {
                rightPageObjects = InteractiveObjectsManager.getInstance().getPageObjects(page.getRightPage().getPageIndex());
                if (rightPageObjects == null) {
                    return false;
                }


                for (BasePage basePage : rightPageObjects.objects) {
                    if (basePage.getType() == type) {
                        return true;
                    }
                }
            }


            return false;
        }
    }

    /**
     * Waits 500 ms and then has the current page fragment redraw through DelayedPageScroll; before
     * the pager exists nothing is posted.
     */
    public final void scrollToPage(int pageIdx) {
        if (viewPager != null) {
            viewPager.postDelayed(new DelayedPageScroll(this), 500L);
        }
    }

    public final PdfPageSpread getCurrentPage() {
        // Null until the adapter has a primary item, since selectedIdx starts at -1, and null
        // whenever the index lies outside the spreads list.
        return pageAdapter == null || pageAdapter.selectedIdx < 0 || pageAdapter.selectedIdx >= pages.size() ? null : (PdfPageSpread) pages.get(pageAdapter.selectedIdx);
    }

    /**
     * Returns the byte budget for the in-memory page image cache: the larger of half the heap and
     * eight full-screen ARGB bitmaps, with a floor of 24,000,000. For a 512 MiB heap on a
     * 1080x1920 screen: 268,435,456 versus 66,355,200, so the halved heap wins.
     */
    protected final int getThumbnailMemoryBudget() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Caps the heap size at Integer.MAX_VALUE so that, after halving, the value fits the int
        // cast below.
        if (maxMemory > 2147483647L) {
            maxMemory = 2147483647L;
        }


        maxMemory >>= 1;
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Four bytes per ARGB pixel times eight screens; e.g. 1080 x 1920 x 4 x 8 = 66,355,200
        // bytes.
        long budget = Math.max(maxMemory, (long) (metrics.widthPixels * metrics.heightPixels * 4 * 8));
        int result = (int) budget;
        // Small heaps and small screens still get at least 24,000,000 bytes.
        if (result < 24000000) {
            result = 24000000;
        }


        return result;
    }

    /**
     * Decoded once on first use and then cached for the life of the activity.
     */
    public final Bitmap getPlaceholderBitmap() {
        if (this.placeholderBitmap == null) {
            this.placeholderBitmap = BitmapFactory.decodeResource(this.getResources(), 2131230928);
        }

        return this.placeholderBitmap;
    }

    /**
     * Decoded together on first call; index 0 holds pdf_media_dot_e and index 1 pdf_media_dot_p.
     */
    public final Bitmap[] getMediaDotBitmaps() {
        if (this.mediaDotBitmaps == null) {
            this.mediaDotBitmaps = new Bitmap[2];
            this.mediaDotBitmaps[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.pdf_media_dot_e);
            this.mediaDotBitmaps[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.pdf_media_dot_p);
        }


        return this.mediaDotBitmaps;
    }

    public final PdfThumbsAdapter getOverlay() {
        return this.overlay;
    }

    public final int getDoubleThumbWidth() {
        return this.doubleThumbWidth;
    }

    public final PageMedia getMediaSet() {
        return media;
    }

    public final int getThumbHeight() {
        return this.thumbHeight;
    }

    public final int getThumbWidth() {
        return this.thumbWidth;
    }

    /**
     * Returns false, so the event counts as unhandled, while the reader is inactive; otherwise a
     * bookmark update refreshes the overlay selection and every other message is accepted without
     * action.
     */
    @Override
    public final boolean onEvent(Object event, String eventMessage) {
        if (!this.isReaderActive()) {
            return false;
        }
        if (eventMessage.equals("evBookmarksUpdated") && this.overlay != null) {
            this.overlay.refreshSelection();
        }

        return true;
    }

    public final PhotoDescriptionView getUtils() {
        // Built lazily on first request and reused afterwards.
        if (this.utils == null) {
            this.utils = PhotoDescriptionView.builder().build();
        }

        return this.utils;
    }

    public final PageImageLoader getPageCache() {
        return bitmapCache;
    }

    /**
     * Null before the spreads exist or for an index past the end; the index must not be negative.
     */
    public final PdfPageSpread getPageAt(int index) {
        return this.pages != null && index < this.pages.size() ? (PdfPageSpread) this.pages.get(index) : null;
    }

    /**
     * Looks up only the page's first index in the bookmark group; false while no group is loaded.
     */
    protected final boolean isBookmarked(PdfPage page) {
        return bookmarks == null ? false : bookmarks.hasPage(page.getPageIndices()[0]);
    }

    /**
     * Releases the shared document before finishing, so the next reader loads its file afresh.
     */
    @Override
    public final void closeReader() {
        closeDocument();
        this.finish();
    }

    /**
     * Clears the shared static state so the next onCreate starts a new load; document and media
     * are nulled even when close throws.
     */
    private static void closeDocument() {
        try {
            if (document != null) {
                document.close(true);
            }

            bookmarks = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        document = null;
        media = null;
    }

    /**
     * Does nothing while the overlay toggle is disabled; otherwise hides the overlay and lets the
     * PPD bar switch back to the page view.
     */
    public final void hideOverlay() {
        if (this.overlay != null && this.overlayToggleEnabled) {
            this.overlay.hideOverlay();
            if (this.ppdBar != null) {
                this.ppdBar.setOverlayVisible(false);
            }

        }
    }

    /**
     * Hook for subclasses to supply their own overlay; called once per setupDocument.
     */
    protected PdfThumbsAdapter createOverlay() {
        return new PdfThumbsAdapter();
    }

    /**
     * Non-directory sources are searchable only for portrait documents that report themselves
     * searchable. A directory source prefers its prebuilt text index. When neither applies in the
     * directory case, pageSource is cleared.
     */
    protected final SearchResultsAdapter createPageSource(PdfPageSource document) {
        if (!this.getFile().isDirectory()) {
            if (isPortrait() && document.isSearchable()) {
                pageSource = new SearchResultsAdapter(document);
            } else {
                pageSource = null;
            }
        } else {
            PdfTextSearchProvider provider = new PdfTextSearchProvider(this.getFileDir(), document);
            if (provider.isIndexed()) {
                pageSource = new SearchResultsAdapter(provider);
            } else if (isPortrait() && document.isSearchable()) {
                pageSource = new SearchResultsAdapter(document);
            } else {
                pageSource = null;
            }
        }

        return pageSource;
    }

    public final boolean isOverlayShown() {
        return this.overlay == null ? false : this.overlay.isOverlayVisible();
    }

    public final boolean isPortrait() {
        return this.portrait;
    }

    /**
     * Hook for subclasses, called at the end of a successful setupDocument.
     */
    protected void onDocumentReady(boolean success) {
    }

    public void layoutCloseReader(View v) {
        this.closeReader();
    }

    public void layoutHideOverlay(View v) {
        this.hideOverlay();
    }

    /**
     * If the outer overlay layout is visible (0 is View.VISIBLE), a simulated click lets its own
     * click handler close it; otherwise the overlay is hidden directly.
     */
    public void layoutOverlayBack(View v) {
        if (this.overlay != null && this.overlay.overlayToggleEnabled) {
            if (this.overlay.overlayOuterLayout != null && this.overlay.overlayOuterLayout.getVisibility() == 0) {
                this.overlay.overlayOuterLayout.performClick();
            } else {
                this.overlay.hideOverlay();
            }
        }

    }

    public void layoutShowOverlay(View v) {
        this.refreshOverlay();
    }

    /**
     * Shows the overlay only once a page has been selected, because visiblePhysicalPagesIdx is still null
     * before that. The PPD bar is updated even when the overlay itself cannot be toggled.
     */
    public final void refreshOverlay() {
        if (this.overlay != null && this.visiblePhysicalPagesIdx != null && overlayToggleEnabled) {
            if (this.overlay.overlayToggleEnabled) {
                this.overlay.selectedPages = this.visiblePhysicalPagesIdx;
                this.overlay.overlayOuterLayout.setVisibility(View.VISIBLE);
                this.overlay.notifyDataSetChanged();
                // The thumbnail list scrolls to the first visible raw page index.
                HorizontalListView listView = this.overlay.thumbsList;
                if (listView != null) {
                    listView.scrollToPosition(this.overlay.selectedPages[0]);
                }
                if (this.overlay.bookmarkButton != null) {
                    // The button shows the checked image when allPagesAvailable returns true for
                    // the selected raw pages.
                    boolean bookmarked = this.overlay.allPagesAvailable(this.overlay.selectedPages);
                    this.overlay.bookmarkButton.setImageResource(bookmarked ? R.drawable.btn_pdf_bookmark_checked
                            : R.drawable.btn_pdf_bookmark_unchecked);
                }
            }
            // Runs even when the overlay itself refused to toggle, so the PPD bar always follows
            // the request.
            if (this.ppdBar != null) {
                this.ppdBar.setOverlayVisible(true);
            }
        }
    }

    /**
     * Acts on the first media item of the list only. Video and URL media return true even if
     * nothing opened and track only a successful open; HTML5 media, in-document page links and
     * articles end in trackRichMedia(media, true). Unknown types and failed HTML5 or article
     * launches return false.
     */
    public boolean onItemClicked(ArrayList<PageMedia.Media> page) {
        PageMedia.Media media = (PageMedia.Media) page.get(0);
        if (media == null) {
            return false;
        } else {
            // The tracker is created lazily and shared with trackArticles.
            if (this.overlayHelper == null) {
                this.overlayHelper = new ArticleRichMediaTracker(this);
            }

            if (media instanceof PageMedia.VideoMedia) {
                PageMedia.VideoMedia videoMedia = (PageMedia.VideoMedia) media;
                if (videoMedia.playVideo(this, this.getText(R.string.pdf_pick_video_player))) {
                    this.overlayHelper.trackRichMedia(media, false);
                }

                return true;
            }

            if (!(media instanceof PageMedia.ArticleHtmlMedia) && !(media instanceof PageMedia.ArticleMedia)) {
                if (media instanceof PageMedia.Html5Media) {
                    PageMedia.Html5Media intent = (PageMedia.Html5Media) media;
                    if (!PdfHTML5Activity.launchArticle(this, intent)) {
                        return false;
                    }
                } else {
                    if (media instanceof PageMedia.UrlMedia) {
                        PageMedia.UrlMedia urlMedia = (PageMedia.UrlMedia) media;
                        if (urlMedia.openUrl(this)) {
                            this.overlayHelper.trackRichMedia(media, false);
                        }

                        return true;
                    }

                    if (!(media instanceof PageMedia.PdfPageMedia)) {
                        if (media instanceof PageMedia.BrightcoveMedia) {
                            try {
                                PageMedia.BrightcoveMedia videoLink = (PageMedia.BrightcoveMedia) media;
                                // The video id is parsed as a URI and handed to any app that
                                // handles ACTION_VIEW; any failure, such as no matching app, is
                                // swallowed and still returns true.
                                Intent viewIntent = new Intent("android.intent.action.VIEW");
                                viewIntent.setData(Uri.parse(videoLink.getVideoId()));
                                this.startActivity(viewIntent);
                                this.overlayHelper.trackRichMedia(media, false);
                            } catch (Throwable e) {
                            }

                            return true;
                        }

                        return false;
                    }

                    PageMedia.PdfPageMedia pageLink = (PageMedia.PdfPageMedia) media;
                    // The link target is treated as a logical page index, so selectPageIdx may
                    // find no spread and leave the view unchanged.
                    this.selectPageIdx(new int[]{pageLink.getGoToPage()});
                }
            } else {
                // Article media can only open when an article activity class is configured.
                if (PdfReader.instance.articleViewActivityClass == null) {
                    return false;
                }

                boolean media1 = false;
                PageMedia pageMedia = PdfReaderActivity.media;
                Intent intent1 = new Intent(this, PdfReader.instance.articleViewActivityClass);

                try {
                    // Passes the whole media array of the tapped item's page as JSON together with
                    // the item's index, plus the media directory and raw page index.
                    intent1.putExtra("pdfMediaJson", pageMedia.getMediaArrayForPage(media.getPageIndex()).toString());
                    intent1.putExtra("pdfSelectedMediaIdx", media.getIndex());
                    intent1.putExtra("pdfMediaDirPath", pageMedia.getDirectory().getAbsolutePath());
                    intent1.putExtra("pdfRawPageIdx", media.getPageIndex());
                    this.startActivity(intent1);
                    this.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
                    media1 = true;
                } catch (Throwable e) {
                    // On a RuntimeException the launch is retried once without the JSON extra and
                    // with readPageDataFromMedia set to true; any other throwable ends in false.
                    if (e instanceof RuntimeException) {
                        media1 = false;

                        try {
                            intent1.putExtra("readPageDataFromMedia", true);
                            intent1.removeExtra("pdfMediaJson");
                            this.startActivity(intent1);
                            this.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
                            media1 = true;
                        } catch (Throwable e2) {
                        }
                    }
                }

                if (!media1) {
                    return false;
                }
            }

            this.overlayHelper.trackRichMedia(media, true);
            return true;
        }
    }

    /**
     * Records the first ArticleMedia in mediaList that yields an article id in the reading history
     * and returns true; returns false when no item qualifies. Other media types are skipped, and
     * later articles are not recorded once one succeeds.
     */
    public final boolean trackArticles(String page, ArrayList mediaList) {
        if (this.overlayHelper == null) {
            this.overlayHelper = new ArticleRichMediaTracker(this);
        }


        Iterator iterator = mediaList.iterator();

        boolean tracked;
        do {
            tracked = false;
            if (!iterator.hasNext()) {
                return false;
            }


            PageMedia.Media item = (PageMedia.Media) iterator.next();
            // The same boxed zero fills all three trailing counter arguments of addArticle.
            Integer zero = 0;
            if (item instanceof PageMedia.ArticleMedia) {
                PageMedia.ArticleMedia article = (PageMedia.ArticleMedia) item;
                String articleId = article.getArticleKey();
                // An empty or missing article key falls back to the articleId value looked up on
                // the item; if that is null too, the item is skipped.
                if (articleId == null || articleId.length() <= 0) {
                    articleId = article.lookup("articleId");
                }
                if (articleId != null) {
                    int articlePage = this.overlayHelper.getPageNumber(article);
                    String section = this.overlayHelper.getResortName(article);
                    // A missing section name becomes an empty string so toUpperCase below cannot
                    // fail.
                    if (section == null) {
                        section = "";
                    }
                    String title = article.lookup("title");
                    // Title falls back in order: the title lookup, the headline, then the short
                    // title.
                    if (title == null || title.length() <= 0) {
                        title = article.getHeadline();
                        if (title == null || title.length() <= 0) {
                            title = article.getShortTitle();
                        }
                    }
                    String sectionUpper = section.toUpperCase();
                    if (title != null) {
                        // HTML-Tags aus dem Titel entfernen
                        title = title.replaceAll("<[^>]+>", "");
                    }
                    // History key is the page string plus "_article", e.g. "p3" becomes
                    // "p3_article"; the timestamp is in whole seconds.
                    ReadingHistory.getInstance().addArticle(page.concat("_article"), articleId, articlePage,
                            sectionUpper, title, System.currentTimeMillis() / 1000L, zero, zero, zero);
                    tracked = true;
                }
            }
        } while (!tracked);


        return true;
    }

    /**
     * Hook for subclasses, called from onPageShown each time a new PdfViewPageFragment becomes
     * primary.
     */
    protected void onPageFragmentShown(PdfViewPageFragment pdfViewPageFragment, int index) {
    }

    /**
     * Back closes an open overlay first, then is swallowed by a zoomed page, and only otherwise
     * closes the reader.
     */
    @Override
    public final void onBackPressed() {
        if (this.overlayToggleEnabled) {
            if (this.isOverlayShown() && this.overlay != null) {
                if (this.overlay.overlayToggleEnabled) {
                    if (this.overlay.overlayOuterLayout != null && this.overlay.overlayOuterLayout.getVisibility() == 0) {
                        this.overlay.overlayOuterLayout.performClick();
                    } else {
                        this.overlay.hideOverlay();
                    }
                }
                // Returns even when the overlay refused to toggle, so back never closes the reader
                // while the overlay is shown.
                return;
            }
        }

        if (this.pageAdapter != null) {
            PageFragment page = this.pageAdapter.currentFragment;
            // A zoomed page swallows the back press and the reader stays open.
            if (page != null && page.isPageZoomed()) {
                return;
            }
        }

        closeReader();
    }

    /**
     * Builds the spreads, the image cache, the pager adapter and the overlay, then selects the
     * start page. Called from onCreate when a shared document already exists, or from the load
     * task's onPostExecute on the UI thread; a failed load finishes the activity.
     */
    protected void setupDocument(Bundle savedInstanceState, boolean success) {
        if (!success) {
            PdfReaderActivity.this.finish();
        } else {
            ArrayList pages = new ArrayList();
            int frontPageIdx = 0;
            PdfPage page;
            PdfPageSpread spread;
            // In portrait every page gets its own spread.
            if (this.portrait) {
                // Portraitmodus
                for (int i = 0; i < document.getPageCount(); i++) {
                    page = document.getPage(i);
                    spread = new PdfPageSpread(page, frontPageIdx);
                    pages.add(spread);
                    // Each spread hands its next front index to the following one, so the indices
                    // run on without gaps.
                    frontPageIdx = spread.getNextIndex();
                }
            } else {

                // In landscape a non-portrait page is paired with a following landscape page,
                // except for the first and last page. With six landscape pages: [0], [1,2], [3,4],
                // [5].
                for (int i = 0; i < document.getPageCount(); i++) {
                    page = document.getPage(i);
                    if (isPortrait()) {
                        spread = new PdfPageSpread(page, frontPageIdx);
                    } else if (!page.isPortrait() && i != 0 && i != document.getPageCount() - 1) {
                        if (i >= document.getPageCount() - 1) {
                            continue;
                        }
                        PdfPage nextPage = document.getPage(i + 1);
                        if (nextPage.isLandscape()) {
                            spread = new PdfPageSpread(page, nextPage, frontPageIdx);
                            // Skips the partner page that was just put into the spread.
                            i++;
                        } else {
                            spread = new PdfPageSpread(page, frontPageIdx);
                        }
                    } else {
                        spread = new PdfPageSpread(page, frontPageIdx);
                    }
                    pages.add(spread);
                    frontPageIdx = spread.getNextIndex();
                }
            }

            this.pages = pages;
            // Disk budget is a third of the memory budget, capped at 64 MiB: a budget of
            // 268,435,456 gives 89,478,485, so the cap of 67,108,864 applies.
            if (bitmapCache == null) {
                File imgCacheDir = this.getFileDir();
                int maxBmpMem = this.getThumbnailMemoryBudget();
                int maxDiskMem = this.getThumbnailMemoryBudget() / 3;
                bitmapCache = new PageImageLoader(imgCacheDir, maxBmpMem, Math.min(maxDiskMem, 67108864));
            }
            PdfView.resetOverlay();
            // The adapter reads the saved viewPageIdx, so savedInstanceState must reach it here.
            this.pageAdapter = new PageAdapter(savedInstanceState);
            this.viewPager.setAdapter(this.pageAdapter);
            this.overlay = this.createOverlay();
            // Resets the cache entry for every page index of the current document, counting down,
            // while holding the cache's monitor.
            synchronized (bitmapCache) {
                int i = instance.getDocumentPages().length;
                while (--i >= 0) {
                    bitmapCache.setEntry(i, null);
                }
            }
            if (this.getIntent() != null) {
                // A logical start page in the intent wins over a raw one; without either the
                // reader starts at raw page 0.
                if (this.getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
                    this.selectPageIdx(new int[]{this.getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)});
                } else if (this.getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
                    this.setPageIdx(new int[]{this.getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)});
                } else {
                    this.setPageIdx(new int[]{0});
                }

                if (!this.analyticsSent) {
                    try {
                        // The page number sent is 1-based, taken from the first visible raw page;
                        // a failure leaves analyticsSent false.
                        App.getInstance().getEventLogger().trackOpenIssue(this.getIssueId(), this.getGroupId(), this.visiblePhysicalPagesIdx[0] + 1, "pdf");
                        this.analyticsSent = true;
                    } catch (Throwable e) {
                        // Analytics Fehler ignorieren
                    }
                }
            }

            // Only now can saved state be applied, so a bundle parked by onRestoreInstanceState is
            // replayed and then dropped.
            initialized = true;
            if (pendingState != null) {
                onRestoreInstanceState(pendingState);
                pendingState = null;
            }

            if (overlay != null) {
                this.overlay.refreshSelection();
            }
            // ReaderCloseTask runs one second later on the pager's handler.
            viewPager.postDelayed(new ReaderCloseTask(this), 1000);
            onDocumentReady(success);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay gets first chance at the result; only results it does not consume reach the
        // superclass.
        if (this.overlay == null || !this.overlay.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hook for subclasses, called in onCreate after the content view and PPD bars exist and before
     * any load starts.
     */
    protected void onSetupViews() {

    }

    /**
     * Sets up sizes, views and the PPD bars, then either reuses the shared document synchronously
     * or starts a DocumentLoadTask on the file path. The activity finishes when the pager is
     * missing, the file does not exist or the load could not start.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (document != null && (document.getPath() == null || !document.getPath().equals(getFilePath()))) {
            // Only the document: this reader, opened for another one, stays.
            closeDocument();
        }

        this.initialized = false;
        this.pendingState = null;
        this.doubleThumbWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        this.thumbWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        this.thumbHeight = this.getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
        this.bookmarkWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
        this.bookmarkDoubleWidth = this.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
        this.bookmarkHeight = this.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
        // When the minimum width exceeds the thumbnail width, height scales by the same factor:
        // width 100, height 140 and minimum 150 give 150 x 210 with a double width of 300.
        int minWidth = this.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        // Local int flag that shadows the field of the same name: 1 once a load task was started,
        // 0 otherwise.
        int initialized;
        if (minWidth > this.thumbWidth) {
            this.thumbHeight = this.thumbHeight * minWidth / this.thumbWidth;
            this.thumbWidth = minWidth;
            this.doubleThumbWidth = this.thumbWidth << 1;
        }

        if (minWidth > this.bookmarkWidth) {
            this.bookmarkHeight = this.bookmarkHeight * minWidth / this.bookmarkWidth;
            this.bookmarkWidth = minWidth;
            this.bookmarkDoubleWidth = this.bookmarkWidth << 1;
        }

        // Must be read before any overlay toggle, since hideOverlay and refreshOverlay check it.
        this.overlayToggleEnabled = this.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
        this.setContentView(R.layout.pdf_reader_activity);
        this.viewPager = this.findViewById(R.id.pdfViewPager);
        this.viewPager.setSaveEnabled(false);
        if (this.viewPager == null) {
            this.finish();
        } else {
            // Orientation is fixed here for this instance; setupDocument uses it to choose between
            // single pages and spreads.
            this.portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            this.ppdBar = new PdfReaderActivity.PpdBarHolder();
            // With no PPD URL the holder's overlayVisible is false, so setOverlayVisible hides
            // both bars from then on.
            if (!this.hasPpdUrl()) {
                this.ppdBar.overlayVisible = false;
                if (this.ppdBar.pdfBar != null) {
                    this.ppdBar.pdfBar.setVisibility(View.GONE);
                }

                if (this.ppdBar.overlayBar != null) {
                    this.ppdBar.overlayBar.setVisibility(View.GONE);
                }
            }

            if (this.getWindow() != null) {
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }

            this.onSetupViews();
            initialized = 0;
            // A missing document is loaded in the background; setupDocument then runs from the
            // task instead of from here.
            if (document == null) {
                try {
                    File imgCacheDir = new File(this.getFilePath());
                    if (imgCacheDir.exists()) {
                        this.loadTask = new DocumentLoadTask();
                        this.loadTask.execute(new File[]{imgCacheDir});
                        initialized = 1;
                    }
                } catch (Throwable e) {
                    // Ignored
                }

                if (initialized == 0) {
                    this.finish();
                    return;
                }
            }

            // A reused document is set up at once, with the saved state available to the adapter.
            if (document != null) {
                this.setupDocument(savedInstanceState, true);
            }

        }
    }

    @Override
    protected final void onDestroy() {
        // While a load is still running, clearing instance and the interactive objects work is
        // left out; the task handles a destroyed activity itself.
        super.onDestroy();

        if (this.loadTask == null) {
            instance = null;

            try {
                if (document == null) {
                    // Without a document, a false result from saveCurrentPage ends the whole
                    // process via System.exit(0).
                    if (!InteractiveObjectsManager.getInstance().saveCurrentPage()) {
                        System.exit(0);
                    }
                } else {
                    // With a document still shared, only the interactive object selection is
                    // cleared.
                    InteractiveObjectsManager.getInstance().setSelection(null, 0);
                }
            } catch (Throwable e) {
            }
        }

        try {
            // Bitmaps of the current gallery rectangle are recycled; any error is ignored.
            GalleryRect rect = GalleryRect.getCurrent();
            if (rect != null) {
                rect.recycleBitmaps();
            }
        } catch (Throwable e) {
        }

    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Before setupDocument has run there are no spreads to select, so the bundle waits in
        // pendingState.
        if (!this.initialized) {
            this.pendingState = savedInstanceState;
        } else {
            // These are logical indices, so selectPageIdx is used; a two-element array is matched
            // by its second entry.
            int[] pageIdx = savedInstanceState.getIntArray("visibleLogicalPagesIdx");
            if (pageIdx != null) {
                this.selectPageIdx(pageIdx);
            }

            if (savedInstanceState.getBoolean("isOverlayShown", false)) {
                this.refreshOverlay();
            }

        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves logical indices, overlay visibility and the pager position; the PageAdapter
        // constructor reads viewPageIdx back.
        outState.putIntArray("visibleLogicalPagesIdx", this.visibleLogicalPagesIdx);
        outState.putBoolean("isOverlayShown", isOverlayShown());
        if (this.pageAdapter != null) {
            outState.putInt("viewPageIdx", this.pageAdapter.selectedIdx);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bookmark updates reach onEvent, which refreshes the overlay selection.
        Events.register("evBookmarksUpdated", this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start re-registers for page availability and asks the PPD service to open the
        // document.
        if (hasPpdUrl()) {
            this.ppdReceiver = PdfPPDService.registerPageReceiver(this, getFileDir(), this);
            PdfPPDService.openPdf(this, getFileDir(), getPpdAkamaiUrlTemplate(), getPpdUrlTemplate(), isSecureDownload(), true);
        }
        if (this.ppdBar != null) {
            // Syncs the PPD bars with the overlay state after returning to the screen.
            this.ppdBar.setOverlayVisible(this.isOverlayShown());
        }
    }

    @Override
    protected void onStop() {
        // Any failure while stopping or unregistering is swallowed.
        try {
            super.onStop();
            if (ppdReceiver != null) {
                unregisterReceiver(ppdReceiver);
                ppdReceiver = null;
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPagesAvailable(int offset, int totalCount, final boolean[] availablePages) {
        if (document != null && document instanceof PdfDocument) {
            ((PdfDocument) document).setAvailablePages(availablePages);
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Starts at 1, so an array without any true flag still reports one page.
                int availableCount = 1;

                for (int activity = 0; activity < availablePages.length; ++activity) {
                    if (availablePages[activity]) {
                        availableCount = activity + 1;
                    }
                }

                PdfReaderActivity activity1 = PdfReaderActivity.this;
                if (activity1.ppdBar != null) {
                    PpdBarHolder bar = activity1.ppdBar;
                    int pageCount = availablePages.length;
                    // The bars stay enabled only while some page past the counted range is
                    // missing; once the count reaches the length they hide.
                    bar.overlayVisible = availableCount < pageCount;
                    if (bar.pdfProgress != null) {
                        bar.pdfProgress.setMax(pageCount);
                        bar.pdfProgress.setProgress(availableCount);
                    }

                    if (bar.overlayProgress != null) {
                        bar.overlayProgress.setMax(pageCount);
                        bar.overlayProgress.setProgress(availableCount);
                    }

                    String text = availableCount + " / " + pageCount;
                    if (bar.pdfProgressText != null) {
                        bar.pdfProgressText.setText(text);
                    }

                    if (bar.overlayProgressText != null) {
                        bar.overlayProgressText.setText(text);
                    }

                    bar.setOverlayVisible(activity1.isOverlayShown());
                }

                // Thumbnails are redrawn only when the overlay is visible.
                if (activity1.isOverlayShown() && activity1.overlay != null) {
                    activity1.overlay.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * A directory opens as a page-wise PdfDocument only when a PPD URL template exists, and starts
     * the PPD service for it; anything else opens as a single file through PDFCore. Returns null
     * when the document is invalid or cannot be opened.
     */
    protected final PdfPageSource openDocument(File file) {
        Object document = null;
        if (file.isDirectory() && getPpdUrlTemplate() != null) {
            document = new PdfDocument(file);
            if (!((PdfDocument) document).isValid()) {
                return null;
            }

            PdfPPDService.openPdf(this, getFileDir(), getPpdAkamaiUrlTemplate(), getPpdUrlTemplate(), isSecureDownload(), true);
        } else {
            document = new PDFCore(file.getAbsolutePath());
            if (!((PDFCore) document).open()) {
                return null;
            }
        }

        return (PdfPageSource) document;
    }

    /**
     * Supplies one PdfViewPageFragment per spread and tracks the primary fragment; selectedIdx
     * starts at the saved viewPageIdx or -1.
     */
    protected final class PageAdapter extends FragmentStatePagerAdapter {

        PageFragment currentFragment;
        int selectedIdx = -1;

        public PageAdapter(Bundle savedInstanceState) {
            super(PdfReaderActivity.this.getSupportFragmentManager());
            if (savedInstanceState != null && savedInstanceState.containsKey("viewPageIdx")) {
                this.selectedIdx = savedInstanceState.getInt("viewPageIdx");
            }
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final int getItemPosition(Object obj) {
            // Fragments decide their own position from the current spreads; any other object gets
            // -2, POSITION_NONE, and is recreated.
            return obj instanceof PageFragment ? ((PageFragment) obj).getPositionState(pages) : -2;
        }

        @Override
        public final Fragment getItem(int pageIdx) {
            // The fragment receives only its spread index under pageFragmentIdx; if creating it
            // throws, null is returned.
            PdfPageSpread page = (PdfPageSpread) pages.get(pageIdx);
            PdfViewPageFragment fragment = null;
            try {
                fragment = new PdfViewPageFragment();
                Bundle args = new Bundle();
                args.putInt("pageFragmentIdx", pageIdx);
                fragment.setArguments(args);
            } catch (Exception e) {
                fragment = null;
            }
            return fragment;
        }

        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            boolean changed = this.selectedIdx != position;
            this.selectedIdx = position;

            PageFragment oldFragment = currentFragment;
            currentFragment = (PageFragment) object;

            if (object instanceof PdfViewPageFragment) {
                PdfViewPageFragment fragment = (PdfViewPageFragment) object;
                if (fragment.getPage() != null) {
                    // Visible raw, logical and number arrays are taken from the fragment's spread
                    // and are left as they were when the fragment has none yet.
                    visiblePhysicalPagesIdx = fragment.getPage().getRawPageIndices();
                    visibleLogicalPagesIdx = fragment.getPage().getLogicalPageIndices();
                    visibleLogicalPagesNo = fragment.getPage().getLogicalPageNos();
                }

                if (changed) {
                    // Runs page-shown work such as overlay update, downloads and keyboard state
                    // only when the position actually changed.
                    PdfReaderActivity.onPageShown(PdfReaderActivity.this, fragment, position, PdfReaderActivity.this.visiblePhysicalPagesIdx, PdfReaderActivity.this.visibleLogicalPagesIdx, PdfReaderActivity.this.visibleLogicalPagesNo);
                }
            } else {
                PageFragment fragment = (PageFragment) object;
                if (fragment.getPage() != null) {
                    visiblePhysicalPagesIdx = fragment.getPage().getRawPageIndices();
                    visibleLogicalPagesIdx = fragment.getPage().getLogicalPageIndices();
                    visibleLogicalPagesNo = fragment.getPage().getLogicalPageNos();
                }
            }

            if (changed) {
                if (oldFragment != null) {
                    // The old fragment is told about the new one and the new one about the old, in
                    // that order.
                    oldFragment.onOtherPageSelected(currentFragment);
                }

                if (currentFragment != null) {
                    currentFragment.onOtherPageDeselected(oldFragment);
                }

                // Reaching the last spread of a preview with a page limit shows a dialog through
                // DialogShowTask.
                if (position >= getCount() - 1 && hasPreviewMaxPages()) {
                    PdfReaderActivity.this.runOnUiThread(new DialogShowTask(PdfReaderActivity.this));
                }
            }

        }
    }

    /**
     * Handles a newly shown spread: redraws it after 500 ms, informs the subclass hook and
     * overlay, opens the first HTML5 media found on the visible pages, stores the trial reading
     * position, requests missing pages and sets the keyboard for crosswords. Any exception stops
     * the rest silently.
     */
    static void onPageShown(PdfReaderActivity pdfReaderActivity, PdfViewPageFragment fragment, int position, final int[] rawPageIdx, int[] logicalPageIndices, int[] logicalPageNos) {
        try {
            fragment.invalidateDelayed(500);
            pdfReaderActivity.onPageFragmentShown(fragment, position);
            if (pdfReaderActivity.overlay != null) {
                pdfReaderActivity.overlay.showPages(rawPageIdx);
            }

            int mediaPageNo;
            boolean startForegroundService = false;

            // The labelled break stops after launching one HTML5 media item, even when more pages
            // or items follow.
            outer:
            for (mediaPageNo = 0; mediaPageNo < rawPageIdx.length; ++mediaPageNo) {
                List mediaIdx = fragment.getPageLinks(rawPageIdx[mediaPageNo]);
                if (mediaIdx != null) {
                    for (int j = 0; j < mediaIdx.size(); ++j) {
                        PageMedia.Media mediaList = (PageMedia.Media) mediaIdx.get(j);
                        if (mediaList instanceof PageMedia.Html5Media) {
                            PdfHTML5Activity.launchArticle(pdfReaderActivity, (PageMedia.Html5Media) mediaList);
                            break outer;
                        }
                    }

                }
            }

            // Trial issues with a valid id store the first visible logical index under the issue
            // id.
            if (pdfReaderActivity.getIssueId() >= 0 && AppConfig.isTrial) {
                App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", 4).edit()
                        .putInt(Integer.toString(pdfReaderActivity.getIssueId()), logicalPageIndices[0]).commit();
            }

            // Requests the visible pages plus as many following ones, with already loaded entries
            // set to -1. Visible raw pages [4, 5] give source indices for 4, 5, 6 and 7; the
            // request is sent only if at least one entry is still above -1.
            if (document != null && document instanceof PdfDocument && pdfReaderActivity.visiblePhysicalPagesIdx != null) {
                PdfDocument pdfDocument = (PdfDocument) document;
                int[] requestedPages = new int[pdfReaderActivity.visiblePhysicalPagesIdx.length * 2];
                startForegroundService = false;
                mediaPageNo = -1;

                int document1;
                for (document1 = 0; document1 < pdfReaderActivity.visiblePhysicalPagesIdx.length; ++document1) {
                    requestedPages[document1] = pdfDocument.getSourcePageIndex(pdfReaderActivity.visiblePhysicalPagesIdx[document1]);
                    if (pdfDocument.isPageLoaded(requestedPages[document1])) {
                        requestedPages[document1] = -1;
                    }

                    if (requestedPages[document1] > -1) {
                        startForegroundService = true;
                    }

                    // Tracks the highest visible raw index as the start for the following pages.
                    if (pdfReaderActivity.visiblePhysicalPagesIdx[document1] > mediaPageNo) {
                        mediaPageNo = pdfReaderActivity.visiblePhysicalPagesIdx[document1];
                    }
                }

                if (mediaPageNo > -1) {
                    // die folgenden Seiten ebenfalls anfordern
                    for (document1 = pdfReaderActivity.visiblePhysicalPagesIdx.length; document1 < pdfReaderActivity.visiblePhysicalPagesIdx.length * 2; ++document1) {
                        // Pre-increment asks for the page after the highest visible one, then the
                        // next, and so on.
                        requestedPages[document1] = pdfDocument.getSourcePageIndex(++mediaPageNo);
                        if (pdfDocument.isPageLoaded(requestedPages[document1])) {
                            requestedPages[document1] = -1;
                        }

                        if (requestedPages[document1] > -1) {
                            startForegroundService = true;
                        }
                    }
                }

                if (startForegroundService) {
                    PdfPPDService.requestPages(pdfReaderActivity, pdfReaderActivity.getFileDir(), pdfReaderActivity.getPpdAkamaiUrlTemplate(), pdfReaderActivity.getPpdUrlTemplate(), pdfReaderActivity.isSecureDownload(), requestedPages);
                }
            }

            // Crossword pages request the keyboard and all others hide it.
            if (hasCrossword(fragment.getPage())) {
                pdfReaderActivity.setKeyboardVisible(true);
            } else {
                pdfReaderActivity.setKeyboardVisible(false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Selects the spread containing a logical page index and jumps to it without animation; a
     * two-element array is matched by its second entry. Returns false before the spreads exist or
     * when no spread matches.
     */
    public final boolean selectPageIdx(int[] selectIdx) {
        if (this.pages == null) {
            return false;
        } else {
            int i;
            if (selectIdx.length == 1) {
                for (i = 0; i < this.pages.size(); ++i) {
                    PdfPageSpread page = (PdfPageSpread) this.pages.get(i);
                    int[] logicalPageIds = page.getLogicalPageIndices();
                    if (logicalPageIds.length == 1 && logicalPageIds[0] == selectIdx[0]) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }

                    if (logicalPageIds.length == 2 && (logicalPageIds[0] == selectIdx[0] || logicalPageIds[1] == selectIdx[0])) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }

                }

                // The loop breaks with i at the match, so i equal to the size means no spread
                // matched.
                if (i >= this.pages.size()) {
                    return false;
                }

                this.viewPager.setCurrentItem(i, false);
                return true;
            } else if (selectIdx.length == 2) {
                for (i = 0; i < this.pages.size(); ++i) {
                    PdfPageSpread page = (PdfPageSpread) this.pages.get(i);
                    int[] rawIds = page.getLogicalPageIndices();
                    if (rawIds.length == 1 && rawIds[0] == selectIdx[1]) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }

                    if (rawIds.length == 2 && (rawIds[0] == selectIdx[1] || rawIds[1] == selectIdx[1])) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }
                }

                if (i >= this.pages.size()) {
                    return false;
                }

                this.viewPager.setCurrentItem(i, false);
                return true;
            } else {
                if (selectIdx[0] == -1000) {
                    for (i = 0; i < this.pages.size(); ++i) {
                        PdfPageSpread page = (PdfPageSpread) this.pages.get(i);

                    }
                }

                return false;
            }
        }
    }

    /**
     * Same matching as selectPageIdx but against raw page indices, and it returns nothing; an
     * unknown index leaves the pager unchanged.
     */
    public final void setPageIdx(int[] selectIdx) {
        if (this.pages != null) {
            int i;
            if (selectIdx.length == 1) {
                for (i = 0; i < this.pages.size(); ++i) {
                    PdfPageSpread page = (PdfPageSpread) this.pages.get(i);
                    int[] pageIdx = page.getRawPageIndices();
                    if (pageIdx.length == 1 && pageIdx[0] == selectIdx[0]) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }

                    if (pageIdx.length == 2 && (pageIdx[0] == selectIdx[0] || pageIdx[1] == selectIdx[0])) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }
                }

                if (i >= this.pages.size()) {
                    return;
                }

                this.viewPager.setCurrentItem(i, false);
            } else if (selectIdx.length == 2) {
                for (i = 0; i < this.pages.size(); ++i) {
                    PdfPageSpread page = (PdfPageSpread) this.pages.get(i);
                    int[] pageIdx = page.getRawPageIndices();
                    if (pageIdx.length == 1 && pageIdx[0] == selectIdx[1]) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }

                    if (pageIdx.length == 2 && (pageIdx[0] == selectIdx[1] || pageIdx[1] == selectIdx[1])) {
                        visiblePhysicalPagesIdx = page.getRawPageIndices();
                        visibleLogicalPagesIdx = page.getLogicalPageIndices();
                        visibleLogicalPagesNo = page.getLogicalPageNos();
                        break;
                    }
                }

                if (i >= this.pages.size()) {
                    return;
                }

                this.viewPager.setCurrentItem(i, false);
            } else if (selectIdx[0] == -1000) {
                for (i = 0; i < this.pages.size(); ++i) {
                    PdfPageSpread selectedPage = (PdfPageSpread) this.pages.get(i);

                }

            }
        }
    }

    /**
     * Both cases reset the soft input mode to always-hidden with pan; only false also hides the
     * keyboard from the decor view, ignoring errors.
     */
    public final void setKeyboardVisible(boolean visible) {
        if (this.getWindow() != null) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            if (!visible) {
                try {
                    this.hideKeyboard(this.getWindow().getDecorView());
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Reserves a bookmark placeholder file for each given page index and asks the image cache to
     * write a PNG thumbnail into it, counting files off as they are saved. A null file marks
     * failure and drops both lists, so later callbacks are ignored.
     */
    public class BookmarkThumbnailCollector implements FileCallback {

        ArrayList files = new ArrayList();
        int[] pageIndices;

        public BookmarkThumbnailCollector(int[] pageIndices) {
            this.pageIndices = pageIndices;

            for (int i = 0; i < pageIndices.length; ++i) {
                // Needs a loaded document and bookmark group; indices outside the page array throw
                // from the constructor.
                PdfPage page = PdfReaderActivity.getDocumentPages()[pageIndices[i]];
                int pageIdx = page.getPageIndices()[0];
                CacheEntry entry = bookmarks.addPlaceholder(pageIdx);
                if (entry != null && entry.getFile() != null) {
                    File file = entry.getFile();
                    this.files.add(file);
                    // Portrait pages use the double bookmark width, other pages the single width,
                    // at full PNG quality with this collector as callback.
                    bitmapCache.saveThumbnail(this.pageIndices[i], page.isPortrait() ? bookmarkDoubleWidth : bookmarkWidth, bookmarkHeight, file, CompressFormat.PNG, 100, this);
                }
            }

        }

        @Override
        public synchronized final void onFileSaved(File file) {
            if (file == null) {
                PdfReaderActivity.this.dismissProgress();
                // Progress is dismissed first; the OuterWorkerStopTask then runs on the UI thread.
                PdfReaderActivity.this.runOnUiThread(new OuterWorkerStopTask(this));
                this.files = null;
                this.pageIndices = null;
            } else if (this.files != null) {
                Iterator iterator = this.files.iterator();

                while (iterator.hasNext()) {
                    // Every list entry equal to the saved file is removed, so duplicates count
                    // only once.
                    if (file.equals(iterator.next())) {
                        iterator.remove();
                    }
                }

                // Fires only after the last expected file, and only once, since later callbacks
                // find an empty list and nothing to remove.
                if (this.files.isEmpty()) {
                    this.onAllThumbnailsSaved();
                }
            }

        }

        /**
         * Called on the callback's thread; only the overlay refresh is moved to the UI thread.
         */
        protected void onAllThumbnailsSaved() {
            PdfReaderActivity.this.dismissProgress();

            PdfReaderActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (overlay != null) {
                        overlay.refreshSelection();
                    }

                }
            });
        }
    }

    /**
     * Scales a page bitmap into the bookmark box and adds it to the bookmark group in the
     * background, with progress shown around the work.
     */
    public final class BookmarkAddTask extends AsyncTask {

        Bitmap bitmap;
        int pageIdx;

        public BookmarkAddTask(Bitmap bitmap, PdfPage page) {
            this.bitmap = bitmap;
            this.pageIdx = page.getPageIndices()[0];
        }

        @Override
        protected final void onPreExecute() {
            PdfReaderActivity.this.showProgress(R.string.pdf_bookmark_adding);
        }

        /**
         * Landscape bitmaps get the double bookmark width; an 800 x 600 bitmap with a 200 x 140
         * box has a ratio of 1.33 below 1.43, so it is scaled by height to 186 x 140.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            if (bookmarks != null) {
                try {
                    int maxWidth = bookmarkWidth;
                    int maxHeight = bookmarkHeight;
                    int bitmapW = bitmap.getWidth();
                    int bitmapH = bitmap.getHeight();
                    if (bitmapW > bitmapH) {
                        maxWidth = bookmarkDoubleWidth;
                    }

                    Bitmap scaled;
                    // A bitmap that already fits is stored unscaled.
                    if (bitmapW <= maxWidth && bitmapH <= maxHeight) {
                        scaled = this.bitmap;
                    } else if (bitmapW / (float) bitmapH >= maxWidth / (float) maxHeight) {
                        scaled = Bitmap.createScaledBitmap(this.bitmap, maxWidth, bitmapH * maxWidth / bitmapW, true);
                    } else {
                        scaled = Bitmap.createScaledBitmap(this.bitmap, bitmapW * maxHeight / bitmapH, maxHeight, true);
                    }

                    // True only when the bookmark group returns an entry; any error and a missing
                    // group give false.
                    return bookmarks.addEntry(scaled, pageIdx) != null;
                } catch (Throwable e) {
                }
            }

            return Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            PdfReaderActivity.this.dismissProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(PdfReaderActivity.this);
            builder.setMessage(R.string.pdf_bookmark_added);
            builder.setPositiveButton(R.string.OK, null);
            builder.create().show();
        }

    }

    /**
     * Opens the document off the UI thread, loads its media and bookmarks and builds the search
     * source, then hands the result to setupDocument. The new document is only published to the
     * static field on the UI thread, after checking that the activity still lives.
     */
    public final class DocumentLoadTask extends AsyncTask {

        PdfPageSource loadedDocument = null;

        @Override
        protected final Object doInBackground(Object[] params) {
            File[] files = (File[]) params;

            try {
                loadedDocument = openDocument(files[0]);
                if (loadedDocument != null) {

                    // Media are looked up next to the loaded file, in its parent directory.
                    if (hasMedia()) {
                        MediaRepository.init(loadedDocument.getFile().getParentFile());
                        media = MediaRepository.load(loadedDocument.getFile());
                    }

                    // A bookmark group is loaded only when no group is shared yet and a prefix
                    // exists; otherwise an EmptyGroup is set.
                    if (bookmarks == null && getBookmarksPrefix() != null) {
                        EntryCache.initialize(getBaseContext());
                        bookmarks = EntryCache.getInstance().loadGroup(getBookmarksPrefix());
                    } else {
                        bookmarks = new EmptyGroup();
                    }
                    // The search source is built here, off the UI thread, and stored in the static
                    // field.
                    pageSource = createPageSource(loadedDocument);
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable ex) {
            }
            return false;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final boolean success = (Boolean) result;
            // If the activity died during loading, the new document is closed and not published,
            // and instance is cleared only if no newer activity has replaced it.
            if (PdfReaderActivity.this.isDestroyed()) {
                if (loadedDocument != null) {
                    try {
                        loadedDocument.close(true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (instance == PdfReaderActivity.this) {
                    instance = null;
                }
                loadTask = null;
                return;
            }
            if (success) {
                document = loadedDocument;
            } else {
                // A failed load clears the shared state; setupDocument then finishes the activity.
                bookmarks = null;
                document = null;
                media = null;
            }
            setupDocument(null, success);
            // Cleared after setup, so onDestroy can tell a finished load from a running one.
            loadTask = null;

        }
    }

    /**
     * Holds the PPD progress bar shown over the pages and the one inside the overlay; both
     * includes use the same inner ids.
     */
    public final class PpdBarHolder {

        protected View pdfBar;
        protected View overlayBar;
        protected TextView pdfProgressText;
        protected ProgressBar pdfProgress;
        protected TextView overlayProgressText;
        protected ProgressBar overlayProgress;
        protected boolean overlayVisible = false;

        public PpdBarHolder() {
            this.pdfBar = findViewById(R.id.pdfReaderInclPPDBar);
            if (this.pdfBar != null) {
                this.pdfProgress = this.pdfBar.findViewById(R.id.ppdProgressBar);
                this.pdfProgressText = this.pdfBar.findViewById(R.id.ppdProgressTextView);
            }

            this.overlayBar = findViewById(R.id.pdfReaderOverlayInclPPDBar);
            if (this.overlayBar != null) {
                this.overlayProgress = this.overlayBar.findViewById(R.id.ppdProgressBar);
                this.overlayProgressText = this.overlayBar.findViewById(R.id.ppdProgressTextView);
            }

        }

        /**
         * The field overlayVisible acts as an enable flag: when it is false both bars hide; when
         * it is true the argument chooses the page bar (false) or the overlay bar (true), and the
         * other is hidden.
         */
        public final void setOverlayVisible(boolean overlayVisible) {
            if (!this.overlayVisible) {
                if (this.pdfBar != null) {
                    this.pdfBar.setVisibility(View.GONE);
                }

                if (this.overlayBar != null) {
                    this.overlayBar.setVisibility(View.GONE);
                }

            } else {
                if (!overlayVisible) {
                    if (this.pdfBar != null) {
                        this.pdfBar.setVisibility(View.VISIBLE);
                    }

                    if (this.overlayBar != null) {
                        this.overlayBar.setVisibility(View.GONE);
                    }

                } else {
                    if (this.pdfBar != null) {
                        this.pdfBar.setVisibility(View.GONE);
                    }

                    if (this.overlayBar != null) {
                        this.overlayBar.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }
}
