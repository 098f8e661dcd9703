/*
 * Adjusts the confirm-assignments document for configured transactions. It rejects a ship node's
 * assignments when any schedule the order already holds at that node is left out, and it
 * unschedules lines left with nothing assigned. confirmAssignments works on a deep copy of the
 * input and reads TXN_ID_TO_HANDLE and NODE_TYPE_TO_HANDLE from the component properties. It calls
 * getOrderLineList once to see current statuses and resolves each node's type through
 * MasterDataAPIUtils. For a handled transaction the marked copy is returned; otherwise the input
 * comes back as is. main feeds the method an XML file with a null environment.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.SOStatusEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.YFSConfirmAssignmentsUE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Properties are read through getProperty and set through setProperties, both inherited from
 * AbstractCustomAPI.
 */
public class ConfirmAssignmentsUEImpl extends AbstractCustomAPI implements YFSConfirmAssignmentsUE {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(ConfirmAssignmentsUEImpl.class);

	private static String NODES_TO_REJECT_PARAMETER = "NODES_TO_REJECT";

	/**
	 * Comma-separated TransactionId values; only inputs whose root TransactionId is in this list
	 * are changed.
	 */
	private static String TRANSACTION_ID_TO_HANDLE_PARAMETER = "TXN_ID_TO_HANDLE";

	/**
	 * Comma-separated node types, matched against the type that MasterDataAPIUtils.getShipNodeType
	 * returns for each ship node.
	 */
	private static String NODE_TYPE_TO_HANDLE_PARAMETER = "NODE_TYPE_TO_HANDLE";

	private static final String GET_ORDER_LINE_LIST_INPUT = "<OrderLine OrderHeaderKey='%s' />";

	/**
	 * Limits getOrderLineList output to the line numbers and the per-status Status, ShipNode and
	 * OrderLineScheduleKey that the XPath queries below read.
	 */
	private static final String GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE_XML = "<OrderLineList><OrderLine OrderLineKey='' PrimeLineNo='' "
			+ "SubLineNo='' StatusQuantity='' MinLineStatus='' MaxLineStatus=''"
			+ "><OrderStatuses><OrderStatus StatusQty='' Status='' OrderLineScheduleKey='' ShipNode='' "
			+ "ProcureFromNode='' /></OrderStatuses" + "></OrderLine></OrderLineList>";

	/**
	 * Parsed once when the class loads and passed to every getOrderLineList call.
	 */
	private static final Document GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE = YFCDocument
			.getDocumentFor(GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE_XML).getDocument();

	/**
	 * The %s takes the OrderHeaderKey; the empty OrderLines element is filled with the lines to
	 * unschedule.
	 */
	private static final String UNSCHEDULE_ORDER_INPUT = "<UnScheduleOrder OrderHeaderKey='%s'><OrderLines/></UnScheduleOrder>";

	@Override
	@SDFComponent(flows = {"BRB_PROMISING->ConfirmAssignmentUserExit"})
	public Document confirmAssignments(YFSEnvironment env, Document input) throws YFSUserExitException {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to ConfirmAssignmentsUEImpl:" + YFCDocument.getDocumentFor(input));
		}
		Element inputRootElement = input.getDocumentElement();
		Document output = GeneralUtils.createDocument();
		// Marks such as RejectAssignment are written to this copy, so later lookups against input
		// still see the original schedules.
		output.appendChild(output.importNode(inputRootElement, true));

		String transactionId = inputRootElement.getAttribute("TransactionId");
		String txnIDtoHandleParameter = getProperty(TRANSACTION_ID_TO_HANDLE_PARAMETER);
		String nodeTypetoHandleParameter = getProperty(NODE_TYPE_TO_HANDLE_PARAMETER);

		List<String> txnIDtoHandle = new ArrayList<String>();
		List<String> nodeTypesToHandle = new ArrayList<String>();

		// The value is split without trimming, so "DC, HUB" yields " HUB", which matches no node
		// type.
		if (GeneralUtils.isValidString(txnIDtoHandleParameter)) {
			txnIDtoHandle = Arrays.asList(txnIDtoHandleParameter.split(","));
		}

		if (GeneralUtils.isValidString(nodeTypetoHandleParameter)) {
			nodeTypesToHandle = Arrays.asList(nodeTypetoHandleParameter.split(","));
		}

		// An unset parameter leaves the list empty, so every transaction then skips all processing
		// and the original input is returned.
		if (txnIDtoHandle != null && txnIDtoHandle.contains(transactionId)) {
			LOGGER.verbose("Nodetypes to handle:" + nodeTypetoHandleParameter);
			LOGGER.verbose("TransactionId to Reject:" + txnIDtoHandleParameter);

			NodeList shipNodes = GeneralUtils.extractNodes(output,
					"/Order/OrderLines/OrderLine/Schedules/Schedule/ShipNodes/ShipNode/@ShipNode");

			// A set, so each node is typed and queried once even when many schedules offer it.
			Set<String> distinctShipNodes = new HashSet<String>();
			if (shipNodes != null) {
				for (int i = 0; i < shipNodes.getLength(); i++) {
					distinctShipNodes.add(shipNodes.item(i).getNodeValue());
				}
			}

			String orderHeaderKey = inputRootElement.getAttribute(AttributeNamesEnum.OrderHeaderKey.name());

			String getOrderLineListInputXML = String.format(GET_ORDER_LINE_LIST_INPUT, orderHeaderKey);

			Document getOrderLineListInput = YFCDocument.getDocumentFor(getOrderLineListInputXML).getDocument();

			// Fetched once before the node loop, so every node is checked against the same status
			// snapshot.
			Document getOrderLineListOutput = invokeAPI(env, CallAPIEnum.getOrderLineList.name(),
					getOrderLineListInput, GET_ORDER_LINE_LIST_OUTPUT_TEMPLATE);

			MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();

			for (String shipNode : distinctShipNodes) {
				String nodeType = masterDataAPIUtils.getShipNodeType(env, shipNode);

				// The type filter applies only when GeneralUtils.isValidList accepts the
				// configured list.
				if (GeneralUtils.isValidList(nodeTypesToHandle) && !nodeTypesToHandle.contains(nodeType)) {
					continue;
				}
				// XPath 1.0 converts both sides of >= and < to numbers, so statuses compare
				// numerically: the range takes SCHEDULED and later but stops before RELEASED,
				// limited to this exact ShipNode.
				NodeList orderLineStatusSchedules = GeneralUtils.extractNodes(getOrderLineListOutput,
						"/OrderLineList/OrderLine/OrderStatuses/"
								+ "OrderStatus[@Status >= '" + SOStatusEnum.SCHEDULED.getStatusCode() + "' and @Status < '"
								+ SOStatusEnum.RELEASED.getStatusCode() + "' and @ShipNode='" + shipNode + "']");

				if (LOGGER.isVerboseEnabled()) {
					LOGGER.verbose("OrderLineSchedule to verify:"
							+ (orderLineStatusSchedules == null ? "NONE" : orderLineStatusSchedules.getLength()));
				}

				// With no scheduled-but-unreleased quantity at this node, nothing can be dropped,
				// so its assignments are left untouched.
				if (orderLineStatusSchedules == null || orderLineStatusSchedules.getLength() == 0) {
					continue;
				}

				boolean anyOrderLineScheduleMissing = false;
				for (int i = 0; i < orderLineStatusSchedules.getLength(); i++) {
					Element orderLineStatusSchedule = (Element) orderLineStatusSchedules.item(i);
					String olScheduleKey = orderLineStatusSchedule.getAttribute("OrderLineScheduleKey");
					// Check whether OrderLineSchedule scheduled previously is part of confirm
					// assignment
					Element orderLineSchedule = (Element) GeneralUtils.extractNode(input,
							"/Order/OrderLines/OrderLine/Schedules/Schedule" + "[@ScheduleId = '" + olScheduleKey + "']");
					// number() of an absent attribute is NaN and NaN > 0 is false, so a schedule
					// that lacks AssignedQty for this node, or has 0, counts as missing.
					boolean isPartOfAssignment = GeneralUtils.evaluateBoolean(orderLineSchedule,
							"number(./ShipNodes/ShipNode[@ShipNode='" + shipNode + "']/@AssignedQty) > 0");
					if (LOGGER.isVerboseEnabled()) {
						LOGGER.verbose("OrderLine Schedule:" + olScheduleKey + " ShipNode: " + shipNode
								+ " is part of assignment:" + isPartOfAssignment);
					}
					// One missing schedule is enough to reject the node, so the scan stops.
					if (!isPartOfAssignment) {
						anyOrderLineScheduleMissing = true;
						break;
					}
				}

				if (anyOrderLineScheduleMissing) {

					// The "/../.." climbs from ShipNode through ShipNodes to Schedule, so every
					// schedule offering this node is marked, not only the one that was missing.
					NodeList schedules = GeneralUtils.extractNodes(output,
							"/Order/OrderLines/OrderLine/Schedules/Schedule/ShipNodes/ShipNode[@ShipNode='"
									+ shipNode + "']/../..");

					for (int i = 0; i < schedules.getLength(); i++) {
						Element schedule = (Element) schedules.item(i);

						// Mark this as Reject Assignment
						schedule.setAttribute("RejectAssignment", "true");
					}

				}
			}

			// Find the OrderLines with a schedule that has no assigned quantity
			NodeList orderLinesToUnschedule = GeneralUtils.extractNodes(output,
					"/Order/OrderLines/OrderLine[@MinLineStatus > '"
							+ SOStatusEnum.PROCUREMENT_TRANSFER_ORDER_CREATED.getStatusCode() + "' and @MinLineStatus < '"
							+ SOStatusEnum.RELEASED.getStatusCode() + "' ]/Schedules/Schedule[@TotalAssignedQty = 0]/../..");

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("orderLinesToUnschedule:" + orderLinesToUnschedule);
			}

			// The query above keeps lines whose MinLineStatus lies strictly between
			// PROCUREMENT_TRANSFER_ORDER_CREATED and RELEASED and that hold a Schedule with
			// TotalAssignedQty = 0 (compared numerically, so "0.00" matches), then climbs to the
			// OrderLine; as a node-set, a line with two such schedules appears once.
			if (orderLinesToUnschedule != null && orderLinesToUnschedule.getLength() > 0) {
				// prepare unschedule order input
				String unscheduleOrderInputXML = String.format(UNSCHEDULE_ORDER_INPUT, orderHeaderKey);
				Document unscheduleOrderInput = YFCDocument.getDocumentFor(unscheduleOrderInputXML).getDocument();
				Element orderLines = (Element) GeneralUtils.extractNode(unscheduleOrderInput,
						"/UnScheduleOrder/OrderLines");
				// PrimeLineNo and SubLineNo alone identify each line within the order given by
				// OrderHeaderKey.
				for (int i = 0; i < orderLinesToUnschedule.getLength(); i++) {
					Element orderLineToUnschedule = (Element) orderLinesToUnschedule.item(i);
					Element orderLine = unscheduleOrderInput.createElement("OrderLine");
					orderLine.setAttribute(AttributeNamesEnum.PrimeLineNo.name(),
							orderLineToUnschedule.getAttribute(AttributeNamesEnum.PrimeLineNo.name()));
					orderLine.setAttribute(AttributeNamesEnum.SubLineNo.name(),
							orderLineToUnschedule.getAttribute(AttributeNamesEnum.SubLineNo.name()));
					orderLines.appendChild(orderLine);
				}

				// invoke unScheduleOrder
				invokeAPI(env, CallAPIEnum.unScheduleOrder.name(), unscheduleOrderInput);
			}

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Output of ConfirmAssignmentsUEImpl:" + YFCDocument.getDocumentFor(output));
			}
			// The returned copy still lists the unscheduled lines together with any
			// RejectAssignment marks.
			return output;
		}

		return input;
	}

	public static void main(String[] args) {
		testConfirmAssignmentForRelease();
	}

	private static void testConfirmAssignment() {
		String filePath = "C:\\dev\\sample\\poc\\ConfirmAssignmentsInput.txt";
		try {
			YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
			ConfirmAssignmentsUEImpl confirmAssignmentsUEImpl = new ConfirmAssignmentsUEImpl();
			Properties properties = new Properties();
			properties.put(NODES_TO_REJECT_PARAMETER, "ZEM_DC01,ZUK_ST01");
			confirmAssignmentsUEImpl.setProperties(properties);
			Document output = confirmAssignmentsUEImpl.confirmAssignments(null, inputDocument.getDocument());
			System.out.println("Output:" + GeneralUtils.convertDocToString(output));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void testConfirmAssignmentForRelease() {
		// ConfirmAssignment Input containing mock OrderLineList Document
		String filePath = "C:\\dev\\sample\\poc\\ConfirmAssignmentsInput_Release.txt";

		// ConfirmAssignment Input to invoke API when some OrderLineSchedule not part
		// of assignment
		filePath = "C:\\dev\\sample\\poc\\ConfirmAssignmentsInput_Release_2.txt";

		// ConfirmAssignment Input to invoke unScheduleOrder API for all unassigned order
		// line schedule
		filePath = "C:\\dev\\sample\\poc\\ConfirmAssignmentsInput_Release_3.txt";

		// Each assignment to filePath above replaces the one before, so only the last file is
		// read.
		try {
			YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
			ConfirmAssignmentsUEImpl confirmAssignmentsUEImpl = new ConfirmAssignmentsUEImpl();
			Properties properties = new Properties();
			properties.put(TRANSACTION_ID_TO_HANDLE_PARAMETER, "RELEASE.0001");
			// With these settings only RELEASE.0001 inputs are changed, and only ship nodes typed
			// DC or HUB are checked.
			properties.put(NODE_TYPE_TO_HANDLE_PARAMETER, "DC,HUB");
			confirmAssignmentsUEImpl.setProperties(properties);
			Document output = confirmAssignmentsUEImpl.confirmAssignments(null, inputDocument.getDocument());
			System.out.println("Output:" + GeneralUtils.convertDocToString(output));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns Order Line List mock document to stub invoke api
	 */
	private Document getMockOrderLineListDoc() {
		// Order Lines to consider for assignment
		String filePath = "C:\\dev\\sample\\poc\\ConfirmAssignment_GetOrderLineList.txt";

		// No Order Line Schedule to consider
		filePath = "C:\\dev\\sample\\poc\\ConfirmAssignment_GetOrderLineList_2.txt";

		// for getting a list of unassigned order lines
		filePath = "C:\\dev\\sample\\poc\\ConfirmAssignment_GetOrderLineList_3.txt";

		// As in the test methods, only the last filePath assignment above takes effect.
		YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
		return inputDocument.getDocument();
	}

}
