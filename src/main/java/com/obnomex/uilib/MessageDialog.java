package com.obnomex.uilib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

import de.torremex.diezeit.epaper.android.R;

/**
 * Shows the hello messages, the normal one above the update one; either may be null.
 */
public final class MessageDialog extends AlertDialog {

    public MessageDialog(Context context, String normal, String update) {
        super(context);
        StringBuilder text = new StringBuilder();
        if (normal != null) text.append(normal);
        // The blank line goes in only when both messages are there.
        if (normal != null && update != null) text.append("<br><br>");
        if (update != null) text.append(update);
        // The text is read as HTML. With both messages null, the message is empty.
        setMessage(Html.fromHtml(text.toString()));
        // A null listener makes OK just dismiss the dialog.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (OnClickListener) null);
    }
}
