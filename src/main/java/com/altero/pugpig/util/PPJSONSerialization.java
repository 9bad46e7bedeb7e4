/*
 * Converts between JSON text and nested ArrayList and Dictionary values using org.json.
 * Deserialising parses the root, then the two private converters recurse into each other. Every
 * nested array becomes an ArrayList, every nested object becomes a Dictionary, and scalars are
 * left as org.json returns them. serialize walks the other way with the mirror pair of converters.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPJSONSerialization {
    private static ArrayList arrayListFromJsonArray(JSONArray array) throws JSONException {
        ArrayList result = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            Object o = array.get(i);
            // Arrays and objects recurse, so the result contains no org.json containers at any
            // depth.
            if (o instanceof JSONArray) {
                result.add(arrayListFromJsonArray((JSONArray)o));
            } else if (o instanceof JSONObject) {
                result.add(dictionaryFromJsonObject((JSONObject)o));
            } else {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Null input returns null without logging. Malformed text, or an object where an array was
     * expected, is caught, logged and also gives null.
     */
    public static ArrayList deserializeArrayList(String jsonString) {
        try {
            if (jsonString != null) {
                return arrayListFromJsonArray(new JSONArray(jsonString));
            }
        } catch (Exception e) {
            PPLog.Log("JSON deserialise arraylist error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Same contract as deserializeArrayList, but the root must be a JSON object.
     */
    public static Dictionary deserializeDictionary(String jsonString) {
        try {
            if (jsonString != null) {
                return dictionaryFromJsonObject(new JSONObject(jsonString));
            }
        } catch (Exception e) {
            PPLog.Log("JSON deserialise dictionary error: %s", e.getMessage());
        }
        return null;
    }

    private static Dictionary dictionaryFromJsonObject(JSONObject object) throws JSONException {
        Dictionary result = new Dictionary();
        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object o = object.get(key);
            if (o instanceof JSONArray) {
                result.setObject(arrayListFromJsonArray((JSONArray)o), key);
            } else if (o instanceof JSONObject) {
                result.setObject(dictionaryFromJsonObject((JSONObject)o), key);
            } else {
                result.setObject(o, key);
            }
        }
        return result;
    }

    private static JSONArray jsonArrayFromArrayList(ArrayList arrayList) {
        JSONArray result = new JSONArray();
        for (Object entry : arrayList) {
            if (entry instanceof ArrayList) {
                result.put(jsonArrayFromArrayList((ArrayList)entry));
            } else if (entry instanceof Dictionary) {
                result.put(jsonObjectFromDictionary((Dictionary)entry));
            } else {
                // Anything that is neither an ArrayList nor a Dictionary is put as-is and left to
                // JSONArray to handle.
                result.put(entry);
            }
        }
        return result;
    }

    private static JSONObject jsonObjectFromDictionary(Dictionary dictionary) {
        JSONObject result = new JSONObject();
        Iterator iter = dictionary.allKeys().iterator();
        while (iter.hasNext()) {
            // Keys must be Strings; this cast is outside the try block below.
            String key = (String)iter.next();
            Object o = dictionary.objectForKey(key);
            // A JSONException, such as one from a NaN or infinite number, drops only this key; the
            // remaining keys are still written.
            try {
                if (o instanceof ArrayList) {
                    result.put(key, jsonArrayFromArrayList((ArrayList)o));
                } else if (o instanceof Dictionary) {
                    result.put(key, jsonObjectFromDictionary((Dictionary)o));
                } else {
                    result.put(key, o);
                }
            } catch (JSONException e) {
                PPLog.Log("JSON object mapping error: %s", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Only a Dictionary or an ArrayList can be the root; anything else, including null, is logged
     * and gives null.
     */
    public static String serialize(Object object) {
        if (object instanceof Dictionary) {
            return jsonObjectFromDictionary((Dictionary)object).toString();
        } else if (object instanceof ArrayList) {
            return jsonArrayFromArrayList((ArrayList)object).toString();
        }
        PPLog.Log("JSON serialize does not support this object type: %s", object != null ? object.getClass() : "NULL");
        return null;
    }
}
