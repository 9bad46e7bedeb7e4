package com.altero.pugpig.util;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed XML document queried with XPath. Namespaced names in queries need their prefix
 * registered first. Queries without a context node run from the document. Data that does not
 * parse gives a parser whose queries all return null.
 */
public class XMLDOMParser
{
	private org.w3c.dom.Document document;
	private URL baseURL;
	private final HashMap<String, String> namespaces = new HashMap<String, String>();
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	protected XMLDOMParser()
	{
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix)
			{
				String uri = namespaces.get(prefix);
				return uri != null ? uri : XMLConstants.NULL_NS_URI;
			}

			@Override
			public String getPrefix(String namespaceURI)
			{
				for (String prefix : namespaces.keySet())
				{
					if (namespaces.get(prefix).equals(namespaceURI)) return prefix;
				}
				return null;
			}

			@Override
			public Iterator<String> getPrefixes(String namespaceURI)
			{
				ArrayList<String> prefixes = new ArrayList<String>();
				String prefix = getPrefix(namespaceURI);
				if (prefix != null) prefixes.add(prefix);
				return prefixes.iterator();
			}
		});
	}

	public XMLDOMParser(byte[] data)
	{
		this();
		if (data == null) return;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			PPLog.Log("XML parse error: %s", e.getMessage());
		}
	}

	public void registerNamespacePrefix(String prefix, String namespaceURI)
	{
		namespaces.put(prefix, namespaceURI);
	}

	public URL baseURL()
	{
		return baseURL;
	}

	/**
	 * Relative URLs found by urlFromQuery resolve against this.
	 */
	public void setBaseURL(URL url)
	{
		baseURL = url;
	}

	public Node[] nodesFromQuery(String query)
	{
		return nodesFromQuery(query, null);
	}

	/**
	 * An empty array when nothing matches; null when there is no document or the query is bad.
	 */
	public Node[] nodesFromQuery(String query, Node node)
	{
		if (document == null) return null;
		try
		{
			NodeList list = (NodeList)xpath.evaluate(query, node != null ? node : document, XPathConstants.NODESET);
			Node[] nodes = new Node[list.getLength()];
			for (int i = 0; i < nodes.length; i++) nodes[i] = list.item(i);
			return nodes;
		}
		catch (XPathExpressionException e)
		{
			PPLog.Log("XPath error in '%s': %s", query, e.getMessage());
			return null;
		}
	}

	public Node nodeFromQuery(String query)
	{
		return nodeFromQuery(query, null);
	}

	public Node nodeFromQuery(String query, Node node)
	{
		Node[] nodes = nodesFromQuery(query, node);
		return nodes != null && nodes.length > 0 ? nodes[0] : null;
	}

	public String stringFromQuery(String query)
	{
		return stringFromQuery(query, null);
	}

	/**
	 * The text of the first match, or null when nothing matches.
	 */
	public String stringFromQuery(String query, Node node)
	{
		Node n = nodeFromQuery(query, node);
		return n == null ? null : n.getTextContent();
	}

	/**
	 * The texts of all matches, or null when nothing matches.
	 */
	public ArrayList<String> stringsFromXPath(String query)
	{
		Node[] nodes = nodesFromQuery(query, null);
		if (nodes == null || nodes.length == 0) return null;
		ArrayList<String> strings = new ArrayList<String>(nodes.length);
		for (Node n : nodes) strings.add(n.getTextContent());
		return strings;
	}

	public URL urlFromQuery(String query)
	{
		return urlFromQuery(query, null);
	}

	public URL urlFromQuery(String query, Node node)
	{
		String s = stringFromQuery(query, node);
		return s == null ? null : URLUtils.URLWithString(s.trim(), baseURL);
	}

	public Date dateFromQuery(String query)
	{
		return dateFromQuery(query, null);
	}

	/**
	 * Reads an RFC 3339 / ISO 8601 date ("2013-08-24T10:00:00Z", with optional fraction and
	 * offset, or a plain "2013-08-24" in UTC); null when missing or unreadable.
	 */
	public Date dateFromQuery(String query, Node node)
	{
		String s = stringFromQuery(query, node);
		if (s == null) return null;
		s = s.trim().replaceFirst("(\\.\\d+)", "").replaceFirst("[zZ]$", "+00:00").replaceFirst("([+-]\\d\\d):?(\\d\\d)$", "$1$2");
		String pattern = s.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return format.parse(s);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * One entry per match: the key is the value of keyQuery on the match (e.g. "@name"), the
	 * value is the match's text. Null when nothing matches.
	 */
	public Dictionary dictionaryFromQuery(String query, String keyQuery)
	{
		Node[] nodes = nodesFromQuery(query, null);
		if (nodes == null || nodes.length == 0) return null;
		Dictionary d = new Dictionary();
		for (Node n : nodes)
		{
			String key = stringFromQuery(keyQuery, n);
			if (key != null) d.setObject(n.getTextContent(), key);
		}
		return d;
	}

	/**
	 * Atom-style categories as scheme to the list of its terms. Null when nothing matches.
	 */
	public Dictionary categoriesFromQuery(String query)
	{
		Node[] nodes = nodesFromQuery(query, null);
		if (nodes == null || nodes.length == 0) return null;
		Dictionary d = new Dictionary();
		for (Node n : nodes)
		{
			String scheme = stringFromQuery("@scheme", n);
			String term = stringFromQuery("@term", n);
			if (scheme == null || term == null) continue;
			@SuppressWarnings("unchecked")
			ArrayList<String> terms = (ArrayList<String>)d.objectForKey(scheme);
			if (terms == null) d.setObject(terms = new ArrayList<String>(), scheme);
			terms.add(term);
		}
		return d;
	}
}
