/*
 * Wraps a native PDF engine behind the PdfPageSource interface. The constructors only record the
 * path, its parent directory, a derived file name and an open flag. open() asks the native side
 * for the page count and builds a PdfPage for each page from the native sizes. setCurrentPage
 * selects a page natively, and renderToBitmap uses the faster selected-page path when asked for
 * that page. Synchronized methods serialize access to the native state, and close releases it
 * unless the document stays cached.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import document.PdfDocument;
import document.PdfPageSource;
import app.pdf.search.SearchHandle;
import app.pdf.search.SearchResultsAdapter;

import java.io.File;

public class PDFCore implements PdfPageSource {

	/**
	 * -1 matches no page, so the first setCurrentPage always reaches selectPage.
	 */
	private int currentPage = -1;
	private int pageCount;
	private String path;

	private File directory;
	private String fileName;
	private int openFlags = 16;
	private long nativeDocument;

	private File file;

	private PdfPage[] pages;

	// load the native library; a host without the engine's library (the JVM tests run on) opens
	// no document
	static {
		// A missing library is ignored here; the native methods then throw UnsatisfiedLinkError,
		// which open() turns into false.
		try {
			System.loadLibrary("pdf");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	private PdfDocument listener = null;

	/** Loads the class, and with it the native library, ahead of the first document. */
	public static void warmUp() {
	}

	/**
	 * The parent directory must exist as a File object, or getName throws; fileName becomes that
	 * directory's name plus ".pdf".
	 */
	public PDFCore(PdfDocument listener, File file) {

		this.file = file;
		path = this.file.getAbsolutePath();
		directory = this.file.getParentFile();
		fileName = directory.getName() + ".pdf";

		openFlags = 16;

		this.listener = listener;
	}

	@Override
	public final synchronized void setCurrentPage(int pageIndex) {
		// With a listener the requested index is only reported to it; the core itself then always
		// selects page 0, as renderToBitmap also maps every index to 0.
		if (listener != null) {
			listener.onPageSelected(pageIndex);

			pageIndex = 0;
		}

		// avoid selecting the same PDF-page again
		if (currentPage == pageIndex) {
			return;
		}

		selectPage(pageIndex);

		currentPage = pageIndex;
	}

	@Override
	public final void cancel() {
	}

	/**
	 * fileName is the parent directory's name cut at its first dot, unless the dot is at position
	 * 0. Example: "123.tmp" becomes "123.pdf".
	 */
	public PDFCore(String file) {
		this.path = file;
		this.file = new File(this.path);
		directory = this.file.getParentFile();
		fileName = directory.getName();
		if (fileName.indexOf('.') > 0) {
			fileName = fileName.substring(0, fileName.indexOf('.'));
		}
		try {
			Integer.parseInt(fileName);

		} catch (Throwable t) {
		}

		fileName += ".pdf";

		openFlags = 64;
	}

	/**
	 * These native calls need a successful open(); renderPage and renderSelectedPage draw the
	 * region x, y, w, h into the given bitmap.
	 */
	private native void releaseFile();

	private native int openFile(String filename, int flag);

	private native int getPageWidth(int index);

	private native int getPageHeight(int index);

	private native void selectPage(int index);

	private native boolean renderPage(int index, Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode);

	private native boolean renderSelectedPage(Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode);

	@Override
	public final synchronized void close(boolean stayInCache) {
		// keep the pdf open while it stays in cache
		if (stayInCache) {
			return;
		}

		// pages is cleared afterwards, so getPage returns null until open() runs again.
		releaseFile();

		pages = null;
		pageCount = -1;
		currentPage = -1;
	}

	/** The edition's folder, where the reader finds its media.json. */
	@Override
	public final File getFile() {
		return directory;
	}

	/** A document is searchable when its word index lies beside it. */
	@Override
	public final boolean isSearchable() {
		return new File(directory, "1.json").isFile();
	}

	@Override
	public final File getDirectory() {
		return directory;
	}

	@Override
	public final PdfPage getPage(int index) {
		// Returns null before open() or after close(); the index itself is not range-checked.
		if (pages == null) {
			return null;
		}
		return pages[index];
	}

	@Override
	public final int getPageCount() {
		return pageCount;
	}

	@Override
	public final PdfPage[] getPages() {
		return pages;
	}

	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final boolean isLocked() {
		return false;
	}

	public final synchronized boolean open() {
		try {
			// A count of zero or less leaves pages untouched and reports failure; any Throwable,
			// including a missing native library, also yields false.
			pageCount = openFile(path, openFlags);

			if (pageCount > 0) {
				pages = new PdfPage[pageCount];
				for (int i = 0; i < pageCount; i++) {
					pages[i] = new PdfPage(this, i, this.getPageWidth(i), this.getPageHeight(i));
				}
				return true;
			}

			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public final synchronized boolean renderToBitmap(int pageIndex, Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode) {
		if (listener != null) {
			pageIndex = 0;
		}
		long t1 = System.currentTimeMillis();
		boolean ret;
		// The selected page has its own native render path; any other index renders without
		// changing the selection.
		if (pageIndex == currentPage) {
			ret = renderSelectedPage(bitmap, x, y, w, h, flags, pageMode);
		} else {
			ret = renderPage(pageIndex, bitmap, x, y, w, h, flags, pageMode);
		}

		long t2 = System.currentTimeMillis();
		return ret;
	}

	/**
	 * searching is not supported by this core
	 * 
	 * @return always null
	 */
	@Override
	public final SearchHandle search(String query, SearchResultsAdapter adapter) {
		return null;
	}
}
