package com.zenvenia.om.common.enums;

/**
 * Literal values enum.
 */
public enum LiteralValuesEnum {

    /** Value is AllInventoryShortage. **/
    AllInventoryShortage,
    /** Value is AvailabilityCheck. **/
    AvailabilityCheck,
    /** Value is OrderSchedule. **/
    OrderSchedule,
    /** Value is CustomerPromisedDate. **/
    CustomerPromisedDate,
    /**
     * Value is Zenvenia. Each constant's name is the literal itself, so names keep their exact
     * case: CANCEL and Cancel are separate constants yielding different strings, and renaming any
     * constant changes the string it yields.
     */
    Zenvenia,
    /** Value is CANCEL. **/
    CANCEL,
    /** Value is Cancel. **/
    Cancel,
    /** Value is Delete. **/
    Delete,
    /** Value is Modify. **/
    Modify,
    /** Value is CreditCard. **/
    CreditCard,
    /** Value is EACH. **/
    EACH,
    /** Value is Y. **/
    Y,
    /** Value is N. **/
    N,
    /** Value is A. **/
    A,
    /** Value is MISSED_PROMISE_NOTE. **/
    MISSED_PROMISE_NOTE,
    /** Value is NOINV. **/
    NOINV,
    /** Value is Picked. **/
    Picked,
    /** Value is ROW. **/
    ROW,
    /** Value is STORE. **/
    STORE,
    /** Value is SHORTPICK. **/
    SHORTPICK,
    /** Value is SHORTPACK. **/
    SHORTPACK,
    /** Value is CUSTPICK. **/
    CUSTPICK,
    /** Value is SHORTCC. **/
    SHORTCC,
    /** Value is Shortage. **/
    Shortage,
    /** Value is Shipped. **/
    Shipped,
    /** Value is Collected. **/
    Collected,
    /** Value is WEB_ROW_TOTAL. **/
    WEB_ROW_TOTAL,
    /** Value is WEB_ROW_HUB. **/
    WEB_ROW_HUB,
    /** Value is WEB_CN_TOTAL. **/
    WEB_CN_TOTAL,
    /** Value is WEB_CN_HUB. **/
    WEB_CN_HUB,
    /** Value is WEB_US_TOTAL. **/
    WEB_US_TOTAL,
    /** Value is WEB_US_HUB. **/
    WEB_US_HUB;

}
