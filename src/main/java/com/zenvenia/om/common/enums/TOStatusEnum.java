package com.zenvenia.om.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class for TO status codes.
 */
public enum TOStatusEnum {

    /** Enum constant for the status code RECEIVED. */
    RECEIVED("3900"),
    /** Enum constant for the status code RECEIPT_CLOSED. */
    RECEIPT_CLOSED("3950");

    private final String statusCode;
    /**
     * Filled by the static block once both constants exist; codes must not repeat, since put keeps
     * only the last.
     */
    private static final Map<String, TOStatusEnum> statusList = new HashMap<String, TOStatusEnum>();

    static {
        for (TOStatusEnum status : values()) {
            statusList.put(status.statusCode, status);
        }
    }

    /** Private constructor to instantiate each status enum value. */
    private TOStatusEnum(String statusCode) {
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
    public static TOStatusEnum find(String statusCode) {
        // Null for any code other than "3900" or "3950", including null.
        return statusList.get(statusCode);
    }

    /**
     * Getter for TO status code.
     * 
     * @return TO status code.
     */
    public String getStatusCode() {
        return statusCode;
    }

}
