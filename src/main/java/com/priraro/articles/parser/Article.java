/*
 * Describes a parsed article through accessors for its template, title, header, figures and
 * content pieces, with nested public-field holders for the data. The enum constant names are what
 * the body's data-template words are matched against, after hyphens become underscores.
 */
package com.priraro.articles.parser;

import java.util.List;

import org.w3c.dom.NamedNodeMap;

public interface Article {

	//template names taken from the body's data-template attribute
	public static enum Template {
		Columnist,
		Default,
		Leaders,
		SectionStart,
		FrontPages,
		Briefing,
		WorldThisWeek,
		Letters,              
		KAL,
		Indicators_Scroll,
		Indicators_Default,
		FullScreen
	} 
	
	public abstract Template getTemplate();

	public static class Header {
		public String h1;
		public String h2;
		public String rubric;
		public String location;
		public String section;
		
	}
	
	public static class Figure {
		public String caption;
		public String src;
		public NamedNodeMap attr;
		public String klass;
	}
		
	public static class Content {
		
		public CharSequence content;
		
	}
	
	public String title();
	public Header header();
	
	public List<Content> contents();
	public List<Figure> figures();
	
}
