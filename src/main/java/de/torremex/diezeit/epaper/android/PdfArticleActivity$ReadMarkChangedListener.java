package de.torremex.diezeit.epaper.android;

import app.articles.ReadMarkStore;

/**
 * The reader's read mark listener; it keeps the reader, for the updates it posts.
 */
abstract class PdfArticleActivity$ReadMarkChangedListener implements ReadMarkStore.ReadMarkChangeListener {
	/**
	 * A strong reference: the reader stays reachable while this listener is held.
	 */
	final PdfArticleActivity activity;
	PdfArticleActivity$ReadMarkChangedListener(PdfArticleActivity activity) {
		this.activity = activity;
	}
}
