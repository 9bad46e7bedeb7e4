package com.google.gson.mm;

/**
 * Context for serialization that is passed to a custom {@link JsonSerializer}.
 */
public interface JsonSerializationContext {

}
