package com.priraro.articles;

/**
 * Used to provide the article and section data of the currently visible article (and pager)
 */
public interface CurrentArticleDataProvider {
	public long getArticleId();
	
	public long getAdvertId();

	public long getSectionId();

	public long getEditionId();
	
	public boolean hasAudio();
	
	/**
	 * Lets a caller tell an advert page from article content.
	 */
	public boolean isAdvert();
}
