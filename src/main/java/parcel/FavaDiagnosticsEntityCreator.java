/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel. It reads a header that gives the end position,
 * then loops over tagged fields until that position is reached. Field id 1 fills the first int, 2
 * fills the string and 3 fills the third int. Any other id is skipped, and absent fields keep 0 or
 * null.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import safeparcel.ParcelHelper;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.readHeader(parcel);
        int thirdValue = 0;
        String text = null;
        int firstValue = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The id is the low 16 bits of the header int, but the full int is passed to the
            // helpers.
            char c = (char) readInt;
            if (c == 1) {
                firstValue = ParcelHelper.readInt(readInt, parcel);
            } else if (c == 2) {
                text = ParcelHelper.readString(readInt, parcel);
            } else if (c != 3) {
                ParcelHelper.skipField(readInt, parcel);
            } else {
                thirdValue = ParcelHelper.readInt(readInt, parcel);
            }
        }
        ParcelHelper.ensureAtEnd(end, parcel);
        return new FavaDiagnosticsEntity(text, firstValue, thirdValue);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new FavaDiagnosticsEntity[i];
    }
}
