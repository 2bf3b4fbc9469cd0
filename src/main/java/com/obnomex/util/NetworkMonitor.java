/*
 * Tracks network connectivity through a single broadcast receiver and reports it as a coarse
 * NetworkType. init must run first: it stores the application context that the constructor and
 * every status check read. It then creates the one instance, which registers itself for
 * connectivity broadcasts. On each qualifying broadcast, the receiver reclassifies the active
 * network and posts the result as an event.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.Events;

public class NetworkMonitor extends BroadcastReceiver {
    private static NetworkMonitor instance;
    private static Context appContext;
    protected StatusProvider statusProvider;

    /**
     * This is static and needs no instance, but appContext must already be set by init.
     */
    public static NetworkType currentStatus() {

        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return classify(info);
    }

    protected NetworkMonitor() {

        // Registering here ties the receipt of broadcasts to creating the instance.
        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        statusProvider = new DefaultStatusProvider();

    }

    /**
     * Returns true for any connected network type; isOnline applies the same test.
     */
    final public boolean hasConnection() {

        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return classify(info) != NetworkType.NONE;

    }

    final public boolean isOnline() {

        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return classify(info) != NetworkType.NONE;

    }

    @Override
    final public void onReceive(final Context context, final Intent intent) {

        try {
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // this should never happen!
                return;
            }

            final NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            // Posts when there is no active network, when the active one is connected, or when the
            // broadcast reports no connectivity. An active network that is not connected, with no
            // such extra, posts nothing.
            if (info == null  /* no active network */ ||
                    info != null && info.isConnected() ||
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {

                // The status is read again rather than taken from info, and any exception in
                // handling is swallowed.
                NetworkType status = currentStatus();

                // notify listeners about the new status
                Events.post(status, "evNetworkMonitorStatusUpdate");
            }

        } catch (final Throwable e) {

            // ignore
        }
    }

    public static NetworkMonitor getInstance() {

        return instance;
    }

    /**
     * A null or unconnected network maps to NONE. Connected networks map by ConnectivityManager
     * type, and unlisted types map to OTHER.
     */
    private static NetworkType classify(NetworkInfo info) {

        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NetworkType.BLUETOOTH;

            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;

            } else {
                return NetworkType.OTHER;
            }
        }
        return NetworkType.NONE;
    }

    public enum NetworkType {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    public interface StatusProvider {
    }

    final class DefaultStatusProvider implements StatusProvider {
    }

    /**
     * Stores the application context and creates the shared instance on the first call.
     *
     * @param context
     */
    public static void init(Context context) {
        // Each value is set only once, so later calls keep the first context and the first
        // instance.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        if (instance == null) {
            instance = new NetworkMonitor();
        }
    }

}
