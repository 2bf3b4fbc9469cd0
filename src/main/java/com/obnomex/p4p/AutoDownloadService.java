/*
 * A started service that holds automatic PDF download requests until app initialisation finishes.
 * The static starters send intents to onStartCommand. It validates them and stores each one as an
 * id-to-request-timestamp entry in one of two SparseArrays. It then makes sure the payment library
 * exists and starts app initialisation. The actual work begins only in uiEvent: an evAppInitDone
 * with status 1 and no failure launches AutoDownloadQueueTask on a background executor. ZipDir
 * ready and download-error events both remove matching documents from docsToDownload, and the
 * service stops itself once that list is empty.
 */
package com.obnomex.p4p;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.UiEventDispatcher;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.DebugLog;
import com.obnomex.util.zip.dir.ZipDir;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoDownloadService extends Service implements UiEventListener {

    /**
     * Set in onCreate and cleared in onDestroy; while false, uiEvent returns at once and ignores
     * the event.
     */
    protected boolean running;
    protected int maxParallel = 10;
    /**
     * Pending group requests keyed by group id, with the request timestamp as value; a second
     * request for the same group replaces the earlier timestamp. Writes are synchronized on the
     * array itself.
     */
    protected SparseArray<Long> downloadGroupTimestamps;
    /**
     * Same as downloadGroupTimestamps but keyed by single PDF id.
     */
    protected SparseArray<Long> downloadPdfTimestamps;
    /**
     * Documents still waiting for a ZipDir outcome. Every iteration and clear here is synchronized
     * on the list, so code on other threads must lock the same object.
     */
    protected List<PdfDocument> docsToDownload;

    /**
     * Builds an explicit intent with the group id and the current App timestamp and hands it to
     * onStartCommand through startService; a negative group id is rejected there.
     */
    public static void startDownloadLatestPdf(int pGroupId) {
        Intent qIntent = new Intent(App.getInstance(), AutoDownloadService.class);
        qIntent.setAction("com.obnomex.p4p.AutoDownloadService.DownloadLatestPdf");
        qIntent.putExtra("com.obnomex.p4p.AutoDownloadService.PdfGroupId", pGroupId);
        qIntent.putExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", App.getInstance().getCurrentTimestamp());
        App.getInstance().startService(qIntent);
    }

    public static void startDownloadPdf(int pPdfId) {
        Intent qIntent = new Intent(App.getInstance(), AutoDownloadService.class);
        qIntent.setAction("com.obnomex.p4p.AutoDownloadService.DownloadPdf");
        qIntent.putExtra("com.obnomex.p4p.AutoDownloadService.PdfId", pPdfId);
        qIntent.putExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", App.getInstance().getCurrentTimestamp());
        App.getInstance().startService(qIntent);
    }

    /**
     * All per-instance collections are created here, which Android runs before the first
     * onStartCommand, and the service subscribes to the three events that uiEvent handles.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        downloadGroupTimestamps = new SparseArray<>();
        downloadPdfTimestamps = new SparseArray<>();
        docsToDownload = new ArrayList<>();
        UiEventDispatcher.addListener("evAppInitDone", this);
        UiEventDispatcher.addListener("evZipDirReady", this);
        UiEventDispatcher.addListener("evZipDirDlError", this);
        DebugLog.trace();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Cleared under the same lock that uiEvent holds while iterating, so a concurrent removal
        // never meets a half-cleared list.
        synchronized (docsToDownload) {
            docsToDownload.clear();
        }
        DebugLog.trace();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int rv;
        // A null intent is what the system delivers when it restarts a START_STICKY service with
        // no pending intent, so nothing is done and the restart is not made sticky again.
        if (intent == null || intent.getAction() == null) {
            /* We don't know what to do. */
            DebugLog.trace();
            rv = Service.START_NOT_STICKY;

        } else if (intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DownloadLatestPdf")) {
            // Missing extras fall back to -1, so an intent without id or timestamp fails the check
            // below; for example, an absent PdfGroupId gives -1 and START_NOT_STICKY.
            int pGroupId = intent.getIntExtra("com.obnomex.p4p.AutoDownloadService.PdfGroupId", -1);
            long pReqTimestamp = intent.getLongExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", -1);
            if (pGroupId < 0 || pReqTimestamp < 0) {
                /* Invalid information. */
                rv = Service.START_NOT_STICKY;
                DebugLog.trace();
            } else {
                /* Add this to the pending requests queue. */
                synchronized (downloadGroupTimestamps) {
                    downloadGroupTimestamps.put(pGroupId, pReqTimestamp);
                }
                /* Initialise when the payment library instance is missing; errors are ignored. */
                if (PayLib.getInstance() == null) {
                    // Any Throwable from initPayLib is swallowed, so app initialisation below
                    // still starts.
                    try {
                        App.getInstance().initPayLib();
                    } catch (Throwable qIg) {
                    }
                }
                // Downloads do not start here; they start when uiEvent receives a successful
                // evAppInitDone.
                App.getInstance().startAppInit(true);
                // Sticky, so the system may recreate the service while requests are pending; such
                // a restart arrives with a null intent, which the first branch handles.
                rv = Service.START_STICKY;
                DebugLog.trace();
            }

        } else if (intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DownloadPdf")) {
            int pPdfId = intent.getIntExtra("com.obnomex.p4p.AutoDownloadService.PdfId", -1);
            // Same validation and queueing as the group branch, keyed by PDF id.
            long pReqTimestamp = intent.getLongExtra("com.obnomex.p4p.AutoDownloadService.ReqTimestamp", -1);
            if (pPdfId < 0 || pReqTimestamp < 0) {
                /* Invalid information. */
                rv = Service.START_NOT_STICKY;
                DebugLog.trace();
            } else {
                /* Add this to the pending requests queue. */
                synchronized (downloadPdfTimestamps) {
                    downloadPdfTimestamps.put(pPdfId, pReqTimestamp);
                }
                /* Initialise when the payment library instance is missing; errors are ignored. */
                if (PayLib.getInstance() == null) {
                    try {
                        App.getInstance().initPayLib();
                    } catch (Throwable qIg) {
                    }
                }
                App.getInstance().startAppInit(true);
                rv = Service.START_STICKY;
                DebugLog.trace();
            }

        } else {
            // Unknown action: ignored.
            rv = Service.START_NOT_STICKY;
            DebugLog.trace();
        }
        return rv;
    }

    @Override
    public final boolean uiEvent(String pEvent, Object pData) {
        if (!running) {
            /* If the service has been stopped, no further UI events interested for us anymore. */
            return false;
        }

        DebugLog.trace();

        // Only status 1 without the failed flag starts the queue task; any other init outcome is
        // just traced, and the stored requests stay as they are.
        if (pEvent.equals("evAppInitDone") && pData != null) {
            final AppInitEvent pInitEvent = (AppInitEvent) pData;
            if (pInitEvent.getStatus() == 1 && !pInitEvent.isFailed()) {
                /* Process the pending download requests in a background task. */
                CompatAsyncTask<Void, Void, Boolean> qTask = new AutoDownloadQueueTask(this, pInitEvent);
                // API level 10 and below use plain execute; newer versions run the task on the
                // shared App executor.
                if (Build.VERSION.SDK_INT <= 10) {
                    qTask.execute((Void[])null);
                } else {
                    qTask.executeOnExecutor(App.getExecutor(), (Void[])null);
                }
            } else {
                DebugLog.trace();
            }

        } else if (pEvent.equals("evZipDirReady") && pData != null) {
            // A ClassCastException or other failure is logged and does not skip the emptiness
            // check below. Every entry whose id matches the ZipDir doc id is removed, duplicates
            // included.
            try {
                ZipDir pZipDir = (ZipDir) pData;
                synchronized (docsToDownload) {
                    for (Iterator<PdfDocument> pIterator = docsToDownload.iterator(); pIterator.hasNext();) {
                        if (pIterator.next().getId() == pZipDir.getDocId()) {
                            pIterator.remove();
                        }
                    }
                }
            } catch (Throwable pErr) {
                Log.e("AutoDownloadService", "Processing ZIPDIR_READY event FAILED!", pErr);
            }
            // Checked outside the lock. Example: with docs 5 and 7 queued, a ready event for 5
            // leaves one entry and the service keeps running; the next event for 7 empties the
            // list and stopSelf is called. An event that arrives while the list is already empty
            // also stops the service.
            if (docsToDownload.size() == 0) {
                DebugLog.trace();
                stopSelf();
            }

        } else if (pEvent.equals("evZipDirDlError") && pData != null) {
            // A failed download counts as finished: the document is removed exactly as on success.
            try {
                ZipDir pZipDir = (ZipDir) pData;
                synchronized (docsToDownload) {
                    for (Iterator<PdfDocument> pIterator = docsToDownload.iterator(); pIterator.hasNext();) {
                        if (pIterator.next().getId() == pZipDir.getDocId()) {
                            pIterator.remove();
                        }
                    }
                }
            } catch (Throwable pErr) {
                Log.e("AutoDownloadService", "Processing ZIPDIR_DOWNLOAD_ERROR event FAILED!", pErr);
            }
            if (docsToDownload.size() == 0) {
                DebugLog.trace();
                stopSelf();
            }
        }
        // Returns the current running flag.
        return running;
    }
}
