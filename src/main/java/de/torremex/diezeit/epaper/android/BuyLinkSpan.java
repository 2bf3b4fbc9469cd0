/*
 * Makes part of the buy text clickable: a click takes the characters between start and end from
 * the builder and opens the span's URL in the activity's web view with that text.
 */
package de.torremex.diezeit.epaper.android;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

final class BuyLinkSpan extends ClickableSpan
{
    final BuyActivity activity;
    final SpannableStringBuilder builder;
    final int start;
    final int end;
    final URLSpan span;

    BuyLinkSpan(final BuyActivity activity, final SpannableStringBuilder builder, final int start, final int end, final URLSpan span)
    {
        this.activity = activity;
        this.builder = builder;
        this.start = start;
        this.end = end;
        this.span = span;
    }

    @Override
    public void onClick(View widget)
    {
        // The text is read at click time, so start and end must still lie inside the builder, or
        // substring throws.
        final String departmentAndPhone = builder.toString().substring(start, end);
        activity.openWebView(span.getURL(), departmentAndPhone);
    }
}
