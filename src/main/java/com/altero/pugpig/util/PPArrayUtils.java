package com.altero.pugpig.util;

import java.util.List;

/**
 * List comparison for the picker's refresh checks.
 */
public class PPArrayUtils
{
	/**
	 * True when both are null, or both hold equal elements in the same order.
	 */
	public static boolean arraysAreEqual(List<?> a, List<?> b)
	{
		if (a == null || b == null) return a == b;
		return a.equals(b);
	}
}
