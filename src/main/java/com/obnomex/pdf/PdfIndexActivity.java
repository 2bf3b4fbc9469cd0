/*
 * Shows the document's pages as a grid of thumbnails and reports the chosen page back to the
 * activity that started it. onCreate takes the pages and the title format strings from the current
 * PdfReaderActivity and scrolls to the first visible page index. A tap sets the result to
 * RESULT_FIRST_USER plus the grid position. Back and layoutCloseIndex set RESULT_CANCELED, and all
 * three paths finish with the slide-out animation. Between onStart and onStop a PPD page receiver
 * is registered, and each page-availability callback redraws the grid on the UI thread, while
 * IndexViewHolder also receives thumbnails that the reader's bitmap cache delivers later.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.obnomex.pdf.engine.PageImageLoader.ImageResult;
import com.obnomex.pdf.engine.PdfPage;
import de.torremex.diezeit.epaper.android.R;
import listeners.PageEventListener;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PageListener {

	protected String								singlePageFormat, doublePageFormat;						// formats
																										// for
																										// index
																										// page
																										// title
	protected PdfPage[]								pages;													// page/index
																										// structure
																										// list
	protected GridView								gridView;												// grid
																										// view
																										// showing
																										// thumbnails
	protected PdfPPDService.PPDBroadcastReceiver	ppdReceiver;

	/**
	 * Used only in onCreate, to read the two title format strings.
	 */
	private PdfReaderActivity						reader;

	/**
	 * Read by onPagesAvailable, which skips the refresh while this field is still null.
	 */
	IndexAdapter									adapter;

	public void layoutCloseIndex(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, R.anim.slide_out);
	}

	/**
	 * Load the page structure and display the grid view of thumbnails.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_reader_index_activity);
		this.reader = PdfReaderActivity.getInstance();

		singlePageFormat = reader.getString(R.string.pdf_singlePageFormat);
		doublePageFormat = reader.getString(R.string.pdf_doublePageFormat);
		pages = PdfReaderActivity.getDocumentPages();

		gridView = (GridView) findViewById(R.id.pdfIndexGrid);
		adapter = new IndexAdapter();
		gridView.setAdapter(adapter);
		// visiblePhysicalPagesIdx[0] is used directly as the grid position to scroll to.
		gridView.setSelection(visiblePhysicalPagesIdx[0]);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, R.anim.slide_out);
	}

	/**
	 * Handle click on grid item. Return item to parent activity and finish the index
	 * activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// RESULT_FIRST_USER is 1 and RESULT_CANCELED is 0, so a tap on position 2 returns 3 and no
		// position can be mistaken for a cancel; subtracting RESULT_FIRST_USER gives back the
		// position.
		setResult(RESULT_FIRST_USER + position);
		finish();
		overridePendingTransition(0, R.anim.slide_out);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(PdfReaderActivity.getDocument() != null)
		{
			// The receiver is registered only while a document is loaded; onStop unregisters it
			// and clears the field, so a stop with no registration does nothing.
			ppdReceiver = PdfPPDService.registerPageReceiver(this, getFileDir(), this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(ppdReceiver != null)
		{
			unregisterReceiver(ppdReceiver);
			ppdReceiver = null;
		}
	}

	@Override
	public void onPagesAvailable(int start, int end, final boolean[] availableLocally)
	{
		// start, end and availableLocally are not read, so the whole grid is rebound; the rebind
		// is posted to the UI thread, where adapter changes must happen.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
	}

	protected final class IndexViewHolder implements PageEventListener {

		ImageView	coverImage;
		TextView	titleText;
		View		coverContainer;
		View		bookmarkMark;
		/**
		 * Set on each bind in getView, so it names the page the recycled cell currently shows.
		 */
		PdfPage		page;

		public IndexViewHolder(View view)
		{
			titleText = (TextView) view.findViewById(R.id.pdfIndexItemTitleText);
			coverImage = (ImageView) view.findViewById(R.id.pdfIndexCoverImageView);
			bookmarkMark = view.findViewById(R.id.pdfIndexBookmarkMark);
			coverContainer = view.findViewById(R.id.pdfIndexCoverContainer);
		}

		@Override
		public void onPageRepaintRequested(ImageResult result)
		{
			// A recycled cell may now show another page, so a result for a different page index is
			// dropped; the bitmap update is posted to the image view so that it is applied on the
			// UI thread.
			if(page.getPageIndex() == result.pageIndex && result.getBitmap() != null)
			{
				coverImage.post(new BitmapImageUpdater(this, result));
			}
		}

	}

	protected final class IndexAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null){
				// Inflated against parent without attaching, so the grid's layout params apply;
				// the holder is stored as the tag and reused whenever the view is recycled.
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.pdf_index_item, parent, false);
				convertView.setTag(new IndexViewHolder(convertView));
			}
			IndexViewHolder holder = (IndexViewHolder) convertView.getTag();
			PdfPage pageGroup = pages[position];
			holder.page = pageGroup;
			// INVISIBLE rather than GONE keeps the mark's space in the layout.
			if(PdfReaderActivity.getInstance().isBookmarked(pageGroup))
				holder.bookmarkMark.setVisibility(View.VISIBLE);
			else
				holder.bookmarkMark.setVisibility(View.INVISIBLE);
			// A double spread highlights if either of its two current indices matches.
			// visiblePhysicalPagesIdx may hold one or two entries.
			if(visiblePhysicalPagesIdx != null && (visiblePhysicalPagesIdx[0] == pageGroup.getPageIndex() || (visiblePhysicalPagesIdx.length > 1 && visiblePhysicalPagesIdx[1] == pageGroup.getPageIndex())))
				holder.coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
			else
				holder.coverContainer.setBackgroundColor(Color.TRANSPARENT);
			// A single page number uses singlePageFormat; otherwise the first two numbers fill
			// doublePageFormat, so a spread of pages 4 and 5 shows both, and any further numbers
			// are ignored.
			holder.titleText.setText(pageGroup.getPageNumbers().length == 1 ? String.format(singlePageFormat, pageGroup.getPageNumbers()[0]) : String.format(doublePageFormat, pageGroup.getPageNumbers()[0], pageGroup.getPageNumbers()[1]));
			// The holder is passed as the listener, and its onPageRepaintRequested handles results
			// delivered later; on a miss the image is cleared so that a recycled cell does not
			// keep another page's thumbnail.
			ImageResult res = PdfReaderActivity.getInstance().bitmapCache.loadImage(position, holder);
			if(res != null && res.getBitmap() != null)
				holder.coverImage.setImageBitmap(res.getBitmap());
			else
				holder.coverImage.setImageBitmap(null);
			return convertView;
		}

		@Override
		public int getCount()
		{
			return pages.length;
		}

		/**
		 * Not used by onItemClick, which relies only on the position.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

	}

}
