/*
 * Settings screen with one check box for push notifications. The box is enabled only when a
 * PushManager exists and holds a push token. Its initial value comes from refreshPushState and
 * later changes arrive through onPushStateChanged; user toggles go to updatePushState with this
 * fragment as listener.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.push.PushManager;

public class SettingsFragments$SettingPush extends SettingsFragments$SettingBaseFragment
implements CompoundButton.OnCheckedChangeListener, PushManager.PushStateListener {

public static final String TAG = SettingsFragments$SettingPush.class.getSimpleName();

public static SettingsFragments$SettingPush newInstance() {
return new SettingsFragments$SettingPush();
}

CheckBox checkBox;

@Override
public final View onCreateView(
final LayoutInflater    inflater,
final ViewGroup         container,
final Bundle            savedInstanceState)  {

rootView = inflater.inflate(
R.layout.frag_sett_push,
container,
false);

checkBox = (CheckBox) rootView.findViewById(
R.id.pushCheckBox);

// Without a PushManager the box stays disabled and no change listener is set, so onCheckedChanged
// never runs in that case.
if (PushManager.getInstance() != null) {
checkBox.setEnabled(PushManager.getInstance().hasPushToken());
boolean checked = PushManager.getInstance().refreshPushState(this);
checkBox.setChecked(checked);
// Set after setChecked so the initial value is not sent to updatePushState.
checkBox.setOnCheckedChangeListener(this);
} else {
checkBox.setEnabled(false);
}

return rootView;
}

@Override
public final void onPushStateChanged(final boolean pChecked) {
// update the check box on the UI thread
checkBox.post(new Runnable() {
@Override
public void run() {
boolean checked = pChecked;
// If the value differs from the box, setChecked fires onCheckedChanged, which passes the same
// value back to updatePushState.
checkBox.setChecked(checked);
}
});
}

@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
PushManager.getInstance().updatePushState(isChecked, this);
}
}
