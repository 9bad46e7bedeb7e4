/*
 * Turns a parsed HTML document into an Article. parse first picks the template from the body's
 * data-template attribute, using Default if that lookup fails in any way. KAL articles get only an
 * image source. Other templates get a title, header fields, figures and a list of body elements,
 * each serialized to a markup string by nodeToString.
 */
package com.priraro.articles.parser;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.priraro.articles.parser.Article.Figure;
import com.priraro.articles.parser.Article.Header;
import com.priraro.articles.parser.Article.Template;

public class ArticleFactory {

	public static final String DATA_TEMPLATE = "data-template";

	public static final String DATA_SECTION = "data-section";

	public static final String LOCATION = "location";
	public static final String RUBRIC = "rubric";
	public static final String FLUID = "fluid";
	public static final String CLASS = "class";

	public static final String DIV = "div";

	public static final String H3 = "h3";

	public static final String H2 = "h2";

	public static final String H1 = "h1";

	public static final String SRC = "src";
	public static final String HEADER = "header";

	public static final String P = "p";

	public static final String BODY = "body";

	public static final String IMG = "img";

	public static final String FIGCAPTION = "figcaption";

	public static final String B = "b";

	public static final String FIGURE = "figure";

	public static final String POSITIONED = "positioned";

	public static final String TITLE = "title";

	private static final String BLOCKQUOTE = "blockquote";

	
	/**
	 * KAL articles get only one figure: the src of the first figure's first element child. Title and
	 * header stay null. Other templates expect a title, a header with data-section and a body,
	 * plus a class on every figure.
	 */
	public static Article parse(Document doc) {
		ArticleImpl art = new ArticleImpl();
		
		Template t = Template.Default;
		// getTemplate throws if there is no body or no data-template attribute; the catch turns
		// any such failure into Default.
		try {
			t = getTemplate(doc);
		}catch (Exception e) {
			t = Template.Default;
		}
		
		art.setTemplate(t);

		if (Template.KAL.equals(t)) {
			
			Figure f = new Figure();
			// If the first figure has no element child, the sibling walk reaches null and
			// getNodeType throws a NullPointerException out of parse.
			Node first = doc.getElementsByTagName(FIGURE).item(0).getFirstChild();
			while (first.getNodeType() != Node.ELEMENT_NODE) {
				first = first.getNextSibling();
			}
			f.src = first.getAttributes().getNamedItem(SRC).getTextContent();
			art.addFigure(f);
			
		}else {

			// A missing title, header or body element is not caught here, so parse throws instead
			// of returning a partial article.
			art.setTitle(doc.getElementsByTagName(TITLE).item(0).getTextContent());
			
			//-- header start
			Header h = new Header();
			Node header = doc.getElementsByTagName(HEADER).item(0);
			NodeList nl = header.getChildNodes();
			
			// Only direct children of the header are read, and a later h1, h2 or matching div
			// overwrites an earlier one.
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					String nodeName = n.getNodeName();

					if (H1.equalsIgnoreCase(nodeName)) {					
						h.h1 = n.getTextContent();						
					}else if (H2.equalsIgnoreCase(nodeName)) {
						h.h2 = n.getTextContent();
					}else if (DIV.equalsIgnoreCase(nodeName)) {

						Node klass = n.getAttributes().getNamedItem(CLASS);
						// The whole class value is compared, ignoring case, so a div with class
						// "rubric extra" sets neither rubric nor location.
						if (klass != null && RUBRIC.equalsIgnoreCase((klass.getTextContent()))) {
							h.rubric = n.getTextContent();
						}else if (klass != null && LOCATION.equalsIgnoreCase((klass.getTextContent()))) {
							h.location = n.getTextContent();
						}
					}
				}		
			}
			
			h.section = header.getAttributes().getNamedItem(DATA_SECTION).getTextContent();
					
			//-- figures start
			
			NodeList figures = doc.getElementsByTagName(FIGURE);
			
			// This list holds every figure in the document, including figures inside the body that
			// are also added as content below.
			for (int i = 0; i < figures.getLength(); i++) {
				Node n = figures.item(i);

				//skip fluid figures
				if (FLUID.equalsIgnoreCase(n.getAttributes().getNamedItem(CLASS).getTextContent())) {
					continue;
				}

				Figure f = new Figure();
				
				f.attr = n.getAttributes();					
				f.klass = f.attr.getNamedItem(CLASS).getTextContent();

				NodeList figAtt = n.getChildNodes();

				// If a figure holds more than one img, the last one's src is kept.
				for (int j = 0; j < figAtt.getLength(); j++) {
					Node node = figAtt.item(j);
					
					String nodeName = node.getNodeName();

					if(node.getNodeType() == Node.ELEMENT_NODE) {
					
						if (FIGCAPTION.equalsIgnoreCase(nodeName)) {					
							f.caption = node.getTextContent();
						}else if (IMG.equalsIgnoreCase(nodeName)) {
							f.src = node.getAttributes().getNamedItem(SRC).getTextContent();
						}	
					}
				}
				
					art.addFigure(f);
			}
			
			//-- body start
			Node body = doc.getElementsByTagName(BODY).item(0);
			NodeList nodes = body.getChildNodes();
			
			// Text and comment nodes are skipped, and elements nested deeper than one level are
			// only included as part of a serialized div or blockquote.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);

				if(!(n.getNodeType() == Node.ELEMENT_NODE)) {
					continue;
				}
				
				if (P.equalsIgnoreCase(n.getNodeName())) {						
					art.addContent(nodeToString(n));
				}else if (H1.equalsIgnoreCase(n.getNodeName())) {						
					art.addContent(nodeToString(n));
				}else if (B.equalsIgnoreCase(n.getNodeName())) {						
					art.addContent(new String(nodeToString(n)));
				}else if (H3.equalsIgnoreCase(n.getNodeName())) {						
					art.addContent(nodeToString(n));
				}else if (FIGURE.equalsIgnoreCase(n.getNodeName())) {						
					// Only the figure's first element child is serialized, not the figure element
					// itself.
					Node first = n.getFirstChild();
					while (first.getNodeType() != Node.ELEMENT_NODE) {
						first = first.getNextSibling();
					}
					art.addContent(nodeToString(first));					
				}else if (DIV.equalsIgnoreCase(n.getNodeName())) {
					art.addContent(nodeToString(n));					
				}else if (BLOCKQUOTE.equalsIgnoreCase(n.getNodeName())) {						
					art.addContent(nodeToString(n));					
				}

			}
			
			art.setHeader(h);
		}
			
		return art;
	}
	
	private static Template getTemplate(Document doc) {
		
		// Splitting on a single space leaves empty entries for doubled spaces; valueOf rejects
		// them and the loop moves on.
		String[] tlist = doc.getElementsByTagName(BODY)
				.item(0).getAttributes().getNamedItem(DATA_TEMPLATE).getTextContent().split(" ");

		Template tmp = null;
		
		//first entry that names a known template wins
		for (String s : tlist) {
			// valueOf is case-sensitive, so "Indicators-Scroll" becomes Indicators_Scroll and
			// matches, while "kal" matches nothing.
			s = s.replace('-', '_');

			// For "foo Indicators-Scroll Leaders", valueOf throws on "foo", succeeds on
			// Indicators_Scroll, and the break stops the loop before Leaders.
			try {
				tmp = Template.valueOf(s);
			}catch (Exception e) {
				continue;
			}
			break;
		}
	
		if (tmp == null) {
			tmp = Template.Default;
		}
		
		return tmp;
	}
	
	/**
	 * Uses an identity transform, so the node and its subtree are written out as markup with no
	 * XML declaration and with indentation added.
	 */
	private static String nodeToString(Node node) {
		  StringWriter sw = new StringWriter();
		  try {
		    Transformer t = TransformerFactory.newInstance().newTransformer();
		    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    t.setOutputProperty(OutputKeys.INDENT, "yes");
		    t.transform(new DOMSource(node), new StreamResult(sw));
		  } catch (TransformerException te) {
		    // A failed transform is only printed; the method then returns whatever was written so
		    // far, which may be an empty string.
		    System.out.println("nodeToString Transformer Exception");
		  }
		  return sw.toString();
		}
	
}
