/*
 * Passes any in-process object through a Parcel by writing only a long key, keeping the object in
 * a static map until the receiving side reads it. Each write stores a fresh entry and each read
 * removes it. A written key can therefore be read back once, and only within the same process.
 */
package com.altero.pugpig.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelableObject implements Parcelable {
    private static  final HashMap<Long, Object> hashMap = new HashMap<Long, Object>(3);
    private static long hashKey = 0;

    private Object object;

    public Object object() { return object; }

    private void readFromParcel(final Parcel in){
        get(in);
    }

    private ParcelableObject(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ParcelableObject(Object obj) {
        object = obj;
    }

    /**
     * Keys count up from 0, so each write gets a key no earlier write used.
     */
    private synchronized void put(Parcel out) {
        out.writeLong(hashKey);
        hashMap.put(hashKey, object);
        hashKey++;
    }

    private synchronized void get(Parcel in) {
        long key = in.readLong();
        // Removing the entry means a second read of the same key returns null.
        object = hashMap.remove(key);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        put(out);
    }

    public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>() {
        @Override
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject(in);
        }

        @Override
        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

}
