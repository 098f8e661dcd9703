/*
 * Sends shipment printing and gift message requests to the CMS web service through the inherited
 * XmlHttpWSClient.callWebService. Each public operation serializes its input document to text. It
 * then passes both the document and that text, with a null third argument, to the base client,
 * which is configured through setProperties. A main method exercises the print-parcel call from a
 * local request file.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.wsclient.core.XmlHttpWSClient;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.json.utils.XML;
import org.w3c.dom.Document;

public class CMSHttpWSClient extends XmlHttpWSClient {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(CMSHttpWSClient.class);

	/**
	 * The three operations differ only in name and annotation; each gives callWebService the
	 * string built from inputXML as its request data alongside the original document.
	 */
	public Document printGiftMessage(YFSEnvironment env, Document inputXML) {
		String requestData = GeneralUtils.convertDocToString(inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->CMSCloseShipment")
	public Document callCMSCloseShipment(YFSEnvironment env, Document inputXML) {
		String requestData = GeneralUtils.convertDocToString(inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->CMSAWBTest",
			"BRB_FULFILMENT_PRINT->CMSPrintParcel" })
	public Document callCMSPrintParcel(YFSEnvironment env, Document inputXML) {
		String requestData = GeneralUtils.convertDocToString(inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	/**
	 * Runs without a live environment: env is passed as null, and the URL, POST method, and
	 * H_-prefixed Content-Type and SOAPAction entries are set directly on the client's properties
	 * before the call.
	 */
	public static void main(String[] args) {

		String filePath = "C:\\work\\implementation\\drop3\\cms\\cms_printparcel_req.txt";

		YFCDocument yfcDocument = YFCDocument.getDocumentForXMLFile(filePath);
		String url = "https://cms-sandbox.example/BlackBox/BlackBox.svc";
		Properties properties = new Properties();
		properties.setProperty("URL", url);
		properties.setProperty("METHOD_TYPE", "POST");
		properties.setProperty("H_Content-Type", "text/xml;charset=UTF-8");
		properties
				.setProperty("H_SOAPAction",
						"http://xlogics.eu/blackbox/BlackBoxContract/PrintParcel");

		CMSHttpWSClient client = new CMSHttpWSClient();
		client.setProperties(properties);
		Document response = client.callCMSPrintParcel(null,
				yfcDocument.getDocument());
		System.out.println("response:" + GeneralUtils.convertDocToString(response));
	}

	/**
	 * Converts JSON text to a DOM by way of an XML string; getBytes uses the platform default
	 * charset, and an IOException is logged and rethrown as a YFSException whose message includes
	 * the JSON text.
	 */
	private Document convertJsonTextToXML(String jsonText) {
		Document response = null;
		try {
			InputStream jsonInputStream = new ByteArrayInputStream(
					jsonText.getBytes());
			String xml = XML.toXml(jsonInputStream, true);
			response = YFCDocument.getDocumentFor(xml).getDocument();
		} catch (IOException e) {
			String message = "Unable to convert the json response " + jsonText
					+ " to xml due to :" + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message);
		}
		return response;
	}
}
