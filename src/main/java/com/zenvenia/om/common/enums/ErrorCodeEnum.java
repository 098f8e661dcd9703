package com.zenvenia.om.common.enums;

/**
 * Error code enum.
 */
public enum ErrorCodeEnum {

    /** Enum for EXTN_DATE_001. */
    EXTN_DATE_001

}
