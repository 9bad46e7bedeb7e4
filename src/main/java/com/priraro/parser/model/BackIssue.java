package com.priraro.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The back issues of one year.
 */
public class BackIssue {
	public int year;
	public final List<Issue> issues = new ArrayList<Issue>();

	public void addIssue(Issue issue) {
		issues.add(issue);
	}
}
