/*
 * Asks the user about page-by-page downloading, using fixed string resources instead of the
 * inherited title, message and label fields. A negative click stores a "wasShownParam" flag in a
 * private preferences file. shouldShowDialog reads that flag, so after the negative button is
 * pressed the dialog reports it need not be shown again. Both steps depend on createForContext
 * having been given a context.
 */
package de.torremex.diezeit.epaper.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.torremex.diezeit.epaper.android.R;

public class PageByPageDownloadDialog extends GenericAlertDialog {
    public static final int DEFAULT_CODE = 0;
    protected SharedPreferences preferences;

    public static PageByPageDownloadDialog createForContext(final Context context) {
        final PageByPageDownloadDialog result = new PageByPageDownloadDialog();
        if (context != null)
            result.preferences = context
                    .getApplicationContext()
                    .getSharedPreferences("pageByPageSharedPreferences", Context.MODE_PRIVATE);
        // With a null context, preferences stays null: shouldShowDialog then always returns true
        // and a negative click stores nothing.
        return result;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A default listener is set only when none was supplied. It acts on the negative button
        // alone and ignores the positive one.
        if (this.listener == null)
            this.listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (preferences != null)
                                try {
                                    // apply writes in the background, and any exception is
                                    // swallowed so a click never throws.
                                    preferences
                                            .edit()
                                            .putBoolean(
                                                    "wasShownParam",
                                                    true
                                            )
                                            .apply();
                                } catch (final Exception ex) {
                                }
                            break;
                    }
                }
            };

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.page_by_page_positive_btn_label, this.listener);
        builder.setNegativeButton(R.string.page_by_page_negative_btn_label, this.listener);
        builder.setMessage(R.string.page_by_page_download_dialog_body);
        builder.setTitle(R.string.page_by_page_download_dialog_title);

        return builder.create();
    }

    public final boolean shouldShowDialog() {
        // Returns true when there are no preferences or the flag was never stored.
        return this.preferences == null ? true : !this.preferences.getBoolean("wasShownParam", false);
    }
}
