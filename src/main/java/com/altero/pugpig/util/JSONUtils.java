/*
 * Parses JSON text into a JSONObject; bad input logs up to its first 128 characters and returns an
 * empty object instead of throwing.
 */
package com.altero.pugpig.util;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONObject parse(@NonNull String input) {
        try {
            return new JSONObject(input);
        } catch (JSONException e) {
            Log.log("parse error: %s (%s...)", e.getLocalizedMessage(), input.substring(0, Math.min(input.length(), 128)));
            return new JSONObject();
        }
    }
}
