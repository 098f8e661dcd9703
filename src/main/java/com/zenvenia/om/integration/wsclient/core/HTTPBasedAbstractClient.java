package com.zenvenia.om.integration.wsclient.core;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.wsclient.core.enums.HttpMethod;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Represents the abstract class, that act as base for any http based client operation.<br/>
 * <br/>
 * When <code>HttpMethod</code> is GET, parameters are added directly to the url as query parameter and <br/>
 * data is not considered
 * <br/>
 *
 */
public abstract class HTTPBasedAbstractClient {
    private static YFCLogCategory LOG = YFCLogCategory.instance(HTTPBasedAbstractClient.class);
    private int timeOutInSecs;
    private String requestData;
    private String url;
    private String proxyServer;
    private String proxyPort;
    private String proxyUserName;
    private String proxyPassword;
    private HttpMethod httpMethod;
    private Map<String, String> headers;
    private Map<String, String> parameters;
    private static final int DEFAULT_TIMEOUT_IN_SECS = 10;

    /**
     * Instantiates a new HTTPBased abstract Client
     */
    public HTTPBasedAbstractClient(String url) {
        this.url = url;
    }

    public abstract String callService();

    public abstract int getHttpStatusCode();

    /**
     * Returns the concatenated url with the parameters, as a query parameter, in case if HttpMethod is get.
     * Otherwise returns the original url
     *
     * @return
     */
    public String getUrl() {
        if (HttpMethod.GET.equals(getHttpMethod())) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(url);
            if (GeneralUtils.isValidString(url)) {
                // An existing query string is extended with '&' rather than a second '?'.
                if (url.contains("?")) {
                    queryBuilder.append("&");
                } else {
                    queryBuilder.append("?");
                }
            }
            if (GeneralUtils.isValidMap(getParameters())) {
                for (Map.Entry<String, String> parameterEntry : getParameters().entrySet()) {
                    queryBuilder.append(parameterEntry.getKey());
                    queryBuilder.append("=");
                    try {
                        queryBuilder.append(URLEncoder.encode(parameterEntry.getValue(), StandardCharsets.UTF_8.name()));
                    } catch (UnsupportedEncodingException usee) {
                        String errorMessage = String.format("Failed to create url %s with the request parameters %s due to %s", url, getParameters(), usee.getMessage());
                        LOG.error(errorMessage, usee);
                        throw new YFSException(errorMessage, "EXTERR101", errorMessage);
                    }
                    queryBuilder.append("&");
                }
            }
            return queryBuilder.toString();
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the HTTP request type.
     *
     * @return
     */
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Sets the HTTP request type.
     */
    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Returns the timeout in millisecs, to be set for the client.
     *
     * @return
     */
    public int getTimeOutInMilliSecs() {
        // Zero means unset and is replaced by 10 seconds, i.e. 10000 ms; 30 gives 30000. Values
        // above 2147483 seconds overflow int. Negative values are passed through, but
        // AbstractHttpWSClient only sets positive ones.
        if (timeOutInSecs == 0) {
            timeOutInSecs = DEFAULT_TIMEOUT_IN_SECS;
        }
        return (timeOutInSecs) * 1000;
    }

    /**
     * Sets the timeout in secs, to be set for the client.
     */
    public void setTimeOutInSecs(int timeOutInSecs) {
        this.timeOutInSecs = timeOutInSecs;
    }

    /**
     * Returns the parameters to be appended to the url, when the request is GET.
     *
     * @return
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Parameters to be appended to the url, when the request is GET.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the headers, to be passed while sending the request.
     *
     * @return
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Headers to be passed while sending the request.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Returns the proxy server, if needs to be used.
     *
     * @return
     */
    public String getProxyServer() {
        return proxyServer;
    }

    /**
     * Sets the proxy server ,if needs to be used.
     */
    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
     * Returns the proxy port, if needs to be used.
     *
     * @return
     */
    protected int getProxyPort() {
        // A null or non-numeric port throws YFSException with code EX_CONF_001, so call this only
        // when a proxy is in use.
        try {
            return Integer.parseInt(proxyPort);
        } catch (NumberFormatException nfe) {
            String errorMessage = "Invalid Proxy Port number setting - should be a valid number :" + proxyPort;
            LOG.error(errorMessage + nfe.getMessage());
            throw new YFSException(nfe.getMessage(), "EX_CONF_001", errorMessage);
        }
    }

    /**
     * Sets the proxy port, if needs to be used.
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Returns the user-name needed for proxy authentication.
     *
     * @return
     */
    public String getProxyUserName() {
        return proxyUserName;
    }

    /**
     * Sets the user-name needed for proxy authentication.
     */
    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    /**
     * Returns the password, needed for proxy authentication.
     *
     * @return
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Sets the password, needed for proxy authentication.
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * The entire request data, the needs to be sent while sending the request, if the request type is post.
     *
     * @return
     */
    public String getRequestData() {
        return requestData;
    }

    /*
     * @request post body to be send.
     */
    public void setRequestData(String requestData) {
        this.requestData = requestData;
        LOG.verbose("RequestData : " + requestData);
    }
}
