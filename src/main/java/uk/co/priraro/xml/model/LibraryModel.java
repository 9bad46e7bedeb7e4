package uk.co.priraro.xml.model;

/**
 * One entry of the external libraries list: its heading and link.
 */
public class LibraryModel {
	public String heading;
	public String url;
}
