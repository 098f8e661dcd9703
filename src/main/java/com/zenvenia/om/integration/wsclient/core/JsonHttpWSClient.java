/*
 * Sends the call through AbstractHttpWSClient and converts the JSON reply into a DOM document. The
 * text is encoded with the platform default charset, turned into an XML string by the commons JSON
 * XML utility, and then parsed by YFCDocument.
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
 * Provides generic implementation for json based http calls based on the target client.
 */
public class JsonHttpWSClient extends AbstractHttpWSClient {
    private static YFCLogCategory LOGGER = YFCLogCategory.instance(JsonHttpWSClient.class);

    @Override
    protected Document convertResponseText(String responseText) {
        // This goes through the same conversion path as BaseHttpWSClient, so both clients produce
        // the same XML for the same JSON.
        return convertJsonTextToXML(responseText);
    }

    /**
     * Converts the json to xml.
     *
     * @param jsonText
     * @return
     */
    private Document convertJsonTextToXML(String jsonText) {
        try {
            InputStream jsonInputStream = new ByteArrayInputStream(jsonText.getBytes());
            // A conversion IOException is logged and thrown as a YFSException, which
            // callWebService rethrows without wrapping it again.
            String xml = XML.toXml(jsonInputStream, true);
            // Parse failures here are not caught locally and are wrapped by callWebService.
            Document response = YFCDocument.getDocumentFor(xml).getDocument();
            return response;
        } catch (IOException e) {
            String message = String.format("Unable to convert the json response %s to xml due to: %s", jsonText, e.getMessage());
            LOGGER.error(message, e);
            throw new YFSException(message);
        }
    }
}
