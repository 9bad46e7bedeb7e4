package com.google.gson.mm;

/**
 * Context for deserialization that is passed to a custom {@link JsonDeserializer}.
 */
public interface JsonDeserializationContext {

}
