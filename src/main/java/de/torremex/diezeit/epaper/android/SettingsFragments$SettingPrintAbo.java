/*
 * Settings screen that checks a print subscription login. A send click with non-empty user and
 * password starts a LoadTask with a PrintAboSubscription. The task's onStart2 callback shows
 * progress, and onFinished hides it and shows an alert chosen from the AccessResult. Any other
 * click goes to the base back handling.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnomex.p4p.LoadTask;

import app.access.AccessCheck;

public class SettingsFragments$SettingPrintAbo extends SettingsFragments$SettingBaseFragment
        implements LoadTask.LoadListener {

    public static final String TAG = SettingsFragments$SettingPrintAbo.class.getSimpleName();

    public static SettingsFragments$SettingPrintAbo newInstance() {
        return new SettingsFragments$SettingPrintAbo();
    }

    /**
     * Looked up in onCreateView; read only when the send button is clicked.
     */
    private EditText userEdit;
    private EditText passEdit;
    private View sendButton;

    @Override
    public final View onCreateView(
            final LayoutInflater    inflater,
            final ViewGroup         container,
            final Bundle            savedInstanceState)  {

        rootView = inflater.inflate(
                R.layout.frag_sett_print_abo,
                container,
                false);

        sendButton = rootView.findViewById (
                R.id.printAboSendButton);
        sendButton.setOnClickListener(this);
        userEdit = (EditText) rootView.findViewById(
                R.id.printAboUserEdit);
        passEdit = (EditText) rootView.findViewById(
                R.id.printAboPassEdit);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v == sendButton) {
            String user = userEdit.getText().toString();
            String password = passEdit.getText().toString();
            // Only emptiness is checked: user "a" with an empty password shows the alert, and any
            // two non-empty values start the task.
            if (user.length() > 0 && password.length() > 0) {
                // The progress dialog is shown in onStart2, not here, and hidden in
                // onFinished.
                LoadTask task = new LoadTask(new PrintAboSubscription(user, password), this);
                task.execute(new Void[] { null });
            } else {
                activity.showAlertDialog(0, R.string.printAboLoginOrPasswordTooShort, R.string.ok, null);
            }
        }
        else {
            super.onClick(v);
        }
    }

    @Override
    public final void onStart2() {
        // Paired with hideProgress in onFinished.
        activity.showProgress();
    }

    @Override
    public final void onFinished(AccessCheck.AccessResult pCheckRv) {
        activity.hideProgress();
        // VALID shows the success text with AboDialogClickListener on its button; INVALID and
        // FAILED_TO_CHECK show the same failure text; any other value only closes the progress.
        switch (pCheckRv) {
            case VALID:
                activity.showAlertDialog(0, R.string.printAboSuccess, R.string.ok, new AboDialogClickListener(this));
                break;
            case INVALID:
                activity.showAlertDialog(0, R.string.printAboFailed, R.string.ok, null);
                break;
            case FAILED_TO_CHECK:
                activity.showAlertDialog(0, R.string.printAboFailed, R.string.ok, null);
                break;
            default:
                break;
        }
    }
}
