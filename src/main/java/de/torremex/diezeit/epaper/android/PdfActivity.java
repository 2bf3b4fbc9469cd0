/*
 * Extends the PDF reader activity with an article reading view, an expandable ressort menu, a
 * page-thumbnail overlay and analytics click logging. setupDocument gathers each page's article
 * media into a list without duplicates. onSetupViews builds the ArticleController and restores the
 * stored font size, and onDocumentReady then groups the articles into ressorts for the menu, so it
 * relies on onSetupViews having run first. Picking an article renders it into a WebView through
 * ArticleRenderer, with the controller supplying the article's fields as its ArticleProvider. The
 * issue name and date come from the launching intent, are kept in static fields and are used to
 * build the tracking URLs logged by the activity and the thumbnail overlay.
 */
package de.torremex.diezeit.epaper.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfThumbsAdapter;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import media.ArticleRenderer;
import media.ArticleRenderer.ArticleProvider;
import pdf.media.PageMedia;
import pdf.media.PageMedia.ArticleHtmlMedia;
import pdf.media.PageMedia.ArticleMedia;
import pdf.media.PageMedia.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine von Apps abgeleitete Standard Reader Activity
 */
public class PdfActivity extends PdfReaderActivity 
{
    /**
     * Static so the static getters used by the overlay adapter can read them. They are set in
     * onSetupViews from intent extras and forwarded by putExtrasToIntent, and they keep their last
     * value across instances in the same process.
     */
    private static String issueName;
    private static String issueDate;
    /**
     * Read from the "extPdfId" extra in onSetupViews; 0 when the extra is absent.
     */
    private static int pdfId;
    /**
     * Set in onPostCreate, so it refers to the most recently created instance.
     */
    protected static PdfActivity activeInstance;
    /**
     * fontSize is an index into this array, so it ranges from 0 to 8; the default index 2 selects
     * "100%". The array is also handed to ArticleRenderer.
     */
    public static final String []zoomLevels = new String[]{"60%", "80%", "100%", "110%", "120%", "130%", "140%", "150%", "160%"};
    /**
     * Null until onSetupViews creates it, which is why onStop checks it.
     */
    ArticleController articleController;
    protected ArrayList<PageMedia.ArticleMedia> articles;
    /**
     * Set each time onPageFragmentShown runs; onPagesAvailable uses it to redraw the visible page.
     */
    protected PdfViewPageFragment pageFragment;
    @Override
    protected final void setupDocument(Bundle savedInstanceState, boolean animateAppear)
    {
        super.setupDocument(savedInstanceState, animateAppear);
        // collect every article of the document once, identified by its article id
        articles = new ArrayList<PageMedia.ArticleMedia>();
		// Walks every page index. Pages whose media list is null carry no media and are skipped.
		int c = PdfReaderActivity.getInstance().getDocumentPages().length;
		for(int pno=0;pno<c;pno++)
		{
			List<PageMedia.Media> m = PdfReaderActivity.getInstance().getMediaForPage(pno);
			if(m == null)
				continue;
			
			for(PageMedia.Media md:m)
			{
				if(md instanceof PageMedia.ArticleMedia)
				{
					PageMedia.ArticleMedia am = (PageMedia.ArticleMedia)md;
					// l records whether an article with the same id is already in the list. The
					// inner loop variable shadows the field but iterates that same list. For
					// example, if pages 0 and 1 both carry article id 7, only the ArticleMedia
					// from page 0 is kept.
					boolean l = false;
					for(PageMedia.ArticleMedia articles:articles)
					{
						if(articles.getArticleId() == am.getArticleId())
							l = true;
					}
					if(!l)
						articles.add(am);
				}
			}
			
		}
    }
    
    @Override
    protected final void onDocumentReady(boolean open)
    {
        // Nothing is built when the document is closed rather than opened.
        if(!open)
            return;
        // Needs articleController to exist, so onSetupViews must already have run.
        articleController.buildArticleData();
    }
    
    @Override
    protected final void onStop()
    {
        // The controller only exists once onSetupViews has run, so the font size is saved only
        // after that.
        if(articleController != null)
        {
            articleController.saveState();
        }
        super.onStop();
    }
    
    /**
     * Starts at -2 so that the first page shown is not logged as "next" or "prev". For page 0, 0 -
     * (-2) = 2 and -2 - 0 = -2, so neither difference equals 1.
     */
    protected int currentPage = -2;
    @SuppressLint("SetJavaScriptEnabled")
    final class ArticleController implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ArticleProvider
    {
        /**
         * Index into zoomLevels. onSetupViews overwrites it from preferences right after
         * construction, and every render call passes the current value.
         */
        int fontSize = 2;
        /**
         * -1 means no group is expanded; otherwise it holds the one group this controller has
         * opened.
         */
        int expandedGroup = -1;
        ArticleRenderer reader;
        WebView webView;
        ExpandableListView ressortList;
        /**
         * This field initializer runs before the constructor body, so it also needs the activity's
         * layout to be inflated already.
         */
        View articleContainer = findViewById(R.id.pdfReaderArticleViewContainer);
        ImageButton burgerButton;
        View backButton;
        View ressortContainer;
        ArticleMedia currentArticle;
        View fontMaxButton;
        View fontMinButton;
        
        ArticleController()
        {
            webView = (WebView)findViewById(R.id.articleWebView);
            // JavaScript is enabled and file URLs may load local files. The two later settings
            // deny scripts on file URLs access to other file or universal origins.
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            // If the renderer cannot be built, reader stays null and showArticle then returns
            // without showing anything.
            try
            {
                reader = new ArticleRenderer(PdfReader.getDefaultTemplateDir(), PdfActivity.this.getFileDir(), zoomLevels, fontSize);
            }catch (Exception e)
            {
            }
            burgerButton = (ImageButton)findViewById(R.id.pdfArticleBurgerMenu);
            burgerButton.setOnClickListener(this);
            ressortContainer = findViewById(R.id.articleRessortContainer);
            ressortContainer.setOnClickListener(this);
            backButton = findViewById(R.id.pdfArticleBackButton);
            backButton.setOnClickListener(this);
            
            fontMaxButton = findViewById(R.id.pdfArticleFontMax);
            fontMaxButton.setOnClickListener(this);
            fontMinButton = findViewById(R.id.pdfArticleFontMin);
            fontMinButton.setOnClickListener(this);
            
            ressortList = (ExpandableListView)findViewById(R.id.articleRessortExpandableListView);
            
            ressortList.setOnGroupClickListener(this);
            ressortList.setOnChildClickListener(this);
        }

        /**
         * Stores fontSize under "pdfAvFontSize" in the "pdfAV" preferences in private mode (0),
         * where onSetupViews reads it back. commit writes synchronously, and any failure is
         * swallowed so that onStop still completes.
         */
        public void saveState()
        {
            try 
            {
                SharedPreferences sp = PdfActivity.this.getSharedPreferences("pdfAV", 0);
                SharedPreferences.Editor e = sp.edit();
                e.putInt("pdfAvFontSize", fontSize);
                e.commit();
            } catch (Throwable t) 
            {
               
            }
        }

        /**
         * Shows an article, then syncs the ressort menu with it. The menu group must match the
         * article's resort exactly, and the child must match its title ignoring case. For example,
         * for resort "Politik" and title "Wahl", group 3 named "Politik" with child 1 titled
         * "wahl" is expanded, child 1 is selected and expandedGroup becomes 3.
         */
        public void showArticle(ArticleMedia article) 
        {
            if(this.reader == null)
                return;
            // Set before rendering because the renderer receives this controller as its provider
            // and reads the current article through it.
            currentArticle = article;
            this.reader.render(this, webView, fontSize);
            articleContainer.setVisibility(View.VISIBLE);
            burgerButton.setImageResource(R.drawable.ic_burger_menu_light_grey);
            // resortAdapter is null until buildArticleData has run; before that only the article
            // itself is shown.
            if(this.resortAdapter != null)
            {
                // Any previously opened group is collapsed first, so at most one group stays open.
                if(expandedGroup > -1)
                {
                    ressortList.collapseGroup(expandedGroup);
                    expandedGroup = -1;
                }
                // Mutable holder for the matching child index; it stays 0 when nothing matches.
                ChildIndex childIndex = new ChildIndex();
                
                for(int i=0; i< resortAdapter.getGroupCount();i++)
                {
                    Resort group = (Resort) resortAdapter.getGroup(i);
                    if(group.name.equals(currentArticle.getResort()))
                    {
                        boolean isCurrentArticle = false;
                        String articleTitle = currentArticle.lookup("title");
                        if(resortAdapter != null)
                        {
                            for(int c=0;c<resortAdapter.getChildrenCount(i);c++)
                            {
                                Resort child = (Resort) resortAdapter.getChild(i, c);
                                // When two children share a title, the break keeps the first
                                // match.
                                if (child.name.equalsIgnoreCase(articleTitle)) 
                                {
                                    isCurrentArticle = true;
                                    childIndex.setIndex(c);
                                    break;  
                                }  
                            }
                        }
                        
                        if(isCurrentArticle)
                        {
                            ressortList.expandGroup(i);
                            resortAdapter.toggleSelection(i, childIndex.getIndex());
                            ressortList.setSelectedChild(i, childIndex.getIndex(), true);
                            expandedGroup = i;
                        }
                    }
                }
            }
            // The menu is hidden after every article change, including font size changes.
            ressortContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public final void onClick(View v)
        {
            // The burger button and a click on the menu container both toggle the menu, and the
            // icon is switched to match the new state.
            if(v == this.burgerButton || v == this.ressortContainer)
            {
                if(ressortContainer.getVisibility() == View.VISIBLE)
                {
                    ressortContainer.setVisibility(View.INVISIBLE);
                    burgerButton.setImageResource(R.drawable.ic_burger_menu_light_grey);
                }
                else
                {
                    ressortContainer.setVisibility(View.VISIBLE);
                    burgerButton.setImageResource(R.drawable.ic_av_menu_close);
                }
            }
            else if(v == backButton)
            {
                // selectPageIdx takes an array. The article's getPage() minus one is passed, so an
                // article on page 5 selects index 4.
                int[] p = new int[1];
                p[0] = currentArticle.getPage() - 1;
                PdfActivity.this.selectPageIdx(p);
                currentArticle = null;
                articleContainer.setVisibility(View.INVISIBLE);
                // Loading a blank page replaces the rendered article in the WebView.
                webView.loadUrl("about:blank");
                if(expandedGroup!=-1)
                    ressortList.collapseGroup(expandedGroup);
            }
            else if(v == fontMaxButton)
            {
                // Font changes are ignored when no article is shown. Growth stops at the last
                // index, 8, so for example 2 becomes 3 ("110%"), and the article is re-rendered at
                // the new size.
                if(currentArticle != null)
                   if(fontSize < zoomLevels.length-1)
                   {
                       fontSize++;
                       showArticle(currentArticle);
                   }
            }
            else if(v == fontMinButton)
            {
                // Shrinking stops at index 0, "60%".
                if(currentArticle != null)
                   if(fontSize > 0)
                   {
                       fontSize--;
                       showArticle(currentArticle);
                   }
            }
        }
        
        /**
         * Created by buildArticleData; showArticle and the click handlers read it.
         */
        ResortAdapter resortAdapter;

        /**
         * Walks the pages in order and groups articles by resort. Consecutive articles go to
         * lastResort; when an article's resort differs, an existing group is looked up ignoring
         * case, or a new one is appended. For example, articles with resorts A, A, B, A give group
         * A with three entries and group B with one. If the media set is null, an empty adapter is
         * installed.
         */
        private void buildArticleData()
        {
            PdfActivity pdfActivity = PdfActivity.this;
            ArrayList<Resort> groups = new ArrayList<PdfActivity.ArticleController.Resort>();
            int pageCount = pdfActivity.getDocument().getPageCount();
            PageMedia content = pdfActivity.getMediaSet();
            if(content != null)
            {
                Resort lastResort = null;
                for(int i=0;i<pageCount;i++)
                {
                    List<Media> pageMedia = content.getMediaForPage(i);
                    if(pageMedia == null)
                        continue;
                    for(int m=0;m<pageMedia.size();m++)
                    {
                        Media media = pageMedia.get(m);
                        if(media instanceof ArticleMedia)
                        {
                            ArticleMedia article = (ArticleMedia) media;
                            // The first article found opens the first group; the addArticle call
                            // below then adds it to that group.
                            if(lastResort == null)
                            {
                                lastResort = new Resort(article.getResort());
                                groups.add(lastResort);
                            }
                            if(!lastResort.addArticle(article))
                            {
                                String targetResort = article.getResort();
                                lastResort = null;
                                for(Resort resort:groups)
                                {
                                    if(targetResort.equalsIgnoreCase(resort.name))
                                    {
                                        lastResort = resort;
                                        break;
                                    }
                                }
                                if(lastResort == null)
                                {
                                    lastResort = new Resort(article.getResort());
                                    groups.add(lastResort);
                                }
                                // The article entry is appended directly, because addArticle
                                // compares resort names with exact case while the lookup above
                                // ignores case.
                                lastResort.articles.add(new Resort(article));
                            }
                        }
                    }
                }
            }
            
            this.resortAdapter = new ResortAdapter(groups);
            ressortList.setAdapter(resortAdapter);
        }
        /**
         * Holds the child index found in showArticle's search.
         */
        private final class ChildIndex
        {
            private int i = 0;
            
            public ChildIndex(){}
            public int getIndex(){return i;}
            public void setIndex(int i){this.i = i;}
            public String toString()
            {
                return ""+i;
            }
        }
        /**
         * Remembers which expansion state the view was inflated for, so getGroupView can tell
         * whether a recycled view still has the right layout.
         */
        private final class GroupViewHolder{
            TextView title;
            boolean expanded = false;
            public GroupViewHolder(View layout, boolean expanded){
                title = (TextView) layout.findViewById(R.id.menuItemTitle);
                this.expanded = expanded;
            }
        }
        /**
         * Backs the ExpandableListView. Groups are Resort objects built with a name, and their
         * children are the Resort article entries in each group's articles list.
         */
        private final class ResortAdapter extends BaseExpandableListAdapter 
        {
            private LayoutInflater inflater;
            private List<Resort> groups;
            public ResortAdapter(ArrayList<Resort> groups) {
                this.groups = groups;
                inflater = LayoutInflater.from(getBaseContext());
            }
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return groups.get(groupPosition).articles.get(childPosition);
            }
            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Combines both positions into one id; for example, group 2, child 3 gives 23.
                return groupPosition*10+childPosition;
            }
            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
            {
                // New views get a ChildViewHolder as their tag, so recycled views reuse the stored
                // lookups.
                if (convertView == null){
                    convertView = inflater.inflate(R.layout.av_resort_menu_item_child, parent, false);
                    convertView.setTag(new ChildViewHolder(convertView));
                }
                final Resort resort = (Resort) groups.get(groupPosition).articles.get(childPosition);
                final ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
                if(resort != null)
                {
                    // Both branches set a background, because a recycled view may still show the
                    // previous child's selected state.
                    if(resort.selected)
                        holder.view.setBackgroundResource(R.drawable.menu_selected_bg);
                    else
                        holder.view.setBackgroundResource(R.color.pdfArticleChildItemBgColor);
                    holder.titleView.setText(resort.name);
                    holder.subtitleView.setText(resort.subtitle);
                }
                
                return convertView;
            }
            @Override
            public int getChildrenCount(int groupPosition) {
                return groups.get(groupPosition).articles.size();
            }
            @Override
            public Object getGroup(int groupPosition) {
                return groups.get(groupPosition);
            }
            @Override
            public int getGroupCount() {
                return groups.size();
            }
            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                // A view is inflated again when there is none or when its holder's expansion state
                // differs, since the expanded and normal states use different layouts. For
                // example, a recycled collapsed view requested as expanded is replaced with the
                // expand-state layout.
                if(convertView == null || ((GroupViewHolder)convertView.getTag()).expanded != isExpanded)
                {
                    convertView = isExpanded? inflater.inflate(R.layout.av_resort_item_parent_expand_state, parent, false): inflater.inflate(R.layout.av_resort_item_parent_normal_state, parent, false);
                    convertView.setTag(new GroupViewHolder(convertView, isExpanded));
                }
                ((GroupViewHolder) convertView.getTag()).title.setText(groups.get(groupPosition).name);
                return convertView;
            }
            @Override
            public boolean hasStableIds() {
                return true;
            }
            @Override
            public boolean isChildSelectable(int arg0, int arg1) {
                return true;
            }
            /**
             * Clears the selected flag on every child, then sets it on one and refreshes the list,
             * so at most one child is highlighted. The guard returns early if groups or the target
             * entry is null.
             */
            public void toggleSelection(int groupPosition, int childPosition){
                if(groups == null || groups.get(groupPosition) == null || groups.get(groupPosition).articles==null || groups.get(groupPosition).articles.get(childPosition)==null)
                    return;
                if(groups != null)
                {
                    for(Resort group:groups)
                        for(Resort child:group.articles)
                            child.selected = false;
                }
                groups.get(groupPosition).articles.get(childPosition).selected = true;
                notifyDataSetChanged();
            }
        }
        
        private final class ChildViewHolder
        {
            View view;
            TextView titleView;
            TextView subtitleView;
            
            public ChildViewHolder(View layout){
                view = layout;
                titleView = (TextView) layout.findViewById(R.id.menuChildItemTitle);
                subtitleView = (TextView) layout.findViewById(R.id.menuChildItemSubTitle);
            }
        }
        /**
         * Serves two roles. A group entry, built from a name, has an articles list. An article
         * entry, built from an ArticleMedia, takes its name and subtitle from the article's
         * "title" and "subtitle" fields, and its articles list is never created.
         */
        private final class Resort
        {
            String name;
            String subtitle;
            PageMedia.ArticleMedia firstArticle;
            ArrayList<Resort> articles;
            boolean selected = false;
            @Override
            public String toString() {
                return "Resort name: " + name + " ,articles count: "  + articles.size();
            }
            /**
             * create article entry
             */
            public Resort(PageMedia.ArticleMedia article) {
                firstArticle = article;
                name = article.lookup("title");
                subtitle = article.lookup("subtitle");
            }
            
            /**
             * create resort
             */
            public Resort(String name) {
                this.name = name;
                articles = new ArrayList<PdfActivity.ArticleController.Resort>();
            }
            
            /**
             * Matches only when the resort name is exactly equal; false makes buildArticleData
             * search for or create another group.
             */
            public boolean addArticle(PageMedia.ArticleMedia article){
                 if (article.getResort().equals(name)){
                     articles.add(new Resort(article));
                     return true;
                 }
                 return false;
             }
        }
        /**
         * ArticleProvider lookup for the renderer; returns null while no article is shown.
         */
        @Override
        public final String getField(String name)
        {
            if(this.currentArticle == null)
                return null;
            return this.currentArticle.lookup(name);
        }
        @Override
        public final ArticleMedia getArticle()
        {
            return this.currentArticle;
        }
        /**
         * Shows the clicked entry's article and marks that child as selected. Returning true tells
         * the list the click was handled.
         */
        @Override
        public final boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) 
        {
            Resort articles = (Resort) resortAdapter.getChild(groupPosition, childPosition);
            articleController.showArticle(articles.firstArticle);
            if(resortAdapter != null)
                resortAdapter.toggleSelection(groupPosition, childPosition);
            return true;
        }
        /**
         * Handles expansion itself, and returning true stops the list's default toggle. Clicking
         * the open group collapses it and sets expandedGroup to -1. With group 2 open, clicking
         * group 4 collapses 2, stores 4 and expands 4.
         */
        @Override
        public final boolean onGroupClick(ExpandableListView parent, View v,
                int groupPosition, long id)
        {
            Resort resort = (Resort)resortAdapter.getGroup(groupPosition);
            if(expandedGroup != -1)
            {
                int i = expandedGroup;
                if(expandedGroup == groupPosition)
                    groupPosition = -1;
                ressortList.collapseGroup(i);
            }
            this.expandedGroup = groupPosition;
            if(expandedGroup != -1)
            {
                ressortList.setSelectedGroup(expandedGroup);
                // Posting defers the expansion to a later message on the UI thread, after the
                // collapse above and the current click handling.
                ressortList.post(new Runnable() {
                    
                    @Override
                    public void run() 
                    {
                        ressortList.expandGroup(expandedGroup);
                    }
                });
            }
            if(resortAdapter != null)
            {
                resortAdapter.isChildSelectable(groupPosition, expandedGroup);
                resortAdapter.notifyDataSetChanged();
            }
            return true;
        }
    }
    
    /**
     * The overlay is told whether it is in preview mode, which selects the thumbnail layout.
     */
    @Override
    protected final PdfThumbsAdapter createOverlay() {
        return new PageThumbAdapter(this.hasPreviewMaxPages());
    }
    
    /* (non-Javadoc)
     * @see com.obnomex.pdf.PdfReaderActivity#layoutCloseReader(android.view.View)
     */
    @Override
    public void layoutCloseReader(View view) {
        // A failure in tracking is swallowed so the reader still closes.
        try 
        {
            AnalyticsTracker.logClick("#head", "pdf", "head", "1", null, "close");
        } catch (Exception e) 
        {
        }
        super.layoutCloseReader(view);
    }
    /**
     * Thumbnail overlay that toggles between the thumbnail menu and a bottom bar text, adds and
     * removes bookmarks, and logs overlay clicks.
     */
    final class PageThumbAdapter extends PdfThumbsAdapter
    {
        boolean preview;
        public PageThumbAdapter(boolean preview) 
        {
            this.preview = preview;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // The layout depends only on the preview flag fixed at construction, so recycled views
            // always match it.
            int layout = preview ? R.layout.pdf_page_thumb_item_preview : R.layout.pdf_page_thumb_item;
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(layout, parent, false);
                convertView.setTag(new ThumbViewHolder(convertView));
            }
            ((PdfThumbsAdapter.ThumbHolder) convertView.getTag()).bind(this.pdfPages[position], position);
            return convertView;
        }

        TextView bottomBarText;
        @Override
        protected final View setupOverlay()
        {
            // The bottom bar text mirrors the title. Clicks on the bottom bar, the title and the
            // thumbnail background all go to this adapter's onClick. selectedPages starts out as
            // the pages that are currently visible.
            View v = super.setupOverlay();
            bottomBarText = (TextView) v.findViewById(R.id.pdfOverlayBottomBarTextView);
            bottomBarText.setText(this.titleView.getText());
            thumbsBackground = v.findViewById(R.id.pdfOverlayThumbsListBg);
            this.bottomBarText.setOnClickListener(this);
            this.titleView.setOnClickListener(this);
            this.thumbsBackground.setOnClickListener(this);
            selectedPages = PdfActivity.this.getVisiblePhysicalPagesIdx();
            return v;
        }
        
        @Override
        protected final PdfThumbsAdapter.ThumbHolder createHolder(View v) {
           return new ThumbViewHolder(v);
        }
        
        final class ThumbViewHolder extends PdfThumbsAdapter.ThumbHolder implements View.OnClickListener
        {
            public ThumbViewHolder(View v) 
            {
                super(v);
                String base = getString(R.string.talkBackPdfPdfThumbTemplate);
            }
            @Override
            public final void bind(PdfPage page, int position)
            {
                super.bind(page, position);
                
                // Both single and double page images get the page label for accessibility, and
                // their clicks go to onItemClick with the page index.
                this.singlePageImage.setContentDescription(formatPageLabel(page.getPageNumbers()));
                this.singlePageImage.setOnClickListener(this);
                this.doublePageImage.setContentDescription(formatPageLabel(page.getPageNumbers()));
                this.doublePageImage.setOnClickListener(this);
            }
            @Override
            public final void onClick(View arg0)
            {
                PageThumbAdapter.this.onItemClick(null, arg0, this.page.getPageIndex(), 0);
            }
        }
        
        View thumbsBackground;

        
        /**
         * Does nothing while the bookmark store is null; otherwise it shows progress and creates
         * the task, whose constructor queues the dialog runnable on the UI thread.
         */
        @Override
        protected final void addToPinboard(int[] pn) 
        {
            boolean initialized = AppConfig.isInitialized;
            if(PdfReaderActivity.bookmarks == null)
                return;
            PdfActivity.this.showProgress(R.string.pinboardSetTask);
            PinboardTask task = new PdfActivity.PinboardTask(pn);
        }
        

        /**
         * Shows either the thumbnail menu (list, title and background) or the bottom bar text,
         * never both. Opening the menu also moves focus to the title, including in touch mode.
         */
        private void setMenuVisible(boolean visible)
        {
            if(visible)
            {
                this.thumbsList.setVisibility(View.VISIBLE);
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.requestFocus();
                this.titleView.requestFocusFromTouch();
                this.thumbsBackground.setVisibility(View.VISIBLE);
                this.bottomBarText.setVisibility(View.INVISIBLE);
            }
            else
            {
                this.thumbsList.setVisibility(View.INVISIBLE);
                this.titleView.setVisibility(View.INVISIBLE);
                this.thumbsBackground.setVisibility(View.INVISIBLE);
                this.bottomBarText.setVisibility(View.VISIBLE);
            }
        }
        
        
        /**
         * The menu and bookmark branches return without calling super.onClick. The outer layout
         * and the other buttons log their click and then fall through to super.onClick.
         */
        @Override
        public final void onClick(View v) 
        {
            if(v == this.bottomBarText)
            {
                setMenuVisible(true);
                try 
                {
                    AnalyticsTracker.logClick("#content", "pdf", "content", null, null, "menu_open");
                } catch (Exception e) 
                {
                }
                
                return;
            }
            else if(v == this.titleView || v == this.thumbsBackground)
            {
                setMenuVisible(false);
                try 
                {
                    AnalyticsTracker.logClick("#content", "pdf", "content", null, null, "menu_close");
                } catch (Exception e) 
                {
                }
                return;
            }
            else if(v == bookmarkButton)
            {
                // The selected pages are added when allPagesAvailable reports false for them and
                // removed otherwise, and the matching on or off click is logged.
                if(!allPagesAvailable(selectedPages))
                {
                    addToPinboard(selectedPages);
                    try 
                    {
                        AnalyticsTracker.logClick("#head", "pdf", "head", "4", null, "lesezeichen_on");
                    } catch (Exception e) 
                    {
                    }
                }
                else
                {
                    removePinboardPages(selectedPages);
                    try 
                    {
                        AnalyticsTracker.logClick("#head", "pdf", "head", "4", null, "lesezeichen_off");
                    } catch (Exception e) 
                    {
                    }
                }
                return;
            }
            else if(v == this.overlayOuterLayout)
            {
                // A click on the outer layout is logged as closing the menu only while the
                // thumbnail list is visible.
                if(this.thumbsList.getVisibility() == View.VISIBLE)
                {
                    String name = PdfActivity.getIssueName();
                    String date = PdfActivity.getIssueDate();
                    AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(name, PdfActivity.this.getLogicalPagesNo()[0], date), "pdf", "menu", null, null, "menu_close");
                }
            }
            else
            {
                try 
                {
                    if(v == this.cutOptionButton)
                    {
                        AnalyticsTracker.logClick("#head", "pdf", "head", "2", null, "cut_open");
                    }
                    else if(v == this.rectCutButton)
                    {
                        AnalyticsTracker.logClick("#cut", "pdf", "cut", null, null, "rechteck");
                    }
                    else if(v == this.freeCutButton)
                    {
                        AnalyticsTracker.logClick("#cut", "pdf", "cut", null, null, "freihand");
                    }
                    else if(v == this.shareButton)
                    {
                        AnalyticsTracker.logClick("#head", "pdf", "head", "5", null, "share");
                    }
                } catch (Exception e) 
                {
                }
            }
            super.onClick(v);
        }

        @Override
        public final boolean isOverlayVisible()
        {
            // Always reports the overlay as visible.
            return true;
        }
    
        /**
         * After super handles the selection, the menu is collapsed and the click is logged with
         * the clicked item's first page number. For example, a spread for pages 4 and 5 logs page
         * 4.
         */
        @Override
        public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
        {
            super.onItemClick(arg0, arg1, arg2, arg3);
            setMenuVisible(false);
            String name = PdfActivity.getIssueName();
            String date = PdfActivity.getIssueDate();
            AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(name, this.pdfPages[arg2].getPageNumbers()[0], date), "pdf", "menu", null, null, "link");
        }

        @Override
        public final boolean onActivityResult(int requestCode, int resultCode, Intent data)
        {
            switch(requestCode)
            {
            // Only results above 0 are logged, used directly as the page number. For example, 12
            // logs page 12, while 0 (RESULT_CANCELED) and -1 (RESULT_OK) are skipped. super always
            // receives the result.
            case 8922:
                if(resultCode != 0)
                {
                    if(resultCode >= 0)
                    {
                        String name = PdfActivity.getIssueName();
                        String date = PdfActivity.getIssueDate();
                        AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(name, resultCode, date), "pdf", "menu", null, null, "link");
                    }
                }
                break;
            }
            return super.onActivityResult(requestCode, resultCode, data);
        }

        
    }
    
    /**
     * Collects bookmark thumbnails for the given pages. The constructor queues a
     * BookmarkAddedDialogRunnable on the UI thread, and once all thumbnails are saved the dialog
     * is shown on the UI thread. dialog must hold a dialog by then.
     */
    final class PinboardTask extends BookmarkThumbnailCollector
    {
        final PdfActivity activity = PdfActivity.this;
        AlertDialog dialog;
        public PinboardTask(int[] selectPages) 
        {
            super(selectPages);
            runOnUiThread(new BookmarkAddedDialogRunnable(this));
        }

        @Override
        protected final void onAllThumbnailsSaved() 
        {
            super.onAllThumbnailsSaved();
            Runnable run = new Runnable() 
            {
                
                @Override
                public void run() 
                {
                    dialog.show();
                }
            };
            runOnUiThread(run);
        }
        
    }
    public static int getPdfId(){return pdfId;}
    
    @Override
    public final void onPagesAvailable(int page, int range, boolean[] pns) 
    {
        // A delayed redraw is scheduled only when the newly available pages belong to the page
        // currently shown. Before any page fragment has been shown, pageFragment is null and the
        // exception is swallowed.
        super.onPagesAvailable(page, range, pns);
        if(page == currentPage)
        {
            try
            {
                pageFragment.invalidateDelayed(1000);
            }catch (Exception e) 
            {
            }
        }
    }
    
    @Override
    protected final void onSetupViews()
    {
        // The controller is created here, before onDocumentReady uses it. The stored font size
        // then replaces its default of 2, which stays when no value is stored.
        articleController = new ArticleController();
        try 
        {
            SharedPreferences sp = getSharedPreferences("pdfAV", 0);
            articleController.fontSize = sp.getInt("pdfAvFontSize", articleController.fontSize);
        } catch (Throwable t) 
        {
           
        }
        try
        {
            // Intent extras and the tracker are read here. If any step throws, the static issue
            // fields keep whatever they held before.
            pdfId = getIntent().getIntExtra("extPdfId", 0);
            AnalyticsTracker.initialize(this, FirebaseAnalytics.getInstance(this));
            issueName = getIntent().getStringExtra("extAnalyticsIssueName");
            issueDate = getIntent().getStringExtra("extAnalyticsIssueDate");
        }
        catch(Exception e)
        {
            
        }
        
    }
    @Override
    protected final void onStart()
    {
        super.onStart();
    }
    @Override
    protected final void onResume()
    {
        super.onResume();
    }
    @Override
    protected final void onPageFragmentShown(PdfViewPageFragment page, int pageNumber)
    {
        // A page view is logged for every shown page, then next or prev when the new page is
        // exactly one after or before the previous one. For example, 3 to 4 logs next, 4 to 3 logs
        // prev, and 3 to 7 logs neither. currentPage is updated last so that the comparison uses
        // the previous page.
        this.pageFragment = page;
        try
        {
            
            AnalyticsTracker.logPageCall(AnalyticsTracker.buildReaderPageUrl(this.getLogicalPagesNo()[0], issueName, issueDate), AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());
            if(currentPage < pageNumber && pageNumber - currentPage == 1)
                AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(issueName, PdfActivity.this.getLogicalPagesNo()[0], issueDate), "pdf", "content", null, null, "next");
            else if(currentPage - pageNumber == 1)
                AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(issueName, PdfActivity.this.getLogicalPagesNo()[0], issueDate), "pdf", "content", null, null, "prev");
        } catch (Exception e)
        {
            
        }
        
        
        currentPage = pageNumber;
    }
    
    static String getIssueName()
    {
        return issueName;
    }
    static String getIssueDate()
    {
        return issueDate;
    }
    
    @Override
    public final boolean onItemClicked(ArrayList<Media> mediaItems)
    {
        try
        {
            Media media = mediaItems.get(0);
            // Only article media are logged, based on the first item. An empty list throws inside
            // the try and is swallowed, and super always handles the click.
            if(media instanceof ArticleHtmlMedia || media instanceof ArticleMedia)
            {
                int []page = getLogicalPagesNo();
                String name = issueName;
                String date = issueDate;
                if(mediaItems.get(0) instanceof ArticleMedia)
                    AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(name, page[0], date), "pdf", "content", null, null, "click");
                else
                    AnalyticsTracker.logClick(AnalyticsTracker.buildPageUrl(name, page[0], date), "pdf", "content", null, null, "click");
            }
        }
        catch (Exception e) 
        {
            
        }
        return super.onItemClicked(mediaItems);
    }
    
    @Override
    protected final void onBuyClicked()
    {
        // The result is set before super, so the calling activity receives RESULT_OK with the
        // "buyAfterPreview" action when this activity finishes.
        setResult(RESULT_OK, new Intent("buyAfterPreview"));
        super.onBuyClicked();
    }
    
    @Override
    protected final void putExtrasToIntent(Intent intent)
    {
        // Issue name and date are copied onto intents this reader builds, under the same keys
        // onSetupViews reads.
        super.putExtrasToIntent(intent);
        intent.putExtra("extAnalyticsIssueName", issueName);
        intent.putExtra("extAnalyticsIssueDate", issueDate);
    }
    
    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);       
        // Recorded after super.onPostCreate has finished.
        activeInstance = this;
    }
}
