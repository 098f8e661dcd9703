package com.zenvenia.om.common.enums;

/**
 * Enum class for fulfillment type.
 */
public enum FulfillmentTypeEnum {

    /** Enum value for HD. **/
    HD,
    /** Enum value for HD_CENTRAL_PERSONALIZATION. **/
    HD_CENTRAL_PERSONALIZATION,
    /** Enum value for HD_REGIONAL_PERSONALIZATION. **/
    HD_REGIONAL_PERSONALIZATION,
    /** Enum value for PICKUP. **/
    PICKUP,
    /** Enum value for PU_CENTRAL_PERSONALIZATION. **/
    PU_CENTRAL_PERSONALIZATION,
    /** Enum value for PU_REGIONAL_PERSONALIZATION. **/
    PU_REGIONAL_PERSONALIZATION,
    /** Enum value for PU_LEGACY. **/
    PU_LEGACY,
    /** Enum value for PU_LEGACY_CENTRAL_PERSONALIZATION. **/
    PU_LEGACY_CENTRAL_PERSONALIZATION,
    /** Enum value for PU_LEGACY_REGIONAL_PERSONALIZATION. **/
    PU_LEGACY_REGIONAL_PERSONALIZATION,
    /** Enum value for SATURDAY_HD. **/
    SATURDAY_HD,
    /** Enum value for SUNDAY_HD. **/
    SUNDAY_HD,
    /** Enum value for SDD. **/
    SDD,
    /** Enum value for APT. **/
    APT;

}
