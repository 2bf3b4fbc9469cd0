/*
 * Runnable used once read marks have loaded: it looks up whether the article currently shown is in
 * the activity's list of read article ids, sets the read mark to match, and refreshes the resort
 * adapter when one exists so its rows show the loaded marks.
 */
package de.torremex.diezeit.epaper.android;

import app.articles.ReadMarkStore;

import java.util.List;

final class PdfArticlePageUpdater implements Runnable {
	final PdfArticleActivity$ReadMarksLoadedListener outer;
	PdfArticlePageUpdater(PdfArticleActivity$ReadMarksLoadedListener outer) {
		this.outer = outer;
	}
	public final void run() {
		PdfArticleActivity$ReadMarksLoadedListener outer = this.outer;
		PdfArticleActivity activity = outer.activity;
		List<Integer> readArticleIds = activity.readArticleIds;
		int position = activity.getCurrentArticle().getArticleId();
		boolean isRead = ReadMarkStore.containsId(readArticleIds, position);
		outer.activity.updateReadMark(isRead);

		if (PdfArticleActivity.getResortAdapter(outer.activity) != null) {
			PdfArticleActivity.getResortAdapter(outer.activity).notifyDataSetChanged();
		}
	}
}
