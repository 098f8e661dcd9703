// Stand-in for the host's JSON-to-XML converter: a JSON object becomes one <json> root element,
// its scalars attributes, its objects child elements and its arrays repeated child elements.
package org.apache.commons.json.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONException;

import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;

public class XML {

	public static String toXml(InputStream json) throws IOException {
		return toXml(json, false);
	}

	/**
	 * verbose is ignored in this stub, unlike the library, where it asks for formatted, indented
	 * XML output.
	 */
	public static String toXml(InputStream json, boolean verbose) throws IOException {
		Object parsed;
		try {
			parsed = JSON.parse(IOUtils.toString(json, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (!(parsed instanceof Map)) {
			throw new IOException("JSON text is not an object");
		}
		YFCDocument document = YFCDocument.createDocument("json");
		fill(document.getDocumentElement(), (Map<?, ?>) parsed);
		return document.getString();
	}

	private static void fill(YFCElement element, Map<?, ?> object) {
		for (Map.Entry<?, ?> entry : object.entrySet()) {
			add(element, String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	private static void add(YFCElement element, String name, Object value) {
		if (value instanceof Map) {
			fill(element.createChild(name), (Map<?, ?>) value);
		} else if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) {
				if (item instanceof Map || item instanceof Iterable) {
					add(element, name, item);
				} else {
					element.createChild(name).getDOMNode().setTextContent(String.valueOf(item));
				}
			}
		} else {
			element.setAttribute(name, value == null ? "" : String.valueOf(value));
		}
	}
}
