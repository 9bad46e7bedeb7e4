/*
 * A parcelable value holding an orientation request, a list of client identities and an optional
 * tag, written in the SafeParcel format under field ids 1 to 3. The static block creates an empty
 * client list, a default request and the CREATOR that rebuilds instances from a parcel. Equality
 * compares all three fields, while the hash uses only the request.
 */
package app.location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.location.w2;

import java.util.Collections;
import java.util.List;

/**
 * The named creator class reads the fields back by id and passes them to the annotated
 * constructor.
 */
@SafeParcelable.Class(creator = "DeviceOrientationRequestInternalCreator")
public final class DeviceOrientationRequestInternal extends AbstractSafeParcelable {
    @VisibleForTesting
    static final List<ClientIdentity> emptyClients;
    static final w2 defaultRequest;
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR;
    @SafeParcelable.Field(defaultValueUnchecked="DeviceOrientationRequestInternal.DEFAULT_CLIENTS", id=2)
    final List<ClientIdentity> clients;
    /**
     * The tag may be null, in which case toString prints it as the text null inside the quotes.
     */
    @Nullable
    @SafeParcelable.Field(defaultValueUnchecked="null", id=3)
    final String tag;
    @SafeParcelable.Field(defaultValueUnchecked="DeviceOrientationRequestInternal.DEFAULT_DEVICE_ORIENTATION_REQUEST", id=1)
    final w2 request;

    static {
        emptyClients = Collections.emptyList();
        defaultRequest = new  w2();
        CREATOR = new DeviceOrientationRequestInternalCreator();
    }

    /**
     * Arguments are stored as given, with no null checks, so a null request only fails later when
     * hashCode dereferences it.
     */
    @SafeParcelable.Constructor
    DeviceOrientationRequestInternal(@SafeParcelable.Param(id=1) w2 request, @SafeParcelable.Param(id=2) List<ClientIdentity> clients, @SafeParcelable.Param(id=3) String tag) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
    }

    /**
     * The instanceof test also returns false for a null argument.
     */
    public final boolean equals(Object object) {
        if (!(object instanceof DeviceOrientationRequestInternal)) {
            return false;
        }
        DeviceOrientationRequestInternal other = (DeviceOrientationRequestInternal) object;
        return Objects.equal(this.request, other.request) && Objects.equal(this.clients, other.clients) && Objects.equal(this.tag, other.tag);
    }

    /**
     * Hashing only the request stays consistent with equals, because any two equal instances
     * already have equal requests.
     */
    public final int hashCode() {
        return this.request.hashCode();
    }

    public final String toString() {
        String valueOf = String.valueOf(this.request);
        String valueOf2 = String.valueOf(this.clients);
        String str = this.tag;
        // The capacity is a fixed amount plus the lengths of the three rendered values; it only
        // presizes the builder, which still grows if the estimate is short.
        StringBuilder stringBuilder = new StringBuilder(((77 + String.valueOf(valueOf).length()) + String.valueOf(valueOf2).length()) + String.valueOf(str).length());
        stringBuilder.append("DeviceOrientationRequestInternal{deviceOrientationRequest=");
        stringBuilder.append(valueOf);
        stringBuilder.append(", clients=");
        stringBuilder.append(valueOf2);
        stringBuilder.append(", tag='");
        stringBuilder.append(str);
        stringBuilder.append("'}");
        return stringBuilder.toString();
    }

    /**
     * Fields are written in id order between the header calls; with false as the last argument, a
     * null request or tag is left out of the parcel rather than written as null.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, this.request, flags, false);
        SafeParcelWriter.writeTypedList(parcel, 2, this.clients, false);
        SafeParcelWriter.writeString(parcel, 3, this.tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
