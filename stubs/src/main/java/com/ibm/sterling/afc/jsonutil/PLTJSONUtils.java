// Stand-in for the host's XML-to-JSON helper: an element's attributes become string members,
// its child elements nested objects, and child elements of one name repeated become an array.
package com.ibm.sterling.afc.jsonutil;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PLTJSONUtils {

	public static JSONObject getJSONObjectFromXML(Element element, Object template, Object arrayNames,
			boolean verbose) throws JSONException {
		JSONObject object = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			String name = child.getNodeName();
			JSONObject value = getJSONObjectFromXML((Element) child, template, arrayNames, verbose);
			Object existing = object.get(name);
			if (existing instanceof JSONArray) {
				((JSONArray) existing).add(value);
			} else if (existing instanceof JSONObject) {
				JSONArray array = new JSONArray();
				array.add(existing);
				array.add(value);
				object.put(name, array);
			} else {
				object.put(name, value);
			}
		}
		return object;
	}
}
