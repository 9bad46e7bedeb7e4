// Stand-in for novoda's httpservice library class
// com.novoda.lib.httpservice.utils.ParcelableBasicNameValuePair (public library, not served by any
// registry): a request parameter that can travel in an Intent.
package com.novoda.lib.httpservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.message.BasicNameValuePair;

public class ParcelableBasicNameValuePair extends BasicNameValuePair implements Parcelable {

    public ParcelableBasicNameValuePair(String name, String value) {
        super(name, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getValue());
    }

    public static final Creator<ParcelableBasicNameValuePair> CREATOR = new Creator<ParcelableBasicNameValuePair>() {
        @Override
        public ParcelableBasicNameValuePair createFromParcel(Parcel in) {
            return new ParcelableBasicNameValuePair(in.readString(), in.readString());
        }

        @Override
        public ParcelableBasicNameValuePair[] newArray(int size) {
            return new ParcelableBasicNameValuePair[size];
        }
    };
}
