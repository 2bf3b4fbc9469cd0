/*
 * Android Service that downloads groups of issues in the background and shows one notification for
 * their combined progress. Groups waiting in the static pendingDownloads start when evAppInitDone
 * arrives with an AppState. Each start runs a DownloadTask on the app executor and moves the group
 * to activeDownloads. A DownloadTask checks access to each file, starts or opens its download, and
 * records per-file progress in per mille, with -1 for failure, from page broadcasts or zip events.
 * Every update goes through updateProgress, which posts the notification; once all files are
 * finished it drops the group and calls stopIfIdle, which stops the service when DownloadManager
 * is idle and no group is pending or active.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.access.Issue;
import app.download.DownloadManager;
import app.download.ZipDownload;

import listeners.EventListener;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BooleanAsyncTask;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.Diagnostics;

import de.torremex.diezeit.epaper.android.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

public class AutoDownloadService extends Service implements EventListener {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Static, so the queue outlives a single service instance; readers synchronize on the list
     * itself, as in onEvent and stopIfIdle.
     */
    protected static LinkedList<DownloadGroup> pendingDownloads
            = new LinkedList<DownloadGroup>();

    protected NotificationChannel notificationChannel;

    /**
     * Set in onCreate and cleared by onDestroy or stopIfIdle; onEvent ignores events while false,
     * and DownloadTask.onEvent returns false from most branches while it is false.
     */
    protected boolean running;

    /**
     * Holds groups started by onEvent until updateProgress sees all their files finished;
     * DownloadGroup hashes by identity, so each group instance is one entry.
     */
    protected HashSet activeDownloads = new HashSet<>();

    public AutoDownloadService() {
    }

    /**
     * Sums up the progress of all files of a group (in per mille, failed files
     * count as finished) and shows the progress or completed notification.
     * Returns true if all files of the group are finished.
     */
    static boolean updateProgress(AutoDownloadService service, DownloadGroup group, int[] progress) {
        Arrays.toString(progress);
        int logLevel = Diagnostics.logLevel;
        boolean debug = AppConfig.debug;
        boolean complete = false;
        // A failed file (-1) counts as 1000, so failures finish a group instead of blocking it:
        // {500, -1, 1000} gives total 2500 of max 3000 and a progress bar at 2500/3000.
        int total = 0;
        for (int i = 0; i < progress.length; i++) {
            int value = progress[i];
            if (value < 0) {
                total += 1000;
            } else {
                total += value;
            }
        }
        // For an empty array max and total are both 0, so a group without files counts as complete
        // at once.
        int max = progress.length * 1000;
        NotificationManager nm = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        Notification notification = null;
        if (total == max) {
            // The group is removed before stopIfIdle so that its completion can let the service
            // stop.
            service.activeDownloads.remove(group);
            service.stopIfIdle();
            NotificationCompat.Builder builder = group.buildCompletedNotification();
            if (builder != null) {
                builder.setChannelId(service.ensureChannel());
                // setProgress(0, 0, false) clears the bar from the earlier progress notification.
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
                notification = builder.build();
            }
            if (notification != null) {
                int notificationId = PushService.notificationId;
                // Both branches post with id 124, so the completed notification replaces the
                // progress notification.
                nm.notify(124, notification);
            }
            complete = true;
        } else {
            NotificationCompat.Builder builder = group.buildProgressNotification();
            if (builder != null) {
                builder.setChannelId(service.ensureChannel());
                builder.setProgress(max, total, false);
                notification = builder.build();
            }
            if (notification != null) {
                int notificationId = PushService.notificationId;
                nm.notify(124, notification);
            }
        }
        return complete;
    }

    /**
     * Reads the pending and active counts under their own locks; returns true when the service
     * stopped itself.
     */
    private synchronized boolean stopIfIdle() {
        try {
            int pending;
            synchronized (pendingDownloads) {
                pending = pendingDownloads.size();
            }
            int active;
            synchronized (activeDownloads) {
                active = activeDownloads.size();
            }
            if (DownloadManager.isIdle() && pending == 0 && active == 0) {
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
                running = false;
                stopForeground(true);
                stopSelf();
                return true;
            }
            int logLevel = Diagnostics.logLevel;
            boolean debug = AppConfig.debug;
            return false;
        } catch (Throwable t) {
            int logLevel = Diagnostics.logLevel;
            boolean debug = AppConfig.debug;
            return true;
        }
    }

    /**
     * Handled events:
     <br/>
     * evAppInitDone
     <br/>
     * evZipDirReady
     <br/>
     * evZipDirDlError
     */
    @Override
    public boolean onEvent(Object object, final String event) {
        // Events arriving after stopIfIdle or onDestroy cleared running are ignored.
        if(!running) {
            return false;
        }

        int logLevel = Diagnostics.logLevel;
        boolean debug = AppConfig.debug;

        // A group whose start returns false (restored state or negative timestamp) stays queued
        // for a later evAppInitDone.
        if(event.equals("evAppInitDone") && object!=null) {
            AppState app = (AppState)object;

            synchronized(pendingDownloads) {
                Iterator<DownloadGroup> iter = pendingDownloads.iterator();
                while(iter.hasNext()) {
                    DownloadGroup dg = iter.next();
                    if(dg.start(AutoDownloadService.this, app)) {
                        iter.remove();
                        activeDownloads.add(dg);
                    }
                }

                // Returns false once the queue is empty; otherwise the method falls through and
                // returns running.
                if(pendingDownloads.isEmpty()) {
                    // no more pending downloads
                    return false;
                }

            }
        }
        else if(event.equals("evZipDirReady") || event.equals("evZipDirDlError")) {
            // A zip directory finishing or failing may leave nothing to do, so the service checks
            // whether it can stop.
            stopIfIdle();
        }

        return running;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service only runs when started.
        return null; //hide binding
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be true before events arrive, since onEvent drops them otherwise.
        this.running = true;

        AppConfig.getDeviceName();
        int logLevel = Diagnostics.logLevel;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The DISABLE action removes the foreground notification and stops the service; other
        // actions do nothing.
        if(intent!=null && intent.getAction()!=null){
            if(intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DISABLE")){
                // cancel current downloads, remove notification
                stopForeground(true);
                try{
                    throw new NullPointerException();
                }
                catch (Throwable t){}

                stopSelf();
            }
            else{
                intent.getAction();
            }
        }

        int logLevel = Diagnostics.logLevel;
        boolean debug = AppConfig.debug;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.running = false;

        try{
            throw new NullPointerException();
        }
        catch (Throwable t){
            int logLevel = Diagnostics.logLevel;
            boolean debug = AppConfig.debug;
        }

        try{
            throw new NullPointerException();
        }
        catch (Throwable t){}
    }

    /**
     * Subclasses supply the files and both notification builders; DownloadTask stores the files in
     * the files field and indexes progress by the same positions.
     */
    public static abstract class DownloadGroup {

        protected Issue[] files;

        /**
         * Starts the downloads of this group in a background task,
         * unless the app state is restored or has no valid timestamp.
         * Returns true if the task was started.
         */
        public final boolean start(AutoDownloadService service, AppState appState) {
            // Only a fresh state with a non-negative timestamp starts the task; otherwise the
            // caller leaves the group pending.
            if(!appState.isRestored() && appState.getTimestamp() >= 0L) {
                DownloadTask t = new DownloadTask(service, this, appState);
                // Runs on the app's executor with no parameters; the task's constructor carries
                // everything it needs.
                t.executeOnExecutor(App.getExecutor(), null);
                return true;
            }
            return false;
        }

        public abstract NotificationCompat.Builder buildCompletedNotification();

        public abstract NotificationCompat.Builder buildProgressNotification();

        public abstract Issue[] getFiles();

        @Override
        public final boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o != null && DownloadGroup.class == o.getClass()) {
                throw new NullPointerException();
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Identity-based, consistent with equals, so a group can be kept in hash-based
            // collections such as activeDownloads.
            return System.identityHashCode(this);
        }

    }

    /**
     * Checks all files of a group, starts the downloads if necessary
     * and reports the progress of every file in per mille.
     * Returns false if the checks failed with an exception.
     */
    public static final class DownloadTask extends BooleanAsyncTask implements
            EventListener {

        /**
         * Tracks one page-by-page file; registering needs calls[index], so runInBackground stores
         * the ZipDownload before creating the listener.
         */
        final class ProgressListener implements PdfPPDService.PageListener {

            protected int index,
                    failures = 0;

            PdfPPDService.PPDBroadcastReceiver receiver;

            ProgressListener(AutoDownloadService service, int index) {
                this.index = index;
                this.receiver = PdfPPDService.registerPageReceiver(
                        service, calls[index].getDirectory(), this);
            }

            @Override
            public final void onPagesAvailable(int pagesProcessed, int page,
                    boolean[] available) {
                // Progress is the share of available pages: 3 of 8 gives 1000 * 3 / 8 = 375;
                // failures counts callbacks whose requested page was not available.
                int loaded = 0;
                boolean unregister;
                try {
                    if(page >= 0 && !available[page]) {
                        this.failures++; // currently requested page failed!
                    }

                    for(int i=0; i < available.length; i++){
                        if(available[i]){
                            loaded = loaded + 1;
                        }
                    }
                    progress[index] = 1000 * loaded / available.length;
                }
                catch(Throwable t) {
                    // progress of this file stays unchanged
                }

                // The listener is done when every page is loaded or failed, or when a callback
                // without a requested page (page < 0) finds all pages loaded.
                unregister = ((loaded + failures) == available.length)
                        || (page < 0 && loaded == available.length);
                // Any failed page marks the whole file as failed (-1), which updateProgress counts
                // as finished.
                if(unregister && failures > 0) {
                    // set progress to error
                    progress[index] = -1;
                }

                boolean complete = AutoDownloadService.updateProgress(
                        service, group, progress);

                if(complete || progress[index] == 1000 || unregister) {
                    // all done
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }

        }

        /**
         * calls and receivers are set only for page-by-page files, so a null entry means that file
         * reports through zip events; progress holds per-mille values or -1 per file.
         */
        protected ZipDownload[] calls;
        protected ProgressListener[] receivers;
        protected int[] progress;

        protected AutoDownloadService service;
        protected DownloadGroup group;
        protected AppState appState;

        public DownloadTask(
                AutoDownloadService service, DownloadGroup group,
                AppState appState) {
            this.service = service;
            this.group = group;
            this.appState = appState;
        }

        @Override
        protected Boolean runInBackground() {
            try {
                // Files are fetched once here; onEvent later matches events against this same
                // array.
                group.files = group.getFiles();
                if(group.files != null) {
                    this.calls = new ZipDownload[group.files.length];
                    this.receivers = new ProgressListener[group.files.length];
                    this.progress = new int[group.files.length];
                    Arrays.fill(this.progress, 0);

                    for(int i=0; i < group.files.length; i++) {
                        Issue file = group.files[i];
                        boolean pPkg = App.getInstance().getPurchaseCache().hasAccess(file);
                        if(pPkg) {
                            if(App.getInstance().openDocument(file)) {
                                App.getInstance().getEventLogger()
                                        .setDownloadState(
                                                file.getId(), System.currentTimeMillis() / 1000, true);

                                // Registered for download errors before choosing between the
                                // page-by-page and zip paths.
                                Events.register("evZipDirDlError", DownloadTask.this);

                                if(file.isPageByPage()) {
                                    file.toString();
                                    int logLevel = Diagnostics.logLevel;
                                    boolean debug = AppConfig.debug;

                                    ZipDownload dl = App.getInstance().createDownloadTask(file);
                                    this.calls[i] = dl;
                                    this.receivers[i] = new ProgressListener(service, i);
                                }
                                else{
                                    file.toString();
                                    int logLevel = Diagnostics.logLevel;
                                    boolean debug = AppConfig.debug;

                                    // register listeners
                                    Events.register(file.getPdfZipEvent(), DownloadTask.this);
                                    Events.register("evZipDirReady", DownloadTask.this);
                                }
                            }
                            else {
                                ZipDownload dl = App.getInstance().createDownloadTask(file);

                                // Only state 3 is acted on: page-by-page files get a listener
                                // before openPdf starts delivering pages, and other files are
                                // marked 1000.
                                if(dl.getState() == 3) {
                                    if(file.isPageByPage()) {
                                        this.calls[i] = dl;
                                        this.receivers[i] = new ProgressListener(service, i);

                                        boolean secure = App.getInstance().isSecureDownload();
                                        PdfPPDService.openPdf(
                                                App.getInstance(),
                                                dl.getDirectory(), file.getRemoteZipUrl(),
                                                file.getZipFileName(), secure, false
                                        );
                                    }
                                    else{
                                        this.progress[i] = 1000;
                                        AutoDownloadService.updateProgress(
                                                service, group, progress
                                        );
                                    }
                                }
                                else {
                                    file.toString();
                                    int logLevel = Diagnostics.logLevel;
                                    boolean debug = AppConfig.debug;
                                }
                            }
                            int logLevel = Diagnostics.logLevel;
                            boolean debug = AppConfig.debug;
                        }
                        else {
                            int logLevel = Diagnostics.logLevel;
                            boolean debug = AppConfig.debug;
                            this.progress[i] = -1;
                            AutoDownloadService.updateProgress(service, group, progress);
                        }
                    }
                }

                // With no files the group is reported with an empty array, which updateProgress
                // treats as complete, so the group is removed.
                if(group.files == null || group.files.length == 0) {
                    if(progress == null){
                        progress = new int[0];
                    }
                    AutoDownloadService.updateProgress(service, group, progress);
                }

                Objects.toString(appState);
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
            }
            catch(Throwable t) {
                Objects.toString(appState);
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Falls back to the app's current state; if there is none, the exception is caught
                // here and the task still runs.
                if(appState == null)
                    appState = App.getInstance().getState();
                if(appState == null)
                    throw new IllegalStateException("no AppState!");

                Objects.toString(appState);
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
            }
            catch(Throwable t) {
                Objects.toString(appState);
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                Objects.toString(appState);
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
            }
            catch(Throwable t) {
                Objects.toString(appState);
                int logLevel = Diagnostics.logLevel;
                boolean debug = AppConfig.debug;
            }
        }

        @Override
        public boolean onEvent(Object value, String key) {
            int logLevel = Diagnostics.logLevel;
            boolean debug = AppConfig.debug;

            // Finds the file whose zip event name matches the download and stores
            // scaleProgress(1000) as its per-mille value.
            if(key.equals("evZipDirReady")) {
                ZipDownload zip = (ZipDownload)value;
                for(int i=0; i < group.files.length; i++) {
                    Issue f = group.files[i];
                    if(f.getPdfZipEvent().equals(zip.eventName())) {
                        int prog = zip.scaleProgress(1000);
                        progress[i] = zip.scaleProgress(1000);

                        AutoDownloadService.updateProgress(service, group, progress);

                        // Returns true while the service runs and this file is below 1000.
                        boolean loading = service.running && prog < 1000;
                        debug = AppConfig.debug;
                        return loading;
                    }
                }

                return service.running;
            }
            else if(key.equals("evZipDirDlError")) {
                // A failed download sets that file to -1; if the group is then complete, the
                // file's page receiver is unregistered.
                ZipDownload zip = (ZipDownload)value;
                for(int i=0; i < group.files.length; i++) {
                    Issue f = group.files[i];
                    if(f.getPdfZipEvent().equals(zip.eventName())) {
                        this.progress[i] = -1;
                        boolean complete = AutoDownloadService.updateProgress(service, group, progress);

                        if(complete && this.receivers!=null && this.receivers[i]!=null) {
                            try{
                                service.unregisterReceiver(this.receivers[i].receiver);
                            }
                            catch (Throwable t){
                                logLevel = Diagnostics.logLevel;
                                debug = AppConfig.debug;
                            }

                        }

                        // Returns true only while the service runs and the group still has
                        // unfinished files.
                        boolean loading = service.running && !complete;
                        debug = AppConfig.debug;
                        return loading;
                    }
                }

                boolean running = service.running;
                debug = AppConfig.debug;
                return running;
            }
            else {
                // Here the event key itself is the file's zip event; files without a page listener
                // store the scaled progress directly.
                for(int i=0; i < group.files.length; i++) {
                    Issue f = group.files[i];
                    if(f.getPdfZipEvent().equals(key)) {
                        ZipDownload zip = (ZipDownload)value;
                        if(calls[i] == null) {
                            int prog = zip.scaleProgress(1000);
                            progress[i] = zip.scaleProgress(1000);

                            AutoDownloadService.updateProgress(service, group, progress);

                            boolean loading = service.running && prog < 1000;
                            debug = AppConfig.debug;
                            return loading;
                        }
                        else {
                            int pages = f.getPages();
                            int prog = zip.scaleProgress(1000);
                            // For page-by-page files the scaled progress is divided by the page
                            // count: 800 over 4 pages stores 200.
                            progress[i] = prog / pages;

                            AutoDownloadService.updateProgress(service, group, progress);

                            boolean loading = service.running && prog < 1000;
                            debug = AppConfig.debug;
                            return loading;
                        }
                    }
                }
            }

            // An event that matches no file returns false.
            debug = AppConfig.debug;
            return false;
        }
    }

    /**
     * From API 26 the channel is created once with high importance, lights and vibration, then
     * cached in notificationChannel; older versions return NotificationChannel.DEFAULT_CHANNEL_ID.
     */
    public final String ensureChannel() {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= 26) { // Oreo
            if (notificationChannel == null) {
                String name = App.getInstance().getString(R.string.autoDownloadNotificationChannelName);
                String description = App.getInstance().getString(R.string.autoDownloadNotificationChannelDescription);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel("auto_download_channel_01", name, importance);
                notificationChannel = channel;
                channel.setDescription(description);
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                channel.enableLights(true);
                channel.enableVibration(true);
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE
                );
                notificationManager.createNotificationChannel(channel);
            }
            else {
                channel = notificationChannel;
            }

            // Both the new and the cached channel return the same id, "auto_download_channel_01".
            return channel.getId();
        }
        else {
            return NotificationChannel.DEFAULT_CHANNEL_ID;
        }
    }


}
