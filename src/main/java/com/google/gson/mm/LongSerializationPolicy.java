package com.google.gson.mm;

public enum LongSerializationPolicy {

  /**
   * This is the "default" serialization policy that will output a Long object as a JSON number.
   * For example, assume an object has a long field named "f" then the serialized output would be
   * {@code {"f":134217728}}.
   */
  DEFAULT(new a()),

  /**
   * Serializes a long field as a JSON String. For example, assume an object has a long field named
   * "f" then the serialized output would be {@code {"f":"134217728"}}.
   */
  STRING(new c());

  /**
   * Each constant gets its own strategy instance when the enum loads; the field is final and
   * private.
   */
  private final b c;

  LongSerializationPolicy(b longSerializationStrategy) {
    this.c = longSerializationStrategy;
  }

  private interface b {

  }

  private static class a implements b {
  }

  private static class c implements b {
  }
}
