/*
 * Immutable holder for the TelemetryData that TelemetryApi.sendTelemetry passes as its task call.
 */
package app.telemetry;

import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryHolder {
    public final TelemetryData data;

    public TelemetryHolder(TelemetryData data) {
        this.data = data;
    }

}
