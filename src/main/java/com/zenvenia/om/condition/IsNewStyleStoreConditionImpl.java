/*
 * Decides whether the receiving node in the input is a store fulfilled through the store UI. It
 * reads ReceivingNode from the root element and throws a YFSException when that value fails
 * GeneralUtils.isValidString. Otherwise it returns whatever ReceiptCustomAPI.isStoreFulfilment
 * reports for that node with fixed extra arguments. The main method runs a standalone XPath
 * evaluation against a hard-coded ship node list and prints the result.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.ReceiptCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checks whether the receiving node is a store fulfilled through the store UI.
 */
public class IsNewStyleStoreConditionImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

  private static final YFCLogCategory LOGGER = YFCLogCategory.instance(IsNewStyleStoreConditionImpl.class);
  private Properties properties = new Properties();

  public boolean evaluateCondition(YFSEnvironment env, String name, Map arguments,
      Document input) {
    if (LOGGER.isVerboseEnabled()) {
      LOGGER.verbose("Name:" + name);
      LOGGER.verbose("arguments:" + arguments);
      LOGGER.verbose("Properties:" + properties);
      if (input != null) {
        LOGGER.verbose("Input Document:" + YFCDocument.getDocumentFor(input));
      } else {
        LOGGER.verbose("Input Document:" + input);
      }
    }
    Element conditionInputElement = input.getDocumentElement();
    // Only the root element is read, and DOM getAttribute returns "" rather than null when the
    // attribute is absent.
    String receivingNode = conditionInputElement.getAttribute(AttributeNamesEnum.ReceivingNode.name());
    if (!GeneralUtils.isValidString(receivingNode)) {
      // The message carries the serialized input and the arguments map, so the rejected payload
      // appears in the error.
      throw new YFSException("Unable to fetch the receiving details from given input:" + GeneralUtils.convertDocToString(input) + ":arguments:" + arguments);
    }
    ReceiptCustomAPI receiveCustomAPI = new ReceiptCustomAPI();
    // The two literal arguments are passed as they stand, and the boolean is returned unchanged.
    boolean isStoreFulfilment = receiveCustomAPI.isStoreFulfilment(env, "0001", receivingNode, "SHP");
    boolean isNewStyleStore = isStoreFulfilment;
    if (LOGGER.isVerboseEnabled()) {
      LOGGER.verbose("Node:" + receivingNode + "- is NewStyleStore (store ui fulfilled store)?:" + isNewStyleStore);
    }
    return isNewStyleStore;
  }

  public void setProperties(Map map) {
    if (map != null) {
      properties.putAll(map);
    }
  }

  public static void main(String[] args) {

    testConditionEvaluation();

  }

  private static void testConditionEvaluation() {
    String shipNodeListOutput = "<ShipNodeList><ShipNode NodeType='Store' ShipNode='1214'/></ShipNodeList>";
    // In XPath, comparing an attribute node-set with a string is true when any node in the set
    // matches, so one ShipNode with NodeType "Store" makes this true.
    boolean test = GeneralUtils.evaluateBoolean(YFCDocument.getDocumentFor(shipNodeListOutput).getDocument(), "/ShipNodeList/ShipNode/@NodeType='Store'");
    System.out.println("result:" + test);
  }
}
