/*
 * Base for the settings fragments. onAttach requires a ZeitActivity host and keeps it in activity,
 * and onViewCreated wires an optional back button found in the subclass's rootView. onClick hides
 * the keyboard and goes back. Subclasses must assign rootView in onCreateView and pass clicks they
 * do not handle to super.onClick.
 */
package de.torremex.diezeit.epaper.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;

/**
 * Base class for setting fragments
 */
public abstract class SettingsFragments$SettingBaseFragment extends Fragment
        implements View.OnClickListener {


	// Hosting activity
	protected ZeitActivity activity;

	@Override
	public final void onAttach(Activity pActivity) {

		super.onAttach(pActivity);
		if(pActivity instanceof ZeitActivity) {
			activity = (ZeitActivity) pActivity;
		}
		else {
			throw new UnsupportedOperationException(
					"Activity must be an instance of ZeitActivity class");
		}
	}

    protected View rootView;
    protected View backButton;

    @Override
    public final void onViewCreated(View pView, Bundle pSavedInstanceState) {
        // Layouts without a backBtn view leave backButton null.
        if (rootView != null) {
            backButton = rootView.findViewById(R.id.backBtn);
            if (backButton != null) {
                backButton.setOnClickListener(this);
            }
        }
        super.onViewCreated(pView, pSavedInstanceState);
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard(rootView);
        activity.onBackBtnSettingsClick(backButton);
    }
}
