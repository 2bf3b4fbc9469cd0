/*
 * Shows a three-button dialog about the app's notification permission and stores the answer in a
 * private preferences store opened when the fragment is built. The positive button opens the
 * system notification settings for this app, the negative one saves a was-shown flag, and the
 * neutral one saves the current time as a remind timestamp.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;

import de.torremex.diezeit.epaper.android.R;

import java.util.Date;
import java.util.Objects;

public class NotificationSettingsDialogFragment extends DialogFragment {

    // Constants.
    public static final int DEFAULT_VALUE = 0;

    // Variables.
    // General.
    private final SharedPreferences prefs;

    public NotificationSettingsDialogFragment() {

        // Init data.
        NotificationManagerCompat.from(App.getInstance());

        // Init shared prefs.
        prefs = App.getInstance()
                .getSharedPreferences("sp_store_push_permission_dialog_store", Context.MODE_PRIVATE);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // Init main builder.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());

        // Set title.
        builder.setTitle(R.string.notificationPolicyDialogTitle);

        // Set message.
        builder.setMessage(R.string.notificationPolicyDialogMessage);

        // Set listeners.
        builder.setPositiveButton(R.string.notificationPolicyDialogBtnPositive, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // The per-app notification settings screen is only opened on API 26 and later; on
                // older versions the button just closes the dialog.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Context context = getContext();
                        Objects.requireNonNull(context);
                        // The package extra tells the settings screen which app to show; a null
                        // context makes requireNonNull throw, and the catch below logs that as
                        // well as any failure to start the activity.
                        Intent intent2 = intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        startActivity(intent2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.notificationPolicyDialogBtnNegative,
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Set was shown flag.
                        prefs.edit().putBoolean("sp_param_was_shown", true).apply();
                    }
                });
        builder.setNeutralButton(R.string.notificationPolicyDialogBtnNeutral, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // Save timestamp.
                long ts = (new Date()).getTime();
                // Time of the click in epoch milliseconds, kept under the remind key.
                saveRemindTimestamp(ts);
            }
        });

        // Build.
        return builder.create();
    }

    private void saveRemindTimestamp(long ts) {
        // apply writes in the background, so the click handler does not wait on disk.
        prefs.edit().putLong("sp_param_remind_ts", ts).apply();
    }
}
