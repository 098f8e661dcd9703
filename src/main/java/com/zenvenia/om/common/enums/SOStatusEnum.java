package com.zenvenia.om.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class for SO status codes.
 */
public enum SOStatusEnum {

    /** Enum constant for the status code SCHEDULED. */
    SCHEDULED("1500"),
    /** Enum constant for the status code PROCUREMENT_TRANSFER_ORDER_CREATED. */
    PROCUREMENT_TRANSFER_ORDER_CREATED("2160"),
    /** Enum constant for the status code RELEASED. */
    RELEASED("3200"),
    /** Enum constant for the status code INCLUDED_IN_SHIPMENT. */
    INCLUDED_IN_SHIPMENT("3350"),
    /** Enum constant for the status code READY_FOR_COLLECTION. */
    READY_FOR_COLLECTION("3350.200"),
    /** Enum constant for the status code SHIPPED. */
    SHIPPED("3700"),
    /** Enum constant for the status code CANCELLED. */
    CANCELLED("9000"),
    /** Enum constant for the status code BACKORDERED. */
    BACKORDERED("1300");

    private final String statusCode;
    /**
     * Index from code to constant, built by the static block below once every constant has been
     * constructed.
     */
    private static final Map<String, SOStatusEnum> statusList = new HashMap<String, SOStatusEnum>();

    static {
        for (SOStatusEnum status : values()) {
            // Keys must be unique; a duplicate code silently replaces the earlier constant.
            statusList.put(status.statusCode, status);
        }
    }

    /** Private constructor to instantiate each status enum value. */
    private SOStatusEnum(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Finds the enum for a status code.
     * 
     * @param statusCode
     *            Order Status.
     * @return
     *         Status code Enum
     */
    public static SOStatusEnum find(String statusCode) {
        // Whole-string lookup: "3350.200" finds READY_FOR_COLLECTION, not INCLUDED_IN_SHIPMENT;
        // unknown or null codes give null.
        return statusList.get(statusCode);
    }

    /**
     * Getter for SO status code.
     * 
     * @return SO status code.
     */
    public String getStatusCode() {
        return statusCode;
    }

}
