/*
 * Carries values between the API calls of one transaction by storing them in the environment's
 * transaction objects under fixed key names. Each kind of data has a public save or mark method
 * and a matching fetch or is-check. All of these pass through the private helpers, which call
 * setTxnObject and getTxnObject and cast the result to String, Document, Element or Object. The
 * boolean checks compare the stored text against a constant, so a value that was never saved reads
 * as false. Close-shipment errors and node types are collections created on first use and then
 * extended by later calls.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides methods to transfer the data from one API to another.
 * The data is not part of the process logic which is passed in the process business logic.
 * Hence to communicate the data, the process logic/business would change. At the same time
 * the data is required to be communicated "through the mesh". This class
 * acts as a central point to communicate the data throughout the various activities/API calls.
 *
 */
public class DataTransferUtils {

    private static YFCLogCategory LOGGER = YFCLogCategory.instance(DataTransferUtils.class);

    /**
     * Key names in the transaction objects. Each must stay distinct from every other key used with
     * the same environment, or two kinds of data would overwrite each other.
     */
    private static final String SHORTAGE_MESSAGE_TYPE = "ShortageMessagetype";
    private static final String SHORTAGE_REASON_CODE = "ShortageReasonCode";
    private static final String SHORTAGE_SOURCE = "ShortageSource";
    private static final String SHORTAGE_INPUT_XML = "ShortageInputXML";
    private static final String CLOSE_SHIPMENT_ERROR_XML = "CloseShipmentErrorXML";

    private static final String GOODS_RECEIVE_INPUT_XML = "GoodsReceiveInputXML";
    private static final String GOODS_RECEIVE_MARK_AS_AUTO_PICK = "GoodsReceiveMarkAsAutoPick";
    private static final String GIFT_CARD_PRESENT_IN_TRANSFER_SHIPMENT = "GiftCardPresentInTOShipment";
    private static final String TRANSFER_SHIPMENT_DATA = "TransferShipmentData";
    /**
     * PICK_MODE is written by both markReceiveAsAutoPick and markPickAsAutoPick, and read by
     * isAutoPick.
     */
    private static final String PICK_MODE = "PICK_MODE";
    private static final String MODE_AUTO_PICK = "AUTO_PICK";

    private static final String SUPPLY_DATA = "SUPPLY_DATA";
    private static final String DEMAND_DATA = "DEMAND_DATA";

    private static final String PRINT_CONTEXT = "PRINT_CONTEXT";
    private static final String PRINT_CONTEXT_COLLECTION = "PRINT_COLLECTION";

    private static final String RTAM_CONTEXT = "RTAM_CONTEXT";
    private static final String STORE_STOCK_LOOKUP = "STORE_STOCK_LOOKUP";
    private static final String STORE_STOCK_TRIGGER_XML = "StoreStockTrigger";

    private static final String NODE_TYPES_DATA = "NODE_TYPES";

    /**
     * The cast means a key holding a non-String value throws a ClassCastException here, while a
     * null entry passes through as null.
     */
    private static String getAttributeData(YFSEnvironment env, String key) {
        String data = (String)env.getTxnObject(key);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Data:"+data+" is retrieved using the name :"+key);
        }
        return data;
    }

    /**
     * Uncast read, used for the node-type map because its generic type cannot be checked at
     * runtime.
     */
    private static Object getGenericData(YFSEnvironment env, String key) {
        Object data = env.getTxnObject(key);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Data:"+data+" is retrieved using the name :"+key);
        }
        return data;
    }

    /**
     * A key that holds something other than a Document fails at this cast.
     */
    private static Document getDocumentData(YFSEnvironment env, String key) {
        Document data = (Document)env.getTxnObject(key);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Data:"+data+" is retrieved using the name :"+key);
        }
        return data;
    }

    /**
     * Same lookup as getDocumentData, but cast to Element.
     */
    private static Element getElementDataFromTxn(YFSEnvironment env, String key) {
        Element data = (Element)env.getTxnObject(key);
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("Data:"+data+" is retrieved using the name :"+key);
        }
        return data;
    }

    /**
     * This method saves the various data in the transaction.
     *
     * @param env
     * @param key
     * @param data
     */
    private static void saveRequestDataInTxn(YFSEnvironment env,
            String key, String data) {
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("setting the order details in env: key:" + key + ", Value:" + data);
        }
        env.setTxnObject(key, data);

    }

    /**
     * Stores any object; here it stores the node-type map under NODE_TYPES_DATA.
     */
    private static void saveGenericDataInTxn(YFSEnvironment env,
            String key, Object data) {
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("setting the order details in env: key:" + key + ", Value:" + data);
        }
        env.setTxnObject(key, data);
    }

    /**
     * Overload chosen when data is a Document; the String and Document save methods depend on the
     * argument type to pick the right one.
     */
    private static void saveRequestDataInTxn(YFSEnvironment env,
            String key, Document data) {
        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose("setting the order details in env: key:" + key + ", Value:" + data);
        }
        env.setTxnObject(key, data);
    }


    /**
     * Shortage message type, reason code, source and input document use separate keys, so any one
     * can be present without the others.
     */
    public static void saveShortageMessageTypeInContext(YFSEnvironment env, String messageType) {
        saveRequestDataInTxn(env, SHORTAGE_MESSAGE_TYPE, messageType);
    }

    public static String fetchShortageMessageTypeFromContext(YFSEnvironment env) {
        return getAttributeData(env, SHORTAGE_MESSAGE_TYPE);
    }

    public static void saveShortageReasonCodeInContext(YFSEnvironment env, String reasonCode) {
        saveRequestDataInTxn(env, SHORTAGE_REASON_CODE, reasonCode);
    }

    public static String fetchShortageReasonCodeFromContext(YFSEnvironment env) {
        return getAttributeData(env, SHORTAGE_REASON_CODE);
    }

    public static void saveShortageSourceInContext(YFSEnvironment env, String sourceContext) {
        saveRequestDataInTxn(env, SHORTAGE_SOURCE, sourceContext);
    }

    public static String fetchShortageSourceFromContext(YFSEnvironment env) {
        return getAttributeData(env, SHORTAGE_SOURCE);
    }

    public static void saveShortageInputDocumentInContext(YFSEnvironment env, Document shortageInputXML) {
        saveRequestDataInTxn(env, SHORTAGE_INPUT_XML, shortageInputXML);
    }

    public static Document fetchShortageInputFromContext(YFSEnvironment env) {
        return getDocumentData(env, SHORTAGE_INPUT_XML);
    }

    /**
     * Appends one CloseShipmentFailure element per call to a CloseShipmentFailures document. The
     * document is created and stored only when the fetch finds none, and later calls append to the
     * fetched document, so two failed shipments give one root with two children.
     */
    public static void saveCloseShipmentErrorsInContext(YFSEnvironment env,
            String orderNo, String containerNo, String shipmentNo,
            String errorMessage) {
        Document existingErrors = fetchCloseShipmentErrosFromContext(env);

        if (existingErrors == null) {
            existingErrors = GeneralUtils.createDocument("CloseShipmentFailures");
            saveRequestDataInTxn(env, CLOSE_SHIPMENT_ERROR_XML, existingErrors);
        }

        Element errorElement = existingErrors.createElement("CloseShipmentFailure");
        // Attribute names come from the enum constant names: OrderNo, ShipmentNo, ContainerNo and
        // ErrorDescription.
        errorElement.setAttribute(AttributeNamesEnum.OrderNo.name(), orderNo);
        errorElement.setAttribute(AttributeNamesEnum.ShipmentNo.name(), shipmentNo);
        errorElement.setAttribute(AttributeNamesEnum.ContainerNo.name(), containerNo);
        errorElement.setAttribute(AttributeNamesEnum.ErrorDescription.name(), errorMessage);

        existingErrors.getDocumentElement().appendChild(errorElement);
    }

    public static Document fetchCloseShipmentErrosFromContext(YFSEnvironment env) {
        return getDocumentData(env, CLOSE_SHIPMENT_ERROR_XML);
    }

    /**
     * Supply and demand correction documents are kept under separate keys.
     */
    public static void saveSupplyDataInContext(YFSEnvironment env, Document supplyCorrectionInput) {
        saveRequestDataInTxn(env, SUPPLY_DATA, supplyCorrectionInput);
    }

    public static Document fetchSupplyDataFromContext(YFSEnvironment env) {
        return getDocumentData(env, SUPPLY_DATA);
    }

    public static void saveDemandDataInContext(YFSEnvironment env, Document demandCorrectionInput) {
        saveRequestDataInTxn(env, DEMAND_DATA, demandCorrectionInput);
    }

    public static Document fetchDemandDataFromContext(YFSEnvironment env) {
        return getDocumentData(env, DEMAND_DATA);
    }

    /**
     * Keeps a map from shipNode to nodeType in the transaction. The map is created and stored on
     * the first call even when shipNode is not valid, and a later save for the same node replaces
     * its type.
     */
    public static void saveNodeTypeInContext(YFSEnvironment env, String shipNode,
            String nodeType) {
        Map<String, String> shipNodeTypesMap = (Map<String, String>)getGenericData(env, NODE_TYPES_DATA);
        if (shipNodeTypesMap == null) {
            shipNodeTypesMap = new HashMap<String, String>();
            saveGenericDataInTxn(env, NODE_TYPES_DATA, shipNodeTypesMap);
        }

        if (GeneralUtils.isValidString(shipNode)) {
            shipNodeTypesMap.put(shipNode, nodeType);
            if (LOGGER.isVerboseEnabled()) {
                LOGGER.verbose("Saved the " + NODE_TYPES_DATA + " :"+shipNode + " - " + nodeType);
            }
        }
    }

    /**
     * Gets the node type from the context which was previously saved.
     * This method would return empty string if the data not found
     *
     * @param env
     * @param shipNode
     * @return the saved node type, or an empty string
     */
    public static String getNodeTypeFromContext(YFSEnvironment env, String shipNode) {
        Map<String, String> shipNodeTypesMap = (Map<String, String>)getGenericData(env, NODE_TYPES_DATA);
        String nodeType = null;
        // isValidMap guards the lookup. A missing map, an unknown shipNode or a stored null type
        // all leave nodeType null, which the next step turns into an empty string.
        if (GeneralUtils.isValidMap(shipNodeTypesMap)) {
            nodeType = shipNodeTypesMap.get(shipNode);
        }
        nodeType = nodeType == null ? "" : nodeType;
        return nodeType;
    }

    public static void saveGoodsReceiveInputDocumentInContext(YFSEnvironment env,
            Document shortageInputXML) {
        // Stores the document under the goods-receive key, where fetchGoodsReceiveInputFromContext
        // reads it.
        saveRequestDataInTxn(env, GOODS_RECEIVE_INPUT_XML, shortageInputXML);
    }

    public static Document fetchGoodsReceiveInputFromContext(YFSEnvironment env) {
        return getDocumentData(env, GOODS_RECEIVE_INPUT_XML);
    }

    /**
     * Sets both the receive flag and PICK_MODE, so afterwards both isMarkedReceiveAsAutoPick and
     * isAutoPick return true.
     */
    public static void markReceiveAsAutoPick(YFSEnvironment env) {
        saveRequestDataInTxn(env, GOODS_RECEIVE_MARK_AS_AUTO_PICK, "Y");
        saveRequestDataInTxn(env, PICK_MODE, MODE_AUTO_PICK);
    }

    /**
     * Flags are stored as text and compared with equalsIgnoreCase on the constant, so a missing
     * value reads as false and a stored "y" still reads as true.
     */
    public static boolean isMarkedReceiveAsAutoPick(YFSEnvironment env) {
        String savedData = getAttributeData(env, GOODS_RECEIVE_MARK_AS_AUTO_PICK);
        return "Y".equalsIgnoreCase(savedData);
    }

    /**
     * Sets only PICK_MODE, so isMarkedReceiveAsAutoPick is unaffected.
     */
    public static void markPickAsAutoPick(YFSEnvironment env) {
        saveRequestDataInTxn(env, PICK_MODE, MODE_AUTO_PICK);
    }

    public static boolean isAutoPick(YFSEnvironment env) {
        String savedData = getAttributeData(env, PICK_MODE);
        return MODE_AUTO_PICK.equalsIgnoreCase(savedData);
    }

    /**
     * This class offers no way to unset a marker, so once set it holds for as long as the
     * environment keeps the value.
     */
    public static void markContextAsStoreStockLookup(YFSEnvironment env) {
        saveRequestDataInTxn(env, RTAM_CONTEXT, STORE_STOCK_LOOKUP);
    }

    public static boolean isStoreStockLookup(YFSEnvironment env) {
        String savedData = getAttributeData(env, RTAM_CONTEXT);
        return STORE_STOCK_LOOKUP.equalsIgnoreCase(savedData);
    }

    /**
     * Works like the RTAM marker: one key whose only meaningful value here is PRINT_COLLECTION.
     */
    public static void markPrintContextAsCollectionOrderPrint(YFSEnvironment env) {
        saveRequestDataInTxn(env, PRINT_CONTEXT, PRINT_CONTEXT_COLLECTION);
    }

    public static boolean isCollectionPrinting(YFSEnvironment env) {
        String savedData = getAttributeData(env, PRINT_CONTEXT);
        return PRINT_CONTEXT_COLLECTION.equalsIgnoreCase(savedData);
    }

    public static void saveStoreStockTriggerDocumentInContext(YFSEnvironment env,
            Document storeStockAvailabilityTrigger) {
        // Stored and read back as a Document under StoreStockTrigger.
        saveRequestDataInTxn(env, STORE_STOCK_TRIGGER_XML, storeStockAvailabilityTrigger);
    }

    public static Document fetchStoreStockTriggerFromContext(YFSEnvironment env) {
        return getDocumentData(env, STORE_STOCK_TRIGGER_XML);
    }

    /**
     * Gift-card presence in a transfer shipment is stored as a "Y" flag and read back by
     * isGCPresentInTransferShipment.
     */
    public static void markGiftCardPresenceInTransfer(YFSEnvironment env) {
        saveRequestDataInTxn(env, GIFT_CARD_PRESENT_IN_TRANSFER_SHIPMENT, "Y");
    }

    public static boolean isGCPresentInTransferShipment(YFSEnvironment env) {
        String savedData = getAttributeData(env, GIFT_CARD_PRESENT_IN_TRANSFER_SHIPMENT);
        return "Y".equalsIgnoreCase(savedData);
    }

    public static void saveTransferShipmentDataInContext(YFSEnvironment env,
            Document shortageInputXML) {
        // Transfer shipment data is kept as a Document under TransferShipmentData.
        saveRequestDataInTxn(env, TRANSFER_SHIPMENT_DATA, shortageInputXML);
    }

    public static Document fetchTransferShipmentDataFromContext(YFSEnvironment env) {
        return getDocumentData(env, TRANSFER_SHIPMENT_DATA);
    }
}
