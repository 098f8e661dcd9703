package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.OrderType;
import com.zenvenia.om.common.enums.SOShipmentStatusEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.zenvenia.om.common.enums.TOStatusEnum;
import com.zenvenia.om.condition.OMSStoreFulfilmentConditionImpl;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfc.util.YFCCommon;
import com.yantra.yfc.util.YFCDateUtils;
import com.yantra.yfc.util.YFCLocale;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Uses invokeAPI, invokeService and getProperty from AbstractCustomAPI and declares no instance
 * fields, so each call works only on its arguments, the environment and the static templates
 * below.
 */
public class ReceiptCustomAPI extends AbstractCustomAPI {

	// getReceiptList input - common for both RO and TO
	// receive order process.
	private static final String GET_RECEIPT_LIST_INPUT = ""
			+ "<Receipt DocumentType='%s' ReceivingNode='%s' >"
			+ "<ReceiptLines><ReceiptLine OrderNo='%s' /></ReceiptLines></Receipt>";

	// Output template for getReceiptList.
	private static final String GET_RECEIPT_LIST_OUTPUT_TEMPLATE_XML = ""
			+ "<ReceiptList>"
			+ "<Receipt OpenReceiptFlag='Y' ReceiptNo='' ReceivingNode='' Status=''>"
			+ "<Shipment ShipmentNo='' DocumentType='' EnterpriseCode='' SellerOrganizationCode='' ShipNode=''/>"
			+ "<ReceiptLines>"
			+ "<ReceiptLine OrderNo='' PrimeLineNo='' SubLineNo='' ReceivedQuantity='' DispositionCode='' ItemID='' Quantity='' InspectionComments='' />"
			+ "</ReceiptLines>" + "</Receipt>" + "</ReceiptList>";

	/**
	 * Parsed once when the class loads; the same Document is passed as the output template to
	 * every getReceiptList call. The fields it asks for, namely ReceiptNo, ShipmentNo,
	 * PrimeLineNo, Quantity, DispositionCode and InspectionComments, are exactly what
	 * getOrderInfoForReceive, receiveTOItems and verifyAndCloseReceipt read back from the result,
	 * so removing any of them changes those methods.
	 */
	private static final Document GET_RECEIPT_LIST_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_RECEIPT_LIST_OUTPUT_TEMPLATE_XML)
			.getDocument();

	// findReceipt input for RO receive order process.
	private static final String FIND_RECEIPTS_RO_INPUT = ""
			+ "<Receipt DocumentType='%s' ReceivingNode='%s' TransactionId='RECEIVE_RECEIPT.0003'>"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' />"
			+ "</Receipt>";

	// startReceipt input for RO receive order process.
	private static final String START_RECEIPT_RO_INPUT = "<Receipt DocumentType='%s' ReceivingNode='%s'>"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' /></Receipt>";

	// receiveOrder input for RO receive order process.
	private static final String RECEIVE_ORDER_RO_INPUT = "<Receipt DocumentType='%s' ReceivingNode='%s' ReceiptNo='%s' >"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' />"
			+ "<ReceiptLines></ReceiptLines></Receipt>";

	// getLinesToReceive input for RO receive order process.
	private static final String GET_LINES_TO_RECEIVE_RO_INPUT = "<GetLinesToReceive DocumentType='%s' ReceivingNode='%s'>"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' />"
			+ "</GetLinesToReceive>";
	// findReceipt input for TO receive order process.
	private static final String FIND_RECEIPTS_INPUT = "<Receipt DocumentType='%s' ReceivingNode='%s' TransactionId='RECEIVE_RECEIPT.0006'>"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' ShipmentNo='%s' />"
			+ "</Receipt>";

	// startReceipt input for TO receive order process.
	private static final String START_RECEIPT_INPUT = "<Receipt DocumentType='%s' ReceivingNode='%s'>"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' ShipmentNo='%s' /></Receipt>";

	// receiveOrder input for TO receive order process.
	private static final String RECEIVE_ORDER_INPUT = "<Receipt DocumentType='%s' ReceivingNode='%s' ReceiptNo='%s' >"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' ShipmentNo='%s' />"
			+ "<ReceiptLines></ReceiptLines></Receipt>";

	// getLinesToReceive input for TO receive order process.
	private static final String GET_LINES_TO_RECEIVE_INPUT = "<GetLinesToReceive DocumentType='%s' ReceivingNode='%s'>"
			+ "<Shipment DocumentType='%s' EnterpriseCode='%s' ShipmentNo='%s' />"
			+ "</GetLinesToReceive>";

	// closeReceipt input.
	private static final String CLOSE_RECEIPT_INPUT = "<Receipt DocumentType='%s' ReceivingNode='%s' ReceiptNo='%s' />";

	// getReturnDispositionList input for resolving the product class of a disposition code.
	private static final String GET_DISPOSITION_LIST_INPUT = "<ReturnDisposition DocumentType='0006' OrganizationCode='%s' />";

	// getOrderLineList input.
	private static final String GET_ORDERLINE_LIST_INPUT = "<OrderLine OrderLineKey='%s' />";

	// getOrderLineList output template.
	private static final String GET_ORDERLINE_LIST_OUTPUT_TEMPLATE_XML = "<OrderLineList><OrderLine ChainedFromOrderHeaderKey='' ChainedFromOrderLineKey='' /></OrderLineList>";

	/**
	 * Output template used only by releaseSalesOrder, which needs nothing from the transfer order
	 * line except the header key of the sales order it is chained from.
	 */
	private static final Document GET_ORDERLINE_LIST_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDERLINE_LIST_OUTPUT_TEMPLATE_XML)
			.getDocument();

	// releaseOrder input template for sales order
	private static final String RELEASE_ORDER_INPUT = "<ReleaseOrder OrderHeaderKey='%s' IgnoreReleaseDate='Y' />";

	// Order output template for getOrderDetailsForReceive
	private static final String GET_ORDER_DETAILS_FOR_RECEIVE_OUTPUT_TEMPLATE_XML = ""
			+ "<Order OrderHeaderKey='' DocumentType='' EnterpriseCode='' OrderNo='' MinOrderStatus='' MaxOrderStatus='' Status=''>"
			+ "<OrderLines TotalNumberOfRecords=''>" + "<OrderLine"
			+ " OrderLineKey=''"
			+ " ItemID=''"
			+ " UnitOfMeasure=''"
			+ " PrimeLineNo=''"
			+ " SubLineNo=''"
			+ " MinLineStatus=''"
			+ " MaxLineStatus=''"
			+ " TotalQuantity=''"
			+ " ReceivedQuantity=''"
			+ " ReceivingNode=''"
			+ " ShipNode=''"
			+ " OrderedQty=''"
			+ " ChainedFromOrderHeaderKey=''"
			+ " ChainedFromOrderLineKey=''"
			+ " ShippedQuantity=''"
			+ "><Item ItemID='' ProductClass='' UnitOfMeasure=''/>"
			+ "<ItemDetails ItemID=''>"
			+ "<PrimaryInformation ExtendedDisplayDescription='' ImageID='' ImageLocation='' />"
			+ "<ItemLocaleList TotalNumberOfRecords=''>"
			+ "<ItemLocale Country='' Language='' Variant=''>"
			+ "<Extn Size=''/>"
			+ "<PrimaryInformation Description='' ShortDescription='' SizeCode=''/>"
			+ "</ItemLocale></ItemLocaleList>"
			+ "</ItemDetails>"
			+ "<OrderStatuses><OrderStatus ReceivingNode='' ShipNode='' Status='' StatusDescription='' StatusQty='' TotalQuantity=''/></OrderStatuses>"
			+ "<ChainedFromOrderLine ChainedFromOrderHeaderKey='' Status='' StatusQuantity='' OrderLineKey='' OrderedQty='' OrigOrderLineKey='' MaxLineStatus='' MaxLineStatusDesc='' MinLineStatus='' MinLineStatusDesc=''/>"
			+ "</OrderLine>" + "</OrderLines>" + "</Order>";

	/**
	 * Output template for the getOrderDetails call in getOrderInfoForReceive. OrderStatuses feeds
	 * the received-quantity sum, ChainedFromOrderLine feeds the cancellation flags, Item feeds the
	 * unit of measure formatting, and ShippedQuantity and OrderedQty are rewritten as whole
	 * numbers, so each of those parts must stay in the template.
	 */
	private static final Document GET_ORDER_DETAILS_FOR_RECEIVE_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_DETAILS_FOR_RECEIVE_OUTPUT_TEMPLATE_XML)
			.getDocument();

	// Get shipment list for getting hold locations for non gift card lines.
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_FOR_HOLDLOCATION_INPUT = "<Order OrderHeaderKey='%s' />";

	/**
	 * Only ShipNode and HoldLocation of each shipment are read back; getOrderInfoForReceive picks
	 * the shipment whose ShipNode equals the receiving node.
	 */
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_FOR_HOLDLOCATION_OUTPUT_TEMPLATE_XML = ""
			+ "<ShipmentList TotalNumberOfRecords=''>"
			+ "<Shipment DeliveryMethod='' EnterpriseCode='' SellerOrganizationCode='' ShipNode='' ShipmentNo='' HoldLocation='' Status='' />"
			+ "</ShipmentList>";

	/**
	 * Parsed once at class load and shared by every fallback hold-location lookup.
	 */
	private static final Document GET_SHIPMENT_LIST_FOR_ORDER_FOR_HOLDLOCATION_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(
					GET_SHIPMENT_LIST_FOR_ORDER_FOR_HOLDLOCATION_OUTPUT_TEMPLATE_XML)
			.getDocument();

	// getShipmentListForOrder input by order number.
	private static final String GET_SHIPMENT_LIST_FOR_ORDER_INPUT = "<Order DocumentType='%s' EnterpriseCode='%s' OrderNo='%s' />";

	/**
	 * A property key rather than a service name: receiveMultipleTOItems passes it to getProperty
	 * and invokes whatever service name the configuration returns.
	 */
	private static final String RECEIVE_INDIVIDUAL_TO_SERVICE_NAME = "RECEIVE_INDIVIDUAL_TO_SERVICE_NAME";

	/**
	 * Relative path, so it is evaluated against an OrderLine element and reads the UnitOfMeasure
	 * of that line's Item child.
	 */
	private static final String UNIT_OF_MEASURE_XPATH = "./Item/@UnitOfMeasure";

	// OrderHoldType input
	private static final String GET_UNRESOLVED_ORDER_HOLD_TYPES_INPUT = "<OrderHoldType OrderHeaderKey='%s' Status='1300' StatusQryType='NE'/>";

	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(ReceiptCustomAPI.class);

	/**
	 * Prints the current date in the en_GB locale with the time part included, by way of
	 * getCurrentDate.
	 */
	public static void main(String[] args) {
		String date = ReceiptCustomAPI.getCurrentDate("en_GB", "true");
		System.out.println("getCurrentDate China zh_CN  = " + date);
	}

	/**
	 * Returns the current date as text, formatted for the given locale when one is given and in
	 * the default format otherwise; timeRequired decides whether the time of day is included.
	 */
	public static String getCurrentDate(String locale, String timeRequired) {
		// Writes the resolved locale to standard output on every call, not to the class logger.
		System.out.println("Local " + YFCLocale.getYFCLocale(locale));

		// Only the exact text "true" after trimming turns the time on: " true " gives true, while
		// "TRUE", "yes" and null all give false.
		boolean time = (timeRequired != null && "true".equals(timeRequired
				.trim()));
		// A blank or null locale skips the locale lookup and falls to the plain getString of the
		// current date.
		if (!YFCCommon.isVoid(locale))
			return YFCDateUtils.getCurrentDate(time).getString(
					YFCLocale.getYFCLocale(locale), time);
		else {
			return YFCDateUtils.getCurrentDate(time).getString();
		}
	}

	/**
	 * Builds a Receive message with two lines of the same order and runs receiveMultipleTOItems on
	 * it with a null environment, printing the input and the returned document.
	 */
	private static void testSplitReceive() {
		Document input = YFCDocument
				.getDocumentFor(
						"<Receive ReceivingNode='GB20'>"
								+ "<ReceiveLines>"
								+ "<ReceiveLine "
								+ "OrderNo='Y100000327' "
								+ "PrimeLineNo='1' "
								+ "SubLineNo='1'  "
								+ "ItemID='16485093241XX' "
								+ "UnitOfMeasure='EACH' "
								+ "TotalQuantity='2' "
								+ "ReceivedQuantity='2' "
								+ "/>"
								+ "<ReceiveLine "
								+ "OrderNo='Y100000327' "
								+ "PrimeLineNo='2' "
								+ "SubLineNo='1'  "
								+ "ItemID='27446368224XX' "
								+ "UnitOfMeasure='EACH' "
								+ "TotalQuantity='3' "
								+ "ReceivedQuantity='3' "
								+ "/>"
								+ "</ReceiveLines>"
								+ "</Receive>")
				.getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));
		ReceiptCustomAPI receiptCustomAPI = new ReceiptCustomAPI();
		// The split method returns its input unchanged, so the printed output is the same Document
		// that was built above.
		Document output = receiptCustomAPI.receiveMultipleTOItems(null, input);
		System.out.println("output:" + output);
	}

	/**
	 * Loads a saved getLinesToReceive response and evaluates the same pending-receive expression
	 * that receiveTransferredItems and receiveReturnedItems use.
	 */
	private static void testQuantityToReceive() {
		File file = new File(
				"C:\\example\\client\\implementation\\xmls\\getLinesToReceive.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		// Under XPath node-set comparison this is true as soon as any one ReceivableLine has
		// AvailableToReceiveQuantity above zero, not only when all of them do.
		String xPath = "/GetLinesToReceive/ReceivableLineList/ReceivableLine/@AvailableToReceiveQuantity > 0";
		boolean test = GeneralUtils.evaluateBoolean(input, xPath);
		System.out.println("result:" + test);

	}

	/**
	 * Loads a saved receiveOrder response, checks whether any receipt line carries a disposition
	 * code, and detaches each such line from its parent, printing it.
	 */
	private static void testReceiveOrderExtraction() {
		File file = new File(
				"C:\\example\\client\\implementation\\xmls\\receiveOrderResponse.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		// normalize-space makes a disposition code made only of spaces count as empty, so such
		// lines are treated as good stock.
		String dispositionCodeXpath = "/Receipt/ReceiptLines/ReceiptLine[normalize-space(@DispositionCode) != '']";
		boolean hasQCFailedItems = GeneralUtils.evaluateBoolean(input,
				dispositionCodeXpath);
		System.out.println("dispositionCodeXpath:" + dispositionCodeXpath
				+ "hasQCFailedItems:" + hasQCFailedItems);

		NodeList linesToRemove = GeneralUtils.extractNodes(input,
				"/Receipt/ReceiptLines/ReceiptLine[normalize-space(@DispositionCode) != '']");

		for (int i = 0; i < linesToRemove.getLength(); i++) {
			Element lineToRemove = (Element) linesToRemove.item(i);
			Node parentNode = lineToRemove.getParentNode();
			parentNode.removeChild(lineToRemove);
			System.out.println("node:" + YFCDocument.getNodeFor(lineToRemove));
		}

	}

	/**
	 * Loads a saved receipt list and tries the number and sum expressions that
	 * getOrderInfoForReceive uses for received and damaged quantities.
	 */
	private static void testDamagedQuantitySum() {
		File file = new File(
				"C:\\example\\client\\implementation\\xmls\\getReceiptListForReceive.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		String receivedQtyTest = "number(/ReceiptList/Receipt/ReceiptLines/ReceiptLine/@ExtnReceivedQuantity)";
		receivedQtyTest = GeneralUtils.extractAttribute(input, receivedQtyTest);
		System.out.println("receivedQtyTest :"
				+ GeneralUtils.convertToInt(receivedQtyTest, 0));

		String damagedQuantity = "sum(/ReceiptList/Receipt/ReceiptLines/ReceiptLine[@PrimeLineNo='1' and normalize-space(@DispositionCode) != '']/@Quantity)";
		damagedQuantity = GeneralUtils.extractAttribute(input,
				damagedQuantity);
		System.out.println("damaged line 1 :" + damagedQuantity);

		damagedQuantity = "sum(/ReceiptList/Receipt/ReceiptLines/ReceiptLine[@PrimeLineNo='2' and normalize-space(@DispositionCode) != '']/@Quantity)";
		damagedQuantity = GeneralUtils.extractAttribute(input,
				damagedQuantity);
		System.out.println("damaged line 2:" + damagedQuantity);

		NodeList items = GeneralUtils.extractNodes(input,
				"/ReceiptList/Receipt/ReceiptLines/ReceiptLine/@ItemID");
		for (int i = 0; i < items.getLength(); i++) {
			System.out.println(items.item(i).getNodeValue());
		}

		// True only when the summed TempQty of all receipt lines is above zero.
		String testTotalQtyCondition = "sum(/ReceiptList/Receipt/ReceiptLines/ReceiptLine/@TempQty) > 0";
		boolean testTotalQuantityCondition = GeneralUtils.evaluateBoolean(
				input, testTotalQtyCondition);
		System.out
				.println("test sum of total quantity with condition:" + testTotalQuantityCondition);
	}

	/**
	 * Loads saved order details and sums OrderedQty over all lines, then per line sums StatusQty
	 * over the received and receipt-closed statuses, as getOrderInfoForReceive does.
	 */
	private static void testReceivedQuantitySum() {
		File file = new File(
				"C:\\example\\client\\implementation\\xmls\\getOrderDetailsForReceive.txt");

		Document input = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		String test = "sum(/Order/OrderLines/OrderLine/@OrderedQty)";
		test = GeneralUtils.extractAttribute(input, test);
		System.out.println("result:" + test);

		NodeList orderLines = GeneralUtils.extractNodes(input,
				"/Order/OrderLines/OrderLine");

		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			String receivedQuanity = GeneralUtils.extractAttribute(orderLine,
					"sum(./OrderStatuses/OrderStatus[@Status='"
							+ TOStatusEnum.RECEIVED.getStatusCode()
							+ "' or @Status='"
							+ TOStatusEnum.RECEIPT_CLOSED.getStatusCode()
							+ "']/@StatusQty)");
			System.out.println("Receibed quanity:" + receivedQuanity);

			orderLine.setAttribute("ExtnReceivedQuantity", "");
		}

	}

	/**
	 * Runs the disposition-code to product-class lookup of handleStockAdjustmentForBadInventory
	 * against an inline list; with this sample, DIRTY resolves to DAMAGED.
	 */
	private static void testProductClassExtraction() {
		Document input = YFCDocument
				.getDocumentFor(
						"<ReturnDispositionList>"
								+ "<ReturnDisposition Description='Looks Dirty' DispositionCode='DIRTY' DispositionKey='20161021123902113517' ProductClass='DAMAGED'/>"
								+ "<ReturnDisposition Description='Minor Torn seen' DispositionCode='TORN' DispositionKey='20161021123927113520' ProductClass='DAMAGED'/>"
								+ "<ReturnDisposition Description='Damaged Goods' DispositionCode='DAMAGED' DispositionKey='20161019154634106236' ProductClass=''/>"
								+ "</ReturnDispositionList>")
				.getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(input));

		String test = GeneralUtils
				.extractAttribute(input,
						"/ReturnDispositionList/ReturnDisposition[@DispositionCode = 'DIRTY']/@ProductClass");
		System.out.println("result:" + test);
	}

	/**
	 * Returns the transfer order details for the receive screen, with each line marked for
	 * cancellation of its sales line, given its already received and damaged quantities, a
	 * formatted unit of measure and whole-number quantities, and the order marked with a hold
	 * location for other items when one can be found.
	 */
	@SDFComponent(flows = "BRB_STORE_RECEIVE->FetchOrderDetailsForReceive")
	public Document getOrderInfoForReceive(YFSEnvironment env,
			Document orderIdentifierInput) {

		LOGGER.beginTimer("getOrderInfoForReceive");

		Element orderInput = orderIdentifierInput.getDocumentElement();
		String orderNo = orderInput
				.getAttribute(AttributeNamesEnum.OrderNo.name());

		// OrderNo is required up front because the receipt lookup further down is keyed by it; a
		// blank value fails the whole call with the input in the message.
		if (!GeneralUtils.isValidString(orderNo)) {
			throw new YFSException("OrderNo missing in input received for getOrderInfoForReceive:"
					+ GeneralUtils.convertDocToString(orderIdentifierInput));
		}

		// The caller's document goes straight in as the getOrderDetails input, so whatever
		// identifies the order there also identifies it for the API.
		Document orderInfoForReceive = invokeAPI(env,
				CallAPIEnum.getOrderDetails.name(), orderIdentifierInput,
				GET_ORDER_DETAILS_FOR_RECEIVE_OUTPUT_TEMPLATE);

		NodeList orderLines = GeneralUtils.extractNodes(orderInfoForReceive,
				"/Order/OrderLines/OrderLine");

		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);

			// Both statuses come from the chained sales order line; they are blank for a line with
			// no ChainedFromOrderLine, which leaves both flags false.
			String maxLineStatus = GeneralUtils.extractAttribute(orderLine,
					"./ChainedFromOrderLine/@MaxLineStatus");
			String minLineStatus = GeneralUtils.extractAttribute(orderLine,
					"./ChainedFromOrderLine/@MinLineStatus");

			// Fully cancelled when even the lowest status of the sales line is the cancelled code;
			// partially cancelled when only the highest status is. For example min cancelled gives
			// FullyCancelled Y, while a lower min with max cancelled gives PartiallyCancelled Y.
			boolean fullyCancelled = SOStatusEnum.CANCELLED.getStatusCode()
					.equals(minLineStatus);
			boolean partiallyCancelled = !fullyCancelled
					&& SOStatusEnum.CANCELLED.getStatusCode().equals(
							maxLineStatus);

			orderLine.setAttribute("FullyCancelled",
					GeneralUtils.getBooleanText(fullyCancelled));
			orderLine.setAttribute("PartiallyCancelled",
					GeneralUtils.getBooleanText(partiallyCancelled));
		}

		// With no lines the caller gets a bare Order element and none of the order header data.
		if (orderLines == null || orderLines.getLength() == 0) {
			Document emptyDoc = YFCDocument.createDocument("Order")
					.getDocument();
			return emptyDoc;
		}

		String documentType = orderInput
				.getAttribute(AttributeNamesEnum.DocumentType.name());
		String receivingNode = orderInput
				.getAttribute(AttributeNamesEnum.ReceivingNode.name());
		// Fetched lazily below, at most once per call, and only when some line already has a
		// processed quantity, so orders with nothing received yet cost no getReceiptList call.
		Document receipts = null;
		String otherItemsHoldLocation = null;

		// Sums StatusQty over the line's status records in either the received or the
		// receipt-closed status; a line with 2 received and 1 receipt-closed gives 3.
		String findProcessedQtyXPath = "sum(./OrderStatuses/OrderStatus[@Status='%s' or @Status='%s']/@StatusQty)";
		String findProcessedQtyXPathFormatted = "";
		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			findProcessedQtyXPathFormatted = String.format(
					findProcessedQtyXPath,
					TOStatusEnum.RECEIVED.getStatusCode(),
					TOStatusEnum.RECEIPT_CLOSED.getStatusCode());

			String processedQty = GeneralUtils.extractAttribute(orderLine,
					findProcessedQtyXPathFormatted);

			orderLine.setAttribute("ExtnReceivedQuantity", processedQty);

			// Integer.parseInt needs whole-number text here, so the summed status quantities are
			// expected to be integers.
			if (Integer.parseInt(processedQty) > 0) {
				if (receipts == null) {
					receipts = getExistingReceipts(env, orderNo, documentType,
							receivingNode);
				}

				String primeLineNo = orderLine
						.getAttribute(AttributeNamesEnum.PrimeLineNo.name());
				// Damaged quantity is the sum of Quantity over receipt lines of the same
				// PrimeLineNo that carry a non-blank disposition code, across every receipt
				// returned for the order at this node.
				String damagedQuantity = GeneralUtils
						.extractAttribute(
								receipts,
								"sum(/ReceiptList/Receipt/ReceiptLines/ReceiptLine[@PrimeLineNo='"
										+ primeLineNo
										+ "' and normalize-space(@DispositionCode) != '']/@Quantity)");

				orderLine.setAttribute("ExtnReceivedAsDamaged", damagedQuantity);

				// The hold location is the InspectionComments of a receipt line that has one,
				// because receiveTOItems writes the hold location into InspectionComments; once
				// found it is kept for the rest of the loop.
				if (!GeneralUtils.isValidString(otherItemsHoldLocation)) {
					otherItemsHoldLocation = GeneralUtils
							.extractAttribute(
									receipts,
									"/ReceiptList/Receipt/ReceiptLines/ReceiptLine[normalize-space(@InspectionComments) != '']/@InspectionComments");
				}
			} else {
				orderLine.setAttribute("ExtnReceivedQuantity", processedQty);
			}

			// Adds ExtnUnitOfMeasureFormatted from the Item child's unit of measure.
			String unitOfMeasure = GeneralUtils.extractAttribute(orderLine,
					UNIT_OF_MEASURE_XPATH);
			formatUnitOfMeasure(orderLine, unitOfMeasure);

			String shippedQuantity = orderLine
					.getAttribute(AttributeNamesEnum.ShippedQuantity.name());
			int shippedQuantityInt = (int) NumberUtils
					.toDouble(shippedQuantity);
			orderLine.setAttribute("ShippedQuantity",
					Integer.toString(shippedQuantityInt));

			String orderedQty = orderLine
					.getAttribute(AttributeNamesEnum.OrderedQty.name());
			int orderedQtyInt = (int) NumberUtils.toDouble(orderedQty);
			orderLine.setAttribute("OrderedQty",
					Integer.toString(orderedQtyInt));

		}

		if (!GeneralUtils.isValidString(otherItemsHoldLocation)) {
			// No hold location on the receipts yet: fall back to the hold
			// location of the sales order shipment at the receiving node.
			String salesOrderHeaderKey = GeneralUtils
					.extractAttribute(
							orderInfoForReceive,
							"/Order/OrderLines/OrderLine/@ChainedFromOrderHeaderKey");

			// The fallback needs a chained sales order; for lines without one the hold location
			// stays unset.
			if (GeneralUtils.isValidString(salesOrderHeaderKey)) {
				String getShipmentListForOrderInputXML = String
						.format(GET_SHIPMENT_LIST_FOR_ORDER_FOR_HOLDLOCATION_INPUT,
								salesOrderHeaderKey);
				Document getShipmentListForOrderInput = YFCDocument
						.getDocumentFor(getShipmentListForOrderInputXML)
						.getDocument();
				Document shipmentListForOrder = invokeAPI(env,
						CallAPIEnum.getShipmentListForOrder.name(),
						getShipmentListForOrderInput,
						GET_SHIPMENT_LIST_FOR_ORDER_FOR_HOLDLOCATION_OUTPUT_TEMPLATE);
				// Takes the HoldLocation of the sales order shipment whose ShipNode equals the
				// receiving node of this receive; if none matches the value stays blank.
				otherItemsHoldLocation = GeneralUtils
						.extractAttribute(
								shipmentListForOrder,
								"/ShipmentList/Shipment[@ShipNode='"
										+ receivingNode
										+ "']/@HoldLocation");
			}
		}

		// The attribute is only written when a hold location was found, so its absence means none
		// was available from either source.
		if (GeneralUtils.isValidString(otherItemsHoldLocation)) {
			orderInfoForReceive
					.getDocumentElement()
					.setAttribute("ExtnOtherItemsHoldLocation", otherItemsHoldLocation);
		}

		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("Order Details for receive: " + GeneralUtils.convertDocToString(orderInfoForReceive));
		}
		LOGGER.endTimer("getOrderInfoForReceive");
		return orderInfoForReceive;
	}

	/**
	 * Lists the receipts at the receiving node that have lines for the given order number; the
	 * format slots take document type, node and order number in that order.
	 */
	private Document getExistingReceipts(YFSEnvironment env, String orderNo,
			String documentType, String receivingNode) {
		Document receipts;
		String getReceiptListInputXML = String.format(
				GET_RECEIPT_LIST_INPUT, documentType,
				receivingNode, orderNo);
		Document getReceiptListInput = YFCDocument.getDocumentFor(
				getReceiptListInputXML).getDocument();
		receipts = invokeAPI(env, CallAPIEnum.getReceiptList.name(),
				getReceiptListInput, GET_RECEIPT_LIST_OUTPUT_TEMPLATE);
		return receipts;
	}

	/**
	 * The template comes from SOShipmentCustomAPI. enrichReceiveTOInput reads Status, ShipmentNo,
	 * the ShipmentLine OrderNo, PrimeLineNo, Quantity, ReceivedQuantity and ShipmentLineNo, and
	 * container serial numbers. The template must return all of these.
	 */
	private Document getExistingShipments(YFSEnvironment env, String orderNo,
			String documentType, String enterpriseCode) {
		// The document type and enterprise code must match the order for getShipmentListForOrder
		// to find it by OrderNo.
		Document shipments;
		String getShipmentListForOrderInputXML = String.format(
				GET_SHIPMENT_LIST_FOR_ORDER_INPUT, documentType,
				enterpriseCode, orderNo);

		Document getShipmentListForOrderInput = YFCDocument.getDocumentFor(
				getShipmentListForOrderInputXML).getDocument();

		shipments = invokeAPI(env, CallAPIEnum.getShipmentListForOrder.name(),
				getShipmentListForOrderInput,
				SOShipmentCustomAPI.GET_SHIPMENT_LIST_FOR_ORDER_OUTPUT_TEMPLATE);
		return shipments;
	}

	/**
	 * Only the exact value "EACH" is recased, to "Each"; any other value, including "each", is
	 * copied unchanged into ExtnUnitOfMeasureFormatted.
	 */
	private void formatUnitOfMeasure(Element orderLine, String unitOfMeasure) {
		if (unitOfMeasure.equals("EACH")) {
			String unitOfMeasureFormatted = unitOfMeasure.substring(0, 1).toUpperCase() + unitOfMeasure.substring(1).toLowerCase();
			orderLine.setAttribute("ExtnUnitOfMeasureFormatted", unitOfMeasureFormatted);
		} else {
			orderLine.setAttribute("ExtnUnitOfMeasureFormatted", unitOfMeasure);
		}
	}

	/**
	 * Maps the received quantity of each order line to the shipments it was
	 * shipped on, splitting a line into one line per shipment when needed.
	 *
	 * @param shipmentNosAssociatedToReceive
	 *            - output: shipment numbers the received lines were mapped to
	 */
	private void enrichReceiveTOInput(YFSEnvironment env,
			Document receiveTransferItemsInput, String documentType,
			String enterpriseCode, String orderNo,
			List<String> shipmentNosAssociatedToReceive) {
		LOGGER.beginTimer("enrichReceiveTOInput");
		NodeList orderLines = GeneralUtils.extractNodes(
				receiveTransferItemsInput, "/Order/OrderLines/OrderLine");

		// The shipment list is fetched once for the whole order and searched per line below.
		Document shipments = getExistingShipments(env, orderNo, documentType,
				enterpriseCode);

		List<Node> linesToAdd = new ArrayList<Node>();
		
		// Any non-empty tag serial number on any container of any shipment counts; the shipments
		// are then kept in the context for later steps of the transfer.
		boolean hasGiftCardSerialNo = GeneralUtils.evaluateBoolean(shipments,
				"/ShipmentList/Shipment/Containers/Container/ContainerDetails/ContainerDetail/ShipmentTagSerials/ShipmentTagSerial/@SerialNo != ''");
		// Mark the transfer as carrying gift cards and keep its shipments in
		// the environment context.
		if (hasGiftCardSerialNo) {
			DataTransferUtils.markGiftCardPresenceInTransfer(env);
			DataTransferUtils.saveTransferShipmentDataInContext(env, shipments);
		}

		// Picks the shipments in the status range from shipped to included-in-receipt that have a
		// line for this order and prime line; the trailing /../.. climbs from ShipmentLine through
		// ShipmentLines to its Shipment.
		String findRelatedShipmentsXPath = "/ShipmentList/Shipment[@Status >= '%s' and @Status <= '%s' ]/ShipmentLines/ShipmentLine[@OrderNo='%s' and @PrimeLineNo='%s']/../..";
		String findRelatedShipmentsXPathFormatted = "";
		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			String primeLineNo = orderLine
					.getAttribute(AttributeNamesEnum.PrimeLineNo.name());

			findRelatedShipmentsXPathFormatted = String.format(
					findRelatedShipmentsXPath,
					SOShipmentStatusEnum.SHIPPED.getStatusCode(),
					SOShipmentStatusEnum.INCLUDED_IN_RECEIPT.getStatusCode(),
					orderNo, primeLineNo);

			NodeList relatedShipments = GeneralUtils.extractNodes(shipments,
					findRelatedShipmentsXPathFormatted);

			// The quantity the user is receiving on this line; blank or non-numeric text becomes
			// 0, so such a line maps nothing and keeps no shipment number.
			int currentReceivingQuantity = GeneralUtils.convertToInt(
					GeneralUtils.extractAttribute(orderLine,
							"number(./@ReceivedQuantity)"), 0);
			int remaningQtyToBeMappedToShipment = currentReceivingQuantity;

			boolean oneShipmentAlreadyMapped = false;

			if (relatedShipments != null) {
				int noOfShipments = relatedShipments.getLength();
				// Flags lines whose quantity may be spread across more than one shipment.
				if (noOfShipments > 1) {
					orderLine.setAttribute("ExtnMultipleShipments", "Y");
				}

				String findShipmentLineXPath = "./ShipmentLines/ShipmentLine[@OrderNo='%s' and @PrimeLineNo='%s']";
				for (int j = 0; j < noOfShipments; j++) {
					Element shipment = (Element) relatedShipments.item(j);

					String shipmentNo = shipment
							.getAttribute(AttributeNamesEnum.ShipmentNo.name());

					String findShipmentLineXPathFormatted = String.format(
							findShipmentLineXPath, orderNo, primeLineNo);

					Element shipmentLine = (Element) GeneralUtils
							.extractNode(shipment,
									findShipmentLineXPathFormatted);

					int shipmentQuantity = GeneralUtils.convertToInt(
							GeneralUtils.extractAttribute(shipmentLine,
									"number(./@Quantity)"), 0);
					int alreadyReceivedQuantity = GeneralUtils.convertToInt(
							GeneralUtils.extractAttribute(shipmentLine,
									"number(./@ReceivedQuantity)"), 0);

					// What the shipment line can still take: for Quantity 4 and ReceivedQuantity 1
					// that is 3.
					int qtyAvailableInShipmentToReceive = shipmentQuantity
							- alreadyReceivedQuantity;
					int quantityPossibleToMapInCurrentShipment = 0;

					// Each shipment takes as much of the remaining quantity as it has room for.
					// For 5 received against shipment A with room 3 and shipment B with room 3, A
					// takes 3 and B takes the remaining 2.
					if (qtyAvailableInShipmentToReceive >= remaningQtyToBeMappedToShipment) {
						quantityPossibleToMapInCurrentShipment = remaningQtyToBeMappedToShipment;
					} else {
						quantityPossibleToMapInCurrentShipment = qtyAvailableInShipmentToReceive;

						// The last shipment takes whatever is still left even if it exceeds its
						// room: with rooms 1 and 1 and 3 received, the second shipment is given 2.
						boolean isLastShipment = (j == noOfShipments - 1);

						// The last shipment takes whatever quantity is left.
						if (isLastShipment) {
							quantityPossibleToMapInCurrentShipment = remaningQtyToBeMappedToShipment;
						}
					}

					// The first shipment is written onto the original order line; every later
					// shipment gets a deep copy of it with its own shipment number, shipment line
					// number and quantity, so one input line can become several.
					if (oneShipmentAlreadyMapped) {
						Element newLineToAdd = (Element) orderLine.cloneNode(true); 
						newLineToAdd.setAttribute("ExtnShipmentNo", shipmentNo);
						newLineToAdd.setAttribute(
								"ExtnShipmentLineNo",
								shipmentLine
										.getAttribute(AttributeNamesEnum.ShipmentLineNo
												.name()));
						newLineToAdd
								.setAttribute(
										AttributeNamesEnum.ReceivedQuantity
												.name(),
										String.valueOf(quantityPossibleToMapInCurrentShipment));
						
						linesToAdd.add(newLineToAdd);
					} else {
						oneShipmentAlreadyMapped = true;
						orderLine.setAttribute("ExtnShipmentNo", shipmentNo);
						orderLine.setAttribute(
								"ExtnShipmentLineNo",
								shipmentLine
										.getAttribute(AttributeNamesEnum.ShipmentLineNo
												.name()));
						orderLine
								.setAttribute(
										AttributeNamesEnum.ReceivedQuantity
												.name(),
										String.valueOf(quantityPossibleToMapInCurrentShipment));
					}

					// Each shipment number is recorded once, in the order first met;
					// receiveTOItems opens or reuses one receipt per entry.
					if (!shipmentNosAssociatedToReceive.contains(shipmentNo)) {
						shipmentNosAssociatedToReceive.add(shipmentNo);
					}

					remaningQtyToBeMappedToShipment -= quantityPossibleToMapInCurrentShipment;

					// Stops scanning shipments as soon as the line's quantity is fully mapped, so
					// later shipments get no copy of the line.
					if (remaningQtyToBeMappedToShipment <= 0) {
						break;
					}
				}
			}
		}

		// Copies are appended only after every original line is processed, so the loop over the
		// original lines never sees them.
		if (GeneralUtils.isValidList(linesToAdd)){
			Element orderLinesElement = (Element)GeneralUtils.extractNode(receiveTransferItemsInput , "/Order/OrderLines" );
			for (Node lineToAdd:linesToAdd){
				orderLinesElement.appendChild(lineToAdd);
			}
		}
		
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("Enriched Data:" + GeneralUtils.convertDocToString(receiveTransferItemsInput));
		}
		LOGGER.endTimer("enrichReceiveTOInput");
	}

	/**
	 * Opens a new receipt for a transfer shipment at the node and returns its ReceiptNo as read
	 * from the startReceipt output.
	 */
	private String startReceipt(YFSEnvironment env, String documentType,
			String enterpriseCode, String shipmentNo, String receivingNode) {
		String startReceiptInputXML = String.format(START_RECEIPT_INPUT,
				documentType, receivingNode,
				documentType, enterpriseCode, shipmentNo);
		Document startReceiptInput = YFCDocument.getDocumentFor(
				startReceiptInputXML).getDocument();
		Document receipt = invokeAPI(env, CallAPIEnum.startReceipt.name(),
				startReceiptInput);
		String receiptNo = GeneralUtils.extractAttribute(receipt,
				"/Receipt/@ReceiptNo");
		return receiptNo;
	}

	/**
	 * Same as startReceipt but keyed by order number; the value passed as shipmentNo fills the
	 * OrderNo slot of the template, and receiveReturnedItems passes the return order number there.
	 */
	private String startReturnReceipt(YFSEnvironment env, String documentType,
			String enterpriseCode, String shipmentNo, String receivingNode) {
		String startReceiptInputXML = String.format(START_RECEIPT_RO_INPUT,
				documentType, receivingNode,
				documentType, enterpriseCode, shipmentNo);
		Document startReceiptInput = YFCDocument.getDocumentFor(
				startReceiptInputXML).getDocument();
		Document receipt = invokeAPI(env, CallAPIEnum.startReceipt.name(),
				startReceiptInput);
		String receiptNo = GeneralUtils.extractAttribute(receipt,
				"/Receipt/@ReceiptNo");
		return receiptNo;
	}

	/**
	 * Closes one receipt at the node; any error from the API call propagates to the caller.
	 */
	private void closeReceipt(YFSEnvironment env, String documentType,
			String receivingNode, String receiptNo) {
		String closeReceiptInputXML = String.format(CLOSE_RECEIPT_INPUT,
				documentType, receivingNode, receiptNo);

		Document closeReceiptInput = YFCDocument.getDocumentFor(
				closeReceiptInputXML).getDocument();
		invokeAPI(env, CallAPIEnum.closeReceipt.name(), closeReceiptInput);
	}

	/**
	 * Asks the store fulfilment condition whether the node counts as store fulfilment for the
	 * given document type and delivery method, passing them as ShipNode, DocumentType and
	 * DeliveryMethod with an empty condition name and no input document.
	 */
	public boolean isStoreFulfilment(YFSEnvironment env, String documentType,
			String receivingNode, String deliveryMethod) {
		OMSStoreFulfilmentConditionImpl storeFulfilmentEvaluator = new OMSStoreFulfilmentConditionImpl();
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put(AttributeNamesEnum.ShipNode.name(), receivingNode);
		arguments.put(AttributeNamesEnum.DocumentType.name(), documentType);
		arguments.put(AttributeNamesEnum.DeliveryMethod.name(), deliveryMethod);
		boolean isStoreFulfilment = storeFulfilmentEvaluator.evaluateCondition(
				env, "", arguments, null);
		return isStoreFulfilment;
	}

	/**
	 * Receives the quantities on a per-order Order document: enrichReceiveTOInput first splits the
	 * lines by shipment, then each shipment's lines are posted through receiveOrder onto an
	 * existing or new receipt, and disposition-coded lines are taken back out of stock. Receipts
	 * are left open here.
	 */
	@SDFComponent(flows = "BRB_STORE_RECEIVE->ReceiveTransferOrderItems")
	public Document receiveTOItems(YFSEnvironment env,
			Document receiveTransferItemsInput) {
		
		LOGGER.beginTimer("receiveTOItems");
		// The same Document is returned, so the shipment numbers and split lines added by
		// enrichReceiveTOInput are visible to whatever consumes the output.
		Document receiveTransferOutput = receiveTransferItemsInput;
		
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("receiveTransferredItems input:" + GeneralUtils.convertDocToString(receiveTransferItemsInput));
		}
		NodeList orderLines = GeneralUtils.extractNodes(
				receiveTransferItemsInput, "/Order/OrderLines/OrderLine");

		if (orderLines == null || orderLines.getLength() == 0) {
			LOGGER.info("There are no lines to receive in the input :" + YFCDocument.getDocumentFor(receiveTransferItemsInput).toString());

			return receiveTransferOutput;
		}
		
		// If the received quantities of all lines add up to zero or less, no API is called and the
		// input is returned as is.
		boolean hasAnyReceivedQuanity = GeneralUtils.evaluateBoolean(
				receiveTransferItemsInput,
				"sum(/Order/OrderLines/OrderLine/@ReceivedQuantity) > 0");

		if (!hasAnyReceivedQuanity) {
			LOGGER.info("It looks like there is nothing there to be received in the input based on the ReceivedQuantity in input:" + YFCDocument.getDocumentFor(receiveTransferItemsInput).toString());

			return receiveTransferOutput;
		}

		Element receiveTOElement = receiveTransferItemsInput
				.getDocumentElement();

		try {
			String documentType = receiveTOElement
					.getAttribute(AttributeNamesEnum.DocumentType.name());
			String enterpriseCode = receiveTOElement
					.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
			String receivingNode = receiveTOElement
					.getAttribute(AttributeNamesEnum.ReceivingNode.name());
			String orderNo = receiveTOElement
					.getAttribute(AttributeNamesEnum.OrderNo.name());
			String holdLocation = receiveTOElement
					.getAttribute(AttributeNamesEnum.HoldLocation.name());
			String receiveInspectedBy = receiveTOElement
					.getAttribute(AttributeNamesEnum.InspectedBy.name());

			// Filled by enrichReceiveTOInput with each shipment number that got quantity mapped to
			// it, without duplicates.
			List<String> shipmentNosAssociatedToReceive = new ArrayList<String>();
			// Associate receive order lines with shipment information
			enrichReceiveTOInput(env, receiveTransferItemsInput, documentType,
					enterpriseCode, orderNo, shipmentNosAssociatedToReceive);

			// Fetched after enrichment so an open receipt already started for a shipment can be
			// reused rather than starting another one.
			Document receipts = getExistingReceipts(env, orderNo, documentType,
					receivingNode);

			// Get if receive is requested for store or online (online store).
			 boolean isStoreFulfilment = isStoreFulfilment(env, "0001", receivingNode, "SHP");

			if (isStoreFulfilment) {
				LOGGER.info("receiveTOItems is being done for store. So saving the input in environment context");
				// Saved so that verifyAndCloseReceipt can later stamp the merged hold location on
				// this same document.
				DataTransferUtils.saveGoodsReceiveInputDocumentInContext(env,
						receiveTransferItemsInput);
			} else {
				LOGGER.info("receiveTOItems is being done is NOT for store fulfilment. No need to save input.");
			}

			for (String shipmentNo : shipmentNosAssociatedToReceive) {
				// receipts exist related to the shipment to be received => the
				// shipment is already opened.
				String receiptNo = GeneralUtils
						.extractAttribute(
								receipts,
								"/ReceiptList/Receipt/Shipment[@ShipmentNo='"
										+ shipmentNo
										+ "']/../@ReceiptNo");
				// To check if at least one item from shipment to be received
				boolean anyQtyToReceiveInCurrentShipment = GeneralUtils
						.evaluateBoolean(receiveTransferItemsInput,
								"sum(/Order/OrderLines/OrderLine[@ExtnShipmentNo='"
										+ shipmentNo
										+ "']/@ReceivedQuantity) > 0");

				// Shipments whose mapped lines all carry zero quantity are skipped before any
				// receipt is started for them.
				if (!anyQtyToReceiveInCurrentShipment) {
					continue;
				}
				
				if (!GeneralUtils.isValidString(receiptNo)) {
					receiptNo = startReceipt(env, documentType, enterpriseCode,
							shipmentNo, receivingNode);
				}

				// The slots take document type, node and receipt number, then document type,
				// enterprise code and shipment number for the Shipment element.
				String receiveOrderInputXML = String.format(RECEIVE_ORDER_INPUT, documentType,
						receivingNode, receiptNo, documentType, enterpriseCode, shipmentNo);
				Document receiveOrderInput = YFCDocument.getDocumentFor(
						receiveOrderInputXML).getDocument();
				Element receiptLines = (Element) GeneralUtils.extractNode(
						receiveOrderInput, "/Receipt/ReceiptLines");

				// Includes the copies appended by enrichReceiveTOInput, since they carry their own
				// ExtnShipmentNo.
				NodeList orderLinesByShipmentNo = GeneralUtils.extractNodes(
						receiveTransferItemsInput,
						"/Order/OrderLines/OrderLine[@ExtnShipmentNo='"
								+ shipmentNo
								+ "']");

				for (int i = 0; i < orderLinesByShipmentNo.getLength(); i++) {
					Element orderLineByShipmentNo = (Element) orderLinesByShipmentNo
							.item(i);
					boolean validQtyToReceive = GeneralUtils.evaluateBoolean(
							orderLineByShipmentNo, "./@ReceivedQuantity > 0");

					if (validQtyToReceive) {
						Element receiptLine = receiveOrderInput
								.createElement("ReceiptLine");
						receiptLine
								.setAttribute(
										AttributeNamesEnum.ItemID.name(),
										orderLineByShipmentNo
												.getAttribute(AttributeNamesEnum.ItemID.name()));
						receiptLine
								.setAttribute(
										AttributeNamesEnum.UnitOfMeasure.name(),
										orderLineByShipmentNo
												.getAttribute(AttributeNamesEnum.UnitOfMeasure.name()));
						receiptLine
								.setAttribute(
										AttributeNamesEnum.PrimeLineNo.name(),
										orderLineByShipmentNo
												.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
						// Quantity is the per-shipment share that enrichReceiveTOInput wrote into
						// ReceivedQuantity, not the amount the user entered for the whole line.
						receiptLine
								.setAttribute(
										AttributeNamesEnum.Quantity.name(),
										orderLineByShipmentNo
												.getAttribute(AttributeNamesEnum.ReceivedQuantity.name()));
						receiptLine
								.setAttribute(
										AttributeNamesEnum.DispositionCode.name(),
										orderLineByShipmentNo
												.getAttribute(AttributeNamesEnum.DispositionCode.name()));
						// The shipment line number recorded during enrichment ties this receipt
						// line to its shipment line.
						receiptLine.setAttribute(
								AttributeNamesEnum.ShipmentLineNo.name(),
								orderLineByShipmentNo
										.getAttribute("ExtnShipmentLineNo"));
						// The hold location is recorded as inspection comments.
						receiptLine
								.setAttribute(
										AttributeNamesEnum.InspectionComments
												.name(), holdLocation);
						receiptLine.setAttribute(
								AttributeNamesEnum.InspectedBy.name(),
								receiveInspectedBy);
						receiptLines.appendChild(receiptLine);
					}
				}

				// One receiveOrder call per shipment; the output's receipt lines, with their
				// disposition codes, drive the stock adjustment.
				Document receiveOutput = invokeAPI(env,
						CallAPIEnum.receiveOrder.name(), receiveOrderInput);

				handleStockAdjustmentForBadInventory(env, receiveOutput,
						enterpriseCode, receivingNode);
				
				// The receipt stays open here; it is closed in verifyAndCloseReceipt.
			}
		} catch (YFSException e) {
			LOGGER.error("Error occurred during receive process due to " + e.getMessage());
			throw new YFSException("Error occurred during receive process. Refer error log for further details.");
		}

		LOGGER.endTimer("receiveTOItems");
		
		return receiveTransferOutput;
	}

	/**
	 * Groups the lines of a Receive message by OrderNo, builds one Order document per order with
	 * the line fields copied over, and invokes the configured service once per order. The input is
	 * returned unchanged.
	 */
	@SDFComponent(flows = "BRB_STORE_RECEIVE->SplitReceiveMessageByOrderNo")
	public Document receiveMultipleTOItems(YFSEnvironment env,
			Document receiveMultipleTransferItemsInput) {
		LOGGER.beginTimer("receiveMultipleTOItems");
		
		NodeList orderNos = GeneralUtils.extractNodes(
				receiveMultipleTransferItemsInput,
				"/Receive/ReceiveLines/ReceiveLine/@OrderNo");

		if (orderNos == null || orderNos.getLength() == 0) {
			return receiveMultipleTransferItemsInput;
		}

		String receivingNode = GeneralUtils.extractAttribute(
				receiveMultipleTransferItemsInput, "/Receive/@ReceivingNode");

		// The set drops repeated order numbers; a HashSet fixes no iteration order, so orders are
		// handed to the service in no set order.
		Set<String> distinctOrders = new HashSet<String>();

		for (int i = 0; i < orderNos.getLength(); i++) {
			distinctOrders.add(orderNos.item(i).getNodeValue());
		}

		for (String distinctOrder : distinctOrders) {
			NodeList receiveLines = GeneralUtils
					.extractNodes(
							receiveMultipleTransferItemsInput,
							"/Receive/ReceiveLines/ReceiveLine[@OrderNo='"
									+ distinctOrder
									+ "']");

			// Always true for an order number taken from the same lines, so each distinct order
			// produces exactly one service call.
			if (receiveLines != null && receiveLines.getLength() > 0) {
				Document receiveTOItems = YFCDocument
						.createDocument("Order").getDocument();
				Element orderElement = receiveTOItems.getDocumentElement();
				Element orderLinesElement = receiveTOItems
						.createElement("OrderLines");
				orderElement.appendChild(orderLinesElement);

				String orderNo = null;
				String enterpriseCode = null;
				String documentType = null;

				// OrderNo, EnterpriseCode and DocumentType are overwritten by each line, so the
				// header takes the values of the last line in the group.
				for (int i = 0; i < receiveLines.getLength(); i++) {
					Element receiveLine = (Element) receiveLines.item(i);

					orderNo = receiveLine
							.getAttribute(AttributeNamesEnum.OrderNo.name());
					enterpriseCode = receiveLine
							.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
					documentType = receiveLine
							.getAttribute(AttributeNamesEnum.DocumentType.name());

					Element orderLineElement = receiveTOItems
							.createElement("OrderLine");
					orderLinesElement.appendChild(orderLineElement);

					orderLineElement.setAttribute(
							AttributeNamesEnum.ItemID.name(), receiveLine
									.getAttribute(AttributeNamesEnum.ItemID.name()));
					orderLineElement
							.setAttribute(AttributeNamesEnum.UnitOfMeasure
									.name(), receiveLine
									.getAttribute(AttributeNamesEnum.UnitOfMeasure
											.name()));
					orderLineElement.setAttribute(
							AttributeNamesEnum.PrimeLineNo.name(),
							receiveLine
									.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
					orderLineElement.setAttribute(
							AttributeNamesEnum.SubLineNo.name(), receiveLine
									.getAttribute(AttributeNamesEnum.SubLineNo.name()));
					orderLineElement.setAttribute(
							AttributeNamesEnum.ReceivedQuantity.name(),
							receiveLine
									.getAttribute(AttributeNamesEnum.ReceivedQuantity.name()));
					orderLineElement.setAttribute(
							AttributeNamesEnum.TotalQuantity.name(), receiveLine
									.getAttribute(AttributeNamesEnum.TotalQuantity.name()));
				}

				orderElement.setAttribute(AttributeNamesEnum.OrderNo.name(),
						orderNo);
				orderElement.setAttribute(
						AttributeNamesEnum.EnterpriseCode.name(), enterpriseCode);
				orderElement.setAttribute(
						AttributeNamesEnum.DocumentType.name(), documentType);
				// The receiving node comes from the Receive root and is the same for every order
				// in the message.
				orderElement.setAttribute(
						AttributeNamesEnum.ReceivingNode.name(), receivingNode);

				// The service name is read from configuration on each order rather than once per
				// message.
				String serviceName = getProperty(RECEIVE_INDIVIDUAL_TO_SERVICE_NAME);
				invokeService(env, serviceName, receiveTOItems);
			}
		}
		
		LOGGER.endTimer("receiveMultipleTOItems");
		
		return receiveMultipleTransferItemsInput;
	}

	/**
	 * Runs after a receive succeeds: when the transfer order has reached at least the received
	 * status it closes the order's receipts at the node, for store fulfilment marks auto pick and
	 * sets the merged hold location on the saved receive input, and releases the chained sales
	 * order unless it has unresolved holds.
	 */
	@SDFComponent(flows = "BRB_STORE_RECEIVE->VerifyAndHandleReceiveCompletion")
	public Document verifyAndCloseReceipt(YFSEnvironment env,
			Document receiveOnSuccessEventInput) {
		LOGGER.beginTimer("verifyAndCloseReceipt");
	
		Document output = receiveOnSuccessEventInput;
		Element receiveElement = receiveOnSuccessEventInput
				.getDocumentElement();

		// Reads an OrderHeaderKey from the receipt lines of the event.
		String orderHeaderKey = GeneralUtils
				.extractAttribute(
						receiveOnSuccessEventInput,
						"/Receipt/ReceiptLines/ReceiptLine/@OrderHeaderKey");
		OrderDataAPIUtils orderUtils = new OrderDataAPIUtils();
		Document getOrderListOutput = orderUtils.getOrderListToCheckStatus(
				env, orderHeaderKey);

		// MinOrderStatus is the lowest status across the order's lines, so this holds only when
		// every line has reached at least the received status; otherwise nothing is closed or
		// released.
		boolean isOrderCompletelyReceived = GeneralUtils
				.evaluateBoolean(
						getOrderListOutput,
						"/OrderList/Order/@MinOrderStatus >= '"
								+ TOStatusEnum.RECEIVED.getStatusCode()
								+ "'");

		if (isOrderCompletelyReceived) {
			Element orderElement = (Element) GeneralUtils.extractNode(
					getOrderListOutput, "/OrderList/Order");
			String orderNo = orderElement.getAttribute(AttributeNamesEnum.OrderNo
					.name());
			String documentType = orderElement.getAttribute(AttributeNamesEnum.DocumentType
					.name());
			String receivingNode = receiveElement
					.getAttribute(AttributeNamesEnum.ReceivingNode.name());

			Document receipts = getExistingReceipts(env, orderNo, documentType,
					receivingNode);

			NodeList receiptList = GeneralUtils.extractNodes(receipts,
					"/ReceiptList/Receipt");

			// Checked over every receipt of the order before closing them, so disposition codes
			// from earlier receives also count.
			boolean hasQCFailedItems = GeneralUtils.evaluateBoolean(receipts,
					"/ReceiptList/Receipt/ReceiptLines/ReceiptLine[normalize-space(@DispositionCode) != '']");

			LOGGER.info("Has QC Failed Items:"+hasQCFailedItems);
			// Closes each receipt that getReceiptList returned for the order at this node.
			for (int i = 0; i < receiptList.getLength(); i++) {
				Element receipt = (Element) receiptList.item(i);
				String receiptNo = receipt.getAttribute(AttributeNamesEnum.ReceiptNo
						.name());

				closeReceipt(env, documentType, receivingNode, receiptNo);
			}

			// Get if receive is requested for store or online (online store).
			boolean isStoreFulfilment = isStoreFulfilment(env, "0001", receivingNode, "SHP");

			if (isStoreFulfilment) {
				LOGGER.info("Marking the order ("+orderHeaderKey+") for auto pick.");
				DataTransferUtils.markReceiveAsAutoPick(env);
				// Collects the distinct InspectionComments values, which receiveTOItems filled
				// with hold locations, and merges them into one value for the saved receive input.
				Set<String> holdLocations = new HashSet<String>();

				NodeList inspectionComments = GeneralUtils
						.extractNodes(
								receipts,
								"/ReceiptList/Receipt/ReceiptLines/ReceiptLine/@InspectionComments");

				for (int i = 0; i < inspectionComments.getLength(); i++) {
					holdLocations.add(inspectionComments.item(i).getNodeValue());
				}

				String holdLocation = GeneralUtils.mergeContent(40,
						holdLocations.toArray(new String[holdLocations.size()]));

				Document goodReceiveInput = DataTransferUtils
						.fetchGoodsReceiveInputFromContext(env);

				// Null when nothing was saved earlier, in which case no hold location is set.
				if (goodReceiveInput != null) {
					goodReceiveInput.getDocumentElement().setAttribute(
							AttributeNamesEnum.HoldLocation.name(), holdLocation);
				}
			}

			// Release the sales order the transfer order is chained from,
			// unless it has unresolved holds.
			String salesOrderHeaderKey = GeneralUtils
					.extractAttribute(
							receiveOnSuccessEventInput,
							"/Receipt/ReceiptLines/ReceiptLine/OrderLine/@ChainedFromOrderHeaderKey");
			
			// orderHasHolds returns false for a blank key, so a blank key skips the release here.
			if (GeneralUtils.isValidString(salesOrderHeaderKey)
					&& !orderHasHolds(env, salesOrderHeaderKey)) {
				String releaseOrderInputXML = String.format(RELEASE_ORDER_INPUT,
						salesOrderHeaderKey);
				Document releaseOrderInput = YFCDocument.getDocumentFor(
						releaseOrderInputXML)
						.getDocument();
				
				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose("Releasing the sales order: " + GeneralUtils.convertDocToString(releaseOrderInput));
				}
				
				// Released with IgnoreReleaseDate set to Y by the release input template.
				invokeAPI(env, CallAPIEnum.releaseOrder.name(),
						releaseOrderInput);
				
				// Release once more so the damaged quantity of QC failed items gets unscheduled
				if(hasQCFailedItems){
					LOGGER.info("The Transfer Order has QC failed items. So the sales are will be attempted for release again to automatically unschedule the unavailable damaged quantity " + GeneralUtils.convertDocToString(releaseOrderInput));
					invokeAPI(env, CallAPIEnum.releaseOrder.name(), releaseOrderInput);
				}
			}else{
				LOGGER.verbose("The order has holds. Skipping the release...");
			}
		}

		LOGGER.endTimer("verifyAndCloseReceipt");
		return output;
	}

	/**
	 * Rewrites the receive event for publishing: on each receipt line's OrderLine the chained
	 * sales order keys are replaced by a ChainedFrom child holding the sales order's DocumentType,
	 * EnterpriseCode, OrderNo, PrimeLineNo and SubLineNo.
	 */
	@SDFComponent(flows = "BRB_STORE_RECEIVE->MassageAndPublishTOReceiveData")
	public Document massageTOReceiveMessage(YFSEnvironment env,
			Document receiveSuccessEvent) {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging TO ReceiveMessage :" + GeneralUtils.convertDocToString(receiveSuccessEvent));
		}
		receiveSuccessEvent.getDocumentElement();

		OrderDataAPIUtils orderUtils = new OrderDataAPIUtils();
		String salesOrderHeaderKey = GeneralUtils
				.extractAttribute(
						receiveSuccessEvent,
						"/Receipt/ReceiptLines/ReceiptLine/OrderLine/@ChainedFromOrderHeaderKey");

		// One lookup covers all lines, so every line is expected to be chained from the same sales
		// order.
		Document getOrderListOutput = orderUtils
				.getOrderListWithBasicLineDetails(env, salesOrderHeaderKey);

		Element orderElement = (Element) GeneralUtils.extractNode(getOrderListOutput,
				"/OrderList/Order");

		String orderNo = orderElement.getAttribute(AttributeNamesEnum.OrderNo.name());
		String documentType = orderElement.getAttribute(AttributeNamesEnum.DocumentType.name());
		String enterpriseCode = orderElement.getAttribute(AttributeNamesEnum.EnterpriseCode.name());

		NodeList orderLines = GeneralUtils.extractNodes(receiveSuccessEvent,
				"/Receipt/ReceiptLines/ReceiptLine/OrderLine");

		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			Element chainedFrom = receiveSuccessEvent
					.createElement("ChainedFrom");
			chainedFrom.setAttribute(AttributeNamesEnum.DocumentType.name(), documentType);
			chainedFrom.setAttribute(AttributeNamesEnum.EnterpriseCode.name(), enterpriseCode);

			String salesOrderLineKey = orderLine
					.getAttribute(AttributeNamesEnum.ChainedFromOrderLineKey.name());
			// The sales line is matched by the key held on the transfer line; PrimeLineNo and
			// SubLineNo are copied from it.
			Element salesOrderLine = (Element) GeneralUtils.extractNode(getOrderListOutput,
							"/OrderList/Order/OrderLines/OrderLine[@OrderLineKey='" + salesOrderLineKey + "']");

			chainedFrom.setAttribute(AttributeNamesEnum.OrderNo.name(), orderNo);
			chainedFrom.setAttribute(AttributeNamesEnum.PrimeLineNo.name(),
					salesOrderLine.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
			chainedFrom.setAttribute(AttributeNamesEnum.SubLineNo.name(),
					salesOrderLine.getAttribute(AttributeNamesEnum.SubLineNo.name()));

			// To avoid unwanted data
			orderLine.removeAttribute(AttributeNamesEnum.ChainedFromOrderLineKey.name());
			orderLine.removeAttribute(AttributeNamesEnum.ChainedFromOrderHeaderKey.name());

			// Appended after the keys are removed, so the published line carries only the readable
			// sales order reference.
			orderLine.appendChild(chainedFrom);
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging TO ReceiveMessage :" + GeneralUtils.convertDocToString(receiveSuccessEvent));
		}

		return receiveSuccessEvent;
	}

	/**
	 * Receives one transfer shipment from a Shipment document in a single call: it reuses or
	 * starts the shipment's receipt, posts every shipment line, adjusts stock for
	 * disposition-coded lines, and when nothing is left to receive closes the receipt and releases
	 * the sales order.
	 */
	public Document receiveTransferredItems(YFSEnvironment env,
			Document receiveTransferItemsInput) {
		LOGGER.beginTimer("receiveTransferredItems");
		
		Document receiveTransferOutput = receiveTransferItemsInput;

		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("receiveTransferredItems input:" + GeneralUtils.convertDocToString(receiveTransferItemsInput));
		}
		NodeList shipmentLines = GeneralUtils
				.extractNodes(receiveTransferItemsInput,
						"/Shipment/ShipmentLines/ShipmentLine");

		if (shipmentLines == null || shipmentLines.getLength() == 0) {
			LOGGER.info("There are no shipment lines to receive in the input :" + YFCDocument.getDocumentFor(receiveTransferItemsInput).toString());

			return receiveTransferOutput;
		}

		Element receiveTOShipmentElement = receiveTransferItemsInput
				.getDocumentElement();
		String documentType = receiveTOShipmentElement.getAttribute(AttributeNamesEnum.DocumentType
				.name());
		String enterpriseCode = receiveTOShipmentElement
				.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String receivingNode = receiveTOShipmentElement
				.getAttribute(AttributeNamesEnum.ReceivingNode.name());
		String shipmentNo = receiveTOShipmentElement.getAttribute(AttributeNamesEnum.ShipmentNo
				.name());

		// findReceipt is keyed by the shipment number here, unlike receiveTOItems which looks
		// receipts up by order number.
		String findReceiptInputXML = String.format(FIND_RECEIPTS_INPUT,
				documentType, receivingNode, documentType,
				enterpriseCode, shipmentNo);

		Document findReceiptInput = YFCDocument.getDocumentFor(
				findReceiptInputXML).getDocument();
		Document receipts = invokeAPI(env, CallAPIEnum.findReceipt.name(),
				findReceiptInput);
		// Blank when no receipt is found, which starts a new one.
		String receiptNo = GeneralUtils
				.extractAttribute(receipts, "/Receipts/Receipt/@ReceiptNo");

		if (!GeneralUtils.isValidString(receiptNo)) {
			receiptNo = startReceipt(env, documentType, enterpriseCode,
					shipmentNo, receivingNode);
		}

		String receiveOrderInputXML = String.format(RECEIVE_ORDER_INPUT, documentType,
				receivingNode, receiptNo, documentType, enterpriseCode, shipmentNo);

		Document receiveOrderInput = YFCDocument.getDocumentFor(
				receiveOrderInputXML).getDocument();
		Element receiptLines = (Element) GeneralUtils.extractNode(
				receiveOrderInput, "/Receipt/ReceiptLines");

		// Every shipment line is posted, with its ReceivedQuantity sent as the receipt line
		// Quantity.
		for (int i = 0; i < shipmentLines.getLength(); i++) {
			Element shipmentLine = (Element) shipmentLines.item(i);
			Element receiptLine = receiveOrderInput
					.createElement("ReceiptLine");
			receiptLine.setAttribute(AttributeNamesEnum.ItemID.name(), shipmentLine
					.getAttribute(AttributeNamesEnum.ItemID.name()));
			receiptLine.setAttribute(AttributeNamesEnum.UnitOfMeasure.name(), shipmentLine
					.getAttribute(AttributeNamesEnum.UnitOfMeasure.name()));
			receiptLine.setAttribute(AttributeNamesEnum.ShipmentLineNo.name(), shipmentLine
					.getAttribute(AttributeNamesEnum.ShipmentLineNo.name()));
			receiptLine
					.setAttribute(
							AttributeNamesEnum.Quantity.name(),
							shipmentLine
									.getAttribute(AttributeNamesEnum.ReceivedQuantity.name()));
			receiptLines.appendChild(receiptLine);
		}
		Document receiveOutput = invokeAPI(env, CallAPIEnum.receiveOrder.name(),
				receiveOrderInput);

		// Runs on the receiveOrder output before the pending check, so disposition-coded quantity
		// is reversed even when the receipt stays open.
		handleStockAdjustmentForBadInventory(env, receiveOutput, enterpriseCode,
				receivingNode);

		String getLineToReceiveInputXML = String.format(
				GET_LINES_TO_RECEIVE_INPUT, documentType, receivingNode,
				documentType, enterpriseCode, shipmentNo);

		Document getLineToReceiveInput = YFCDocument.getDocumentFor(
				getLineToReceiveInputXML).getDocument();
		Document linesToReceiveOutput = invokeAPI(env,
				CallAPIEnum.getLinesToReceive.name(), getLineToReceiveInput);
		// True if any receivable line still has quantity available, in which case the receipt is
		// left open for later receives.
		boolean isReceivePending = GeneralUtils
				.evaluateBoolean(
						linesToReceiveOutput,
						"/GetLinesToReceive/ReceivableLineList/ReceivableLine/@AvailableToReceiveQuantity > 0");

		LOGGER.info("Is Receive pending for shipment("+shipmentNo+") :" + isReceivePending);

		if (!isReceivePending) {
			closeReceipt(env, documentType, receivingNode, receiptNo);

			// Get if receive is requested for store or online (online store).
			boolean isStoreFulfilment = isStoreFulfilment(env, "0001", receivingNode, "SHP");

			// On completion for store fulfilment the receive is marked for auto pick and the input
			// is saved in the context.
			if (isStoreFulfilment) {
				DataTransferUtils.markReceiveAsAutoPick(env);
				DataTransferUtils.saveGoodsReceiveInputDocumentInContext(env,
						receiveTransferItemsInput);
			}

			// Done only on completion; releaseSalesOrder throws when the received line has no
			// chained sales order.
			releaseSalesOrder(env, receiveOutput);
		}

		LOGGER.endTimer("receiveTransferredItems");
		return receiveTransferOutput;
	}

	/**
	 * Receives a return order: it resolves the receiving node, reuses the order's receipt or
	 * starts one, posts every order line through receiveOrder, and closes the receipt when nothing
	 * is left to receive. No stock adjustment runs on this path.
	 */
	@SDFComponent(flows = "BRB_RETURNS_PROCESSING->ReceiveReturnedItems")
	public Document receiveReturnedItems(YFSEnvironment env,
			Document receiveTransferItemsInput) {
		LOGGER.beginTimer("receiveReturnedItems");
		Document receiveTransferOutput = receiveTransferItemsInput;
		// Stays null for BBA_JP orders because the lookup below is skipped, so those returns
		// always start a new receipt.
		String receiptNo = null;
		
		if(LOGGER.isVerboseEnabled()){
			LOGGER.verbose("receiveReturnedItems input:" + GeneralUtils.convertDocToString(receiveTransferItemsInput));
		}
		NodeList orderLines = GeneralUtils
				.extractNodes(receiveTransferItemsInput,
						"/Order/OrderLines/OrderLine");

		if (orderLines == null || orderLines.getLength() == 0) {
			LOGGER.info("There are no order lines to receive in the input :" + YFCDocument.getDocumentFor(receiveTransferItemsInput).toString());

			return receiveTransferOutput;
		}

		Element receiveReturnOrderElement = receiveTransferItemsInput
				.getDocumentElement();
		String documentType = receiveReturnOrderElement.getAttribute(AttributeNamesEnum.DocumentType
				.name());
		String enterpriseCode = receiveReturnOrderElement
				.getAttribute(AttributeNamesEnum.EnterpriseCode.name());
		String receivingNode = receiveReturnOrderElement
				.getAttribute(AttributeNamesEnum.ReceivingNode.name());
		String orderNo = receiveReturnOrderElement.getAttribute(AttributeNamesEnum.OrderNo
				.name());

		OrderDataAPIUtils orderAPIUtils = new OrderDataAPIUtils();

		Document orderListData = orderAPIUtils.getOrderListWithBasicLineDetails(
				env, orderNo, documentType, enterpriseCode);

		// The ShipNode of a line of the return order, blank when none is set yet.
		String shipNode = GeneralUtils
				.extractAttribute(orderListData,
						"/OrderList/Order/OrderLines/OrderLine/@ShipNode");

		// BBA_JP returns are received at the ship node of the return order line.
		OrderType orderSource = OrderType.resolveFromOrderSource(receiveTransferItemsInput);
		boolean isOrderTypeJapan = OrderType.BBA_JP.equals(orderSource);

		// For BBA_JP the input's receiving node is replaced, so the receipt, its lines and the
		// pending check all use the order line's ship node.
		if (isOrderTypeJapan) {
			receivingNode = shipNode;
		}

		// A return with no ship node yet has the receiving node recorded as its ship node before
		// receiving.
		if (!GeneralUtils.isValidString(shipNode)) {
			orderAPIUtils.recordShipNodeForReturn(env,
					orderListData, receivingNode);
		}

		// Reuse an existing receipt of the return order, if there is one.
		if (!isOrderTypeJapan) {
			// The receipt lookup is keyed by the return order number, not by a shipment.
			String findReceiptInputXML = String.format(FIND_RECEIPTS_RO_INPUT, documentType,
					receivingNode, documentType, enterpriseCode, orderNo);

			Document findReceiptInput = YFCDocument.getDocumentFor(
					findReceiptInputXML).getDocument();
			Document receipts = invokeAPI(env, CallAPIEnum.findReceipt.name(),
					findReceiptInput);
			receiptNo = GeneralUtils
					.extractAttribute(receipts, "/Receipts/Receipt/@ReceiptNo");
		}

		if (!GeneralUtils.isValidString(receiptNo)) {
			receiptNo = startReturnReceipt(env, documentType, enterpriseCode,
					orderNo, receivingNode);
		}

		String receiveOrderInputXML = String.format(RECEIVE_ORDER_RO_INPUT, documentType,
				receivingNode, receiptNo, documentType, enterpriseCode, orderNo);

		Document receiveOrderInput = YFCDocument.getDocumentFor(
				receiveOrderInputXML).getDocument();
		Element receiptLines = (Element) GeneralUtils.extractNode(
				receiveOrderInput, "/Receipt/ReceiptLines");

		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			Element receiptLine = receiveOrderInput
					.createElement("ReceiptLine");
			receiptLine.setAttribute(AttributeNamesEnum.OrderNo.name(), orderNo);
			receiptLine.setAttribute(AttributeNamesEnum.PrimeLineNo.name(), orderLine
					.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
			receiptLine.setAttribute(AttributeNamesEnum.SubLineNo.name(), orderLine
					.getAttribute(AttributeNamesEnum.SubLineNo.name()));
			receiptLine.setAttribute(AttributeNamesEnum.ItemID.name(), orderLine
					.getAttribute(AttributeNamesEnum.ItemID.name()));
			receiptLine.setAttribute(AttributeNamesEnum.UnitOfMeasure.name(), orderLine
					.getAttribute(AttributeNamesEnum.UnitOfMeasure.name()));
			// By default the receipt line quantity is the ReceivedQuantity given on the input
			// line.
			receiptLine
					.setAttribute(
							AttributeNamesEnum.Quantity.name(),
							orderLine
									.getAttribute(AttributeNamesEnum.ReceivedQuantity.name()));

			// BBA_JP: receive the ordered quantity with the item and UOM of the order line.
			if (isOrderTypeJapan) {
				receiptLine
						.setAttribute(
								AttributeNamesEnum.Quantity.name(),
								orderLine
										.getAttribute(AttributeNamesEnum.OrderedQty.name()));
				receiptLine.setAttribute(
						AttributeNamesEnum.UnitOfMeasure.name(),
						GeneralUtils.extractAttribute(orderLine,
								UNIT_OF_MEASURE_XPATH));
				receiptLine.setAttribute(AttributeNamesEnum.ItemID.name(), GeneralUtils
						.extractAttribute(orderLine, "./Item/@ItemID"));

			}

			receiptLines.appendChild(receiptLine);
		}

		// The output is not read; completion is judged by the getLinesToReceive call below.
		invokeAPI(env, CallAPIEnum.receiveOrder.name(),
				receiveOrderInput);

		String getLineToReceiveInputXML = String.format(
				GET_LINES_TO_RECEIVE_RO_INPUT, documentType, receivingNode,
				documentType, enterpriseCode, orderNo);

		Document getLineToReceiveInput = YFCDocument.getDocumentFor(
				getLineToReceiveInputXML).getDocument();
		Document linesToReceiveOutput = invokeAPI(env,
				CallAPIEnum.getLinesToReceive.name(), getLineToReceiveInput);
		boolean isReceivePending = GeneralUtils
				.evaluateBoolean(
						linesToReceiveOutput,
						"/GetLinesToReceive/ReceivableLineList/ReceivableLine/@AvailableToReceiveQuantity > 0");

		LOGGER.info("Is Receive pending for shipment("+orderNo+") :" + isReceivePending);

		// The receipt stays open while any quantity remains receivable.
		if (!isReceivePending) {
			closeReceipt(env, documentType, receivingNode, receiptNo);
		}

		LOGGER.endTimer("receiveReturnedItems");
		return receiveTransferOutput;
	}

	/**
	 * Tells whether the order has any hold type matching the status filter of the query; a blank
	 * key returns false without calling the API.
	 */
	private boolean orderHasHolds(YFSEnvironment env, String orderHeaderKey) {

		if (!GeneralUtils.isValidString(orderHeaderKey)) {
			LOGGER.warn("Cannot check if order has holds with blank order header key.");
			return false;
		}

		Document getOrderHoldTypesInput = YFCDocument.getDocumentFor(
				String.format(GET_UNRESOLVED_ORDER_HOLD_TYPES_INPUT,
						orderHeaderKey)).getDocument();
		Document orderHoldTypesList = invokeAPI(env,
				CallAPIEnum.getOrderHoldTypeList.name(), getOrderHoldTypesInput);

		// The not() expression is true for an empty list, so negating it returns true as soon as
		// one OrderHoldType element comes back.
		return !GeneralUtils.evaluateBoolean(orderHoldTypesList,
				"not(/OrderHoldTypes/OrderHoldType)");
	}

	/**
	 * Finds the sales order chained from the received transfer order line and releases it.
	 */
	private void releaseSalesOrder(YFSEnvironment env, Document receiveOutput) {
		// Reads an OrderLineKey from the receipt lines of the receiveOrder output.
		String orderLineKey = GeneralUtils
				.extractAttribute(receiveOutput,
						"/Receipt/ReceiptLines/ReceiptLine/@OrderLineKey");

		String getOrderLineListInputXML = String.format(
				GET_ORDERLINE_LIST_INPUT, orderLineKey);
		Document getOrderLineListInput = YFCDocument.getDocumentFor(
				getOrderLineListInputXML).getDocument();
		Document getOrderLineListOutput = invokeAPI(env,
				CallAPIEnum.getOrderLineList.name(), getOrderLineListInput,
				GET_ORDERLINE_LIST_OUTPUT_TEMPLATE);

		String salesOrderHeaderKey = GeneralUtils.extractAttribute(
				getOrderLineListOutput,
				"/OrderLineList/OrderLine/@ChainedFromOrderHeaderKey");

		// A transfer line without a chained sales order fails the call rather than skipping the
		// release.
		if (!GeneralUtils.isValidString(salesOrderHeaderKey)) {
			throw new YFSException(
					"Unable to pull the sales order related to the transfer order line bearing order line key:" + orderLineKey);
		}
		String releaseOrderInputXML = String.format(RELEASE_ORDER_INPUT,
				salesOrderHeaderKey);
		Document releaseOrderInput = YFCDocument.getDocumentFor(
				releaseOrderInputXML).getDocument();
		
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Releasing the sales order: " + GeneralUtils.convertDocToString(releaseOrderInput));
		}
		invokeAPI(env, CallAPIEnum.releaseOrder.name(), releaseOrderInput);
	}

	private void handleStockAdjustmentForBadInventory(YFSEnvironment env,
			Document receiveOutput, String enterpriseCode, String receivingNode) {
		// Lines received with a disposition code are taken back out of
		// on-hand inventory through an inventory adjustment.
		NodeList badQualityLines = GeneralUtils
				.extractNodes(
						receiveOutput,
						"/Receipt/ReceiptLines/ReceiptLine[normalize-space(@DispositionCode) != '']");

		// Without disposition-coded lines no API is called and only a log line is written.
		if (badQualityLines != null && badQualityLines.getLength() > 0) {
			LOGGER.info("Received few lines with QC Failed status: " + badQualityLines.getLength());
			String getDispositionListInputXML = String
					.format(GET_DISPOSITION_LIST_INPUT,
							enterpriseCode);

			Document getDispositionListInput = YFCDocument.getDocumentFor(
					getDispositionListInputXML).getDocument();
			// The disposition list is read once for the enterprise and searched per line.
			Document dispositionCodeOutput = invokeAPI(env,
					CallAPIEnum.getReturnDispositionList.name(),
					getDispositionListInput);
			Document inventoryAdjustmentInput = YFCDocument.createDocument(
					"Items").getDocument();
			Element inventoryAdjustmentElement = (Element) GeneralUtils
					.extractNode(inventoryAdjustmentInput, "/Items");

			for (int i = 0; i < badQualityLines.getLength(); i++) {
				Element badQualityLine = (Element) badQualityLines.item(i);
				Element itemToAdjust = inventoryAdjustmentInput
						.createElement("Item");
				itemToAdjust.setAttribute("AdjustmentType", "ADJUSTMENT");
				itemToAdjust.setAttribute("Availability", "TRACK");
				itemToAdjust.setAttribute("SupplyType", "ONHAND");

				// Product class of the disposition entry whose code matches the line; blank when
				// no entry matches or the entry has none.
				String productClass = GeneralUtils
						.extractAttribute(
								dispositionCodeOutput,
								"/ReturnDispositionList/ReturnDisposition[@DispositionCode = '"
										+ badQualityLine
												.getAttribute("DispositionCode")
										+ "']/@ProductClass");

				// OrganizationCode is taken from the EnterpriseCode on the receipt line.
				itemToAdjust.setAttribute(AttributeNamesEnum.OrganizationCode.name(),
						badQualityLine
								.getAttribute(AttributeNamesEnum.EnterpriseCode.name()));
				itemToAdjust.setAttribute(AttributeNamesEnum.ProductClass.name(), productClass);
				// The received quantity is negated by prefixing a minus sign to the text, so
				// Quantity 2 becomes -2 on-hand.
				itemToAdjust
						.setAttribute(
								AttributeNamesEnum.Quantity.name(),
								"-"
										+ badQualityLine
												.getAttribute(AttributeNamesEnum.Quantity.name()));
				itemToAdjust.setAttribute(AttributeNamesEnum.UnitOfMeasure.name(),
						badQualityLine
								.getAttribute(AttributeNamesEnum.UnitOfMeasure.name()));
				itemToAdjust.setAttribute(AttributeNamesEnum.ShipNode.name(),
						receivingNode);

				itemToAdjust.setAttribute(AttributeNamesEnum.ItemID.name(),
						badQualityLine.getAttribute(AttributeNamesEnum.ItemID.name()));
				// The references tie each adjustment back to the order header, order line, receipt
				// header and receipt line it reverses.
				itemToAdjust.setAttribute("Reference_1",
						badQualityLine.getAttribute(AttributeNamesEnum.OrderHeaderKey
								.name()));
				itemToAdjust.setAttribute("Reference_2",
						badQualityLine.getAttribute("OrderLineKey"));
				itemToAdjust.setAttribute("Reference_3", receiveOutput
						.getDocumentElement()
						.getAttribute("ReceiptHeaderKey"));
				itemToAdjust.setAttribute("Reference_4",
						badQualityLine.getAttribute("ReceiptLineKey"));
				itemToAdjust.setAttribute("Reference_5",
						("Reversing the effect of receive order ("
						+ badQualityLine.getAttribute(AttributeNamesEnum.OrderNo
								.name()) + ") inventory adjustment against the disposition code."));
				inventoryAdjustmentElement.appendChild(itemToAdjust);
			}
			
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Calling inventory adjustment for QC failed items:" + GeneralUtils.convertDocToString(inventoryAdjustmentInput));
			}

			// All lines go in one adjustInventory call, so they are adjusted together.
			invokeAPI(env, CallAPIEnum.adjustInventory.name(),
					inventoryAdjustmentInput);
		} else {
			LOGGER.info("No lines with QC Failed status: Lines that are QC Failed:"+badQualityLines);
		}

	}

	/**
	 * Stamps the order source of the originating order, read from its Extn element, onto every
	 * receipt line of a return receive event before it is published.
	 */
	@SDFComponent(flows = "BRB_RETURNS_PROCESSING->MassageAndPublishReturnReceiveData")
	public Document massageROReceiveMessage(YFSEnvironment env,	Document receiveROSuccessEvent){
		
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("before massaging RO ReceiveMessage :" + GeneralUtils.convertDocToString(receiveROSuccessEvent));
		}
		
		receiveROSuccessEvent.getDocumentElement();

		OrderDataAPIUtils orderUtils = new OrderDataAPIUtils();
		// Reads a DerivedFromOrderHeaderKey from the order lines of the receipt lines.
		String salesOrderHeaderKey = GeneralUtils.extractAttribute(receiveROSuccessEvent,
                "/Receipt/ReceiptLines/ReceiptLine/OrderLine/@DerivedFromOrderHeaderKey");

		Document getOrderListOutput = orderUtils.getOrderListToGetOrderExtn(env, salesOrderHeaderKey);
		String extnOrderSource = GeneralUtils.extractAttribute(getOrderListOutput, "/OrderList/Order/Extn/@OrderSource");
		
		NodeList receiptLines = GeneralUtils.extractNodes(receiveROSuccessEvent,
				"/Receipt/ReceiptLines/ReceiptLine");

		// Every receipt line gets the same OrderSource value, blank when the order has none.
		for (int i = 0; i < receiptLines.getLength(); i++) {
			Element orderLine = (Element) receiptLines.item(i);
			orderLine.setAttribute(AttributeNamesEnum.OrderSource.name(), extnOrderSource);
		}
		
		
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("after massaging RO ReceiveMessage :" + GeneralUtils.convertDocToString(receiveROSuccessEvent));
		}
		
		return receiveROSuccessEvent;
		
	}
}
