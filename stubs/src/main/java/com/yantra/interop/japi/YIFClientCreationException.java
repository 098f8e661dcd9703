// Stand-in for the host platform's checked client-creation exception.
package com.yantra.interop.japi;

public class YIFClientCreationException extends Exception {
	private static final long serialVersionUID = 1L;

	public YIFClientCreationException(String message) {
		super(message);
	}
}
