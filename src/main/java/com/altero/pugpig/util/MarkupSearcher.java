package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Finds a case-insensitive needle in markup. Only text inside the body element counts, and never
 * text in tags, comments, script or style. A space in the needle matches any run of whitespace.
 * Each match is returned as a list of {start, end} pairs into the text, with end exclusive, one
 * pair per stretch of text between tags.
 */
public class MarkupSearcher
{
	private char [] s1;
	private char [] s2;
	private int s2Length;
	private int [] marks;
	private int nmarks;
	/**
	 * 0 is text, 1 is inside a tag, 2 is inside a quoted attribute value, 3 is inside a comment.
	 */
	private int state;
	/**
	 * The scan position, state and partial match persist between calls, so each nextMatch resumes
	 * where the previous one stopped.
	 */
	private int i;
	private char quote;
	private boolean body;
	private boolean script;
	private boolean style;
	private int matchlen;
	private int firstSpaceIdx;

	private boolean isWhiteSpace(char c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	private boolean isWhiteSpaceFrom(int p1, int p2)
	{
		while (p1 < p2) if (!isWhiteSpace(s2[p1++])) return false;

		return true;
	}

	public Object initWithNeedle(String strA, String strB)
	{
		strA = strA.toLowerCase();
		strB = strB.toLowerCase();

		s1 = StringUtils.stringWithNormalisedWhitespace(strA).toCharArray();
		// A needle that is empty after whitespace normalisation makes nextMatch always return
		// null.
		if (s1.length == 0) s1 = null;

		s2 = strB.toCharArray();
		s2Length = strB.length();

		marks    = new int[strA.length() * 2];

		firstSpaceIdx = -1;

		return this;
	}

	public ArrayList nextMatch()
	{
		if (s1 == null || s2 == null) return null;

		while (i < s2Length)
		{
			if (state == 0 && s2[i] == '<')
			{
				// Handle markup unless we're in a script or style block,
				// or this is an end marker.

				boolean esc = !(script || style) || (i + 1 < s2Length && s2[i + 1] == '/');

				if (esc)
				{
					// An odd count means a span is open. The tag closes it here, or discards it
					// when it held only whitespace.
					if (nmarks != 0 && nmarks % 2 == 1)
					{
						if (isWhiteSpaceFrom(marks[nmarks - 1], i))
							nmarks--;
						else
							marks[nmarks++] = i;
					}

					state = 1;

					// Check for comment starts, start and end script and style tags, also body tags.
					// A tag name counts only when followed by ">" or whitespace.

					if (i + 4 < s2Length && s2[i + 1] == '!' && s2[i + 2] == '-' && s2[i + 3] == '-')
					{
						// Start of a comment block.

						state = 3;
					}
					else if (i + 5 < s2Length && s2[i + 1] == 'b' && s2[i + 2] == 'o' && s2[i + 3] == 'd' && s2[i + 4] == 'y')
					{
						if (s2[i + 5] == '>')
							body = true;
						else if (isWhiteSpace(s2[i + 5]))
							body = true;
					}
					else if (i + 7 < s2Length && s2[i + 1] == 's' && s2[i + 2] == 'c' && s2[i + 3] == 'r' && s2[i + 4] == 'i' && s2[i + 5] == 'p' && s2[i + 6] == 't')
					{
						if (s2[i + 7] == '>')
							script = true;
						else if (isWhiteSpace(s2[i + 7]))
							script = true;
					}
					else if (i + 8 < s2Length && s2[i + 1] == '/' && s2[i + 2] == 's' && s2[i + 3] == 'c' && s2[i + 4] == 'r' && s2[i + 5] == 'i' && s2[i + 6] == 'p' && s2[i + 7] == 't')
					{
						if (s2[i + 8] == '>')
							script = false;
						else if (isWhiteSpace(s2[i + 8]))
							script = false;
					}
					else if (i + 6 < s2Length && s2[i + 1] == 's' && s2[i + 2] == 't' && s2[i + 3] == 'y' && s2[i + 4] == 'l' && s2[i + 5] == 'e')
					{
						if (s2[i + 6] == '>')
							style = true;
						else if (isWhiteSpace(s2[i + 6]))
							style = true;
					}
					else if (i + 7 < s2Length && s2[i + 1] == '/' && s2[i + 2] == 's' && s2[i + 3] == 't' && s2[i + 4] == 'y' && s2[i + 5] == 'l' && s2[i + 6] == 'e')
					{
						if (s2[i + 7] == '>')
							style = false;
						else if (isWhiteSpace(s2[i + 7]))
							style = false;
					}
				}
			}
			else if (state == 0 && body && !script && !style)
			{
				// An even, non-zero count means a match continues after a tag, so a new span
				// starts at this character.
				if (nmarks != 0 && nmarks % 2 == 0) marks[nmarks++] = i;

				if (s1[matchlen] == ' ')
				{
					// The next needle character is a space (there are no double spaces in s1).

					if (firstSpaceIdx == -1 && i != 0 && matchlen != 0 && s2[i - 1] == s1[matchlen - 1]) firstSpaceIdx = i;

					// Jump over whitespace in s2.

					while (i < s2Length && isWhiteSpace(s2[i])) i += 1;

					matchlen += 1;
					continue;
				}

				boolean match = (s1[matchlen] == s2[i]);

				matchlen += 1;

				if (firstSpaceIdx != -1)
				{
					if (i == firstSpaceIdx) match = false;
					firstSpaceIdx = -1;
				}

				if (!match)
					matchlen = nmarks = 0;
				else
				{
					if (nmarks == 0) marks[nmarks++] = i;

					if (matchlen == s1.length)
					{
						ArrayList list;

						// Moves past the last matched character so the next call starts after this
						// match.
						i += 1;
						marks[nmarks++] = i;

						list = new ArrayList<int[]>(nmarks / 2);

						for (int j = 0; j < nmarks; j += 2)
						{
							list.add(new int[] { marks[j], marks [j] + (marks[j + 1] - marks[j]) });
						}

						nmarks = matchlen = 0;

						return list;
					}
				}
			}
			else if (state == 2)
			{
				if (s2[i] == quote) state = 1;
			}
			else if (state == 1)
			{
				if (s2[i] == '>') state = 0;
				else if (s2[i] == '"' || s2[i] == '\'' || s2[i] == '`')
				{
					state = 2;
					quote = s2[i];
				}
			}
			else if (state == 3)
			{
				// In a comment block.

				if (i + 2 < s2Length && s2[i] == '-' && s2[i + 1] == '-' && s2[i + 2] == '>')
				{
					// End of a comment block.

					i += 2;
					state = 0;
				}
			}

			i += 1;
		}

		return null;
	}

	protected Object init()
	{
		return this;
	}
}
