/*
 * Table of contents entry for one article. Title, summary, age text, section position and title,
 * and a page token are held in final fields. The URL and page number are handed to the
 * ContentsItem base through its setters.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;

public class Article extends ContentsItem
{
	private final PPUniquePageToken token;
	private final String title;
	private final String age;
	private final int sectionPosition;
	private final String sectionTitle;
	private final String summary;


	public Article(String title, String summary, String age, int sectionPosition, String sectionTitle, URL itemURL, int itemPageNumber, PPUniquePageToken token)
	{
		this.title = title;
		this.summary = summary;
		this.age = age;
		this.sectionPosition = sectionPosition;
		this.sectionTitle = sectionTitle;
		this.token = token;

		// The URL and page number are stored by the base class rather than in fields here.
		setUrl(itemURL);
		setPageNumber(itemPageNumber);
	}

	public String age()
	{
		return age;
	}

	public int sectionPosition()
	{ 
		return sectionPosition;
	}

	public String sectionTitle()
	{
		return sectionTitle;
	}

	public String summary()
	{
		return summary;
	}

	public String title()
	{
		return title;
	}

	public PPUniquePageToken token()
	{
		return token;
	}
}
