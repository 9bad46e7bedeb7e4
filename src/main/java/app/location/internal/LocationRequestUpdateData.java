/*
 * A parcelable message for a location-update call, holding an operation code, an optional
 * LocationRequest, a listener binder, a pending intent, a callback binder and an optional
 * fused-provider callback. The constructor turns each raw IBinder into an interface object, and
 * writeToParcel turns each one back into a binder through asBinder. The three factories each fill
 * one delivery target and leave the others null, and LocationRequestUpdateDataCreator reads the
 * fields back and calls the same constructor.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Id 1000 is reserved, so no field here may use it.
 */
@SafeParcelable.Class(creator = "LocationRequestUpdateDataCreator")
@SafeParcelable.Reserved(1000)
public final class LocationRequestUpdateData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationRequestUpdateData> CREATOR;
    @Nullable
    @SafeParcelable.Field(defaultValueUnchecked="null", getter="getLocationCallbackBinder", id=5, type="android.os.IBinder")
    final com.google.android.gms.location.h1 locationCallback;
    @Nullable
    @SafeParcelable.Field(defaultValueUnchecked="null", getter="getLocationListenerBinder", id=3, type="android.os.IBinder")
    final com.google.android.gms.location.k1 locationListener;
    @Nullable
    @SafeParcelable.Field(defaultValueUnchecked="null", id=2)
    final LocationRequest request;
    @Nullable
    @SafeParcelable.Field(defaultValueUnchecked="null", id=4)
    final PendingIntent pendingIntent;
    @Nullable
    @SafeParcelable.Field(defaultValueUnchecked="null", getter="getFusedLocationProviderCallbackBinder", id=6, type="android.os.IBinder")
    final FusedLocationCallback fusedCallback;
    /**
     * The factories use 1 when a request and intent are given and 2 for the listener and callback
     * forms; a parcel without this field is read back as 1.
     */
    @SafeParcelable.Field(defaultValueUnchecked="LocationRequestUpdateData.OPERATION_ADD", id=1)
    final int operation;

    static {
        CREATOR = new LocationRequestUpdateDataCreator();
    }

    /**
     * The id-3 binder becomes locationListener and the id-5 binder becomes locationCallback, in
     * line with the field ids their getters are declared with; each null binder stays null.
     */
    @SafeParcelable.Constructor
    LocationRequestUpdateData(@SafeParcelable.Param(id=1) int operation,
                              @Nullable @SafeParcelable.Param(id=2) LocationRequest request,
                              @Nullable @SafeParcelable.Param(id=3) IBinder binder,
                              @Nullable @SafeParcelable.Param(id=4) PendingIntent pendingIntent,
                              @Nullable @SafeParcelable.Param(id=5) IBinder listener,
                              @Nullable @SafeParcelable.Param(id=6) IBinder callback) {
        this.operation = operation;
        this.request = request;
        com.google.android.gms.location.k1 localRemoteDeviceCallback;
        if (binder == null) {
            localRemoteDeviceCallback = null;
        } else {
            localRemoteDeviceCallback = com.google.android.gms.location.j1.S0(binder);
        }
        this.locationListener = localRemoteDeviceCallback;
        this.pendingIntent = pendingIntent;
        com.google.android.gms.location.h1 localLocationCallback;
        if (listener == null) {
            localLocationCallback = null;
        } else {
            localLocationCallback = com.google.android.gms.location.f1.S0(listener);
        }
        this.locationCallback = localLocationCallback;
        FusedLocationCallback usageCallback;
        if (callback == null) {
            usageCallback = null;
        } else {
            // Use the local callback if the binder lives in this process, otherwise wrap it in a proxy.
            IInterface iInterface = callback.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // A binder owned by this process returns the implementing object itself, so calls on
            // it skip the IPC layer.
            if (iInterface instanceof FusedLocationCallback) {
                usageCallback = (FusedLocationCallback) iInterface;
            } else {
                usageCallback = new FusedLocationCallbackProxy(callback);
            }
        }
        this.fusedCallback = usageCallback;
    }

    /**
     * The listener is cast straight to IBinder, so an object that is not also a binder throws
     * ClassCastException here.
     */
    public static LocationRequestUpdateData createForListener(com.google.android.gms.location.k1 listener, @Nullable FusedLocationCallback callback) {
        return new LocationRequestUpdateData(2, null, (IBinder) listener, null, null, callback == null ? null : (IBinder) callback);
    }

    public static LocationRequestUpdateData createForIntent(LocationRequest request, PendingIntent pendingIntent, @Nullable FusedLocationCallback callback) {
        // Casting a null callback yields null, so this form needs no explicit guard for the
        // optional callback.
        return new LocationRequestUpdateData(1, request, null, pendingIntent, null, (IBinder) callback);
    }

    public static LocationRequestUpdateData createForCallback(com.google.android.gms.location.h1 callback, @Nullable FusedLocationCallback usageCallback) {
        // The callback is passed at the id-5 position, so it ends up in locationCallback, not
        // locationListener.
        return new LocationRequestUpdateData(2, null, null, null, (IBinder) callback, usageCallback == null ? null : (IBinder) usageCallback);
    }

    /**
     * Each interface field is written as its binder, or as null when the field is null; with false
     * as the last argument, null values are left out and the creator keeps its null defaults for
     * them.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, operation);
        SafeParcelWriter.writeParcelable(parcel, 2, request, flags, false);
        IInterface iInterface = this.locationListener;
        IBinder iBinder = null;
        SafeParcelWriter.writeIBinder(parcel, 3, iInterface == null ? null : iInterface.asBinder(), false);
        SafeParcelWriter.writeParcelable(parcel, 4, pendingIntent, flags, false);
        iInterface = this.locationCallback;
        SafeParcelWriter.writeIBinder(parcel, 5, iInterface == null ? null : iInterface.asBinder(), false);
        iInterface = this.fusedCallback;
        if (iInterface != null) {
            iBinder = iInterface.asBinder();
        }
        SafeParcelWriter.writeIBinder(parcel, 6, iBinder, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
