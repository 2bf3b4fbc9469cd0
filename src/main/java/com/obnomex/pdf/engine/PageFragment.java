package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;

public class PageFragment extends Fragment {

	/**
	 * Pager index, -2 until it has been read from the arguments
	 */
	private int pageIndex = -2;

	/**
	 * the page of this fragment
	 */
	protected PdfPageSpread page;

	/**
	 * constructor needed for fragments
	 */
	public PageFragment() {
		super();
		setRetainInstance(false);
	}

	/**
	 * returns the resource position of this fragments page
	 */
	public final int getPageIndex() {
		// The index is read from the arguments once and cached; if it is missing or reading fails,
		// it stays -2 and the read is retried on the next call.
		if (pageIndex == -2) {
			try {
				pageIndex = getArguments().getInt("pageFragmentIdx", -2);

				if (pageIndex == -2) {
					throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
				}
			} catch (Throwable t) {
			}
		}

		return pageIndex;
	}

	/**
	 * returns a flag indicating whether or not the page referred to by this fragment has changed its position or was
	 * removed from the list of resources provided to the pager: -1 if unchanged, -2 otherwise
	 */
	public final int getPositionState(ArrayList newPages) {
		if (getPage() == null) {
			return -2;
		}

		int idx = -2;
		for (int i = 0; i < newPages.size(); i++) {
			if (newPages.get(i) == getPage()) {
				idx = i;
				break;
			}
		}

		// -2 when the page is no longer in the list or moved to another index; -1 only when it is
		// at the same position.
		if (idx != pageIndex || idx == -2) {
			return -2;
		}

		return -1;
	}

	/**
	 * getter for the page of this fragment
	 */
	public final PdfPageSpread getPage() {
		if (page != null) {
			return page;
		}

		// Any failure while looking up the page yields null; the lookup is retried on the next
		// call because nothing is cached.
		try {
			page = PdfReaderActivity.getInstance().getPageAt(getPageIndex());

			return page;

		} catch (Throwable t) {

		}

		page = null;
		return null;
	}

	@Override
	public final String toString() {
		return "Fragment: " + getPage();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	//
	// Overridable interface for PDF view page fragment
	//

	public boolean isPageZoomed() {
		return false;
	}

	public void onOtherPageSelected(PageFragment otherPage) {
	}

	public void onOtherPageDeselected(PageFragment otherPage) {
	}

	public void invalidateDelayed(int i) {
	}
}
