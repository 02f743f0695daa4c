package com.zoho.security.performance.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML helpers for reading the performance configuration
 */
class ConfigUtil {

	/**
	 * Parses the stream and returns its document element
	 */
	static Element getRootElement(InputStream in) throws SAXException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Returns the elements named tag under parent, in document order:
	 * all descendants when searchDescendants is true, only direct children otherwise
	 */
	static List<Element> getChildNodesByTagName(Element parent, String tag, boolean searchDescendants) {
		List<Element> elements = new ArrayList<Element>();
		if (searchDescendants) {
			NodeList nodes = parent.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element) nodes.item(i));
			}
		} else {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
					elements.add((Element) node);
				}
			}
		}
		return elements;
	}
}
