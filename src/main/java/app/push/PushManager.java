/*
 * Keeps the device's push token and push-enabled flag in a persistent store and syncs them with a
 * push server named by the catalog. Each network call runs on a new thread and sends a GET with an
 * opcode, the URL-encoded device id and a logged-in flag. It changes local state only when the
 * JSON reply has errorCode OK, and then saves. init must run before getInstance returns non-null,
 * and load and save handle the token and the flag in the same fixed order.
 */
package app.push;

import android.util.Log;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CacheManager;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.PersistentStore;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class PushManager extends PersistentStore {
    /**
     * Set only by init, so it is null until then and replaced on each later init.
     */
    private static PushManager instance;
    private String pushToken;
    /**
     * Volatile because background request threads write it while callers read it from other
     * threads.
     */
    private volatile boolean pushEnabled;

    public interface PushStateListener {
        void onPushStateChanged(boolean enabled);
    }

    protected PushManager(String name, byte[] bytes) {
        super(name, bytes);
    }

    public static PushManager getInstance() {
        return instance;
    }

    public static void init(String name, byte[] bytes) {
        instance = new PushManager(name, bytes);
        instance.load();
    }

    /**
     * Returns the cached flag at once. The server's answer arrives later through the event and the
     * listener, both of which run on the worker thread.
     */
    public final boolean refreshPushState(final PushStateListener pushStateListener) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Does nothing unless the app, its state, the catalog and a non-empty push
                    // server URL all exist.
                    if (!(App.getInstance() == null || App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null || App.getInstance().getState().getCatalog().getPushServerUrl() == null || App.getInstance().getState().getCatalog().getPushServerUrl().length() == 0)) {
                        AppConfig appConfig = AppConfig.instance;
                        // newsstand is "1" when the config reports a logged-in user, and "0"
                        // otherwise.
                        String newsstand = appConfig.loggedIn ? "1" : "0";
                        String query = "opcode=getpushstate&appid=" + URLEncoder.encode(appConfig.getUdid(), "utf-8") + "&newsstand=" + newsstand;
                        String response = (String) HttpHelper.fetchText(App.getInstance().getState().getCatalog().getPushServerUrl() + "?" + query).getBody();
                        JSONObject json = new JSONObject(response);
                        // Any reply other than OK leaves the flag unchanged and posts no event. A
                        // missing errorCode throws into the catch below, which only logs.
                        if (json.getString("errorCode").equalsIgnoreCase("OK")) {
                            PushManager.this.pushEnabled = json.getString("state").equalsIgnoreCase("true");
                            PushManager.this.save();
                            Events.post(new Boolean(PushManager.this.pushEnabled), "evPushStateUpdated");
                            if (pushStateListener != null) {
                                pushStateListener.onPushStateChanged(PushManager.this.pushEnabled);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("GCMPushManager", "getCurrentPushState FAILED", e);
                }
            }
        }).start();
        // Still holds the value from before the request just started.
        return this.pushEnabled;
    }

    public final boolean isPushEnabled() {
        return this.pushEnabled;
    }

    public final boolean hasPushToken() {
        return this.pushToken != null;
    }

    /**
     * Registers the token with the server and keeps it locally only after an OK reply. Every
     * failure is dropped without a log or an event.
     */
    public final void registerToken(final String token) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (!(App.getInstance() == null || App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null || App.getInstance().getState().getCatalog().getPushServerUrl() == null || App.getInstance().getState().getCatalog().getPushServerUrl().length() == 0)) {
                        AppConfig appConfig = AppConfig.instance;
                        String newsstand = appConfig.loggedIn ? "1" : "0";
                        String appId = URLEncoder.encode(appConfig.getUdid(), "utf-8");
                        // The token goes through the one-argument URLEncoder.encode, which uses
                        // the platform default charset, while the appid is encoded as UTF-8.
                        String query = "opcode=register&token=" + URLEncoder.encode(token) + "&appid=" + appId + "&newsstand=" + newsstand;
                        String response = (String) HttpHelper.fetchText(App.getInstance().getState().getCatalog().getPushServerUrl() + "?" + query).getBody();
                        if (new JSONObject(response).getString("errorCode").equalsIgnoreCase("OK")) {
                            PushManager.this.pushToken = token;
                            PushManager.this.save();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * A successful change posts evPushStateSaved. A rejected or failed request posts
     * evPushStateSaveFailed, carrying the unchanged flag.
     */
    public final void updatePushState(boolean enabled, PushStateListener pushStateListener) {
        final boolean newState = enabled;
        final PushStateListener listener = pushStateListener;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // A missing server URL returns without posting any event, not even the failure
                    // event.
                    if (App.getInstance() == null || App.getInstance().getState() == null || App.getInstance().getState().getCatalog() == null || App.getInstance().getState().getCatalog().getPushServerUrl() == null || App.getInstance().getState().getCatalog().getPushServerUrl().length() == 0) {
                        return;
                    }
                    AppConfig appConfig = AppConfig.instance;
                    String newsstand = appConfig.loggedIn ? "1" : "0";
                    String appId = URLEncoder.encode(appConfig.getUdid(), "utf-8");
                    // For example, enabled true sends opcode=setpushstateon, and false sends
                    // setpushstateoff.
                    String query = "opcode=" + (newState ? "setpushstateon" : "setpushstateoff") + "&appid=" + appId + "&newsstand=" + newsstand;
                    String response = (String) HttpHelper.fetchText(App.getInstance().getState().getCatalog().getPushServerUrl() + "?" + query).getBody();
                    if (new JSONObject(response).getString("errorCode").equalsIgnoreCase("OK")) {
                        PushManager.this.pushEnabled = newState;
                        PushManager.this.save();
                        Events.post(new Boolean(PushManager.this.pushEnabled), "evPushStateSaved");
                        if (listener != null) {
                            listener.onPushStateChanged(PushManager.this.pushEnabled);
                        }
                        // Returning here keeps the failure event below from also being posted.
                        return;
                    }
                } catch (Exception e) {
                }
                // Reached when the server rejects the change or the request fails.
                Events.post(new Boolean(PushManager.this.pushEnabled), "evPushStateSaveFailed");
            }
        }).start();
    }

    @Override
    public final synchronized boolean load() {
        // Falls back to the push cache when the store's own data cannot be loaded. If both fail,
        // the fields keep their current values.
        boolean loaded = super.load();
        if (!loaded) {
            loaded = loadFrom(CacheManager.getInstance().getPushCache());
        }
        if (!loaded) {
            return false;
        }
        // Reads must follow save's write order: the string in slot 2 first, then the boolean.
        this.pushToken = readString(2, (String) null);
        String token = this.pushToken;
        // save writes a null token as an empty string, so an empty one is turned back into null
        // here.
        if (token != null && token.length() == 0) {
            this.pushToken = null;
        }
        this.pushEnabled = readBoolean();
        return true;
    }

    @Override
    public final synchronized boolean save() {
        try {
            String token = this.pushToken;
            if (token == null) {
                token = "";
            }
            writeString(2, token);
            writeBoolean(this.pushEnabled);
            return super.save();
        } catch (Throwable th) {
            // Any error while writing is reported as false instead of being thrown.
            return false;
        }
    }
}
