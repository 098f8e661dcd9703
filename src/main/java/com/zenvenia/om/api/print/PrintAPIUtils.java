/*
 * Prints shipping documents for shipment containers and collection shipments. It loads shipment
 * data through platform APIs, attaches the full order to it, may book a carrier, then runs a chain
 * of print services and reports each call's outcome. Each print entry point follows one pattern: a
 * should* check decides whether a document is needed, and a call* method invokes a configured
 * service and turns the response into a CallStatus. The chain stops at the first failed call. The
 * input given to enrichShipmentData or printCISPackDocuments is kept in the PRINT_INPUT
 * transaction object, so enrichShipmentData must run before the sales or transfer flow in the same
 * environment.
 */
package com.zenvenia.om.api.print;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.api.OrderDataAPIUtils;
import com.zenvenia.om.api.TOShipmentCustomAPI;
import com.zenvenia.om.api.availability.PromisingAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.zenvenia.om.common.enums.LineTypeEnum;
import com.zenvenia.om.common.enums.LiteralValuesEnum;
import com.zenvenia.om.common.enums.OrderType;
import com.zenvenia.om.integration.wsclient.CMSRequestTransformer;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service names and switches are read with getProperty using the keys below. getProperty,
 * invokeAPI and invokeService come from AbstractCustomAPI.
 */
public class PrintAPIUtils extends AbstractCustomAPI {

    /**
     * Property key for the booking service. It is used for CMS bookings of sales orders and for
     * one-shot bookings of transfer and collection shipments.
     */
    private static final String AWB_SERVICE_NAME = "AWB_SERVICE_NAME";
    /**
     * Property key for an XPath. When the property is non-empty, it replaces the default
     * StatusCode='2107' check that marks a booking as missing the requested delivery date.
     */
    private static final String CMS_DATE_FAILURE_VALIDATION_XPATH = "CMS_DATE_FAILURE_VALIDATION_XPATH";
    /**
     * When this property reads as true, callCarrierBooking uses callDummyCarrierBooking instead of
     * a real booking and always reports success.
     */
    private static final String DUMMY_TRACKING_NO_PARAMETER = "DUMMY_TRACKING_NO";
    /**
     * When this property reads as true, every callSAPPrint* method returns a fixed response
     * instead of invoking its service.
     */
    private static final String SAP_OFF_PARAMETER = "SAP_OFF";
    /**
     * When this property reads as true, callSAPPrintDespatchLabels appends one fixed failed
     * status. That turns the resolved despatch label status into a failure.
     */
    private static final String SIMULATE_ERROR_PARAMETER = "SIMULATE_ERROR";
    /**
     * This key and the six below name the services called by the matching callSAPPrint* methods.
     */
    private static final String PRINT_DESPATCH_LABEL_SERVICE_NAME = "PRINT_DESPATCH_LABEL_SERVICE_NAME";
    private static final String PRINT_DESPATCH_NOTES_SERVICE_NAME = "PRINT_DESPATCH_NOTES_SERVICE_NAME";
    private static final String PRINT_RETURN_LABEL_SERVICE_NAME = "PRINT_RETURN_LABEL_SERVICE_NAME";
    private static final String PRINT_RETURN_NOTES_SERVICE_NAME = "PRINT_RETURN_NOTES_SERVICE_NAME";
    private static final String PRINT_COMMERCIAL_INVOICE_SERVICE_NAME = "PRINT_COMMERCIAL_INVOICE_SERVICE_NAME";
    private static final String PRINT_GIFT_MESSAGE_SERVICE_NAME = "PRINT_GIFT_MESSAGE_SERVICE_NAME";
    private static final String PRINT_TRANSFER_NOTE_SERVICE_NAME = "PRINT_TRANSFER_NOTE_SERVICE_NAME";
    /**
     * Names the service used instead of CMS when CommonCodeAPIUtils.isSameDayDeliveryUS accepts
     * the order source, carrier service and enterprise.
     */
    private static final String DELIV_SERVICE_NAME = "DELIV_SERVICE_NAME";
    /**
     * Transaction object key for the print input document shared by all calls in one environment.
     * It is written by enrichShipmentData, printCISPackDocuments, callCarrierBooking and
     * callDummyCarrierBooking. It is read by both container flows, saveTrackingNumber,
     * callDummyCarrierBooking and isManualCarrierSelection.
     */
    private static final String PRINT_INPUT_ENV_OBJECT_NAME = "PRINT_INPUT";

    /**
     * Output template for getShipmentContainerList. It decides which elements and attributes come
     * back, which is why the XPaths in this class find Shipment, ContainerDetail, OrderLine, Order
     * and address data under each Container.
     */
    private static final String GET_SHIPMENT_CONTAINER_DETAILS_OUTPUT_TEMPLATE_XML = "<Containers><Container ContainerNo='' ActualWeight='' ContainerType='' ContainerWidth='' ContainerHeight='' ContainerLength='' TrackingNo='' ShipmentContainerKey=''><Extn CarrierSelectionMode=''/><Shipment ShipmentNo='' DocumentType='' CarrierServiceCode='' AssignedToUserId='' ShipmentKey='' ReceivingNode=''><ShipNode ShipNode=''><ShipNodePersonInfo/></ShipNode><ToAddress/><FromAddress/><Extn/></Shipment><ContainerDetails TotalNumberOfRecords=''><ContainerDetail ItemID='' Quantity=''><ShipmentLine OrderNo=''><Extn/><OrderLine OrderedQty='' LineType='' GiftFlag='' GiftWrap='' IntentionalBackorder='' PrimeLineNo='' SubLineNo='' DeliveryMethod=''><OrderLineOptions><OrderLineOption OptionDescription='' OptionItemID='' OptionUOM='' UnitPrice='' /></OrderLineOptions><LinePriceInfo/><LineCharges><LineCharge/></LineCharges><LineTaxes><LineTax Tax='' TaxName='' Reference_1='' Reference_2='' Reference_3=''/></LineTaxes><PriceInfo/><OrderDates><OrderDate/></OrderDates><Extn/><ItemDetails ItemDesc='' ItemID=''><ItemAliasList/><ItemLocaleList><ItemLocale Country='' Language=''><PrimaryInformation Description='' ShortDescription='' ExtendedDescription='' ExtendedDisplayDescription=''/><Extn Size=''/></ItemLocale></ItemLocaleList><PrimaryInformation ColorCode='' DisplayItemDescription=''/><Extn FabricContent='' CommodityCode=''/></ItemDetails><Item/><ChainedFromOrderLine OrderHeaderKey=''><Order OrderNo=''/></ChainedFromOrderLine></OrderLine><PriceInfo/><Order OrderNo='' DocumentType='' EnterpriseCode='' OrderHeaderKey=''><Extn Language='' /><PriceInfo/><PersonInfoShipTo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' Country='' DayPhone='' EMailID='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' ZipCode=''/><PersonInfoBillTo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' Country='' DayPhone='' EMailID='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' ZipCode=''/><AdditionalAddresses><AdditionalAddress AddressType=''><PersonInfo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' Country='' DayPhone='' EMailID='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' ZipCode=''/></AdditionalAddress></AdditionalAddresses><Instructions><Instruction InstructionText='' InstructionType='' SequenceNo='' /></Instructions></Order></ShipmentLine></ContainerDetail></ContainerDetails></Container></Containers>";
    /**
     * Parsed once when the class loads and reused by every getShipmentContainerList call. If the
     * template string failed to parse, class initialisation would fail.
     */
    public static final Document GET_SHIPMENT_CONTAINER_DETAILS_OUTPUT_TEMPLATE = YFCDocument
            .getDocumentFor(GET_SHIPMENT_CONTAINER_DETAILS_OUTPUT_TEMPLATE_XML).getDocument();

    /**
     * Output template for getShipmentList in the collection flow. It mirrors the container
     * template but places lines under Shipments/Shipment/ShipmentLines, and it leaves out the item
     * Extn and the chained-from order data.
     */
    private static final String GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_XML = "<Shipments><Shipment ShipmentNo='' ShipNode='' DocumentType='' CarrierServiceCode='' AssignedToUserId=''><ShipNode ShipNode=''><ShipNodePersonInfo/></ShipNode><ToAddress/><FromAddress/><Extn/><ShipmentLines><ShipmentLine OrderNo='' Quantity=''><OrderLine OrderedQty='' LineType='' GiftFlag='' GiftWrap='' IntentionalBackorder='' PrimeLineNo='' SubLineNo='' DeliveryMethod=''><OrderLineOptions><OrderLineOption OptionDescription='' OptionItemID='' OptionUOM='' UnitPrice='' /></OrderLineOptions><LinePriceInfo/><LineCharges><LineCharge/></LineCharges><LineTaxes><LineTax Tax='' TaxName='' Reference_1='' Reference_2='' Reference_3=''/></LineTaxes><PriceInfo/><OrderDates><OrderDate/></OrderDates><Extn/><ItemDetails ItemDesc='' ItemID=''><ItemAliasList/><ItemLocaleList><ItemLocale Country='' Language=''><PrimaryInformation Description='' ShortDescription='' ExtendedDescription='' ExtendedDisplayDescription=''/><Extn Size=''/></ItemLocale></ItemLocaleList><PrimaryInformation ColorCode='' DisplayItemDescription=''/></ItemDetails><Item/></OrderLine><PriceInfo/><Order OrderNo='' DocumentType='' EnterpriseCode='' OrderHeaderKey=''><Extn Language='' /><PriceInfo/><PersonInfoShipTo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' Country='' DayPhone='' EMailID='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' ZipCode=''/><PersonInfoBillTo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' Country='' DayPhone='' EMailID='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' ZipCode=''/><AdditionalAddresses><AdditionalAddress AddressType=''><PersonInfo AddressID='' AddressLine1='' AddressLine2='' AddressLine3='' AddressLine4='' AddressLine5='' AddressLine6='' City='' Company='' Country='' DayPhone='' EMailID='' FirstName='' JobTitle='' LastName='' MiddleName='' State='' Suffix='' Title='' ZipCode=''/></AdditionalAddress></AdditionalAddresses><Instructions><Instruction InstructionText='' InstructionType='' SequenceNo='' /></Instructions></Order></ShipmentLine></ShipmentLines></Shipment></Shipments>";
    public static final Document GET_SHIPMENT_LIST_OUTPUT_TEMPLATE = YFCDocument
            .getDocumentFor(GET_SHIPMENT_LIST_OUTPUT_TEMPLATE_XML).getDocument();
    private static YFCLogCategory LOGGER = YFCLogCategory.instance(PrintAPIUtils.class);

    @SDFComponent(flows = {"BRB_FULFILMENT_PRINT->PrintAllSODocuments", "BRB_FULFILMENT_PRINT->PrintAllTODocuments"})
    public Document enrichShipmentData(final YFSEnvironment env, final Document containerInput) {
        Document ContainerDetails = containerInput;
        // The input document is passed unchanged as the API criteria, so it must identify the
        // container to load.
        Document enrichedContainerData = invokeAPI(env, CallAPIEnum.getShipmentContainerList.name(), ContainerDetails,
                GET_SHIPMENT_CONTAINER_DETAILS_OUTPUT_TEMPLATE);
        //Saving the input to be further stamped with tracking numbers
        env.setTxnObject(PRINT_INPUT_ENV_OBJECT_NAME, containerInput);
        // Only the first matching line's key is used, so all lines are printed with one order's
        // data.
        String orderHeaderKey = GeneralUtils.extractAttribute(enrichedContainerData,
                "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/Order/@OrderHeaderKey");
        Element containerElement = (Element) GeneralUtils.extractNode(enrichedContainerData, "/Containers/Container");
        enrichWithOrderData(env, containerElement, orderHeaderKey);
        return enrichedContainerData;
    }

    /**
     * Fetches print details for the order and appends a deep copy of its Order element under
     * elementToAppendData. importNode is needed because the order belongs to a different Document,
     * and DOM rejects appending a node owned by another document. If the order list holds no Order
     * element, orderElement is null and cloneNode throws a NullPointerException.
     */
    private void enrichWithOrderData(final YFSEnvironment env, Element elementToAppendData, String orderHeaderKey) {
        OrderDataAPIUtils orderAPIUtils = new OrderDataAPIUtils();
        Document orderData = orderAPIUtils.getOrderListPrintDetails(env, orderHeaderKey);
        Element orderElement = (Element) GeneralUtils.extractNode(orderData, "/OrderList/Order");
        Element orderDataClonedElement = (Element) orderElement.cloneNode(true);
        Document parentDocument = elementToAppendData.getOwnerDocument();
        elementToAppendData.appendChild(parentDocument.importNode(orderDataClonedElement, true));
    }

    /**
     * Collection print flow. It loads the shipment with getShipmentList, keeps the input as
     * PRINT_INPUT, appends the order under the Shipment, marks the environment as a collection
     * print, then runs the chain. Unlike the container flows, it writes the Messages element onto
     * the enriched shipment document and returns that document, not PRINT_INPUT.
     */
    @SDFComponent(flows = {"BRB_FULFILMENT_PRINT->PrintCISPackDocuments"})
    public Document printCISPackDocuments(final YFSEnvironment env, final Document printCISPackInput) {
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("printCISPackDocuments - Input :" + GeneralUtils.convertDocToString(printCISPackInput));
        }

        // The same input serves as the getShipmentList criteria and is then stored as PRINT_INPUT.
        Document enrichedShipmentData = invokeAPI(env, CallAPIEnum.getShipmentList.name(), printCISPackInput,
                GET_SHIPMENT_LIST_OUTPUT_TEMPLATE);
        //Saving the input to be further stamped with tracking numbers
        env.setTxnObject(PRINT_INPUT_ENV_OBJECT_NAME, printCISPackInput);
        // Only the first matching line's OrderHeaderKey is used, so the whole shipment is printed
        // with one order's data.
        String orderHeaderKey = GeneralUtils.extractAttribute(enrichedShipmentData,
                "/Shipments/Shipment/ShipmentLines/ShipmentLine/Order/@OrderHeaderKey");
        String lineType = GeneralUtils.extractAttribute(enrichedShipmentData,
                "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine/@LineType");
        Element shipmentElement = (Element) GeneralUtils.extractNode(enrichedShipmentData, "/Shipments/Shipment");
        // Order data goes under the first Shipment, where shouldCallCommercialInvoice reads
        // Shipment/Order/@EnterpriseCode.
        enrichWithOrderData(env, shipmentElement, orderHeaderKey);
        //Marks the print context as a collection order print
        DataTransferUtils.markPrintContextAsCollectionOrderPrint(env);
        // The chain rule is the same in every flow. A call runs only while every earlier call
        // succeeded, and its status is kept even when it fails. The last recorded status is
        // therefore the one that stopped the chain. Example: if the despatch note returns
        // Success='N', the later steps are never tried and Messages ends with a FAILURE entry for
        // it.
        List<CallStatus> callStatuses = new ArrayList<>();
        boolean proceedWithNextCall = true;
        CallStatus callStatus = null;
        //invoke SAP service calls
        if (shoulCallCarrierBooking(env, enrichedShipmentData)) {
            callStatus = callCarrierBooking(env, enrichedShipmentData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallDespatchNote(env, enrichedShipmentData)) {
            callStatus = callSAPPrintDespatchNotes(env, enrichedShipmentData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallCommercialInvoice(env, enrichedShipmentData)) {
            callStatus = callSAPPrintCommercialInvoice(env, enrichedShipmentData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallReturnLabel(env, enrichedShipmentData)) {
            callStatus = callSAPPrintReturnLabel(env, enrichedShipmentData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallReturnNote(env, enrichedShipmentData)) {
            callStatus = callSAPPrintReturnNotes(env, enrichedShipmentData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallGiftMessage(env, enrichedShipmentData)) {
            callStatus = callSAPPrintGiftMessage(env, enrichedShipmentData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        // Statuses are written onto the enriched shipment document, which is what this flow
        // returns.
        addStatusMessage(enrichedShipmentData, callStatuses);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("printCISPackDocuments - Output :" + GeneralUtils.convertDocToString(enrichedShipmentData));
        }
        return enrichedShipmentData;
    }

    /**
     * Sales order print chain over the document returned by enrichShipmentData; PRINT_INPUT must
     * already be set. Order of calls: carrier booking, despatch note, despatch label, gift
     * message, commercial invoice, return label, return note. It returns PRINT_INPUT, which
     * booking may have replaced with the recorded container, with a Messages element and the
     * order's OrderSource stamped on its root.
     */
    @SDFComponent(flows = {"BRB_FULFILMENT_PRINT->PrintAllSODocuments"})
    public Document printAllSalesOrderDocuments(final YFSEnvironment env, final Document enrichedContainerData) {
        List<CallStatus> callStatuses = new ArrayList<>();
        boolean proceedWithNextCall = true;
        // For BBA_JP order sources this check is always false, so the chain starts with the
        // despatch note.
        if (shoulCallCarrierBooking(env, enrichedContainerData)) {
            CallStatus callStatus = callCarrierBooking(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallDespatchNote(env, enrichedContainerData)) {
            CallStatus callStatus = callSAPPrintDespatchNotes(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;

            // For BBA_JP order sources the chain ends after the despatch note, even when it
            // succeeded. Together with the skipped booking, such orders get only the despatch
            // note.
            String orderSource = GeneralUtils.extractAttribute(enrichedContainerData, "Containers/Container/Order/Extn/@OrderSource");
            if (GeneralUtils.isValidString(orderSource)
                    && OrderType.BBA_JP.equals(OrderType.resolveFromOrderSource(orderSource))) {
                proceedWithNextCall = false;
                LOGGER.verbose("Suppressing the remaining call for Japan by setting proceedWithNextCall to false for SO ::" + proceedWithNextCall);
            }
        }
        // The label step can make several service calls, one per DespatchLabel. resolveCallStatus
        // reduces them to one entry, which is the first failure if any call failed.
        if (proceedWithNextCall && shouldCallDespatchLabel(env, enrichedContainerData)) {
            List<CallStatus> despatchLabelPrintStatuses = callSAPPrintDespatchLabels(env, enrichedContainerData);
            CallStatus callStatus = resolveCallStatus(despatchLabelPrintStatuses);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallGiftMessage(env, enrichedContainerData)) {
            CallStatus callStatus = callSAPPrintGiftMessage(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallCommercialInvoice(env, enrichedContainerData)) {
            CallStatus callStatus = callSAPPrintCommercialInvoice(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallReturnLabel(env, enrichedContainerData)) {
            CallStatus callStatus = callSAPPrintReturnLabel(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallReturnNote(env, enrichedContainerData)) {
            CallStatus callStatus = callSAPPrintReturnNotes(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }

        // Read back here rather than at the start because callCarrierBooking or
        // callDummyCarrierBooking may have replaced the stored document with the recorded
        // container.
        Document printInput = (Document) env.getTxnObject(PRINT_INPUT_ENV_OBJECT_NAME);
        addStatusMessage(printInput, callStatuses);
        String orderSource = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Order/Extn/@OrderSource");
        // Copies OrderSource from the appended Order onto the root of the returned document.
        printInput.getDocumentElement().setAttribute(AttributeNamesEnum.OrderSource.name(), orderSource);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("printAllSalesOrderDocuments - Output: %s", GeneralUtils.convertDocToString(enrichedContainerData)));
        }
        return printInput;
    }

    /**
     * Transfer order print chain: carrier booking, transfer note, then despatch label. It has the
     * same BBA_JP stop after the transfer note as the sales flow. Gift, invoice and return
     * documents are not printed for transfer orders. Like the sales flow, it returns PRINT_INPUT
     * with the Messages element added.
     */
    @SDFComponent(flows = {"BRB_FULFILMENT_PRINT->PrintAllTODocuments"})
    public Document printAllTransferOrderDocuments(final YFSEnvironment env, final Document enrichedContainerData) {
        List<CallStatus> callStatuses = new ArrayList<>();
        boolean proceedWithNextCall = true;
        if (shoulCallCarrierBooking(env, enrichedContainerData)) {
            CallStatus callStatus = callCarrierBooking(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
        }
        if (proceedWithNextCall && shouldCallTransferNote(env, enrichedContainerData)) {
            CallStatus callStatus = callSAPPrintTransferNote(env, enrichedContainerData);
            callStatuses.add(callStatus);
            proceedWithNextCall = callStatus.success;
            String orderSource = GeneralUtils.extractAttribute(enrichedContainerData, "Containers/Container/Order/Extn/@OrderSource");
            if (GeneralUtils.isValidString(orderSource)
                    && OrderType.BBA_JP.equals(OrderType.resolveFromOrderSource(orderSource))) {
                proceedWithNextCall = false;
                LOGGER.verbose("Suppressing the remaining call for Japan by setting proceedWithNextCall to false for TO ::" + proceedWithNextCall);
            }
        }
        // The despatch label is the last step, so its result is only recorded and
        // proceedWithNextCall is not updated.
        if (proceedWithNextCall && shouldCallDespatchLabel(env, enrichedContainerData)) {
            List<CallStatus> despatchLabelPrintStatuses = callSAPPrintDespatchLabels(env, enrichedContainerData);
            CallStatus callStatus = resolveCallStatus(despatchLabelPrintStatuses);
            callStatuses.add(callStatus);
        }
        Document printInput = (Document) env.getTxnObject(PRINT_INPUT_ENV_OBJECT_NAME);
        addStatusMessage(printInput, callStatuses);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("printAllTransferOrderDocuments - Output: %s", GeneralUtils.convertDocToString(enrichedContainerData)));
        }
        return printInput;
    }

    /**
     * True only when some order line has GiftFlag='Y' and the order has an instruction of type
     * GIFT_MSG. An XPath comparison against a node set is true if any node matches, so the flag
     * and the instruction may come from different lines. Collection prints look under Shipments;
     * container prints look under ContainerDetails.
     */
    private boolean shouldCallGiftMessage(YFSEnvironment env, Document enrichedContainerData) {
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        boolean hasGiftFlag = false;
        boolean hasInsructions = false;
        boolean callGiftMessage = false;
        if (isCollectionPrinting) {
            hasGiftFlag = GeneralUtils.evaluateBoolean(enrichedContainerData, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine/@GiftFlag='Y'");
            hasInsructions = GeneralUtils.evaluateBoolean(enrichedContainerData, "/Shipments/Shipment/ShipmentLines/ShipmentLine/Order/Instructions/Instruction/@InstructionType='GIFT_MSG'");
            callGiftMessage = hasGiftFlag && hasInsructions;
        } else {
            hasGiftFlag = GeneralUtils.evaluateBoolean(enrichedContainerData, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine/@GiftFlag='Y'");
            hasInsructions = GeneralUtils.evaluateBoolean(enrichedContainerData, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/Order/Instructions/Instruction/@InstructionType='GIFT_MSG'");
            callGiftMessage = hasGiftFlag && hasInsructions;
        }
        LOGGER.info("Gift Message will call when the gift flag is 'Y' output("
                + hasGiftFlag + ") and InstructionType is 'GIFT_MSG' output(" + hasInsructions + ") ");
        return callGiftMessage;
    }

    /**
     * Always true, so the despatch note is attempted whenever the chain reaches it.
     */
    private boolean shouldCallDespatchNote(YFSEnvironment env, Document enrichedContainerData) {
        LOGGER.info("DespatchNote will send for all the Call");
        boolean callRequestedMessage = true;
        return callRequestedMessage;
    }

    /**
     * True only for a container print whose document holds /Containers/ParcelData/DespatchLabel
     * with non-empty text. That ParcelData appears only after callCarrierBooking appended a
     * successful booking response. Without a real booking, no despatch label is printed. For
     * collection prints despatchLabel stays null, so the result is false.
     */
    private boolean shouldCallDespatchLabel(YFSEnvironment env, Document enrichedContainerData) {
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        boolean callDespatchLabelPrinting = false;
        Element despatchLabel = null;
        if (isCollectionPrinting) {
            //No despatch label is printed for collection orders
            callDespatchLabelPrinting = false;
        } else {
            despatchLabel = (Element) GeneralUtils.extractNode(enrichedContainerData, "/Containers/ParcelData/DespatchLabel");
        }

        if (despatchLabel != null
                && GeneralUtils.isValidString(despatchLabel.getTextContent())) {
            callDespatchLabelPrinting = true;
        }
        LOGGER.info("Call Despatch Label when CMS Call send despatch Label output:" + callDespatchLabelPrinting);
        return callDespatchLabelPrinting;
    }

    /**
     * Always true, so a transfer note is attempted whenever the booking did not fail.
     */
    private boolean shouldCallTransferNote(YFSEnvironment env, Document enrichedContainerData) {
        return true;
    }

    /**
     * False when the first order line's LineType equals RIS, ignoring case. Otherwise true as soon
     * as one order line has no OrderLineOption. With no order lines the loop never runs and the
     * result is false. Example: lines with options, without, with options give true at the second
     * line.
     */
    private boolean shouldCallReturnNote(YFSEnvironment env, Document enrichedContainerData) {

        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        boolean hasNormalItemForReturn = false;
        boolean callReturnNote = false;
        NodeList itemDetails = null;

        final String lineType = GeneralUtils.extractAttribute(enrichedContainerData, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine/@LineType");

        if (LineTypeEnum.RIS.name().equalsIgnoreCase(lineType)) {
            return false;
        }

        if (isCollectionPrinting) {
            itemDetails = GeneralUtils.extractNodes(enrichedContainerData, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
        } else {
            itemDetails = GeneralUtils.extractNodes(enrichedContainerData, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
        }
        for (int i = 0; i < itemDetails.getLength(); i++) {
            Element itemDetail = (Element) itemDetails.item(i);
            // A line with any OrderLineOption counts as personalised here and does not on its own
            // justify a return note.
            boolean isPersonalizedItem = GeneralUtils.evaluateBoolean(itemDetail, "./OrderLineOptions/OrderLineOption");
            hasNormalItemForReturn = !isPersonalizedItem;
            if (hasNormalItemForReturn) {
                callReturnNote = true;
                break;
            }
            // Reached only for a line with options, so this keeps callReturnNote false until a
            // plain line is found.
            callReturnNote = !GeneralUtils.evaluateBoolean(itemDetail, "./OrderLineOptions/OrderLineOption");
        }

        LOGGER.info("Call Return Note when OrderLine Option is Present:" + callReturnNote);
        return callReturnNote;
    }

    /**
     * The same line scan as shouldCallReturnNote, without the RIS check. It is true as soon as one
     * order line has no OrderLineOption, and false for an empty list or when every line has
     * options. shoulCallCarrierBooking uses it and stamps the result as ContainsNormalItem.
     */
    private boolean containsAtleastOneNormalItem(YFSEnvironment env, Document enrichedContainerData) {
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        boolean hasNormalItemForReturn = false;
        NodeList itemDetails = null;
        if (isCollectionPrinting) {
            itemDetails = GeneralUtils.extractNodes(enrichedContainerData, "/Shipments/Shipment/ShipmentLines/ShipmentLine/OrderLine");
        } else {
            itemDetails = GeneralUtils.extractNodes(enrichedContainerData, "/Containers/Container/ContainerDetails/ContainerDetail/ShipmentLine/OrderLine");
        }
        for (int i = 0; i < itemDetails.getLength(); i++) {
            Element itemDetail = (Element) itemDetails.item(i);
            boolean isPersonalizedItem = GeneralUtils.evaluateBoolean(itemDetail, "./OrderLineOptions/OrderLineOption");
            hasNormalItemForReturn = !isPersonalizedItem;
            if (hasNormalItemForReturn) {
                break;
            }
        }
        LOGGER.info("Shipment/Container [OrderType is Pickup:" + isCollectionPrinting + "] has atleast one normal item present:" + hasNormalItemForReturn);
        return hasNormalItemForReturn;
    }

    /**
     * True when the appended booking response carries a ReturnLabel with non-empty text.
     * Collection prints look under Shipments/ParcelData; container prints look under
     * Containers/ParcelData.
     */
    private boolean shouldCallReturnLabel(YFSEnvironment env, Document enrichedContainerData) {
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        boolean callRequestedMessage = false;
        Element returnLabel = null;
        if (isCollectionPrinting) {
            returnLabel = (Element) GeneralUtils.extractNode(enrichedContainerData, "/Shipments/ParcelData/ReturnLabel");
        } else {
            returnLabel = (Element) GeneralUtils.extractNode(enrichedContainerData, "/Containers/ParcelData/ReturnLabel");
        }

        if (returnLabel != null
                && GeneralUtils.isValidString(returnLabel.getTextContent())) {
            callRequestedMessage = true;
        }

        LOGGER.info("Call Return Label when CMS send Return Label:" + callRequestedMessage);
        return callRequestedMessage;
    }

    /**
     * Looks up the shipment's from:to country pair among the invoice criteria common codes of the
     * order's enterprise. Example: GB to CA gives the key GB:CA. If a CommonCode has that exact
     * CodeValue, its CodeShortDescription, say B, is stamped as InvoiceFlag and the invoice is
     * printed. InvoiceCriteria and InvoiceResult are stamped on the root in every case, carrying
     * the key and the GeneralUtils.getBooleanText outcome.
     */
    private boolean shouldCallCommercialInvoice(YFSEnvironment env, Document enrichedContainerData) {
        boolean callRequestedMessage = false;
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);

        String toCountry = "";
        String fromCountry = "";
        String enterpriseCode = "";
        Document invoiceCriteriaConfig = null;
        CommonCodeAPIUtils commonCodeAPIUtil = new CommonCodeAPIUtils();
        if (isCollectionPrinting) {
            toCountry = GeneralUtils.extractAttribute(enrichedContainerData, "./Shipments/Shipment/ToAddress/@Country");
            fromCountry = GeneralUtils.extractAttribute(enrichedContainerData, "./Shipments/Shipment/FromAddress/@Country");
            // Order here is the element appended under Shipment by enrichWithOrderData, not the
            // one inside ShipmentLine.
            enterpriseCode = GeneralUtils.extractAttribute(enrichedContainerData, "./Shipments/Shipment/Order/@EnterpriseCode");
        } else {
            toCountry = GeneralUtils.extractAttribute(enrichedContainerData, "./Containers/Container/Shipment/ToAddress/@Country");
            fromCountry = GeneralUtils.extractAttribute(enrichedContainerData, "./Containers/Container/Shipment/FromAddress/@Country");
            // Reads the Order appended under Container by enrichShipmentData.
            enterpriseCode = GeneralUtils.extractAttribute(enrichedContainerData, "./Containers/Container/Order/@EnterpriseCode");
        }
        invoiceCriteriaConfig = commonCodeAPIUtil.getPrintInvoiceCriteriaSettings(env, enterpriseCode);
        String criteriaKey = fromCountry + ":" + toCountry;
        Element validToCounrty = (Element) GeneralUtils.extractNode(invoiceCriteriaConfig,
                "/CommonCodeList/CommonCode[@CodeValue='" + criteriaKey + "']");
        if (validToCounrty != null) {
            // getAttribute returns an empty string for a missing attribute. A matching entry
            // without CodeShortDescription therefore stamps an empty InvoiceFlag but still prints
            // the invoice.
            String invoiceFlag = validToCounrty.getAttribute("CodeShortDescription");
            enrichedContainerData.getDocumentElement().setAttribute("InvoiceFlag", invoiceFlag);
            callRequestedMessage = true;
        }
        enrichedContainerData.getDocumentElement().setAttribute("InvoiceCriteria", criteriaKey);
        enrichedContainerData.getDocumentElement().setAttribute("InvoiceResult", GeneralUtils.getBooleanText(callRequestedMessage));
        LOGGER.info("Call CommercialInvoicewhen when ToCountry (" + toCountry + ") and FromCountry (" + fromCountry + ") " +
                "with the criteria key " + criteriaKey + "is present in common code :" + callRequestedMessage);
        return callRequestedMessage;
    }

    /**
     * Decides whether to book a carrier. BBA_JP order sources never book and skip all the stamping
     * below. Otherwise the method stamps ContainsNormalItem. A collection print with a plain line
     * books only if pickup return labels are enabled for the from country. A collection print
     * without plain lines never books. A container print books unless its carrier mode is manual.
     * Example: CarrierSelectionMode 'm' gives false; 'A' or empty gives true.
     */
    private boolean shoulCallCarrierBooking(YFSEnvironment env, Document enrichedContainerData) {
        Element rootElement = enrichedContainerData.getDocumentElement();
        boolean callCMS = false;
        final String orderSource = GeneralUtils.extractAttribute(enrichedContainerData, "Containers/Container/Order/Extn/@OrderSource");
        if (!(GeneralUtils.isValidString(orderSource)
                && OrderType.BBA_JP.equals(OrderType.resolveFromOrderSource(orderSource)))) {
            boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
            // Also called for its side effect: when the mode is manual or a tracking number
            // exists, it stamps carrier details into PRINT_INPUT.
            boolean manualCarrierSelection = isManualCarrierSelection(env, enrichedContainerData);
            boolean hasNormalItem = containsAtleastOneNormalItem(env, enrichedContainerData);
            rootElement.setAttribute(AttributeNamesEnum.ContainsNormalItem.name(), GeneralUtils.getBooleanText(hasNormalItem));
            /* For a collection order with normal items, CMS is called only if the shipping country
               has pickup return labels enabled; the default pickup weight is stamped for CMS */
            String validTrackingNo = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/@TrackingNo");
            // Only logged here; callCarrierBooking makes its own tracking-number check before
            // saving one.
            boolean trackingNumberAlreadyExists = GeneralUtils.isValidString(validTrackingNo);
            boolean isRetunLabelEnableForCis = false;
            if (isCollectionPrinting && hasNormalItem) {
                String fromCountry = GeneralUtils.extractAttribute(enrichedContainerData, "/Shipments/Shipment/FromAddress/@Country");
                CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
                // The pickup weight is stamped whatever the return-label lookup for the from
                // country returns.
                isRetunLabelEnableForCis = commonCodeUtils.isPickupReturnLabelEnabledForCountry(env, fromCountry);
                int defaultWeightOfPickupShipment = commonCodeUtils.getPickupShipmentDefaultWeightForCMS(env);
                rootElement.setAttribute(AttributeNamesEnum.PickupShipmentDefaultWeight.name(), String.valueOf(defaultWeightOfPickupShipment));
                callCMS = isRetunLabelEnableForCis;
            } else if (!isCollectionPrinting) {
                if (manualCarrierSelection) {
                    callCMS = false;
                } else {
                    callCMS = true;
                }
            }
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose("Should call CMS?" + callCMS + ": PickupOrder:" + isCollectionPrinting + ": Return Label Enable for CIS order :"
                        + isRetunLabelEnableForCis + ": HasNormal Item:" + hasNormalItem + ":Manual CarrierSelection:" + manualCarrierSelection
                        + ":TrackingNumber exists:" + trackingNumberAlreadyExists + ":Current TrackingNo:" + validTrackingNo);
            }
        }
        return callCMS;
    }

    /**
     * Books a carrier and returns the booking's status. With DUMMY_TRACKING_NO on, no response is
     * appended, so no ParcelData exists and no despatch or return label follows. Otherwise sales
     * orders go to the same-day service or the CMS retry logic, and other documents go once to the
     * AWB service. A successful response root is appended under the document root, where the label
     * checks and saveTrackingNumber find it as ParcelData.
     */
    private CallStatus callCarrierBooking(YFSEnvironment env, Document enrichedContainerData) {
        boolean dummyTrackingNoCall = GeneralUtils.getBooleanValue(getProperty(DUMMY_TRACKING_NO_PARAMETER));
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        // Checked before booking, while the document holds only the loaded container data.
        String validTrackingNo = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/@TrackingNo");
        boolean trackingNumberAlreadyExists = GeneralUtils.isValidString(validTrackingNo);
        Element rootElement = enrichedContainerData.getDocumentElement();

        Document bookingResponse = null;
        CallStatus callStatus = null;
        if (dummyTrackingNoCall) {
            bookingResponse = callDummyCarrierBooking(env, enrichedContainerData);
            callStatus = createCallStatus(PrintCallsEnum.PRINT_PARCEL_CALL, bookingResponse);
        } else {
            final String documentType = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Shipment/@DocumentType");
            if (GeneralUtils.isSalesOrder(documentType)) { // Only for SO
                final String orderSource = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Order/Extn/@OrderSource");
                final String carrierServiceCode = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Shipment/@CarrierServiceCode");
                final String enterpriseCode = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Order/@EnterpriseCode");

                final CommonCodeAPIUtils commonCodeAPIUtils = new CommonCodeAPIUtils();
                if (commonCodeAPIUtils.isSameDayDeliveryUS(env, orderSource, carrierServiceCode, enterpriseCode)) {
                    LOGGER.info("It's an SDD NY order. Will call the Deliv service to get the pdf label.");
                    final String delivServiceName = getProperty(DELIV_SERVICE_NAME);
                    bookingResponse = invokeServiceInControlledFashion(env, delivServiceName, enrichedContainerData);
                } else { // callCMSWithRetryAbility will be executed for all the Regular SO Orders.
                    LOGGER.info("Will try to call CMS with retry ability");
                    bookingResponse = callCMSWithRetryAbility(env, enrichedContainerData);
                }
            } else {
                //Collection and transfer order would come through this condition
                LOGGER.info("It is either Transfer Order or Collection Order; CMS will not be attemped with retry ability");
                final String serviceName = getProperty(AWB_SERVICE_NAME);
                bookingResponse = invokeServiceInControlledFashion(env, serviceName, enrichedContainerData);
            }
            callStatus = createCallStatus(PrintCallsEnum.PRINT_PARCEL_CALL, bookingResponse);
            if (callStatus.success) {
                // Appending must happen before saveTrackingNumber, which reads TrackingNo and
                // CarrierName from /Containers/ParcelData.
                Element cmsResponseClonedElement = (Element) bookingResponse.getDocumentElement().cloneNode(true);
                Element cmsResponseToImport = (Element) enrichedContainerData.importNode(cmsResponseClonedElement, true);
                rootElement.appendChild(cmsResponseToImport);
                // Collection prints and containers that already had a tracking number keep
                // PRINT_INPUT as it is. Otherwise the container returned by the OMS update becomes
                // the new PRINT_INPUT.
                boolean saveTrackingNumber = !trackingNumberAlreadyExists && !isCollectionPrinting;
                if (saveTrackingNumber) {
                    Document updatedContainerResponse = saveTrackingNumber(env, enrichedContainerData);
                    env.setTxnObject(PRINT_INPUT_ENV_OBJECT_NAME, updatedContainerResponse);
                }
            }
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("callCarrierBooking bookingResponse :%s", GeneralUtils.convertDocToString(bookingResponse)));
        }
        return callStatus;
    }

    /**
     * Books through CMS, booking again while the response fails the date check. If every pass
     * fails, it books once more with SkipDeliveryDate='Y'. When the final response has a
     * DeliveryDate, that date is stamped as RevisedDeliveryDate on the Shipment found by
     * //Shipment, and the missed-promise check runs. Example: with a retry setting of 0 there is
     * one dated booking at offset 0; if it returns StatusCode 2107, one undated booking follows.
     */
    private Document callCMSWithRetryAbility(YFSEnvironment env, Document enrichedContainerData) {
        final String serviceName = getProperty(AWB_SERVICE_NAME);
        Document bookingResponse = null;
        CommonCodeAPIUtils commonCodeUtils = new CommonCodeAPIUtils();
        //Metapack CMS handling use case - starts
        int daysToRetry = commonCodeUtils.getCMSPrintParcelRetryDays(env, LiteralValuesEnum.Zenvenia.name());

        boolean failedToMeetRequestedDeliveryDate = false;
        // Runs daysToRetry + 1 bookings, with day offsets 0 through daysToRetry from the first
        // date, each retry moving the date tried last time one day on. For example, a
        // setting of 2 tries offsets 0, 1 and 2, and the extra booking below runs only if all
        // three fail the date check. The loop stops at the first response whose date check is
        // false. That includes an error response, because its Response root never matches a
        // ParcelData XPath, so a failed call is not retried.
        for (int i = 0; i <= daysToRetry; i++) {
            // The offset passed is 0 on the first pass and 1 on every later pass. The stamped date
            // is returned only for logging.
            String requestedDeliveryDate = CMSRequestTransformer.stampRequestedDeliveryDate(enrichedContainerData, Math.min(i, 1));
            LOGGER.info("Will try Metapack booking with delivery date:" + requestedDeliveryDate);
            bookingResponse = invokeServiceInControlledFashion(env, serviceName, enrichedContainerData);
            // The configured XPath, when non-empty, overrides this default on every pass.
            String dateFailureValidationXPath = "/ParcelData/@StatusCode='2107'";
            if (GeneralUtils.isValidString(getProperty(CMS_DATE_FAILURE_VALIDATION_XPATH))) {
                dateFailureValidationXPath = getProperty(CMS_DATE_FAILURE_VALIDATION_XPATH);
            }
            failedToMeetRequestedDeliveryDate = GeneralUtils.evaluateBoolean(bookingResponse, dateFailureValidationXPath);
            String statusCode = GeneralUtils.extractAttribute(bookingResponse, "/ParcelData/@StatusCode");
            String successStatus = GeneralUtils.extractAttribute(bookingResponse, "/ParcelData/@Success");
            String statusMessage = GeneralUtils.extractAttribute(bookingResponse, "/ParcelData/@Message");
            LOGGER.info("failedToMeetRequestedDeliveryDate" + failedToMeetRequestedDeliveryDate
                    + "; CMS Response: Status Code:" + statusCode + ";success:" + successStatus + "; status message:" + statusMessage);
            if (!failedToMeetRequestedDeliveryDate) {
                break;
            } else {
                LOGGER.info("Failed to meet requested delivery date:" + requestedDeliveryDate + " due to " + GeneralUtils.convertDocToString(bookingResponse));
            }
        }
        //No retry day could be met, so book once more skipping the requested delivery date
        if (failedToMeetRequestedDeliveryDate) {
            Element shipmentContainerDetails = enrichedContainerData.getDocumentElement();
            Element container = (Element) GeneralUtils.extractNode(shipmentContainerDetails, "//Container");
            // Flags the Container found by //Container and stamps the date again at offset 0
            // before the final, undated booking.
            container.setAttribute("SkipDeliveryDate", "Y");
            CMSRequestTransformer.stampRequestedDeliveryDate(enrichedContainerData, 0);
            bookingResponse = invokeServiceInControlledFashion(env, serviceName, enrichedContainerData);
        }
        //Metapack CMS handling use case - ends
        String deliveryDate = GeneralUtils.extractAttribute(bookingResponse, "/ParcelData/@DeliveryDate");
        Element shipmentElement = (Element) GeneralUtils.extractNode(enrichedContainerData, "//Shipment");
        LOGGER.verbose("Shipment will be stamped with delivery date " + deliveryDate + " for missed promise verification:" + shipmentElement);
        // Without a DeliveryDate or a Shipment element, no revised date is stamped and the
        // missed-promise check is skipped.
        if (GeneralUtils.isValidString(deliveryDate) && shipmentElement != null) {
            shipmentElement.setAttribute(AttributeNamesEnum.RevisedDeliveryDate.name(), deliveryDate);
            PromisingAPIUtils promisingUtils = new PromisingAPIUtils();
            promisingUtils.verifyMissedPromise(env, enrichedContainerData);
        } else if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Unable to find the shipment element in enriched data:" + GeneralUtils.convertDocToString(enrichedContainerData));
        }
        return bookingResponse;
    }

    /**
     * Copies TrackingNo and CarrierName from the appended booking response onto PRINT_INPUT's
     * root, then records the booking through TOShipmentCustomAPI. The stored document is changed
     * in place before the OMS call, and the OMS result is returned for the caller to store. It
     * never meets details stamped by stampCarrierDetails: that runs only for manual mode, where
     * containers are not booked, or for an existing tracking number, where this method is skipped.
     */
    private Document saveTrackingNumber(YFSEnvironment env, Document enrichedContainerData) {
        String trackingNo = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/ParcelData/@TrackingNo");
        String carrierName = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/ParcelData/@CarrierName");
        Document containerData = (Document) env.getTxnObject(PRINT_INPUT_ENV_OBJECT_NAME);//Container data
        Element containerElement = containerData.getDocumentElement();
        containerElement.setAttribute(AttributeNamesEnum.TrackingNo.name(), trackingNo);
        containerElement.setAttribute(AttributeNamesEnum.CarrierName.name(), carrierName);
        // Extn is added only when a tracking number came back. A response without one records
        // empty TrackingNo and CarrierName and no selection mode.
        if (GeneralUtils.isValidString(trackingNo)) {
            Element extnElement = containerData.createElement("Extn");
            extnElement.setAttribute(AttributeNamesEnum.CarrierSelectionMode.name(), "A");
            containerElement.appendChild(extnElement);
        }
        TOShipmentCustomAPI shipmentAPI = new TOShipmentCustomAPI();
        Document updatedContainerResponse = shipmentAPI.recordCarrierBookingInOMS(env, containerData);//OMS Container input
        return updatedContainerResponse;
    }

    /**
     * For a container print without a tracking number, writes TrackingNo as 'TR_' plus the
     * ShipmentContainerKey, with a fixed carrier name and mode A. Example: key 123 gives TR_123.
     * It then records this in OMS and stores the result as PRINT_INPUT. In every case it returns a
     * fixed Success='Y' response, so the dummy booking never fails the chain.
     */
    private Document callDummyCarrierBooking(YFSEnvironment env, Document enrichedContainerData) {

        Document bookingResponse = null;
        boolean isCollectionPrinting = DataTransferUtils.isCollectionPrinting(env);
        String validTrackingNo = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/@TrackingNo");
        boolean trackingNumberAlreadyExists = GeneralUtils.isValidString(validTrackingNo);
        // Collection prints and containers that already have a tracking number leave PRINT_INPUT
        // untouched.
        if (!isCollectionPrinting && !trackingNumberAlreadyExists) {
            Document containerData = (Document) env.getTxnObject(PRINT_INPUT_ENV_OBJECT_NAME);//Container data
            Element containerElement = containerData.getDocumentElement();
            String shipmentContainerKey = containerElement.getAttribute(AttributeNamesEnum.ShipmentContainerKey.name());
            String trackingNo = "TR_" + shipmentContainerKey;
            String defaultSCACCode = "UPSE";
            containerElement.setAttribute(AttributeNamesEnum.TrackingNo.name(), trackingNo);
            containerElement.setAttribute(AttributeNamesEnum.CarrierName.name(), defaultSCACCode);
            Element extnElement = containerData.createElement("Extn");
            extnElement.setAttribute(AttributeNamesEnum.CarrierSelectionMode.name(), "A");
            containerElement.appendChild(extnElement);
            TOShipmentCustomAPI shipmentAPI = new TOShipmentCustomAPI();
            bookingResponse = shipmentAPI.recordCarrierBookingInOMS(env, containerData);//OMS Container input 
            env.setTxnObject(PRINT_INPUT_ENV_OBJECT_NAME, bookingResponse);
        }
        // Replaces any OMS result, which survives only as PRINT_INPUT.
        bookingResponse = YFCDocument.getDocumentFor("<Response "
                + "Success='Y' Message='Dummy Print Parcel call completed' ErrorCode='' ErrorDescription='' />").getDocument();
        return bookingResponse;
    }

    /**
     * Success sets the boolean that drives the chain. errorCode is read from ErrorCode, or from
     * StatusCode when that is empty, and a missing attribute reads as an empty string.
     */
    private CallStatus createCallStatus(PrintCallsEnum callType, Document response) {
        Element responseElement = response.getDocumentElement();
        String success = responseElement.getAttribute(AttributeNamesEnum.Success.name());
        // Error responses built in this class carry Success='N' and the dummy ones Success='Y';
        // the resulting flag decides whether the chain goes on.
        boolean callSuccess = GeneralUtils.getBooleanValue(success);
        String statusMessage = responseElement.getAttribute(AttributeNamesEnum.Message.name());
        String errorCode = responseElement.getAttribute(AttributeNamesEnum.ErrorCode.name());
        // Lets a CMS ParcelData response that has a StatusCode such as 2107 but no ErrorCode still
        // report a code.
        if (!GeneralUtils.isValidString(errorCode)) {
            errorCode = responseElement.getAttribute(AttributeNamesEnum.StatusCode.name());
        }
        String errorDescription = responseElement.getAttribute(AttributeNamesEnum.ErrorDescription.name());
        CallStatus callStatus = new CallStatus();
        callStatus.messageType = callType.name();
        callStatus.success = callSuccess;
        callStatus.status = callSuccess ? "SUCCESS" : "FAILURE";
        callStatus.statusMessage = statusMessage;
        callStatus.errorCode = errorCode;
        callStatus.errorDescription = errorDescription;
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("createCallStatus :" + callStatus);
        }
        return callStatus;
    }

    /**
     * Sends each despatch label to the label service in its own call and returns one status per
     * call. With SAP_OFF on, it returns a single dummy success instead. Example: a booking
     * response with three DespatchLabel elements yields three service calls and three statuses.
     */
    private List<CallStatus> callSAPPrintDespatchLabels(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_DESPATCH_LABEL_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);

        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        List<CallStatus> callStatuses = new ArrayList<>();
        if (noSAPCall) {
            Document sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='Dummy call successfully completed' ErrorCode='' ErrorDescription='' />").getDocument();
            callStatuses.add(createCallStatus(PrintCallsEnum.PRINT_DESPATCH_LABEL, sapResponse));
        } else {
            // Labels are read from the original document while the calls use a deep copy, so the
            // original keeps all its labels for later steps.
            NodeList despatchLabels = GeneralUtils.extractNodes(containerData, "/Containers/ParcelData/DespatchLabel");
            Document containerDataCopy = (Document) containerData.cloneNode(true);
            Node parcelData = GeneralUtils.extractNode(containerDataCopy, "/Containers/ParcelData");
            for (int i = 0; i < despatchLabels.getLength(); i++) {
                Element despatchLabel = (Element) despatchLabels.item(i);
                // Each pass clears the copy's DespatchLabel nodes and imports the current label,
                // so each request carries one label. importNode is needed because the label
                // belongs to the original document.
                GeneralUtils.removeMatchingLines(containerDataCopy, "/Containers/ParcelData/DespatchLabel");
                parcelData.appendChild(containerDataCopy.importNode(despatchLabel, true));
                // Every label is sent even after an earlier call failed; failures are picked out
                // only afterwards by resolveCallStatus.
                Document sapResponse = invokeServiceInControlledFashion(env, serviceName, containerDataCopy);
                callStatuses.add(createCallStatus(PrintCallsEnum.PRINT_DESPATCH_LABEL, sapResponse));
            }
        }

        // The simulated failure is added after the real statuses, so resolveCallStatus returns it
        // unless an earlier call already failed.
        boolean simulateError = GeneralUtils.getBooleanValue(getProperty(SIMULATE_ERROR_PARAMETER));
        if (simulateError) {
            Document sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='N' Message='Unable to print the despatch label' ErrorCode='ERR001' ErrorDescription='some error message from SAP....................... see it' />").getDocument();
            callStatuses.add(createCallStatus(PrintCallsEnum.PRINT_DESPATCH_LABEL, sapResponse));
        }

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintDespatchLabels :" + callStatuses);
        }
        return callStatuses;
    }

    /**
     * Returns the first failed status, or the first status when all succeeded. An empty list makes
     * Optional.get throw NoSuchElementException. Callers reach this only after
     * shouldCallDespatchLabel found a label, or with SAP_OFF on, which always adds one entry.
     */
    private CallStatus resolveCallStatus(List<CallStatus> callStatuses) {
        Optional<CallStatus> callStatusOptional = callStatuses.stream().filter((callStatus) -> !callStatus.success).findFirst();
        CallStatus resolvedCallStatus
                = (callStatusOptional.isPresent())
                ? callStatusOptional.get()
                : callStatuses.stream().findFirst().get();
        return resolvedCallStatus;
    }

    /**
     * Calls the despatch note service with the whole document, or builds a dummy success when
     * SAP_OFF is on. A failing service call becomes a FAILURE status through
     * invokeServiceInControlledFashion instead of an exception.
     */
    private CallStatus callSAPPrintDespatchNotes(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_DESPATCH_NOTES_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);
        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        Document sapResponse = null;
        if (noSAPCall) {
            sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='Dummy call successfully completed' ErrorCode='' ErrorDescription='' />").getDocument();
        } else {
            sapResponse = invokeServiceInControlledFashion(env, serviceName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintDespatchNotes :" + sapResponse);
        }
        return createCallStatus(PrintCallsEnum.PRINT_DESPATCH_NOTES, sapResponse);
    }

    /**
     * Same pattern for the return label service. Its dummy response has an empty Message, so the
     * status message is blank when SAP_OFF is on.
     */
    private CallStatus callSAPPrintReturnLabel(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_RETURN_LABEL_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);
        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        Document sapResponse = null;
        if (noSAPCall) {
            sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='' ErrorCode='' ErrorDescription='' />").getDocument();
        } else {
            sapResponse = invokeServiceInControlledFashion(env, serviceName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintReturnLabel :" + sapResponse);
        }
        return createCallStatus(PrintCallsEnum.PRINT_RETURN_LABEL, sapResponse);
    }

    /**
     * Same pattern for the return note service, reporting PRINT_RETURN_NOTES.
     */
    private CallStatus callSAPPrintReturnNotes(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_RETURN_NOTES_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);
        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        Document sapResponse = null;
        if (noSAPCall) {
            sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='Dummy call successfully completed' ErrorCode='' ErrorDescription='' />").getDocument();
        } else {
            sapResponse = invokeServiceInControlledFashion(env, serviceName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintReturnNotes :" + sapResponse);
        }
        return createCallStatus(PrintCallsEnum.PRINT_RETURN_NOTES, sapResponse);
    }

    /**
     * Same pattern for the gift message service, reporting PRINT_GIFT_MSG.
     */
    private CallStatus callSAPPrintGiftMessage(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_GIFT_MESSAGE_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);
        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        Document sapResponse = null;
        if (noSAPCall) {
            sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='Dummy call successfully completed' ErrorCode='' ErrorDescription='' />").getDocument();
        } else {
            sapResponse = invokeServiceInControlledFashion(env, serviceName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintGiftMessage :" + sapResponse);
        }
        return createCallStatus(PrintCallsEnum.PRINT_GIFT_MSG, sapResponse);
    }

    /**
     * Same pattern for the invoice service. The document it sends already holds the InvoiceFlag,
     * InvoiceCriteria and InvoiceResult stamped by shouldCallCommercialInvoice.
     */
    private CallStatus callSAPPrintCommercialInvoice(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_COMMERCIAL_INVOICE_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);
        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        Document sapResponse = null;
        if (noSAPCall) {
            sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='Dummy call successfully completed' ErrorCode='' ErrorDescription='' />").getDocument();
        } else {
            sapResponse = invokeServiceInControlledFashion(env, serviceName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintCommercialInvoice :" + sapResponse);
        }
        return createCallStatus(PrintCallsEnum.PRINT_COMMERCIAL_INVOICE, sapResponse);
    }

    /**
     * Same pattern for the transfer note service, reporting PRINT_TRANSFER_NOTES.
     */
    private CallStatus callSAPPrintTransferNote(YFSEnvironment env, Document containerData) {
        final String serviceName = getProperty(PRINT_TRANSFER_NOTE_SERVICE_NAME);
        LOGGER.verbose("Will call the service:" + serviceName);
        boolean noSAPCall = GeneralUtils.getBooleanValue(getProperty(SAP_OFF_PARAMETER));
        Document sapResponse = null;
        if (noSAPCall) {
            sapResponse = YFCDocument.getDocumentFor("<Response "
                    + "Success='Y' Message='Dummy call successfully completed' ErrorCode='' ErrorDescription='' />").getDocument();
        } else {
            sapResponse = invokeServiceInControlledFashion(env, serviceName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("callSAPPrintTransferNote :" + sapResponse);
        }
        return createCallStatus(PrintCallsEnum.PRINT_TRANSFER_NOTES, sapResponse);
    }

    /**
     * Invokes a service and turns any exception into a Response document with Success='N'. Callers
     * therefore always get a document that createCallStatus can read, and a failed call ends the
     * chain instead of aborting the flow. Values are XML-escaped because they are formatted into
     * single-quoted attributes; an unescaped apostrophe or ampersand would stop getDocumentFor
     * from parsing the response.
     */
    private Document invokeServiceInControlledFashion(YFSEnvironment env, String serviceName, Document inputData) {
        Document response = null;
        try {
            response = invokeService(env, serviceName, inputData);
        } catch (YFSException e) {
            // YFSException supplies its own ErrorCode and ErrorDescription; the message is cut to
            // 40 characters by GeneralUtils.extractContentByLength.
            String errorCode = e.getErrorCode();
            String errorDescription = StringEscapeUtils.escapeXml(e.getErrorDescription());
            String errorMessage = e.getMessage();
            String partMessage = StringEscapeUtils.escapeXml(GeneralUtils.extractContentByLength(errorMessage, 40));
            LOGGER.error(String.format("ErrorCode: [%s], error message: [%s], ErrorDescription: [%s]", errorCode, partMessage, errorDescription));
            String responseXML = String.format("<Response Success='N' Message='%s' ErrorCode='%s' ErrorDescription='%s' />",
                    partMessage, errorCode, errorDescription);
            response = YFCDocument.getDocumentFor(responseXML).getDocument();
            LOGGER.error(String.format("Failed while calling service (%s) with input: %s due to %s", serviceName, GeneralUtils.convertDocToString(inputData), e.getMessage()), e);
        } catch (Exception e) {
            // Other exceptions have no code, so ErrorCode stays empty and the full escaped message
            // becomes ErrorDescription.
            String errorMessage = StringEscapeUtils.escapeXml(e.getMessage());
            String partMessage = StringEscapeUtils.escapeXml(GeneralUtils.extractContentByLength(e.getMessage(), 40));
            String responseXML = String.format("<Response Success='N' Message='%s' ErrorCode='' ErrorDescription='%s' />",
                    partMessage, errorMessage);
            response = YFCDocument.getDocumentFor(responseXML).getDocument();
            LOGGER.error(String.format("Failed while calling service (%s) with input: %s due to %s", serviceName, GeneralUtils.convertDocToString(inputData), e.getMessage()), e);
        }
        return response;
    }

    /**
     * Appends one Messages element to the root with a Message per status, in call order. Each
     * Message carries the type, SUCCESS or FAILURE, the message, the error code and the
     * description. Nothing is added when GeneralUtils.isValidList rejects the list, for instance
     * when no call was made.
     */
    private void addStatusMessage(final Document response, final List<CallStatus> callStatuses) {
        Element responseElement = response.getDocumentElement();

        if (GeneralUtils.isValidList(callStatuses)) {
            Element messages = response.createElement("Messages");
            responseElement.appendChild(messages);
            for (CallStatus callStatus : callStatuses) {
                Element message = response.createElement("Message");
                messages.appendChild(message);
                message.setAttribute(AttributeNamesEnum.MessageType.name(), callStatus.messageType);
                message.setAttribute(AttributeNamesEnum.Status.name(), callStatus.status);
                message.setAttribute(AttributeNamesEnum.StatusMessage.name(), callStatus.statusMessage);
                message.setAttribute(AttributeNamesEnum.ErrorCode.name(), callStatus.errorCode);
                message.setAttribute(AttributeNamesEnum.ErrorDescription.name(), callStatus.errorDescription);
            }

        }

    }

    /**
     * Outcome of one print call as written into the Messages element; status is the SUCCESS or
     * FAILURE text of success. As an inner class, each instance holds a reference to its
     * PrintAPIUtils.
     */
    private class CallStatus {

        /**
         * A PrintCallsEnum name, written as the MessageType attribute.
         */
        String messageType;
        String status;
        boolean success;
        String statusMessage;
        String errorCode;
        String errorDescription;

        @Override
        public String toString() {
            return new StringBuilder().append("CallStatus{")
                    .append("messageType=\'").append(messageType).append('\'')
                    .append(", status=\'").append(status).append('\'')
                    .append(", success=").append(success)
                    .append(", statusMessage=\'").append(statusMessage).append('\'')
                    .append(", errorCode=\'").append(errorCode).append('\'')
                    .append(", errorDescription=\'").append(errorDescription).append('\'')
                    .append('}').toString();
        }

    }

    /**
     * Names written as MessageType; PRINT_PARCEL_CALL marks the carrier booking.
     */
    private enum PrintCallsEnum {
        PRINT_PARCEL_CALL, PRINT_DESPATCH_LABEL, PRINT_DESPATCH_NOTES, PRINT_RETURN_LABEL, PRINT_RETURN_NOTES, PRINT_COMMERCIAL_INVOICE, PRINT_GIFT_MSG, PRINT_TRANSFER_NOTES;
    }

    /**
     * Runs the date-failure XPath check on a sample response and prints the result.
     */
    public static void main(String[] args) {
        validateDateFailure();
    }

    /**
     * Evaluates StatusCode='20172' against a sample ParcelData whose StatusCode is 20172, so it
     * prints true. The default check in callCMSWithRetryAbility compares against 2107 instead.
     */
    private static void validateDateFailure() {
        String parcelDataResponse = "" +
                "<ParcelData StatusCode='20172' CarrierName='UPS-01' " +
                "DeliveryDate='2017-06-12T23:30:00.000Z' " +
                "DespatchLabelKey='LABEL.1Z9E97R7DK40000028.Label' ErrorDescription='' " +
                "Message='Succeed' ReturnLabelKey='LABEL.1Z2X1R899100000011.Label' " +
                "ReturnTrackingNo='1Z2X1R899100000011' Success='Y' TrackingNo='1Z9E97R7DK40000028'> " +
                "<DespatchLabel>ggg==</DespatchLabel> <ReturnLabel>iVg==</ReturnLabel> </ParcelData>";
        Document parcelData = YFCDocument.getDocumentFor(parcelDataResponse).getDocument();
        boolean dateValidationFailure = GeneralUtils.evaluateBoolean(parcelData, "/ParcelData/@StatusCode='20172'");
        System.out.println("Date validation status:" + dateValidationFailure);
    }

    /**
     * Builds the key GB:CA and looks it up in a sample criteria list. The GB:CA entry exists, so
     * it prints valid. The plain GB entry does not match, because the predicate compares the whole
     * key.
     */
    private static void validateInvoiceCriteriaEvaluation() {
        String fromCountry = "GB";
        String toCountry = "CA";
        Document invoiceCriteriaConfig = YFCDocument.getDocumentFor("<CommonCodeList><CommonCode CodeLength=\"0\" CodeLongDescription=\"B\" CodeName=\"\" CodeShortDescription=\"CA\" CodeSymbol=\"\" CodeType=\"PRINT_INVCE_CRITERIA\" CodeValue=\"GB\" OrganizationCode=\"ExampleOrg\"/><CommonCode CodeLength=\"0\" CodeLongDescription=\"GB:AD P\" CodeName=\"\" CodeShortDescription=\"P\" CodeSymbol=\"\" CodeType=\"PRINT_INVCE_CRITERIA\" CodeValue=\"GB:AD\" OrganizationCode=\"ExampleOrg\"/><CommonCode CodeLength=\"0\" CodeLongDescription=\"GB:AE E\" CodeName=\"\" CodeShortDescription=\"E\" CodeSymbol=\"\" CodeType=\"PRINT_INVCE_CRITERIA\" CodeValue=\"GB:AE\" OrganizationCode=\"ExampleOrg\"/><CommonCode CodeLength=\"0\" CodeLongDescription=\"GB:CA B\" CodeName=\"\" CodeShortDescription=\"B\" CodeSymbol=\"\" CodeType=\"PRINT_INVCE_CRITERIA\" CodeValue=\"GB:CA\" OrganizationCode=\"ExampleOrg\"/></CommonCodeList>").getDocument();
        String criteriaKey = fromCountry + ":" + toCountry;
        NodeList validToCounrty = GeneralUtils.extractNodes(invoiceCriteriaConfig,
                "/CommonCodeList/CommonCode[@CodeValue='" + criteriaKey + "']");
        if (GeneralUtils.isValidNodeList(validToCounrty)) {
            System.out.println("valid");
        } else {
            System.out.println("invalid");
        }
    }

    /**
     * True when the container's Extn CarrierSelectionMode is M, ignoring case. When the mode is
     * manual or a tracking number already exists, it copies the mode, the tracking number and the
     * shipment's carrier name into PRINT_INPUT through stampCarrierDetails. The returned print
     * input then carries carrier data without a new booking. PRINT_INPUT must be set before this
     * runs.
     */
    private boolean isManualCarrierSelection(YFSEnvironment env, Document enrichedContainerData) {
        boolean manualCarrierSelection = false;
        String carrierSelectionCode = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Extn/@CarrierSelectionMode");
        manualCarrierSelection = "M".equalsIgnoreCase(carrierSelectionCode);
        String trackingNo = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/@TrackingNo");
        String carrierName = GeneralUtils.extractAttribute(enrichedContainerData, "/Containers/Container/Shipment/Extn/@CarrierName");
        boolean trackingNumberAlreadyExists = GeneralUtils.isValidString(trackingNo);
        if (manualCarrierSelection || trackingNumberAlreadyExists) {
            Document containerData = (Document) env.getTxnObject(PRINT_INPUT_ENV_OBJECT_NAME);//Container data
            stampCarrierDetails(carrierSelectionCode, trackingNo, carrierName, containerData);
        }
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("isManualCarrierSelection Input :" + GeneralUtils.convertDocToString(enrichedContainerData));
        }
        return manualCarrierSelection;
    }

    /**
     * Sets TrackingNo on the root, then appends a Shipment/Extn element with CarrierName and an
     * Extn element with CarrierSelectionMode. Example: mode M with no tracking number gives
     * TrackingNo='' and CarrierSelectionMode='M'.
     */
    private void stampCarrierDetails(String carrierSelectionCode, String trackingNo, String carrierName, Document containerData) {
        Element containerElement = containerData.getDocumentElement();
        containerElement.setAttribute(AttributeNamesEnum.TrackingNo.name(), trackingNo);
        Element shipment = containerData.createElement("Shipment");
        Element extnCarrierName = containerData.createElement("Extn");
        extnCarrierName.setAttribute(AttributeNamesEnum.CarrierName.name(), carrierName);
        shipment.appendChild(extnCarrierName);
        containerElement.appendChild(shipment);
        Element extnElement = containerData.createElement("Extn");
        extnElement.setAttribute(AttributeNamesEnum.CarrierSelectionMode.name(), carrierSelectionCode);
        containerElement.appendChild(extnElement);
    }
}
