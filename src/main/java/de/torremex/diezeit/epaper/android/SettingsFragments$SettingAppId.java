/*
 * Settings screen for the device's app id. It shows the current id from SessionState and routes
 * clicks by comparing the clicked view with its four buttons. These send the id by mail, register
 * an entered id through AppIdLookupTask, or unregister this device or all devices after a yes/no
 * dialog; any other view falls through to the base back-button handling. The task callbacks hide
 * the progress indicator, clear the entry field and report the outcome in an alert.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.p4p.AppIdLookupTask;
import com.obnomex.p4p.SessionState;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.p4p.UnregisterDeviceTask;

public class SettingsFragments$SettingAppId extends SettingsFragments$SettingBaseFragment
        implements AppIdLookupTask.AppIdCallback, UnregisterDeviceTask.UnregisterListener {

    public static final String TAG = SettingsFragments$SettingAppId.class.getSimpleName();

    public static SettingsFragments$SettingAppId newInstance() {
        return new SettingsFragments$SettingAppId();
    }

    /**
     * Views are looked up in onCreateView; every button gets this fragment as click listener, so
     * onClick can tell them apart by identity.
     */
    private EditText appIdEdit;
    private TextView currentAppIdView;
    private View     registerButton,
            sendByMailButton,
            unregisterButton,
            unregisterAllButton;

    @Override
    public final View onCreateView(
            final LayoutInflater    inflater,
            final ViewGroup         container,
            final Bundle            savedInstanceState)  {

        rootView = inflater.inflate(
                R.layout.frag_sett_appid,
                container,
                false);

        currentAppIdView = (TextView) rootView.findViewById (
                R.id.settAppIdCurrAppIdTextView);
        appIdEdit = (EditText) rootView.findViewById(
                R.id.settAppIdEdit);
        registerButton = rootView.findViewById (
                R.id.settAppIdRegisterButton);
        registerButton.setOnClickListener(this);
        sendByMailButton = rootView.findViewById (
                R.id.settAppIdSendByMailButton);
        sendByMailButton.setOnClickListener(this);
        unregisterButton = rootView.findViewById (
                R.id.settAppIdUnregisterButton);
        unregisterButton.setOnClickListener(this);
        unregisterAllButton =  rootView.findViewById (
                R.id.settAppIdUnregisterAllButton);
        unregisterAllButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshed on each resume, so an id changed elsewhere shows when the screen returns.
        currentAppIdView.setText(SessionState.getInstance().getUserName());
    }

    // Events

    @Override
    public void onClick(View v) {
        if(v == sendByMailButton) {
            // The mail body is the string resource formatted with the current user name.
            final String
                    subject = activity.getString(R.string.settAppIdSendByMailSubject),
                    body = activity.getString(R.string.settAppIdSendByMailBody,
                            SessionState.getInstance().getUserName());
            Intent it = new Intent(Intent.ACTION_SENDTO);
            it.setType("message/rfc822");
            it.setData(Uri.parse("mailto:"+""));
            it.putExtra(Intent.EXTRA_SUBJECT, subject);
            it.putExtra(Intent.EXTRA_TEXT, body);
            // If no app handles the mailto intent, startActivity throws ActivityNotFoundException,
            // which becomes an alert.
            try {
                activity.startActivity(it);
            } catch (ActivityNotFoundException e) {
                activity.showAlertDialog(0, R.string.noEmailAppFound,
                        R.string.ok, null);
            }
        }

        else if (v == registerButton) {
            final String appId = appIdEdit.getText().toString();
            // Ids shorter than 10 characters are rejected before any lookup; for example, a
            // 9-character entry shows the too-short alert and a 10-character one starts the task.
            if (appId.length() < 10) {
                activity.showAlertDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
            } else {
                // Hidden again in onAppIdResult whatever the result.
                activity.showProgress();
                new AppIdLookupTask(appId, this).execute(new Void[] { null });
            }
        }

        else if (v == unregisterButton) {
            // A null negative listener just dismisses the dialog; only the yes button hands this
            // fragment to the confirm listener.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.settAppIdSureUnregisterDevice);
            builder.setPositiveButton(R.string.yes, new UnregisterDeviceConfirmListener(this));
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
        }

        else if (v == unregisterAllButton) {
            // Same confirmation pattern as the single-device unregister, with its own message and
            // listener.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
            builder.setPositiveButton(R.string.yes, new UnregisterAllDevicesConfirmListener(this));
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
        }

        else {
            super.onClick(v);
        }
    }

    @Override
    public final void onAppIdResult(SubscriptionApi.AppInfo pResult) {
        activity.hideProgress();
        if (pResult == null) {
            activity.showAlertDialog(0, R.string.errorConnectionFailed,
                    R.string.OK, null);
        } else if (pResult.ok == true) {
            // Ends any active input-method composition so none survives the reset to empty text.
            appIdEdit.clearComposingText();
            appIdEdit.setText("");
            currentAppIdView.setText(pResult.appId);
            activity.showAlertDialog(0, R.string.settAppIdDeviceRegisterSuccess,
                    R.string.OK, null);
        } else {
            activity.showAlertDialog(0, R.string.settAppIdDeviceRegisterFailed,
                    R.string.OK, null);
        }
    }

    @Override
    public final void onDeviceUnregistered(boolean pSuccess) {
        activity.hideProgress();
        appIdEdit.clearComposingText();
        appIdEdit.setText("");
        if (pSuccess) {
            currentAppIdView.setText(
                    SessionState.getInstance().getUserName());
            activity.showAlertDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
        }
    }

    @Override
    public final void onAllDevicesUnregistered(boolean pSuccess) {
        activity.hideProgress();
        appIdEdit.clearComposingText();
        appIdEdit.setText("");
        if (pSuccess) {
            activity.showAlertDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
        }
    }
}
