/*
 * Tag lengths: "<b>" takes three characters, and its closing tag one more.
 */
package com.priraro.articles.parser;

public class HtmlParser {

	public static int P_B_I_TAG_SIZE = 3;
	public static int P_B_I_TAG_CLOSE_SIZE = P_B_I_TAG_SIZE + 1;

	private static final String BOLD_TAG = "<b>";
}
