package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obnomex.p4p.App;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

/**
 * Settings screen with one check box that mirrors and sets whether usage analysis is on.
 */
public class SettingsFragments$SettingPrivacySwitch extends SettingsFragments$SettingBaseFragment
        implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final View onCreateView(
            final LayoutInflater    inflater,
            final ViewGroup         container,
            final Bundle            savedInstanceState)  {

        // Inflated without attaching; the fragment returns the view itself.
        rootView = inflater.inflate(R.layout.frag_sett_privacy_switch, container, false);
        // With no stored choice the box shows checked, since the preference defaults to true.
        CheckBox checkBox = rootView.findViewById(R.id.privacyCheckBox);
        // Set before the listener is attached, so the initial state is not written back.
        checkBox.setChecked(App.getPreferences().getBoolean("traEnabledPrefKey", true));
        checkBox.setOnCheckedChangeListener(this);
        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every toggle by the user goes straight to the tracker. This screen only reads the
        // preference.
        AnalyticsTracker.setTrackingEnabled(isChecked);
    }
}
