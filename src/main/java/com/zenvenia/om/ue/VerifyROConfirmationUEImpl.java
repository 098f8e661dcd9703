/*
 * Implements the order confirmation user exits, of which only the return order hook does anything.
 * For a return order it takes the sales order header key from the DerivedFromOrderHeaderKey of the
 * order lines and loads that sales order through OrderDataAPIUtils. copyOrderSource then writes
 * the sales order's Extn OrderSource onto the return order document. A changeOrder call persists
 * that value using the header values of the return order. When no valid header key is found, the
 * exit throws instead of returning. main only parses a sample return order and prints the key it
 * would use.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.OrderDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.YFSVerifyOrderConfirmationUE;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VerifyROConfirmationUEImpl extends AbstractCustomAPI implements
		YFSVerifyOrderConfirmationUE {

	private static YFCLogCategory LOGGER = YFCLogCategory
			.instance(VerifyROConfirmationUEImpl.class);

	/**
	 * The four placeholders are filled, in order, with OrderNo, DocumentType, EnterpriseCode and
	 * OrderSource. The attributes are single-quoted, so each value goes through escapeXmlAttribute
	 * first. A null value is formatted as the text null.
	 */
	private static final String CHANGE_ORDER_INPUT = "<Order OrderNo='%s' DocumentType='%s' EnterpriseCode='%s' ><Extn OrderSource='%s'/></Order>";

	/**
	 * Sales order confirmations pass through this exit without any change.
	 */
	public void verifyOrderConfirmation(YFSEnvironment env,
			Document orderConfirmationInput) throws YFSUserExitException {
		// no process
	}

	@SDFComponent(flows = { "BRB_ORDER_TAKING->VerifyReturnOrderConfirmationUserExit" })
	public Document verifyReturnOrderConfirmation(YFSEnvironment env,
			Document verifyCreateRoUEInput) throws YFSUserExitException {
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to VerifyReturnOrderConfirmation:"
					+ YFCDocument.getDocumentFor(verifyCreateRoUEInput));
		}
		GeneralUtils.extractNodes(verifyCreateRoUEInput,
				"/Order/OrderLines/OrderLine");
		// The sales order is found only through this line-level reference; the return order header
		// carries no link to it.
		String salesOrderHeaderKey = GeneralUtils
				.extractAttribute(
						verifyCreateRoUEInput,
						"/Order/OrderLines/OrderLine/@DerivedFromOrderHeaderKey");

		Document salesOrderDetatils = null;

		if (GeneralUtils.isValidString(salesOrderHeaderKey)) {
			OrderDataAPIUtils orderAPIUtils = new OrderDataAPIUtils();
			// get sales order details
			salesOrderDetatils = orderAPIUtils.getOrderListWithLineOptions(
					env, salesOrderHeaderKey);
			// copy order source to return order
			copyOrderSource(verifyCreateRoUEInput, salesOrderDetatils);

			// These header values are read after copyOrderSource has run, so the orderSource read
			// below is the value just copied from the sales order, not the return order's original
			// one.
			String orderNo = GeneralUtils.extractAttribute(
					verifyCreateRoUEInput, "/Order/@OrderNo");
			String documentType = GeneralUtils.extractAttribute(
					verifyCreateRoUEInput, "/Order/@DocumentType");
			String enterpriseCode = GeneralUtils.extractAttribute(
					verifyCreateRoUEInput, "/Order/@EnterpriseCode");
			String orderSource = GeneralUtils.extractAttribute(
					verifyCreateRoUEInput, "/Order/Extn/@OrderSource");
			// construct ChangeOrder input
			String changeOrderInputXML = String.format(CHANGE_ORDER_INPUT,
					escapeXmlAttribute(orderNo),
					escapeXmlAttribute(documentType),
					escapeXmlAttribute(enterpriseCode),
					escapeXmlAttribute(orderSource));
			Document changeOrderInput = YFCDocument
					.getDocumentFor(changeOrderInputXML).getDocument();
			// changeOrder receives only the order identity and Extn OrderSource, so no other field
			// of the return order is changed by this call. Its output is used only for logging.
			Document changeOrderOutput = invokeAPI(env,
					CallAPIEnum.changeOrder.name(), changeOrderInput);
			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("Input to ChangeOrder:"
						+ YFCDocument.getDocumentFor(changeOrderInput));
				LOGGER.verbose("Output to ChangeOrder:"
						+ YFCDocument.getDocumentFor(changeOrderOutput));

				LOGGER.verbose("Output from VerifyReturnOrderConfirmation:"
						+ YFCDocument.getDocumentFor(verifyCreateRoUEInput));
			}

		} else {
			// Thrown when the header key fails isValidString, with the whole input serialized into
			// the message.
			throw new YFSException(
					"Unable to create Return Order because could not locate sales order header key, sounds something wrong!! Pls check: "
							+ GeneralUtils.convertDocToString(verifyCreateRoUEInput));
		}
		// The returned document also carries the Extn order source set by copyOrderSource.
		return verifyCreateRoUEInput;
	}

	// escapes a value for use inside a single-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		// Null is passed back as null rather than turned into an empty string.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again, e.g. A&B' becomes A&amp;B&apos;.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/**
	 * Reads OrderSource from the first Order of the getOrderList-style output and sets it on the
	 * Extn of the return order input, changing that document in place.
	 */
	private void copyOrderSource(Document verifyCreateRoUEInput,
			Document salesOrderDetatils) {
		String orderSource = GeneralUtils.extractAttribute(salesOrderDetatils,
				"/OrderList/Order/Extn/@OrderSource");
		// An Extn already on the order is reused; otherwise a new one is appended as the last child.
		Element extnEle = (Element) GeneralUtils.extractNode(verifyCreateRoUEInput, "/Order/Extn");
		if (extnEle == null) {
			extnEle = verifyCreateRoUEInput.createElement("Extn");
			verifyCreateRoUEInput.getDocumentElement().appendChild(extnEle);
		}
		extnEle.setAttribute(AttributeNamesEnum.OrderSource.name(),
				orderSource);
	}

	/**
	 * Parses a sample return order with one derived line and prints the sales order header key it
	 * yields, without calling any API.
	 */
	public static void main(String[] args) throws YFSUserExitException {
		String file = "<Order DocumentType='0003' EnterpriseCode='Zenvenia' EntryType='Call Center' OrderNo='Y100004102' SellerOrganizationCode='Zenvenia'>"
				+ " <Extn/>"
				+ " <OrderLines>"
				+ " <OrderLine DerivedFromOrderHeaderKey='20180201074014491192' DerivedFromOrderLineKey='20180201074014491193' LineType='HD' OrderedQty='1.00' OriginalOrderedQty='1.00' PrimeLineNo='1' RemainingQty='1.00' ReturnReason='ECF' StatusQuantity='1.00' SubLineNo='1'>"
				+ " <Item ItemID='10001000' ProductClass='' UnitOfMeasure='EACH'/>"
				+ " <DerivedFromOrder DocumentType='0001' EnterpriseCode='Zenvenia' OrderNo='2018_02_01_HD_001'/>"
				+ " <DerivedFromOrderLine PrimeLineNo='1' SubLineNo='1'>"
				+ " <Item ItemID='10001000' UnitOfMeasure='EACH'/>"
				+ " </DerivedFromOrderLine>" + " </OrderLine>"
				+ " </OrderLines>" + " </Order>";

		Document input = YFCDocument.getDocumentFor(file).getDocument();
		String salesOrderHeaderKey = GeneralUtils
				.extractAttribute(
						input,
						"/Order/OrderLines/OrderLine/@DerivedFromOrderHeaderKey");
		Document salesOrderDetatils = null;
		System.out.println("sales order :" + salesOrderHeaderKey);
		if (GeneralUtils.isValidString(salesOrderHeaderKey)) {
		}
	}
}
