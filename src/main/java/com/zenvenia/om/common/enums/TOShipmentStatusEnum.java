package com.zenvenia.om.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class for TO Shipment status codes.
 */
public enum TOShipmentStatusEnum {

    /** Enum constant for the status code READY_FOR_PACKING. */
    READY_FOR_PACKING("1100.70.06.50"),
    /** Enum constant for the status code SHIPMENT_BEING_PACKED. */
    SHIPMENT_BEING_PACKED("1100.70.06.70"),
    /** Enum constant for the status code SHIPMENT_PACKED. */
    SHIPMENT_PACKED("1300");

    private final String statusCode;
    /**
     * Built once by the static block after all constants exist; each code must be unique or the
     * later constant wins.
     */
    private static final Map<String, TOShipmentStatusEnum> statusList = new HashMap<String, TOShipmentStatusEnum>();

    static {
        for (TOShipmentStatusEnum status : values()) {
            statusList.put(status.statusCode, status);
        }
    }

    /** Private constructor to instantiate each status enum value. */
    private TOShipmentStatusEnum(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Finds the enum for a status code.
     * 
     * @param statusCode
     *            Shipment Status code for TO
     * @return
     *         Status code Enum
     */
    public static TOShipmentStatusEnum find(String statusCode) {
        // Exact match only; returns null for a null or unlisted code, e.g. "1400".
        return statusList.get(statusCode);
    }

    /**
     * Getter for TO shipment status code.
     * 
     * @return TO shipment status code.
     */
    public String getStatusCode() {
        return statusCode;
    }

}
