// Stand-in for the host's JSON parser: org.json parses, the result is turned into JSONObject / JSONArray.
package org.apache.commons.json;

import org.json.JSONTokener;

public class JSON {

	public static Object parse(String text) throws JSONException {
		try {
			return convert(new JSONTokener(text).nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	static Object convert(Object value) {
		if (value instanceof org.json.JSONObject) {
			org.json.JSONObject source = (org.json.JSONObject) value;
			JSONObject target = new JSONObject();
			for (String key : source.keySet()) {
				target.put(key, convert(source.get(key)));
			}
			return target;
		}
		if (value instanceof org.json.JSONArray) {
			JSONArray target = new JSONArray();
			for (Object item : (org.json.JSONArray) value) {
				target.add(convert(item));
			}
			return target;
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}
}
