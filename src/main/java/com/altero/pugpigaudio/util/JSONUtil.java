package com.altero.pugpigaudio.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static final String TAG = "JSONUtil";

    /**
     * JSONObject.put without the checked exception: a value it refuses (a non-finite number) is
     * logged and left out.
     */
    public static void put(final JSONObject json, final String key, final Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot put " + key + ": " + e.getMessage());
        }
    }
}
