/*
 * Sends the call through AbstractHttpWSClient and treats the reply text as JSON. The text is
 * turned into bytes with the platform default encoding, converted to an XML string by the commons
 * JSON XML utility, and then parsed into a DOM document.
 */
package com.zenvenia.om.integration.wsclient.core;

import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.json.utils.XML;
import org.w3c.dom.Document;

/**
 * Provides generic implementation for http calls based on the target client, converting the json response to xml.
 */
public class BaseHttpWSClient extends AbstractHttpWSClient {
    private static YFCLogCategory LOGGER = YFCLogCategory.instance(BaseHttpWSClient.class);

    @Override
    protected Document convertResponseText(String responseText) {
        try {
            InputStream jsonInputStream = new ByteArrayInputStream(responseText.getBytes());
            // The converted XML is parsed by YFCDocument; a parse failure there is not an
            // IOException and reaches callWebService unwrapped.
            String xml = XML.toXml(jsonInputStream, true);
            Document response = YFCDocument.getDocumentFor(xml).getDocument();
            return response;
        } catch (IOException e) {
            String message = String.format("Unable to convert the json response %s to xml due to: %s", responseText, e.getMessage());
            LOGGER.error(message, e);
            // The message includes the full response text, so it also shows up in callWebService's
            // wrapped error.
            throw new YFSException(message);
        }
    }
}
