package com.zenvenia.om.common.enums;

/**
 * Order sources with bespoke processing, as held in Order/Extn/@OrderSource.
 */
public enum OrderSource {

    /** Value is hankyu_jp. **/
    HANKYU_JP("hankyu_jp"),
    /** Value is isetan_jp. **/
    ISETAN_JP("isetan_jp");

    private final String value;

    OrderSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
