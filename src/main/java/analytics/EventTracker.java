/*
 * Collects app events as JSON, stores them through EventStore and uploads them in batches to a URL
 * named by a remote config. Config gathers app and device details, and its init builds the single
 * EventTracker. trackEvent builds an event; in the main process it queues add and save tasks on a
 * single-thread scheduler, and in other processes it passes the event through the MessageBus to
 * handleMessage. scheduleSendEvents spaces uploads by the remote minimum interval, and sendEvents
 * posts a batch with device and common parameters, then reports the outcome with markSent.
 * createEncryptedStream writes bytes XORed with a rolling key.
 */
package analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ServerConfig;
import com.obnomex.p4p.SessionState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventTracker implements MessageBus.MessageHandler, TrackingManager.TrackingListener {

    /**
     * Positional keys for trackEvent params: the first argument goes under p1 and the eleventh
     * under p11. The array length also caps how many params one event may carry.
     */
    private final static String[] paramKeys = new String[] { "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11" };
    final static MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Set only by Config.init, so it stays null until init runs; getInstance and isTester read it.
     */
    protected static EventTracker instance;

    /**
     * Settings object: its setters take effect only before init, and init fills every detail still
     * null before creating the tracker from it.
     */
    public final static class Config {
        protected boolean loggingEnabled = false;
        protected boolean initialized = false;
        protected String configPrefix = null;
        protected String packageName = null;
        protected String appVersion = null;
        protected String deviceInfo = null;
        protected String deviceSignature = null;
        protected boolean mainProcess = true;
        protected Application application;
        protected String serverUrl;
        protected TrackingManager.TrackingListener listener;
        protected File eventsFile;
        protected File configFile;
        protected boolean useProduction;

        /**
         * The prefix takes the place of the package name both as the application_id sent with
         * uploads and as the start of the remote config file name.
         */
        public final void setConfigPrefix(String prefix) {
            if (initialized)
                return;
            configPrefix = prefix;
        }

        public final void disableLogging() {
            if (initialized)
                return;
            loggingEnabled = false;
        }

        /**
         * Marks this process as secondary, so trackEvent forwards its events through the
         * dispatcher instead of storing them here.
         */
        public final void disableMainProcess() {
            if (initialized)
                return;
            mainProcess = false;
        }

        /**
         * Runs at most once; later calls return at once, and the setters stop working after it.
         */
        public final void init() {
            if (initialized)
                return;
            initialized = true;

            if (ServerConfig.current == null) {
                ServerConfig.init();
            }
            serverUrl = useProduction ? ServerConfig.current.productionBaseUrl : ServerConfig.current.developmentBaseUrl;

            if (packageName == null) {
                packageName = application.getPackageName();
            }

            if (configPrefix == null) {
                configPrefix = application.getPackageName();
            }

            // Example: with prefix "com.example.app" the URL is the chosen base URL followed
            // directly by "com.example.app.config.json"; no separator is added between them.
            serverUrl += configPrefix + ".config.json";

            // The version has the form "versionName(versionCode)", e.g. "2.1(21)"; if the lookup
            // throws, the "0.0.0(0)" default stays.
            if (appVersion == null) {
                appVersion = "0.0.0(0)";
                try {
                    PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                    String ret = pInfo.versionName + "(" + pInfo.versionCode + ")";
                    appVersion = ret;
                }
                catch (Throwable t) { }
            }

            if (deviceInfo == null) {
                if (deviceSignature == null) {
                    // Screen size in dp with the shorter side first, so orientation does not
                    // change it: 1080x2340 px at density 2.75 gives 393 and 851. If anything
                    // throws, the zeros remain and the signature ends in "0x0;0".
                    int[] data = new int[3];
                    try {
                        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        // getRealMetrics overwrites the getMetrics values with the full display
                        // size, including system decoration areas.
                        display.getRealMetrics(metrics);

                        float density  = application.getResources().getDisplayMetrics().density;

                        int height = Math.round(metrics.heightPixels / density);
                        int width  = Math.round(metrics.widthPixels / density);
                        if (width > height) {
                            data[0] = height;
                            data[1] = width;
                        } else {
                            data[0] = width;
                            data[1] = height;
                        }
                        data[2] = metrics.densityDpi;
                    }
                    catch (Throwable t) { }
                    deviceSignature = Build.MANUFACTURER + ";" + Build.MODEL + ";" + data[0] + "x" + data[1] + ";" + data[2];
                }
                deviceInfo = deviceSignature;
            }

            // The tracker is created only here, so getInstance returns null until init has run.
            instance = new EventTracker(this);
        }

        /**
         * Creates the shared TrackingManager if none exists yet, so the opt-out checks elsewhere
         * have an instance. Both data files live in the app's internal files directory, and the
         * production server is the default.
         */
        protected Config(Application application, TrackingManager.TrackingListener listener) {
            super();
            this.application = application;

            if (TrackingManager.getInstance() == null) {
                TrackingManager.init(application);
            }

            this.listener = listener;

            eventsFile = new File(application.getFilesDir(), "p4plife.anq");
            configFile = new File(application.getFilesDir(), "p4plife.anc");

            useProduction = true;
        }
    }

    protected MessageBus dispatcher;
    protected ScheduledExecutorService scheduler;

    protected Config config;
    protected RemoteConfig remoteConfig;
    protected EventStore eventStore;
    protected OkHttpClient httpClient;
    /**
     * Seconds timestamp of the last upload attempt. It is written under the tracker's lock in
     * sendEvents and read through the synchronized getter, because scheduling and sending may run
     * on different threads.
     */
    protected long lastSentTime;
    protected synchronized long getLastSentTime() {
        return lastSentTime;
    }
    /**
     * Filled by the listener before each upload and sent as the cp JSON. The same map is reused,
     * so its entries persist between uploads.
     */
    protected HashMap commonParams = new HashMap();
    /**
     * Order matters here. config must be set before SessionTracker is built, because it reads the
     * application from config. The dispatcher must also exist first, because SessionTracker adds
     * itself to its handler list.
     */
    protected EventTracker(Config config) {
        super();
        this.config = config;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        dispatcher = new MessageBus(this);
        dispatcher.handlers.add(this);
        new SessionTracker(this);
        eventStore = new EventStore(this);
        remoteConfig = new RemoteConfig(this);

        TrackingManager.getInstance().addListener(this);
    }

    /**
     * Accepts events forwarded from other processes. It returns true for this key in every
     * process, but only the main process stores the event.
     */
    @Override
    public final boolean handleMessage(String key, String message) {
        if (key.equals("sendEventMultiprocess")) {
            if (config.mainProcess) {
                try {
                    JSONObject eventJson = new JSONObject(message);
                    // The scheduler has a single thread, so the add task runs before the save
                    // task, and both run before any send queued after them.
                    eventStore.tracker.scheduler.execute(new AddEventTask(eventStore, eventJson));
                    eventStore.tracker.scheduler.execute(new SaveEventsTask(eventStore));
                    scheduleSendEvents(false);
                }
                catch (Throwable t) { }
            }
            return true;
        }
        return false;
    }

    /**
     * Queues an upload on the scheduler. Unless force is set, the upload waits until the remote
     * minimum interval has passed since the last attempt. Example: last attempt at 100 s, now 104
     * s, interval 10 gives remaining 6, so sendEvents runs in 6 s. Nothing is scheduled while
     * opted out, without an available remote config, or without a url.
     */
    public final void scheduleSendEvents(final boolean force) {
        if (TrackingManager.getInstance().isTrackingOptedOut()) {
            return;
        }

        if (remoteConfig == null || !remoteConfig.isAvailable()) {
            return;
        }
        String url = remoteConfig.json.optString("url");
        if (!remoteConfig.isAvailable() || url == null || url.length() <= 0) {
            return;
        }

        long diff = (currentTimeSeconds() - getLastSentTime());
        long remaining = remoteConfig.json.optLong("minRequestIntervalSeconds", 10l) - diff;
        if (!force && remaining > 0) {
            scheduler.schedule(new Runnable() {
                public final void run() { EventTracker.this.sendEvents(force); }
            }, remaining, TimeUnit.SECONDS);
            return;
        }
        else {
            scheduler.execute(new Runnable() {
                public final void run() { EventTracker.this.sendEvents(force); }
            });
        }
    }

    /**
     * Runs on the scheduler. It repeats the opt-out, config and interval checks because they may
     * have changed since scheduling; a non-forced call that arrives early just returns and waits
     * for another trigger.
     */
    protected final void sendEvents(final boolean force) {
        if (TrackingManager.getInstance().isTrackingOptedOut()) {
            return;
        }

        if (remoteConfig == null || !remoteConfig.isAvailable()) {
            return;
        }

        String url = remoteConfig.json.optString("url");
        if (!remoteConfig.isAvailable() || url == null || url.length() <= 0) {
            return;
        }

        try {
            long now = currentTimeSeconds();
            long diff = (now - getLastSentTime());
            long remaining = (remoteConfig.json.optLong("minRequestIntervalSeconds", 10l) - diff);
            if (!force && remaining > 0) {
                logDebug("sendEventsImpl needs to wait " + remaining + " seconds..");
                return;
            }
            else {
                // A missing SessionState throws into the catch below, which reports
                // markSent(false).
                if (SessionState.getInstance() == null) {
                    throw new IllegalStateException();
                }
                String adid = SessionState.getInstance().getAndroidIdHash();

                ((App)config.listener).fillRequestParams(commonParams);

                logDebug("sendEventsImpl( force=" + force + " ) attempt to send..");

                // The attempt time is stamped before the batch is taken, so the interval counts
                // from this attempt even when the request fails or nothing is sent.
                synchronized (this) {
                    lastSentTime = currentTimeSeconds();
                }

                int maxEventsPerRequest = remoteConfig.json.optInt("maxEventsPerRequest", 10);
                // A request carries at most maxEventsPerRequest events (10 if the config lacks the
                // key). Further events wait for the follow-up send that is scheduled after a
                // success.
                JSONArray events = eventStore.takeBatch(maxEventsPerRequest);

                // An empty batch still reports markSent(false) before returning.
                if (events.length() == 0) {
                    logDebug(" -> nothing to send..");
                    eventStore.markSent(false);
                    return;
                }

                OkHttpClient http = getHttpClient();
                final Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(remoteConfig.json.optString("url"));

                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("udid", adid);
                formBuilder.add("application_id", config.configPrefix);
                formBuilder.add("pkg", config.packageName);
                formBuilder.add("libv", "android-1");
                formBuilder.add("os", Build.VERSION.RELEASE);
                formBuilder.add("sys", "Android");
                formBuilder.add("app", config.appVersion);
                formBuilder.add("dev", config.deviceInfo);
                formBuilder.add("lang", Locale.getDefault().getLanguage());

                {
                    Configuration conf = config.application.getResources().getConfiguration();
                    // mcc and mnc are joined as plain decimals without zero padding: 310 and 260
                    // give "310260", and mnc 1 gives "3101".
                    formBuilder.add("car", Integer.toString(conf.mcc) + Integer.toString(conf.mnc));
                }

                formBuilder.add("time", Long.toString(currentTimeSeconds()));

                {
                    boolean gcmEnabled = NotificationManagerCompat.from(config.application).areNotificationsEnabled();
                    formBuilder.add("push", gcmEnabled ? "1" : "0");
                }

                // install_date is the first install time in seconds; -1 marks a failed lookup and
                // leaves the field out.
                long installTime = -1;
                try {
                    PackageInfo pi = config.application.getPackageManager().getPackageInfo(config.application.getPackageName(), 0);
                    installTime = pi.firstInstallTime / 1000L;
                }
                catch (Throwable t) {
                }
                if (installTime > -1) {
                    formBuilder.add("install_date", Long.toString(installTime));
                }

                {
                    JSONObject cpJson = new JSONObject();
                    // Only non-null values are copied, each as its toString text.
                    for (String key : (Set<String>) commonParams.keySet()) {
                        Object value = commonParams.get(key);
                        if (value != null) {
                            cpJson.put(key, value.toString());
                        }
                    }

                    // The tester flag follows the marker file on every send, so removing the file
                    // clears the flag at the next upload.
                    if (isTester()) {
                        cpJson.put("tester", "1");
                    } else {
                        cpJson.remove("tester");
                    }

                    formBuilder.add("cp", cpJson.toString());
                    formBuilder.add("ev", events.toString());
                }

                reqBuilder.method("POST", formBuilder.build());
                // A synchronous call, which blocks the scheduler thread for up to the 60-second
                // timeouts set in getHttpClient.
                Response response = http.newCall(reqBuilder.build()).execute();
                boolean ok = false;
                response.headers();
                String responseString = response.body().string();

                org.json.JSONObject json = new org.json.JSONObject(responseString);
                // Success needs a JSON body whose status equals "ok", ignoring case. A missing
                // status counts as "error", and a non-JSON body throws into the catch.
                ok = json.optString("status", "error").equalsIgnoreCase("ok");

                eventStore.markSent(ok);
                if (ok) {
                    // After a success, another non-forced send is scheduled to drain the remaining
                    // events. Because lastSentTime was just set, it waits the full minimum
                    // interval.
                    scheduleSendEvents(false);
                }
            }
        }
        catch (Throwable t) {
            // Any failure, including network errors, ends with markSent(false).
            logError("sendEventsImpl", t);
            eventStore.markSent(false);
        }
    }

    /**
     * Builds an event and queues it here, or hands it to the main process. More than 11 params
     * throws IllegalArgumentException before the try; any later failure is logged and swallowed.
     * Does nothing while opted out or when config is null.
     */
    public final void trackEvent(final String name, final Object... params) {
        if (TrackingManager.getInstance().isTrackingOptedOut()) {
            return;
        }

        if (config == null) {
            logDebug("NOT INITIALIZED -> dropping event: " + name);
            return;
        }

        if (params != null && params.length > paramKeys.length) {
            throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( " + params.length + " )");
        }

        try {
            JSONObject eventJson = new JSONObject();
            eventJson.put("t", Long.toString(currentTimeSeconds()));
            eventJson.put("c", name);

            // Network code n is 0 when there is no active network or it is not connected, 2 for
            // mobile, 3 for Wi-Fi and 1 for any other connected type. If the lookup throws, 0 is
            // kept.
            int networkType = 0;
            try {
                ConnectivityManager connManager =
                    (ConnectivityManager) config.application.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo =
                    connManager.getActiveNetworkInfo();

                networkType =
                    networkInfo == null ?
                        0
                        :
                            (networkInfo.isConnected()
                                ?
                                    (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ?
                                        2
                                        :
                                        (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ?
                                            3
                                            :
                                            1)
                                    )
                                :
                                    0
                            );
            } catch (Throwable t) {
                logError("getNetworkType", t);
            }

            eventJson.put("n", Integer.toString(networkType));

            // Params keep their position even when one is skipped: trackEvent("buy", "a", null, 5)
            // stores p1 "a" and p3 "5", with no p2.
            if (params != null) {
                for (int i = 0; i < params.length; ++i) {
                    Object value = params[i];
                    if (value != null) {
                        eventJson.put(paramKeys[i], value.toString());
                    }
                }
            }

            logDebug("trackEvent: " + eventJson);

            if (config.mainProcess) {
                if (!TrackingManager.getInstance().isTrackingOptedOut()) {
                    eventStore.tracker.scheduler.execute(new AddEventTask(eventStore, eventJson));
                    eventStore.tracker.scheduler.execute(new SaveEventsTask(eventStore));
                    scheduleSendEvents(false);
                }
            }
            else {
                // In a secondary process, the JSON text goes to the dispatcher under the key that
                // handleMessage accepts in the main process.
                dispatcher.send("sendEventMultiprocess", eventJson.toString());
            }
        }
        catch (Throwable t) {
            logError("trackEvent", t);
        }
    }

    /**
     * Output appears only once a config with loggingEnabled is set; both logging methods use the
     * tag "h".
     */
    public final void logDebug(String message) {
        if (config != null && config.loggingEnabled) {
            Log.i("h", message);
        }
    }

    public final void logError(String message, Throwable t) {
        if (config != null && config.loggingEnabled) {
            Log.e("h", message, t);
        }
    }

    public static EventTracker getInstance() { return instance; }

    public static Config createConfig(Application application, TrackingManager.TrackingListener listener) {
        return new Config(application, listener);
    }

    /**
     * Milliseconds are truncated, so 1999 ms gives 1 s; every timestamp in events and requests
     * uses this unit.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * A marker file in the app's external files directory, named with the package name, turns
     * tester mode on. Any exception, such as instance still being null, gives false.
     */
    public static boolean isTester() {
        try {
            return new File(instance.config.application.getExternalFilesDir(null),"is_p4plife_tester_" + instance.config.application.getPackageName()).exists();
        } catch (Throwable t) {
            return false;
        }
    }

    // Writes XOR-obfuscated bytes; after each full key cycle the key is mixed with the last written byte.
    static OutputStream createEncryptedStream(File target) throws IOException {
        // placeholder key bytes
        final byte[] xorKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // FileOutputStream replaces any existing contents, so each stream rewrites the whole file.
        if (!target.exists()) {
            target.createNewFile();
        }
        target.canWrite();
        final FileOutputStream fos = new FileOutputStream(target);
        final BufferedOutputStream bos = new BufferedOutputStream(fos);

        // Working copy of the key, which the returned stream changes as it writes.
        final byte[] localKey = new byte[8];
        System.arraycopy(xorKey, 0, localKey, 0, 8);

        final int localKeyLength = localKey.length;
        return new OutputStream() {
            int position = 0;

            // Each byte is XORed with the key byte at position. After every 8 bytes, each key byte
            // is XORed with the last output byte, so the key depends on all earlier output.
            // XorInputStream mixes its key with the same stored byte, which keeps reader and
            // writer in step when both start from the same key.
            public final void write(int i) throws java.io.IOException {
                int result = ((i ^ localKey[position]) & 0xFF);
                bos.write(result);
                ++position;

                position %= localKeyLength;
                if (position == 0) {
                    for (int idx = 0; idx < localKey.length; ++idx) {
                        localKey[idx] = (byte)((localKey[idx] ^ result) & 0xFF);
                    }
                }
            }

            public final void flush() throws IOException {
                bos.flush();
            }

            // Closing flushes buffered bytes; without flush or close, the tail of the output may
            // stay in the buffer.
            public final void close() throws IOException {
                bos.flush();
                bos.close();
                fos.close();
            }
        };
    }

    /**
     * Built lazily on first use and cached, with 60-second connect, write and read timeouts.
     */
    final OkHttpClient getHttpClient() {
        if (httpClient != null)
            return httpClient;

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);
        OkHttpClient tmpClient = builder.build();

        return (httpClient = tmpClient);
    }
}
