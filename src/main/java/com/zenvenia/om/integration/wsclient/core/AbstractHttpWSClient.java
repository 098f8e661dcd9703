/*
 * Runs one configured HTTP web service call and turns its reply into a DOM document, with all
 * settings read from the Properties given to setProperties: URL with @ placeholders, METHOD_TYPE,
 * TIMEOUT_IN_SEC, H_-prefixed headers, an optional mock response file and an optional ERROR_XPATH.
 * callWebService drives the path: handleHttpCall builds a client through HTTPClientFactory, sends
 * the request or reads the mock file, and records request and response in AuditLoggerData. Then
 * the subclass's convertResponseText parses the text, and logTransaction audits it and throws if
 * the error XPath matches. Properties must be set before any call, because getProperty returns
 * null for the URL and method otherwise.
 */
package com.zenvenia.om.integration.wsclient.core;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.audit.AuditAPIUtil;
import com.zenvenia.om.integration.audit.AuditLoggerData;
import com.zenvenia.om.integration.wsclient.core.enums.HttpMethod;
import com.yantra.interop.japi.YIFCustomApi;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

/**
 * Provides functionalities required for doing a web service call through http calls.
 */
public abstract class AbstractHttpWSClient implements YIFCustomApi {
    private static YFCLogCategory LOGGER = YFCLogCategory.instance(AbstractHttpWSClient.class);
    /**
     * Keys looked up in the configured Properties; PRESERVE_RESPONSE_TEXT_LINE_BREAKS is public
     * because HTTPClientFactory reads it too.
     */
    public static final String PRESERVE_RESPONSE_TEXT_LINE_BREAKS = "PRESERVE_RESPONSE_TEXT_LINE_BREAKS";
    private static final String TIMEOUT_PROPERTY = "TIMEOUT_IN_SEC";
    private static final String CLIENT_URL_PROPERTY = "URL";
    private static final String METHOD_TYPE_PROPERTY = "METHOD_TYPE";
    private static final String MOCK_RESPONSE_FILE_PROPERTY = "MOCK_RESPONSE_FILE";
    private static final String EVALUATE_ERROR_XPATH = "ERROR_XPATH";
    private static final String HEADER_PREFIX_PROPERTY = "H_";
    /**
     * The HTTP status of the last client call, failed or not; a mocked call keeps the previous
     * value, 0 initially.
     */
    protected int httpStatusCode;
    /**
     * Shared configuration read by every step of a call and handed whole to the audit data, the
     * client factory and the audit logger.
     */
    protected Properties properties;

    /**
     * Gets either the live response or the mock file content; any exception from it other than
     * YFSException is wrapped into a YFSException by callWebService.
     */
    protected abstract Document convertResponseText(String responseText) throws IOException;

    /**
     * Extracts the data and calls the url
     *
     * @param requestData
     * @param parameters
     * @return
     */
    protected String handleHttpCall(String requestData, Map<String, String> parameters, Object... urlFormatParams) {
        // Request and properties are recorded before the call so the audit data holds them even
        // when the call throws.
        AuditLoggerData.setProperties(properties);
        AuditLoggerData.setRequest(requestData);
        // With no varargs Java passes an empty array, not null, so formatUrl runs and leaves the
        // URL unchanged.
        String url = urlFormatParams == null ? getProperty(CLIENT_URL_PROPERTY) : formatUrl(getProperty(CLIENT_URL_PROPERTY), urlFormatParams);
        // A missing METHOD_TYPE makes valueOf throw NullPointerException and an unknown name
        // IllegalArgumentException; callWebService turns both into a YFSException.
        HttpMethod httpMethod = HttpMethod.valueOf(getProperty(METHOD_TYPE_PROPERTY));

        Map<String, String> headers = extractConfiguration();
        HTTPBasedAbstractClient httpClient = HTTPClientFactory.getClientSpecificHandler(properties, url);
        httpClient.setHeaders(headers);
        httpClient.setHttpMethod(httpMethod);
        httpClient.setRequestData(requestData);
        httpClient.setParameters(parameters);
        if (GeneralUtils.isValidMap(parameters)) {
            httpClient.setParameters(parameters);
        }

        // A missing, non-numeric, zero or negative setting is not passed on, so the client keeps
        // its own default.
        int timeout = getTimeoutInSecs();
        if (timeout > 0) {
            httpClient.setTimeOutInSecs(timeout);
        }
        String responseText;
        // When a mock file is configured no connection is made, and httpStatusCode keeps its
        // previous value.
        if (isMockResponseConfigured()) {
            responseText = getMockResponse();
        } else {
            try {
                responseText = httpClient.callService();
            } finally {
                // The status is captured on success and failure alike so callers can inspect it.
                httpStatusCode = httpClient.getHttpStatusCode();
            }
        }
        AuditLoggerData.setResponse(responseText);
        return responseText;
    }

    /**
     * Extracts the data and calls the url and converts the response text to a document.
     *
     * @param env
     * @param inputXML
     * @param parameters
     * @param requestData
     * @return
     */
    protected Document callWebService(YFSEnvironment env, Document inputXML, Map<String, String> parameters, String requestData, Object... urlFormatParams) {
        // Starts as null so logErrors can tell when the failure happened before any response text
        // existed.
        String responseText = null;
        Document response;
        try {
            responseText = handleHttpCall(requestData, parameters, urlFormatParams);
            response = convertResponseText(responseText);
        } catch (YFSException e) {
            logErrors(requestData, responseText, e);
            throw e;
        } catch (Exception e) {
            logErrors(requestData, responseText, e);
            throw new YFSException(String.format("Http call failed due to: %s", e.getMessage()));
        }
        // Runs only after a successful conversion; it may still throw for an error response, in
        // which case the verbose logging below is skipped.
        logTransaction(env, inputXML, response, responseText);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("Request: %s", requestData));
            LOGGER.verbose(String.format("Response: %s", responseText));
        }
        return response;
    }

    private String formatUrl(String url, Object... formatParams) {
        // using @ for putting place holders in URL.
        Pattern placeholderPattern = Pattern.compile("(@[a-zA-Z]*)+");
        for (Object param : formatParams) {
            Matcher placeholderMatcher = placeholderPattern.matcher(url);
            if (placeholderMatcher.find()) {
                url = placeholderMatcher.replaceFirst(Matcher.quoteReplacement(param.toString()));
            }
        }
        return url;
    }


    private void logErrors(String requestData, String responseText, Exception e) {
        // An empty or null response is replaced with the failure reason, so the audit record still
        // explains the call.
        if (!GeneralUtils.isValidString(responseText)) {
            responseText = String.format("Failed/Response appears to be empty due to: %s", e.getMessage());
            AuditLoggerData.setResponse(responseText);
        }
        LOGGER.error(String.format("HTTP call failed due to: %s", e.getMessage()), e);
        LOGGER.error(String.format("Request details: %s", requestData));
        LOGGER.error(String.format("Response detail: %s", responseText));
    }

    /**
     * Copies every property whose key starts with "H_" into the headers with the prefix removed,
     * e.g. "H_Content-Type" becomes the header "Content-Type".
     */
    private Map<String, String> extractConfiguration() {
        Map<String, String> headers = new HashMap<>();
        if (properties != null) {
            for (Map.Entry<Object, Object> property : properties.entrySet()) {
                String key = (String) property.getKey();
                if (key.startsWith(HEADER_PREFIX_PROPERTY)) {
                    String attribute = key.substring(HEADER_PREFIX_PROPERTY.length());
                    String value = (String) property.getValue();
                    headers.put(attribute, value);
                }
            }
        }
        return headers;
    }

    private boolean isMockResponseConfigured() {
        boolean mockResponseConfigured = GeneralUtils.isValidString(getProperty(MOCK_RESPONSE_FILE_PROPERTY));
        return mockResponseConfigured;
    }

    private String getMockResponse() {
        File mockResponseFile = new File(getProperty(MOCK_RESPONSE_FILE_PROPERTY));
        try {
            // Reads the whole file with commons-io's single-argument method, which uses the
            // platform default encoding.
            String responseText = FileUtils.readFileToString(mockResponseFile);
            return responseText;
        } catch (IOException e) {
            throw new YFSException(String.format("unable to read from mock response file: %s due to %s", getProperty(MOCK_RESPONSE_FILE_PROPERTY), e.getMessage()));
        }
    }

    private int getTimeoutInSecs() {
        int timeOutInSecs = 0;
        if (properties != null) {
            String timeoutSetting = properties.getProperty(TIMEOUT_PROPERTY);
            if (timeoutSetting != null) {
                try {
                    // A bad value falls back to 0 and is logged only at verbose level.
                    timeOutInSecs = Integer.parseInt(timeoutSetting);
                } catch (NumberFormatException nfe) {
                    LOGGER.verbose(String.format("Something went wrong with the timeout setting - should be a valid number: %s. Error: %s", timeoutSetting, nfe.getMessage()));
                }
            }
        }
        return timeOutInSecs;
    }

    /**
     * This step logs and take the decision on the response status.
     *
     * @param env
     * @param inputDocument
     * @param response
     * @param responseText
     */
    protected void logTransaction(YFSEnvironment env, Document inputDocument, Document response, String responseText) {
        // The error check comes first so the audit entry records the failure before the exception
        // is thrown.
        boolean errorResponse = evaluateErrorResponse(response);
        if (errorResponse) {
            AuditLoggerData.setSuccessIndicator(false);
        }
        if (env != null) {
            try {
                AuditAPIUtil auditUtil = new AuditAPIUtil();
                // Audit failures are logged and swallowed so they never hide the service result;
                // with a null env no audit is written.
                auditUtil.logTransaction(env, inputDocument, properties);
            } catch (Exception e) {
                LOGGER.error(String.format("Failed to log the transaction with the message: %s due to %s", GeneralUtils.convertDocToString(inputDocument), e.getMessage()), e);
            }
        }
        // The audit is still written for an error response; only afterwards does the call fail.
        if (errorResponse) {
            LOGGER.error(String.format("The response returned by client appears to be error response: %s", responseText));
            throw new YFSException(String.format("The response returned by client appears to be error response: %s", responseText));
        }
    }

    /**
     * Based on the xpath returns whether evaluates to true or false, to decide where the transaction is marked as error or not.
     *
     * @param response
     * @return
     */
    protected boolean evaluateErrorResponse(Document response) {
        // Without ERROR_XPATH configured, no response is treated as an error.
        String errorXpath = getProperty(EVALUATE_ERROR_XPATH);
        boolean errorResponse = errorXpath != null && GeneralUtils.evaluateBoolean(response, errorXpath);
        return errorResponse;
    }

    protected String getProperty(String propertyName) {
        if (properties != null) {
            return properties.getProperty(propertyName);
        }
        return null;
    }

    /**
     * Provides a wrapper around underlying property class, to aid dependent class to get properties.
     *
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public String getProperty(String propertyName, String defaultValue) {
        if (properties != null) {
            // Properties.getProperty returns defaultValue when the key is absent.
            String propertyValue = properties.getProperty(propertyName, defaultValue);
            return propertyValue;
        }
        return defaultValue;
    }


    protected void setProperty(String key, String value) {
        // Needs setProperties to have been called first.
        properties.setProperty(key, value);
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
