package com.priraro.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue of one publication date with its regional editions.
 */
public class Issue {
	public int pubDate;
	public String productID;
	public final List<Edition> editions = new ArrayList<Edition>();

	public void addEdition(Edition edition) {
		editions.add(edition);
	}
}
