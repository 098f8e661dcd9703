/*
 * Runs one-off scenarios against an order management server and against in-process custom
 * components, such as user exits, feed processors, conditions and custom APIs, then prints the
 * results. A static initializer builds an HTTP interop client once, and getApi falls back to the
 * local client if that client is missing. Each scenario builds an input document, either from a
 * local file or from inline XML, calls a single component or API and prints the output through
 * GeneralUtils. invokeApi is the shared path for calling a named API or service with an optional
 * output template. main currently runs only the regular-expression check.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.api.MasterDataFeedUtils;
import com.zenvenia.om.api.NonStandardDataUtils;
import com.zenvenia.om.api.ReceiptCustomAPI;
import com.zenvenia.om.api.TOShipmentCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.condition.OMSStoreFulfilmentConditionImpl;
import com.zenvenia.om.ue.BeforeChangeShipmentUEImpl;
import com.zenvenia.om.ue.BeforeConfirmShipmentRecordCustPickUEImpl;
import com.zenvenia.om.ue.BeforeCreateSOUEImpl;
import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientCreationException;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.pca.ycd.utils.YCDUtils;
import com.yantra.shared.ycp.YFSContext;
import com.yantra.ycp.core.YCPEntityApi;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;
import com.yantra.yfs.japi.YFSUserExitException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Sterling95Client {
	/**
	 * The XPath factory and evaluator are created once and shared by both extractAttribute
	 * overloads; JAXP XPath objects are not thread-safe, so concurrent callers would need their
	 * own evaluator.
	 */
	private static XPathFactory factory = XPathFactory.newInstance();
	private static XPath xpath = factory.newXPath();
	/**
	 * Holds the HTTP client set by the static initializer; it stays null if creation fails, and
	 * getApi then substitutes the local client.
	 */
	private static YIFApi api = null;
	private static int lastOrderNumber = 790913261;

	static {
		// Runs once at class load, before main. The yif.httpapi settings passed here override the
		// client defaults, so the endpoint and credentials come from this map. A creation failure
		// is only printed, which leaves api null for getApi to handle.
		try {
			System.out.println("Creating API");
			Map<String, String> _overriddenSettings = new HashMap<>();
			_overriddenSettings.put("yif.httpapi.url", "http://sterling-server.example:9084/smcfs/interop/InteropHttpServlet");
			_overriddenSettings.put("yif.httpapi.userid", "admin");
			_overriddenSettings.put("yif.httpapi.password", "password");
			api = YIFClientFactory.getInstance().getApi("HTTP", _overriddenSettings);
			System.out.println("API Created");
		} catch (YIFClientCreationException e) {
			e.printStackTrace();
		}
		
	}

	public static void main(String[] args) throws Exception {
		// No server call happens on this path, but loading the class has already triggered the
		// static HTTP client creation.
		testRegularExpression();
	}
	
	/**
	 * The environment is created first because login and every later call take it. It is obtained
	 * through getApi, so the api field is populated before login reads it directly.
	 */
	public static void callSterling() throws Exception {
		System.out.println("Creating YFSEnvironment");
		YFSEnvironment env = getApi().createEnvironment(YFCDocument.getDocumentFor("<YFSEnvironment userId='admin' progId='Sterling95Client' />").getDocument());

		System.out.println("Creating YFSEnvironment");
		Document loginOutput = api.login(env, YFCDocument.getDocumentFor("<Login LoginID='admin' Password='password' />").getDocument());
		System.out.println(YFCDocument.getDocumentFor(loginOutput).getDocumentElement());
		try {
			// The login response printed above confirms the session before the barcode setup step
			// runs.
			tryBarCodeTranslationSetup(env);
			Properties properties = new Properties();
			properties.setProperty("TARGET_NAME", "AdjustInventorySDF");
			final Object o  = null;
			
		} catch (YFSException yfse) {
			// The YFSException handler comes before the generic one because it is the narrower
			// type, and it prints the error code and description that the server attaches.
			System.out.println("yfs exception code:"  + yfse.getErrorCode() + ":description:" + yfse.getErrorDescription() 
				+ ":message:" + yfse.getMessage());
			System.out.println("yfs exception:" + yfse.getLocalizedMessage());
			yfse.printStackTrace();
		} catch (Exception e) {
			System.out.println("exception:" + e.getMessage());
			e.printStackTrace();
		}
		System.out.println("I'm done...");
	}

	/**
	 * Loads a release-creation event from a local XML file and evaluates the condition named "Is
	 * Store Fulfilment?" in-process, passing a null property map, then prints the boolean result.
	 */
	private static void testStoreFulfilmentCondition(YFSEnvironment env)
			throws YFSUserExitException {
		OMSStoreFulfilmentConditionImpl conditionImpl = new OMSStoreFulfilmentConditionImpl();
		String filePath = "C:\\devuser\\burberry\\poc\\release_creation_condition_input.xml";
		YFCDocument releaseCreationEvent = YFCDocument.getDocumentForXMLFile(filePath);
		boolean result = conditionImpl.evaluateCondition(env, "Is Store Fulfilment?", null,
				releaseCreationEvent.getDocument());
		System.out.println("result:" + result);
	}
	
	/**
	 * The container data is printed before the call so the request can be compared with the server
	 * log. GenerateTrackingNumber runs as a service, so invokeApi uses executeFlow and applies no
	 * template.
	 */
	private static void testCMSCall(YFSEnvironment env) throws Exception {
		String inputXmlPath = "C:\\IBM\\sterling95\\foundation\\logs\\container_data.txt";
		YFCDocument containerData = YFCDocument.getDocumentFor(new File(inputXmlPath));
		Document testCMSCall = containerData.getDocument();
		System.out.println("testCMSCall:" + GeneralUtils.convertDocToString(testCMSCall));
		invokeApi(env, "GenerateTrackingNumber", true, containerData, null);
	}

	/**
	 * Calls the before-create-order user exit directly on a new instance rather than through the
	 * server; env is only passed through to it.
	 */
	private static void testBeforeCreateSOUE(YFSEnvironment env)
			throws YFSUserExitException {
		
		String inputXmlPath = "C:\\devuser\\burberry\\poc\\BeforeCreateSOInput.txt";
		Document changeShipmentInput = YFCDocument.getDocumentFor(new File(inputXmlPath)).getDocument();
		BeforeCreateSOUEImpl beforeCreateSOUEImpl = new BeforeCreateSOUEImpl();
		Document output = beforeCreateSOUEImpl
				.beforeCreateOrder(env, changeShipmentInput);
		System.out
				.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Feeds a store calendar file through MasterDataFeedUtils and prints whatever document the
	 * processor returns.
	 */
	private static void testStoreCalendarFeed(YFSEnvironment env)
			throws YFSUserExitException {
		String filePath = "C:\\devuser\\burberry\\implementation\\mapping\\calendar_feed.xml";
		YFCDocument calendarFeedInput = YFCDocument.getDocumentForXMLFile(filePath);

		MasterDataFeedUtils masterDataUtils = new MasterDataFeedUtils();
		Document output = masterDataUtils.processStoreCalendarFeed(env, calendarFeedInput
				.getDocument());
		System.out.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Works the same way as the calendar feed, but uses the store feed entry point with a carrier
	 * schedule input file.
	 */
	private static void testStoreFeed(YFSEnvironment env)
			throws YFSUserExitException {
		String filePath = "C:\\devuser\\burberry\\implementation\\mapping\\store_feed_carrier_schedule.xml";
		YFCDocument storeFeedInput = YFCDocument.getDocumentForXMLFile(filePath);

		MasterDataFeedUtils masterDataUtils = new MasterDataFeedUtils();
		Document output = masterDataUtils.processStoreFeed(env, storeFeedInput
				.getDocument());
		System.out.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Parses an inline BarCodeTranslation record and obtains the YCPEntityApi instance; nothing is
	 * sent to the server from here.
	 */
	private static void tryBarCodeTranslationSetup(YFSEnvironment env)
			throws YFSUserExitException {
		// BarCodeStartPosition 1 through BarCodeEndPosition 13 covers all 13 characters of
		// BarCodeLength, so the whole scanned code is used as the item alias.
		String xml = "<BarCodeTranslation AliasName='EAN' BarCodeEndPosition='13' BarCodeLength='13' BarCodeStartPosition='1' BarCodeTranslationSource='ItemAlias' BarCodeType='Item' " 
		+ "BarCodeType_CodeShortDescription='Item' Description='EAN 13 Digit Barcode' FlowKey='' FlowKey_FlowName='' ModifyFlag='Y' OrganizationCode='4026' ResourceIDForMasterData='YCPBC003'" 
		+ " TranslationSequence='1' TransactionTracingLevel='VERBOSE' />";
		YFCDocument.getDocumentFor(xml);
		YCPEntityApi.getInstance();
	}
	
	/**
	 * Builds a CorporatePersonInfo address with latitude and longitude and passes it to
	 * manageZipCodeLocation, which receives the coordinates together with the zip code.
	 */
	private static void testManageZipCodeLocation(YFSEnvironment env)
			throws YFSUserExitException {
		YFCDocument manageZipCodeLocationInput = YFCDocument.getDocumentFor("<CorporatePersonInfo"
				+ " AddressLine1='1 Sample Street' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='Sampletown' Country='GB' Latitude='51.500000' Longitude='-0.100000' "
				+ "State=''" + " TransactionTracingLevel='VERBOSE' ZipCode='AB1 2CD'/>");

		NonStandardDataUtils nonStandardDataUtils = new NonStandardDataUtils();
		Document output = nonStandardDataUtils.manageZipCodeLocation(env, manageZipCodeLocationInput
				.getDocument());
		System.out.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Replays a saved shortage changeShipment input through the before-change-shipment user exit
	 * in-process.
	 */
	private static void testBeforeChangeShipmentUE(YFSEnvironment env)
			throws YFSUserExitException {
		
		String inputXmlPath = "C:\\devuser\\burberry\\poc\\shortageBeforeChangeShipmentUE.txt";
		Document changeShipmentInput = YFCDocument.getDocumentFor(new File(inputXmlPath)).getDocument();
		BeforeChangeShipmentUEImpl changeShipmentUE = new BeforeChangeShipmentUEImpl();
		Document output = changeShipmentUE
				.beforeChangeShipment(env, changeShipmentInput);
		System.out
				.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Replays a saved record-customer-pick input through the before-confirm-shipment user exit
	 * in-process.
	 */
	private static void testRecordCustomerPickUE(YFSEnvironment env)
			throws YFSUserExitException {
		
		String inputXmlPath = "C:\\devuser\\burberry\\poc\\recordCustomerpick_beforeconfirmshipment.txt";
		Document customerReportPickConfShipmentInput = YFCDocument.getDocumentFor(new File(inputXmlPath)).getDocument();
		BeforeConfirmShipmentRecordCustPickUEImpl customerPickUE = new BeforeConfirmShipmentRecordCustPickUEImpl();
		Document output = customerPickUE
				.beforeConfirmShipmentOfRecordCustomerPick(env, customerReportPickConfShipmentInput);
		System.out
				.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Starts transfer-order packing from ShipNode 1214 to ReceivingNode GB20; the document type
	 * matches the one used by the receive scenarios.
	 */
	private static void testStartPacking(YFSEnvironment env)
			throws YFSUserExitException {
		
		String inputXml = "<Shipment ShipNode='1214' ReceivingNode='GB20' DocumentType='0006' ExtnNodeLevelCount='Y'/>";
		Document startPackingForStoreInput = YFCDocument.getDocumentFor(inputXml).getDocument();
		TOShipmentCustomAPI customerApi = new TOShipmentCustomAPI();
		Document output = customerApi
				.startTOPacking(env, startPackingForStoreInput);
		System.out
				.println("Output:" + GeneralUtils.convertDocToString(output));
	}
	
	/**
	 * Receives three order lines, and on each line ReceivedQuantity equals TotalQuantity, so every
	 * line is fully received in one call.
	 */
	private static void testReceive(YFSEnvironment env)
			throws YFSUserExitException {
		
		String inputXml = "<Order DocumentType='0006' EnterpriseCode='Zenvenia' OrderNo='Y100000817' ReceivingNode='1214' HoldLocation='stage for Y100000817' InspectedBy='1214_User' TransactionTracingLevel='VERBOSE'><OrderLines><OrderLine ItemID='40107191048' UnitOfMeasure='EACH' PrimeLineNo='3' SubLineNo='1' TotalQuantity='2' ReceivedQuantity='2' /><OrderLine ItemID='83746532222' UnitOfMeasure='EACH' PrimeLineNo='2' SubLineNo='1' TotalQuantity='3' ReceivedQuantity='3' /> <OrderLine ItemID='GIFTCARD001' UnitOfMeasure='EACH' PrimeLineNo='1' SubLineNo='1' TotalQuantity='2' ReceivedQuantity='2' /> </OrderLines></Order>";
		Document receiveTransferItemsInput = YFCDocument.getDocumentFor(inputXml).getDocument();
		ReceiptCustomAPI customerApi = new ReceiptCustomAPI();
		Document output = customerApi
				.receiveTOItems(env, receiveTransferItemsInput);
		System.out
				.println("Output:" + GeneralUtils.convertDocToString(output));
	}


	/**
	 * The four order-flow variants differ only in the create-order file that they hand to
	 * testOrderFlow.
	 */
	private static void testStandardDeliveryOrderFlow(YFSEnvironment env) {
		String inputXmlPath = "C:/devuser/DB/Performance/Southampton Issue/xmls/STD_CREATE_ORDER.XML";
		testOrderFlow(env, inputXmlPath);
	}

	private static void testCFSOrderFlow(YFSEnvironment env) {
		String inputXmlPath = "C:/devuser/DB/Performance/Southampton Issue/xmls/CFS_CREATE_ORDER.XML";
		testOrderFlow(env, inputXmlPath);
	}

	private static void testCFSSelfOrderFlow(YFSEnvironment env) {
		String inputXmlPath = "C:/devuser/DB/Performance/Southampton Issue/xmls/CFS_SELF_CREATE_ORDER.XML";
		testOrderFlow(env, inputXmlPath);
	}
	
	private static void testNDHOrderFlow(YFSEnvironment env) {
		String inputXmlPath = "C:/devuser/DB/Performance/Southampton Issue/xmls/NDH_CREATE_ORDER.XML";
		testOrderFlow(env, inputXmlPath);
	}
	
	/**
	 * Only parses the file and prints it; a missing or malformed path surfaces from the parser
	 * call.
	 */
	private static void testOrderFlow(YFSEnvironment env, String inputXmlPath) {
		YFCDocument inputXML = YFCDocument.getDocumentForXMLFile(inputXmlPath);
		System.out.println("input:"+ inputXML);
	}

	/**
	 * Templates apply only to API calls, so one is set only when templateDoc is present and
	 * isService is false. For example, invokeApi(env, "GenerateTrackingNumber", true, doc, null)
	 * skips the template step and goes through executeFlow.
	 */
	public static YFCDocument invokeApi(YFSEnvironment env, String apiName, boolean isService, YFCDocument inputDoc, YFCDocument templateDoc) throws Exception {
		if (templateDoc != null && !isService) {
			System.out.println("invokeApi:" + apiName + ":templateDoc=" + templateDoc.getString());
			env.setApiTemplate(apiName, templateDoc.getDocument());
		}

		Document outputDoc = null;
		// inputDoc must be non-null, because its string form is logged before any call is made.
		System.out.println("invokeApi:" + apiName + ":inputDoc=" + inputDoc.getString());
		
		try {
			if (isService) {
				outputDoc = getApi().executeFlow(env, apiName, inputDoc.getDocument());
			} else {
				outputDoc = getApi().invoke(env, apiName, inputDoc.getDocument());
			}
		} finally {
			if (templateDoc != null && !isService) {
				env.clearApiTemplate(apiName);
			}
		}

		// A null response is returned as null rather than being wrapped, so callers must check the
		// result before using it.
		if (outputDoc != null) 
		{
			System.out.println("invokeApi:" + apiName + "outputDoc=" + YFCDocument.getDocumentFor(outputDoc).getString());
			return YFCDocument.getDocumentFor(outputDoc);
		}
		else
			return null;
	}

	/**
	 * Lazily falls back to the local client when the HTTP client was not created, and caches it in
	 * the same field so later calls reuse it.
	 */
	public static YIFApi getApi() throws YIFClientCreationException {
		if (api == null) {
			api = YIFClientFactory.getInstance().getLocalApi();
		}
		return api;
	}
	
	public static String extractAttribute(Document document, String xPath) {
		String attributeValue = null;
		try {
			if (document != null && xpath != null) {
				attributeValue = xpath.evaluate(xPath, document);
			}
		} catch (XPathExpressionException e) {
			System.out.println("extractAttribute - invalid xpath or xml: " + xPath + " :  document: " + document);
		}
		return attributeValue;
	}

	/**
	 * Works like the Document overload, except that relative expressions are resolved against the
	 * given node.
	 */
	public static String extractAttribute(Node node, String xPath) {
		String attributeValue = null;
		try {
			if (node != null && xpath != null) {
				attributeValue = xpath.evaluate(xPath, node);
			}
		} catch (XPathExpressionException e) {
			System.out.println("extractAttribute - invalid xpath or xml: " + xPath + " :  node: " + node);
		}
		return attributeValue;
	}
	
	/**
	 * First runs ProcessGoodsReceiveCommon as a service, then sends the same Order element to
	 * barcode translation and validates the result.
	 */
	public static void testTOReceive(YFSEnvironment env) throws Exception 
	{
		YFCDocument yfcDocument = YFCDocument.getDocumentFor("<Order DocumentType='0006' EnterpriseCode='Zenvenia' OrderNo='Y100000718' ReceivingNode='1214' HoldLocation='stage 001' TransactionTracingLevel='VERBOSE'><OrderLines><OrderLine ItemID='40107191048' UnitOfMeasure='EACH' PrimeLineNo='1' SubLineNo='1' TotalQuantity='1' ReceivedQuantity='1' /><OrderLine ItemID='83746532222' UnitOfMeasure='EACH' PrimeLineNo='2' SubLineNo='1' TotalQuantity='1' ReceivedQuantity='2' /> </OrderLines></Order>");
		YFCElement inputElem = yfcDocument.getDocumentElement();
		
		invokeApi(env, "ProcessGoodsReceiveCommon", true, yfcDocument, null);
		
	   // The cast succeeds only when the environment is a YFSContext; any other implementation
	   // throws ClassCastException here.
	   YFSContext ctx = (YFSContext) env;
	    // Call translate barcode API and validate output
       YFCDocument translateBarcodeOutDoc =
                YCDUtils.callTranslateBarcode(ctx,inputElem); 

       YFCElement translateBarcodeOutput =
                translateBarcodeOutDoc.getDocumentElement();
        // Validation receives both the translated output and the original input element, so it can
        // check one against the other.
        YCDUtils.validateTranslateBarcodeOutput(ctx,translateBarcodeOutput, inputElem);
        System.out.println("barcode output:" + translateBarcodeOutDoc);
        
	}
	
	/**
	 * Translates an inline barcode (data 12345678, type Item) in the context of one enterprise and
	 * organization, and prints the output after it has been validated.
	 */
	public static void testTranslation(YFSEnvironment env)
	{
		YFCDocument yfcDocument = YFCDocument.getDocumentFor("<BarCode BarCodeData='12345678' BarCodeType='Item' DisplayLocalizedFieldInLocale=''><ContextualInfo EnterpriseCode='Zenvenia' OrganizationCode='Zenvenia'/></BarCode>");
		YFCElement inputElem = yfcDocument.getDocumentElement();
		
	   YFSContext ctx = (YFSContext) env;
	    // Call translate barcode API and validate output
       YFCDocument translateBarcodeOutDoc =
                YCDUtils.callTranslateBarcode(ctx,inputElem); 

       YFCElement translateBarcodeOutput =
                translateBarcodeOutDoc.getDocumentElement();
        YCDUtils.validateTranslateBarcodeOutput(ctx,translateBarcodeOutput, inputElem);
        System.out.println("barcode output:" + translateBarcodeOutDoc);
	}
	
	private static void testRegularExpression() 
	{
		String validationFile = "C:\\Users\\devuser\\Desktop\\burberry\\regex_validation.txt";
		File file = new File(validationFile);
		Document validationDocument = YFCDocument.getDocumentFor(file).getDocument();
		// Reads the jsPattern attribute of the RegularExpression entry whose id is
		// sc-parameter-value-pattern in the validation file.
		String patternText = GeneralUtils.extractAttribute(validationDocument, "/RegularExpressions/RegularExpression[@id='sc-parameter-value-pattern']/@jsPattern");
		System.out.println("Patterbn:" + patternText);

		// The sample text mixes quotes, angle brackets, a replacement character, digits and a
		// dollar sign, so the pattern is tested against characters that a value filter may reject.
		String wordToValidate = "The '> Sandringham<>' \ufffd Short Heritage Trench Coat 100$ per coat";
		// The pattern is compiled with java.util.regex, so any syntax this engine does not accept
		// fails here with PatternSyntaxException.
		Pattern pattern = Pattern.compile(patternText);
		Matcher matcher = pattern.matcher(wordToValidate);

		// matches() requires the whole string to fit the pattern, not just a substring, so one
		// disallowed character makes the result false.
		boolean valid = matcher.matches();
		System.out.println(wordToValidate + ": meets the pattern :" + patternText + ":" + valid);
	}

}
