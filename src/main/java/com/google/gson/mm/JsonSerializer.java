package com.google.gson.mm;

import java.lang.reflect.Type;

/**
 * An interface for writing custom serializers for Json elements.
 * <p>
 * The general contract of the serialize method is that it constructs a
 * {@link JsonElement} corresponding to the specified Object.
 * </p>
 */
public interface JsonSerializer<T> {

  /**
   * Called during serialization for a value of the specified type.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement a(T src, Type typeOfSrc,
      JsonSerializationContext context);
}
