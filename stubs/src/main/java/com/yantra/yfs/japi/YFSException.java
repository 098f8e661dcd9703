// Stand-in for the host platform's unchecked API exception.
package com.yantra.yfs.japi;

public class YFSException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	private String errorDescription;

	public YFSException() {
		super();
	}

	public YFSException(String message) {
		super(message);
	}

	public YFSException(String message, String errorCode, String errorDescription) {
		super(message);
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	@Override
	public String getMessage() {
		String message = super.getMessage();
		return errorCode == null ? message : message + " [" + errorCode + ": " + errorDescription + "]";
	}
}
