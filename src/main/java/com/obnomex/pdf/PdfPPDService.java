/*
 * Runs an Android service that fills page-store directories by downloading one zip per page and
 * unpacking it into the directory. Callers start it through openPdf or requestPages.
 * onStartCommand turns their intent extras into DownloadTask objects on a shared, sorted queue. A
 * WorkerThread, created on demand by addTask, drains that queue through nextTask and stops the
 * service once the queue is empty. A listing task expands into one download task per missing page,
 * and each task that completes broadcasts the directory's available pages to receivers set up by
 * registerPageReceiver.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.SessionState;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpHelper;
import app.download.DownloadManager;
import app.download.DownloadSession;
import app.download.SessionObserver;
import pages.PageStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Response;
import okhttp3.Request;

public class PdfPPDService extends Service {

	/**
	 * Non-null only while a worker is draining the queue. nextTask, cancelAll and cancelFile reset
	 * it, so the next addTask starts a fresh thread.
	 */
	private WorkerThread workerThread = null;
	/**
	 * Queue of DownloadTask objects shared between onStartCommand and the worker. Every access
	 * happens while holding the service's monitor.
	 */
	private LinkedList tasks = new LinkedList();
	/**
	 * Partial wake lock taken on each start command and released in onDestroy.
	 */
	protected PowerManager.WakeLock wakeLock = null;
	public static final int DEFAULT_INT = 0;
	/**
	 * Directory marked as opened. compareTo moves its tasks ahead of other directories, and it is
	 * cleared whenever the queue runs empty.
	 */
	private File openedPdfDir;

	/**
	 * Relays page broadcasts to a PageListener that is held only weakly, so a registered receiver
	 * does not keep its listener alive.
	 */
	public static class PPDBroadcastReceiver extends BroadcastReceiver {

		WeakReference<PageListener> listener;

		public PPDBroadcastReceiver(PageListener listener) {
			if (listener != null) {
				this.listener = new WeakReference<PageListener>(listener);
			}
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Stays -1 when the intent has no page number, as with broadcasts from listing tasks.
			int pageNo = intent.getIntExtra("ppdNewPageAvailable", -1);

			boolean[] availablePages = intent
					.getBooleanArrayExtra("ppdAvailablePages");
			// A null or collected listener leaves nobody to notify, so the receiver unregisters
			// itself. A failed unregister is ignored.
			if (listener == null || listener.get() == null) {
				try {
					context.unregisterReceiver(this);
				} catch (Throwable e) {}
			} else {

				try {
					// The page and the one before it are passed as left and right. For example,
					// page 8 gives 8 and 7, and a missing page gives -1 and -2.
					listener.get()
							.onPagesAvailable(pageNo, pageNo - 1, availablePages);
				} catch (Throwable t) {
					// Any listener failure also unregisters the receiver, so a broken listener
					// gets no later pages.
					try {
						context.unregisterReceiver(this);
					} catch (Throwable t2) {
						
					}
				}
			}

		}
	}

	public static interface PageListener {
		public abstract void onPagesAvailable( int pageNoLeft, int pageNoRight, boolean[] availablePages);
	}

	/**
	 * Session observer that starts downloads for the stored directory with the opened flag off,
	 * once the session's zip reaches state 3.
	 */
	public final static class PdfOpenCallback implements SessionObserver {
		private File file;
		private String urlTemplate, akamaiUrlTemplate;
		private boolean secureDownload;

		public PdfOpenCallback(File file,
								String akamaiUrlTemplate,
								String urlTemplate,
								boolean secureDownload) {
			super();
			this.file = file;
			this.akamaiUrlTemplate = akamaiUrlTemplate;
			this.urlTemplate = urlTemplate;
			this.secureDownload = secureDownload;
		}

		@Override
		public void onSessionChanged(DownloadSession session) {
			if (session.getZip().getState() == 3) {
				PdfPPDService.openPdf(App.getInstance(), file, akamaiUrlTemplate,
						urlTemplate, secureDownload, false);
			}

		}
	}

	/**
	 * Listens on the action built from the directory's last name element, so it hears tasks for
	 * any directory with that name. The caller keeps the returned receiver in order to unregister
	 * it.
	 */
	public final static PPDBroadcastReceiver registerPageReceiver(
			final Context context, final File dir, PageListener listener) {
		PPDBroadcastReceiver ppdBroadcastReceiver = new PPDBroadcastReceiver(
				listener);
		context.registerReceiver(ppdBroadcastReceiver, new IntentFilter(
				buildActionName(context, dir)));
		return ppdBroadcastReceiver;
	}

	static String getActionName(Context context, File directory) {
		return buildActionName(context, directory);
	}

	/**
	 * Builds the package name, ".PPDaction." and the directory's name. For example, package a.b
	 * and directory /x/issue7 give a.b.PPDaction.issue7.
	 */
	private static String buildActionName(Context context, File mDirectory) {
		return context.getPackageName() + ".PPDaction." + mDirectory.getName();
	}

	/**
	 * Starts itself in its constructor. run ends as soon as nextTask returns null.
	 */
	private class WorkerThread extends Thread {
		public WorkerThread() {
			start();
		}

		public final void run() {
			DownloadTask nextTask;
			while ((nextTask = nextTask()) != null) {
				try {
					// A failing task is dropped without stopping the loop. Retries happen only
					// when a task re-queues itself.
					nextTask.execute();
				} catch (Throwable t) {}
			}
		}

	}

	/**
	 * One queue entry. It is either a listing task (isDownloadTask false), which queues the
	 * directory's missing pages, or a download task for requestedPageNo.
	 */
	private class DownloadTask implements Comparable {
		boolean isDownloadTask = true;
		/**
		 * Shared by download and unzip failures. It is decremented before the check, so a page
		 * gets five attempts before the failure is logged.
		 */
		int downloadTrialsLeft = 5;
		File pdfDir;
		String urlTemplate;
		String akamaiUrlTemplate;
		boolean secureDownload;
		/**
		 * order comes either from the page store or from onStartCommand, where requested pages get
		 * -10000, -9999 and so on.
		 */
		int requestedPageNo, order;
		/**
		 * Shared by every task copied from the same exemplar, so one store's downloaded flags
		 * serve the whole directory.
		 */
		PageStore pageStore;

		protected final void execute() {
			try {

				// A listing task builds the store and queues a download task for each page that
				// its check finds missing. Each copy carries this task's templates and store.
				if (this.isDownloadTask) {
					downloadPage();
				} else {
					PageStore store = null;
					try {
						store = new PageStore(pdfDir);
					} catch (Throwable e) {}
					// If the PageStore constructor fails, the store stays null, nothing is queued,
					// and the broadcast step fails inside the surrounding catch.
					pageStore = store;
					if (pageStore != null) {
						for (int i = 0; i < pageStore.getPageCount(); i++) {
							PageStore.Page page = pageStore.getPageAt(i);
							if (!page.checkDownloaded()) {
								addTask(new DownloadTask(this, page.getPageNo(), page
										.getOrder()));
							}
						}
					}

				}

				// Sent after download tasks whether or not the page arrived, so listeners get the
				// current available-pages array.
				sendPageBroadcast();
			} catch (Throwable t) {}

		}

		@Override
		public final int compareTo(Object o) {
			DownloadTask tmp = (DownloadTask) o;
			if (pdfDir.equals(tmp.pdfDir)) {
				return order - tmp.order;
			} else {
				boolean isOpenPdf = pdfDir.equals(getOpenedPdfDir(PdfPPDService.this));
				boolean tmpIsOpenPdf = tmp.pdfDir.equals(getOpenedPdfDir(PdfPPDService.this));
				if (isOpenPdf != tmpIsOpenPdf) {
					return isOpenPdf ? -1 : 1;
				}
				return pdfDir.compareTo(tmp.pdfDir);
			}
		}

		/**
		 * Copies the directory, templates, secure flag and store from another task. isDownloadTask
		 * keeps its default of true, and trials start again at five.
		 */
		protected DownloadTask(DownloadTask other, int pageNumber, int _order) {
			this.pdfDir = other.pdfDir;
			urlTemplate = other.urlTemplate;
			akamaiUrlTemplate = other.akamaiUrlTemplate;
			secureDownload = other.secureDownload;

			requestedPageNo = pageNumber;
			order = _order;
			pageStore = other.pageStore;

		}

		/**
		 * Listing task with page and order both -1. Its store stays null until a copy made from it
		 * creates one.
		 */
		protected DownloadTask(File pdfPageStoreDir, String urlTemplate,
				String akamaiUrlTemplate, boolean secureDownload) {
			this.isDownloadTask = false;
			this.pdfDir = pdfPageStoreDir;
			this.urlTemplate = urlTemplate;
			this.akamaiUrlTemplate = akamaiUrlTemplate;
			this.requestedPageNo = -1;
			this.order = -1;
			this.secureDownload = secureDownload;

		}

		/**
		 * setPackage limits delivery to this app. The action matches the one registerPageReceiver
		 * listens for.
		 */
		protected final void sendPageBroadcast() {
			final Intent broadcastIntent = new Intent(getActionName(PdfPPDService.this
					.getApplicationContext(), this.pdfDir));
			broadcastIntent.setPackage(PdfPPDService.this.getPackageName());

			if (isDownloadTask) {
				broadcastIntent.putExtra("ppdNewPageAvailable",
						this.requestedPageNo);
			}

			broadcastIntent
					.putExtra("ppdAvailablePages", pageStore.getAvailablePages());
			PdfPPDService.this.getApplicationContext().sendBroadcast(broadcastIntent);
		}

		/**
		 * Returns true once the page is marked downloaded. Failures return false and re-queue the
		 * task while trials remain.
		 */
		private boolean downloadPage() {
			File pageZip;
			InputStream istream = null;
			FileOutputStream fos = null;

			boolean downloaded = false;
			// check, if already downloaded
			if (pageStore == null) {
				// Lazily creates the store for tasks copied from a listing task. It then refreshes
				// every page's downloaded flag once, so the check below is current.
				PageStore store = null;
				try {
					store = new PageStore(pdfDir);
				} catch (Throwable t) {}
				pageStore = store;
				if (pageStore == null) {
					return false;
				}

				for (int i = 0; i < pageStore.getPageCount(); i++) {
					PageStore.Page page = pageStore.getPageAt(i);
					page.checkDownloaded();
				}
			}
			PageStore.Page page = pageStore
					.getPage(requestedPageNo);
			// An unknown page number returns false without re-queuing.
			if (page == null) {
				return false;
			} else if (page.isDownloaded()) {
				return true;
			}

			try {
				// 128 KiB buffer, reused for the download and for every zip entry extracted below.
				byte[] downloadBuffer = new byte[128 * 1024];
				pageZip = new File(pdfDir, requestedPageNo + ".zip");

				Boolean done = false;
				int op = 0;
				// The alternate template, when given, is tried before urlTemplate. Each is
				// formatted with the page number, and the loop stops at the first success.
				ArrayList<String> templates = new ArrayList<String>();
				if (akamaiUrlTemplate != null) {
					templates.add(String.format(akamaiUrlTemplate, requestedPageNo));
				}
				templates.add(String.format(urlTemplate, requestedPageNo));
				for (String urlTemplate : templates) {

					try {
						// Bytes already in the file are kept and appended to. The file's length
						// becomes the Range start.
						long oldSize = pageZip.length();
						if (!pageZip.exists()) {
							pageZip.createNewFile();
						}

						fos = new FileOutputStream(pageZip, true);

						String urlToDownload = urlTemplate;
						if (secureDownload) {

							urlToDownload = urlToDownload.replace("http://",
									"https://");
							String UDID = SessionState.getInstance()
									.getAndroidIdHash();
							String APPID = SessionState.getInstance()
									.getUserName();
							String SSOID = SessionState.getInstance().getSsoId();
							if (!urlToDownload.contains("?")) {
								urlToDownload = urlToDownload + "?UDID=";
							} else if (urlToDownload.endsWith("?")
									|| urlToDownload.endsWith("&")) {
								urlToDownload = urlToDownload + "UDID=";
							} else {
								urlToDownload = urlToDownload + "&UDID=";
							}
							urlToDownload = urlToDownload + UDID;
							urlToDownload = urlToDownload + "&APPID=" + APPID;
							urlToDownload = urlToDownload + "&SSOID="
									+ (SSOID != null ? SSOID : "");
							// op counts rejected responses from earlier templates.
							if (op > 0) {
								urlToDownload = urlToDownload + "&AKAMAIFAILED="
										+ op;
							}
						}

						Request.Builder builder = new Request.Builder();
						builder.url(urlToDownload);
						builder.header("User-Agent",AppConfig.instance.getUserAgent());

						// For a 4096-byte partial file the header is "bytes=4096-".
						if(oldSize>0) {
							int T = DownloadManager.STATE_NONE;
							builder.header("Range", "bytes=" + oldSize + "-");
						} else {
							int T = DownloadManager.STATE_NONE;
						}
						
						Request request = builder.build();
						Response response = HttpHelper.getCachedClient(AppConfig.instance.serviceUrl,AppConfig.instance.dataUrl).newCall(request).execute();
						// Any status below 400 is accepted, including a partial-content reply. A
						// status of 400 or above increments op and throws into the catch.
						if (response.code() < 400) {
							istream = response.body().byteStream();
						} else {
							op++;
							throw new Exception("Bad HTTP response-" + response.code() + " "
									+ response.message());
						}

						// Copies until a read returns 0 or -1, pausing 5 ms after each chunk.
						int readcount = istream.read(downloadBuffer);
						while (readcount > 0) {

							fos.write(downloadBuffer, 0, readcount);

							try {
								Thread.sleep(5);
							} catch (Exception ex) {}

							readcount = FileUtils.readFully(istream,downloadBuffer);
						}

						try {
							fos.close();
						} catch (Exception ex) {}
						try {
							istream.close();
						} catch (Exception ex) {}

						done = true;
						break;

					} catch (Exception e) {

						// Deletes the partial zip, so the next template starts from byte zero.
						// Closing a stream that was never opened throws, and that error is
						// swallowed.
						try {
							pageZip.delete();
						} finally {
							try {
								fos.close();
							} catch (Exception ex) {}

							try {
								istream.close();
							} catch (Exception ex) {}

						}
					} catch (Throwable t) {
						// Errors that are not Exceptions close the streams and propagate to the
						// outer catch. That catch returns false without re-queuing.
						try {
							fos.close();
						} catch (Exception ex) {}
						try {
							istream.close();
						} catch (Exception ex) {}
						throw t;
					}

				}
				// If every template fails, the task re-queues itself. Once the trials are spent,
				// the failure is logged with the page and directory.
				if (done) {
					downloaded = true;
				} else {
					if (--downloadTrialsLeft > 0) {
						// nextTask already removed this task, so addTask finds no duplicate and
						// adds it back.
						addTask(this);
					}else {
						App.getInstance().getEventLogger().trackDownloadFail(this.requestedPageNo, this.pdfDir,"DOWNLOAD FAILED");
					}
					return false;
				}

				// Stays false if the ZipFile constructor throws. This lets the failure log tell
				// opening apart from extracting.
				boolean unzipFailed = false;
				try {
					// The first pass only collects the names of nested .zip entries.
					Vector<String> cascades = new Vector<String>(5);
					ZipFile zipFile = new ZipFile(pageZip);
					Enumeration<ZipEntry> entries = ((Enumeration<ZipEntry>) zipFile
							.entries());
					// the zip file could be opened, so any later failure is an unzip failure
					unzipFailed = true;

					String canonBasePath = pdfDir.getCanonicalPath();

					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (!entry.isDirectory()) {
							if (entry.getName().endsWith(".zip")) {
								cascades.add(entry.getName());
							}
							long size = entry.getSize();
						}
					}

					entries = ((Enumeration<ZipEntry>) zipFile.entries());

					// The second pass writes every file entry under pdfDir, creating parent
					// directories. An entry whose canonical path lies outside pdfDir throws and
					// ends the extraction in the catch below.
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (!entry.isDirectory()) {
							File target = new File(pdfDir, entry.getName());
							String canonFilename = target.getCanonicalPath();
							if (!canonFilename.startsWith(canonBasePath + File.separator)) {
								throw new SecurityException("zt");
							}
							File targetDir = target.getParentFile();
							if (!targetDir.exists()) {
								targetDir.mkdirs();
							}
							FileOutputStream targetFos = new FileOutputStream(
									target);
							InputStream es = zipFile.getInputStream(entry);
							int len = 0;
							while ((len = es.read(downloadBuffer)) > 0) {
								targetFos.write(downloadBuffer, 0, len);
							}
							targetFos.close();
						}
					}
					zipFile.close();

					// Without nested zips, the page zip is removed and the page is checked again.
					if (cascades.isEmpty()) {
						pageZip.delete();
						return pageStore.getPage(requestedPageNo).checkDownloaded();
					} else {
						Vector<ZipFile> cascadeZipFiles = new Vector<ZipFile>(5);
						// Opens each nested zip that was just extracted into pdfDir, keeping them
						// open for the next loop.
						for (String filename : cascades) {

							File cascadeFile = new File(pdfDir, filename);
							ZipFile cascadeFileZipFile = new ZipFile(
									cascadeFile);
							cascadeZipFiles.add(cascadeFileZipFile);

							long size = 0;

							Enumeration<ZipEntry> cascadeEntries = (Enumeration<ZipEntry>) cascadeFileZipFile
									.entries();
							while (cascadeEntries.hasMoreElements()) {
								ZipEntry cascadeEntry = cascadeEntries
										.nextElement();
								if (!cascadeEntry.isDirectory()) {
									size += cascadeEntry.getSize();
								}
							}
							
						}
						// Extracts each nested zip under the same canonical-path rule. An
						// extracted file ending in .zip goes to FileUtils.unzip with a sibling
						// target whose dots become underscores, so fonts.zip gives fonts_zip.
						for (ZipFile cascadeZipFile : cascadeZipFiles) {
							Enumeration<ZipEntry> cascadeEntries = (Enumeration<ZipEntry>) cascadeZipFile
									.entries();
							while (cascadeEntries.hasMoreElements()) {
								ZipEntry entry = (ZipEntry) cascadeEntries
										.nextElement();
								if (!entry.isDirectory()) {
									File target = new File(pdfDir, entry.getName());
									String canonFilename = target.getCanonicalPath();
									if (!canonFilename
											.startsWith(canonBasePath + File.separator)) {
										throw new SecurityException("zt");
									}
									File targetDir = target.getParentFile();
									if (!targetDir.exists()) {
										targetDir.mkdirs();
									}
									FileOutputStream targetFos = new FileOutputStream(
											target);
									InputStream es = cascadeZipFile
											.getInputStream(entry);
									int len = 0;
									while ((len = es.read(downloadBuffer)) > 0) {
										targetFos.write(downloadBuffer, 0, len);
									}
									targetFos.close();
									if (target.getName().endsWith(".zip")) {
										File targetFile = new File(
												pdfDir,
												target.getName().replace('.', '_'));
										FileUtils.unzip(target, targetFile);
									}
								}
							}
							cascadeZipFile.close();
						}
						// Nested zips and the page zip are deleted once everything is unpacked.
						for (String filename : cascades) {
							File cascadeFile = new File(pdfDir,filename);
							cascadeFile.delete();
						}
						pageZip.delete();

					}

				} catch (Throwable t) {

					// downloaded is already true here. So an open or extract failure deletes the
					// zip and re-queues the task while trials remain.
					try {
						pageZip.delete();
						if (downloaded) {
							// now the file is downloaded, try again
							if (--downloadTrialsLeft > 0) {
								addTask(this);
							}else {
								App.getInstance().getEventLogger().trackDownloadFail(
											this.requestedPageNo, this.pdfDir,(unzipFailed?"UNZIP FILE":"OPEN ZIP FILE"));
							}
						}

					} catch (Throwable t2) {}
					return false;
				}

				return pageStore.getPage(requestedPageNo).checkDownloaded();

			} catch (Throwable t) {}

			return false;

		}

		/**
		 * Tasks match only with the same service, kind, directory, page and order. So addTask
		 * skips exact duplicates but still queues a page again under another order.
		 */
		@Override
		public final boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (object == null) {
				return false;
			}
			if (getClass() != object.getClass()) {
				return false;
			}
			DownloadTask other = (DownloadTask) object;
			if (!PdfPPDService.this.equals(other.outer())) {
				return false;
			}
			if (isDownloadTask != other.isDownloadTask) {
				return false;
			}
			if (pdfDir == null) {
				if (other.pdfDir != null) {
					return false;
				}
			} else if (!pdfDir.equals(other.pdfDir)) {
				return false;
			}
			if (requestedPageNo != other.requestedPageNo) {
				return false;
			}
			if (order != other.order) {
				return false;
			}
			return true;
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + PdfPPDService.this.hashCode();
			result = prime * result + (isDownloadTask ? 1231 : 1237);
			result = prime * result
					+ ((pdfDir == null) ? 0 : pdfDir.hashCode());
			result = prime * result + requestedPageNo;
			return result;
		}

		@Override
		public final String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Task{");
			builder.append("mIsDownloadTask=");
			builder.append(isDownloadTask);
			builder.append(", mDownloadTrialsLeft=");
			builder.append(downloadTrialsLeft);
			builder.append(", mPdfDir=");
			builder.append(pdfDir);
			builder.append(", mPPDUrlTemplate=");
			builder.append('\'');
			builder.append(urlTemplate);
			builder.append('\'');
			builder.append(", mPPDAkamaiUrlTemplate=");
			builder.append('\'');
			builder.append(akamaiUrlTemplate);
			builder.append('\'');
			builder.append(", mRequestedPageNo=");
			builder.append(requestedPageNo);
			builder.append(", mOrder=");
			builder.append(order);
			builder.append('}');
			return builder.toString();
		}

		private PdfPPDService outer() {
			return PdfPPDService.this;
		}

	}

	public PdfPPDService() {
	}

	/**
	 * Sends no page list, so onStartCommand queues a listing task for the whole directory.
	 * downloadAll travels as the opened flag, which gives the directory priority. Errors from
	 * starting the service are swallowed.
	 */
	public static final void openPdf(Context context, File directory,
			String akamaiUrlTemplate, String urlTemplate, boolean secureDownload,
			boolean downloadAll) {

		try {
			Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			intent.putExtra("ppdPdfDirPath", directory.getAbsolutePath());
			intent.putExtra("ppdUrlTemplate", urlTemplate);
			intent.putExtra("ppdSecureDownload", secureDownload);
			if (akamaiUrlTemplate != null) {
				intent.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
			}
			intent.putExtra("ppdFlagIsOpened", downloadAll);
			intent.putExtra("ppdFlagCancel", false);
			context.startService(intent);
		} catch (Throwable t) {}

	}

	/**
	 * An empty array returns without starting the service. Otherwise the directory is marked
	 * opened and only the listed pages are queued.
	 */
	public static final void requestPages(Context context, File directory,
			String akamaiUrlTemplate, String urlTemplate,boolean secureDownload,int[] pagesIndex) {
		if (pagesIndex.length == 0) {
			return;
		}
		try {
			Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			intent.putExtra("ppdPdfDirPath", directory.getAbsolutePath());
			intent.putExtra("ppdUrlTemplate", urlTemplate);
			intent.putExtra("ppdSecureDownload", secureDownload);
			if (akamaiUrlTemplate != null) {
				intent.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
			}
			intent.putExtra("ppdFlagIsOpened", true);
			intent.putExtra("ppdFlagCancel", false);
			intent.putExtra("ppdCurrentPages", pagesIndex);
			context.startService(intent);
		} catch (Throwable t) {}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		try {
			wakeLock.release();
		} catch (Throwable t) {

		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		try {
			boolean isOpened;
			File dir;
			int currentPages[];
			String dirname = intent.getStringExtra("ppdPdfDirPath");

			// Kill all tasks
			if (dirname.equals("CANCEL_ALL_TASKS")) {
				cancelAll();
				return START_NOT_STICKY;
			}

			dir = new File(dirname);

			isOpened = intent.getBooleanExtra("ppdFlagIsOpened", false);
			if (isOpened) {
				openedPdfDir = dir;
			}

			currentPages = intent.getIntArrayExtra("ppdCurrentPages");

			if (intent.getBooleanExtra("ppdFlagCancel", false)) {
				cancelFile(dir);
			} else {
				if (currentPages != null) {// download the requested pages
					// A queued task for the same directory serves as the template, so new page
					// tasks share its URLs and store. Otherwise a listing task is built only to be
					// copied and is never queued.
					DownloadTask exemplar = null;
					synchronized (PdfPPDService.this) {
						for (DownloadTask task : ((Iterable<DownloadTask>) tasks)) {
							if (task.pdfDir != null && task.pdfDir.equals(dir)) {
								exemplar = task;
								break;
							}
						}
					}
					if (exemplar == null) {

						exemplar = new DownloadTask(
								dir,
								intent.getStringExtra("ppdUrlTemplate"),
								intent.getStringExtra("ppdAkamaiUrlTemplate"),intent.getBooleanExtra("ppdSecureDownload", false));
					}
					
					int currentPageNo;
					int order = 0;
					// Negative page numbers are skipped without using an order value. For example,
					// pages {5, -1, 7} get orders -10000 and -9999.
					for (int i = 0, l = currentPages.length; i < l; i++) {
						currentPageNo = currentPages[i];
						if (currentPageNo > -1) {
							addTask(new DownloadTask(exemplar, currentPageNo,
									order - 10000));

							order++;
						}
					}

				} else {
					 //download all pdf pages
					this.addTask(new DownloadTask(dir,
							intent.getStringExtra("ppdUrlTemplate"), intent
									.getStringExtra("ppdAkamaiUrlTemplate"),intent.getBooleanExtra("ppdSecureDownload", false)));
				}
			}

		} catch (Throwable tt) {
			return START_NOT_STICKY;
		}

		try {
			PowerManager pW = (PowerManager) getSystemService(Service.POWER_SERVICE);
			if (this.wakeLock == null) {
				this.wakeLock = pW.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"PdfPPDService");
			}
			this.wakeLock.setReferenceCounted(false);
			// 1,800,000 ms is 30 minutes. With reference counting off, repeated starts keep one
			// lock that a single release frees.
			this.wakeLock.acquire(30 * 60 * 1000L);
		} catch (Throwable e) {}
		return START_STICKY;
	}

	/**
	 * An empty queue clears the fields, stops the service and returns null, which ends the worker.
	 * Otherwise the queue is sorted by compareTo and its head is removed.
	 */
	public final synchronized DownloadTask nextTask() {
		if (this.tasks.isEmpty()) {
			this.workerThread = null;
			this.openedPdfDir = null;
			this.stopSelf();
			return null;
		}

		if (this.tasks.size() > 1) {
			Collections.sort(this.tasks);
		}

		DownloadTask next = (DownloadTask) this.tasks.remove(0);

		return next;
	}

	/**
	 * Skips a task equal to one already queued, and starts a worker when none is running.
	 */
	public final synchronized void addTask(DownloadTask toAdd) {
		if (!this.tasks.contains(toAdd)) {
			this.tasks.add(toAdd);
		}

		if (this.workerThread == null && !this.tasks.isEmpty()) {
			this.workerThread = new WorkerThread();
		}
	}

	/**
	 * Removes only queued tasks, so the task the worker is running carries on. The queue is then
	 * always empty, so the service stops.
	 */
	public final synchronized void cancelAll() {

		for (DownloadTask task : new ArrayList<DownloadTask>(this.tasks)) {
			tasks.remove(task);
		}
		if (tasks.isEmpty()) {
			workerThread = null;
			openedPdfDir = null;
			stopSelf();
		}

	}

	/**
	 * Removes only that directory's tasks, and stops the service if nothing else is queued.
	 */
	public final synchronized void cancelFile(File dir) {

		for (DownloadTask task : new ArrayList<DownloadTask>(this.tasks)) {
			if (task.pdfDir != null && dir.equals(task.pdfDir)) {
				tasks.remove(task);
			}
		}
		if (tasks.isEmpty()) {
			workerThread = null;
			openedPdfDir = null;
			stopSelf();
		}

	}

	/**
	 * Gives compareTo the opened directory.
	 */
	static File getOpenedPdfDir(PdfPPDService pdfService) {
		return pdfService.openedPdfDir;
	}

}
