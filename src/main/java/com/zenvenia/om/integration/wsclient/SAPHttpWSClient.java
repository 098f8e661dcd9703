/*
 * Sends the incoming document to a web service as its own XML text: printGiftMessage serializes
 * the DOM with GeneralUtils.convertDocToString and passes it, with the original document and a
 * null third argument, to the inherited callWebService. main configures a client by hand for a
 * local run.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.wsclient.core.XmlHttpWSClient;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Properties;

import org.w3c.dom.Document;

public class SAPHttpWSClient extends XmlHttpWSClient{

	/**
	 * No transformation step here, unlike the JSON client; the request string is the input
	 * document serialized unchanged.
	 */
	public Document printGiftMessage(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		requestData = GeneralUtils.convertDocToString(inputXML);
		return callWebService(env, inputXML, null, requestData);

	}
	
	public static void main(String[] args) {

		String filePath = "C:\\GSOT\\retail\\implementation\\drop3\\sap\\sap_print_gift_req.txt";
		
		YFCDocument yfcDocument = YFCDocument.getDocumentForXMLFile(filePath);
		
		String url = "http://localhost:7011/RetailSAPStub/services/zret_ws_oms_print_srv";

		Properties properties = new Properties();
		properties.setProperty("URL", url);
		properties.setProperty("METHOD_TYPE", "POST");
		// The header values declare UTF-8 XML with a fixed SOAPAction, matching the raw XML text
		// this client sends.
		properties.setProperty("H_Content-Type", "text/xml;charset=UTF-8");
		properties.setProperty("H_SOAPAction", "urn:sap-com:document:sap:soap:functions:mc-style:zret_ws_oms_print:ZretRfmOmsCpShipNoteRequest");
		SAPHttpWSClient client = new SAPHttpWSClient();
		client.setProperties(properties);
		Document response = client.printGiftMessage(null, yfcDocument.getDocument());
		
		System.out.println("response:"
				+ GeneralUtils.convertDocToString(response));
	}
}
