/*
 * Builds a filter popup with two OptionSelectors: an issue-status row, and an issue-type row shown
 * only when the SHOW_MODE_ISSUES_OPTTION argument is true. Initial selections come from the
 * current filter's dateRangeType and dateRangeUnit, and choices are written into
 * filterHolder.working as codes 1 to 3. A status change notifies the base class only while the
 * type row is hidden; type changes never notify here.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.uilib.OptionSelector;

import de.torremex.diezeit.epaper.android.R;
import enums.ProductTypes;

/**
 * Popup with an issue-status selector and an optional download-type selector, mapped onto
 * filterHolder.working.
 */
public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements OptionSelector.OnOptionSelectedListener {
	
	protected View boughtIssuesOption;
	protected View issueTypeContainer;
	/**
	 * Set from the arguments in onCreateView; onOptionSelected also uses it to decide whether a
	 * status change calls onFilterChanged.
	 */
	protected boolean showModeEnabled = false;
	
	protected OptionSelector typeSelector;
	protected OptionSelector statusSelector;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View popup = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);
		
		boughtIssuesOption = popup.findViewById(R.id.tmgs_filter_opt_bought_issues);
		
		issueTypeContainer = popup.findViewById(R.id.tmgs_filter_opt_issues_type_container);
		
		// Selector index i is the i-th view passed: all, bought, downloaded.
		statusSelector = new OptionSelector(
				ProductTypes.ordinal(filter.dateRangeType),
				popup.findViewById(R.id.tmgs_filter_opt_all_issues),
				boughtIssuesOption,
				popup.findViewById(R.id.tmgs_filter_opt_downloaded_issues));
		statusSelector.setListener(this);
		
		typeSelector = new OptionSelector(
				ProductTypes.ordinal(filter.dateRangeUnit),
				popup.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
				popup.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues),
				popup.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues));
		typeSelector.setListener(this);
		
		if (getArguments() != null) {
			if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false) == true) {
				// Only the view is hidden; the selector still keeps index 1 for the bought option.
				boughtIssuesOption.setVisibility(View.GONE);
			}
			showModeEnabled = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
		}
		
		if (showModeEnabled) {
			issueTypeContainer.setVisibility(View.VISIBLE);
		} else {
			issueTypeContainer.setVisibility(View.GONE);
		}
		
		return popup;
	}
	
	@Override
	public final void onOptionSelected(final OptionSelector selector, final int i) {
		
		if (selector == statusSelector) {
			// Index 0, 1 or 2 is stored as code 1, 2 or 3; any other index leaves the value
			// unchanged.
			switch (i) {
			case 0: {
				filterHolder.working.dateRangeType = 1;
			} break;

			case 1: {
				filterHolder.working.dateRangeType = 2;
			} break;

			case 2: {
				filterHolder.working.dateRangeType = 3;
			} break;
			}

			if (showModeEnabled == false) {
				onFilterChanged();
			}
		} else {
			if (selector == typeSelector) {
				switch (i) {
				case 0: {
					filterHolder.working.dateRangeUnit = 1;
				} break;

				case 1: {
					filterHolder.working.dateRangeUnit = 2;
				} break;

				case 2: {
					filterHolder.working.dateRangeUnit = 3;
				} break;
				}
			}
		}
	}
}
