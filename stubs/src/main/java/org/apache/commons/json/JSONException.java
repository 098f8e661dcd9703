// Stand-in for the host's JSON library exception (checked).
package org.apache.commons.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
