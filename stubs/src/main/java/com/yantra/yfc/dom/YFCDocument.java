// Stand-in for the host platform's document wrapper: shares the wrapped org.w3c.dom.Document.
package com.yantra.yfc.dom;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.yantra.yfs.japi.YFSException;

public class YFCDocument extends YFCNode {

	private YFCDocument(Document document) {
		super(document);
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	public static YFCDocument getDocumentFor(String xml) {
		try {
			return new YFCDocument(builder().parse(new InputSource(new StringReader(xml))));
		} catch (Exception e) {
			throw new YFSException("Invalid XML: " + e.getMessage());
		}
	}

	public static YFCDocument getDocumentFor(Document document) {
		return document == null ? null : new YFCDocument(document);
	}

	public static YFCDocument getDocumentFor(File file) {
		try {
			return new YFCDocument(builder().parse(file));
		} catch (Exception e) {
			throw new YFSException("Invalid XML file " + file + ": " + e.getMessage());
		}
	}

	public static YFCDocument getDocumentForXMLFile(String path) {
		return getDocumentFor(new File(path));
	}

	public static YFCDocument createDocument(String rootName) {
		try {
			Document document = builder().newDocument();
			document.appendChild(document.createElement(rootName));
			return new YFCDocument(document);
		} catch (Exception e) {
			throw new YFSException(e.getMessage());
		}
	}

	public static YFCNode getNodeFor(Node node) {
		if (node instanceof Element) {
			return new YFCElement((Element) node);
		}
		return node instanceof Document ? new YFCDocument((Document) node) : new YFCNode(node);
	}

	public static YFCElement getNodeFor(Element element) {
		return new YFCElement(element);
	}

	static YFCNodeList<YFCElement> wrap(NodeList nodes) {
		YFCNodeList<YFCElement> list = new YFCNodeList<YFCElement>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(new YFCElement((Element) nodes.item(i)));
		}
		return list;
	}

	public Document getDocument() {
		return (Document) node;
	}

	public YFCElement getDocumentElement() {
		return new YFCElement(getDocument().getDocumentElement());
	}

	public YFCNodeList<YFCElement> getElementsByTagName(String name) {
		return wrap(getDocument().getElementsByTagName(name));
	}

	public YFCNode importNode(YFCElement element, boolean deep) {
		return getNodeFor(getDocument().importNode(element.getDOMNode(), deep));
	}
}
