/*
 * Dialog button handler with two outcomes chosen by url. A non-empty url is opened in a new task,
 * and the test activity closes without a transition animation. A null or empty url re-runs every
 * force-update rule from the app config and shows each result line in a dialog.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obnomex.p4p.App;

import java.util.ArrayList;

import update.ForceUpdateCheck;

final class ForceUpdateClickListener implements android.content.DialogInterface.OnClickListener
{
    final PdfTestActivity activity;
    final String url;

    ForceUpdateClickListener(PdfTestActivity activity, String url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Both a null and an empty url skip the view intent and run the rule test instead.
        if (url != null && url.length() > 0)
        {
            // open the given address and close the test activity
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, because the activity
            // finishes right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            activity.finish();
            // Passing 0 and 0 suppresses the exit animation of the finishing activity.
            activity.overridePendingTransition(0, 0);
        }
        else if (url == null || url.length() == 0)
        {
            // Resets the activity's check state before the rules are evaluated again.
            activity.resetForceUpdateCheck();
            ArrayList results = ForceUpdateCheck.checkAll(App.getInstance().getForceUpdateConfig().getRules());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("ForceUpdateCheck test results");
            // Each element of results becomes one line of the dialog message.
            builder.setMessage(TextUtils.join("\n", results));
            builder.create().show();
        }
    }

}
