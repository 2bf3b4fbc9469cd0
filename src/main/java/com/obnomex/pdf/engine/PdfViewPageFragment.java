/*
 * Hosts one reader page as a PdfView inflated from the fragment layout, and connects that view to
 * the reader activity singleton. From the activity it gets the current page, the page media and
 * whether the overlay is shown. When a neighbouring fragment is selected or deselected, the view's
 * fit-page-width flag is set from the two fragments' pager indexes and the view is repainted.
 * Every activity lookup returns false or null when the activity is missing or throws.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.PdfReaderActivity;

import de.torremex.diezeit.epaper.android.R;

import java.util.List;

import document.PageContainer;
import listeners.PageEventListener;
import pdf.media.PageMedia;

public class PdfViewPageFragment extends PageFragment implements PageContainer, PageEventListener {

	/**
	 * Null until onCreateView, so every method that uses it checks for null first.
	 */
	PdfView pdfView;
	/**
	 * May be null when the activity did not exist at construction; getPageLinks retries the
	 * lookup.
	 */
	PageMedia pdfDocument;

	public PdfViewPageFragment() {
		if (PdfReaderActivity.getInstance() != null) {
			pdfDocument = PdfReaderActivity.getInstance().getMediaSet();
		}
	}

	/**
	 * checks if this view represents the current page of the reader activity
	 */
	public final boolean isCurrentPage() {
		try {
			if (PdfReaderActivity.getInstance() == null) {
				return false;
			} else if (PdfReaderActivity.getInstance().getCurrentPage() == getPage()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	@Override
	public final boolean isPageZoomed() {
		// Reports what cancelCutMode returns, and false before the view exists.
		return pdfView != null && pdfView.cancelCutMode();
	}

	@Override
	public final void onOtherPageSelected(PageFragment otherPage) {
		if (pdfView != null) {
			// Fit-width is set when this fragment lies after the other one in the pager. Example:
			// this index 3, other index 2, gives true.
			pdfView.setFitPageWidth(getPageIndex() > otherPage.getPageIndex());
			pdfView.postInvalidate();
		}
	}

	@Override
	public final void onOtherPageDeselected(PageFragment page) {
		if (pdfView != null) {
			pdfView.setFitPageWidth(getPageIndex() > page.getPageIndex());
			pdfView.postInvalidate();
			// A second repaint a second later follows the immediate one, and the overlay views are
			// rebuilt as well.
			pdfView.postInvalidateDelayed(1000);
			pdfView.ensureOverlayViews();
		}
	}

	@Override
	public final void invalidateDelayed(int i) {
		if (pdfView != null) {
			pdfView.postInvalidateDelayed(i);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pdf_page_fragment, container, false);		
		pdfView = (PdfView) view.findViewById(R.id.pdfView);
		pdfView.setPageFragment(this);

		// Fit-width applies when the active page comes before this one or is this one; without
		// both pages the view keeps its default.
		if (getActivePage() != null && getPage() != null) {
			pdfView.setFitPageWidth(getActivePage().isBefore(getPage()) || isCurrentPage());
		}

		return view;
	}
	
	@Override
	public final void onPageRepaintRequested(PageImageLoader.ImageResult threadResult) {
	}	

	/**
	 * gets the current page of the reader activity
	 */
	public final PdfPageSpread getActivePage() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance().getCurrentPage();
			}
		} catch (Exception e) {
		}

		return null;
	}

	public final List<PageMedia.Media> getPageLinks(int pageIndex) {

		// fetch the media set if it was not available at construction
		if (pdfDocument == null && PdfReaderActivity.getInstance() != null) {
			pdfDocument = PdfReaderActivity.getInstance().getMediaSet();
		}
		if (pdfDocument == null) {
			return null;
		}
		// Null when no media set is available; otherwise the media set's list for that page.
		return pdfDocument.getMediaForPage(pageIndex);
	}

	public final void pauseRendering() {
		if (pdfView != null) {
			// Pausing and resuming rendering switch the view between its lasso and rect modes.
			pdfView.startLassoMode();
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public final void resumeRendering() {
		if (pdfView != null) {
			pdfView.startRectMode();
		}
	}

	public final boolean isLandscapeMode() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				// Landscape mode is judged by whether the activity shows its overlay.
				return PdfReaderActivity.getInstance().isOverlayShown();
			}
		} catch (Exception e) {
		}

		return false;
	}
}
