/*
 * Builder that the ServiceApi uses to create a TelemetryServiceClient from the connection
 * arguments.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import api.ServiceApi;

import com.google.android.gms.common.internal.l;

import connection.ConnectionCallbacks;
import connection.ConnectionFailureListener;

final class TelemetryClientBuilder extends ServiceApi.ClientBuilder {
    @Override
    public final ServiceApi.Client buildClient(Context context, Looper looper,
            com.google.android.gms.common.internal.c_2 clientSettings, ServiceApi.Options options,
            ConnectionCallbacks callbacks, ConnectionFailureListener listener) {
        // options must be an l instance; any other Options type throws ClassCastException here.
        l holder = (l) options;
        return new TelemetryServiceClient(context, looper, clientSettings, holder, callbacks, listener);
    }
}
