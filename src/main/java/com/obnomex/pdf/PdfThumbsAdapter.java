/*
 * Drives the reader's overlay: a horizontal strip of page thumbnails plus toolbar buttons for
 * bookmarks, the page index, sharing by email, cut modes and search. The constructor reads the
 * share image sizes and the document pages. setupOverlay then looks up the overlay views in the
 * activity, registers this adapter as listener on the ones it finds, and shrinks margins where
 * buttons are GONE. refreshSelection and showPages store the visible page indices in
 * selectedPages, which row binding, the bookmark clouds and sharing all read. Thumbnails reach
 * ThumbHolder through its repaint callback and are posted to the main thread, while sharing
 * exports pages to files and a ShareTask counts them down before opening the email chooser.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.pdf.search.SearchResultsAdapter;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageImageLoader;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.uilib.HorizontalListView;

import de.torremex.diezeit.epaper.android.R;

import listeners.FileCallback;
import listeners.PageEventListener;

import java.io.File;
import java.util.ArrayList;

public class PdfThumbsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	/**
	 * Taken from the static instance during field initialization, so the reader activity must
	 * exist before this adapter is built; the two format strings below are read from it in the
	 * same pass, before the constructor body runs.
	 */
	private PdfReaderActivity activity= PdfReaderActivity.getInstance();
	protected String singlePageFormat = activity.getString(R.string.pdf_singlePageFormat);
	protected String doublePageFormat = activity.getString(R.string.pdf_doublePageFormat);
	
	
	/**
	 * Page indices currently shown by the reader, one or two entries; null until refreshSelection
	 * or showPages stores them. Entry 0 is the list position scrolled to, since list positions
	 * index pdfPages directly.
	 */
	protected int[] selectedPages;
	protected PdfPage[] pdfPages;
	
	protected TextView titleView;
	protected View overlayOuterLayout;
	protected View overlayView;
	protected HorizontalListView thumbsList;
	protected View bookmarkSetCloud;
	protected View bookmarkUnsetCloud;
	protected ImageView bookmarkButton;
	protected ImageView thumbGridButton;
	protected ImageView shareButton;
	protected ImageView searchButton;
	protected View setBookmarkButton;
	protected View unsetBookmarkButton;
	protected View shareOptionsCloud;
	protected View sharePageByEmailButton;
	protected View cutOptionButton;
	protected View cutOptionsCloud;
	protected View rectCutButton;
	protected View freeCutButton;
	protected View searchCloud;
	protected EditText searchEditText;
	protected ListView searchListView;

	protected InputMethodManager inputMethodManager;

	protected int sharePageWidthPx;
	protected int sharePageDoubleWidthPx;
	protected int sharePageHeightPx;
	
	/**
	 * Overwritten from a resource flag in the constructor; when false, hideOverlay does nothing
	 * and the cut buttons leave the overlay up.
	 */
	protected boolean overlayToggleEnabled = true;
	
	/**
	 * Holds the views of one recycled thumbnail row and receives repaint callbacks for the page it
	 * was last bound to.
	 */
	public class ThumbHolder implements PageEventListener{
		
		protected PdfPage page;
		protected TextView pageLabel;
		protected ImageView singlePageImage;
		protected ImageView doublePageImage;
		protected View bookmarkIcon;
		protected View markLayout;

		public ThumbHolder(View convertView) {
			pageLabel= (TextView) convertView.findViewById(R.id.pdfOThumbPageNoTextView);
			singlePageImage= (ImageView) convertView.findViewById(R.id.pdfOThumbSinglePageImage);
			doublePageImage= (ImageView) convertView.findViewById(R.id.pdfOThumbDoublePageImage);
			bookmarkIcon= convertView.findViewById(R.id.pdfOThumbBookmark);
			markLayout= convertView.findViewById(R.id.pdfOThumbCurrMarkLayout);
		
		}

		@Override
		public final void onPageRepaintRequested(PageImageLoader.ImageResult result) {
			// The index check drops results meant for a page this recycled holder no longer shows.
			// Views are only touched on the main looper; landscape pages go to singlePageImage
			// through ThumbnailRunnable, others through BitmapUpdater.
			if(page.getPageIndex()==result.pageIndex && result.getBitmap()!=null)
				if(page.isLandscape()){
					
					new Handler(Looper.getMainLooper()).post(new ThumbnailRunnable(this, result));
				}else{
					new Handler(Looper.getMainLooper()).
					post(new BitmapUpdater(this, result));
					
				}
		}


		public void bind(PdfPage pdfPage, int position) {
			
			page=pdfPage;
			PdfReaderActivity readerActivity= activity;
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout doesn't shift
			// between bookmarked and plain pages.
			if(isPageAvailable(pdfPage))
				bookmarkIcon.setVisibility(View.VISIBLE);
			else
				bookmarkIcon.setVisibility(View.INVISIBLE);
			
			boolean isCurrent= false;
			// A row counts as current when its page index matches either selected slot, e.g.
			// selectedPages {4,5} marks both index 4 and index 5.
			if(selectedPages!=null){
				isCurrent= selectedPages[0]==pdfPage.getPageIndex() 
						|| (selectedPages.length>1 && selectedPages[1]==pdfPage.getPageIndex());
			}
			
			if(isCurrent){
				markLayout.setBackgroundColor(getActivity().getResources().
						getColor(R.color.pdf_page_thumb_curr_mark));
			}else{
				markLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			
			pageLabel.setText(formatPageLabel(pdfPage.getPageNumbers()));
			PageImageLoader.ImageResult res=null;
			// Landscape pages show singlePageImage and remove doublePageImage with GONE; other
			// pages show doublePageImage and keep singlePageImage's space with INVISIBLE. A null
			// result or bitmap clears the image so a recycled row never shows the previous page's
			// thumbnail.
			if(pdfPage.isLandscape()){
				doublePageImage.setVisibility(View.GONE);
				singlePageImage.setVisibility(View.VISIBLE);
				
				res= readerActivity.bitmapCache.getThumbnail(position, this);
				if(res==null || res.getBitmap()==null)
					singlePageImage.setImageBitmap(null);
				else
					singlePageImage.setImageBitmap(res.getBitmap());

			}else{
				doublePageImage.setVisibility(View.VISIBLE);
				res= readerActivity.bitmapCache.getThumbnail(position, this);
				if(res==null|| res.getBitmap()==null)
					doublePageImage.setImageBitmap(null);
				else
					doublePageImage.setImageBitmap(res.getBitmap());
				singlePageImage.setVisibility(View.INVISIBLE);
				
			}
			
		}
		

	}
	public final PdfReaderActivity getActivity(){
		return activity;
	}
	
	public PdfThumbsAdapter(){
		activity.getString( R.string.pdf_firstPage);
		

		// Pixel sizes for shared page images: landscape pages export at sharePageWidthPx, others
		// at sharePageDoubleWidthPx, both at sharePageHeightPx.
		sharePageWidthPx= (int) activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
		sharePageDoubleWidthPx= (int) activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
		sharePageHeightPx= (int) activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

		pdfPages= PdfReaderActivity.getDocumentPages();
		// overlayView stays null until setupOverlay returns, so if the list asks for getCount
		// while being wired, it gets 0.
		overlayView= setupOverlay();
		overlayToggleEnabled=activity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
	
	}
	
	/**
	 * Each view is optional: a missing id leaves its field null and skips its wiring. When the cut
	 * button exists, the rect and free cut buttons must exist too, and when search is enabled the
	 * search cloud with its edit text and list must be present.
	 */
	protected View setupOverlay() {
		View v= activity.findViewById(R.id.pdfReaderOverlayViewContainer);

		inputMethodManager= (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Starts with the toolbar hidden if the activity reports the overlay as not shown.
		if(!activity.isOverlayShown()){
			View overlayOptions= activity.findViewById(R.id.pdfOverlayToolbarLayout);
			if(overlayOptions!=null)
				overlayOptions.setVisibility(View.INVISIBLE);
		}

		thumbsList= (HorizontalListView) activity.findViewById(R.id.pdfOverlayThumbsListView);
		if(thumbsList!=null){
			thumbsList.setAdapter(PdfThumbsAdapter.this);
			thumbsList.setOnItemClickListener(PdfThumbsAdapter.this);
		}
		bookmarkButton= (ImageView) activity.findViewById(R.id.pdfOverlayBookmarkBtn);
			
		if(bookmarkButton!=null){
			// Without a bookmark store the button is GONE, which also triggers the margin
			// correction further down.
			if(PdfReaderActivity.bookmarks==null)
				bookmarkButton.setVisibility(View.GONE);
			else{
				bookmarkButton.setOnClickListener(PdfThumbsAdapter.this);
			}
		}	
	
		thumbGridButton= (ImageView) activity.findViewById(R.id.pdfOverlayThumbGridBtn);
		if(thumbGridButton!=null){
			// The index grid button only appears when an index activity class is configured.
			if(PdfReader.instance.indexActivityClass==null)
				thumbGridButton.setVisibility(View.GONE);
			else{
				thumbGridButton.setOnClickListener(PdfThumbsAdapter.this);
			}
		}

		shareButton= (ImageView) activity.findViewById(R.id.pdfOverlayShareBtn);
		if(shareButton!=null){
			// When email sharing is off the button becomes INVISIBLE, not GONE, so it keeps its
			// space and the share margin correction below does not run.
			if(activity.isSendPageByEmail()){
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(PdfThumbsAdapter.this);	
			}else
				shareButton.setVisibility(View.INVISIBLE);;
		}


		shareOptionsCloud= activity.findViewById(R.id.pdfShareOptionsCloud);
		sharePageByEmailButton= activity.findViewById(R.id.pdfSharePageByEmailBtn);
		if(sharePageByEmailButton!=null){
			sharePageByEmailButton.setOnClickListener(PdfThumbsAdapter.this);
		}

		cutOptionButton= activity.findViewById(R.id.pdfOverlayCutOptionBtn);
		if(cutOptionButton!=null){
			cutOptionButton.setOnClickListener(PdfThumbsAdapter.this);
			cutOptionsCloud= activity.findViewById(R.id.pdfCutOptionsCloud);

			rectCutButton= activity.findViewById(R.id.pdfRectCutBtn);
			rectCutButton.setOnClickListener(PdfThumbsAdapter.this);
			freeCutButton= activity.findViewById(R.id.pdfFreeCutBtn);
			freeCutButton.setOnClickListener(PdfThumbsAdapter.this);
		}

		overlayOuterLayout= activity.findViewById(R.id.pdfOverlayOuterLayout);
		if(overlayOuterLayout!=null){
			overlayOuterLayout.setOnClickListener(PdfThumbsAdapter.this);
		}

		bookmarkSetCloud= activity.findViewById(R.id.pdfBookmarkSetCloud);
		bookmarkUnsetCloud= activity.findViewById(R.id.pdfBookmarkUnsetCloud);
		
		setBookmarkButton= activity.findViewById(R.id.pdfSetBookmarkBtn);
		if(setBookmarkButton!=null){
			setBookmarkButton.setOnClickListener(PdfThumbsAdapter.this);
		}
		unsetBookmarkButton= activity.findViewById(R.id.pdfUnsetBookmarkBtn);
		if(unsetBookmarkButton!=null){
			unsetBookmarkButton.setOnClickListener(PdfThumbsAdapter.this);
		}

		titleView= (TextView) activity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
		if(titleView!=null && activity.getPdfTitle()!=null){
			titleView.setText(activity.getPdfTitle());
		}

		searchButton= (ImageView) activity.findViewById(R.id.pdfOverlaySearchOptionBtn);
		if(searchButton!=null){
			SearchResultsAdapter pageSource=activity.pageSource;
			if(pageSource==null)
				searchButton.setVisibility(View.GONE);
			else{
				searchButton.setOnClickListener(PdfThumbsAdapter.this);

				searchCloud= activity.findViewById(R.id.pdfSearchCloud);
				searchEditText= (EditText) searchCloud.findViewById(R.id.pdfSearchEditText);

				searchListView= (ListView) searchCloud.findViewById(R.id.pdfSearchListView);
				// Touching the results hides the keyboard; returning false lets the list still
				// handle the touch and scroll.
				searchListView.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						inputMethodManager.hideSoftInputFromWindow(
								searchEditText.getApplicationWindowToken(), 0);
						return false;
					}

				});

				pageSource.attachEditText(searchEditText);
				pageSource.attachListView(searchListView);


				// If the attached edit text already holds text, the search cloud is reopened right
				// away through the normal click path.
				if(searchEditText.getText().length()>0){
					searchButton.performClick();
				}

			}

		}

		//correct margins:
		if(shareButton!=null && shareButton.getVisibility()==View.GONE){
			// With the share button GONE, its width is taken off the right margins of the clouds
			// and title so they close the gap; title and search cloud are only reduced when their
			// margin is at least that wide, keeping them from going negative.
			ViewGroup.MarginLayoutParams params;
			if(cutOptionsCloud!=null){
				params= (ViewGroup.MarginLayoutParams) cutOptionsCloud.getLayoutParams();
				params.rightMargin-=shareButton.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if(bookmarkSetCloud!=null){
				params= (ViewGroup.MarginLayoutParams) bookmarkSetCloud.getLayoutParams();
				params.rightMargin-=shareButton.getWidth();
				bookmarkSetCloud.setLayoutParams(params);
			}
			if(bookmarkUnsetCloud!=null){
				params= (ViewGroup.MarginLayoutParams) bookmarkUnsetCloud.getLayoutParams();
				params.rightMargin-=shareButton.getWidth();
				bookmarkUnsetCloud.setLayoutParams(params);
			}
			if(titleView!=null){
				params= (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
				if(params.rightMargin>=shareButton.getWidth())
					params.rightMargin-=shareButton.getWidth();
				titleView.setLayoutParams(params);
			}
			if(searchCloud!=null){
				params= (ViewGroup.MarginLayoutParams) searchCloud.getLayoutParams();
				if(params.rightMargin>=shareButton.getWidth())
					params.rightMargin-=shareButton.getWidth();
				searchCloud.setLayoutParams(params);
			}
		}

		if(bookmarkButton!=null && bookmarkButton.getVisibility()==View.GONE){
			// Same correction for a GONE bookmark button; the bookmark clouds themselves are left
			// alone here.
			ViewGroup.MarginLayoutParams params;
			if(cutOptionsCloud!=null){
				params= (ViewGroup.MarginLayoutParams) cutOptionsCloud.getLayoutParams();
				params.rightMargin-=bookmarkButton.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if(titleView!=null){
				params= (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
				if(params.rightMargin>=bookmarkButton.getWidth())
					params.rightMargin-=bookmarkButton.getWidth();
				titleView.setLayoutParams(params);
			}
			if(searchCloud!=null){
				params= (ViewGroup.MarginLayoutParams) searchCloud.getLayoutParams();
				if(params.rightMargin>=bookmarkButton.getWidth())
					params.rightMargin-=bookmarkButton.getWidth();
				searchCloud.setLayoutParams(params);
			}
		}
		if(searchButton!=null && searchButton.getVisibility()==View.GONE){
			// For a GONE search button only the cut cloud and title are adjusted.
			ViewGroup.MarginLayoutParams params;
			if(cutOptionsCloud!=null){
				params= (ViewGroup.MarginLayoutParams) cutOptionsCloud.getLayoutParams();
				params.rightMargin-=searchButton.getWidth();
				cutOptionsCloud.setLayoutParams(params);
			}
			if(titleView!=null){
				params= (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
				if(params.rightMargin>=searchButton.getWidth())
					params.rightMargin-=searchButton.getWidth();
				titleView.setLayoutParams(params);
			}
		}



		return v;
	}
	
	/**
	 * With a non-null activity, selectedPages ends up as the activity's own
	 * visiblePhysicalPagesIdx array, compared by reference, not content; the selection is then
	 * redrawn through showPages.
	 */
	public final void refreshSelection(){
		if(selectedPages==null && activity!=null)
			selectedPages= activity.visiblePhysicalPagesIdx;
		else if(selectedPages!=null && activity!=null && selectedPages!=activity.visiblePhysicalPagesIdx){
			selectedPages= activity.visiblePhysicalPagesIdx;
		}
		
		if(selectedPages!=null)
			showPages(selectedPages);
		
	}
	

	protected final boolean isPageAvailable(PdfPage pdfPage) {
		return activity.isBookmarked(pdfPage);
	}

	@Override
	public final int getCount() {
		// Reporting zero while the overlay is hidden keeps the list from building or binding any
		// thumbnail rows.
		if(isOverlayVisible()){
			return pdfPages.length;
		}else
			return 0;
	}

	@Override
	public final Object getItem(int position) {
		// Items carry no object or id; onItemClick works from the position alone.
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are inflated only when no recycled view is offered; the holder rides along as the
		// view's tag.
		if(convertView==null){
			convertView= LayoutInflater.from(activity).
					inflate(R.layout.pdf_page_thumb_item, parent, false);

			convertView.setTag(createHolder(convertView));
		}
		ThumbHolder holder= (ThumbHolder) convertView.getTag();
		holder.bind(pdfPages[position], position);
		return convertView;
	}
	
	/**
	 * Hook so a subclass can return its own ThumbHolder subtype.
	 */
	protected ThumbHolder createHolder(View convertView) {
		return new ThumbHolder(convertView);
	}

	public final void hideOverlay(){
		if(overlayToggleEnabled)
			overlayView.setVisibility(View.INVISIBLE);
	}
	
	public final void closeOverlay(){
		// Clicking the outer layout runs its branch of onClick, which hides every cloud and
		// cancels any search.
		if(overlayOuterLayout!=null
				&& overlayOuterLayout.getVisibility()==View.VISIBLE)
			overlayOuterLayout.performClick();
	}
	
	public boolean isOverlayVisible(){
		return overlayView==null? false:overlayView.getVisibility()==View.VISIBLE;
	}

	public final void showPages(int[] pages) {
		// Returns early while the overlay is hidden, leaving the stored selection untouched until
		// a later call. Any Throwable is swallowed, e.g. an empty array failing at pages[0] on the
		// scroll.
		try{
			if(!isOverlayVisible())
				return;
			selectedPages= pages;

			notifyDataSetChanged();
			if(thumbsList!=null)
				thumbsList.scrollToPosition(selectedPages[0]);

			if(bookmarkButton!=null){

				if(allPagesAvailable(pages))
					bookmarkButton.setImageResource(R.drawable.btn_pdf_bookmark_checked);
				else
					bookmarkButton.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);

			}

		}catch(Throwable t){}
	}

	/**
	 * True only for a non-empty array whose every entry points to a bookmarked page; null, empty
	 * or an out-of-range index gives false. Example: {4,5} with only page 4 bookmarked yields
	 * false, so the button shows unchecked and a tap offers the set cloud.
	 */
	protected final boolean allPagesAvailable(int[] pages) {
		PdfReaderActivity readerActivity= activity;
		try{
			if(pages==null || pages.length<1)
				return false;

			for(int i=0; i<pages.length;i++){
				if(!readerActivity.isBookmarked
						(PdfReaderActivity.getDocumentPages()[pages[i]])
						){
					return false;
				}
			}
			return true;
		}catch(Throwable t){
			return false;
		}
	}

	/**
	 * One handler for all overlay views, chosen by identity; fields left null for views not found
	 * can never equal the clicked view.
	 */
	@Override
	public void onClick(View v) {
		if(v==bookmarkButton){
			// Each cloud is shown together with overlayOuterLayout, which catches the next outside
			// tap and closes everything.
			overlayOuterLayout.setVisibility(View.VISIBLE);
			if(allPagesAvailable(selectedPages))
				bookmarkUnsetCloud.setVisibility(View.VISIBLE);
			else
				bookmarkSetCloud.setVisibility(View.VISIBLE);

		}else if(v==setBookmarkButton){
			overlayOuterLayout.setVisibility(View.GONE);
			bookmarkSetCloud.setVisibility(View.GONE);
			addToPinboard(selectedPages);

		}else if(v==unsetBookmarkButton){
			overlayOuterLayout.setVisibility(View.GONE);
			bookmarkUnsetCloud.setVisibility(View.GONE);
			removePinboardPages(selectedPages);

		}else if(v==thumbGridButton){
			// Request code 8922 is the one onActivityResult checks for.
			Intent intent = new Intent(activity, PdfReader.instance.indexActivityClass);
			activity.startActivityForResult(intent, 8922);
			activity.overridePendingTransition(R.anim.slide_in, 0);

		}else if(v==shareButton){
			overlayOuterLayout.setVisibility(View.VISIBLE);
			shareOptionsCloud.setVisibility(View.VISIBLE);

		}else if(v==sharePageByEmailButton){
			overlayOuterLayout.setVisibility(View.GONE);
			shareOptionsCloud.setVisibility(View.GONE);

			// One file per selected page goes in the app's external cache dir, its name formatted
			// from the page index.
			File dir= App.getInstance().getExternalCacheDir();
			int len= selectedPages.length;
			File[] files= new File[len];
			for(int i=0;i<len;i++){
				files[i]=new File(dir, String.format(activity.getString
						(R.string.pdf_share_document_name), selectedPages[i]));

			}
			// The task gets the visible logical page numbers for the email subject and implements
			// OnCancelListener so cancelling the progress can stop the share.
			ShareTask task= new ShareTask(files, activity.visibleLogicalPagesNo);

			activity.showShareProgress(task);
			PdfPage page;
			for(int i=0;i<len;i++){
				page= PdfReaderActivity.getInstance().document.
					getPage(selectedPages[i]);
								
				// Pages export as JPEG at quality 85, sized by orientation; the task is passed as
				// the FileCallback that counts finished files.
				activity.bitmapCache.exportPage(selectedPages[i],
						page.isLandscape()?sharePageWidthPx:sharePageDoubleWidthPx, sharePageHeightPx, 
						files[i], Bitmap.CompressFormat.JPEG, 85, task);
			}


		}else if(v==cutOptionButton){
			overlayOuterLayout.setVisibility(View.VISIBLE);
			cutOptionsCloud.setVisibility(View.VISIBLE);

		}else if(v==rectCutButton){
			overlayOuterLayout.setVisibility(View.GONE);
			cutOptionsCloud.setVisibility(View.GONE);
			// Rect cut resumes rendering on the current page fragment and free cut pauses it; the
			// overlay is only hidden when that fragment is a PdfViewPageFragment and toggling is
			// enabled.
			PageFragment pageFragment= activity.pageAdapter.currentFragment;
			boolean hide= false;
			if(pageFragment!=null && pageFragment instanceof PdfViewPageFragment){
				((PdfViewPageFragment)pageFragment).resumeRendering();
				hide=true;
			}
			if(!hide || !overlayToggleEnabled)
				return;
			hideOverlay();


		}else if(v==freeCutButton){
			overlayOuterLayout.setVisibility(View.GONE);
			cutOptionsCloud.setVisibility(View.GONE);
			PageFragment pageFragment= activity.pageAdapter.currentFragment;
			boolean hide= false;
			if(pageFragment!=null && pageFragment instanceof PdfViewPageFragment){
				((PdfViewPageFragment)pageFragment).pauseRendering();
				hide=true;
			}
			if(!hide || !overlayToggleEnabled)
				return;
			hideOverlay();


		}else if(v==searchButton){
			if(overlayOuterLayout!=null)
				overlayOuterLayout.setVisibility(View.VISIBLE);
			searchCloud.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();
			// When the query already meets the minimum length and has results, the keyboard stays
			// down so the results remain visible; otherwise it is shown.
			if(searchEditText.getText().length() >= activity.pageSource.getMinPhraseLen()
					&& activity.pageSource.getCount()!=0){
				return;
			}

			inputMethodManager.showSoftInput(searchEditText, 0);

		}else if(v==overlayOuterLayout){
			// Closes every cloud that exists; searchEditText is only set when search was wired, so
			// pageSource is present for the cancel.
			overlayOuterLayout.setVisibility(View.GONE);
			if(bookmarkSetCloud!=null)
				bookmarkSetCloud.setVisibility(View.GONE);

			if(bookmarkUnsetCloud!=null)
				bookmarkUnsetCloud.setVisibility(View.GONE);

			if(shareOptionsCloud!=null)
				shareOptionsCloud.setVisibility(View.GONE);

			if(cutOptionsCloud!=null)
				cutOptionsCloud.setVisibility(View.GONE);

			if(searchCloud!=null)
				searchCloud.setVisibility(View.GONE);

			if(searchEditText!=null){
				inputMethodManager.hideSoftInputFromWindow(
						searchEditText.getApplicationWindowToken(), 0);
				activity.pageSource.cancelSearch();
			}

		}
	}
	

	/**
	 * Nothing happens without a bookmark store; otherwise a progress is shown and the activity's
	 * collector is created for the pages.
	 */
	protected void addToPinboard(int[] pages) {
		PdfReaderActivity readerActivity= activity;
		if(PdfReaderActivity.bookmarks!=null){
			readerActivity.showProgress(R.string.pinboardSetTask);
			readerActivity.new BookmarkThumbnailCollector(pages);
		}
	}
	
	/**
	 * A page entry can cover several physical indices, so each one is removed from the bookmarks
	 * before WorkerStopTask runs on the UI thread.
	 */
	protected final void removePinboardPages(int[] pages) {
		PdfReaderActivity readerActivity= activity;
		if(PdfReaderActivity.bookmarks!=null){
			for(int i=0;i<pages.length;i++){
				PdfPage p=PdfReaderActivity.getDocumentPages()[pages[i]];
				for(int j=0;j<p.getPageIndices().length;j++){
					PdfReaderActivity.bookmarks.removePage(p.getPageIndices()[j]);
				}
			}
			readerActivity.runOnUiThread(new WorkerStopTask(readerActivity));
		}
	}
	
	public final String formatPageLabel(int[] pageNumbers) {
		
		// One number uses the single format, otherwise the first two fill the double format, e.g.
		// {3} versus {4,5}; an empty array throws.
		return pageNumbers.length==1? String.format(singlePageFormat, pageNumbers[0]):
			String.format(doublePageFormat, pageNumbers[0], pageNumbers[1]);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Out-of-range positions are ignored; a valid one selects every physical index of that
		// entry.
		if(position<0 || position>=pdfPages.length)
			return;

		PdfReaderActivity.getInstance().selectPageIdx
		(pdfPages[position].getPageIndices());
	}
	
	/**
	 * Counts down the pending page exports and, once the last file is saved, runs itself on the UI
	 * thread to dismiss the progress and open the email chooser.
	 */
	protected final class ShareTask implements FileCallback, Runnable, DialogInterface.OnCancelListener{
		@Override
		public final void onCancel(DialogInterface dialoginterface) {
			cancelled=true;
		}
		File[] files;
		int pendingCount;
		int[] pageNumbers;
		boolean cancelled=false;

		public ShareTask(File[] files, int[] pages) {
			this.files=files;
			pendingCount= files.length;
			this.pageNumbers=pages;
		}

		@Override
		public final void onFileSaved(File file) {
		
			// Once cancelled, each arriving file is marked for deletion and the count no longer
			// drops, so run is not posted from here.
			if(cancelled){
				file.deleteOnExit();
				return;
			}
			
			pendingCount--;

			// Example: sharing two pages starts pendingCount at 2; the second saved file brings it
			// to 0 and posts run.
			if(pendingCount==0){
				activity.runOnUiThread(ShareTask.this);
			}

		}

		@Override
		public final void run() {
			
			activity.dismissProgress();
			
			try{
				if(!cancelled){
					Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("text/html");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, buildEmailSubject(pageNumbers));
					ArrayList<Uri> uris= new ArrayList<>();
					
					for(int i=0;i<files.length;i++){
						// Below API 24 plain file URIs are used; from 24 on URIs come from
						// FileProvider with the package name plus ".fileprovider" as authority,
						// which has to match the provider declared in the manifest.
						if(Build.VERSION.SDK_INT < 24) {
							uris.add(Uri.fromFile(files[i]));
						}else{
							uris.add(FileProvider.getUriForFile(getActivity().getApplicationContext(),
									getActivity().getPackageName()+".fileprovider",files[i]));
						}
					}
					
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					
					try{
						activity.startActivity(Intent.createChooser(emailIntent, 
								activity.getString(R.string.share_mail_choose_app)));
					}catch(ActivityNotFoundException e){
						// With no app able to send, an alert is shown instead, and only while the
						// activity isn't finishing.
						AlertDialog.Builder b= new AlertDialog.Builder(activity);
						b.setMessage(R.string.NoEmail);
						b.setPositiveButton(R.string.OK, null);
						Dialog d= b.create();
						if(!activity.isFinishing())
							d.show();
					}

				}
				
				// Whether sent or cancelled, the files stay on disk until the process exits.
				for(int i=0;i<files.length;i++){
					files[i].deleteOnExit();
				}
			}catch(Throwable t){
				t.printStackTrace();
			}


		}
		
		protected final String buildEmailSubject(int[] pageNumbers) {
			String subjectFormat= activity.getString(R.string.pdf_share_page_email_subject);
			String appName= activity.getString(R.string.app_name);
			// comma-separated list of the shared page numbers
			String pageList= Integer.toString(pageNumbers[0]);
			for(int i=1;i<pageNumbers.length;i++){
				// Example: pages {12,13} give "12, 13", which the format receives after the app
				// name; an empty array throws at index 0.
				pageList= pageList + ", " + pageNumbers[i];
			}
			String subject= String.format(subjectFormat, appName, pageList);

			return subject;
		}
		
	};
	
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 8922 && resultCode != 0){

			// The result code carries the chosen index plus one, so 0 means no choice and 5
			// selects pdfPages[4]. Any code from 1 up counts as handled even when out of range; a
			// negative code gives a negative index and falls through to false.
			int pageIdx=resultCode-1;
			if (pageIdx >= 0){
				if(pageIdx>=0 && pageIdx<pdfPages.length)
					PdfReaderActivity.getInstance().selectPageIdx(pdfPages[pageIdx].getPageIndices());

				return true;
			}

		}
		return false;	
	}


}
