/*
 * Prepares documents for CMS calls in the promising and fulfilment-print flows and computes the
 * delivery date stamped on a container. Each prepareFor method first publishes this API's
 * configured properties through HttpPropertiesData.setProperties. The delivery-options and
 * close-shipment variants then return their input unchanged. prepareForPrintParcelCall also edits
 * its document in place. stampRequestedDeliveryDate sets CustomerPromisedDeliveryDate on the first
 * Container and returns the value it chose.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.integration.wsclient.core.HttpPropertiesData;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMSRequestTransformer extends AbstractCustomAPI {
	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(CMSRequestTransformer.class);

	@SDFComponent(flows = "BRB_PROMISING->GetDeliveryOptions")
	public Document prepareForGetDeliveryOptionsCall(YFSEnvironment env, Document getDeliveryOptionsInput) {
		LOGGER.beginTimer("prepareForGetDeliveryOptionsCall");
		HttpPropertiesData.setProperties(getProperties());
		LOGGER.endTimer("prepareForGetDeliveryOptionsCall");
		return getDeliveryOptionsInput;
	}

	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->CMSPrintParcel")
	public Document prepareForPrintParcelCall(YFSEnvironment env, Document printParcelInput) {

		LOGGER.beginTimer("prepareForPrintParcelCall");

		// Published before the collection check, so both branches leave the properties set.
		HttpPropertiesData.setProperties(getProperties());

		Document printParcelMassageInput = printParcelInput;
		boolean isCollectionPrinting = DataTransferUtils
				.isCollectionPrinting(env);
		// For collection printing the address swap is skipped and only a Context of Collection is
		// added to the Shipments root; the timer is ended here because the method returns early.
		if (isCollectionPrinting) {
			Element shipmentShipmentDetails = printParcelMassageInput
					.getDocumentElement();
			Element shipments = (Element) GeneralUtils.extractNode(
					shipmentShipmentDetails, "/Shipments");
			shipments.setAttribute("Context", "Collection");
			LOGGER.endTimer("prepareForPrintParcelCall");
			return printParcelInput;
		}

		// Use the translated ship-to address, if present, as the shipment's ToAddress
		Element additionalAddress = (Element) GeneralUtils.extractNode(
				printParcelInput,
				"/Containers/Container/Order/AdditionalAddresses/AdditionalAddress[@AddressType = 'TRANSLATED_SHIP_TO']/PersonInfo");

		if (additionalAddress != null) {

			Element toAddress = (Element) GeneralUtils.extractNode(
					printParcelInput, "/Containers/Container/Shipment/ToAddress");
			// The parent is captured before removal because a removed node no longer has one to
			// append to.
			Element shipmentElement = (Element) toAddress.getParentNode();
			shipmentElement.removeChild(toAddress);

			// importNode makes a deep copy, so the PersonInfo stays under AdditionalAddresses
			// while the copy, appended as the Shipment's last child, is renamed to ToAddress with
			// no namespace.
			Node additionalAddressToImport = printParcelInput.importNode(
					additionalAddress, true);
			shipmentElement.appendChild(additionalAddressToImport);
			printParcelInput.renameNode(additionalAddressToImport, null, "ToAddress");
		}

		LOGGER.endTimer("prepareForPrintParcelCall");

		return printParcelInput;
	}

	/**
	 * Chooses a delivery date in one of two modes. If the first Container already carries
	 * CustomerPromisedDeliveryDate, that earlier attempt is moved forward by daysToAdd; otherwise
	 * the earliest customer promised date across the order lines is used, falling back to today.
	 * The result is written onto the container and returned, and an empty string is returned
	 * whenever the date is cleared.
	 */
	public static String stampRequestedDeliveryDate(Document containerDetails,
			int daysToAdd) {

		Element shipmentContainerDetails = containerDetails.getDocumentElement();
		Element container = (Element) GeneralUtils.extractNode(
				shipmentContainerDetails, "//Container");
		String customerPromisedDeliveryDateAttemptedLastTime = null;

		if (container != null) {
			customerPromisedDeliveryDateAttemptedLastTime = container
					.getAttribute(AttributeNamesEnum.CustomerPromisedDeliveryDate
							.name());
		}

		if (GeneralUtils
				.isValidString(customerPromisedDeliveryDateAttemptedLastTime)) {

			String revisedPromiseDate = "";
			// The skip flag is tested on any Container in the document, while the attribute
			// cleared is on the first Container found.
			boolean skipPassingDeliveryDate = GeneralUtils.evaluateBoolean(
					containerDetails, "//Container[@SkipDeliveryDate='Y']");

			if (skipPassingDeliveryDate) {
				container.setAttribute(
						AttributeNamesEnum.CustomerPromisedDeliveryDate
								.name(), revisedPromiseDate);
			} else {
				// If parsing or the date calculation throws, revisedPromiseDate is still empty, so
				// the attribute is cleared and the empty string is returned.
				try {
					Date promisedDate = GeneralUtils
							.convertToDate(customerPromisedDeliveryDateAttemptedLastTime);
					revisedPromiseDate = GeneralUtils.getNextAvailableDate(
							promisedDate, daysToAdd, 0, 0);
					container.setAttribute("CustomerPromisedDeliveryDate",
							revisedPromiseDate);

					LOGGER.info("Will retry CMS call with revised date:"
							+ revisedPromiseDate);
				} catch (Exception e) {
					LOGGER.error(
							"Unable to convert customerPromisedDeliveryDatee text to date due to :"
									+ e.getMessage(), e);
					container.setAttribute(
							AttributeNamesEnum.CustomerPromisedDeliveryDate
									.name(), "");
				}
			}

			return revisedPromiseDate;

		} else {
			// With no earlier attempt, every CustomerPromisedDate OrderDate under all containers'
			// shipment lines is gathered.
			NodeList customerPromisedDates = GeneralUtils
					.extractNodes(
							containerDetails,
							"//Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine/OrderDates/OrderDate[@DateTypeId='"
									+ LiteralValuesEnum.CustomerPromisedDate.name()
									+ "']");

			if (LOGGER.isVerboseEnabled()) {
				LOGGER.verbose("customerPromisedDates" + customerPromisedDates);
			}

			Date earliestCustomerPromisedDate = null;
			if (customerPromisedDates != null) {
				for (int i = 0; i < customerPromisedDates.getLength(); i++) {
					Element customerPromisedDateElement = (Element) customerPromisedDates
							.item(i);
					String committedDate = customerPromisedDateElement
							.getAttribute(AttributeNamesEnum.CommittedDate
									.name());
					String expectedDate = customerPromisedDateElement
							.getAttribute(AttributeNamesEnum.ExpectedDate
									.name());
					String customerPromisedDateText = null;
					// CommittedDate wins when isValidString accepts it; otherwise ExpectedDate is
					// taken as is, and convertToDate decides what it yields.
					if (GeneralUtils.isValidString(committedDate)) {
						customerPromisedDateText = committedDate;
					} else {
						customerPromisedDateText = expectedDate;
					}

					if (customerPromisedDateText != null) {
						try {
							Date customerPromisedDate = GeneralUtils
									.convertToDate(customerPromisedDateText);
							// Keeps the minimum: with parsed dates D+5 then D+3 the earliest
							// becomes D+3. A date that fails to parse is logged and ignored, and a
							// null result never replaces a date already kept.
							if (earliestCustomerPromisedDate != null) {
								if (customerPromisedDate != null
										&& customerPromisedDate
										.before(earliestCustomerPromisedDate)) {
									earliestCustomerPromisedDate = customerPromisedDate;
								}
							} else {
								earliestCustomerPromisedDate = customerPromisedDate;
							}
						} catch (Exception e) {
							LOGGER.error("Unable to convert shipdate text to date due to :"
									+ e.getMessage(), e);
						}
					}
				}
			}

			String customerPromisedDeliveryDate = null;
			// With no usable order dates, today's date is formatted instead.
			if (earliestCustomerPromisedDate != null) {
				customerPromisedDeliveryDate = GeneralUtils
						.getFormattedDate(earliestCustomerPromisedDate);
			} else {
				customerPromisedDeliveryDate = GeneralUtils.getFormattedDate(new Date());
			}

			// Without a Container nothing is stamped, but the computed date is still returned.
			if (container != null) {
				container.setAttribute(AttributeNamesEnum.CustomerPromisedDeliveryDate.name(),
						customerPromisedDeliveryDate);
			}
			return customerPromisedDeliveryDate;

		}

	}

	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->CMSCloseShipment")
	public Document prepareForCloseShipmentCall(YFSEnvironment env, Document confirmShipmentSuccessData) {
		LOGGER.beginTimer("prepareForCloseShipmentCall");
		// As in the delivery-options step, only the properties are published; the shipment data
		// passes through untouched.
		HttpPropertiesData.setProperties(getProperties());
		LOGGER.endTimer("prepareForCloseShipmentCall");
		return confirmShipmentSuccessData;
	}
}
