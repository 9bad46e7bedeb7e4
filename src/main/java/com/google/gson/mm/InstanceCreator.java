package com.google.gson.mm;

import java.lang.reflect.Type;

/**
 * An interface implemented for creating custom instances of classes used for deserialization.
 * Implementers should create an instance of the specified type and return.
 */
public interface InstanceCreator<T> {

  public T a(Type type);

}
