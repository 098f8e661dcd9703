// Stand-in for the host's XML helper: an element as XML text.
package com.sterlingcommerce.tools.datavalidator;

import org.w3c.dom.Element;

import com.yantra.yfc.dom.YFCDocument;

public class XmlUtils {
	public static String getString(Element element) {
		return YFCDocument.getNodeFor(element).toString();
	}
}
