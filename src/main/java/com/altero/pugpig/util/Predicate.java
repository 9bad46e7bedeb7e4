package com.altero.pugpig.util;

/**
 * A test on one value, used to filter pages, files and documents.
 */
public interface Predicate<T>
{
	boolean test(T value);
}
