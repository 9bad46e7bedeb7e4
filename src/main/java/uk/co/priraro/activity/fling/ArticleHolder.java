/*
 * Plain mutable holder for one article's data shown as a pager panel.
 */
package uk.co.priraro.activity.fling;

public class ArticleHolder {
	public boolean swipeShowed;
	public Long id;
	public Long sectionId;
	public String content;
	
	public boolean isSubscriber;
	public boolean isAdvert;
	public String advertId;
	
	public boolean hasAudio;
}
