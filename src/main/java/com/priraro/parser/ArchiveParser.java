/*
 * Builds an android.sax element tree for an archive root and turns each backIssues child into one
 * BackIssues record. Callers pass the handler from getContentHandler to a SAX parser and then read
 * getIssues. The list fills while parsing runs, so it is complete only after the parse ends.
 */
package com.priraro.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.TextElementListener;

import com.priraro.parser.model.BackIssues;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class ArchiveParser implements ArchiveTags {
	private final RootElement root;
	private final Element backIssues;
    private List<BackIssues> issues;
    
    public ArchiveParser() {
        root = new RootElement(ARCHIVE_TAG);
        backIssues = root.getChild(BACK_ISSUES_TAG);
        issues = new ArrayList<BackIssues>(1);
        
        // start creates the record from the year and MD5 attributes, and end stores the trimmed
        // element text as url before appending the record. A missing or non-numeric year makes
        // Integer.parseInt throw, which aborts the parse.
        backIssues.setTextElementListener(new TextElementListener() {
    		BackIssues issue;
    		
			public void start(Attributes attributes) {
                issue = new BackIssues();
                issue.year = Integer.parseInt(attributes.getValue(BACK_ISSUES_YEAR_ATTR));
                issue.md5 = attributes.getValue(BACK_ISSUES_MD5_ATTR);
			}
			
			public void end(String s) {
                issue.url = s.trim();
                issues.add(issue);
			}
		});
	}

    /**
     * Returns the same list the listener appends to, not a snapshot of it.
     */
    public List<BackIssues> getIssues() {
        return issues;
    }

    public ContentHandler getContentHandler() {
        return root.getContentHandler();
    }
}
