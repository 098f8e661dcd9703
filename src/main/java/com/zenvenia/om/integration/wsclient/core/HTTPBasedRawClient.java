/*
 * Performs the request with java.net.HttpURLConnection and returns the body as a string.
 * callService picks the method, doRequest opens the connection, applies the timeout and headers,
 * writes a UTF-8 body for POST, and reads either the normal or the error stream. validateResponse
 * then turns any status of 400 or above into a YFSException. The status is kept in httpStatusCode
 * for the caller to read after callService, whether it succeeded or not.
 */
package com.zenvenia.om.integration.wsclient.core;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.wsclient.core.enums.HttpMethod;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Represents the implementation of HTTP call using raw java http calls, <br/>
 * <br/>
 * When <code>HttpMethod</code> is GET, parameters are added directly to the url as query parameter and <br/>
 * data is not considered
 * <br/>
 *
 */
public class HTTPBasedRawClient extends HTTPBasedAbstractClient {
    private static YFCLogCategory LOG = YFCLogCategory.instance(HTTPBasedRawClient.class);
    /**
     * Set once by the factory; chooses byte-exact reading over line-joined UTF-8 reading.
     */
    private boolean preserveLineBreaksInResponse;
    /**
     * Holds the last received status; it stays 0 or keeps the previous call's value if the
     * connection fails before a response.
     */
    private int httpStatusCode;

    public HTTPBasedRawClient(String url, boolean preserveLineBreaksInResponse) {
        super(url);
        this.preserveLineBreaksInResponse = preserveLineBreaksInResponse;
    }


    @Override
    public String callService() {
        if (LOG.isVerboseEnabled()) {
            LOG.verbose(String.format("Will send parameters: %s and request data: %s to %s as %s call with the headers %s", getParameters(), getRequestData(), getUrl(), getHttpMethod(), getHeaders()));
        }
        String response;
        try {
            // Any method other than GET or DELETE goes to doPost and is sent as POST.
            switch (getHttpMethod()) {
                case GET:
                    response = doGet();
                    break;
                case DELETE:
                    response = doDelete();
                    break;
                default:
                    response = doPost();
                    break;
            }
        } catch (IOException ioex) {
            // Only IOExceptions are wrapped here with code EXTERR100; the YFSException from
            // validateResponse is unchecked and passes through untouched.
            String errorMessage = String.format("Response from [%s] returned code [%d]. Request parameters: %s and request data: %s. Reason: %s", getUrl(), httpStatusCode, getParameters(), getRequestData(), ioex.getMessage());
            LOG.error(errorMessage, ioex);
            throw new YFSException(errorMessage, "EXTERR100", errorMessage);
        }
        if (LOG.isVerboseEnabled()) {
            LOG.verbose(String.format("Response received from %s is %s", getUrl(), response));
        }
        return response;
    }

    @Override
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    private String doPost() throws IOException {
        return doRequest(HttpMethod.POST);
    }

    private String doGet() throws IOException {
        return doRequest(HttpMethod.GET);
    }

    private String doDelete() throws IOException {
        return doRequest(HttpMethod.DELETE);
    }

    private String doRequest(HttpMethod httpMethod) throws IOException {
        String response = null;
        HttpURLConnection httpConnection = null;
        BufferedReader bufferedReader = null;
        try {
            // A 30-second setting gives 30000 ms for both connect and read timeouts; an unset one
            // gives the 10-second default.
            int timeout = getTimeOutInMilliSecs();
            if (LOG.isVerboseEnabled()) {
                LOG.verbose(String.format("Timeout value: %d.", timeout));
            }
            URL targetURL = new URL(getUrl());
            // This is a static HttpURLConnection setting, so it affects every connection in the
            // JVM, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            httpConnection = (HttpURLConnection) targetURL.openConnection();
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setReadTimeout(timeout);
            httpConnection.setRequestMethod(httpMethod.name());
            if (GeneralUtils.isValidMap(getHeaders())) {
                for (Map.Entry<String, String> headerEntry : getHeaders().entrySet()) {
                    // Headers with an empty key or value are skipped instead of being sent blank.
                    if (GeneralUtils.isValidString(headerEntry.getKey()) && GeneralUtils.isValidString(headerEntry.getValue())) {
                        httpConnection.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
                    }
                }
            }
            if (HttpMethod.POST.equals(httpMethod)) {
                httpConnection.setDoOutput(true);
                DataOutputStream dataOutStream = new DataOutputStream(httpConnection.getOutputStream());
                // A null body is sent as an empty POST.
                String dataToSend = getRequestData() != null ? getRequestData() : "";
                // the request body is always sent as UTF-8 bytes.
                byte[] data = dataToSend.getBytes(StandardCharsets.UTF_8);
                dataOutStream.write(data);
                dataOutStream.flush();
                dataOutStream.close();
                httpConnection.connect();
            }
            InputStream responseStream;
            httpStatusCode = httpConnection.getResponseCode();
            // Java throws on getInputStream for status 400 or above, so the error stream is read
            // there instead to keep the server's error body.
            if (httpConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                responseStream = httpConnection.getErrorStream();
            } else {
                responseStream = httpConnection.getInputStream();
            }
            // getErrorStream can return null. The response then stays null, and validateResponse
            // still throws for a status of 400 or more.
            if (responseStream == null) {
                LOG.error(String.format("No response received. Response code from server: %d and response message: %s", httpConnection.getResponseCode(), httpConnection.getResponseMessage()));
            } else if (preserveLineBreaksInResponse) {
                // The body is kept byte for byte (for example a PDF label): each byte becomes the
                // ISO-8859-1 character of the same value.
                response = new String(IOUtils.toByteArray(responseStream), StandardCharsets.ISO_8859_1);
            } else {
                // The response is decoded as UTF-8, matching the encoding of the request body.
                InputStreamReader streamReader = new InputStreamReader(responseStream, StandardCharsets.UTF_8);
                bufferedReader = new BufferedReader(streamReader);
                // readLine strips line terminators, so "a\r\nb" becomes "ab".
                StringJoiner responseContent = new StringJoiner("");
                String responseLine;
                while ((responseLine = bufferedReader.readLine()) != null) {
                    responseContent.add(responseLine);
                }
                response = responseContent.toString();
            }
            validateResponse(httpConnection.getResponseCode(), httpConnection.getResponseMessage(), response);
        } catch (Exception ex) {
            LOG.error(ex);
            // Java's precise rethrow lets this throw only the IOException or unchecked exceptions
            // that the try block can raise.
            throw ex;
        } finally {
            // Cleanup errors are logged and not rethrown so they never replace the real result or
            // exception.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return response;
    }

    private void validateResponse(int httpStatusCode, String httpMessage, String responseContent) {
        if (httpStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String errorMessage = String.format("Received failure response [%s] with the response code (%d, %s) from %s with the request parameters: %s", responseContent, httpStatusCode, httpMessage, getUrl(), getParameters());
            String errorDescription = String.format("%s and request data: %s", errorMessage, StringEscapeUtils.escapeXml(getRequestData()));
            // The request data is XML-escaped and added to the description, which is then passed
            // to extractContentByLength with a limit of 800.
            errorDescription = GeneralUtils.extractContentByLength(errorDescription, 800);
            LOG.error(String.format("Error Message [%s], Error description [%s]",errorMessage, errorDescription));
            throw new YFSException(errorMessage, "EXTERR101", errorDescription);
        }
    }
}
