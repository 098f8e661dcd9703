/*
 * Variant of the full-backorder condition that takes the backordered quantity from the freshly
 * fetched order details rather than from the input document. It sums each line's StatusQty for
 * statuses equal to the BACKORDERED code. The inherited flow still compares that total with the
 * total ordered quantity.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.SOStatusEnum;

import java.util.stream.IntStream;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IsFullBackOrderAfterShortageConditionImpl extends IsFullBackOrderConditionImpl {

  @Override
  protected double calculateTotalBackorderedQuantity(Document order, Element orderDetails) {
    NodeList orderLines = GeneralUtils.extractNodes(orderDetails, "./OrderLines/OrderLine");
    double totalBackorderedQuantity = NumberUtils.DOUBLE_ZERO;

    // When the node list check fails, the total stays 0.
    if (GeneralUtils.isValidNodeList(orderLines)) {
      totalBackorderedQuantity =
          IntStream.range(0, orderLines.getLength())
              .mapToObj(orderLines::item)
              .mapToDouble(
                  ol -> {
                    double backOrderedQuantity =
                        NumberUtils.toDouble(
                            GeneralUtils.extractAttribute(
                                ol,
                                String.format(
                                    "sum(./OrderStatuses/OrderStatus[@Status='%s']/@StatusQty)",
                                    SOStatusEnum.BACKORDERED.getStatusCode())));

                    return backOrderedQuantity;
                  })
              .sum();
    }

    return totalBackorderedQuantity;
  }
}
