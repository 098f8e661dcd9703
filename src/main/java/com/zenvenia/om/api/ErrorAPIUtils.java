/*
 * Builds error documents and raises platform exception alerts from an inbound order document. The
 * entry points raiseAlertToStore and raiseDeliveryRiskAlert write a queue id into the instance's
 * properties under QUEUEID_GENERATED and then call raiseAlert. raiseAlert reads those properties,
 * plus values pulled from the input through XPaths stored in other properties, escapes them,
 * formats a createException request and invokes the API. Because the properties object is shared
 * instance state, QUEUEID_GENERATED has to be set before raiseAlert runs, or the alert goes to
 * whatever queue value is already stored there. createError builds a standalone Errors/Error
 * document that does not touch this flow.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.containers.CitySprint;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErrorAPIUtils extends AbstractCustomAPI {
	private static YFCLogCategory LOGGER = YFCLogCategory.instance(ErrorAPIUtils.class);
	/**
	 * Both alert templates quote attributes with single quotes, which is why escapeXmlAttribute
	 * also escapes apostrophes. createAlertXML picks this variant only when both the order number
	 * and the header key are non-null.
	 */
	private static final String ALERT_XML_WITH_ORDER_TEMPLATE="<Alert EnterpriseKey='%s' ItemId='%s' DetailDescription='%s' OrderNo='%s' OrderHeaderKey='%s' />";
	private static final String ALERT_XML_TEMPLATE="<Alert EnterpriseKey='%s' ItemId='%s' DetailDescription='%s' />";
	/**
	 * Template for API - createException
	 */
	private static final String CREATE_ALERT_WITH_CONSOLIDATION_REQUEST_TEMPLATE = "" +
			"<Inbox AssignedToUserId='%s' Consolidate='Y' ConsolidationWindow='%s' EnterpriseKey='%s' ExceptionType='%s' ExpirationDays='%s' QueueId='%s' ItemId='%s' DetailDescription='%s' OrderNo='%s' OrderHeaderKey='%s'><Order OrderHeaderKey='%s' OrderNo='%s'></Order><ConsolidationTemplate><Inbox ActiveFlag='Y' Consolidate='Y' ConsolidationWindow='%s' EnterpriseKey='%s' ExceptionType='%s' ExpirationDays='%s' QueueId='%s' ItemId='%s' OrderNo='%s'/></ConsolidationTemplate></Inbox>";

	/**
	 * Input for getQueueList, narrowing the search to one queue id.
	 */
	private static final String QUEUE_SEARCH_XML_TEMPLATE = "<Queue QueueId='%s' />";

	/**
	 * Output template passed to getQueueList so the result carries only the queue id and the login
	 * ids of subscribed users, which is all getUserSubscribedToQueue reads.
	 */
	private static final String QUEUE_LIST_RESULT_XML_TEMPLATE = "<QueueList><Queue QueueId=''><QueueSubscriptionList><QueueSubscription><User Loginid=''/></QueueSubscription></QueueSubscriptionList></Queue></QueueList>";

	public static final String ASSIGNED_TO_USER_ID_PARAMETER = "AssignedToUserId";
	public static final String CONSOLIDATION_WINDOW_PARAMETER = "ConsolidationWindow";
	public static final String EXPIRATION_DAYS_PARAMETER = "ExpirationDays";
	public static final String EXCEPTION_TYPE_PARAMETER = "ExceptionType";

	public static final String QUEUEID_PARAMETER = "QueueId";
	/**
	 * Internal property key, not part of the configured inputs. raiseAlertToStore and
	 * raiseDeliveryRiskAlert write it, and raiseAlert reads it as the queue the exception is
	 * raised on.
	 */
	public static final String QUEUEID_GENERATED = "QUEUEID_GENERATED";

	/**
	 * Order No
	 */
	public static final String ORDER_NO_XPATH_PARAMETER = "OrderNo_XPath";

	/**
	 * Variable Name referring the XPath Property referring  ItemID
	 */
	public static final String ITEMID_XPATH_PARAMETER = "ItemID_XPath";

	/**
	 * Variable Name referring the XPath Property referring  orderHeaderKey
	 */
	public static final String ORDER_HEADER_KEY_XPATH_PARAMETER = "OrderHeaderKey_XPath";

	/**
	 * Variable Name referring the XPath Property referring the EnterpriseCode
	 */
	public static final String ENTERPRISE_CODE_XPATH_PARAMETER = "EnterpriseCode_XPath";

	/**
	 * ShipNode XPath
	 */
	public static final String SHIP_NODE_XPATH_PARAMETER = "ShipNode_XPath";

	/**
	 * Variable Name xpath referring the detaildescription for the alert
	 */
	public static final String ALERT_DESCRIPTION_XPATH_PARAMETER  = "AlertDescription_XPath";

	/**
	 * Order Date XPATH
	 */
	public static final String ORDER_DATE_XPATH_PARAMETER = "OrderDate_XPath";

	/**
	 * Error document tagged with a transaction identifier as a Name/Value Attribute child and with
	 * no stack trace.
	 */
	public static Document createError(String errorCode, String errorDescription
			, String txnIdName, String txnId) {
		return createError(errorCode, errorDescription, null
				, txnIdName, txnId, null);
	}
	/**
	 * Error document carrying a stack trace and no transaction identifier.
	 */
	public static Document createError(String errorCode, String errorDescription, String trace) {
		return createError(errorCode, errorDescription, null,
				null, null, trace);
	}

	/**
	 * Produces Errors/Error with ErrorCode and ErrorDescription always set. The optional extra
	 * attribute and the child elements are added only for the arguments that are non-null.
	 */
	private static Document createError(String errorCode, String errorDescription, String moreInfo
			, String txnIdName, String txnId, String trace) {
		Document errors = null;
		errors = GeneralUtils.createDocument("Errors");
		Element errosRootTag = errors.getDocumentElement();
		Element error = (Element) errosRootTag.appendChild(errors.createElement("Error"));
		error.setAttribute("ErrorCode", errorCode);
		error.setAttribute("ErrorDescription", errorDescription);
		if(moreInfo!=null){
			error.setAttribute("ErrorRelatedMoreInfo", moreInfo);
		}
		// The Attribute element is written only when both the name and the value are present, so a
		// half-filled pair is dropped.
		if(txnIdName!=null && txnId!=null){
			Element attribute = (Element)error.appendChild(errors.createElement("Attribute"));
			attribute.setAttribute("Name", txnIdName);
			attribute.setAttribute("Value", txnId);
		}
		if(trace!=null){
			Element stack = (Element)error.appendChild(errors.createElement("Stack"));
			stack.setTextContent(trace);
		}
		return errors;
	}

	/**
	 * Method to invoke the Create Exception to raise an Alert.
	 * 
	 * @param env
	 *            <p>
	 *            <strong>Optional parameter</strong>, it is the environment
	 *            variable to pass user login information along.
	 *            </p>
	 * @param inputDocument
	 *            <p>
	 *            <strong>Mandatory parameter</strong>, it expects the InboundXML
	 *            that is received to be passed as document.
	 *            </p>
	 * 
	 * @return Document, expects an exception object as output
	 */
	public Document raiseAlert(YFSEnvironment env, Document inputDocument) {
		Document outputDoc = null;

		// Reading the properties that need to be configured for the Alert
		String assignedToUserId = getProperty(ASSIGNED_TO_USER_ID_PARAMETER); // Assigned
		// to
		// UserId
		String enterpriseKey = extractContent(inputDocument, ENTERPRISE_CODE_XPATH_PARAMETER);
		// Values read through extractContent come back as an empty string rather than null when
		// their XPath property or the matched attribute is missing. Values read with getProperty
		// may still be null.
		String description = extractContent(inputDocument, ALERT_DESCRIPTION_XPATH_PARAMETER); // Alert
		// Description
		String orderKey = extractContent(inputDocument, ORDER_HEADER_KEY_XPATH_PARAMETER); // OrderHeaderKey
		String orderNo = extractContent(inputDocument, ORDER_NO_XPATH_PARAMETER); // OrderNo
		String itemID = extractContent(inputDocument, ITEMID_XPATH_PARAMETER);
		String consolidateWindow = getProperty(CONSOLIDATION_WINDOW_PARAMETER); // Consolidate
		// Window
		// Value
		String expirationDays = getProperty(EXPIRATION_DAYS_PARAMETER); // Expiration
		// Days
		String exceptionType = getProperty(EXCEPTION_TYPE_PARAMETER); // ExceptionType
		// Value
		String queueID = getProperty(QUEUEID_GENERATED); // QueueID

		// Create the Exception Inbox Document
		assignedToUserId = escapeXmlAttribute(assignedToUserId);
		// Every value is escaped before formatting because the template is filled by plain string
		// substitution, and a stray quote or ampersand would break the XML parse below.
		consolidateWindow = escapeXmlAttribute(consolidateWindow);
		enterpriseKey = escapeXmlAttribute(enterpriseKey);
		exceptionType = escapeXmlAttribute(exceptionType);
		expirationDays = escapeXmlAttribute(expirationDays);
		queueID = escapeXmlAttribute(queueID);
		itemID = escapeXmlAttribute(itemID);
		description = escapeXmlAttribute(description);
		orderNo = escapeXmlAttribute(orderNo);
		orderKey = escapeXmlAttribute(orderKey);
		// The template has 19 placeholders: ten on the root Inbox, two on Order and seven on the
		// consolidation Inbox. The argument order must match them exactly. A null property value
		// survives escaping and is written by String.format as the text "null".
		String createExceptionXML = String.format(
				CREATE_ALERT_WITH_CONSOLIDATION_REQUEST_TEMPLATE, assignedToUserId,
				consolidateWindow, enterpriseKey, exceptionType, expirationDays, queueID,
				itemID, description, orderNo, orderKey, //Root Element Attributes
				orderKey, orderNo, //Order Element Attributes
				consolidateWindow, enterpriseKey, exceptionType, expirationDays, queueID,
				itemID, orderNo); //Consolidation Template Attributes

		LOGGER.verbose("RaiseAlert Input"+createExceptionXML);

		Document createExceptionIpXML = GeneralUtils
				.convertToDocument(createExceptionXML);
		// The finally block only logs, so any exception from the API call reaches the caller.
		try {
			outputDoc = this.invokeAPI(env, CallAPIEnum.createException.name(),
					createExceptionIpXML);
		} finally {
			LOGGER.verbose("Raise Alert Ends");
		}
		return outputDoc;
	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again. For
	 * example, "<" becomes "&lt;" rather than "&amp;lt;". Null passes through unchanged.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// The apostrophe must be escaped because the templates use single-quoted attributes; for
		// example, "Men's" becomes "Men&apos;s".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * The named property holds an XPath, not a value. The method returns "" when that property or
	 * the extracted attribute fails GeneralUtils.isValidString, so callers never receive null from
	 * it.
	 */
	private String extractContent(Document input, String xPathPropertyName) {
		String xPathValue = getProperty(xPathPropertyName);
		String extractedContent = "";
		if (GeneralUtils.isValidString(xPathValue)) {
			extractedContent = GeneralUtils.extractAttribute(input, xPathValue);
			extractedContent = GeneralUtils.isValidString(extractedContent) ? extractedContent : "";
		}
		return extractedContent;
	}

	/**
	 * Missing item id and description become empty strings before formatting. The order-level
	 * template is chosen only when both the order number and the header key are non-null.
	 */
	private Document createAlertXML(String enterpriseKey, String itemID, String description,String orderNo,String orderHeaderKey) {
		String alertXML = null;
		itemID = itemID == null ? "" :itemID;
		description = description == null ? "" :description;

		if(orderNo != null && orderHeaderKey!=null){
			alertXML = String.format(ALERT_XML_WITH_ORDER_TEMPLATE, escapeXmlAttribute(enterpriseKey), escapeXmlAttribute(itemID), escapeXmlAttribute(description),escapeXmlAttribute(orderNo),escapeXmlAttribute(orderHeaderKey));
		}else{
			alertXML = String.format(ALERT_XML_TEMPLATE, escapeXmlAttribute(enterpriseKey), escapeXmlAttribute(itemID), escapeXmlAttribute(description));
		}
		Document alertDocument = GeneralUtils.convertToDocument(alertXML);
		LOGGER.verbose("Created AlertXML :" + alertXML);
		return alertDocument;
	}

	/**
	 * Looks up a queue's subscriptions with getQueueList and returns a subscribed user's login id
	 * taken from the result.
	 */
	private String getUserSubscribedToQueue(YFSEnvironment env, String queueId){

		Document inputDocument = GeneralUtils.convertToDocument(String.format(QUEUE_SEARCH_XML_TEMPLATE, escapeXmlAttribute(queueId)));
		Document outputTemplate = GeneralUtils.convertToDocument(QUEUE_LIST_RESULT_XML_TEMPLATE);

		Document queueListResultDocument = this.invokeAPI(env, CallAPIEnum.getQueueList.name(),
				inputDocument, outputTemplate);

		String userId = GeneralUtils.extractAttribute(queueListResultDocument, "/QueueList/Queue/QueueSubscriptionList/QueueSubscription/User/@Loginid");

		return userId;
	}

	/**
	 * Method to raise an Alert with StoreID 
	 * 
	 * @param env
	 *            <p>
	 *            <strong>Optional parameter</strong>, it is the environment
	 *            variable to pass user login information along.
	 *            </p>
	 * @param inputDocument
	 *            <p>
	 *            <strong>Mandatory parameter</strong>, it expects the InboundXML
	 *            that is received to be passed as document.
	 *            </p>
	 * 
	 * @return Document, expects an exception object as output
	 */
	@SDFComponent(flows="BRB_ORDER_MONITORING->RaisePickupOrderAlertToStore")
	public Document raiseAlertToStore(YFSEnvironment env, Document inputDocument) {

		// The base queue id comes straight from configuration, while the ship node is taken from
		// the input document through its configured XPath.
		String queueID = getProperty(QUEUEID_PARAMETER); // QueueID
		String shipNode = extractContent(inputDocument, SHIP_NODE_XPATH_PARAMETER);
		String storeSpecificQueueID = queueID;
		// A store-specific queue is derived only when both parts are valid. For example,
		// "ORDER_PICKUP_EXPIRED_ALERT" and node "S1" give "ORDER_PICKUP_EXPIRED_ALERT_S1".
		// Otherwise the base queue id is used as is.
		if(GeneralUtils.isValidString(queueID) && GeneralUtils.isValidString(shipNode)){
			storeSpecificQueueID  = queueID + "_" + shipNode;
		}
		// This must be written before raiseAlert, which reads the queue only from this property.
		this.getProperties().put(QUEUEID_GENERATED, storeSpecificQueueID);

		Document raisedException = this.raiseAlert(env, inputDocument);

		return raisedException;

	}

	/**
	 * Raises an alert only when the order's elapsed time plus the node's notification period and
	 * the carrier settings pass the configured breach threshold. If it does not, the method
	 * returns null.
	 */
	public Document raiseDeliveryRiskAlert(YFSEnvironment env, Document inputDocument) throws ParseException{
		Document deliveryRiskAlert = null;

		//Check if any delivery risk applicable to this order.
		MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();
		// The enterprise code is read from a fixed XPath rather than from a configured property.
		String organizationCode = GeneralUtils.extractAttribute(inputDocument, "/Order/@EnterpriseCode");
		String orderDateString = extractContent(inputDocument, ORDER_DATE_XPATH_PARAMETER);
		String shipNode = extractContent(inputDocument, SHIP_NODE_XPATH_PARAMETER);

		// Fetch the Node notification periods for the shipNode
		Document nodeNotificationPeriodDetails = masterDataAPIUtils.getNodeNotificationPeriodList(env, shipNode);

		Date orderDate = GeneralUtils.convertToDate(orderDateString);

		// Whole minutes between the order date and now. The value is negative if the order date
		// lies in the future.
		long minutesPassed = TimeUnit.MILLISECONDS.toMinutes((new Date().getTime()) - orderDate.getTime());

		int nodeNotificationPeriod = masterDataAPIUtils.getNodeNotificationPeriodMinNotificationTime(nodeNotificationPeriodDetails);
		// The notification period is held in hours, so 2 becomes 120 minutes here.
		long nodeNotificationPeriodMinutes = TimeUnit.HOURS.toMinutes(nodeNotificationPeriod);

		CommonCodeAPIUtils commonCodeAPIUtils = new CommonCodeAPIUtils();
		CitySprint citySprint = commonCodeAPIUtils.getCitySprintCarrierCodes(env, organizationCode);

		// Worked example: 90 minutes elapsed, a 120-minute period, a carrier SLA of 60 and a time
		// limit of 30 give 90 + 120 + 60 - 30 = 240.
		long totalMinutes = minutesPassed + nodeNotificationPeriodMinutes + citySprint.getCarrierSla() - citySprint.getAtgTimeLimit() ;

		// The comparison is strict, so with a breach value of 240 the example total of 240 raises
		// nothing, while a breach value of 200 raises the alert.
		if (totalMinutes > citySprint.getCarrierSlaBreach() ){
			LOGGER.verbose("City Sprint Sla breach reached. Raising delivery risk alert.");
			String queueId = this.getProperty(QUEUEID_PARAMETER);
			// The subscribed user becomes the assignee and the unmodified configured queue becomes
			// the queue. Both are written to the shared properties that raiseAlert then reads.
			String assignedToUserId = this.getUserSubscribedToQueue(env, queueId);
			this.getProperties().put("AssignedToUserId", assignedToUserId);
			this.getProperties().put(QUEUEID_GENERATED, queueId);
			deliveryRiskAlert = this.raiseAlert(env, inputDocument);
		}

		return deliveryRiskAlert;
	}

	public static void main(String[] args) {

		testAlertCreation();
	}
	/**
	 * Runs raiseAlertToStore with a null environment against a document loaded from disk, using
	 * hand-built properties in place of configured ones.
	 */
	private static void testAlertCreation(){
		File file = new File("C:\\GSOT\\burberry\\implementation\\xmls\\order_expired_monitor_output.txt");			
		Document monitorOutput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(monitorOutput));
		Properties properties = new Properties();		
		properties.put(ErrorAPIUtils.EXCEPTION_TYPE_PARAMETER, "PICKUP_ORDER_COLLECTION_EXPIRED");
		properties.put(ErrorAPIUtils.CONSOLIDATION_WINDOW_PARAMETER, "DAY");
		properties.put(ErrorAPIUtils.EXPIRATION_DAYS_PARAMETER, "10");
		properties.put(ErrorAPIUtils.QUEUEID_PARAMETER, "ORDER_PICKUP_EXPIRED_ALERT");
		properties.put(ErrorAPIUtils.ALERT_DESCRIPTION_XPATH_PARAMETER, "/MonitorConsolidation/@MonitorConsolidationId");
		properties.put(ErrorAPIUtils.ENTERPRISE_CODE_XPATH_PARAMETER, "/MonitorConsolidation/Order/@EnterpriseCode");
		properties.put(ErrorAPIUtils.ORDER_HEADER_KEY_XPATH_PARAMETER, "");
		properties.put(ErrorAPIUtils.ORDER_NO_XPATH_PARAMETER, "/MonitorConsolidation/Order/@OrderNo");		
		properties.put(ErrorAPIUtils.SHIP_NODE_XPATH_PARAMETER, "/MonitorConsolidation/Order/OrderLines/OrderLine/@ShipNode");
		ErrorAPIUtils errorUtils = new ErrorAPIUtils();
		errorUtils.setProperties(properties);
		errorUtils.raiseAlertToStore(null, monitorOutput);		
	}
}
