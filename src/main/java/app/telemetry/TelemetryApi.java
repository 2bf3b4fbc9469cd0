/*
 * API client for ClientTelemetry.API. The static block builds the ServiceApi once from a
 * TelemetryClientBuilder and a client key, and every instance connects through it with default
 * settings.
 */
package app.telemetry;

import android.content.Context;

import api.BaseApiClient;
import api.ServiceApi;

import binder.FeatureSet;

import com.google.android.gms.common.internal.TelemetryData;

import connection.RemoteTask;

import tasks.AsyncResult;

public final class TelemetryApi extends BaseApiClient {
    public static final int VERSION = 0;
    private static final ServiceApi API;

    static {
        ServiceApi.ClientKey client = new ServiceApi.ClientKey();
        TelemetryClientBuilder builder = new TelemetryClientBuilder();
        API = new ServiceApi("ClientTelemetry.API", builder, client);
    }

    public TelemetryApi(Context context) {
        super(context, API, BaseApiClient.Settings.DEFAULT);
    }

    /**
     * Wraps the data in a TelemetryHolder as the task's call, requires FeatureSet.REQUIRED, and
     * returns the AsyncResult from submitCall.
     */
    public final AsyncResult<Void> sendTelemetry(TelemetryData metrics) {
        RemoteTask.Builder builder = RemoteTask.builder();
        builder.setFeatures(FeatureSet.REQUIRED);
        builder.configureDefaults();
        builder.setCall(new TelemetryHolder(metrics));
        return submitCall(builder.build());
    }
}
