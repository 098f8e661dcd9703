package com.zenvenia.om.integration.wsclient.core;

import com.yantra.yfc.dom.YFCDocument;

import org.w3c.dom.Document;

/**
 * Provides generic implementation for xml based http calls based on the target client.
 */
public class XmlHttpWSClient extends AbstractHttpWSClient {

    @Override
    protected Document convertResponseText(String responseText) {
        return YFCDocument.getDocumentFor(responseText).getDocument();
    }
}
