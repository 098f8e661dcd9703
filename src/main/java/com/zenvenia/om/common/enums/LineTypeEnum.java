package com.zenvenia.om.common.enums;

/**
 * Enum for line types.
 */
public enum LineTypeEnum {

    /** CIS. **/
    CIS,
    /** RIS. **/
    RIS,
    /** HD. **/
    HD,
    /** APT. **/
    APT;

}
