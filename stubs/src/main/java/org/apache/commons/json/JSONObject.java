// Stand-in for the host's JSON object: an ordered Map whose text is written by org.json.
package org.apache.commons.json;

import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Object put(String key, String value) throws JSONException {
		return putChecked(key, value);
	}

	public Object put(String key, JSONObject value) throws JSONException {
		return putChecked(key, value);
	}

	public Object put(String key, JSONArray value) throws JSONException {
		return putChecked(key, value);
	}

	private Object putChecked(String key, Object value) throws JSONException {
		if (key == null) {
			throw new JSONException("Null key");
		}
		return super.put(key, value);
	}

	@Override
	public String toString() {
		return new org.json.JSONObject(this).toString();
	}
}
