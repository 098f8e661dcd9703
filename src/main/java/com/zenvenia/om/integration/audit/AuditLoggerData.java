/*
 * Holds per-thread audit state so that code at different points of an integration call can record
 * the request, response and outcome without passing them along. Setters store values in
 * ThreadLocal slots. The getters for source, destination, transaction name and reference settings
 * read the Properties stored with setProperties. Values set on one thread are invisible on others,
 * and they persist until reset clears all four slots, which AuditAPIUtil.logTransaction does after
 * each run.
 */
package com.zenvenia.om.integration.audit;

import com.zenvenia.om.common.GeneralUtils;

import java.util.Properties;

import org.w3c.dom.Document;

public class AuditLoggerData {

	private static ThreadLocal<String> REQUEST = new ThreadLocal<>();
	private static ThreadLocal<String> RESPONSE = new ThreadLocal<>();
	private static ThreadLocal<Properties> PROPERTIES = new ThreadLocal<>();
	private static ThreadLocal<Boolean> SUCCESS_INDICATOR = new ThreadLocal<Boolean>();

	public static final String SOURCE_ARGUMENT = "AUDIT_SOURCE";
	public static final String SOURCE_DEFAULT = "UNKNOWN SOURCE";
	public static final String DESTINATION_ARGUMENT = "AUDIT_TARGET";
	public static final String DESTINATION_DEFAULT = "UNKNOWN DESTINATION";
	public static final String TRANSACTION_NAME_ARGUMENT = "AUDIT_TRANSACTION_NAME";
	public static final String TRANSACTION_NAME_DEFAULT = "UNKNOWN TXN";

	public static final String REFERENCE_TYPE_ARGUMENT = "AUDIT_REFERENCE_TYPE";
	public static final String REFERENCE_ID_XPATH_ARGUMENT = "AUDIT_REFERENCE_ID_XPATH";
	public static final String REFERENCE_ID_ARGUMENT = "AUDIT_REFERENCE_ID";

	/**
	 * The text form is captured at once, so later changes to the passed object do not alter what
	 * gets audited.
	 */
	public static void setRequest(Object request) {
		String requestText = convertToText(request);
		REQUEST.set(requestText);
	}

	public static void setResponse(Object response) {
		String responseText = convertToText(response);
		RESPONSE.set(responseText);
	}

	public static void setProperties(Properties properties) {
		PROPERTIES.set(properties);
	}

	public static void setSuccessIndicator(boolean success) {
		SUCCESS_INDICATOR.set(success);
	}

	/**
	 * remove, rather than set(null), drops each slot so the getters fall back to their unset
	 * behaviour.
	 */
	public static void reset() {
		REQUEST.remove();
		RESPONSE.remove();
		PROPERTIES.remove();
		SUCCESS_INDICATOR.remove();
	}

	public static String getRequest() {
		return REQUEST.get();
	}

	public static String getResponse() {
		return RESPONSE.get();
	}

	public static String getSource() {
		return getProperty(SOURCE_ARGUMENT, SOURCE_DEFAULT);
	}

	public static String getDestination() {
		return getProperty(DESTINATION_ARGUMENT, DESTINATION_DEFAULT);
	}

	public static String getTransactionName() {
		return getProperty(TRANSACTION_NAME_ARGUMENT, TRANSACTION_NAME_DEFAULT);
	}

	public static String getReferenceType() {
		return getProperty(REFERENCE_TYPE_ARGUMENT);
	}

	public static String getReferenceId() {
		return getProperty(REFERENCE_ID_ARGUMENT);
	}

	public static String getReferenceIdXpath() {
		return getProperty(REFERENCE_ID_XPATH_ARGUMENT);
	}

	/**
	 * An unset flag counts as success, so only an explicit setSuccessIndicator(false) marks a
	 * failure.
	 */
	public static boolean getSuccessIndicator() {
		if (SUCCESS_INDICATOR.get() == null) {
			return true;
		} else {
			return SUCCESS_INDICATOR.get().booleanValue();
		}
	}

	/**
	 * Documents are serialized through GeneralUtils and anything else uses toString, so a null
	 * argument throws NullPointerException.
	 */
	private static String convertToText(Object data) {

		if (data instanceof Document) {
			return GeneralUtils.convertDocToString((Document) data);
		}

		return data.toString();
	}

	/**
	 * Returns null when no Properties are set on this thread or when the key is absent.
	 */
	private static String getProperty(String propertyName) {
		String propertyValue = null;
		if (PROPERTIES.get() != null) {
			propertyValue = PROPERTIES.get().getProperty(propertyName);
		}
		return propertyValue;
	}

	/**
	 * The default applies only when Properties are set but lack the key; with no Properties on the
	 * thread the result is null, e.g. getSource() returns null rather than UNKNOWN SOURCE before
	 * setProperties is called.
	 */
	private static String getProperty(String propertyName, String defaultValue) {
		String propertyValue = null;
		if (PROPERTIES.get() != null) {
			propertyValue = PROPERTIES.get().getProperty(propertyName,
					defaultValue);
		}
		return propertyValue;
	}

}
