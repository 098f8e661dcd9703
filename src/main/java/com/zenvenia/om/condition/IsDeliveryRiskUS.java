/*
 * Flags a US order as at delivery risk once the current time passes its ExtnDelivReadyBy timestamp
 * minus a buffer in minutes. The timestamp is read from the input first. If it is not valid there,
 * the order is fetched by number, document type and enterprise through OrderDataAPIUtils, and the
 * first non-empty line value is used. If no timestamp is found either way, the condition is false.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.OrderDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.w3c.dom.Document;

public class IsDeliveryRiskUS extends XPathConditionImpl {
  private static final YFCLogCategory LOGGER = YFCLogCategory.instance(IsDeliveryRiskUS.class);
  private static final String BUFFER_TIME_PARAMETER = "BufferTime";
  private static final String DEFAULT_BUFFER_TIME = "30";
  private static final String RESULT_MESSAGE =
      "IsDeliveryRiskUS result [%s] for deliv ready by [%s] and bufferMinutes [%s]";
  private static final String GET_ORDER_LIST_TEMPLATE_XML =
      "<OrderList>"
          + "<Order OrderNo='' >"
          + "<OrderLines>"
          + "<OrderLine OrderLineKey='' >"
          + "<Extn ExtnDelivReadyBy='' />"
          + "</OrderLine>"
          + "</OrderLines>"
          + "</Order>"
          + "</OrderList>";
  /**
   * The output template is parsed once at class load and shared by every evaluation.
   */
  private static final Document GET_ORDER_LIST_TEMPLATE =
      YFCDocument.getDocumentFor(GET_ORDER_LIST_TEMPLATE_XML).getDocument();
  private static final String EXTN_DELIV_READY_BY_XPATH ="/OrderList/Order/OrderLines/OrderLine/Extn[@ExtnDelivReadyBy!=''][1]/@ExtnDelivReadyBy";
  @Override
  protected boolean evaluateCondition(YFSEnvironment env, Document input) {

    String delivReadyBy = GeneralUtils.extractAttribute(input, "/Order/OrderLines/OrderLine/Extn/@ExtnDelivReadyBy");

    if (!GeneralUtils.isValidString(delivReadyBy)) {
      delivReadyBy = getExtnDelivReadyBy(env, input);

      if (!GeneralUtils.isValidString(delivReadyBy)) {
        return false;
      }
    }

    // ISO_DATE_TIME accepts an optional offset, but LocalDateTime keeps only the local date and
    // time, so any offset is dropped.
    LocalDateTime readyBy = LocalDateTime.parse(delivReadyBy, DateTimeFormatter.ISO_DATE_TIME);
    // The BufferTime property is in minutes and defaults to 30.
    long bufferMinutes = Long.parseLong(getProperty(BUFFER_TIME_PARAMETER, DEFAULT_BUFFER_TIME));
    LocalDateTime cutoffTime = readyBy.minusMinutes(bufferMinutes);

    // isAfter is strict: with a ready-by of 14:00 and a buffer of 30, the cutoff is 13:30, so
    // 13:45 gives true and exactly 13:30 gives false; now() uses the system default zone.
    boolean result = LocalDateTime.now().isAfter(cutoffTime);

    LOGGER.verbose(String.format(RESULT_MESSAGE, result, delivReadyBy, bufferMinutes));

    return result;
  }

  private String getExtnDelivReadyBy(YFSEnvironment env, Document input) {
    OrderDataAPIUtils orderUtils = new OrderDataAPIUtils();

    String orderNo = GeneralUtils.extractAttribute(input, "/Order/@OrderNo");
    String documentType = GeneralUtils.extractAttribute(input, "/Order/@DocumentType");
    String enterpriseCode = GeneralUtils.extractAttribute(input, "/Order/@EnterpriseCode");

    Document getOrderLIstOutput = orderUtils.getOrderListByOrderNo(env, orderNo, documentType, enterpriseCode, GET_ORDER_LIST_TEMPLATE);

    String expectedDelivReadyBy = GeneralUtils.extractAttribute(getOrderLIstOutput, EXTN_DELIV_READY_BY_XPATH);

    return expectedDelivReadyBy;
  }
}
