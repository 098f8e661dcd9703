/*
 * Turns fulfilment XML into JSON request strings for printed documents: despatch notes, commercial
 * invoice, return note, return label, despatch label, gift message and transfer note. Each
 * transform method first asks DataTransferUtils.isCollectionPrinting(env) which layout to read.
 * True means a Shipments root with the Order under each Shipment; false means a Containers root
 * with Order and Shipment under each Container. The method then copies attributes into an object
 * held under the single key "d" and serialises it. Any failure is logged and rethrown as a
 * YFSException with code ERR001. The prepareForPrint methods are bound to flow steps and return
 * their input unchanged, and the class keeps no state besides its static logger.
 */
package com.zenvenia.om.integration.wsclient;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.io.File;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class SAPTransformerUtil.
 */
public class SAPTransformerUtil {
	
	/**
	 * Shared by every method. The verbose calls are guarded so the whole input document is only
	 * converted to text when verbose logging is on.
	 */
	private static final YFCLogCategory LOGGER = YFCLogCategory.instance(SAPTransformerUtil.class);

	/**
	 * Tranform despatch notes request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformDespatchNotesRequest(YFSEnvironment env, Document inputXML) {
		// Stays null until the JSON is serialised. Every exception is rethrown, so a normal return
		// always carries the finished JSON text.
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"The Input document to transformDespatchNotesRequest method:" + GeneralUtils.convertDocToString(inputXML));
		}
		try {
			// This flag decides every path below. In collection printing an OrderLine sits under
			// Shipment/ShipmentLines/ShipmentLine. Otherwise it sits under
			// Container/ContainerDetails/ContainerDetail/ShipmentLine. Relative paths such as
			// ./../@Quantity depend on which layout was chosen.
			boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

			Element orderData = null;
			Element shipment = null;
			NodeList orderLines = null;

			if (isCollectionPrinting) {
				// A single order and shipment element are read for the header fields, while the
				// order lines come back as a NodeList and drive the item array.
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
			} else {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
			}
			// The payment method is null-checked further down, but both addresses are read without
			// a check. A document lacking PersonInfoBillTo or ToAddress therefore fails inside the
			// try and surfaces as the ERR001 YFSException.
			Element paymentMethod = (Element) GeneralUtils.extractNode(orderData, "./PaymentMethods/PaymentMethod");
			Element billToAddress = (Element) GeneralUtils.extractNode(orderData, "./PersonInfoBillTo");
			Element shipToAddress = (Element) GeneralUtils.extractNode(shipment, "./ToAddress");

			// The output shape is {"d": {...}}. The inner object is attached first and then filled
			// with header fields and the item array.
			JSONObject despatchNotes = new JSONObject();

			JSONObject despatchNotesRequest = new JSONObject();
			despatchNotes.put("d", despatchNotesRequest);

			// Kept in a local because each order line also uses it to pick a localised item
			// description.
			String language = GeneralUtils.extractAttribute(orderData, "./Extn/@Language");

			// The key names are case-sensitive and differ between methods, for example
			// "STR_Order_Number" here and "Str_Order_Number" in the return note. Copy them exactly
			// when adding or moving fields.
			despatchNotesRequest.put("STR_Order_Number", orderData.getAttribute(AttributeNamesEnum.OrderNo.name()));
			despatchNotesRequest.put("Language", language);
			despatchNotesRequest.put("Order_Date", orderData.getAttribute(AttributeNamesEnum.OrderDate.name()));
			String extnPartnerOrdNo = GeneralUtils.extractAttribute(orderData, "./Extn/@ExtnPartnerOrdNo");
			despatchNotesRequest.put("Partner_Order_Number", extnPartnerOrdNo);
			// DOM getAttribute returns an empty string for an attribute that is absent. A missing
			// address part therefore becomes "" in the JSON, not null and not a missing key.
			despatchNotesRequest.put("Ship_First_Name", shipToAddress.getAttribute("FirstName"));
			despatchNotesRequest.put("Ship_Last_Name", shipToAddress.getAttribute("LastName"));
			despatchNotesRequest.put("Ship_Addr1", shipToAddress.getAttribute("AddressLine1"));
			despatchNotesRequest.put("Ship_Addr2", shipToAddress.getAttribute("AddressLine2"));
			despatchNotesRequest.put("Ship_Addr3", shipToAddress.getAttribute("AddressLine3"));
			despatchNotesRequest.put("Ship_City", shipToAddress.getAttribute("City"));
			despatchNotesRequest.put("Ship_State", shipToAddress.getAttribute("State"));
			despatchNotesRequest.put("Ship_Country", shipToAddress.getAttribute("Country"));
			despatchNotesRequest.put("Ship_PostCode", shipToAddress.getAttribute("ZipCode"));

			despatchNotesRequest.put("Bill_First_Name", billToAddress.getAttribute("FirstName"));
			despatchNotesRequest.put("Bill_Last_Name", billToAddress.getAttribute("LastName"));
			despatchNotesRequest.put("Bill_Addr1", billToAddress.getAttribute("AddressLine1"));
			despatchNotesRequest.put("Bill_Addr2", billToAddress.getAttribute("AddressLine2"));
			despatchNotesRequest.put("Bill_Addr3", billToAddress.getAttribute("AddressLine3"));
			despatchNotesRequest.put("Bill_City", billToAddress.getAttribute("City"));
			despatchNotesRequest.put("Bill_State", billToAddress.getAttribute("State"));
			despatchNotesRequest.put("Bill_Country", billToAddress.getAttribute("Country"));
			despatchNotesRequest.put("Bill_PostCode", billToAddress.getAttribute("ZipCode"));

			// ShipNode is read from the ShipNode child element, while AssignedToUserID is an
			// attribute of the shipment itself.
			despatchNotesRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			despatchNotesRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));

			// Ship_To_Country and Country_Despatch both repeat the ship-to Country already sent as
			// Ship_Country. The commercial invoice instead takes Country_Despatch from
			// FromAddress.
			despatchNotesRequest.put("Ship_To_Country", shipToAddress.getAttribute("Country"));
			despatchNotesRequest.put("Currency", GeneralUtils.extractAttribute(orderData, "./PriceInfo/@Currency"));
			despatchNotesRequest.put("Country_Despatch", shipToAddress.getAttribute("Country"));
			// The gift flag is taken from the order's own OrderLines path, not from the order
			// lines in the shipment being printed.
			despatchNotesRequest.put("Gift_Flag",
					GeneralUtils.extractAttribute(orderData, "./OrderLines/OrderLine/@GiftFlag"));

			// The header charges are picked by name: SHIPPING_CHARGE gives the charge,
			// DELIVERY_TAX the tax, and SHIPPING_DISCOUNT the discount. The spaces around '=' in
			// the discount predicate make no difference to XPath.
			despatchNotesRequest.put("Delivery_Charge",
					GeneralUtils.extractAttribute(orderData,
							"./HeaderCharges/HeaderCharge[@ChargeName='SHIPPING_CHARGE']/@ChargeAmount"));
			despatchNotesRequest.put("Delivery_Tax",
					GeneralUtils.extractAttribute(orderData, "./HeaderTaxes/HeaderTax[@TaxName='DELIVERY_TAX']/@Tax"));
			despatchNotesRequest.put("Delivery_Discount",
					GeneralUtils.extractAttribute(orderData,
							"./HeaderCharges/HeaderCharge[@ChargeName ='SHIPPING_DISCOUNT']/@ChargeAmount"));

			// Delivery_SKU carries the shipment's CarrierServiceCode, the same source the despatch
			// label uses.
			despatchNotesRequest.put("Delivery_SKU", shipment.getAttribute("CarrierServiceCode"));

			// Payment Details

			String paymentReference = "";
			// The payment fields default to "" so Payment_Type, Payment_Ref and Card_No are always
			// present, even when the order has no PaymentMethod.
			String creditCardNo = "";
			String paymentType = "";
			if (paymentMethod != null) {
				paymentReference = paymentMethod.getAttribute("PaymentReference1");
				creditCardNo = paymentMethod.getAttribute("CreditCardNo");
				paymentType = paymentMethod.getAttribute("PaymentType");
				// The comparison ignores case against the enum constant's name "CreditCard". So
				// PaymentType "creditcard" or "CREDITCARD" is replaced by the CreditCardType
				// attribute, while "CREDIT_CARD" is not matched and is sent as it is.
				if (LiteralValuesEnum.CreditCard.name().equalsIgnoreCase(paymentType)) {
					paymentType = paymentMethod.getAttribute(AttributeNamesEnum.CreditCardType.name());
				}
			}

			despatchNotesRequest.put("Payment_Type", paymentType);
			despatchNotesRequest.put("Payment_Ref", paymentReference);
			despatchNotesRequest.put("Card_No", creditCardNo);

			// The array is attached under ShipNote_ISet and gets one object per order line, in
			// NodeList order. With no lines it stays empty but the key is still sent.
			JSONArray itemSets = new JSONArray();
			despatchNotesRequest.put("ShipNote_ISet", itemSets);
			for (int i = 0; i < orderLines.getLength(); i++) {
				Element itemDetail = (Element) orderLines.item(i);
				// LinePriceInfo and ItemDetails are dereferenced directly below, so each order
				// line must carry both elements.
				Element priceInfo = (Element) GeneralUtils.extractNode(itemDetail, "./LinePriceInfo");
				Element itemList = (Element) GeneralUtils.extractNode(itemDetail, "./ItemDetails");
				Element itemAliasList = (Element) GeneralUtils.extractNode(itemList, "./ItemAliasList");

				JSONObject itemJsonData = new JSONObject();
				itemJsonData.put("Item_Number", itemList.getAttribute(AttributeNamesEnum.ItemID.name()));
				// getValue turns an EAN that isValidString rejects into "", so Item_EAN is always
				// a string.
				itemJsonData.put("Item_EAN", getValue(GeneralUtils.extractAttribute(itemAliasList,
						"./ItemAlias[@AliasName = 'EAN']/@AliasValue")));
				// Line type and discount code are read through the current itemDetail.
				itemJsonData.put("Item_Line_Type",
						GeneralUtils.extractAttribute(itemDetail, "./@LineType"));
				// Both conditions must hold: a charge with category DISCOUNT but another name does
				// not count. Its Reference attribute is the value sent.
				itemJsonData.put("Item_Discount_Code",
						GeneralUtils.extractAttribute(itemDetail,
								"./LineCharges/LineCharge[@ChargeCategory = 'DISCOUNT' and @ChargeName = 'PROMOTIONAL_DISCOUNT']/@Reference"));
				// The description is looked up in the ItemLocale whose Language equals the order's
				// language. That value is joined into the XPath text as a quoted literal.
				String item_Desc = GeneralUtils.extractAttribute(itemList, "./ItemLocaleList/ItemLocale[@Language='"
						+ language + "']/PrimaryInformation/@ExtendedDisplayDescription");
				// Fallback when no valid localised description is found. Example: order language
				// "fr" with no "fr" ItemLocale makes item_Desc invalid, so the line's
				// Item/@ItemDesc is sent instead.
				if (!GeneralUtils.isValidString(item_Desc)) {
					itemJsonData.put("Item_Desc", GeneralUtils.extractAttribute(itemDetail, "./Item/@ItemDesc"));
				} else {
					itemJsonData.put("Item_Desc", item_Desc);
				}

				// The size comes from the ItemLocale matching the ship-to country, with the GB
				// locale as fallback. Example: shipping to "US" with no US locale sends the GB
				// Extn/@Size.
				String shppingCountry = shipToAddress.getAttribute("Country");
				String size = GeneralUtils.extractAttribute(itemList,
						"./ItemLocaleList/ItemLocale[@Country='" + shppingCountry + "']/Extn/@Size");
				if (!GeneralUtils.isValidString(size)) {
					itemJsonData.put("Item_Size", GeneralUtils.extractAttribute(itemList,
							"./ItemLocaleList/ItemLocale[@Country='GB']/Extn/@Size"));
				} else {
					itemJsonData.put("Item_Size", size);
				}
				// Colour is read from the order line's own Extn, not from the item details.
				itemJsonData.put("Item_Colour", GeneralUtils.extractAttribute(itemDetail, "./Extn/@ColourName"));
				// The quantity is read from the shipped record, not the order line. In collection
				// printing the parent of OrderLine is ShipmentLine, so ./.. gives the shipment
				// line quantity. In container mode ./../.. goes OrderLine → ShipmentLine →
				// ContainerDetail and gives the packed quantity.
				if (isCollectionPrinting) {
					itemJsonData.put("Item_Qty", GeneralUtils.extractAttribute(itemDetail, "./../@Quantity"));
				} else {
					itemJsonData.put("Item_Qty", GeneralUtils.extractAttribute(itemDetail, "./../../@Quantity"));
				}
				// The unit price comes from LinePriceInfo. The discount is the per-unit amount of
				// the PROMOTIONAL_DISCOUNT line charge.
				itemJsonData.put("Item_Price", priceInfo.getAttribute("UnitPrice"));
				itemJsonData.put("Item_Discount",
						GeneralUtils.extractAttribute(itemDetail,
								"./LineCharges/LineCharge[@ChargeName='PROMOTIONAL_DISCOUNT']/@ChargePerUnit"));
				// Item tax and Mono tax are both read from Reference_3 of a line tax, SALES_TAX
				// for the item and VAS_TAX for the option.
				itemJsonData.put("Item_Tax", GeneralUtils.extractAttribute(itemDetail,
						"./LineTaxes/LineTax[@TaxName='SALES_TAX']/@Reference_3"));
				// The Mono_ fields describe the line's OrderLineOption: its price, SKU and
				// description, plus the SERVICE_DISCOUNT charge and VAS_TAX tax.
				itemJsonData.put("Mono_Price",
						GeneralUtils.extractAttribute(itemDetail, "./OrderLineOptions/OrderLineOption/@UnitPrice"));
				itemJsonData.put("Mono_Discount",
						GeneralUtils.extractAttribute(itemDetail,
								"./LineCharges/LineCharge[@ChargeName='SERVICE_DISCOUNT']/@ChargePerUnit"));
				itemJsonData.put("Mono_Item_SKU",
						GeneralUtils.extractAttribute(itemDetail, "./OrderLineOptions/OrderLineOption/@OptionItemID"));
				itemJsonData.put("Mono_Item_Desc", GeneralUtils.extractAttribute(itemDetail,
						"./OrderLineOptions/OrderLineOption/@OptionDescription"));
				itemJsonData.put("Mono_Tax", GeneralUtils.extractAttribute(itemDetail,
						"./LineTaxes/LineTax[@TaxName='VAS_TAX']/@Reference_3"));

				// The object is appended only after all of its fields are set, so each array entry
				// is complete.
				itemSets.add(itemJsonData);
			}
			// Serialised once every header field and line is in place. This is the only point
			// where jsonRequestData gets a value.
			jsonRequestData = despatchNotes.toString();

		} catch (Exception e) {
			// Any exception ends here, including failed casts, missing elements and JSON errors.
			// The stack trace is printed, logged, and wrapped so callers only ever see a
			// YFSException.
			e.printStackTrace();
			// This message text is shared by every transform method except the transfer note, so
			// the method name in the verbose logs is what tells them apart.
			String message = "Unable to transform despatch notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformDespatchNotesRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Returns the input if it is a valid string, otherwise an empty string.
	 *
	 * @param inputData
	 *            the input data
	 * @return the string
	 */
	private String getValue(String inputData) {
		// Logs the raw value before checking it. GeneralUtils.isValidString decides; any rejected
		// value becomes "". Both callers use it for EAN aliases.
		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("isValidString Value Name:" + inputData);
		}
		if (GeneralUtils.isValidString(inputData)) {
			return inputData;
		} else {
			return "";
		}

	}

	/**
	 * Transform commercial invoice request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformCommercialInvoiceRequest(YFSEnvironment env, Document inputXML) {
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("The Input document to transformCommercialInvoiceRequest method:"
					+ GeneralUtils.convertDocToString(inputXML));
		}
		try {
			// The same layout choice as the despatch notes. Here ParcelData is also reached
			// through relative paths from the order.
			boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

			Element orderData = null;
			Element shipment = null;
			NodeList orderLines = null;

			if (isCollectionPrinting) {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
			} else {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
			}
			// No payment method is read for the invoice. FromAddress is read in addition to the
			// two addresses used by the despatch notes.
			Element billToAddress = (Element) GeneralUtils.extractNode(orderData, "./PersonInfoBillTo");
			Element shipToAddress = (Element) GeneralUtils.extractNode(shipment, "./ToAddress");
			Element shipFromAddress = (Element) GeneralUtils.extractNode(shipment, "./FromAddress");

			JSONObject despatchNotes = new JSONObject();

			JSONObject despatchNotesRequest = new JSONObject();
			despatchNotes.put("d", despatchNotesRequest);

			String language = GeneralUtils.extractAttribute(orderData, "./Extn/@Language");

			despatchNotesRequest.put("STR_Order_Number", orderData.getAttribute(AttributeNamesEnum.OrderNo.name()));
			despatchNotesRequest.put("Language", language);
			despatchNotesRequest.put("Ship_First_Name", shipToAddress.getAttribute("FirstName"));
			despatchNotesRequest.put("Ship_Last_Name", shipToAddress.getAttribute("LastName"));
			despatchNotesRequest.put("Ship_Addr1", shipToAddress.getAttribute("AddressLine1"));
			despatchNotesRequest.put("Ship_Addr2", shipToAddress.getAttribute("AddressLine2"));
			despatchNotesRequest.put("Ship_Addr3", shipToAddress.getAttribute("AddressLine3"));
			despatchNotesRequest.put("Ship_City", shipToAddress.getAttribute("City"));
			despatchNotesRequest.put("Ship_State", shipToAddress.getAttribute("State"));
			despatchNotesRequest.put("Ship_To_Country", shipToAddress.getAttribute("Country"));
			// The county keys are always sent as empty strings, so the key set is fixed whatever
			// the address holds.
			despatchNotesRequest.put("Ship_To_County", "");
			despatchNotesRequest.put("Ship_PostCode", shipToAddress.getAttribute("ZipCode"));
			// The telephone numbers come from DayPhone on each address.
			despatchNotesRequest.put("Ship_Telephone", shipToAddress.getAttribute("DayPhone"));

			despatchNotesRequest.put("Bill_First_Name", billToAddress.getAttribute("FirstName"));
			despatchNotesRequest.put("Bill_Last_Name", billToAddress.getAttribute("LastName"));
			despatchNotesRequest.put("Bill_Addr1", billToAddress.getAttribute("AddressLine1"));
			despatchNotesRequest.put("Bill_Addr2", billToAddress.getAttribute("AddressLine2"));
			despatchNotesRequest.put("Bill_Addr3", billToAddress.getAttribute("AddressLine3"));
			despatchNotesRequest.put("Bill_City", billToAddress.getAttribute("City"));
			despatchNotesRequest.put("Bill_State", billToAddress.getAttribute("State"));
			despatchNotesRequest.put("Bill_Country", billToAddress.getAttribute("Country"));
			despatchNotesRequest.put("Bill_County", "");
			despatchNotesRequest.put("Bill_PostCode", billToAddress.getAttribute("ZipCode"));
			despatchNotesRequest.put("Bill_Telephone", billToAddress.getAttribute("DayPhone"));

			despatchNotesRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			despatchNotesRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));

			despatchNotesRequest.put("Currency", GeneralUtils.extractAttribute(orderData, "./PriceInfo/@Currency"));
			// Unlike the despatch notes, the despatch country here is the ship-from country.
			despatchNotesRequest.put("Country_Despatch", shipFromAddress.getAttribute("Country"));
			// The path climbs two levels from the order to the root and then goes down to
			// ParcelData. In container mode that is Order → Container → Containers/ParcelData; in
			// collection mode Order → Shipment → Shipments/ParcelData. The tracking number uses
			// the same route.
			despatchNotesRequest.put("Carrier",
					GeneralUtils.extractAttribute(orderData, "./../../ParcelData/@CarrierName"));
			despatchNotesRequest.put("Shipment_Number", shipment.getAttribute("ShipmentNo"));
			despatchNotesRequest.put("Tracking_Number",
					GeneralUtils.extractAttribute(orderData, "./../../ParcelData/@TrackingNo"));
			// ActualWeight is read from the order's parent, which is the Container or the Shipment
			// depending on the layout.
			despatchNotesRequest.put("Gross_Weight", GeneralUtils.extractAttribute(orderData, "./../@ActualWeight"));
			despatchNotesRequest.put("Delivery_Charge",
					GeneralUtils.extractAttribute(orderData,
							"./HeaderCharges/HeaderCharge[@ChargeName='SHIPPING_CHARGE']/@ChargeAmount"));
			despatchNotesRequest.put("Delivery_Tax",
					GeneralUtils.extractAttribute(orderData, "./HeaderTaxes/HeaderTax[@TaxName='DELIVERY_TAX']/@Tax"));

			// Taken from the root element, whether that is Shipments or Containers. An absent
			// InvoiceFlag is sent as "".
			despatchNotesRequest.put("Output_Type", inputXML.getDocumentElement().getAttribute("InvoiceFlag"));

			JSONArray itemSets = new JSONArray();
			// Same per-line walk as the despatch notes under a different key, without colour, EAN,
			// line type or discount code, and with Country_Origin added.
			despatchNotesRequest.put("CommercialInvoice_ISet", itemSets);
			for (int i = 0; i < orderLines.getLength(); i++) {
				Element itemDetail = (Element) orderLines.item(i);
				Element priceInfo = (Element) GeneralUtils.extractNode(itemDetail, "./LinePriceInfo");
				Element itemList = (Element) GeneralUtils.extractNode(itemDetail, "./ItemDetails");

				JSONObject itemJsonData = new JSONObject();
				// The same ItemID from ItemDetails is sent under the key Item_Code here and
				// Item_Number in the other notes.
				itemJsonData.put("Item_Code", itemList.getAttribute(AttributeNamesEnum.ItemID.name()));
				// The origin country is read from the Extn of the OrderLine's parent, which is the
				// ShipmentLine in both layouts.
				itemJsonData.put("Country_Origin",
						GeneralUtils.extractAttribute(itemDetail, "./../Extn/@ItemOriginCountry"));
				String item_Desc = GeneralUtils.extractAttribute(itemList, "./ItemLocaleList/ItemLocale[@Language='"
						+ language + "']/PrimaryInformation/@ExtendedDisplayDescription");
				if (!GeneralUtils.isValidString(item_Desc)) {
					itemJsonData.put("Item_Desc", GeneralUtils.extractAttribute(itemDetail, "./Item/@ItemDesc"));
				} else {
					itemJsonData.put("Item_Desc", item_Desc);
				}

				// The same size lookup and GB fallback as the despatch notes, keyed by the ship-to
				// country.
				String shppingCountry = shipToAddress.getAttribute("Country");
				String size = GeneralUtils.extractAttribute(itemList,
						"./ItemLocaleList/ItemLocale[@Country='" + shppingCountry + "']/Extn/@Size");
				if (!GeneralUtils.isValidString(size)) {
					itemJsonData.put("Item_Size", GeneralUtils.extractAttribute(itemList,
							"./ItemLocaleList/ItemLocale[@Country='GB']/Extn/@Size"));
				} else {
					itemJsonData.put("Item_Size", size);
				}
				// The same parent-level quantity rule as the despatch notes: one level up in
				// collection printing, two in container mode.
				if (isCollectionPrinting) {
					itemJsonData.put("Item_Qty", GeneralUtils.extractAttribute(itemDetail, "./../@Quantity"));
				} else {
					itemJsonData.put("Item_Qty", GeneralUtils.extractAttribute(itemDetail, "./../../@Quantity"));
				}
				itemJsonData.put("Item_Price", priceInfo.getAttribute("UnitPrice"));
				itemJsonData.put("Item_Discount",
						GeneralUtils.extractAttribute(itemDetail,
								"./LineCharges/LineCharge[@ChargeName='PROMOTIONAL_DISCOUNT']/@ChargePerUnit"));
				itemJsonData.put("Item_Tax", GeneralUtils.extractAttribute(itemDetail,
						"./LineTaxes/LineTax[@TaxName='SALES_TAX']/@Reference_3"));
				// The option fields come from the same sources as in the despatch notes, with
				// Mono_Tax placed before the SKU and description.
				itemJsonData.put("Mono_Price",
						GeneralUtils.extractAttribute(itemDetail, "./OrderLineOptions/OrderLineOption/@UnitPrice"));
				itemJsonData.put("Mono_Discount",
						GeneralUtils.extractAttribute(itemDetail,
								"./LineCharges/LineCharge[@ChargeName='SERVICE_DISCOUNT']/@ChargePerUnit"));
				itemJsonData.put("Mono_Tax", GeneralUtils.extractAttribute(itemDetail,
						"./LineTaxes/LineTax[@TaxName='VAS_TAX']/@Reference_3"));
				itemJsonData.put("Mono_Item_SKU",
						GeneralUtils.extractAttribute(itemDetail, "./OrderLineOptions/OrderLineOption/@OptionItemID"));
				itemJsonData.put("Mono_Item_Desc", GeneralUtils.extractAttribute(itemDetail,
						"./OrderLineOptions/OrderLineOption/@OptionDescription"));

				itemSets.add(itemJsonData);
			}
			// Nothing is sent if an earlier step throws. The partly built object is then
			// discarded.
			jsonRequestData = despatchNotes.toString();

		} catch (Exception e) {
			e.printStackTrace();
			String message = "Unable to transform despatch notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformCommercialInvoiceRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Transform return note request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformReturnNoteRequest(YFSEnvironment env, Document inputXML) {
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("The Input document to transformReturnNoteRequest method:" + GeneralUtils.convertDocToString(inputXML));
		}
		try {
			// This layout choice also decides which OrderLine parent holds the quantity used
			// below.
			boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

			Element orderData = null;
			Element shipment = null;
			NodeList orderLines = null;

			if (isCollectionPrinting) {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
			} else {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
			}
			Element paymentMethod = (Element) GeneralUtils.extractNode(orderData, "./PaymentMethods/PaymentMethod");
			Element billToAddress = (Element) GeneralUtils.extractNode(orderData, "./PersonInfoBillTo");
			Element shipToAddress = (Element) GeneralUtils.extractNode(shipment, "./ToAddress");

			JSONObject despatchNotes = new JSONObject();

			JSONObject despatchNotesRequest = new JSONObject();
			despatchNotes.put("d", despatchNotesRequest);

			String language = GeneralUtils.extractAttribute(orderData, "./Extn/@Language");

			// The key here is written "Str_Order_Number", not "STR_Order_Number" as in the other
			// methods.
			despatchNotesRequest.put("Str_Order_Number", orderData.getAttribute(AttributeNamesEnum.OrderNo.name()));
			despatchNotesRequest.put("Language", language);
			despatchNotesRequest.put("Order_Date", orderData.getAttribute(AttributeNamesEnum.OrderDate.name()));

			despatchNotesRequest.put("Bill_First_Name", billToAddress.getAttribute("FirstName"));
			despatchNotesRequest.put("Bill_Last_Name", billToAddress.getAttribute("LastName"));
			despatchNotesRequest.put("Bill_Addr1", billToAddress.getAttribute("AddressLine1"));
			despatchNotesRequest.put("Bill_Addr2", billToAddress.getAttribute("AddressLine2"));
			despatchNotesRequest.put("Bill_Addr3", billToAddress.getAttribute("AddressLine3"));
			despatchNotesRequest.put("Bill_City", billToAddress.getAttribute("City"));
			despatchNotesRequest.put("Bill_State", billToAddress.getAttribute("State"));
			despatchNotesRequest.put("Bill_Country", billToAddress.getAttribute("Country"));
			// The county is always empty, and no ship-to address fields are sent; the ship-to
			// country only feeds Country_Despatch and the size lookup.
			despatchNotesRequest.put("Bill_County", "");
			despatchNotesRequest.put("Bill_PostCode", billToAddress.getAttribute("ZipCode"));

			despatchNotesRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			despatchNotesRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));

			// Payment details
			String paymentReference = "";
			String creditCardNo = "";
			String paymentType = "";
			if (paymentMethod != null) {
				paymentReference = paymentMethod.getAttribute("PaymentReference1");
				creditCardNo = paymentMethod.getAttribute("CreditCardNo");
				paymentType = paymentMethod.getAttribute("PaymentType");
				if (LiteralValuesEnum.CreditCard.name().equalsIgnoreCase(paymentType)) {
					paymentType = paymentMethod.getAttribute(AttributeNamesEnum.CreditCardType.name());
				}
			}

			despatchNotesRequest.put("Payment_Type", paymentType);
			despatchNotesRequest.put("Payment_Ref", paymentReference);
			despatchNotesRequest.put("Card_No", creditCardNo);

			despatchNotesRequest.put("Currency", GeneralUtils.extractAttribute(orderData, "./PriceInfo/@Currency"));
			despatchNotesRequest.put("Country_Despatch", shipToAddress.getAttribute("Country"));
			// The key is spelled "Gift_Flg" here, unlike "Gift_Flag" in the despatch notes. The
			// value comes from the same order-level path.
			despatchNotesRequest.put("Gift_Flg",
					GeneralUtils.extractAttribute(orderData, "./OrderLines/OrderLine/@GiftFlag"));

			JSONArray itemSets = new JSONArray();
			despatchNotesRequest.put("ReturnNote_ISet", itemSets);
			for (int i = 0; i < orderLines.getLength(); i++) {
				Element itemDetail = (Element) orderLines.item(i);
				// Lines for which this check on OrderLineOptions/OrderLineOption comes out true
				// are left out of ReturnNote_ISet. Example: three lines where one carries an
				// option produce two entries.
				boolean isPersonalizedItem = GeneralUtils.evaluateBoolean(itemDetail, "./OrderLineOptions/OrderLineOption");
				if (!isPersonalizedItem) {
					// The price and item details are only required for lines that are kept.
					Element priceInfo = (Element) GeneralUtils.extractNode(itemDetail, "./LinePriceInfo");
					Element itemList = (Element) GeneralUtils.extractNode(itemDetail, "./ItemDetails");

					JSONObject itemJsonData = new JSONObject();
					// The same fields as a despatch note line, without EAN and without any Mono_
					// option fields.
					itemJsonData.put("Item_Number", itemList.getAttribute(AttributeNamesEnum.ItemID.name()));
					itemJsonData.put("Item_Line_Type",
							GeneralUtils.extractAttribute(itemDetail, "./@LineType"));
					itemJsonData.put("Item_Discount_Code",
							GeneralUtils.extractAttribute(itemDetail,
									"./LineCharges/LineCharge[@ChargeCategory = 'DISCOUNT' and @ChargeName = 'PROMOTIONAL_DISCOUNT']/@Reference"));
					String item_Desc = GeneralUtils.extractAttribute(itemList, "./ItemLocaleList/ItemLocale[@Language='"
							+ language + "']/PrimaryInformation/@ExtendedDisplayDescription");
					if (!GeneralUtils.isValidString(item_Desc)) {
						itemJsonData.put("Item_Desc", GeneralUtils.extractAttribute(itemDetail, "./Item/@ItemDesc"));
					} else {
						itemJsonData.put("Item_Desc", item_Desc);
					}

					// Falls back to the GB locale size when the ship-to country has no valid size.
					String shppingCountry = shipToAddress.getAttribute("Country");
					String size = GeneralUtils.extractAttribute(itemList,
							"./ItemLocaleList/ItemLocale[@Country='" + shppingCountry + "']/Extn/@Size");
					if (!GeneralUtils.isValidString(size)) {
						itemJsonData.put("Item_Size", GeneralUtils.extractAttribute(itemList,
								"./ItemLocaleList/ItemLocale[@Country='GB']/Extn/@Size"));
					} else {
						itemJsonData.put("Item_Size", size);
					}
					itemJsonData.put("Item_Colour", GeneralUtils.extractAttribute(itemDetail, "./Extn/@ColourName"));
					// The quantity parent depends on the layout, as in the other notes.
					if (isCollectionPrinting) {
						itemJsonData.put("Item_Qty", GeneralUtils.extractAttribute(itemDetail, "./../@Quantity"));
					} else {
						itemJsonData.put("Item_Qty", GeneralUtils.extractAttribute(itemDetail, "./../../@Quantity"));
					}
					// The price, discount and tax come from the same sources as the despatch
					// notes.
					itemJsonData.put("Item_Price", priceInfo.getAttribute("UnitPrice"));

					itemJsonData.put("Item_Discount",
							GeneralUtils.extractAttribute(itemDetail,
									"./LineCharges/LineCharge[@ChargeName='PROMOTIONAL_DISCOUNT']/@ChargePerUnit"));
					itemJsonData.put("Item_Tax", GeneralUtils.extractAttribute(itemDetail,
							"./LineTaxes/LineTax[@TaxName='SALES_TAX']/@Reference_3"));

					itemSets.add(itemJsonData);
				}
			}
			// When every line is skipped the array is empty but the header is still sent.
			jsonRequestData = despatchNotes.toString();

		} catch (Exception e) {
			e.printStackTrace();
			String message = "Unable to transform despatch notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformReturnNoteRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Transform return label request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformReturnLabelRequest(YFSEnvironment env, Document inputXML) {
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"The Input document to transformReturnLabelRequest method:" + GeneralUtils.convertDocToString(inputXML));
		}
		try {
			// This flag picks both the order paths and which root's ParcelData holds the
			// ReturnLabel.
			boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

			Element orderData = null;
			Element shipment = null;
			NodeList orderLines = null;
			Element returnLabel = null;

			if (isCollectionPrinting) {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
				// ReturnLabel sits under the root-level ParcelData, not under a Shipment or
				// Container.
				returnLabel = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/ParcelData/ReturnLabel");
			} else {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
				returnLabel = (Element) GeneralUtils.extractNode(inputXML, "/Containers/ParcelData/ReturnLabel");
			}

			JSONObject despatchNotes = new JSONObject();

			JSONObject despatchNotesRequest = new JSONObject();
			despatchNotes.put("d", despatchNotesRequest);

			despatchNotesRequest.put("STR_Order_Number", orderData.getAttribute(AttributeNamesEnum.OrderNo.name()));
			despatchNotesRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			despatchNotesRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));

			// The tracking number comes from ParcelData, the ReturnLabel's parent, using its
			// ReturnTrackingNo attribute.
			despatchNotesRequest.put("Tracking_Number",
					GeneralUtils.extractAttribute(returnLabel, "./../@ReturnTrackingNo"));

			// The whole text content of ReturnLabel is sent as Label_Image. The returnLabel
			// element must therefore be present.
			despatchNotesRequest.put("Label_Image", returnLabel.getTextContent());

			// The carrier is reached from the order by going up to the root and down to
			// ParcelData, the same element that holds the label.
			despatchNotesRequest.put("Carrier",
					GeneralUtils.extractAttribute(orderData, "./../../ParcelData/@CarrierName"));

			jsonRequestData = despatchNotes.toString();

		} catch (Exception e) {
			e.printStackTrace();
			String message = "Unable to transform despatch notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformReturnLabelRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Transform dispatch label request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformDispatchLabelRequest(YFSEnvironment env, Document inputXML) {
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("The Input document to transformDispatchLabelRequest method:"
					+ GeneralUtils.convertDocToString(inputXML));
		}
		try {
			// The layout choice selects the matching DespatchLabel under the root's ParcelData.
			boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

			Element orderData = null;
			Element shipment = null;
			NodeList orderLines = null;
			Element despatchLabel = null;

			if (isCollectionPrinting) {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
				despatchLabel = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/ParcelData/DespatchLabel");
			} else {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
				despatchLabel = (Element) GeneralUtils.extractNode(inputXML, "/Containers/ParcelData/DespatchLabel");
			}

			JSONObject despatchNotes = new JSONObject();

			JSONObject despatchNotesRequest = new JSONObject();
			despatchNotes.put("d", despatchNotesRequest);

			despatchNotesRequest.put("STR_Order_Number", orderData.getAttribute(AttributeNamesEnum.OrderNo.name()));
			despatchNotesRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			despatchNotesRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));

			despatchNotesRequest.put("Tracking_Number",
					GeneralUtils.extractAttribute(despatchLabel, "./../@TrackingNo"));

			// The label text content is sent as it is. A missing DespatchLabel element fails here
			// and becomes ERR001.
			despatchNotesRequest.put("Label_Image", despatchLabel.getTextContent());

			despatchNotesRequest.put("Delivery_SKU", shipment.getAttribute("CarrierServiceCode"));
			despatchNotesRequest.put("Shipment_Number", shipment.getAttribute("ShipmentNo"));
			// ContainerNo is read from the order's parent element: the Container in container
			// mode, or the Shipment in collection printing.
			despatchNotesRequest.put("Container_No", GeneralUtils.extractAttribute(orderData, "./../@ContainerNo"));

			despatchNotesRequest.put("Carrier",
					GeneralUtils.extractAttribute(orderData, "./../../ParcelData/@CarrierName"));

			jsonRequestData = despatchNotes.toString();

		} catch (Exception e) {
			e.printStackTrace();
			String message = "Unable to transform despatch notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformDispatchLabelRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Transform gift message request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformGiftMessageRequest(YFSEnvironment env, Document inputXML) {
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"The Input document to transformGiftMessageRequest method:" + GeneralUtils.convertDocToString(inputXML));
		}
		try {
			// Only the order and shipment are needed for the fields below. The other locals are
			// filled according to the layout but are not used to build the request.
			boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

			Element orderData = null;
			Element shipment = null;
			NodeList orderLines = null;
			Element despatchLabel = null;
			Element anyOrderLine = null;
			if (isCollectionPrinting) {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
				anyOrderLine = (Element) GeneralUtils.extractNode(inputXML, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
			} else {
				orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
				shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
				orderLines = GeneralUtils.extractNodes(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
				despatchLabel = (Element) GeneralUtils.extractNode(inputXML, "/Containers/ParcelData/DespatchLabel");
				anyOrderLine = (Element) GeneralUtils.extractNode(inputXML,
						"/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
			}

			JSONObject despatchNotes = new JSONObject();

			JSONObject despatchNotesRequest = new JSONObject();
			despatchNotes.put("d", despatchNotesRequest);

			// The header carries just the node, language and user, followed by the concatenated
			// message.
			despatchNotesRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			despatchNotesRequest.put("Language", GeneralUtils.extractAttribute(orderData, "./Extn/@Language"));
			despatchNotesRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));

			String message = "";
			// The gift instructions are read from the order header, not from its lines.
			NodeList instruction = GeneralUtils.extractNodes(orderData, "./Instructions/Instruction[@InstructionType='GIFT_MSG']");
			// Each GIFT_MSG instruction text is appended with no separator. Example: "Happy " then
			// "birthday" gives "Happy birthday", but "Hi" then "there" gives "Hithere". With no
			// instructions the message is "".
			for (int i = 0; i < instruction.getLength(); i++) {
				Element instructionMessageType = (Element) instruction.item(i);
				message = message + instructionMessageType.getAttribute("InstructionText");
			}

			despatchNotesRequest.put("Gift_Message", message);

			jsonRequestData = despatchNotes.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			String message = "Unable to transform despatch notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformGiftMessageRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Transform transfer note request.
	 *
	 * @param env
	 *            the env
	 * @param inputXML
	 *            the input xml
	 * @return the string
	 */
	public String transformTransferNoteRequest(YFSEnvironment env, Document inputXML, boolean isAppointmentsEnabled) {
		// The environment is never read here, so there is no collection-printing check and the
		// Containers layout is always assumed. isAppointmentsEnabled only adds two keys to each
		// item.
		String jsonRequestData = null;

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose(
					"The Input document to transformTransferNoteRequest method:" + GeneralUtils.convertDocToString(inputXML));
		}
		try {

			Element orderData = null;
			Element shipment = null;
			NodeList containerDetail = null;
			Element parcelData = null;

			orderData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Order");
			shipment = (Element) GeneralUtils.extractNode(inputXML, "/Containers/Container/Shipment");
			containerDetail = GeneralUtils.extractNodes(inputXML, "/Containers/Container/ContainerDetails/ContainerDetail");
			parcelData = (Element) GeneralUtils.extractNode(inputXML, "/Containers/ParcelData");

			JSONObject transferNote = new JSONObject();

			JSONObject transferNoteRequest = new JSONObject();
			transferNote.put("d", transferNoteRequest);

			// Read by an absolute path from the document, which in this layout reaches the same
			// Order/Extn as orderData.
			transferNoteRequest.put("Language",
					GeneralUtils.extractAttribute(inputXML, "/Containers/Container/Order/Extn/@Language"));

			transferNoteRequest.put("AssignedToUserID", GeneralUtils.extractAttribute(shipment, "./@AssignedToUserId"));
			// ReceivingNode is an attribute of the shipment, looked up by the enum constant's
			// name.
			transferNoteRequest.put("ReceivingNode", shipment.getAttribute(AttributeNamesEnum.ReceivingNode.name()));
			transferNoteRequest.put("ShipNode", GeneralUtils.extractAttribute(shipment, "./ShipNode/@ShipNode"));
			// The container number is read from the order's parent, which in this layout is always
			// the Container.
			transferNoteRequest.put("ContainerNo", GeneralUtils.extractAttribute(orderData, "./../@ContainerNo"));
			
			// The container's own TrackingNo is preferred. Example: container TrackingNo "" with
			// ParcelData TrackingNo "T1" sends "T1". The fallback needs a ParcelData element.
			String trackingNo= GeneralUtils.extractAttribute(orderData, "./../@TrackingNo");
			if(GeneralUtils.isValidString(trackingNo)){
				transferNoteRequest.put("TrackingNo",trackingNo);
			} else {
				transferNoteRequest.put("TrackingNo",parcelData.getAttribute(AttributeNamesEnum.TrackingNo.name()));
			}

			JSONArray transferOrders = new JSONArray();
			transferNoteRequest.put("Transfer_ISet", transferOrders);

			// One entry per ContainerDetail, not per order line. The item and quantity come from
			// the container detail itself.
			for (int i = 0; i < containerDetail.getLength(); i++) {
				Element containerDetailEle = (Element) containerDetail.item(i);
				Element itemAliasList = (Element) GeneralUtils.extractNode(containerDetailEle,
						"./ShipmentLine/OrderLine/ItemDetails/ItemAliasList");
				JSONObject transferOrderObject = new JSONObject();
				// The order number comes from the ShipmentLine's Order, so each entry can name its
				// own order.
				transferOrderObject.put("OrderNo",
						GeneralUtils.extractAttribute(containerDetailEle, "./ShipmentLine/Order/@OrderNo"));
				transferOrderObject.put("ItemID", containerDetailEle.getAttribute(AttributeNamesEnum.ItemID.name()));
				// The EAN is looked up under the line's ItemAliasList and normalised to "" when
				// invalid.
				transferOrderObject.put("ItemEAN",
						getValue(GeneralUtils.extractAttribute(itemAliasList, "./ItemAlias[@AliasName = 'EAN']/@AliasValue")));
				transferOrderObject.put("OrderedQty", containerDetailEle.getAttribute(AttributeNamesEnum.Quantity.name()));
				// When the flag is false, LineType and SalesOrderNo are left out of each entry
				// entirely, not sent empty. SalesOrderNo is the OrderNo of the chained-from line's
				// order.
				if(isAppointmentsEnabled){
					transferOrderObject.put("LineType",GeneralUtils.extractAttribute(containerDetailEle, "./ShipmentLine/OrderLine/@LineType"));
					transferOrderObject.put("SalesOrderNo", GeneralUtils.extractAttribute(containerDetailEle, "./ShipmentLine/OrderLine/ChainedFromOrderLine/Order/@OrderNo"));
				}
				transferOrders.add(transferOrderObject);
			}
			jsonRequestData = transferNote.toString();

		} catch (Exception e) {
			e.printStackTrace();
			// This message differs from the other methods' messages, so transfer note failures can
			// be told apart in logs and in the exception text.
			String message = "Unable to transform transfer notes request to json format due to " + e.getMessage();
			LOGGER.error(message, e);
			throw new YFSException(message, "ERR001", e.getMessage());
		}

		if (LOGGER.isVerboseEnabled()) {
			LOGGER.verbose("Transformed JSON Request transformTransferNoteRequest:" + jsonRequestData);
		}
		return jsonRequestData;
	}

	/**
	 * Adds the element to json request.
	 *
	 * @param xmlElement
	 *            the xml element
	 * @param parentObject
	 *            the parent object
	 * @param childName
	 *            the child name
	 * @return the JSON object
	 * @throws JSONException
	 *             the JSON exception
	 */
	private JSONObject addElementToJsonRequest(Element xmlElement, JSONObject parentObject, String childName)
			throws JSONException {
		// Copies every attribute of the given element into a new JSON object and attaches it to
		// the parent under childName. The child is returned so a caller can nest further objects
		// inside it.
		JSONObject jsonObject = new JSONObject();
		jsonObject.putAll(YFCDocument.getNodeFor(xmlElement).getAttributes());
		parentObject.put(childName, jsonObject);
		return jsonObject;
	}

	/**
	 * Prepare for print gift message.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintGiftMessage")
	public Document prepareForPrintGiftMessage(YFSEnvironment env, Document printParcelInput) {
		// The timer is started and stopped with no work between, so the flow step passes its
		// document through unchanged.
		LOGGER.beginTimer("prepareForPrintGiftMessage");
		LOGGER.endTimer("prepareForPrintGiftMessage");
		return printParcelInput;
	}

	/**
	 * Prepare for print despatch label.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintDespatchLabel")
	public Document prepareForPrintDespatchLabel(YFSEnvironment env, Document printParcelInput) {
		// The despatch label step, which also returns its input as it is.
		LOGGER.beginTimer("prepareForPrintDespatchLabel");
		LOGGER.endTimer("prepareForPrintDespatchLabel");
		return printParcelInput;
	}

	/**
	 * Prepare for print despatch notes.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintDespatchNotes")
	public Document prepareForPrintDespatchNotes(YFSEnvironment env, Document printParcelInput) {
		// The despatch notes step, which returns the same document object it received.
		LOGGER.beginTimer("prepareForPrintDespatchNotes");
		LOGGER.endTimer("prepareForPrintDespatchNotes");
		return printParcelInput;
	}

	/**
	 * Prepare for print return label.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintReturnLabel")
	public Document prepareForPrintReturnLabel(YFSEnvironment env, Document printParcelInput) {
		// The return label step, which changes nothing in the document.
		LOGGER.beginTimer("prepareForPrintReturnLabel");
		LOGGER.endTimer("prepareForPrintReturnLabel");

		return printParcelInput;
	}

	/**
	 * Prepare for print return notes.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintReturnNotes")
	public Document prepareForPrintReturnNotes(YFSEnvironment env, Document printParcelInput) {
		// The return notes step, which returns its input as it is.
		LOGGER.beginTimer("prepareForPrintReturnNotes");
		LOGGER.endTimer("prepareForPrintReturnNotes");
		return printParcelInput;
	}

	/**
	 * Prepare for print commercial invoice.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintCommercialInvoice")
	public Document prepareForPrintCommercialInvoice(YFSEnvironment env, Document printParcelInput) {
		// The commercial invoice step, which returns its input as it is.
		LOGGER.beginTimer("prepareForPrintCommercialInvoice");
		LOGGER.endTimer("prepareForPrintCommercialInvoice");
		return printParcelInput;
	}

	/**
	 * Prepare for print transfer note.
	 *
	 * @param env
	 *            the env
	 * @param printParcelInput
	 *            the print parcel input
	 * @return the document
	 */
	@SDFComponent(flows = "BRB_FULFILMENT_PRINT->SAPPrintTransferNote")
	public Document prepareForPrintTransferNote(YFSEnvironment env, Document printParcelInput) {
		// The transfer note step, which returns its input as it is.
		LOGGER.beginTimer("prepareForPrintTransferNote");
		LOGGER.endTimer("prepareForPrintTransferNote");
		return printParcelInput;
	}
	
	/**
	 * True only when both checks hold. XPath compares a node-set against a literal by asking
	 * whether any node matches, so the flag and the instruction may come from different lines.
	 * Example: line A has GiftFlag Y and no instructions, line B has a GIFT_MSG instruction and no
	 * flag, giving true.
	 */
	private boolean shouldCallGiftMessage(Document  enrichedContainerData ){
		boolean hasGiftFlag = GeneralUtils.evaluateBoolean(enrichedContainerData, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine/@GiftFlag='Y'");
		boolean hasInsructions = GeneralUtils.evaluateBoolean(enrichedContainerData, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine/Instructions/Instruction/@InstructionType='GIFT_MSG'");
		System.out.println("has gift flag:"+hasGiftFlag);
		System.out.println("has hasInsructions:"+hasInsructions);				
		// Both conditions are required: a gift flag alone or a message alone gives false.
		boolean callGiftMessage= (hasGiftFlag && hasInsructions);
		return callGiftMessage;
	}
	
	/**
	 * Runs the transfer note transform on an XML file read from disk. It prints the input, the
	 * root tag and the resulting JSON.
	 */
	public static void main(String[] args) {
		File file = new File("D:\\Projects\\Sample\\poc\\printTransferNoteFirst.xml");

		// YFCDocument loads the file and its DOM Document is used as the input.
		Document enrichedData = YFCDocument.getDocumentFor(file).getDocument();
		System.out.println("Input:" + GeneralUtils.convertDocToString(enrichedData));

		System.out.println("Root Tag name: " + enrichedData.getDocumentElement().getNodeName());
		SAPTransformerUtil requestTransformer = new SAPTransformerUtil();
		String jsonRequest = null;

		// A null environment works here because transformTransferNoteRequest never reads env.
		// Passing false leaves out the appointment keys.
		jsonRequest = requestTransformer.transformTransferNoteRequest(null, enrichedData, false);

		System.out.println("jsonRequest: " + jsonRequest);

	}

}
