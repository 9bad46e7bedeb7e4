package com.google.gson.mm;

import java.lang.reflect.Type;

/**
 * JSON Deserialization for Type adapter for JSON objects.
 */
public interface JsonDeserializer<T> {

  /**
   * Called during deserialization for a value of the specified type.
   *
   * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
   * @throws JsonParseException if json is not in the expected format of {@code typeofT}
   */
  public T b(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
