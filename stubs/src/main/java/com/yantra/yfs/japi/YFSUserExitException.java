// Stand-in for the host platform's checked user-exit exception.
package com.yantra.yfs.japi;

public class YFSUserExitException extends Exception {
	private static final long serialVersionUID = 1L;

	public YFSUserExitException() {
		super();
	}

	public YFSUserExitException(String message) {
		super(message);
	}
}
