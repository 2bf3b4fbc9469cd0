package de.torremex.diezeit.epaper.android;

import app.readmark.ReadMarkStore;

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
		int position = PdfArticleActivity.getCurrentArticleOf(activity).getPosition();
		boolean isRead = ReadMarkStore.isRead(readArticleIds, position);
		outer.activity.updateReadMark(isRead);

		if (PdfArticleActivity.getResortAdapter(outer.activity) != null) {
			PdfArticleActivity.getResortAdapter(outer.activity).notifyDataSetChanged();
		}
	}
}
