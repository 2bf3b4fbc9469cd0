/*
 * Settings screen for active subscriptions. onCreateView inflates the layout and keeps the list
 * and message views. On every resume, onResume reads AccessCheck.getActiveAccess and shows exactly
 * one of the two views, depending on whether that list has entries. In the branch that shows the
 * list, it attaches a new AboListAdapter.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.access.AccessCheck;

import java.util.List;

public class SettingsFragments$SettingActiveAbos extends SettingsFragments$SettingBaseFragment {
	
	public static final String TAG = SettingsFragments$SettingActiveAbos.class.getSimpleName();

	/**
	 * Create a new instance of the fragment
	 */
	public static SettingsFragments$SettingActiveAbos newInstance() {
		return new SettingsFragments$SettingActiveAbos();
	}

	/**
	 * Both views are set in onCreateView and used in onResume, which the fragment lifecycle runs
	 * afterwards.
	 */
	ListView listView;
	TextView messageView;

	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
	@Override
	public final View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached to the container here; the fragment manager attaches the returned view. The
		// base class reads rootView in onViewCreated to find the back button.
		rootView = inflater
				.inflate(
						R.layout.frag_sett_active_abos, 
						container, 
						false);

		listView = 
				(ListView) rootView.findViewById (
						R.id.settActiveAbosListView);
		messageView = 
				(TextView) rootView.findViewById (
						R.id.settActiveAbosTextView);

		return rootView;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// getActiveAccess() must not return null, because size() is called on it directly.
		final List<?> activeAbos = AccessCheck.getActiveAccess();
		final boolean hasbAbos = activeAbos.size() > 0;
		if (hasbAbos) {
			listView.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			int formatNonBillable = R.string.activeAboTemplate2;
			int formatNoEndOfSubscription = R.string.activeAboNoEndTemplate;
			int formatSingleIssue = R.string.activeSingleIssueTemplate;
			int formatCouponAbo =  R.string.activeCouponAboTemplate;
			// Built from the hosting activity that the base class stored in onAttach.
			ListAdapter abosListAdapter = new AboListAdapter(activity);
			listView.setAdapter(abosListAdapter);
		}
	}

}
