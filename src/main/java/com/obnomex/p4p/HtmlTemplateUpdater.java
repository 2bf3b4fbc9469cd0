/*
 * Runs on its own thread and brings HTML template folders up to date. It first waits up to about
 * ten seconds for a network connection, then checks the catalog's main template and one template
 * per given product group. Each folder is refreshed when its modification time is older than the
 * server's modified timestamp. A successful download and extract stamps the folder with that
 * timestamp, so the next run skips it. A failure deletes the folder only while the network is
 * still up. Errors are logged per template and do not stop the others.
 */
package com.obnomex.p4p;

import android.util.Log;

import app.access.ProductGroup;

import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public final class HtmlTemplateUpdater extends Thread {
	/**
	 * Holds what one group's template needs: the target folder, the server modified date, the zip
	 * URL, and the name used in log lines.
	 */
	final class TemplateTask {
		File file;
		Date date;
		String url;
		String name;

		public TemplateTask(ProductGroup ele) {
			name = ele.getName();
			date = ele.getAvTemplateModified();
			url = ele.getAvTemplateZipUrl();
			file = PdfReader.getTemplateDir(ele.getGroupId());
		}
	}

	ArrayList pendingTasks = new ArrayList();
	/**
	 * Either a one-element list or the caller's Vector, used as passed.
	 */
	List<ProductGroup> sources;

	@Override
	public final void run() {

		boolean old = AppConfig.isInitialized;
		// wait for network...
		for (int i = 10; i > 0 && (!SessionState.isNetworkAvailable()); i--) {
			try {
				Thread.sleep(1000);
			} catch (Throwable t) {
			}
		}
		if (!SessionState.isNetworkAvailable()) {
			Log.e("k", "Cannot update AvHtmlTemplates - no network..");
			return;
		}
		boolean needsUpdate;
		// include the main template:
		try {
			if (App.getInstance().getState() != null && (App.getInstance().getState().getCatalog() != null)) {
				app.access.AppConfig app = App.getInstance().getState().getCatalog();
				if (app.getAvTemplateZipUrl() != null) {
					File main = PdfReader.getDefaultTemplateDir();
					// File.lastModified gives 0 for a folder that does not exist, so a missing
					// folder counts as outdated whenever the server timestamp is positive.
					long modified = main.lastModified();
					if (modified < app.getAvTemplateZipModified()) {
						// UPDATE
						if (FileUtils.downloadAndExtract(app.getAvTemplateZipUrl(), main)) {
							main.setLastModified(app.getAvTemplateZipModified());
						}
						else {
							// If the network dropped during the download, the old copy is kept; it
							// is deleted only when the failure happened while still online.
							if (SessionState.isNetworkAvailable()) {
								FileUtils.deleteTree(main);
							}
						}

					}
				}
			}
		} catch (Throwable t) {
			Log.e("k", "Error processing Main AvHtmlTemplate", t);
		}
		for (ProductGroup ele : sources) {
			if (ele.getAvTemplateZipUrl() == null)
				continue;
			Date modified = ele.getAvTemplateModified();
			// A group with no modified date is skipped because the comparison below calls getTime
			// on it.
			if (modified == null)
				continue;
			// create the task to be processed:
			pendingTasks.add(new TemplateTask(ele));
		}

		for (TemplateTask task : (ArrayList<TemplateTask>) pendingTasks) {
			try {
				// Example: folder time 1000 ms and server time 2000 ms gives 1000 < 2000, so the
				// template is downloaded; equal times skip it.
				needsUpdate = task.file.lastModified() < task.date.getTime();
				if (needsUpdate) {
					// download & unzip
					if (FileUtils.downloadAndExtract(task.url, task.file)) {
						task.file.setLastModified(task.date.getTime());
						Log.i("k", "Downloaded AvHtmlTemplate for " + task.name);
					}
					else {
						Log.e("k", "Error downloading AvHtmlTemplate for " + task.name);
						if (SessionState.isNetworkAvailable()) { // clear the whole tree while
														// a network connection is available
							FileUtils.deleteTree(task.file);
						}
					}
				}

			} catch (Throwable t) {
				Log.e("k", "Error processing AvHtmlTemplate for " + task.name, t);
			}
		}

	}

	public HtmlTemplateUpdater(ProductGroup doc) {
		sources = new ArrayList<ProductGroup>(1);
		sources.add(doc);
	}

	public HtmlTemplateUpdater(Vector docs) {
		sources = docs;

	}
}
