// Stand-in for the host platform's DOM node wrapper: a thin wrapper over org.w3c.dom.Node.
package com.yantra.yfc.dom;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

import com.yantra.yfs.japi.YFSException;

public class YFCNode {
	protected final Node node;

	protected YFCNode(Node node) {
		this.node = node;
	}

	public Node getDOMNode() {
		return node;
	}

	public YFCNode appendChild(YFCNode child) {
		node.appendChild(child.node);
		return child;
	}

	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}

	public String getNodeName() {
		return node.getNodeName();
	}

	/** The XML text, without added indentation. */
	public String getString() {
		return serialize(false);
	}

	/** The XML text, indented. */
	@Override
	public String toString() {
		return serialize(true);
	}

	private String serialize(boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new YFSException(e.getMessage());
		}
	}
}
