/*
 * Runnable that applies a changed read mark to the screen only when the change concerns the
 * article currently shown.
 */
package de.torremex.diezeit.epaper.android;

final class PdfArticleVisibilityUpdater implements Runnable {
	final PdfArticleActivity$ReadMarkChangedListener outer;
	final int page;
	final boolean visible;
	PdfArticleVisibilityUpdater(PdfArticleActivity$ReadMarkChangedListener outer, int page, boolean visible) {
		this.outer = outer;
		this.page = page;
		this.visible = visible;
	}
	public final void run() {
		PdfArticleActivity$ReadMarkChangedListener outer = this.outer;
		int currentArt = outer.activity.getCurrentArticle().getArticleId();
		// Changes for other articles are dropped, e.g. page 12 arriving while article 7 is shown
		// leaves the mark alone.
		if (this.page != currentArt) {
			return;
		}
		outer.activity.updateReadMark(visible);
	}
}
