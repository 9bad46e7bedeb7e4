/*
 * Rebuilds a LocationRequestUpdateData from a SafeParcel. The object header gives the end
 * position, the loop reads one field header at a time and dispatches on its id, and unknown ids
 * are skipped. The collected values, with binders still raw, go to the constructor, which wraps
 * them.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestUpdateDataCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        LocationRequest request = null;
        IBinder locationListener = null;
        PendingIntent pendingIntent = null;
        IBinder locationCallback = null;
        IBinder fusedCallback = null;
        // Starts at 1 so a parcel with no operation field matches the intent form.
        int operation = 1;
        // The loop stops at the end position from the header, so fields belonging to data after
        // this object are never read.
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(readHeader)) {
                case 1:
                    operation = SafeParcelReader.readInt(parcel, readHeader);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, readHeader, LocationRequest.CREATOR);
                    break;
                case 3:
                    locationListener = SafeParcelReader.readIBinder(parcel, readHeader);
                    break;
                case 4:
                    pendingIntent = (PendingIntent) SafeParcelReader.createParcelable(parcel, readHeader, PendingIntent.CREATOR);
                    break;
                case 5:
                    locationCallback = SafeParcelReader.readIBinder(parcel, readHeader);
                    break;
                case 6:
                    fusedCallback = SafeParcelReader.readIBinder(parcel, readHeader);
                    break;
                default:
                    // Skipping by the size in the header lets a parcel with extra fields still be
                    // read.
                    SafeParcelReader.skipUnknownField(parcel, readHeader);
                    break;
            }
        }
        // Fails if reading went past the end position reported by the header.
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new LocationRequestUpdateData(operation, request, locationListener, pendingIntent, locationCallback, fusedCallback);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array elements start as null.
        return new LocationRequestUpdateData[size];
    }
}
