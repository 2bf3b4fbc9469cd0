/*
 * Binder proxy for the IClientTelemetryService interface that writes one TelemetryData into a
 * parcel and sends it.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.Parcel;

import binder.ParcelProxy;
import binder.ParcelSupport;

import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryServiceProxy extends ParcelProxy {
    TelemetryServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    public final void writeTelemetryData(TelemetryData data) {
        Parcel parcel = this.obtainParcel();
        int flag = ParcelSupport.FLAG;
        // A presence int comes first, 0 for null, or 1 followed by the parcelled fields, so the
        // receiver knows whether to read more.
        if (data == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
        }

        this.sendParcel(parcel);
    }
}
