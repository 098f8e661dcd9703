// Stand-in for the host's JSON array: a List whose text is written by org.json.
package org.apache.commons.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return new org.json.JSONArray(this).toString();
	}
}
