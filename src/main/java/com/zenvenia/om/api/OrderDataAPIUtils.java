/*
 * Wraps calls to the order platform APIs getOrderList, changeOrder and changeOrderStatus, and
 * reshapes order event messages as they pass through service flows. Query methods check the search
 * key, fill a small input XML from a format string and call the inherited invokeAPI with a static
 * output template that limits which attributes come back. Update methods read order identifiers
 * from an incoming document, build a changeOrder or changeOrderStatus input from them, and return
 * either the API output or the original message. Address methods fetch the order's
 * SourcingClassification and addresses through getOrderList and pass them to AddressValidationAPI.
 * The template Document objects are static, so every instance and every call shares them.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.address.OrderAddressesValidationResult;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AddressType;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.CallServiceEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.zenvenia.om.common.enums.TransactionIdEnum;
import com.zenvenia.om.common.util.xml.XMLUtil;
import com.google.common.base.Joiner;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declares no instance fields of its own, so a new instance can be created on demand, as
 * massageReadyForCollectionMessage does. The inherited invokeAPI, invokeService and getProperties
 * supply the platform calls and configuration.
 */
public class OrderDataAPIUtils extends AbstractCustomAPI {

	/*
	 * Input templates for query APIs
	 */
	private static final String GET_ORDER_LIST_INPUT = "<Order OrderHeaderKey='%s' />";
	/**
	 * The three placeholders are filled in the order OrderNo, DocumentType, EnterpriseCode, and
	 * every caller passes its arguments in that order. Values go into single-quoted attributes as
	 * they are, so they must not contain a quote or XML markup characters, or the input will not
	 * parse.
	 */
	private static final String GET_ORDER_LIST_BY_ORDER_NO_INPUT = "<Order OrderNo='%s' DocumentType='%s' EnterpriseCode='%s' />";

	/*
	 * output templates for query API
	 */
	private static final String GET_ORDER_LIST_ONLY_HEADER_OUTPUT_TEMPLATE_XML = "<OrderList>"
			+ "<Order DocumentType='' EnterpriseCode='' EntryType='' SourcingClassification='' MaxOrderStatus='' MaxOrderStatusDesc='' MinOrderStatus='' MinOrderStatusDesc='' OrderDate='' OrderHeaderKey='' OrderNo='' Status=''>"
			+ "<Extn OrderSource='' /><PersonInfoShipTo /><PersonInfoBillTo /></Order>" + "</OrderList>";
	/**
	 * Each template is parsed once, when the class loads. A malformed template string would
	 * therefore fail class initialisation rather than a single call. Because the same Document is
	 * handed to every getOrderList call, editing it would change the output shape of all later
	 * calls.
	 */
	private static final Document GET_ORDER_LIST_ONLY_HEADER_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_ONLY_HEADER_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * Besides header status fields, it returns each line's quantities, receiving node and ship
	 * node, the price-lock flag and unit price of its line options, and its notes.
	 * getOrderListWithLineOptions uses it.
	 */
	private static final String GET_ORDER_LIST_WITH_LINE_OPTIONS_OUTPUT_TEMPLATE_XML = "<OrderList>"
			+ "<Order OrderHeaderKey='' DocumentType='' EnterpriseCode='' OrderNo='' MinOrderStatus='' MaxOrderStatus='' Status='' EntryType=''>" + "<Extn OrderSource='' Language=''/>"
			+ "<OrderLines><OrderLine OrderLineKey='' ItemID='' UnitOfMeasure='' PrimeLineNo='' SubLineNo='' MinLineStatus='' MaxLineStatus='' TotalQuantity='' ReceivedQuantity='' ReceivingNode='' ShipNode=''"
			+ " OrderedQty=''><OrderLineOptions><OrderLineOption IsPriceLocked='' OptionDescription='' OptionItemID='' UnitPrice='' />"
			+ "</OrderLineOptions><Notes><Note ReasonCode='' NoteText='' SequenceNo='' /></Notes></OrderLine></OrderLines>" + "</Order>" + "</OrderList>";
	private static final Document GET_ORDER_LIST_WITH_LINE_OPTIONS_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_WITH_LINE_OPTIONS_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * The smallest line view: order identity and status, the Extn OrderSource, and for each line
	 * only its key, prime and sub line numbers and ship node. Both
	 * getOrderListWithBasicLineDetails overloads use it.
	 */
	private static final String GET_ORDER_LIST_WITH_BASIC_LINE_OUTPUT_TEMPLATE_XML = "<OrderList>"
			+ "<Order OrderNo='' DocumentType='' EnterpriseCode='' MinOrderStatus='' MaxOrderStatus='' EntryType=''><Extn OrderSource='' /><OrderLines>"
			+ "<OrderLine OrderLineKey='' PrimeLineNo='' SubLineNo='' ShipNode='' /></OrderLines>" + "</Order>" + "</OrderList>";
	private static final Document GET_ORDER_LIST_WITH_BASIC_LINE_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_WITH_BASIC_LINE_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * Returns just the OrderNo, DocumentType and, for each line, its key, line numbers and the
	 * ItemID of its Item child. getOrderListToCheckItemID passes it to getOrderListByOrderNo.
	 */
	private static final String GET_ORDER_LIST_WITH_ITEM_TEMPLATE_XML = "<OrderList>"
			+ "<Order OrderNo='' DocumentType=''><OrderLines><OrderLine OrderLineKey='' PrimeLineNo='' SubLineNo='' ><Item ItemID='' /></OrderLine></OrderLines>"
			+ "</Order>" + "</OrderList>";
	private static final Document GET_ORDER_LIST_WITH_ITEM_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_WITH_ITEM_TEMPLATE_XML).getDocument();

	/**
	 * The placeholders take DocumentType, EnterpriseCode, OrderNo, BaseDropStatus and
	 * TransactionId, in that order. The empty OrderLines element is the container that
	 * markOrderAsReadyForCollection fills with one OrderLine per shipped line before the call.
	 */
	private static final String CHANGE_ORDER_STATUS_INPUT = "<OrderStatusChange DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' BaseDropStatus='%s' TransactionId='%s' ><OrderLines/></OrderStatusChange>";
	/**
	 * The DateTypeId is fixed here. markFinalCollectionDate later filters the changeOrder output
	 * on that same literal value, so the two must stay equal or the notification would carry no
	 * date.
	 */
	private static final String CHANGE_ORDER_MARK_COLLECTION_DATE_INPUT = "<Order DocumentType='%s' EnterpriseCode='%s' OrderNo='%s'><OrderDates><OrderDate DateTypeId='FINAL_COLLECTION_DATE' ExpectedDate='%s' /></OrderDates></Order>";
	/**
	 * Gathers the data needed to print an order: line count, gift flag and line type per line,
	 * header Extn fields, currency, full ship-to and bill-to addresses, header charges and taxes,
	 * payment methods, additional addresses and instructions.
	 */
	private static final String GET_ORDER_LIST_PRINT_DETAILS_OUTPUT_TEMPLATE_XML = "<OrderList>"
			+ "<Order><OrderLines TotalNumberOfRecords=''><OrderLine GiftFlag='' LineType=''><Extn ExtnDelivTrackingCode=''/></OrderLine></OrderLines>"
			+ "<Extn Language='' OrderSource='' ExtnPartnerOrdNo='' ExtnDelivTrackingCode=''/>"
			+ "<PriceInfo Currency=''/>"
			+ "<PersonInfoShipTo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' AlternateEmailID='' Beeper='' City='' Company='' Country='' DayFaxNo='' DayPhone='' Department='' EMailID='' EveningFaxNo='' EveningPhone='' FirstName='' IsAddressVerified='' IsCommercialAddress='' JobTitle='' LastName='' Latitude='' Longitude='' MiddleName='' MobilePhone='' OtherPhone='' PersonID='' PersonInfoKey='' State='' Suffix='' TaxGeoCode='' Title='' ZipCode=''/>"
			+ "<PersonInfoBillTo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' AlternateEmailID='' Beeper='' City='' Company='' Country='' DayFaxNo='' DayPhone='' Department='' EMailID='' EveningFaxNo='' EveningPhone='' FirstName='' IsAddressVerified='' IsCommercialAddress='' JobTitle='' LastName='' Latitude='' Longitude='' MiddleName='' MobilePhone='' OtherPhone='' PersonID='' PersonInfoKey='' State='' Suffix='' TaxGeoCode='' Title='' ZipCode=''/>"
			+ "<HeaderCharges><HeaderCharge /></HeaderCharges><HeaderTaxes><HeaderTax /></HeaderTaxes><PaymentMethods><PaymentMethod CreditCardNo='' PaymentType='' PaymentReference1='' PaymentReference2='' PaymentReference3='' PaymentReference4='' CreditCardType=''/></PaymentMethods>"
			+ "<AdditionalAddresses NumberOfAdditionalAddresses=''><AdditionalAddress AddressType='' EntityAddressKey='' EntityKey='' EntityParentKey='' EntityType='' PersonInfoKey=''><PersonInfo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' AddressType='' AlternateEmailID='' Beeper='' City='' Company='' Country='' DayFaxNo='' DayPhone='' Department='' EMailID='' EveningFaxNo='' EveningPhone='' FirstName='' IsAddressVerified='' IsCommercialAddress='' JobTitle='' LastName='' Latitude='' Longitude='' MiddleName='' MobilePhone='' OtherPhone='' PersonID='' PersonInfoKey='' State='' Suffix='' TaxGeoCode='' Title='' ZipCode=''/></AdditionalAddress></AdditionalAddresses>"
			+ "<Instructions><Instruction InstructionText='' InstructionType='' SequenceNo='' /></Instructions>"
			+ "</Order>" + "</OrderList>";
	private static final Document GET_ORDER_LIST_PRINT_DETAILS_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_PRINT_DETAILS_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * Filled with OrderNo, DocumentType and EnterpriseCode in that order. The empty OrderLines
	 * element is where recordShipNodeForReturn appends one OrderLine per source line.
	 */
	private static final String CHANGE_ORDER_INPUT = "<Order OrderNo='%s' DocumentType='%s' EnterpriseCode='%s' ><OrderLines/></Order>";
	/**
	 * Output shape for the collection-date changeOrder call. It returns the order identity, the
	 * Extn OrderSource and every OrderDate with its type and expected date, which
	 * markFinalCollectionDate filters before publishing.
	 */
	private static final String CHANGE_ORDER_DATE_OUTPUT_TEMPLATE_XML = "<Order DocumentType='' EnterpriseCode='' OrderNo=''><Extn OrderSource='' /><OrderDates><OrderDate DateTypeId='' ExpectedDate='' /></OrderDates></Order>";
	private static final Document CHANGE_ORDER_DATE_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(CHANGE_ORDER_DATE_OUTPUT_TEMPLATE_XML).getDocument();

	private static final String GET_ORDER_LIST_HEADER_EXTN_OUTPUT_TEMPLATE_XML = "<OrderList>"
			+ "<Order DocumentType='' EnterpriseCode='' EntryType='' OrderDate='' OrderHeaderKey='' OrderNo='' ><Extn /></Order>" + "</OrderList>";
	private static final Document GET_ORDER_LIST_HEADER_EXTN_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_HEADER_EXTN_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * Returns, for each line, ChainedFromOrderHeaderKey and ChainedFromOrderLineKey, so a caller
	 * can reach the order and line each line was created from. getTOOrderDetails uses it.
	 */
	private static final String GET_CHAINED_ORDER_HEADER_KEY_TEMPLATE_XML = "<OrderList>"
			+ "<Order DocumentType='' EnterpriseCode='' OrderHeaderKey='' OrderNo=''><OrderLines><OrderLine ChainedFromOrderHeaderKey='' PrimeLineNo='' ChainedFromOrderLineKey='' /></OrderLines>"
			+ "</Order>" + "</OrderList>";
	private static final Document GET_CHAINED_ORDER_HEADER_KEY_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_CHAINED_ORDER_HEADER_KEY_TEMPLATE_XML).getDocument();

	/*
	 * Address validation further into this class..
	 */
	private static final String GET_ORDER_LIST_INPUT_TEMPLATE = "<Order OrderHeaderKey='%s'/>";

	/**
	 * Only the name, street lines, company and locality fields of the ship-to, bill-to and
	 * additional addresses are requested, plus OrderNo and SourcingClassification.
	 * getOrderAddressesInfo returns this to validateOrderAddresses.
	 */
	private static final String GET_ORDER_LIST_OUTPUT_TEMPLATE = "<OrderList>" + "<Order OrderNo='' SourcingClassification=''>"
			+ "<PersonInfoShipTo FirstName='' LastName='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' Company='' ZipCode='' City='' State='' Country=''/>"
			+ "<PersonInfoBillTo FirstName='' LastName='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' Company='' ZipCode='' City='' State='' Country=''/>"
			+ "<AdditionalAddresses>" + "<AdditionalAddress AddressType=''>"
			+ "<PersonInfo FirstName='' LastName='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' Company='' ZipCode='' City='' State='' Country=''/>"
			+ "</AdditionalAddress>" + "</AdditionalAddresses>" + "</Order>" + "</OrderList>";

	private static final Document GET_ORDER_LIST_OUTPUT_TEMPLATE_DOCUMENT = YFCDocument
			.getDocumentFor(GET_ORDER_LIST_OUTPUT_TEMPLATE).getDocument();

	/**
	 * The defaults say both addresses are valid and the site flag is off. validateOrderAddresses
	 * overwrites an attribute only when its check fails or the site check is true, so an order
	 * that passes every check returns these values unchanged.
	 */
	private static final String ORDER_ADDRESSES_VALIDATION_RESULT_TEMPLATE = "<Order BillingAddressValid='Y' BillingAddressErrors=''"
			+ " ShippingAddressValid='Y' ShippingAddressErrors='' ChinaFlag='N'/>";

	/**
	 * Filled with OrderHeaderKey and then the requested delivery date. Action MODIFY updates the
	 * existing order rather than creating one.
	 */
	private static final String CHANGE_ORDER_REQ_DELIVERY_DATE_INPUT = "<Order Action='MODIFY' OrderHeaderKey='%s'  ReqDeliveryDate='%s'/>";

	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(OrderDataAPIUtils.class);

	/**
	 * returns the order list output with header details for the input order header
	 * key passed
	 * 
	 * @param env
	 * @param orderHeaderKey
	 * @return
	 */
	public Document getOrderListToCheckStatus(YFSEnvironment env, String orderHeaderKey) {
		// Starts a named timer that the matching endTimer below closes. The exception thrown for a
		// bad key leaves the method before endTimer runs.
		LOGGER.beginTimer("getOrderListToCheckStatus");
		// The key is checked before any query is built, so a blank or missing key raises
		// YFSException and getOrderList is never called. Which strings count as valid is decided
		// by GeneralUtils.isValidString.
		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Invalid/Empty orderheader key passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_INPUT, orderHeaderKey);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		// The header-only template keeps the response small: status, dates, order source and the
		// ship-to and bill-to person info. updateAdditionalAddress relies on it for
		// SourcingClassification and the original addresses.
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_ORDER_LIST_ONLY_HEADER_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getOrderListToCheckStatus");
		return getOrderListOutput;
	}

	/**
	 * Same key check and query shape as getOrderListToCheckStatus, but the line-options template
	 * also returns the order lines with their options and notes.
	 */
	public Document getOrderListWithLineOptions(YFSEnvironment env, String orderHeaderKey) {
		LOGGER.beginTimer("getOrderListWithLineOptions");
		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Invalid/Empty orderheader key passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_INPUT, orderHeaderKey);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_ORDER_LIST_WITH_LINE_OPTIONS_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getOrderListWithLineOptions");
		return getOrderListOutput;
	}

	/**
	 * returns an order list of one item in the list with the input order header key
	 * with all lines
	 * 
	 * @param env
	 * @param orderHeaderKey
	 * @return
	 */

	public Document getOrderListWithBasicLineDetails(YFSEnvironment env, String orderHeaderKey) {
		LOGGER.beginTimer("getOrderListWithBasicLineDetails");
		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Invalid/Empty orderheader key passed. Empty search could choke the system, please check the input.");
		}
		// Searching by OrderHeaderKey matches at most one order, so the returned OrderList holds
		// zero or one Order element.
		String getOrderListInputXML = String.format(GET_ORDER_LIST_INPUT, orderHeaderKey);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_ORDER_LIST_WITH_BASIC_LINE_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getOrderListWithBasicLineDetails");
		return getOrderListOutput;
	}

	/**
	 * returns an order list of one item in the list with the input order number
	 * with all lines
	 * 
	 * @param env
	 * @param orderNo
	 * @param documentType
	 * @param enterpriseCode
	 * @return
	 */

	public Document getOrderListWithBasicLineDetails(YFSEnvironment env, String orderNo, String documentType,
			String enterpriseCode) {
		LOGGER.beginTimer("getOrderListWithBasicLineDetails");
		// Only OrderNo is checked. DocumentType and EnterpriseCode are inserted as given, and
		// blank values simply go into the search as empty attributes.
		if (!GeneralUtils.isValidString(orderNo)) {
			throw new YFSException(
					"Invalid/Empty OrderNo passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_BY_ORDER_NO_INPUT, orderNo, documentType,
				enterpriseCode);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_ORDER_LIST_WITH_BASIC_LINE_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getOrderListWithBasicLineDetails");
		return getOrderListOutput;
	}

	/**
	 * returns a list of orders with only one order in the output to read item ID
	 * for processing
	 * 
	 * @param env
	 * @param orderNo
	 * @param documentType
	 * @param enterpriseCode
	 * @return
	 */
	public Document getOrderListToCheckItemID(YFSEnvironment env, String orderNo, String documentType,
			String enterpriseCode) {
		// Delegates to the general OrderNo search with the item template. The OrderNo check and
		// the timer therefore come from getOrderListByOrderNo.
		return getOrderListByOrderNo(env, orderNo, documentType, enterpriseCode, GET_ORDER_LIST_WITH_ITEM_TEMPLATE);
	}

	/**
	 * returns a list of orders with only one order in the output for the given
	 * search criteria
	 * 
	 * @param env
	 * @param orderNo
	 * @param documentType
	 * @param enterpriseCode
	 * @param outputTemplate
	 * @return
	 */
	public Document getOrderListByOrderNo(YFSEnvironment env, String orderNo, String documentType, String enterpriseCode,
			Document outputTemplate) {
		// The caller chooses the output shape through outputTemplate, which is passed to invokeAPI
		// unchanged. The OrderNo check guards the search just as in the key-based methods.
		LOGGER.beginTimer("getOrderListByOrderNo");
		if (!GeneralUtils.isValidString(orderNo)) {
			throw new YFSException(
					"Invalid/Empty OrderNo passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_BY_ORDER_NO_INPUT, orderNo, documentType,
				enterpriseCode);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				outputTemplate);
		LOGGER.endTimer("getOrderListByOrderNo");
		return getOrderListOutput;
	}

	/**
	 * returns the order list output with the extension information of the order
	 * 
	 * @param env
	 * @param orderHeaderKey
	 * @return
	 */

	public Document getOrderListToGetOrderExtn(YFSEnvironment env, String orderHeaderKey) {
		// Used by massageReadyForCollectionMessage to read the order's OrderSource extension
		// attribute. An empty key therefore makes that flow fail with YFSException.
		LOGGER.beginTimer("getOrderListToGetOrderExtn");
		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Invalid/Empty orderheader key passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_INPUT, orderHeaderKey);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_ORDER_LIST_HEADER_EXTN_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getOrderListToGetOrderExtn");
		return getOrderListOutput;
	}

	/**
	 * This method takes the order data as the first input and the receiving node as
	 * the second and then sets the ship node for all the order lines in that order
	 * when a return is raised
	 * 
	 * @param env
	 * @param orderListData
	 * @param receivingNode
	 * @return
	 */
	public Document recordShipNodeForReturn(YFSEnvironment env, Document orderListData, String receivingNode) {
		LOGGER.beginTimer("recordShipNodeForReturn");
		// orderListData is expected to be getOrderList output. Only the Order node that
		// extractNode returns for this path is read, and its lines are taken from it.
		Element orderElement = (Element) GeneralUtils.extractNode(orderListData, "/OrderList/Order");
		String orderNo = orderElement.getAttribute(AttributeNamesEnum.OrderNo.name());
		String enterpriseCode = orderElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String documentType = orderElement.getAttribute(AttributeNamesEnum.DocumentType.name());
		// The arguments follow CHANGE_ORDER_INPUT's placeholder order: OrderNo, then DocumentType,
		// then EnterpriseCode.
		String changeOrderInputXML = String.format(CHANGE_ORDER_INPUT, orderNo, documentType, enterpriseCode);
		Document changeOrderInput = YFCDocument.getDocumentFor(changeOrderInputXML).getDocument();
		Element orderLines = (Element) GeneralUtils.extractNode(changeOrderInput, "/Order/OrderLines");
		// The path is relative to orderElement, so it collects only the lines of the chosen order.
		NodeList orderLinesSource = GeneralUtils.extractNodes(orderElement, "./OrderLines/OrderLine");
		for (int i = 0; i < orderLinesSource.getLength(); i++) {
			Element orderLineSource = (Element) orderLinesSource.item(i);
			// Each new line is created from changeOrderInput itself, so it can be appended to that
			// document without importNode.
			Element orderLine = changeOrderInput.createElement("OrderLine");
			// add only the primelineno, subline no and the receiving node
			orderLine.setAttribute(AttributeNamesEnum.PrimeLineNo.name(),
					orderLineSource.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
			orderLine.setAttribute(AttributeNamesEnum.SubLineNo.name(),
					orderLineSource.getAttribute(AttributeNamesEnum.SubLineNo.name()));
			orderLine.setAttribute(AttributeNamesEnum.ShipNode.name(), receivingNode);
			orderLines.appendChild(orderLine);
		}
		// No output template is passed, so the output shape is whatever invokeAPI returns for
		// changeOrder without one.
		Document changeOrderOutput = invokeAPI(env, CallAPIEnum.changeOrder.name(), changeOrderInput);
		LOGGER.endTimer("recordShipNodeForReturn");
		return changeOrderOutput;
	}

	/**
	 * Reduces the ordered quantity of the order lines of the monitor event by the
	 * quantity in backordered status
	 * 
	 * @param env
	 * @param monitorEventInput
	 * @return
	 */
	@SDFComponent(flows = "BRB_ORDER_MONITORING->BackOrderCancellation")
	public Document cancelBackorderedItemFromMonitorEvent(YFSEnvironment env, Document monitorEventInput) {
		// sums the status quantity of the order line statuses in backordered status
		String findProcessedQtyXPath = "sum(./OrderStatuses/OrderStatus[@Status='%s']/@StatusQty)";

		// The format fills in the backordered status code. Example: a line whose OrderStatuses has
		// two entries with that status and StatusQty 2 and 3 yields sum 5 for that line. The path
		// starts with ./, so cancelOrderItem evaluates it once per OrderLine.
		String backOrderedQuantityXPath = String.format(findProcessedQtyXPath, SOStatusEnum.BACKORDERED.getStatusCode());
		LOGGER.verbose("backOrderedQuantityXPath: " + backOrderedQuantityXPath);
		return cancelOrderItem(env, monitorEventInput, backOrderedQuantityXPath);

	}

	/**
	 * Use the back ordered qty to cancel off the SO lines
	 * 
	 * Input xpath: Back ordered quantity
	 * /BackOrderStatusUpdated/Order/StatusBreakupForBackOrderedQty/BackOrderedFrom/@
	 * BackOrderedQuantity
	 * 
	 * 
	 * @param env
	 * @param backorderEventInput
	 * @return
	 */
	@SDFComponent(flows = "BRB_HUB_TO_FULFILMENT->CancelBackOrderedItem")
	public Document cancelBackorderedItem(YFSEnvironment env, Document backorderEventInput) {
		// Sums BackOrderedQuantity over every BackOrderedFrom under the line's
		// StatusBreakupForBackOrderedQty. For example, entries of 1 and 2 yield 3. The path is
		// relative, so it is evaluated against each OrderLine.
		String backOrderedQuantityXPath = "sum(./StatusBreakupForBackOrderedQty/BackOrderedFrom/@BackOrderedQuantity)";
		return cancelOrderItem(env, backorderEventInput, backOrderedQuantityXPath);
	}

	/**
	 * Reduces the ordered quantity of each order line by the back ordered quantity
	 * and calls changeOrder API
	 * 
	 * @param env
	 * @param backorderEventInput
	 * @param backOrderedQuantityXPath
	 * @return
	 */
	private Document cancelOrderItem(YFSEnvironment env, Document backorderEventInput, String backOrderedQuantityXPath) {
		LOGGER.beginTimer("cancelBackorderedItem");
		// The document is replaced by XMLUtil.unwrapElement's result for "Order". The code below
		// needs that result's root to be the Order element, because it reads OrderNo from the root
		// and queries /Order/OrderLines.
		backorderEventInput = XMLUtil.unwrapElement(backorderEventInput, "Order");
		Element backorderEventElement = backorderEventInput.getDocumentElement();
		String orderNo = backorderEventElement.getAttribute(AttributeNamesEnum.OrderNo.name());
		// reusing the same document of the input with the massaged quantity for the
		// changeOrderInput
		Document changeOrderInput = GeneralUtils.createDocument();
		// importNode with deep=true copies the whole Order subtree into the new document. The
		// quantity edits and removals below therefore change only the copy sent to changeOrder.
		Node orderDataToImport = changeOrderInput.importNode(backorderEventElement, true);
		changeOrderInput.appendChild(orderDataToImport);
		NodeList orderLines = GeneralUtils.extractNodes(changeOrderInput, "/Order/OrderLines/OrderLine");
		// now loop and reduce the ordered quantity against the back ordered quantity for
		// the order line extracted from the backorder event
		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			String primeLineNo = orderLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
			String orderedQuantity = orderLine.getAttribute(AttributeNamesEnum.OrderedQty.name());
			// The per-line XPath runs against this OrderLine of the copy. XPath sum() over no
			// matching nodes is 0, so a line with no backordered data keeps its quantity.
			String backOrderedQuantity = GeneralUtils.extractAttribute(orderLine, backOrderedQuantityXPath);
			LOGGER.info("Calling the backordered items for Order/prime line # : " + orderNo + "/" + primeLineNo
					+ ": CurrentQuantity(OrderedQty): " + orderedQuantity + ":Backordered quantity:"
					+ backOrderedQuantity);
			// OrderedQty may carry decimals, so it is parsed as a double, with 0.0 on failure, and
			// then truncated. For example, "5.00" becomes 5.
			int orderedQuantityInt = (int) GeneralUtils.convertToDouble(orderedQuantity, 0.0);
			int backOrderedQuantityInt = GeneralUtils.convertToInt(backOrderedQuantity);
			// Example: OrderedQty "5.00" and a backordered sum of 2 give 3, which is written back
			// as "3". changeOrder then receives the reduced quantity for that PrimeLineNo.
			int revisedOrderedQuantity = orderedQuantityInt - backOrderedQuantityInt;
			orderLine.setAttribute(AttributeNamesEnum.OrderedQty.name(), String.valueOf(revisedOrderedQuantity));
		}
		// strip off the status breakup from the change order input since this is only
		// needed to read the data
		GeneralUtils.removeMatchingLines(changeOrderInput, "/Order/OrderLines/OrderLine/StatusBreakupForBackOrderedQty");
		GeneralUtils.removeMatchingLines(changeOrderInput, "/Order/Extn");

		Document changeOrderOutput = invokeAPI(env, CallAPIEnum.changeOrder.name(), changeOrderInput);
		LOGGER.endTimer("cancelBackorderedItem");
		return changeOrderOutput;
	}

	/**
	 * this method invokes the change order status API to mark the collection order
	 * as ready for collection passing the input as the shipment data for the
	 * collection order placed
	 * 
	 * @param env
	 * @param shipmentData
	 * @return
	 */
	public Document markOrderAsReadyForCollection(YFSEnvironment env, Document shipmentData) {
		Element shipment = (Element) GeneralUtils.extractNode(shipmentData, "/Shipments/Shipment");
		// This single OrderNo is applied to the whole status change, so every positive-quantity
		// shipment line is taken to belong to that one order.
		String orderNo = GeneralUtils.extractAttribute(shipmentData, "/Shipments/Shipment/ShipmentLines/ShipmentLine/@OrderNo");
		String enterpriseCode = shipment.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String documentType = shipment.getAttribute(AttributeNamesEnum.DocumentType.name());
		// invoke the api that changes the status of the order to ready for collection
		String orderStatusInputXML = String.format(CHANGE_ORDER_STATUS_INPUT, documentType, enterpriseCode, orderNo,
				SOStatusEnum.READY_FOR_COLLECTION.getStatusCode(), TransactionIdEnum.READY_FOR_COLLECTION_SO_TXN.getTxnId());
		Document orderStatusInput = YFCDocument.getDocumentFor(orderStatusInputXML).getDocument();
		Element orderLines = (Element) GeneralUtils.extractNode(orderStatusInput, "/OrderStatusChange/OrderLines");
		// add the shipment lines with a positive quantity to the orderstatuschange
		NodeList shipmentLines = GeneralUtils.extractNodes(shipmentData, "/Shipments/Shipment/ShipmentLines/ShipmentLine[@Quantity > 0]");
		for (int i = 0; i < shipmentLines.getLength(); i++) {
			Element shipmentLine = (Element) shipmentLines.item(i);
			Element orderLine = orderStatusInput.createElement("OrderLine");
			// Each line is identified by release, prime and sub line number, and moves only the
			// shipped quantity to the new status.
			orderLine.setAttribute(AttributeNamesEnum.ReleaseNo.name(), shipmentLine.getAttribute(AttributeNamesEnum.ReleaseNo.name()));
			orderLine.setAttribute(AttributeNamesEnum.PrimeLineNo.name(), shipmentLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
			orderLine.setAttribute(AttributeNamesEnum.SubLineNo.name(), shipmentLine.getAttribute(AttributeNamesEnum.SubLineNo.name()));
			orderLine.setAttribute(AttributeNamesEnum.Quantity.name(), shipmentLine.getAttribute(AttributeNamesEnum.Quantity.name()));
			orderLines.appendChild(orderLine);
		}
		// The changeOrderStatus output is not used. The method returns the shipment input
		// unchanged so the flow can continue with it.
		invokeAPI(env, CallAPIEnum.changeOrderStatus.name(), orderStatusInput);
		return shipmentData;
	}

	@SDFComponent(flows = "BRB_STORE_FULFILMENT->StampFinalCollectionDate")
	public Document markFinalCollectionDate(YFSEnvironment env, Document readyForCollectionMessage) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("markFinalCollectionDate - massageReadyForCollectionMessage :" + GeneralUtils.convertDocToString(readyForCollectionMessage));
		}
		// The message root is read as the Order, with the optional ExpectedDate attribute that a
		// customer-requested extension supplies.
		Element order = readyForCollectionMessage.getDocumentElement();
		String orderNo = order.getAttribute(AttributeNamesEnum.OrderNo.name());
		String enterpriseCode = order.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String documentType = order.getAttribute(AttributeNamesEnum.DocumentType.name());
		String expectedFinalCollectionDate = order.getAttribute(AttributeNamesEnum.ExpectedDate.name());
		boolean customerInitiatedDateExtension = false;
		// Without a supplied date, the final collection date is computed from the current date and
		// the enterprise's pickup collection expiry window from common codes, and no customer
		// notification follows.
		if (!GeneralUtils.isValidString(expectedFinalCollectionDate)) {
			// no date passed: derive it from the pickup collection expiry window
			CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
			int expiryWindow = commonCodeUtils.getPickupCollectionExpiryExpiry(env, enterpriseCode);
			expectedFinalCollectionDate = GeneralUtils.getNextAvailableDate(new Date(), expiryWindow, 0, 0);
		} else {
			// convert to UTC
			expectedFinalCollectionDate = GeneralUtils.convertOMSDateToUTCDate(expectedFinalCollectionDate);
			customerInitiatedDateExtension = true;
		}
		String changeOrderInputXML = String.format(CHANGE_ORDER_MARK_COLLECTION_DATE_INPUT, documentType, enterpriseCode, orderNo,
				expectedFinalCollectionDate);
		Document changeOrderInput = YFCDocument.getDocumentFor(changeOrderInputXML).getDocument();
		// The date template limits the output to order identity, OrderSource and the OrderDates,
		// which is all the notification needs.
		Document changeOrderOutput = invokeAPI(env, CallAPIEnum.changeOrder.name(), changeOrderInput, CHANGE_ORDER_DATE_OUTPUT_TEMPLATE);

		// if this was a customer initiated delay the notify customer service needs to
		// be invoked
		if (customerInitiatedDateExtension) {
			LOGGER.info("Customer has requested to change the collection date to " + expectedFinalCollectionDate + "; publishes the changed output:"
					+ GeneralUtils.convertDocToString(changeOrderOutput));
			// remove all dates except the final collection date
			GeneralUtils.removeMatchingLines(changeOrderOutput, "/Order/OrderDates/OrderDate[@DateTypeId != 'FINAL_COLLECTION_DATE']");
			String serviceName = CallServiceEnum.NotifyRevisedCollectionDate.name();
			invokeService(env, serviceName, changeOrderOutput);
		}

		// The incoming message is returned whichever branch ran. The changeOrder output leaves
		// this method only through the notification service.
		return readyForCollectionMessage;
	}

	/**
	 * Sets the receiving node of each order line that has a pickup store to that
	 * pickup store.
	 * 
	 * @param env
	 * @param ceateOrderSuccessInput
	 * @return
	 */

	@SDFComponent(flows = "BRB_FULFILMENT->HandleSalesOrderCreate")
	public Document massageSOCreateMessage(YFSEnvironment env, Document ceateOrderSuccessInput) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Create Order Success Input :" + GeneralUtils.convertDocToString(ceateOrderSuccessInput));
		}
		// loop on the order line extensions and copy the pickup store to the order line
		NodeList extnShipNode = GeneralUtils.extractNodes(ceateOrderSuccessInput, "./Order/OrderLines/OrderLine/Extn");
		for (int i = 0; i < extnShipNode.getLength(); i++) {
			Element orderLineExtn = (Element) extnShipNode.item(i);
			String pickStore = orderLineExtn.getAttribute(AttributeNamesEnum.PickupStore.name());
			if (GeneralUtils.isValidString(pickStore)) {
				// The parent of the Extn is its OrderLine. The change is made in the input
				// document itself, which is also the return value.
				Element orderLine = (Element) GeneralUtils.extractNode(orderLineExtn, "./..");
				orderLine.setAttribute(AttributeNamesEnum.ReceivingNode.name(), pickStore);
			}
		}
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Create Order Success output :" + GeneralUtils.convertDocToString(ceateOrderSuccessInput));
		}

		return ceateOrderSuccessInput;
	}

	@SDFComponent(flows = "BRB_FULFILMENT->MassageAndPublishReadyToCollectData")
	public Document massageReadyForCollectionMessage(YFSEnvironment env, Document readyForCollectionMessage) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("massageReadyForCollectionMessage :" + GeneralUtils.convertDocToString(readyForCollectionMessage));
		}
		// A fresh instance is used for the lookup. The class has no instance fields of its own, so
		// it behaves like calling the method on this instance.
		OrderDataAPIUtils orderApiUtils = new OrderDataAPIUtils();
		// fetch the order header key and read the order list to find out the order source.
		// Same needs to be placed in the order source attribute in order header
		String orderHeaderKey = GeneralUtils.extractAttribute(readyForCollectionMessage, "/OrderStatusChange/@OrderHeaderKey");
		Document getOrderListOutput = orderApiUtils.getOrderListToGetOrderExtn(env, orderHeaderKey);
		String extnOrderSource = GeneralUtils.extractAttribute(getOrderListOutput, "/OrderList/Order/Extn/@OrderSource");
		// set the order source
		readyForCollectionMessage.getDocumentElement().setAttribute(AttributeNamesEnum.OrderSource.name(), extnOrderSource);
		return readyForCollectionMessage;
	}

	/**
	 * returns the order list output with the details needed for printing for the
	 * input order header key passed
	 * 
	 * @param env
	 * @param orderHeaderKey
	 * @return
	 */
	public Document getOrderListPrintDetails(YFSEnvironment env, String orderHeaderKey) {
		// Same key check and query shape as the other header-key lookups, but with the print
		// template, which returns addresses, payments, charges, taxes and instructions.
		LOGGER.beginTimer("getOrderListWithLineOptions");
		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			throw new YFSException(
					"Invalid/Empty orderheader key passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_INPUT, orderHeaderKey);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_ORDER_LIST_PRINT_DETAILS_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getOrderListWithLineOptions");
		return getOrderListOutput;
	}

	@SDFComponent(flows = "BRB_ORDER_MANAGEMENT->MassageAndPublishCancelData")
	public Document massageCancelMessage(YFSEnvironment env, Document onCancelEvent) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("massageCancelMessage :" + GeneralUtils.convertDocToString(onCancelEvent));
		}
		// The cancel event is deep-copied into a new document. The edits below touch only the
		// published copy, and onCancelEvent still holds the OrderAudit that the default branch
		// reads.
		Document publishCancelMessage = GeneralUtils.createDocument();
		Node clonedCancelMessage = publishCancelMessage.importNode(onCancelEvent.getDocumentElement(), true);
		publishCancelMessage.appendChild(clonedCancelMessage);
		NodeList orderLines = GeneralUtils.extractNodes(publishCancelMessage, "/Order/OrderLines/OrderLine");
		// The shortage input and its source are read from the environment context, where
		// DataTransferUtils holds them for this transaction. The source decides which document
		// supplies each line's cancel reason.
		Document someInputXML = DataTransferUtils.fetchShortageInputFromContext(env);
		String shortageSource = DataTransferUtils.fetchShortageSourceFromContext(env);
		// equalsIgnoreCase returns false for a null argument, so a missing source leaves all three
		// flags false and every line takes the OrderAudit reason from the event.
		boolean isChangeReleaseCall = CallAPIEnum.changeRelease.name().equalsIgnoreCase(shortageSource);
		boolean isChangeShipmentCall = CallAPIEnum.changeShipment.name().equalsIgnoreCase(shortageSource);
		boolean isRecordCustomerPickupCall = LiteralValuesEnum.SHORTCC.name().equalsIgnoreCase(shortageSource);
		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("someInputXML picked from context:" + GeneralUtils.convertDocToString(someInputXML));
			}
			// read the prime line no as a reference
			String cancelReasonCode = "";
			String primeLineNo = orderLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
			// A changeRelease source gives a per-line reason: the ModificationReasonCode of the
			// release line with the same PrimeLineNo.
			if (isChangeReleaseCall) {
				// review the reason code from the change release input data passed
				cancelReasonCode = GeneralUtils.extractAttribute(someInputXML,
						"/OrderRelease/OrderLines/OrderLine[@PrimeLineNo='" + primeLineNo + "']/@ModificationReasonCode");
			} else if (isChangeShipmentCall) {
				// we have dual process type for change shipment based on the incoming input
				// process type
				if (LiteralValuesEnum.CUSTPICK.name().equalsIgnoreCase(GeneralUtils.extractAttribute(someInputXML, "/Shipment/@ExtnProcess"))) {
					// customer pickup related change shipment
					cancelReasonCode = GeneralUtils.extractAttribute(someInputXML, "/Shipment/ShipmentLines/ShipmentLine/@CancelReason");
				} else {
					// non customer pickup related change shipment
					cancelReasonCode = GeneralUtils.extractAttribute(someInputXML, "/Shipment/@CancelReason");
				}
			} else if (isRecordCustomerPickupCall) {
				// For the SHORTCC source, the reason is matched per line through the ShipmentLine
				// whose PrimeLineNo equals this order line's.
				cancelReasonCode = GeneralUtils.extractAttribute(someInputXML, "/Shipment/ShipmentLines/ShipmentLine[@PrimeLineNo='" + primeLineNo + "']/@ReasonCode");
			} else {
				// review from onCancel Event
				cancelReasonCode = GeneralUtils.extractAttribute(onCancelEvent, "/Order/OrderAudit/@ReasonCode");
			}
			// now value will default to the on cancel event for change order calls and
			// value from change release for change release events
			orderLine.setAttribute(AttributeNamesEnum.CancelReasonCode.name(), cancelReasonCode);
			// remove ship node, delivery method and line type from the published line
			orderLine.removeAttribute(AttributeNamesEnum.ShipNode.name());
			orderLine.removeAttribute(AttributeNamesEnum.DeliveryMethod.name());
			orderLine.removeAttribute(AttributeNamesEnum.LineType.name());
		}

		// remove the order audit from the published message
		GeneralUtils.removeMatchingLines(publishCancelMessage, "/Order/OrderAudit");

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging Cancel message :" + GeneralUtils.convertDocToString(publishCancelMessage));
		}
		return publishCancelMessage;
	}

	/**
	 * Validates the additional address of the input and, if it is valid, calls
	 * changeOrder with it; otherwise returns the invalid address fields.
	 * 
	 * @param env
	 * @param changeOrderInput
	 * @return
	 */
	@SDFComponent(flows = "BRB_ORDER_MANAGEMENT->UpdateAdditionalAddress")
	public Document updateAdditionalAddress(YFSEnvironment env, Document changeOrderInput) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("updateAdditionalAddress Input:" + GeneralUtils.convertDocToString(changeOrderInput));
		}

		// yfcIndoc wraps the incoming document, and its getDocument result is what changeOrder
		// receives below once the address has passed validation.
		YFCDocument yfcIndoc = YFCDocument.getDocumentFor(changeOrderInput);

		// Get OrderHeaderKey value from input doc
		String orderHeaderKey = GeneralUtils.extractAttribute(changeOrderInput, "/Order/@OrderHeaderKey");

		// Get OrderList to get original address..
		Document getOrderListOutput = this.getOrderListToCheckStatus(env, orderHeaderKey);
		// The order's SourcingClassification is the site passed to AddressValidationAPI, which
		// chooses the validation rules from it.
		String siteId = GeneralUtils.extractAttribute(getOrderListOutput, "/OrderList/Order/@SourcingClassification");
		// Address validation
		Element personInfoAddress = (Element) GeneralUtils.extractNode(changeOrderInput,
				"/Order/AdditionalAddresses/AdditionalAddress/PersonInfo");

		// Under XPath rules the comparison is true when any AdditionalAddress has the translated
		// ship-to type. The first PersonInfo selected above is the address that gets validated.
		boolean isShipToAddress = GeneralUtils
				.evaluateBoolean(changeOrderInput, "/Order/AdditionalAddresses/AdditionalAddress/@AddressType='" + AddressType.TRANSLATED_SHIP_TO + "'");

		// Choose which validation to be used..
		AddressValidationAPI addressValidationApi = new AddressValidationAPI(this.getProperties(), siteId);

		// A translated ship-to address is validated as SHIP_TO. Any other type, or none, is
		// validated as BILL_TO.
		AddressType addressType = isShipToAddress ? AddressType.SHIP_TO : AddressType.BILL_TO;

		// Validate address based on the site..
		List<String> invalidAddressFields = addressValidationApi.validateAddress(personInfoAddress, addressType);

		// The address counts as invalid when the list of failed fields is non-empty as judged by
		// isValidList, and as valid otherwise, including when the list is null.
		boolean invalidAddress = GeneralUtils.isValidList(invalidAddressFields);

		StringBuilder errorMessage = new StringBuilder();

		if (invalidAddress) {
			int numberOfInvalidFields = invalidAddressFields.size();

			// The failed fields are joined with a bare comma. For example, City and ZipCode give
			// "City,ZipCode". validateOrderAddresses joins with comma and space instead.
			for (int i = 0; i < numberOfInvalidFields; i++) {
				String addressField = invalidAddressFields.get(i);
				errorMessage.append(addressField);
				if (i < numberOfInvalidFields - 1) {
					errorMessage.append(",");
				}
			}
		}

		Document changeOrderOutputDoc = null;
		// The pass flag is the text form of !invalidAddress from getBooleanText. It is stamped on
		// the output in both branches.
		String isPassed = GeneralUtils.getBooleanText(!invalidAddress);

		if (invalidAddress) {
			// On failure changeOrder is not called. The caller gets a new Order document with
			// AddressChangePassed and ErrorMessage holding the failed fields.
			changeOrderOutputDoc = YFCDocument.createDocument("Order").getDocument();

			changeOrderOutputDoc.getDocumentElement().setAttribute("AddressChangePassed", isPassed);
			changeOrderOutputDoc.getDocumentElement().setAttribute("ErrorMessage", errorMessage.toString());
		} else {
			// ********************************************************************************
			// Get Original Address in order to fill the non supported address data
			// ********************************************************************************

			// Find original ship/bill to address of the order..
			Element originalAddress = null;
			// The original address is taken from the same side as the one being changed: ship-to
			// for a translated ship-to, bill-to otherwise.
			if (isShipToAddress) {
				originalAddress = (Element) GeneralUtils.extractNode(getOrderListOutput, "/OrderList/Order/PersonInfoShipTo");
			} else {
				originalAddress = (Element) GeneralUtils.extractNode(getOrderListOutput, "/OrderList/Order/PersonInfoBillTo");
			}

			// Copy all other address attributes from original address like phone no, email
			// address etc....
			this.copyOtherAttributesFromOriginalAddress(originalAddress, personInfoAddress);

			// *************************************************************************************
			// Call changeOrder API
			// *************************************************************************************
			changeOrderOutputDoc = this.invokeAPI(env, CallAPIEnum.changeOrder.name(), yfcIndoc.getDocument());

			changeOrderOutputDoc.getDocumentElement().setAttribute("AddressChangePassed", isPassed);
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("updateAdditionalAddress Output:" + GeneralUtils.convertDocToString(changeOrderOutputDoc));
		}

		return changeOrderOutputDoc;
	}

	@SDFComponent(flows = "BRB_ORDER_MANAGEMENT->ValidateOrderAddresses")
	public Document validateOrderAddresses(YFSEnvironment env, Document orderInput) {

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(String.format("validateOrderAddresses input: %s", GeneralUtils.convertDocToString(orderInput)));
		}

		// Get OrderHeaderKey value from input doc
		String orderHeaderKey = GeneralUtils.extractAttribute(orderInput, "/Order/@OrderHeaderKey");

		// Get OrderList to get original address..
		Document orderListResult = this.getOrderAddressesInfo(env, orderHeaderKey);

		// Retrieve the Order Element from the Order List..
		Element order = (Element) GeneralUtils.extractNode(orderListResult, "/OrderList/Order");

		// Get the sourcingClassification
		String sourcingClassification = order.getAttribute(AttributeNamesEnum.SourcingClassification.name());

		// Create an instance of AddressValidationAPI by order sourcingClassification
		AddressValidationAPI addressValidationApi = new AddressValidationAPI(this.getProperties(), sourcingClassification);

		// Validate order addresses
		OrderAddressesValidationResult validationResult = addressValidationApi.validateOrderAddresses(order);

		// Initialize the addressesValidationResult document
		Document addressesValidationResult = YFCDocument.getDocumentFor(ORDER_ADDRESSES_VALIDATION_RESULT_TEMPLATE).getDocument();

		// Retrieve the Order Element from the return Value
		Element addressesValidationResultElement = addressesValidationResult.getDocumentElement();

		// Only a failing address changes the template defaults. ShippingAddressValid becomes N and
		// the errors are listed.
		if (!validationResult.isShippingAddressValid()) {
			// Retrieve the shippingAddressErrors
			List<String> invalidShippingAddressFields = validationResult.getInvalidShippingAddressFields();
			// Set ShippingAddressValid and ShippingAddressErrors attributes..
			addressesValidationResultElement.setAttribute("ShippingAddressValid", "N");
			// Guava's Joiner joins with comma and space. For example, City and ZipCode give "City,
			// ZipCode".
			addressesValidationResultElement.setAttribute("ShippingAddressErrors", Joiner.on(", ").join(invalidShippingAddressFields));
		}

		if (!validationResult.isBillingAddressValid()) {
			// Retrieve the BillingAddressErrors
			List<String> invalidBillingAddressFields = validationResult.getInvalidBillingAddressFields();
			// Set BillingAddressValid and BillingAddressErrors attributes..
			addressesValidationResultElement.setAttribute("BillingAddressValid", "N");
			addressesValidationResultElement.setAttribute("BillingAddressErrors", Joiner.on(", ").join(invalidBillingAddressFields));
		}

		// ChinaFlag turns Y only when the validation API reports the order's site as the Chinese
		// website. Otherwise it keeps the template's N.
		if (addressValidationApi.isChineseWebsite()) {
			// Set ChinaFlag attribute..
			addressesValidationResultElement.setAttribute("ChinaFlag", "Y");
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(String.format("validateOrderAddresses output: %s", GeneralUtils.convertDocToString(addressesValidationResult)));
		}

		return addressesValidationResult;
	}

	/**
	 * setReqDeliveryDate
	 * 
	 * @param env
	 * @param orderHeadeKey
	 * @param reqDeliveryDate
	 * @return
	 */
	public Document setReqDeliveryDate(YFSEnvironment env, String orderHeadeKey, String reqDeliveryDate) {

		// Prepare change order input xml
		String changeShipmentInput = String.format(CHANGE_ORDER_REQ_DELIVERY_DATE_INPUT, orderHeadeKey, reqDeliveryDate);

		Document changeShipmentInputDoc = YFCDocument.getDocumentFor(changeShipmentInput).getDocument();

		return this.invokeAPI(env, CallAPIEnum.changeOrder.name(), changeShipmentInputDoc);
	}

	/**
	 * Builds the key-based query and asks for the address-focused template. There is no key check
	 * here, so a blank key reaches getOrderList as an empty OrderHeaderKey.
	 */
	private Document getOrderAddressesInfo(YFSEnvironment env, String orderHeaderKey) {
		String getOrderListInput = String.format(GET_ORDER_LIST_INPUT_TEMPLATE, orderHeaderKey);
		return this.invokeAPI(env, CallAPIEnum.getOrderList.name(), YFCDocument.getDocumentFor(getOrderListInput).getDocument(),
				GET_ORDER_LIST_OUTPUT_TEMPLATE_DOCUMENT);
	}

	/**
	 * Returns silently when either element is null, as happens when the order had no stored
	 * address of the matching type.
	 */
	private void copyOtherAttributesFromOriginalAddress(Element originalAddress, Element additionalAddress) {
		if (originalAddress == null || additionalAddress == null)
			return;

		// Copy all other attributes from original address..
		additionalAddress.setAttribute("AddressLine5", this.getTrimmedData(originalAddress, "AddressLine5"));
		additionalAddress.setAttribute("AddressLine6", this.getTrimmedData(originalAddress, "AddressLine6"));
		additionalAddress.setAttribute("Company", this.getTrimmedData(originalAddress, "Company"));
		additionalAddress.setAttribute("MobilePhone", this.getTrimmedData(originalAddress, "MobilePhone"));
		additionalAddress.setAttribute("DayPhone", this.getTrimmedData(originalAddress, "DayPhone"));
		additionalAddress.setAttribute("EMailID", this.getTrimmedData(originalAddress, "EMailID"));
		additionalAddress.setAttribute("JobTitle", this.getTrimmedData(originalAddress, "JobTitle"));
		additionalAddress.setAttribute("MiddleName", this.getTrimmedData(originalAddress, "MiddleName"));
		additionalAddress.setAttribute("Suffix", this.getTrimmedData(originalAddress, "Suffix"));
		additionalAddress.setAttribute("Title", this.getTrimmedData(originalAddress, "Title"));
	}

	/**
	 * Returns the attribute as read, with no trimming, when isValidString accepts it. It returns
	 * an empty string otherwise, so callers never receive null from it.
	 */
	private String getTrimmedData(Element address, String attribute) {
		String value = address.getAttribute(attribute);
		return GeneralUtils.isValidString(value) ? value : "";
	}

	public Document massageSourcingClassification(YFSEnvironment env, Document inDoc) {
		// A root named Order, in any case, is read from its own attributes. Any other root is read
		// through the /Promise paths, using OrganizationCode in place of EnterpriseCode.
		String rootTag = inDoc.getDocumentElement().getNodeName();
		String sourcingClassificationFromATG = null;
		String sourcingClassificationFromCommonCode = null;
		String organizationCode = null;
		CommonCodeAPIUtils commonCodeUtil = new CommonCodeAPIUtils();
		if (rootTag.equalsIgnoreCase("Order")) {
			sourcingClassificationFromATG = GeneralUtils.extractAttribute(inDoc, "/Order/@SourcingClassification");
			organizationCode = GeneralUtils.extractAttribute(inDoc, "/Order/@EnterpriseCode");
		} else {
			sourcingClassificationFromATG = GeneralUtils.extractAttribute(inDoc, "/Promise/@SourcingClassification");
			organizationCode = GeneralUtils.extractAttribute(inDoc, "/Promise/@OrganizationCode");
		}
		// The common-code lookup maps the organization and the incoming classification to the
		// value the order should carry.
		sourcingClassificationFromCommonCode = commonCodeUtil.getSourcingClassification(env, organizationCode, sourcingClassificationFromATG);
		// The root's SourcingClassification is overwritten only when the lookup returns a valid
		// string. Otherwise the document passes through unchanged and only a log line is written.
		if (GeneralUtils.isValidString(sourcingClassificationFromCommonCode)) {
			inDoc.getDocumentElement().setAttribute(AttributeNamesEnum.SourcingClassification.name(), sourcingClassificationFromCommonCode);
		} else {
			LOGGER.info("Sourcing Classification passed is for non-ATG calls !!!");
		}
		return inDoc;
	}

	/**
	 * Searches by OrderNo, document type and enterprise, and returns each line's chained-from
	 * header and line keys together with the order identity.
	 */
	public Document getTOOrderDetails(YFSEnvironment env, String orderNo, String documentType, String enterpriseCode) {
		LOGGER.beginTimer("getTOOrderDetails");
		if (!GeneralUtils.isValidString(orderNo)) {
			throw new YFSException(
					"Invalid/Empty OrderNo passed. Empty search could choke the system, please check the input.");
		}
		String getOrderListInputXML = String.format(GET_ORDER_LIST_BY_ORDER_NO_INPUT, orderNo, documentType,
				enterpriseCode);
		Document getOrderListInput = YFCDocument.getDocumentFor(getOrderListInputXML).getDocument();
		Document getOrderListOutput = invokeAPI(env, CallAPIEnum.getOrderList.name(), getOrderListInput,
				GET_CHAINED_ORDER_HEADER_KEY_OUTPUT_TEMPLATE);
		LOGGER.endTimer("getTOOrderDetails");
		return getOrderListOutput;
	}

	/**
	 * A local driver: it prints the current and adjusted dates, then runs massageSOCreateMessage
	 * on a document read from a file. The null environment works because that method never reads
	 * env.
	 */
	public static void main(String[] args) {

		System.out.println("Date:" + new Date());
		System.out.println("Adjusted Date:" + GeneralUtils.getAdjustedDate(new Date(), 4, 0, 0));
		File file = new File("C:\\Users\\devuser\\Documents\\sample\\Input\\CreateOrderOnSuccess.txt");
		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("content:" + GeneralUtils.convertDocToString(input));
		OrderDataAPIUtils api = new OrderDataAPIUtils();
		Document output = api.massageSOCreateMessage(null, input);
		System.out.println(GeneralUtils.convertDocToString(output));
	}

	private static void testOnCancelMassaging() {
		File file = new File("C:\\dev\\sample\\poc\\xmls\\cancel\\on_cancel_event.txt");
		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));
		OrderDataAPIUtils api = new OrderDataAPIUtils();
		Document output = api.massageCancelMessage(null, input);
		System.out.println("Output:" + GeneralUtils.convertDocToString(output));
		System.out.println("original message:" + GeneralUtils.convertDocToString(input));
	}

	private static void testUpdateAdditionalAddress() {
		File file = new File("C:\\dev\\sample\\poc\\call_centre\\updateAddressInput.txt");
		Document changeOrderInput = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("changeOrderInput:" + GeneralUtils.convertDocToString(changeOrderInput));
		OrderDataAPIUtils api = new OrderDataAPIUtils();
		Document output = api.updateAdditionalAddress(null, changeOrderInput);
		System.out.println("Output:" + GeneralUtils.convertDocToString(output));
	}

	private Document getOrderListToCheckStatus() {
		File file = new File("C:\\dev\\sample\\poc\\call_centre\\getOrderList.txt");
		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));
		return input;
	}

}
