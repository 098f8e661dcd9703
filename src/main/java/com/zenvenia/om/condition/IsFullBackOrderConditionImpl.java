/*
 * Evaluates to true when the backordered quantity equals the total ordered quantity of the stored
 * order. It reads OrderHeaderKey from the input and loads the order through getOrderList with a
 * fixed output template. It then sums the backordered quantity through an overridable hook, by
 * default from the input's StatusBreakupForBackOrderedQty entries. It also sums OrderedQty over
 * the fetched lines and compares the two totals. A missing key or an order that is not found
 * evaluates to false before any quantities are computed.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.CallAPIEnum;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;
import java.util.Properties;
import java.util.stream.IntStream;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Evaluates whether the whole ordered quantity of an order is backordered.
 */
public class IsFullBackOrderConditionImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

  private static final YFCLogCategory LOGGER = YFCLogCategory.instance(IsFullBackOrderConditionImpl.class);
  /**
   * The %s placeholder receives the OrderHeaderKey to build the getOrderList input.
   */
  private static final String GET_ORDER_LIST_INPUT_TEMPLATE = "<Order OrderHeaderKey='%s'/>";
  private static final String GET_ORDER_LIST_OUTPUT_TEMPLATE ="<OrderList>"
      + "<Order OrderHeaderKey=''>"
      + "<OrderLines>"
      + "<OrderLine OrderLineKey='' OrderedQty=''>"
      + "<OrderStatuses>"
      + "<OrderStatus Status='' StatusQty=''/>"
      + "</OrderStatuses>"
      + "</OrderLine>"
      + "</OrderLines>"
      + "</Order>"
      + "</OrderList>";
  /**
   * The output template is parsed once at class load and shared by every call, which limits the
   * fetched lines to keys, OrderedQty and status quantities.
   */
  private static final Document GET_ORDER_LIST_OUTPUT_TEMPLATE_DOC =
      YFCDocument.getDocumentFor(GET_ORDER_LIST_OUTPUT_TEMPLATE).getDocument();
  private Properties properties = new Properties();

  public boolean evaluateCondition(YFSEnvironment yfsEnvironment, String name, Map map, Document order) {
    if (LOGGER.isVerboseEnabled()) {
      LOGGER.verbose(
          String.format("Input to condition [%s] is: %s", name, GeneralUtils.convertDocToString(order)));
    }

    String orderHeaderKey = GeneralUtils.extractAttribute(order, "/Order/@OrderHeaderKey");

    // An invalid key returns false without calling the API.
    if (!GeneralUtils.isValidString(orderHeaderKey)) {
      LOGGER.warn(
          "Cannot determine is order fully backordered. OrderHeaderKey is "
              + "empty. Evaluating condition as false...");
      return false;
    }

    Element orderDetails = fetchOrderDetails(yfsEnvironment, orderHeaderKey);

    // A null element means the getOrderList result holds no /OrderList/Order, which is treated as
    // an order not yet persisted.
    if (orderDetails == null) {
      LOGGER.verbose(
          String.format(
              "Order with OrderHeaderKey [%s] not yet created. Evaluating condition as false...",
              orderHeaderKey));
      return false;
    }

    double totalBackorderedQuantity = calculateTotalBackorderedQuantity(order, orderDetails);
    LOGGER.info(String.format("Total backordered quantity is [%s]", totalBackorderedQuantity));

    double totalQuantity = calculateTotalOrderQuantity(orderDetails);
    LOGGER.info(String.format("Total order quantity is [%s]", totalQuantity));

    // The totals must match exactly: ordered quantities of 3 and 2 (total 5) against a backordered
    // total of 5 give true, and against 4 give false.
    return Double.compare(totalQuantity, totalBackorderedQuantity) == 0;
  }

  /**
   * The default reads from the condition input and ignores orderDetails; the parameter exists for
   * overriding subclasses that count from the fetched order.
   */
  protected double calculateTotalBackorderedQuantity(Document order, Element orderDetails) {
    NodeList backOrderedLines =
        GeneralUtils.extractNodes(order, "/Order/OrderLines/OrderLine");

    double totalBackorderedQuantity = IntStream.range(0, backOrderedLines.getLength())
        .mapToObj(backOrderedLines::item)
        .mapToDouble(
            ol -> {
              String backOrderedQuantity =
                  GeneralUtils.extractAttribute(ol, "sum(./StatusBreakupForBackOrderedQty/BackOrderedFrom/@BackOrderedQuantity)");
              // XPath sum adds every source-status entry. A line with no entries counts as 0.
              return NumberUtils.toDouble(backOrderedQuantity);
            })
        .sum();

    return totalBackorderedQuantity;
  }

  protected double calculateTotalOrderQuantity(Element orderDetails) {
    String totalQuantity = GeneralUtils.extractAttribute(orderDetails, "sum(./OrderLines/OrderLine/@OrderedQty)");
    return NumberUtils.toDouble(totalQuantity);
  }

  private Element fetchOrderDetails(
      YFSEnvironment yfsEnvironment, String orderHeaderKey) {
    // Uses invokeAPI from AbstractCustomAPI, with the API name taken from the CallAPIEnum
    // constant.
    Document orderDetails =
        invokeAPI(
            yfsEnvironment,
            CallAPIEnum.getOrderList.name(),
            YFCDocument.getDocumentFor(String.format(GET_ORDER_LIST_INPUT_TEMPLATE, orderHeaderKey)).getDocument(),
            GET_ORDER_LIST_OUTPUT_TEMPLATE_DOC);

    return (Element) GeneralUtils.extractNode(orderDetails, "/OrderList/Order");
  }

  public void setProperties(Map map) {
    if (map != null) {
      properties.putAll(map);
    }
  }
}
