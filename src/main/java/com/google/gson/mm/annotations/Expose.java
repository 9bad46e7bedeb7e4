package com.google.gson.mm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that marks a field as exposed to JSON conversion.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Expose {

  // Both flags default to true, so a bare @Expose turns each one on.
  public abstract boolean a() default true;

  public abstract boolean b() default true;
}
