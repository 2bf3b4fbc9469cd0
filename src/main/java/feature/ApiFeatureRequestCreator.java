/*
 * Rebuilds an ApiFeatureRequest from a parcel laid out as tagged fields. The object header check
 * returns the end offset, and each field header's low 16 bits pick which of the four fields it
 * fills. Tags it does not know are skipped. Fields missing from the parcel keep their defaults: a
 * null list and strings and a false flag.
 */
package feature;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

import parcel.ParcelHelper;

import java.util.ArrayList;

public final class ApiFeatureRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        ArrayList list = null;
        String callingPackage = null;
        String featureRequestSessionId = null;

        boolean isUrgent = false;

        // Reads only up to the end offset from the header check, so data that follows this object
        // in the parcel is not consumed.
        while (parcel.dataPosition() < end) {

            int header = parcel.readInt();
            // The char cast keeps only the low 16 bits as the field id, so a header of 0x00080002
            // selects case 2. The full header still goes to the helper that reads the field.
            switch ((char) header) {
                case 1:
                    list = ParcelHelper.createTypedList(parcel, header, Feature.CREATOR);
                    break;
                case 2:
                    isUrgent = ParcelHelper.readBoolean(header, parcel);
                    break;
                case 3:
                    featureRequestSessionId = ParcelHelper.createString(header, parcel);
                    break;
                case 4:
                    callingPackage = ParcelHelper.createString(header, parcel);
                    break;
                default:
                    ParcelHelper.skipUnknownField(header, parcel);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset of this object.
        ParcelHelper.ensureAtEnd(end, parcel);
        return new ApiFeatureRequest(list, isUrgent, featureRequestSessionId, callingPackage);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ApiFeatureRequest[i];
    }
}
