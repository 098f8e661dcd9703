package com.zenvenia.om.common.enums;

/**
 * Delivery services offered.
 */
public enum DeliveryService {

    /** Standard delivery. **/
    STANDARD,
    /** Express delivery. **/
    EXPRESS,
    /** Next day delivery. **/
    NEXTDAY,
    /** SAME day delivery. **/
    SAMEDAY,
    /** Saturday delivery. **/
    SATURDAY_DELIVERY,
    /** Collect from store. **/
    COLLECT_AT_STORE,
    /** Postal. **/
    POSTAL,
    /** Premier delivery. **/
    PREMIER,
    /** Sunday delivery. **/
    SUNDAY_DELIVERY,
    /** Staff sale. **/
    STAFF_SALE;
}
