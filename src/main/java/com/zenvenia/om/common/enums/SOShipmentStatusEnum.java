package com.zenvenia.om.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class for SO Shipment status codes.
 */
public enum SOShipmentStatusEnum {

    /** Enum constant for the status code READY_FOR_CUSTOMER. */
    READY_FOR_CUSTOMER("1100.70.06.30"),
    /** Enum constant for the status code READY_FOR_PACKING. */
    READY_FOR_PACKING("1100.70.06.50"),
    /** Enum constant for the status code SHIPPED. */
    SHIPPED("1400"),
    /** Enum constant for the status code CANCELLED. */
    CANCELLED("9000"),
    /** Enum constant for the status code INCLUDED_IN_RECEIPT. */
    INCLUDED_IN_RECEIPT("1600");

    private final String statusCode;
    /**
     * Filled once in the static block, after all constants exist, so it indexes every value.
     */
    private static final Map<String, SOShipmentStatusEnum> statusList = new HashMap<String, SOShipmentStatusEnum>();

    static {
        for (SOShipmentStatusEnum status : values()) {
            // Codes must stay unique: a repeated code would overwrite the earlier entry.
            statusList.put(status.statusCode, status);
        }
    }

    /** Private constructor to instantiate each status enum value. */
    private SOShipmentStatusEnum(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Finds the enum for a status code.
     * 
     * @param statusCode
     *            Shipment Status code for SO
     * @return
     *         Status code Enum
     */
    public static SOShipmentStatusEnum find(String statusCode) {
        // Exact string match; an unknown or null code returns null, e.g. "1400.0" does not find
        // SHIPPED.
        return statusList.get(statusCode);
    }

    /**
     * Getter for SO shipment status code.
     * 
     * @return SO shipment status code.
     */
    public String getStatusCode() {
        return statusCode;
    }

}
