// Stand-in for the contractor's shared library class com.mutualmobile.androidshared.json.parser.JsonParser
// (not served by any registry): maps a JSON text onto a model class with Gson.
package com.mutualmobile.androidshared.json.parser;

import com.google.gson.Gson;

public class JsonParser {

    public <T> T getEntityForJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
