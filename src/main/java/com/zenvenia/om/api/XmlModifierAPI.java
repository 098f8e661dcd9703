/*
 * Removes parts of the input document that are named by XPath expressions given as the values of
 * this component's properties. A value that does not compile as XPath is logged and skipped. A
 * value whose last step starts with "@" removes that attribute from the nodes its parent path
 * selects; any other value is handed whole to removeMatchingLines.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.annotation.SDFComponent;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import static com.zenvenia.om.common.GeneralUtils.convertDocToString;
import static com.zenvenia.om.common.GeneralUtils.removeMatchingLines;

/**
 * XmlModifier AutoService allows to modify XML by removing elements
 * defined via property parameters.
 *
 * You just need to define parameter items with VALID XPATHs to
 * nodes or attributes within a doc passed
 */
public class XmlModifierAPI extends AbstractCustomAPI {

    private static final YFCLogCategory LOGGER = YFCLogCategory.instance(XmlModifierAPI.class);

    @SDFComponent(flows = "BRB_REPORTING_EVENTS->PublishBackOrderDataForReporting_Sync_EX")
    public Document modifyXml(YFSEnvironment env, Document input) {

        Properties properties = getProperties();

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("Starting modification of document: %s", convertDocToString(input)));
            LOGGER.verbose(String.format("XPath properties: %s", properties));
        }

        XPath xPathEvaluator = XPathFactory.newInstance().newXPath();

        // Properties is a Hashtable, so the expressions run in no set order; a value that is not a
        // String throws ClassCastException outside the catch.
        properties.forEach((k, v) -> {
            try {
                String propertyValue = (String) v;
                // The compiled expression is discarded; compiling only checks the value.
                xPathEvaluator.compile(propertyValue);

                String[] xpathParts = propertyValue.split("/");
                String last = xpathParts[xpathParts.length - 1];

                if (last.startsWith("@")) {
                    // Cuts the "/" and the last step off the end, e.g. "/Order/OrderLine/@Extn"
                    // gives the path "/Order/OrderLine" and the attribute name "Extn".
                    String xpath = propertyValue.substring(0, propertyValue.length() - last.length() - 1);
                    LOGGER.info(String.format("Removing attribute [%s] using xpath [%s]", last, xpath));
                    GeneralUtils.removeAttribute(input, xpath, last.replace("@", ""));
                } else {
                    LOGGER.info(String.format("Removing element using xpath [%s]", propertyValue));
                    removeMatchingLines(input, propertyValue);
                }

            } catch (XPathExpressionException e) {
                LOGGER.info(String.format("Skipping processing for parameter [%s] with value [%s]. Not an xpath.", k, v));
            }
        });

        if (LOGGER.isVerboseEnabled()) {
            LOGGER.verbose(String.format("Document after modification: %s", convertDocToString(input)));
        }

        // The input document itself is changed and returned, not a copy.
        return input;
    }
}
