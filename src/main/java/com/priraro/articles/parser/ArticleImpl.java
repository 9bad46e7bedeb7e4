/*
 * Mutable Article that ArticleFactory fills through setters and add methods. The accessors return
 * the same lists that addFigure and addContent append to, so later additions show through them.
 * Title, header and template stay null until set.
 */
package com.priraro.articles.parser;

import java.util.ArrayList;
import java.util.List;

public class ArticleImpl implements Article {

	private String title;
	private Header header;
	private List<Figure> figures = new ArrayList<Figure>();
	private List<Content> content = new ArrayList<Content>();
	private Template template;

	@Override
	public String title() {
		return title;
	}
	
	@Override
	public Header header() {
		return header;
	}

	@Override
	public List<Content> contents() {
		return content;
	}

	@Override
	public List<Figure> figures() {
		return figures;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setHeader(Header header) {
		this.header = header;
	}
	
	public void addFigure(Figure f) {
		figures.add(f);
	}

	public void addContent(CharSequence textContent) {
		Content c = new Content();
		c.content = textContent;
		content.add(c);
	}

	@Override
	public Template getTemplate() {
		return template;
	}
	
	public void setTemplate(Template template) {
		this.template = template;
	}

}
