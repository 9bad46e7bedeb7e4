/*
 * Pairs a literal character list with an equivalent regex, so the same set can test single
 * characters and split strings; two shared instances cover line breaks and spaces or tabs.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Arrays;

class CharacterSet
{
    static public CharacterSet newlineCharacterSet = new CharacterSet("\r\n",  "[\\r\\n]");
    static public CharacterSet whitespaceCharacterSet = new CharacterSet(" \t","[ \\t]");

    private String 	characters;
    private String	regEx;

    private CharacterSet(String characters, String regEx) {
        this.characters = characters;
        this.regEx = regEx;
    }

    public boolean characterIsMember(char c) {
        return characters.contains(String.valueOf(c));
    }

    public ArrayList<String> splitStringWithSet(final String str) {
        // String.split drops trailing empty strings, so "a\n\nb\n" gives ["a", "", "b"].
        return new ArrayList<String>(Arrays.asList(str.split(regEx)));
    }
}
