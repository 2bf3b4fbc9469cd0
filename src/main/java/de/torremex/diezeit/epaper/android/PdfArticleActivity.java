/*
 * Shows an edition's articles one per page in a swipeable pager, with a resort menu that groups
 * the articles, a read-mark toggle, a saved font size, sharing and analytics clicks. initViews
 * first picks a mode: if the first list entry is an HTML media item, the superclass handles
 * everything and most overrides here defer to it; otherwise it builds the resort groups from the
 * reader's page media, wires the buttons, sets up the pager and shows the current article. Page
 * changes arrive through onPageSelected, onPageRequested or menu clicks; each one updates
 * currentArticle, syncs the menu and either shows the article as read or schedules a delayed mark
 * through markArticleRead. ReadMarkStore callbacks reload the read ids and post UI refreshes on
 * the main-looper handler. When loadCustomSet has supplied the articles from the intent, the
 * resort menu is hidden and back navigation skips the reader page sync.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.share.ArticleShareHelper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.UrlOverrideClient;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.diezeit.epaper.android.xmlfeatures.Article;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pdf.media.PageMedia;

import app.articles.ReadMarkStore;

public class PdfArticleActivity extends PdfArticleViewActivity implements android.view.View.OnClickListener {
    /**
     * Article now on screen. showArticle and onPageSelected set it, and the delayed read-mark
     * thread reads it under readMarkLock to check that its target is still showing.
     */
    private PageMedia.ArticleMedia currentArticle;
    /**
     * Maps a page index to the ArticleMedia entries on that page, in page order; initViews fills
     * it and creates it only if it is still null.
     */
    private HashMap articlesByPage;
	private static String analyticsIssueName;
	private static String analyticsIssueDate;
    private ImageButton resortsButton;
    private View resortContainer;
    private ExpandableListView resortListView;
    private ResortMenuAdapter resortAdapter;
    private View backButton;
    private View shareButton;
    private View shareProgressView;
    /**
     * Set to false in initViews when the first list entry is an ArticleHtmlMedia; the overrides
     * then fall through to the superclass behaviour.
     */
    private boolean pagedMode = true;
    /**
     * Article objects of a custom set, filled by loadCustomSet; the first one's date becomes the
     * title when customSet is true.
     */
    ArrayList customArticles;
    /**
     * Set by loadCustomSet. It hides the resort menu, skips menu syncing on page changes and keeps
     * back navigation from moving the reader page.
     */
    private boolean customSet = false;
    protected Handler handler;
    protected ImageView readMarkButton;
    /**
     * True between onStart and onStop. The delayed read-mark task checks it after its sleep, so a
     * mark is not written once the activity has stopped.
     */
    protected AtomicBoolean started = new AtomicBoolean(false);
    /**
     * At most one pending delayed mark thread; markArticleRead interrupts it before starting
     * another or marking immediately.
     */
    private Thread readMarkThread;
    /**
     * Guards each ReadMarkStore.setRead call so the delayed task's check of currentArticle and its
     * write happen together.
     */
    private final Object readMarkLock = new Object();
    /**
     * One shared task whose fields are overwritten for each new delayed mark; markArticleRead
     * interrupts the previous thread first.
     */
    private final DelayedReadMark readMarkTask = new DelayedReadMark();
    protected ReadMarkStore readMarkStore;
    /**
     * Ids of read articles, replaced as a whole by readMarksListener each time the store reports
     * its ids; it stays null until the first load finishes.
     */
    protected List<Integer> readArticleIds;
    /**
     * Called when ArticleShareHelper has produced a link. It builds an HTML subject and body for
     * the current article and opens a chooser for ACTION_SEND; any exception while starting it is
     * ignored, and nothing happens if no article is shown.
     */
    private final ArticleShareHelper.ShareLinkCallback shareListener = new ArticleShareHelper.ShareLinkCallback() {
        @Override
        public void onLinkReady(final String link) {
            final PageMedia.ArticleMedia media = getCurrentArticle();
            if(null == media){
                return;
            }
            final String shareSubject = getResources().getString(R.string.shareArticleByMailSubject);
            try{
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/html");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(ArticleShareHelper.buildShareBody(PdfArticleActivity.this, media, link)));
                startActivity(Intent.createChooser(shareIntent, ""));
            }catch (final Exception ex){

            }
        }
    };

    /**
     * Pattern with a two-digit day, a two-digit month and a four-digit year separated by dots,
     * used for the title date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Precondition: getArticleList() is non-empty, because element 0 is read both for the mode
	 * check and as the default current article. keepAliveFlag is set before the finishing check,
	 * so it is set even when setup is skipped.
	 */
	@Override
	protected final void initViews(Bundle savedInstanceState) {
        keepAliveFlag = true;

        if (this.isFinishing()) {
            return;
        }
        Collection List = getArticleList();
        ArrayList<PageMedia.Media> list = (ArrayList<PageMedia.Media>) List;
        if(list.get(0) instanceof PageMedia.ArticleHtmlMedia){
            pagedMode = false;
            super.initViews(savedInstanceState);
            return;
        }
        setContentView(R.layout.pdf_article_activity);
        this.handler = new Handler(Looper.getMainLooper());
        // Six zoom steps indexed by fontSizeIndex; the saved default index 1 selects "80%".
        zoomLevels = new String[] {"60%", "80%", "100%", "120%", "140%", "160%"};

        fontSizeIndex = loadSavedFontSize();

        // set title
        TextView txtTitle = (TextView) findViewById(R.id.pdfArticleNewspaperTitleTextView);
        // A custom set has no edition release date, so its first article's date is shown instead.
        if(customSet){
            txtTitle.setText(dateFormat.format(((Article) this.customArticles.get(0)).getDate()));
        } else {
            txtTitle.setText(dateFormat.format(getReleaseDate()));
        }

        // Page controller container
        ViewGroup pageCtrlContainer = (ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);

        // Their buttons
        resortsButton = (ImageButton) findViewById(R.id.pdfArticleResortsBtn);
        resortsButton.setOnClickListener(this);

        backButton = findViewById(R.id.pdfBackButton);
        backButton.setOnClickListener(this);

        shareButton = findViewById(R.id.pdfShareButton);
        // The share button is optional in the layout, so a null lookup simply leaves sharing
        // unwired.
        if(null != shareButton){
            shareButton.setOnClickListener(this);
        }
        shareProgressView = findViewById(R.id.pdfArticleShareProgressView);

        this.readMarkButton = (ImageView) findViewById(R.id.pdfReadMarkButton);
        this.readMarkButton.setOnClickListener(this.readMarkClickListener);
        // The mark shows unchecked until the asynchronous id load completes and readMarksListener
        // posts a refresh.
        updateReadMark(false);
        this.readMarkStore = new ReadMarkStore();
        ReadMarkStore.loadReadIds(this, this.readMarksListener);

        // This is the article ressort menu
        resortContainer = findViewById(R.id.articleRessortContainer);
        resortContainer.setOnClickListener(this);
        
        resortListView = (ExpandableListView) findViewById(R.id.articleRessortExpandableListView);

        // A current article already chosen earlier is kept; otherwise entry DEFAULT_INDEX is used,
        // cast straight to ArticleMedia.
        if(currentArticle == null) {
            currentArticle = (PageMedia.ArticleMedia) ((ArrayList)getArticleList()).get(DEFAULT_INDEX);
        }
		// Groups every ArticleMedia on every page of the reader's document by resort name. Groups
		// appear in the order each resort is first seen, and pages without media are skipped.
		if(!customSet){
            // This is the article ressort menu
            if (articlesByPage == null) {
                articlesByPage = new HashMap<Integer, ArrayList<PageMedia.ArticleMedia>>();
            }
            // Do an array of ressorts loaded with default articles, then add remanining articles to each resort
            resorts = new ArrayList<Resort>();
            Hashtable<String, Resort> lookup = new Hashtable<String, Resort>();

            // Only opened editions have resorts, nothing to list without resorts
            int count = PdfReaderActivity.getInstance().getDocumentPages().length;
            for (int i=0; i<count; i++) {
                List<PageMedia.Media> medias = PdfReaderActivity.getInstance().getMediaForPage(i);
                if (medias == null) {
                    continue;
                }
                for (PageMedia.Media m : medias) {
                    if (!(m instanceof PageMedia.ArticleMedia)) {
                        continue;
                    }
                    PageMedia.ArticleMedia a = (PageMedia.ArticleMedia)m;

                    List<PageMedia.ArticleMedia> articlesInPage = (List<PageMedia.ArticleMedia>)articlesByPage.get(i);
                    if (articlesInPage == null) {
                        articlesInPage = new ArrayList<PageMedia.ArticleMedia>();
                    }
                    articlesInPage.add(a);
                    articlesByPage.put(i, articlesInPage);

                    String ressortName = a.getResort();
                    // Articles with a null or empty resort are grouped under "SONSTIGES";
                    // showArticleInMenu applies the same fallback so the lookup matches.
                    if (ressortName == null || ressortName.length() == 0) {
                        ressortName = "SONSTIGES";
                    }
                    Resort resort = lookup.get(ressortName);
                    if (resort == null) {
                        // The article that creates a resort becomes that group's first child.
                        resort = new Resort(ressortName, a);
                        lookup.put(ressortName, resort);
                        resorts.add(resort);
                    } else {
                        // Avoid duplicates
                        boolean isDuplicate = false;
                        // Duplicates are detected by article id, and ids of -1 are never compared.
                        // For example, id 42 on pages 3 and 5 is listed once in its resort but
                        // stored under both pages in articlesByPage, while two -1 articles are
                        // both kept.
                        if (a.getArticleId() != -1) {
                            // Do not check duplicates for invalid ids, as this will skip articles with invalid id
                            for (PageMedia.ArticleMedia aInResort : (ArrayList<PageMedia.ArticleMedia>) resort.articles) {
                                if (aInResort.getArticleId() == -1) {
                                    continue;
                                }
                                if (a.getArticleId() == aInResort.getArticleId()) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                        }
                        if (!isDuplicate) {
                            resort.articles.add(a);
                        }
                    }
                }
            }
            
            // Move SONSTIGES (if available) to the end
            Resort sonstigesResort = null;
            // Moves "SONSTIGES" to the end of the group order, so [SONSTIGES, A, B] becomes [A, B,
            // SONSTIGES]; the other groups keep their order.
            Iterator resIt = resorts.iterator();
            while (resIt.hasNext()) {
                Resort res = (Resort)resIt.next();
                if (res.title.equals("SONSTIGES")) {
                    sonstigesResort = res;
                    resIt.remove();
                    break;
                }
            }
            if (sonstigesResort != null) {
                resorts.add(sonstigesResort);
            }
            // The adapter is also the group and child click listener, so its selectedGroup tracks
            // what the user expanded.
            resortAdapter = new ResortMenuAdapter(this, resorts);
            resortListView.setAdapter(resortAdapter);

            resortListView.setOnChildClickListener(resortAdapter);
            resortListView.setOnGroupClickListener(resortAdapter);

            // Show current article in resort menu
            showArticleInMenu(currentArticle);
		}else{
            resortsButton.setVisibility(View.GONE);
            resortContainer.setVisibility(View.GONE);
        }

        // setupPager must run before showArticle, because showArticle moves articlePager to the
        // article's index.
        setupPager();
        showArticle(currentArticle);
	}
	
	private void setupPager() {
		
		// page no text view
		pageNoTextView = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
        String fmtSinglePage = getString(R.string.pdf_singlePageFormat);
        pageNoTextView.setText(String.format(fmtSinglePage, new Object[]{getCurrentPageNumber()}));
		
		// articleList is replaced with a copy of the active PdfActivity's articles. The pager
		// adapter, indexOfArticle and onPageSelected all index into this list.
		this.articleList.clear();
		this.articleList.addAll(new ArrayList(PdfActivity.activeInstance.articles));
		
		this.pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager());
		
		articlePager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
		// With saving disabled the pager restores no state of its own; the position always comes
		// from showArticle.
		articlePager.setSaveEnabled(false);
		articlePager.setAdapter(this.pagerAdapter);
		// Page swipes reach onPageSelected on this activity.
		articlePager.addOnPageChangeListener(this);

	}

    @Override
    public void layoutOnDecFontSize(View arg0) {
        // The click is logged after the superclass has applied the change, with detail "small"
        // here and "big" for the increase.
        super.layoutOnDecFontSize(arg0);

        /**
         * logging data
         */
        AnalyticsTracker.logClick(/*url*/"#head", /*metaEvent*/"reader", /*typeEvent*/"head", /*searchTerm*/null, /*searchCategory*/null, /*detail*/"small");
    }

    @Override
    public void layoutOnIncFontSize(View v) {
        super.layoutOnIncFontSize(v);

        /**
         * logging data
         */
        AnalyticsTracker.logClick(/*url*/"#head", /*metaEvent*/"reader", /*typeEvent*/"head", /*searchTerm*/null, /*searchCategory*/null, /*detail*/"big");
    }

    public static final int DEFAULT_INDEX = 0;
	
	private ArrayList<Resort> resorts;
	
	/**
	 * A menu group: a resort title and its articles in insertion order, starting with the article
	 * that created it.
	 */
	public final class Resort {
		protected String title;
		protected ArrayList articles = new ArrayList();
		
		public Resort(String title, PageMedia.ArticleMedia item){
            this.title = title;
			this.articles.add(item);
		}
	}

    /**
     * This is an Override of {@link PdfArticleViewActivity#decrementFontSize()}
     * that saves the font size when it changed.
     */
    @Override
    protected final boolean decrementFontSize() {
        // fontSizeIndex is read after the superclass call, so the saved value is the index left by
        // that call.
        boolean toRet = super.decrementFontSize();
        if(toRet){
            saveFontSize(fontSizeIndex);
        }
        return toRet;
    }

    /**
     * This is an Override of {@link PdfArticleViewActivity#incrementFontSize()}
     * that saves the font size when it changed.
     */
    @Override
    protected final boolean incrementFontSize() {
        boolean toRet = super.incrementFontSize();
        if(toRet){
            saveFontSize(fontSizeIndex);
        }
        return toRet;
    }

    /**
     * loads the saved fontsize from the settings
     *
     * @return the index of the font size in {@link PdfArticleActivity#zoomLevels}
     * the given default index is 1
     */
    @Override
    protected final int loadSavedFontSize(){
        // Index 1 is returned when no value is stored or reading the preferences throws. The
        // preferences name and key must stay equal to those in saveFontSize.
        int toRet = 1; // default fontsize index
        try{
            final String prefsName = "dieZeitPdfArticleSp";
            final String prefsKey  = "dieZeitPdfArticleFontSize";
            final SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            toRet = prefs.getInt(prefsKey, toRet);
        }catch (final Exception ex){

        }

        return toRet;
    }

    /**
     * saves the font size to the settings
     * the semantics of the index is the one of {@link PdfArticleActivity#fontSizeIndex}
     *
     * @param index the index to store
     */
    @Override
    protected final void saveFontSize(final int index){
        try{
            final String prefsName = "dieZeitPdfArticleSp";
            final String prefsKey  = "dieZeitPdfArticleFontSize";
            final SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(prefsKey, index);
            // commit writes synchronously; a failure is ignored and the index simply isn't
            // remembered.
            editor.commit();
        }catch (final Exception ex){

        }
    }
	
    /**
     * This is an Override of {@link PdfArticleViewActivity#loadCustomSet(List, android.content.Intent)}
     * @return always true
     */
    @Override
    protected final boolean loadCustomSet(List<PageMedia.Media> List, Intent intent) {
    	
    	// The flag is set before any loading, so the menu stays hidden even if reading fails.
    	customSet = true;

        // File source format: an int count followed by that many serialized Article records read
        // in sequence. Each record is kept as an Article and also parsed from its JSON and page
        // index into a media entry appended to the given list.
        if(intent.hasExtra("CustomSetOfArticlesFilePath")){
            customArticles = new ArrayList<Article>();

            FileInputStream fs = null;
            DataInputStream in = null;
            try {
            	
                File file = new File(intent.getStringExtra("CustomSetOfArticlesFilePath"));
                fs = new FileInputStream(file);
                in = new DataInputStream(fs);

                final int count = in.readInt();
                for (int i=0; i<count; i++) {
                    // A record that throws is skipped and the loop continues with the next count.
                    try {
                        Article newArticle = new Article(in);
                        customArticles.add(newArticle);
                        List.add(getMediaData().parseArticle(newArticle.getJson(), newArticle.getPageIndex()));
                    } catch (Throwable ex) {
                        // Skip articles that cannot be read
                    }
                }
            } catch (Throwable ex){
                // A failure opening or reading the file is printed and leaves whatever articles
                // were already read.
                ex.printStackTrace();
            } finally {
                try {
                    fs.close();
                    in.close();
                } catch (Throwable ex) {
                    // Nothing
                }
            }


        }
        else {
            // Get the custom Set of Article we want to display from intent
            // we assume that it is not null which should be correct
            customArticles = intent.getParcelableArrayListExtra("CustomSetOfArticles");

            for (int i = 0; i < customArticles.size(); ++i) {
                Article currentArticle = (Article) customArticles.get(i);
                List.add(getMediaData().parseArticle(currentArticle.getJson(), currentArticle.getPageIndex()));
	        }
        }
        // An empty set leaves at once through onBackPressed, which in custom mode goes straight to
        // the superclass; the method still returns true.
        if (customArticles.size() == 0) {
            onBackPressed();
            return true;
        }
		return true;
	}

    /**
     * Runs on its own thread. It sleeps six seconds, and an interrupt from markArticleRead during
     * the sleep ends it through the catch without marking. Afterwards it marks only if the
     * activity is started and the shown article's id still equals the stored id. For example,
     * opening article 17 and swiping to 18 three seconds later interrupts the first task, so 17 is
     * never marked.
     */
    final class DelayedReadMark implements Runnable {
        int position;
        boolean markRead;
        @Override
        public void run() {
            try {
                Thread.sleep(6000);
                if (!PdfArticleActivity.this.started.get()) {
                    return;
                }
                synchronized (PdfArticleActivity.this.readMarkLock) {
                    // Make sure this is the article we want to mark
                    if (PdfArticleActivity.this.currentArticle != null && PdfArticleActivity.this.currentArticle.getArticleId() == this.position) {
                        ReadMarkStore.setRead(PdfArticleActivity.this, this.position,
                                this.markRead, PdfArticleActivity.this.readMarkChangeListener);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /*
    Stores the loaded read marks and redraws the current article
     */
    private final ReadMarkStore.ReadMarksListener readMarksListener = new PdfArticleActivity$ReadMarksLoadedListener(this) {
        @Override
        public void onIdsLoaded(final ArrayList readMarks) {
            // The list is replaced, not merged, so it always mirrors the latest load.
            PdfArticleActivity.this.readArticleIds = readMarks;

            // Only refresh when an article is shown
            if (null != PdfArticleActivity.this.getCurrentArticle()) {
                // setup an update
                final Handler h = PdfArticleActivity.this.handler;
                // handler is null after onDestroy, so late callbacks post nothing then; otherwise
                // the refresh runs on the main looper.
                if (null != h) {
                    h.post(new PdfArticlePageUpdater(this));
                }

            }

        }
    };

    /*
    Called when the read mark of an article has changed
     */
    private final ReadMarkStore.ReadMarkChangeListener readMarkChangeListener = new PdfArticleActivity$ReadMarkChangedListener(this) {

        @Override
        public void onReadChanged(final int articleId, final boolean markRead) {

            // Reload the read marks
            ReadMarkStore.loadReadIds(PdfArticleActivity.this, PdfArticleActivity.this.readMarksListener);

            // Only refresh when an article is shown
            if ( null != PdfArticleActivity.this.getCurrentArticle()) {
                // setup an update
                final Handler h = PdfArticleActivity.this.handler;
                if ( null != h) {
                    h.post(new PdfArticleVisibilityUpdater(this, articleId, markRead));
                }

            }
        }
    };


    private final View.OnClickListener readMarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (null == PdfArticleActivity.this.getCurrentArticle()){
                return;
            }
            // Flips the current state and writes it immediately, with no delay. For example, a
            // read article becomes unread, and the click is logged as "read_off".
            final boolean currentRead = ReadMarkStore.containsId(PdfArticleActivity.this.readArticleIds
                    , PdfArticleActivity.this.getCurrentArticle().getArticleId());

            PdfArticleActivity.this.markArticleRead(PdfArticleActivity.this.getCurrentArticle().getArticleId(), !currentRead, true);

            /**
             * tracking
             */
            AnalyticsTracker.logClick(/*url*/"#head", /*metaEvent*/"reader", /*typeEvent*/"head", /*searchTerm*/null, /*searchCategory*/null, /*detail*/!currentRead ? "read_on" : "read_off");
        }
    };

	/**
	 * Changes only the button image, not the store. It does nothing before the button is bound,
	 * which is the case in HTML mode.
	 */
	protected final void updateReadMark(final boolean currentRead) {
		  if(null == this.readMarkButton){
		    return;
		  }

		  this.readMarkButton.setImageResource(currentRead?R.drawable.pdf_artcile_read_mark_checked:R.drawable.pdf_artcile_read_mark_unchecked);
		}


	/**
	 * tries to find the article in the articleList
	 * @return -1 if not found the index if found
	 */
	public final int indexOfArticle(final PageMedia.ArticleMedia art) {
		
		try{
			// Counts only ArticleMedia entries, so the result is the position among articles, not
			// among all media. Keys are compared ignoring case, and an exception during the scan
			// returns -1. For example, in [article a, other media, article b], b gives 1.
			int index = 0;
			for(int i = 0; i < articleList.size(); ++i){
				if(articleList.get(i) instanceof PageMedia.ArticleMedia){
					PageMedia.ArticleMedia testArticle = (PageMedia.ArticleMedia)  articleList.get(i);
					if(testArticle.getArticleKey().equalsIgnoreCase(art.getArticleKey())){
						return index;
					}
					++index;
				}
			}
		}catch (final Exception ex){
			
		}
	
		return -1;
	}

	/**
	 * 
	 * @return the current article displayed (media)
	 */
	public final PageMedia.ArticleMedia getCurrentArticle() {
		return currentArticle;
	}

	/**
	 * Static access to an activity's menu adapter.
	 */
	static ResortMenuAdapter getResortAdapter(PdfArticleActivity activity) {
		return activity.resortAdapter;
	}

    /**
     * marks the article by {@link ReadMarkStore#setRead(Context, int, boolean, ReadMarkStore.ReadMarkChangeListener)},
     * immediately or after a delay
     */
    protected final void markArticleRead(final int articleId, final boolean markRead, final boolean immediate) {
      // Without the read-mark button (HTML mode) nothing is marked. Any pending delayed mark is
      // cancelled first, so at most one delayed mark is ever outstanding.
      if(null == this.readMarkButton){
        return;
      }
      // cancel a pending delayed mark
      try{
        final Thread td = this.readMarkThread;
        if(null != td ){
          td.interrupt();
          this.readMarkThread = null;
        }
      }catch (final Exception ex){

      }

      if(immediate){

        synchronized (this.readMarkLock) {

          // The immediate path calls the store on the calling thread, under the same lock as the
          // delayed task.
          ReadMarkStore.setRead(this, articleId, markRead, this.readMarkChangeListener);
        }
      }else{
        try {
          // The task fields are rewritten only after the previous thread was interrupted, and then
          // a fresh thread runs the same task object.
          this.readMarkTask.position = articleId;
          this.readMarkTask.markRead = markRead;
          this.readMarkThread = new Thread(this.readMarkTask);
          this.readMarkThread.start();
        } catch (final Exception ex) {

        }
      }
    }
	
	@Override
	public final void onPageRequested(int position) {
        // In paged mode the position is an index into articleList, whose entries are cast to
        // ArticleMedia.
        if (pagedMode) {
            PageMedia.ArticleMedia newArticle = (PageMedia.ArticleMedia) articleList.get(position);
            this.showArticle(newArticle);
        } else {
            super.onPageRequested(position);
        }
	}

    public final void showArticle(final PageMedia.ArticleMedia newArticle) {
        // When the article is not in articleList (index -1), the pager stays where it is but the
        // article still becomes current. When the item does change, the ViewPager calls
        // onPageSelected, which syncs the menu.
        int index = indexOfArticle(newArticle);
        if (index >= 0) {
            articlePager.setCurrentItem(index);
        }
        currentArticle = newArticle;
        // Choosing an article closes an open menu.
        if (resortContainer.getVisibility() == View.VISIBLE) {
            toggleMenu();
        }

        final boolean currentRead = ReadMarkStore.containsId(this.readArticleIds
                , newArticle.getArticleId());
        // An already-read article just shows the checked mark; an unread one shows unchecked and
        // gets a delayed mark, which is cancelled if the user moves on within the delay.
        if (currentRead) {
            updateReadMark(true);
        } else {
            updateReadMark(false);
            this.markArticleRead(newArticle.getArticleId(), true, false);
        }
    }

	@Override
	public void onClick(View v) {
        // The resort menu background is clickable too, so tapping outside the list closes it the
        // same way the button does.
        if (v == resortsButton || v == resortContainer) {
            toggleMenu();
        } else if (v == backButton) {

            // tracking
            AnalyticsTracker.logClick(/*url*/"#head"
                    , /* metaEvent */"reader"
                    , /* typeEvent */"head"
                    , /* searchTerm */null
                    , /* searchCategory */ null
                    , /* detail */ "close");

            onBackPressed();

        } else if (v == shareButton){
            if(null != this.currentArticle){
                // The share id is the "rmId" field of the article JSON, and optInt gives 0 if it
                // is missing. The progress view is passed so the helper can show work while the
                // link is generated.
                ArticleShareHelper.generateShareLink(PdfActivity.getPdfId(), this.currentArticle.getJson().optInt("rmId"), this.shareProgressView, this.shareListener);
            }

        }
	}
	
	private void toggleMenu() {
		// Closing uses INVISIBLE, not GONE, and visibility is the only record of whether the menu
		// is open; showArticle and onBackPressed test it too.
		if (resortContainer.getVisibility() == View.VISIBLE) {
			resortContainer.setVisibility(View.INVISIBLE);
			resortsButton.setImageResource(R.drawable.ic_burger_menu_light_grey);

            /**
             * logging data
             */
            AnalyticsTracker.logClick(/*url*/ "#menu", /*metaEvent*/ "reader", /*typeEvent*/ "menu", /*searchTerm*/ null, /*searchCategory*/ null, /*detail*/ "close");


		} else {
            // open the menu
            resortContainer.setVisibility(View.VISIBLE);
			resortsButton.setImageResource(R.drawable.ic_av_menu_close);
			// Opening re-syncs the expanded group and scroll position with the current article.
			showArticleInMenu(currentArticle);

            /**
             * logging data
             */
            AnalyticsTracker.logClick(/*url*/ "#menu", /*metaEvent*/ "reader", /*typeEvent*/ "menu", /*searchTerm*/ null, /*searchCategory*/ null, /*detail*/ "open");
		}
	}
	
	/**
	 * Groups are resorts and children are their articles. selectedGroup remembers the one group
	 * this adapter expanded, or -1 for none, and showArticleInMenu updates it too.
	 */
	final class ResortMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
		
		private List<Resort> resorts;
		private int selectedGroup = -1;
		private LayoutInflater inflater;
		private PdfArticleActivity activity;
        private String expandLabel;
        private String collapseLabel;
		
		public ResortMenuAdapter(PdfArticleActivity activity, ArrayList<Resort> resorts){
			this.inflater = LayoutInflater.from(activity.getBaseContext());
			this.resorts = resorts;
			this.activity = activity;
            this.expandLabel = PdfArticleActivity.this.getResources().getString(R.string.talkBackPdfArticleResortExpandBtn);
            this.collapseLabel = PdfArticleActivity.this.getResources().getString(R.string.talkBackPdfArticleResortCollapseBtn);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return resorts.get(groupPosition).articles.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are not meaningful here; hasStableIds returns false accordingly.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// Recycles child rows through a view holder stored in the tag. The background combines
			// selection with read state: selected and read, selected, read, or plain white.
			View view = convertView;

			if (view == null) {				
				view = inflater.inflate(R.layout.av_resort_menu_item_child, parent, false);
				ChildViewHolder holder = new ChildViewHolder(view);
				view.setTag(holder);
			}
			
			PageMedia.ArticleMedia article = (PageMedia.ArticleMedia) resorts.get(groupPosition).articles.get(childPosition);
			ChildViewHolder holder = (ChildViewHolder) view.getTag();
			holder.titleView.setText(article.lookup("title"));
			holder.subtitleView.setText(article.lookup("subtitle"));

			// Compares against the activity's current article, which must be non-null while the
			// menu is shown.
			boolean isSelected = article.getArticleId() == activity.getCurrentArticle().getArticleId();

			final int res;
			if (isSelected) {
				// Selected
                final boolean currentRead = ReadMarkStore.containsId(PdfArticleActivity.this.readArticleIds
                        , article.getArticleId());

				res = currentRead ? R.drawable.menu_selected_readed_bg : R.drawable.menu_selected_bg;
			} else {
                final boolean currentRead = ReadMarkStore.containsId(PdfArticleActivity.this.readArticleIds
                        , article.getArticleId());

				res = currentRead ? R.color.pdfArticleReadColor : R.color.white;
			}

			view.setBackgroundResource(res);

			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return resorts.get(groupPosition).articles.size();
		}


		@Override
		public Object getGroup(int groupPosition) {
			return resorts.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return resorts.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			View view = convertView;
			
			// inflate a new view if there is none or its expanded state differs
			if ((view == null) || (((GroupViewHolder) view.getTag()).expanded != isExpanded)) {
				//create new convertView
				view = inflater.inflate(isExpanded 
						? R.layout.av_resort_item_parent_expand_state 
								: R.layout.av_resort_item_parent_normal_state, parent, false);
				GroupViewHolder holder = new GroupViewHolder(view, isExpanded);
				view.setTag(holder);
			}

			GroupViewHolder holder = (GroupViewHolder) view.getTag();
			holder.titleView.setText(resorts.get(groupPosition).title);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Delegates to openMenuArticle, then refreshes so the selected row's background moves.
			Resort resort = resorts.get(groupPosition);
			PdfArticleActivity.this.openMenuArticle(resort, childPosition);
			notifyDataSetChanged();
			return true;
		}

		@Override
		public boolean onGroupClick(final ExpandableListView parent, View v,
				int groupPosition, long id) {
			
			// Keeps one group open at a time. For example, with group 2 open, clicking 2 collapses
			// it and sets -1, while clicking 4 collapses 2 and expands 4. Returning true skips the
			// list's own expand and collapse.
			if (selectedGroup != -1) {
				parent.collapseGroup(selectedGroup);	
				
				if (selectedGroup == groupPosition) {
					groupPosition = -1;
				}
				
			}
			selectedGroup = groupPosition;
			if (selectedGroup != -1) {
				parent.setSelectedGroup(selectedGroup);
				// Expansion is posted so it runs after the current click and collapse have been
				// handled.
				parent.post(new Runnable() {
					@Override
					public void run() {
						parent.expandGroup(selectedGroup);
					}
				});

				/**
				 * logging data
				 */

				AnalyticsTracker.logClick(/*url*/ "#menu", /*metaEvent*/ "reader", /*typeEvent*/ "menu", /*searchTerm*/ String.valueOf(selectedGroup + 1), /*searchCategory*/ null, /*detail*/ "ressort_open");
			}
			notifyDataSetChanged();

            // Announce the new state for TalkBack
            parent.announceForAccessibility(parent.isGroupExpanded(groupPosition) ? this.expandLabel : this.collapseLabel);
			return true;
		}

        public final int getSelectedGroup() {
            return this.selectedGroup;
        }

        public final void setSelectedGroup(final int group) {
            this.selectedGroup = group;
        }
		
		private final class GroupViewHolder {
			TextView titleView;
			boolean expanded = false;

			public GroupViewHolder(View view, boolean expanded) {
				titleView = (TextView) view.findViewById(R.id.menuItemTitle);
				this.expanded = expanded;
			}
		}
		
		private final class ChildViewHolder {
			TextView titleView;
			TextView subtitleView;

			public ChildViewHolder(View view) {
				titleView = (TextView) view.findViewById(R.id.menuChildItemTitle);
				subtitleView = (TextView) view.findViewById(R.id.menuChildItemSubTitle);
			}
		}

	}

    /**
     * Finds the group whose title equals the article's resort (empty becomes "SONSTIGES"), then
     * the child with the same article id, with index 0 if no id matches. It collapses the
     * previously selected group, expands the found one and later scrolls the flat list.
     */
    public final void showArticleInMenu(PageMedia.ArticleMedia article) {
        Resort r = null;
        int resortIndex = 0;
        for (resortIndex = 0; resortIndex < resorts.size(); ++resortIndex) {
            r = (Resort)resorts.get(resortIndex);
            String resortName = r.title;
            String articleResort = article.getResort();
            if (articleResort == null || articleResort.length() == 0) {
                articleResort = "SONSTIGES";
            }
            if (resortName.equals(articleResort)) {
                break;
            }
        }
        // fall back to the first group if the resort was not found
        if (resortIndex >= resorts.size()) {
            resortIndex = 0;
        }
        int articleIndex = 0;
        for (int i = 0; i < r.articles.size(); i++) {
            if (((PageMedia.ArticleMedia)r.articles.get(i)).getArticleId() == article.getArticleId()) {
                articleIndex = i;
                break;
            }
        }
        if (resortAdapter.getSelectedGroup() != resortIndex) {
            resortListView.collapseGroup(resortAdapter.getSelectedGroup());
        }
        resortAdapter.setSelectedGroup(resortIndex);
        final int group = resortIndex;
        // runOnUiThread lets the expansion happen whichever thread calls this; errors from
        // expandGroup are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    resortListView.expandGroup(group);
                } catch (Throwable t) {
                }
            }
        });
        final int articleIdx = articleIndex;
        // After 500 ms the list scrolls to group plus article index plus 2; for example, group 1
        // and article 3 scroll to position 6.
        resortListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                resortListView.smoothScrollToPosition(group + articleIdx + 2);
            }
        }, 500);
        resortAdapter.notifyDataSetChanged();
    }

    public final void openMenuArticle(Resort resort, int childPosition) {
        if (resort == null) {
            return;
        }
        // The child position is used directly as an index into the resort's article list.
        PageMedia.ArticleMedia article = (PageMedia.ArticleMedia)resort.articles.get(childPosition);
        indexOfArticle(article);

        // The menu pick is logged with a text-reader URL built from the static issue name and date
        // and the article.
        AnalyticsTracker.logClick(/*url*/AnalyticsTracker.buildTextReaderUrl(analyticsIssueName, analyticsIssueDate, article), /*metaEvent*/"reader", /*typeEvent*/"menu", /*searchTerm*/null, /*searchCategory*/null, /*detail*/"link");

        showArticle(article);
    }

    @Override
    public final void onBackPressed() {
        // In paged, non-custom mode, back first closes an open menu. Otherwise it hands the reader
        // the current article's page index before leaving, so the page view returns to that page.
        if (!customSet && pagedMode) {
            if (resortContainer.getVisibility() == View.VISIBLE) {
                toggleMenu();
                return;
            }
            PdfReaderActivity reader = PdfReaderActivity.getInstance();
            int[] selPage = {currentArticle.getPageIndex()};
            reader.setPageIdx(selPage);
        }
        super.onBackPressed();
    }

    @Override
    public final ArticleFragment createArticleFragment() {
        // Every article page uses SpecArticleFragment, which adds the link handling below.
        return new SpecArticleFragment();
    }

    public static class SpecArticleFragment extends ArticleFragment {

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // File URLs are allowed because article pages are loaded from local files.
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(new UrlOverrideClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links starting with "file" or "http", in any case, stay in the WebView.
                    // mailto links open an email app, and a dialog appears when none is installed.
                    // Every other scheme is swallowed by returning true, so it is neither loaded
                    // nor opened.
                    if (url.toLowerCase().startsWith("file") || url.toLowerCase().startsWith("http")){
                        return false;
                    }

                    if (url.startsWith("mailto:")){
                        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setType("message/rfc822");
                        emailIntent.setData(Uri.parse(url));

                        try{
                            SpecArticleFragment.this.startActivity(emailIntent);
                            return true;
                        }catch (final ActivityNotFoundException e){
                            //email client not available
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SpecArticleFragment.this.getContext());
                            builder.setMessage(R.string.noEmailAppFound);
                            builder.setPositiveButton(R.string.OK, null);
                            builder.create().show();
                            return true;
                        }
                    }

                    return true;
                }
            });
            return v;
        }

    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Allows delayed read marks to be written again after the activity becomes visible.
        started.set(true);
    }

    @Override
    protected final void onStop() {
        // Cleared before the superclass stops, so a delayed mark that wakes during or after onStop
        // does nothing.
        started.set(false);

        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        // Clearing the handler stops the read-mark listeners from posting UI updates after
        // destroy.
        this.handler = null;

        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void readIntent() {
        super.readIntent();
        // Static fields, so these values are shared by all instances and outlive the activity.
        // putExtrasToIntent passes them on to the next intent.
        analyticsIssueName = getIntent().getStringExtra("extAnalyticsIssueName");
        analyticsIssueDate = getIntent().getStringExtra("extAnalyticsIssueDate");
    }

    @Override
    protected final void putExtrasToIntent(final Intent intent){
        super.putExtrasToIntent(intent);

        intent.putExtra("extAnalyticsIssueName", analyticsIssueName);
        intent.putExtra("extAnalyticsIssueDate", analyticsIssueDate);
    }

    @Override
    public final void onPageSelected(final int p) {
        // In paged mode p indexes articleList, and the new article becomes current and is shown in
        // the menu unless this is a custom set.
        if (pagedMode) {
            PageMedia.ArticleMedia article = (PageMedia.ArticleMedia) this.articleList.get(p);
            this.currentArticle = article;

            // Show the article in the resort menu
            if (!customSet) {
                this.showArticleInMenu(article);
            }

            if(null != this.pageControl
                    ){

                /**
                 * logging data
                 */
                if(this.pageControl.getCurrentIndex() < p){
                    AnalyticsTracker.logClick(/*url*/AnalyticsTracker.buildTextReaderUrl(analyticsIssueName, analyticsIssueDate, this.currentArticle), /*metaEvent*/"reader", /*typeEvent*/"content", /*searchTerm*/null, /*searchCategory*/null, /*detail*/"next");
                }else{
                    AnalyticsTracker.logClick(/*url*/AnalyticsTracker.buildTextReaderUrl(analyticsIssueName, analyticsIssueDate, this.currentArticle), /*metaEvent*/"reader", /*typeEvent*/"content", /*searchTerm*/null, /*searchCategory*/null, /*detail*/"prev");
                }


                this.pageControl.setCurrentPage(p, false);
            }

            // Setup article read mark
            final boolean currentRead = ReadMarkStore.containsId(this.readArticleIds, this.currentArticle.getArticleId());

            if(currentRead){
                this.updateReadMark(true);
            }else{
                this.updateReadMark(false);
                this.markArticleRead(this.currentArticle.getArticleId(), true, false);
            }
        }
        else {
            super.onPageSelected(p);
        }
    }
}
