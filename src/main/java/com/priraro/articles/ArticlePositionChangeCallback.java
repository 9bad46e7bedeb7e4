/*
 * Callback with one no-argument notification that an article position has changed.
 */
package com.priraro.articles;

public interface ArticlePositionChangeCallback {
	public void articlePositionChanged();
}
