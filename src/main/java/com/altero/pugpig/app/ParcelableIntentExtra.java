/*
 * Carries any in-memory object through an Intent without serialising it. writeToParcel stores the
 * object in a static map under a generated key and writes only that key, and reading the parcel
 * looks the key up again. The key starts with the current depth of the intent stack, which
 * pushIntent and popIntent maintain. Popping drops map entries deeper than the new stack size.
 * Because the objects live only in process memory, a key read in a new process finds nothing and
 * yields null.
 */
package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ParcelableIntentExtra implements Parcelable
{

    /**
     * Identifiers of pushed intents; its size is the depth prefix of new keys.
     */
    static final ArrayList<String>          intentStack = new ArrayList<>(8);
    static final HashMap<String, Object>    hashMap     = new HashMap<>(8);

    public static final Parcelable.Creator<ParcelableIntentExtra> CREATOR = new Parcelable.Creator<ParcelableIntentExtra>()
    {

        public ParcelableIntentExtra createFromParcel(Parcel in)
        {
            return new ParcelableIntentExtra(in);
        }

        public ParcelableIntentExtra[] newArray(int size)
        {
            return new ParcelableIntentExtra[size];
        }
    };

    private Object object;

    /**
     * Counter that makes keys unique: with two intents stacked and two earlier writes, the key is
     * "2:2".
     */
    private static long hashSeed;

    /**
     * The depth is the text before ':'. After a pop from 3 to 2, "3:..." keys are removed while
     * "2:..." and lower stay.
     */
    private static void clearUnusedParcels ()
    {
        Set<String> keys = hashMap.keySet();
        String[] keysArray = keys.toArray(new String[keys.size()]);

        for (String key : keysArray)
        {
            int index = Integer.parseInt(key.substring (0, key.indexOf (':')));
            if (index > intentStack.size())
                hashMap.remove(key);
        }
    }

    /**
     * A key missing from the map leaves the object null.
     */
    private synchronized void get(Parcel in)
    {
        String key = in.readString();
        object = hashMap.get(key);
    }

    public Object object ()
    {
        return (object);
    }

    /**
     * Pops only when the top entry equals the given intent; otherwise nothing changes.
     */
    static void popIntent (String intent)
    {
        if (intentStack.size() > 0 && intentStack.get (intentStack.size() - 1).equals(intent))
        {
            intentStack.remove (intentStack.size() - 1);
            clearUnusedParcels ();
        }
    }

    static void pushIntent (String intent)
    {
        intentStack.add (intent);
    }

    /**
     * The key records the stack depth at write time, and the counter is advanced after each write.
     */
    private synchronized void put(Parcel out)
    {

        String key = intentStack.size() + ":" + hashSeed;
        out.writeString(key);
        
        hashMap.put(key, object);
        hashSeed++;
    }

    private void readFromParcel(final Parcel in)
    {
        get(in);
    }

    public int describeContents()
    {
        return 0;
    }

    public ParcelableIntentExtra (Object object)
    {
        this.object = object;
    }

    private ParcelableIntentExtra(Parcel in)
    {
        readFromParcel(in);
    }


    public void writeToParcel(Parcel out, int flags)
    {
        put(out);
    }


}
