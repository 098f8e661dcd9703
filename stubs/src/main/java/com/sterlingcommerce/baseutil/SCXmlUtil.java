// Stand-in for the host's XML helper: removes a node from its parent.
package com.sterlingcommerce.baseutil;

import org.w3c.dom.Element;

public class SCXmlUtil {
	public static void removeNode(Element element) {
		if (element != null && element.getParentNode() != null) {
			element.getParentNode().removeChild(element);
		}
	}
}
