package com.zenvenia.om.integration.wsclient.core;

import com.zenvenia.om.common.GeneralUtils;

import java.util.Properties;

/**
 * Factory class for obtaining the specific http clients.
 */
public class HTTPClientFactory {
    private static final String USE_APACHE_HTTP_CLIENT_ARGUMENT = "USE_APACHE_HTTP_CLIENT";

    /**
     * Obtain the client specific http client based on the configured properties.
     *
     * @param properties
     * @return
     */
    public static HTTPBasedAbstractClient getClientSpecificHandler(Properties properties, String url) {
        // With null properties, the raw client is used and line breaks are not preserved.
        String useApacheClient = properties != null ? properties.getProperty(USE_APACHE_HTTP_CLIENT_ARGUMENT) : null;
        boolean preserveLineBreaksInResponse = GeneralUtils.getBooleanValue(properties != null ? properties.getProperty(AbstractHttpWSClient.PRESERVE_RESPONSE_TEXT_LINE_BREAKS) : "N");
        if (GeneralUtils.getBooleanValue(useApacheClient)) {
            // no handler is provided for the apache http client.
            return null;
        }
        // A new client is built for every call, so no state is shared between calls.
        return new HTTPBasedRawClient(url,preserveLineBreaksInResponse);
    }
}
