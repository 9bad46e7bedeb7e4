package com.priraro.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of an edition manifest: its content and audio zips and its articles.
 */
public class Section {
	public String title;
	public String audio;
	public String content;
	public String code;
	public boolean preview;
	public final List<Article> articles = new ArrayList<Article>();

	public void addArticle(Article article) {
		articles.add(article);
	}
}
