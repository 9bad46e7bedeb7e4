package com.google.gson.mm.internal.bind;

import com.google.gson.mm.s;

import java.io.IOException;

/**
 * Converts Java objects to and from JSON.
 */
public abstract class TypeAdapter<T> {
  /**
   * Writes one JSON value for {@code value}.
   */
  public abstract void a(com.google.gson.mm.stream.c out, T value) throws IOException;

  /**
   * Converts {@code src} to a JSON tree.
   *
   * @return the converted tree.
   */
  public com.google.gson.mm.r a(T src) {
    // Builds the tree by sending src through this adapter's own write method.
    try {
      h jsonWriter = new h();
      jsonWriter.b(true);
      a(jsonWriter, src);
      return jsonWriter.a();
    } catch (IOException e) {
      // This method declares no checked exceptions, so IOException leaves wrapped in s.
      throw new s(e);
    }
  }

  /**
   * Reads one JSON value and converts it to a Java object.
   */
  public abstract T b(com.google.gson.mm.stream.a in) throws IOException;

  /**
   * Converts the JSON tree {@code json} to an object of type {@code T}.
   */
  public T a(com.google.gson.mm.r json) {
    try {
      // Reading goes through this adapter's read method, so both directions share its rules.
      com.google.gson.mm.stream.a jsonReader = new g(json);
      jsonReader.a(true);
      return b(jsonReader);
    } catch (IOException e) {
      throw new s(e);
    }
  }

  public interface Factory {
    /**
     * Returns a type adapter for {@code type}.
     */
    <T> TypeAdapter<T> a(j gson, com.google.gson.mm.a.a<T> type);
  }
}
