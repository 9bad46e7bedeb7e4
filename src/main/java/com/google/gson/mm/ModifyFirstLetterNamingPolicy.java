/*
 * Rewrites a field name by changing the case of its first letter, keeping any leading non-letter
 * characters in front of it; the field type and annotations play no part.
 */
package com.google.gson.mm;

import com.google.gson.mm.internal.a;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

final class ModifyFirstLetterNamingPolicy extends ac {

  /**
   * Wanted case: UPPER capitalizes, while any other value lowers an upper-case first letter.
   */
  private final LetterModifier a_3;

  ModifyFirstLetterNamingPolicy(LetterModifier letterModifier) {
    this.a_3 = a.a(letterModifier);
  }

  @Override
  protected String a(String target, Type fieldType,
      Collection<Annotation> annotations) {
    StringBuilder fieldNameBuilder = new StringBuilder();
    int index = 0;
    // The target must be non-empty, since charAt(0) is read before any length check.
    char firstCharacter = target.charAt(index);

    // Copies leading non-letters into the builder; the loop stops at the last character, so a name
    // without letters ends on its final character.
    while (index < target.length() - 1) {
      if (Character.isLetter(firstCharacter)) {
        break;
      }

      fieldNameBuilder.append(firstCharacter);
      firstCharacter = target.charAt(++index);
    }

    if (index == target.length()) {
      return fieldNameBuilder.toString();
    }

    boolean capitalizeFirstLetter = a_3 == LetterModifier.UPPER;
    if (capitalizeFirstLetter && !Character.isUpperCase(firstCharacter)) {
      // Example: _someFieldName with UPPER keeps _, then joins S with omeFieldName, giving
      // _SomeFieldName.
      String modifiedTarget = a(Character.toUpperCase(firstCharacter), target, ++index);
      return fieldNameBuilder.append(modifiedTarget).toString();
    } else if (!capitalizeFirstLetter && Character.isUpperCase(firstCharacter)) {
      String modifiedTarget = a(Character.toLowerCase(firstCharacter), target, ++index);
      return fieldNameBuilder.append(modifiedTarget).toString();
    } else {
      // The letter already has the wanted case, so the original name is returned.
      return target;
    }
  }

  /**
   * Joins the new letter with the rest from indexOfSubstring on; at the end of the string it
   * returns the letter alone, so x becomes X.
   */
  private String a(char firstCharacter, String srcString, int indexOfSubstring) {
    return (indexOfSubstring < srcString.length())
        ? firstCharacter + srcString.substring(indexOfSubstring)
            : String.valueOf(firstCharacter);
  }

  public enum LetterModifier {

    /**
     * Converts the first letter of the Java Field name to its upper-case form
     */
    UPPER,

    /**
     * Converts the first letter of the Java Field name to its lower-case form
     */
    LOWER
  }
}
