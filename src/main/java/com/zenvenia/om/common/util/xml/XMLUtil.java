package com.zenvenia.om.common.util.xml;

import com.zenvenia.om.common.GeneralUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plain DOM helpers for elements, attributes and documents.
 */
public class XMLUtil {

	/**
	 * The element's attributes by name.
	 */
	public static Hashtable getAttributes(Element element) {
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		NamedNodeMap attributesMap = element.getAttributes();
		for (int i = 0; i < attributesMap.getLength(); i++) {
			attributes.put(attributesMap.item(i).getNodeName(), attributesMap.item(i).getNodeValue());
		}
		return attributes;
	}

	/**
	 * Appends a new child element to the parent; a non-null value becomes its text.
	 */
	public static Element appendChild(Document document, Element parent, String name, Object value) {
		Element child = document.createElement(name);
		if (value != null) {
			child.setTextContent(value.toString());
		}
		parent.appendChild(child);
		return child;
	}

	public static Element getRootElement(Document document) {
		return document.getDocumentElement();
	}

	/**
	 * The element's child elements with the given name; empty when there are none.
	 */
	public static List getSubNodeList(Element element, String childName) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(childName)) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * A new document whose root is a deep copy of the element.
	 */
	public static Document toDocument(Element element) {
		Document document = GeneralUtils.createDocument();
		document.appendChild(document.importNode(element, true));
		return document;
	}

	public static void setAttributes(Element element, Map attributes) {
		for (Object entry : attributes.entrySet()) {
			Map.Entry attribute = (Map.Entry) entry;
			setAttribute(element, (String) attribute.getKey(), (String) attribute.getValue());
		}
	}

	/**
	 * Sets the attribute; a null element is ignored.
	 */
	public static void setAttribute(Element element, String name, String value) {
		if (element != null) {
			element.setAttribute(name, value);
		}
	}

	/**
	 * The document itself when its root is the tag; else a new document holding a copy of the first
	 * descendant with that tag; else the input.
	 */
	public static Document unwrapElement(Document document, String tag) {
		Element root = document.getDocumentElement();
		if (tag.equals(root.getNodeName())) {
			return document;
		}
		NodeList descendants = root.getElementsByTagName(tag);
		return descendants.getLength() > 0 ? toDocument((Element) descendants.item(0)) : document;
	}
}
