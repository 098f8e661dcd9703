/*
 * Prepares a sales-order create document before the order is created, editing the DOM and
 * returning it. beforeCreateOrder first checks the ship-to and bill-to addresses through
 * validateOrderAddresses; if that check fails, applyForeignAddressHold appends a hold and creation
 * still goes ahead. OrderDataAPIUtils then reworks the sourcing classification, and each order
 * line gets a fulfillment type. The OLD_STYLE_FT property decides whether that type comes from a
 * property keyed by line type and carrier service code or from PromisingAPIUtils. Last, header and
 * line taxes get a charge category and charge name. main runs the exit locally against an XML
 * file, with hand-built properties and a null environment.
 */
package com.zenvenia.om.ue;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.AddressValidationAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.OrderDataAPIUtils;
import com.zenvenia.om.api.availability.PromisingAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AddressType;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.FulfillmentTypeEnum;
import com.zenvenia.om.common.enums.LineTypeEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.OrderType;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;
import com.yantra.yfs.japi.ue.YFSBeforeCreateOrderUE;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeforeCreateSOUEImpl extends AbstractCustomAPI implements YFSBeforeCreateOrderUE {

	private static YFCLogCategory LOGGER = YFCLogCategory.instance(BeforeCreateSOUEImpl.class);

	/**
	 * Property name whose value becomes the ChargeCategory of every HeaderTax and LineTax.
	 */
	private static final String TAX_CHARGE_CATEGORY_NAME = "TAX_CHARGE_CATEGORY_NAME";
	
	/**
	 * Property name: when its value is true by GeneralUtils.getBooleanValue, fulfillment types
	 * come from <LineType>_<CarrierServiceCode>_FT properties instead of PromisingAPIUtils.
	 */
	private static final String OLD_STYLE_FULFILMENT_TYPE_CALCULATION = "OLD_STYLE_FT";
	
	/**
	 * XPath template with two line-type slots; it is true when at least one order line has either
	 * type, e.g. one CIS line among any number of others.
	 */
	private static final String ORDER_HAS_LINETYPES = "count (/Order/OrderLines/OrderLine[@LineType='%s' or @LineType ='%s']) > 0";
	
	@Override
	public String beforeCreateOrder(YFSEnvironment env, String arg1) throws YFSUserExitException {
		// The string variant returns null; only the Document variant below does any work.
		return null;
	}

	@Override
	@SDFComponent(flows="BRB_ORDER_TAKING->BeforeCreateSalesOrderUserExit")
	public Document beforeCreateOrder(YFSEnvironment env, Document createOrderInput) throws YFSUserExitException {
		
		// The guard avoids serialising the whole document when verbose logging is off.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Input to BeforeCreateSOUEImpl:" + YFCDocument.getDocumentFor(createOrderInput));
		}
		
		// A failed address check does not block creation; it only adds a hold to the order.
		if (!validateOrderAddresses(createOrderInput)) {
			applyForeignAddressHold(createOrderInput);
		}

		// Read from the caller's document before massageSourcingClassification may return another
		// one; the same code is passed to every per-line fulfillment lookup.
		String enterpriseCode = createOrderInput.getDocumentElement().getAttribute(AttributeNamesEnum.EnterpriseCode.name());

		OrderDataAPIUtils orderDataUtil = new OrderDataAPIUtils();
		// The returned document replaces the input, so every later XPath lookup and createElement
		// call works on it.
		createOrderInput = orderDataUtil.massageSourcingClassification(env, createOrderInput);

		//Populate Fulfillment type
		NodeList orderLines = GeneralUtils.extractNodes(createOrderInput, "/Order/OrderLines/OrderLine");

		for (int i = 0; i < orderLines.getLength(); i++) {
			Element orderLine = (Element) orderLines.item(i);
			
			// The switch is a property, not a line attribute.
			String oldStyleParameter = getProperty(OLD_STYLE_FULFILMENT_TYPE_CALCULATION);
			boolean oldStyle = GeneralUtils.getBooleanValue(oldStyleParameter);
			if (oldStyle) {
				//Populate Fulfillment type
				populateOldStyleFulfilmentType(env, orderLine, enterpriseCode);
			} else {
				//Populate Fulfillment type
				PromisingAPIUtils.populateFulfillmentType(env, orderLine, enterpriseCode);
				// Read only after PromisingAPIUtils has had the chance to set it on the line.
				String fulfilmentType = orderLine.getAttribute(AttributeNamesEnum.FulfillmentType.name());
				
				//For legacy store fulfilment the pickup store is taken from a custom line attribute
				boolean isLegacyStoreFulfilment = GeneralUtils.getBooleanValue(orderLine.getAttribute(AttributeNamesEnum.ExtnLegacy.name()));
				// For legacy lines, the line's ExtnPickupStore is copied into Extn/@PickupStore,
				// creating the Extn child if the line has none; a missing ExtnPickupStore gives an
				// empty string, because DOM getAttribute returns "" for absent attributes.
				if (isLegacyStoreFulfilment) {
					Element extnShipNode = (Element) GeneralUtils.extractNode(orderLine, "./Extn");
					String shipNode = orderLine.getAttribute(AttributeNamesEnum.ExtnPickupStore.name());
					if (extnShipNode == null) {
						extnShipNode = createOrderInput.createElement("Extn");
						extnShipNode.setAttribute(AttributeNamesEnum.PickupStore.name(), shipNode);
						orderLine.appendChild(createOrderInput.importNode(extnShipNode, true));
					} else {
						extnShipNode.setAttribute(AttributeNamesEnum.PickupStore.name(), shipNode);
					}
				}
				
				// Matched case-insensitively. Sourcing is pinned to the line's own ShipNode with
				// inventory check code NOINV; a line without ShipNode gets an empty Node
				// attribute.
				if (FulfillmentTypeEnum.PU_REGIONAL_PERSONALIZATION.name().equalsIgnoreCase(fulfilmentType)) {
					//Add a default OrderLineSourcingControl with no inventory check at the line's ship node
					Element sourcingControls = createOrderInput.createElement("OrderLineSourcingControls");
					orderLine.appendChild(sourcingControls);
					Element sourcingControl = createOrderInput.createElement("OrderLineSourcingControl");
					sourcingControls.appendChild(sourcingControl);
					sourcingControl.setAttribute(AttributeNamesEnum.InventoryCheckCode.name(), LiteralValuesEnum.NOINV.name());
					String shipNode = orderLine.getAttribute(AttributeNamesEnum.ShipNode.name());
					sourcingControl.setAttribute(AttributeNamesEnum.Node.name(), shipNode);
					
				}
			}
			
		}
		
		// Header taxes and line taxes get the same treatment; the line-tax XPath spans all order
		// lines in one pass.
		populateTaxChargeTypes(createOrderInput, "/Order/HeaderTaxes/HeaderTax");
		populateTaxChargeTypes(createOrderInput, "/Order/OrderLines/OrderLine/LineTaxes/LineTax");
		
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Output from BeforeCreateSOUEImpl:" + YFCDocument.getDocumentFor(createOrderInput));
		}

		// The same document reassigned above is returned, carrying every edit.
		return createOrderInput;
	}

	/**
	 * For each tax element the XPath matches, sets ChargeName to that element's own TaxName and
	 * ChargeCategory to the configured default, e.g. TaxName="VAT" gives ChargeName="VAT". If
	 * nothing matches, the document is left unchanged.
	 */
	private void populateTaxChargeTypes(Document createOrderInput, String taxElementsXpath) {
		NodeList taxElements = GeneralUtils.extractNodes(createOrderInput, taxElementsXpath);
		// Read once per call, so all taxes on this path share one category.
		String defaultChargeCategoryForTax = getProperty(TAX_CHARGE_CATEGORY_NAME);
		if (GeneralUtils.isValidNodeList(taxElements)) {
			for (int i = 0; i < taxElements.getLength(); i++) {
				Element taxElement = (Element) taxElements.item(i);
				String taxName = taxElement.getAttribute(AttributeNamesEnum.TaxName.name());

				taxElement.setAttribute(AttributeNamesEnum.ChargeCategory.name(), defaultChargeCategoryForTax);
				taxElement.setAttribute(AttributeNamesEnum.ChargeName.name(), taxName);
			}
		}
	}

	/**
	 * Builds the key <LineType>_<CarrierServiceCode>_FT; e.g. LineType HD with carrier STANDARD
	 * gives HD_STANDARD_FT, which the test properties map to HD. When the line's option item is a
	 * central model service item according to CommonCodeAPIUtils, the line's Item also gets
	 * ProductClass GLOBAL.
	 */
	private void populateOldStyleFulfilmentType(YFSEnvironment env, Element orderline, String enterpriseCode) {
		// Set Fulfillment type from the configured <LineType>_<CarrierServiceCode>_FT property
		String lineType = orderline.getAttribute(AttributeNamesEnum.LineType.name());
		String carrierServiceCode = orderline.getAttribute(AttributeNamesEnum.CarrierServiceCode.name());
		
		String fulfilmentKey = String.format("%s_%s_FT", lineType, carrierServiceCode);
		String fulfilmentType = getProperty(fulfilmentKey);
		// A missing property becomes "", so FulfillmentType is written on every call and is never
		// null.
		fulfilmentType = fulfilmentType == null ? "" : fulfilmentType;
		
		// Logged at info level whether or not verbose logging is on.
		LOGGER.info(String.format("optional item:%s::%s == %s%n", orderline.getAttribute("PrimeLineNo"), 
				GeneralUtils.extractNode(orderline, "./Item"),
				GeneralUtils.extractAttribute(orderline, ".//@OptionItemID")));
			// Only the first OrderLineOption under OrderLineOptions is examined; lines without one
			// skip the product class step.
			Element orderLineOption = (Element) GeneralUtils.extractNode(orderline, "./OrderLineOptions/OrderLineOption");
			if (orderLineOption != null) {
				String optionalItemID = orderLineOption.getAttribute(AttributeNamesEnum.OptionItemID.name());
				if (GeneralUtils.isValidString(optionalItemID)) {
					CommonCodeAPIUtils masterDataApiUtils = new CommonCodeAPIUtils();
					boolean centralModelService = masterDataApiUtils.isCentralModelServiceItem(env, enterpriseCode, optionalItemID);
					
					if (centralModelService) {
						Element item = (Element) GeneralUtils.extractNode(orderline, "./Item");
						item.setAttribute(AttributeNamesEnum.ProductClass.name(), "GLOBAL");
					}
				}
			}
			
		// Written after the product class step and regardless of its outcome.
		orderline.setAttribute(AttributeNamesEnum.FulfillmentType.name(), fulfilmentType);
	}

	/**
	 * Returns true when the order is exempt or both addresses pass AddressValidationAPI, and false
	 * at the first failure, with ship-to checked before bill-to. An order is exempt when it is
	 * from a Chinese website and has a CIS or RIS line, or when it resolves to OrderType BBA_JP.
	 * The order's SourcingClassification is passed to the validator as the site id.
	 */
	private boolean validateOrderAddresses(Document createOrderInput) {

		Element orderElement = createOrderInput.getDocumentElement();
		String siteId = orderElement.getAttribute(AttributeNamesEnum.SourcingClassification.name());
		
		// The validator receives the exit's configured properties together with the site id.
		AddressValidationAPI addressValidationApi = new AddressValidationAPI(getProperties(), siteId);
		
		//Exclude address validation check for CN CIS and RIS orders
		if (addressValidationApi.isChineseWebsite()) {
			// With the two enum names filled in, the test is whether any order line has LineType
			// 'CIS' or 'RIS'.
			String isPickupOrderXPath = String.format(ORDER_HAS_LINETYPES, LineTypeEnum.CIS.name(), LineTypeEnum.RIS.name());
			boolean isPickupOrder = GeneralUtils.evaluateBoolean(createOrderInput, isPickupOrderXPath);
			if (isPickupOrder) {
				LOGGER.verbose("Address validation not required for CN CIS/RIS orders");
				return true;
			}
		}

		//Excluding Address Validation for Japan Store Orders.
		OrderType orderSource = OrderType.resolveFromOrderSource(createOrderInput);
		boolean isOrderTypeJapan = OrderType.BBA_JP.equals(orderSource);
		if(isOrderTypeJapan)
		{
			LOGGER.verbose("Address validation not required for ISETAN and HANKYU Orders");
			return true;
		}
		
		// A ship-to failure returns false without checking the bill-to address.
		Element shipToAddress = (Element) GeneralUtils.extractNode(createOrderInput, "/Order/PersonInfoShipTo");
		boolean isValidShippingAddress = addressValidationApi.isValidAddress(shipToAddress, AddressType.SHIP_TO);
		if (!isValidShippingAddress) {
			LOGGER.verbose(String.format("Invalid ShipToAddress passed in from the site %s - address: %s", siteId, YFCDocument.getNodeFor(shipToAddress)));
			return false;
		}
		
		Element billToAddress = (Element) GeneralUtils.extractNode(createOrderInput, "/Order/PersonInfoBillTo");
		boolean isValidBillingAddress = addressValidationApi.isValidAddress(billToAddress, AddressType.BILL_TO);
		if (!isValidBillingAddress) {
			LOGGER.verbose(String.format("Invalid billToAddress passed in from the site %s - address: %s", siteId, YFCDocument.getNodeFor(billToAddress)));
			return false;
		}
		
		return true;
	}

	/**
	 * Reuses an existing OrderHoldTypes container or appends a new one under Order, then appends a
	 * FOREIGN_ADDRESS_HOLD entry with Status 1100.
	 */
	private void applyForeignAddressHold(Document createOrderInput) {
		Element orderElement = createOrderInput.getDocumentElement();
		Element orderHolds = (Element) GeneralUtils.extractNode(createOrderInput, "/Order/OrderHoldTypes");
		if (orderHolds == null) {
			
			orderHolds = createOrderInput.createElement("OrderHoldTypes");
			orderElement.appendChild(orderHolds);
			
		}
		
		Element foreignAddressHold = createOrderInput.createElement("OrderHoldType");
		foreignAddressHold.setAttribute("HoldType", "FOREIGN_ADDRESS_HOLD");
		foreignAddressHold.setAttribute("Status", "1100");
		orderHolds.appendChild(foreignAddressHold);
	}

	public static void main(String[] args) {
		
		testBeforeOrderCreationUE();

	}

	/**
	 * Loads the input XML from a local path, sets properties matching keys read by the exit and
	 * its address validator, and runs with a null environment; any exception is printed rather
	 * than thrown.
	 */
	private static void testBeforeOrderCreationUE() {
		
		String filePath = "C:\\GSOT\\examplecorp\\poc\\BeforeCreateSOInput.txt";
		
		try {
			
			YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
			BeforeCreateSOUEImpl beforeCreateSOUEImpl = new BeforeCreateSOUEImpl();
			
			Properties properties = new Properties();
			properties.put("CN_ADDRESS_ATTRIBUTES_TO_VALIDATE", "FirstName,LastName,Company,AddressLine1,AddressLine2,AddressLine3,AddressLine4,City");
			properties.put("ROW_ADDRESS_ATTRIBUTES_TO_VALIDATE", "FirstName,LastName,Company,AddressLine1,AddressLine2,AddressLine3,AddressLine4,ZipCode,City,State,Country");
			properties.put("CHINA_SITE_ID", "store_cn");
			
			// These pairs follow the <LineType>_<CarrierServiceCode>_FT key format read by
			// populateOldStyleFulfilmentType; this class never reads the _LOS keys.
			properties.put("HD_STANDARD_FT", "HD");
			properties.put("HD_STANDARD_LOS", "STANDARD");
			properties.put("CIS_SAMEDAY_FT", "CISSD");
			properties.put("CIS_SAMEDAY_LOS", "CISSD");
			
			beforeCreateSOUEImpl.setProperties(properties);
			
			Document output = beforeCreateSOUEImpl.beforeCreateOrder(null, inputDocument.getDocument());
			System.out.println("Output:" + GeneralUtils.convertDocToString(output));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same setup and call as testBeforeOrderCreationUE.
	 */
	private static void testFulfillmentTypePopulation() {
		
		String filePath = "C:\\GSOT\\examplecorp\\poc\\BeforeCreateSOInput.txt";
		
		try {
			
			YFCDocument inputDocument = YFCDocument.getDocumentForXMLFile(filePath);
			BeforeCreateSOUEImpl beforeCreateSOUEImpl = new BeforeCreateSOUEImpl();
			
			Properties properties = new Properties();
			properties.put("CN_ADDRESS_ATTRIBUTES_TO_VALIDATE", "FirstName,LastName,Company,AddressLine1,AddressLine2,AddressLine3,AddressLine4,City");
			properties.put("ROW_ADDRESS_ATTRIBUTES_TO_VALIDATE", "FirstName,LastName,Company,AddressLine1,AddressLine2,AddressLine3,AddressLine4,ZipCode,City,State,Country");
			properties.put("CHINA_SITE_ID", "store_cn");
			
			properties.put("HD_STANDARD_FT", "HD");
			properties.put("HD_STANDARD_LOS", "STANDARD");
			properties.put("CIS_SAMEDAY_FT", "CISSD");
			properties.put("CIS_SAMEDAY_LOS", "CISSD");
			
			beforeCreateSOUEImpl.setProperties(properties);
			
			Document output = beforeCreateSOUEImpl.beforeCreateOrder(null, inputDocument.getDocument());
			System.out.println("Output:" + GeneralUtils.convertDocToString(output));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
