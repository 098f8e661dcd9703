// Stand-in for the host platform's element wrapper: shares the wrapped org.w3c.dom.Element.
package com.yantra.yfc.dom;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YFCElement extends YFCNode {

	public YFCElement(Element element) {
		super(element);
	}

	public Element getDOMNode() {
		return (Element) node;
	}

	public String getAttribute(String name) {
		return getDOMNode().getAttribute(name);
	}

	public void setAttribute(String name, String value) {
		getDOMNode().setAttribute(name, value);
	}

	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		NamedNodeMap map = node.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}

	public YFCElement getChildElement(String name) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(name)) {
				return new YFCElement((Element) child);
			}
		}
		return null;
	}

	public YFCNodeList<YFCElement> getElementsByTagName(String name) {
		return YFCDocument.wrap(getDOMNode().getElementsByTagName(name));
	}

	public YFCElement createChild(String name) {
		Element child = node.getOwnerDocument().createElement(name);
		node.appendChild(child);
		return new YFCElement(child);
	}
}
