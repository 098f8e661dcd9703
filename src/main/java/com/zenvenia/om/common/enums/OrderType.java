/*
 * Classifies an order as BBA_JP when its order source equals either of two OrderSource values, and
 * as UNKNOWN otherwise.
 */
package com.zenvenia.om.common.enums;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.util.xml.XMLUtil;

import org.w3c.dom.Document;

/**
 * Different order type based on bespoke processing.
 */
public enum OrderType {

    /** Value is BBA_JP. **/
    BBA_JP,
    /** Unknown. **/
    UNKNOWN;

    public static OrderType resolveFromOrderSource(Document order) {
        // Replaces the parameter with XMLUtil.unwrapElement's result before the XPath rooted at
        // /Order is applied to it.
        order = XMLUtil.unwrapElement(order, "Order");
        String extnOrderSource = GeneralUtils.extractAttribute(order, "/Order/Extn/@OrderSource");
        return resolveFromOrderSource(extnOrderSource);
    }

    public static OrderType resolveFromOrderSource(String orderSource) {
        // A null argument gives UNKNOWN, because equals is called on each OrderSource value rather
        // than on the argument.
        return (OrderSource.HANKYU_JP.getValue().equals(orderSource)
                || OrderSource.ISETAN_JP.getValue().equals(orderSource)) ? BBA_JP : UNKNOWN;
    }

}
