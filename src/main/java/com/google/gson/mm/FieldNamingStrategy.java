package com.google.gson.mm;

/**
 * Naming policy that translates Java field names into JSON field names.
 */
public interface FieldNamingStrategy {

}
