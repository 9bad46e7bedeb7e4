package com.google.gson.mm;

/**
 * Enumeration that defines a few standard naming conventions for JSON field names.
 */
public enum FieldNamingPolicy {

  /**
   * Using this naming policy will ensure that the first "letter" of the Java
   * field name is capitalized when serialized to its JSON form.
   *
   * <p>Here's a few examples:</p>
   *
   * <ul>
   *  <li>someFieldName ---&gt; SomeFieldName</li>
   *  <li>_someFieldName ---&gt; _SomeFieldName</li>
   * </ul>
   *
   */
  UPPER_CAMEL_CASE(new ModifyFirstLetterNamingPolicy(ModifyFirstLetterNamingPolicy.LetterModifier.UPPER)),

  /**
   * Upper camel case with the words of the field name separated by spaces.
   */
  UPPER_CAMEL_CASE_WITH_SPACES(new af(" ")),

  /**
   * Lower case with the words of the field name separated by underscores (_).
   */
  LOWER_CASE_WITH_UNDERSCORES(new y("_")),

  /**
   * Lower case with the words of the field name separated by dashes (-).
   */
  LOWER_CASE_WITH_DASHES(new y("-"));

  /**
   * Set once per constant in the constructor and never reassigned. UPPER_CAMEL_CASE changes only
   * the case of the first letter, after any leading non-letters.
   */
  private final j e;

  FieldNamingPolicy(j namingPolicy) {
    this.e = namingPolicy;
  }

}
