/*
 * Exposes one public entry point per print document (gift message, despatch notes and label,
 * return notes and label, commercial invoice, transfer note), each annotated with the service
 * flows that invoke it. Each entry point builds a fresh SAPTransformerUtil, turns the incoming XML
 * into a request string with the matching transform method, and passes both the original document
 * and that string to the inherited callWebService, returning the document it produces. The
 * transfer note path also reads a boolean flag from the instance properties. The static helpers
 * convert between XML and JSON with the platform JSON utilities, and main runs the XML-to-JSON
 * check.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.integration.wsclient.core.JsonHttpWSClient;
import com.ibm.sterling.afc.jsonutil.PLTJSONUtils;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.utils.XML;
import org.w3c.dom.Document;

public class SAPHttpJsonWSClient extends JsonHttpWSClient {

	/**
	 * Used by the static conversion helpers to log a failure before rethrowing it as a
	 * YFSException.
	 */
	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(SAPHttpJsonWSClient.class);

	/**
	 * Property key read on this instance by printTransferNote; its value is parsed with
	 * GeneralUtils.getBooleanValue and the resulting flag is passed to
	 * transformTransferNoteRequest.
	 */
	private static final String APPOINTMENTS_ENABLED_PARAMETER = "APPOINTMENTS_ENABLED_PARAMETER";

	/**
	 * Registered for two flows, so the gift message print and the print test run the same
	 * transformation and call.
	 */
	@SDFComponent(
			flows = {
					"BRB_FULFILMENT_PRINT->SAPPrintGiftMessage",
					"BRB_FULFILMENT_PRINT->SAPPrintTest"
			})
	public Document printGiftMessage(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil.transformGiftMessageRequest(env, inputXML);
		// Passes the untouched input document along with the transformed request string; the third
		// argument is null in every print method of this class.
		return callWebService(env, inputXML, null, requestData);

	}

	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->SAPPrintDespatchNotes" })
	public Document printDespatchNotes(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil
				.transformDespatchNotesRequest(env, inputXML);
		return callWebService(env, inputXML, null, requestData);

	}

	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->SAPPrintDespatchLabel" })
	public Document printDespatchLabel(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil.transformDispatchLabelRequest(env,
				inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->SAPPrintReturnNotes" })
	public Document printReturnNotes(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil.transformReturnNoteRequest(env, inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->SAPPrintReturnLabel" })
	public Document printReturnLabel(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil.transformReturnLabelRequest(env, inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->SAPPrintCommercialInvoice" })
	public Document printCommercialInvoice(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil.transformCommercialInvoiceRequest(env, inputXML);
		return callWebService(env, inputXML, null, requestData);
	}

	/**
	 * The only print method that reads a property itself, and it does so on every call, so a
	 * changed property value applies to the next request.
	 */
	@SDFComponent(flows = { "BRB_FULFILMENT_PRINT->SAPPrintTransferNote" })
	public Document printTransferNote(YFSEnvironment env, Document inputXML) {
		String requestData = null;
		boolean isAppointmentsEnabled =
				GeneralUtils.getBooleanValue(getProperty(APPOINTMENTS_ENABLED_PARAMETER));
		SAPTransformerUtil transformerUtil = new SAPTransformerUtil();
		requestData = transformerUtil.transformTransferNoteRequest(env, inputXML, isAppointmentsEnabled);
		return callWebService(env, inputXML, null, requestData);
	}

	/**
	 * Produces a DOM by converting the JSON text to an XML string with the commons JSON XML
	 * converter and then reparsing that string with YFCDocument. getBytes() encodes with the JVM
	 * default charset. An IOException from the conversion is logged together with the whole JSON
	 * text and rethrown as an unchecked YFSException carrying the same message.
	 */
	private static Document convertJsonTextToXML(String jsonText) {
		try {
			InputStream jsonInputStream = new ByteArrayInputStream(
					jsonText.getBytes());
			String xml = org.apache.commons.json.utils.XML
					.toXml(jsonInputStream);
			Document response = YFCDocument.getDocumentFor(xml).getDocument();
			return response;

		} catch (IOException e) {
			String message = String.format(
					"Unable to convert the json response %s to xml due to: %s",
					jsonText, e.getMessage());
			LOGGER.error(message, e);
			throw new YFSException(message);
		}
	}

	/**
	 * Runs a conversion check outside the platform; it only prints the JSON produced from the
	 * built-in XML sample to standard output.
	 */
	public static void main(String[] args) {
		testXMLToJSONConversion();
	}

	/**
	 * Converts the root element and its descendants into a JSONObject and returns its string form.
	 * The two nulls and false go to PLTJSONUtils.getJSONObjectFromXML unchanged; the XML-to-JSON
	 * check passes true as the last flag instead, so the two can yield different output. A
	 * JSONException is logged and rethrown as YFSException, so a caller never receives null.
	 */
	private static String transformRequest(Document inputXML) {
		JSONObject jsonObject = null;
		try {
			jsonObject = PLTJSONUtils.getJSONObjectFromXML(
					inputXML.getDocumentElement(), null, null, false);
		} catch (JSONException e) {
			LOGGER.error(String.format("Unable to convert the xml to json format due to %s",
					e.getMessage()), e);
			throw new YFSException(String.format(
					"Unable to convert the xml to json format due to %s",
					e.getMessage()));
		}
		String requestData = jsonObject.toString();
		return requestData;
	}

	/**
	 * Converts a sample request with the last getJSONObjectFromXML flag set to true and prints the
	 * JSON; it makes the call itself rather than using transformRequest, so a change to the flag
	 * in one does not affect the other.
	 */
	private static void testXMLToJSONConversion() {
		String xml = "<Request><d AssignedToUserID='TESTUSER' Bill_Addr1='12' Bill_Addr2='Sample Street' Bill_Addr3='' Bill_City='' Bill_Country='CANADA' Bill_County=' ' Bill_First_Name='Jane' Bill_Last_Name='Doe' Bill_PostCode='A1A1A1' Bill_State='' Card_No='************1111' Country_Despatch='' Currency='GBP' Gift_Flg='' Language='' Order_Date='20170220' Payment_Ref='' Payment_Type='VISA' ShipNode='' Str_Order_Number='2532957'><ReturnNote_ISet><jsonObject Item_Colour='RED' Item_Desc='Test' Item_Discount='' Item_Number='10' Item_Price='1' Item_Qty='1' Item_Size='XL' Item_Tax=''/><jsonObject Item_Colour='RED' Item_Desc='Test' Item_Discount='' Item_Number='20' Item_Price='1' Item_Qty='1' Item_Size='XL' Item_Tax=''/></ReturnNote_ISet></d></Request>";

		// In this sample each item is its own ReturnNote_ISet element directly under d, with the
		// item fields as attributes, rather than a child element inside a single ReturnNote_ISet.
		xml = "<Request><d AssignedToUserID='TESTUSER' Bill_Addr1='12' Bill_Addr2='Sample Street' Bill_Addr3='' Bill_City='' Bill_Country='CANADA' Bill_County=' ' Bill_First_Name='Jane' Bill_Last_Name='Doe' Bill_PostCode='A1A1A1' Bill_State='' Card_No='************1111' Country_Despatch='' Currency='GBP' Gift_Flg='' Language='' Order_Date='20170220' Payment_Ref='' Payment_Type='VISA' ShipNode='' Str_Order_Number='2532957'><ReturnNote_ISet Item_Colour='RED' Item_Desc='Test' Item_Discount='' Item_Number='10' Item_Price='1' Item_Qty='1' Item_Size='XL' Item_Tax=''/><ReturnNote_ISet Item_Colour='RED' Item_Desc='Test' Item_Discount='' Item_Number='20' Item_Price='1' Item_Qty='1' Item_Size='XL' Item_Tax=''/></d></Request>";

		YFCDocument yfcDocument = YFCDocument.getDocumentFor(xml);

		String requestData = null;
		JSONObject jsonObject = null;
		try {
			jsonObject = PLTJSONUtils.getJSONObjectFromXML(yfcDocument
					.getDocument().getDocumentElement(), null, null, true);

		} catch (JSONException e) {
			LOGGER.error("Unable to convert the xml to json format due to "
					+ e.getMessage(), e);
			throw new YFSException(
					"Unable to convert the xml to json format due to "
							+ e.getMessage());
		}
		requestData = jsonObject.toString();

		System.out.println("Transform request:" + requestData);
	}

	/**
	 * Runs the JSON sample through convertJsonTextToXML and prints the resulting XML, then parses
	 * the same text with JSON.parse and prints its JSON form.
	 */
	private static void testJSONToXMLConversion() {
		String responseText = "{'d':{ 'ShipNode':'', 'Language':'', 'AssignedToUserID':'TESTUSER', 'Payment_Type':'VISA', 'Country_Despatch':'', 'Payment_Ref':'', 'Gift_Flg':'', 'Str_Order_Number':'2532957', 'Order_Date':'20170220', 'Card_No':'************1111', 'Currency':'GBP', 'Bill_First_Name':'Jane', 'Bill_Last_Name':'Doe', 'Bill_Addr1':'12', 'Bill_Addr2':'Sample Street', 'Bill_Addr3':'', 'Bill_City':'', 'Bill_State':'', 'Bill_County':' ', 'Bill_Country':'CANADA', 'Bill_PostCode':'A1A1A1', 'ReturnNote_ISet':[     {'Item_Number':'10',      'Item_Desc':'Test',      'Item_Size':'XL',      'Item_Colour':'RED',      'Item_Qty':'1',      'Item_Price':'1',      'Item_Discount':'',      'Item_Tax':''     }] } }";

		convertJsonTextToXML(responseText);

		JSONObject json = null;
		try {
			// The cast relies on the top-level value being an object, as it is in this sample.
			json = (JSONObject) JSON.parse(responseText);
			System.out
					.println("--------" + GeneralUtils
							.convertDocToString(convertJsonTextToXML(responseText)));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println("json response:" + json.toString());
	}

	/**
	 * Builds a client outside the platform by supplying its settings through setProperties, loads
	 * the request document from a local file and sends it through printGiftMessage with a null
	 * environment.
	 */
	private static void testSAPSoapService() {

		String filePath = "C:\\GSOT\\retail\\implementation\\drop3\\sap\\sap_print_gift_req.txt";

		YFCDocument yfcDocument = YFCDocument.getDocumentForXMLFile(filePath);

		String url = "http://localhost:7011/RetailSAPStub/services/zret_ws_oms_print_srv";

		Properties properties = new Properties();
		properties.setProperty("URL", url);
		properties.setProperty("METHOD_TYPE", "POST");
		properties.setProperty("H_Content-Type", "text/xml;charset=UTF-8");
		properties.setProperty("H_SOAPAction",
				"urn:sap-com:document:sap:soap:functions:mc-style:zret_ws_oms_print:ZretRfmOmsCpShipNoteRequest");
		SAPHttpJsonWSClient client = new SAPHttpJsonWSClient();
		client.setProperties(properties);
		Document response = client.printGiftMessage(null, yfcDocument
				.getDocument());

		System.out.println("response:"
				+ GeneralUtils.convertDocToString(response));
	}

	/**
	 * Prints the JSON form of a small gift-message request via transformRequest, then sends the
	 * same document through printGiftMessage, which builds its payload with SAPTransformerUtil
	 * rather than transformRequest, so the printed text need not match the string that is sent.
	 */
	private static void testSAPJsonService() {
		String xml = "<Request><d ShipNode='1000' Language='EN' AssignedToUserID='testuser' Gift_Message='Many more good days to you!!!' /></Request>";
		YFCDocument yfcDocument = YFCDocument.getDocumentFor(xml);

		System.out.println("Transform request:"
				+ transformRequest(yfcDocument.getDocument()));

		Properties properties = new Properties();
		properties.setProperty("URL",
				"http://localhost:7011/RetailSAPStub/SAPPrint?file=y");
		properties.setProperty("METHOD_TYPE", "POST");
		SAPHttpJsonWSClient client = new SAPHttpJsonWSClient();
		client.setProperties(properties);
		Document response = client.printGiftMessage(null, yfcDocument
				.getDocument());
		System.out.println("response:"
				+ GeneralUtils.convertDocToString(response));
	}

}
