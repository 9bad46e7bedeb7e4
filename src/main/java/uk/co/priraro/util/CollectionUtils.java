package uk.co.priraro.util;

import java.util.Collection;

public class CollectionUtils {

	public interface Predicate<T> {
		boolean apply(T data);
	}

	/**
	 * The first element the predicate accepts, or null when none does.
	 */
	public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
		for (T item : collection) {
			if (predicate.apply(item)) {
				return item;
			}
		}
		return null;
	}
}
