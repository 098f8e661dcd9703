package com.zenvenia.om.common.enums;

/**
 * Type of address.
 */
public enum AddressType {

    /** Bill to address. */
    BILL_TO,
    /** Ship to address. */
    SHIP_TO,
    /** Translated Bill to address. */
    TRANSLATED_BILL_TO,
    /** Translated Ship to address. */
    TRANSLATED_SHIP_TO;

}
