/*
 * Shows the articles of a PDF page in a ViewPager, with one WebView fragment per article. onCreate
 * reads the media directory, the page's media JSON and the selected index from the intent. It
 * builds articleList with the clicked media first, followed by the page's other article media, or
 * takes a custom set from a subclass. The font size is an index into zoomLevels, kept in
 * preferences and instance state. A size change reloads the visible fragment at once, and other
 * fragments reload when they become primary. HTML articles load a URL per size, while other
 * article media go through a static renderer shared by all fragments.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import pagecontrol.PageSwitcher;

import com.obnomex.p4p.App;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import media.ArticleRenderer;
import pdf.media.MediaRepository;
import pdf.media.PageMedia;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageSwitcher.OnPageRequestListener, ViewPager.OnPageChangeListener {
    public static boolean keepAliveFlag = false;

    protected TextView pageNoTextView;
    protected PageSwitcher pageControl;
    protected ViewPager articlePager;

    protected SparseArray<ArticleFragment> fragments = new SparseArray<>();
    protected PdfArticleViewActivity.ArticlePagerAdapter pagerAdapter;

    /**
     * Index into zoomLevels: 0 small, 1 normal, 2 large.
     */
    protected int fontSizeIndex = 1;
    protected boolean killProcessOnExit;
    /**
     * Copied from killProcessOnExit in onBackPressed. onDestroy then ends the process with
     * System.exit(0).
     */
    protected boolean exitAfterClose;
    protected String[] zoomLevels = new String[]{"100%", "130%", "160%"};

    protected ArrayList<PageMedia.Media> articleList;
    /**
     * Pager position to restore. It is updated on every page selection and saved as artIdx.
     */
    protected int articleIdx = 0;

    protected PageMedia mediaData;
    protected File mediaDir;
    protected JSONArray pageJson;
    protected int startPage;
    protected int rawPageIdx;

    protected ArticleFragment currentFragment;

    public final List<PageMedia.Media> getArticleList() {
        return this.articleList;
    }

    protected final int getStartPage() {
        return this.startPage;
    }

    public final PageMedia getMediaData() {
        return this.mediaData;
    }

    protected ViewGroup pageCtrlContainer;

    /**
     * Static, so one renderer serves every fragment. onCreate resets it to null, so each new
     * activity builds it again with its own template and media directory.
     */
    protected static ArticleRenderer sharedRenderer;

    /**
     * Only the visible fragment reloads now; the others reload through refreshIfFontChanged when
     * they become primary. Exceptions are swallowed, for example when no fragment has become
     * primary yet and currentFragment is still null.
     */
    public void layoutOnIncFontSize(View v) {
        try {
            if (this.incrementFontSize())
                this.currentFragment.loadArticle(this.articlePager.getCurrentItem());
        } catch (Throwable e) {
        }
    }

    public void layoutOnDecFontSize(View v) {
        try {
            if (this.decrementFontSize())
                this.currentFragment.loadArticle(this.articlePager.getCurrentItem());
        } catch (Throwable e) {
        }

    }

    /**
     * Falls back to 1 (normal) when nothing is stored or reading the preferences fails.
     */
    protected int loadSavedFontSize() {
        try {
            SharedPreferences pref = this.getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            return pref.getInt("pdfAvFontSize", 1);
        } catch (Throwable e) {
        }
        return 1;
    }

    protected void saveFontSize(int index) {
        try {
            SharedPreferences pref = this.getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pdfAvFontSize", index);
            editor.commit();
        } catch (Throwable e) {
            //ignore
        }
    }

    public void layoutOnBackBtn(View v) {
        this.onBackPressed();
    }

    /**
     * Returns false here. A launch with custom-set extras therefore goes back at once, unless a
     * subclass fills dest and returns true.
     */
    protected boolean loadCustomSet(List<PageMedia.Media> dest, Intent src) {
        // override in subtypes to load a custom set of articles
        return false;
    }

    /**
     * articleList must already be built, because the page switcher is sized from it and the
     * adapter count reads it. The isFinishing check stops set-up when onCreate has already
     * finished the activity via layoutOnBackBtn.
     */
    protected void initViews(Bundle instanceState) {
        if (this.isFinishing()) return;

        this.setContentView(R.layout.pdf_article_activity);

        App.getInstance().isLargeScreen();

        this.pageCtrlContainer = (ViewGroup) this.findViewById(R.id.pdfArticlePageCtrlContainer);
        this.pageControl = new PageSwitcher(pageCtrlContainer, this, this.articleList.size());
        if (instanceState != null)
            this.pageControl.setCurrentPage(
                    instanceState.getInt("artIdx", 0), false);


        pageNoTextView = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
        String fmt = this.getString(R.string.pdf_singlePageFormat);
        if (pageNoTextView != null) {
            // startPage is set only on the non-custom path, so on a custom set this shows 0.
            pageNoTextView.setText(String.format(fmt, startPage));
        }

        pagerAdapter = new PdfArticleViewActivity.ArticlePagerAdapter(getSupportFragmentManager());
        articlePager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        // The pager does not restore its own position. The position comes from artIdx and is
        // applied in onResume instead.
        this.articlePager.setSaveEnabled(false);
        this.articlePager.setAdapter(pagerAdapter);
        this.articlePager.addOnPageChangeListener(this);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.killProcessOnExit = this.getIntent().getBooleanExtra("killProcessOnExit", false);
        sharedRenderer = null;

        try {

            // Saved instance state takes precedence over the stored preference.
            if (savedInstanceState != null)
                this.fontSizeIndex = savedInstanceState.getInt("mSize", 1);
            else this.fontSizeIndex = this.loadSavedFontSize();


            //check media parameter
            this.articleList = new ArrayList<>();

            this.mediaDir = new File(this.getIntent().getStringExtra("pdfMediaDirPath"));
            this.mediaData = MediaRepository.load(this.mediaDir);

            String pageMediaString = this.getIntent().getStringExtra("pdfMediaJson");
            this.rawPageIdx = this.getIntent().getIntExtra("pdfRawPageIdx", 0);
            boolean readMediaFromDB = this.getIntent().getBooleanExtra("readPageDataFromMedia", false);

            // The JSON extra wins. Only when it is absent and readPageDataFromMedia is set is the
            // page's array read from the media data. Otherwise the list starts from an empty
            // array.
            this.pageJson = pageMediaString == null ? new JSONArray() : new JSONArray(pageMediaString);

            if (pageMediaString == null && readMediaFromDB)
                this.pageJson = this.mediaData.getMediaArrayForPage(rawPageIdx);


            ArrayList<PageMedia.Media> arts = this.mediaData.parseMedia(this.pageJson, this.rawPageIdx);

            if (this.getIntent().hasExtra("CustomSetOfArticles") || this.getIntent().hasExtra("CustomSetOfArticlesFilePath")) {

                if (loadCustomSet(this.articleList, this.getIntent()))
                    this.articleIdx = this.getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                else layoutOnBackBtn(null);
            } else {

                // the clicked media comes first, followed by the other articles of the page
                PageMedia.Media clickedMed = arts.remove(this.getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
                // Removing the clicked media from arts keeps it from being added twice by the loop
                // below. An out-of-range index throws, and the outer catch finishes the activity.
                startPage = clickedMed.getPage();
                this.articleList.add(clickedMed);

                for (int i = 0; i < arts.size(); i++) {
                    PageMedia.Media m = arts.get(i);
                    // Only article media types are taken from the rest of the page. The clicked
                    // media is kept whatever its type.
                    if (m instanceof PageMedia.ArticleHtmlMedia || m instanceof PageMedia.ArticleMedia)
                        this.articleList.add(m);
                }

            }

            // A restored position overrides the selected index from the intent.
            if (savedInstanceState != null) {
                this.articleIdx = savedInstanceState.getInt("artIdx", 0);
            }

            this.initViews(savedInstanceState);

        } catch (Throwable e) {
            // Any failure while reading extras or parsing the media logs the error and closes the
            // activity.
            Log.e("PDF", "Error launching article act", e);
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.saveFontSize(this.fontSizeIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exitAfterClose) System.exit(0);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The pager starts at 0, so it only jumps, without animation, when another position is
        // stored.
        if(articleIdx > 0) articlePager.setCurrentItem(articleIdx, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", fontSizeIndex);
        // Read back in onCreate and initViews to restore the position after recreation.
        outState.putInt("artIdx", this.articlePager.getCurrentItem());
    }

    /**
     * With three zoom levels, index 2 stays at 2 and false is returned, so the caller skips the
     * reload.
     */
    protected boolean incrementFontSize() {
        if (this.fontSizeIndex < (this.zoomLevels.length - 1)) {
            this.fontSizeIndex++;
            return true;
        }
        return false;
    }

    protected boolean decrementFontSize() {
        if (this.fontSizeIndex > 0) {
            this.fontSizeIndex--;
            return true;
        }
        return false;
    }

    public ArticleFragment createArticleFragment() {
        return new ArticleFragment();
    }

    /**
     * The page count tracks articleList. Each page fragment receives only its index and reads its
     * media from the activity.
     */
    public final class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public final int getCount() {
            return articleList.size();
        }

        @Override
        public final Fragment getItem(int idx) {
            Fragment f = createArticleFragment();
            Bundle b = new Bundle();
            b.putInt("fragmentIdxARG", idx);
            f.setArguments(b);

            return f;
        }

        /**
         * Records the visible fragment for the font buttons, and reloads it if it was rendered at
         * another size than the current one.
         */
        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object != null) {
                ArticleFragment frag = (ArticleFragment) object;
                currentFragment = frag;
                frag.refreshIfFontChanged();
            }
        }
    }


    /**
     * Index 0 picks the small URL, 1 the default URL, and any other value the large URL. Non-HTML
     * media give null.
     */
    protected final String getPageUrlForSize(int idx) {
        if (this.articleList.get(idx) instanceof PageMedia.ArticleHtmlMedia) {
            switch (fontSizeIndex) {
                case 0: // small
                    return ((PageMedia.ArticleHtmlMedia) this.articleList.get(idx)).getSmallUrl();
                case 1: //normal
                    return ((PageMedia.ArticleHtmlMedia) this.articleList.get(idx)).getDefaultUrl();
                default: //large
                    return ((PageMedia.ArticleHtmlMedia) this.articleList.get(idx)).getLargeUrl();
            }
        }
        return null;
    }

    @Override
    public final void onPageScrolled(int i, float v, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int lastPos) {
        // Keeps the saved index and the page switcher in step with swipes. onPageRequested handles
        // the opposite direction.
        this.articleIdx = lastPos;
        pageControl.setCurrentPage(lastPos, false);
    }

    @Override
    public final void onPageScrollStateChanged(int selectedPos) {
    }

    @Override
    public void onPageRequested(int position) {
        this.articlePager.setCurrentItem(position);
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {

        /**
         * -1 is never reached by incrementing or decrementing, so the first refreshIfFontChanged
         * always loads the article.
         */
        protected int loadedFontSize = -1;
        protected WebView webView;
        protected int fragmentIdx = 0;

        /**
         * Records the size before loading so refreshIfFontChanged can compare later. It returns
         * silently once the view is destroyed or the fragment is detached.
         */
        protected final void loadArticle(int aidx) {
            try {
                PdfArticleViewActivity act = (PdfArticleViewActivity) this.getActivity();
                if (webView == null || act == null) return;


                PageMedia.Media m = act.articleList.get(aidx);
                this.loadedFontSize = act.fontSizeIndex;

                if (m instanceof PageMedia.ArticleHtmlMedia) {
                    String url = act.getPageUrlForSize(aidx);
                    webView.loadUrl(url);
                } else if (m instanceof PageMedia.ArticleMedia) {
                    // Created on first use with the activity's template, media directory, zoom
                    // levels and current size. If creation fails, the activity is finished.
                    if (sharedRenderer == null) {
                        //----------config the contextual renderer---------//
                        try {
                            sharedRenderer = new ArticleRenderer(
                                    act.getTemplateFile(), act.mediaDir, act.zoomLevels, act.fontSizeIndex);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            act.finish();
                        }
                    }
                    // Renders with the size recorded for this fragment, so a later size change is
                    // noticed on refresh.
                    sharedRenderer.render((PageMedia.ArticleMedia) m, webView, this.loadedFontSize);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        protected final void refreshIfFontChanged() {

            final PdfArticleViewActivity act = (PdfArticleViewActivity) this.getActivity();
            if (act == null) return;

            if (this.loadedFontSize != act.fontSizeIndex) {
                this.loadArticle(this.fragmentIdx);
            }
        }

        @Override
        public final void onCreate(Bundle state) {
            super.onCreate(state);
            if (state != null) {
                this.fragmentIdx = state.getInt("fragmentIdxARG");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // A saved index takes precedence over the arguments set in getItem.
            this.fragmentIdx = savedInstanceState != null ?
                    savedInstanceState.getInt("fragmentIdxARG") :
                    this.getArguments().getInt("fragmentIdxARG");

            //---create html page---//
            this.webView = new WebView(this.getActivity());
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            // Loads the content right away, because loadedFontSize is still -1 for a new view.
            this.refreshIfFontChanged();

            return this.webView;
        }

        @Override
        public final void onDestroyView() {
            // Clearing webView makes later loadArticle calls on this fragment return early.
            super.onDestroyView();
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            // Read back in onCreate and onCreateView when the fragment is recreated.
            outState.putInt("fragmentIdxARG", fragmentIdx);
        }
    }

    /**
     * Finishes with the article exit animation. exitAfterClose is set so that onDestroy ends the
     * process when the launch asked for it.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        this.overridePendingTransition(R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out);
        exitAfterClose = killProcessOnExit;
    }

    public final View inflatePageCtrlItem() {
        // Passing the container supplies layout parameters without attaching the view; the caller
        // adds it.
        return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, pageCtrlContainer, false);
    }

}
