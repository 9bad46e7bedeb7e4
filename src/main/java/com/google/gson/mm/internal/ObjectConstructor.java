package com.google.gson.mm.internal;

/**
 * Constructs instances of a given type. Each invocation creates an object.
 */
public interface ObjectConstructor<T> {
  /**
   * Must return a fresh object on every call, never a cached one.
   */
  T a();
}
