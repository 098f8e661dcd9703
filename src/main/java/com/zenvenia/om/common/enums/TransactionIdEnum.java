package com.zenvenia.om.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class for Transaction Id in Yantra.
 */
public enum TransactionIdEnum {

    /** Transaction ID for SO status READY_FOR_COLLECTION. */
    READY_FOR_COLLECTION_SO_TXN("FINISH_STORE_PACK.0001.ex"),
    /** Transaction ID for Record Back Room Pick for a SalesOrder. */
    RECORD_BACKROOM_PICK_SO_TXN("YCD_BACKROOM_PICK"),
    /** Transaction ID for Record Back Room Pick for a TransferOrder. */
    RECORD_BACKROOM_PICK_TO_TXN("YCD_BACKROOM_PICK_TO_CMP.0006.ex"),
    /** Transaction ID for pack shipment for a TransferOrder. */
    RECORD_PACK_SHIPMENT_TO_TXN("PACK_SHIPMENT_COMP_BP.0006.ex"),
    /** Transaction ID for PACK_SHIPMENT_COMPLETE_TO_TXN for a TransferOrder. */
    PACK_SHIPMENT_COMPLETE_TO_TXN("PACK_SHIPMENT_COMPLETE.0006");
    
    private final String transactionId;
    /**
     * Keyed by the full transaction id, built in the static block after every constant is
     * constructed; ids must stay unique or the later constant replaces the earlier.
     */
    private static final Map<String, TransactionIdEnum> txnIDList = new HashMap<String, TransactionIdEnum>();

    static {
        for (TransactionIdEnum transaction : values()) {
            txnIDList.put(transaction.transactionId, transaction);
        }
    }

    /** Private constructor to instantiate each transaction Id enum value. */
    private TransactionIdEnum(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Finds the enum for a transaction Id.
     * 
     * @param transactionId
     *            Transaction Id.
     * @return
     *         Transaction id Enum
     */
    public static TransactionIdEnum find(String transactionId) {
        // Case-sensitive exact match, suffix included: "PACK_SHIPMENT_COMPLETE.0006" finds
        // PACK_SHIPMENT_COMPLETE_TO_TXN, while "PACK_SHIPMENT_COMPLETE" returns null.
        return txnIDList.get(transactionId);
    }

    /**
     * Getter for Transaction Id.
     * 
     * @return Transaction ID.
     */
    public String getTxnId() {
        return transactionId;
    }

}
