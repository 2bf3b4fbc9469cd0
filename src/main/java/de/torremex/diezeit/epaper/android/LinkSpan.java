/*
 * Clickable span that, on tap, hands the span's URL and the text it covers to the enclosing
 * setting's activity to open in a web view.
 */
package de.torremex.diezeit.epaper.android;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

final class LinkSpan extends ClickableSpan {
	final SettingsFragments$SettingPrintAbo outer;
	final SpannableStringBuilder builder;
	final int start;
	final int end;
	final URLSpan span;
	LinkSpan(SettingsFragments$SettingPrintAbo outer, SpannableStringBuilder builder, int start, int end, URLSpan span) {
		this.outer = outer;
		this.builder = builder;
		this.start = start;
		this.end = end;
		this.span = span;
	}
	public final void onClick(View view) {
		// Text is read from the builder at click time, so start and end must still be valid
		// offsets into its current content or substring throws.
		String link = builder.toString().substring(start, end);
		outer.activity.openWebView(span.getURL(), link);
	}
}
