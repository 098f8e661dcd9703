/*
 * Flags a UK order as at delivery risk by estimating a total in minutes and comparing it with a
 * carrier breach threshold. The total adds the minutes elapsed since the order date and the ship
 * node's minimum notification period, both read from the input through XPaths that configured
 * properties can override. It then adds the carrier SLA and subtracts a time limit, with both
 * values and the threshold coming from CitySprint common codes for the order's enterprise. An
 * order date that fails to parse makes the condition false.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.CommonCodeAPIUtils;
import com.zenvenia.om.api.MasterDataAPIUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.containers.CitySprint;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

public class IsDeliveryRiskUK extends XPathConditionImpl {

  private static final YFCLogCategory LOGGER = YFCLogCategory.instance(IsDeliveryRiskUK.class);
  private static final String DEFAULT_ORDER_DATE_XPATH = "/Order/@OrderDate";
  private static final String DEFAULT_SHIP_NODE_XPATH =
      "/Order/OrderLines/OrderLine/OrderStatuses/OrderStatus/ShipNode/@ShipNode";
  private static final String ORDER_DATE_XPATH = "ORDER_DATE_XPATH";
  private static final String SHIP_NODE_XPATH = "SHIP_NODE_XPATH";
  private static final String CARRIER_BREACH_MSG =
      "Carrier SLA breached: totalMinutes [%s], citySprintSlaBreach [%s]";

  @Override
  protected boolean evaluateCondition(YFSEnvironment env, Document input) {
    MasterDataAPIUtils masterDataAPIUtils = new MasterDataAPIUtils();

    String organizationCode = GeneralUtils.extractAttribute(input, "/Order/@EnterpriseCode");
    String orderDateString =
        GeneralUtils.extractAttribute(input, getProperty(ORDER_DATE_XPATH, DEFAULT_ORDER_DATE_XPATH));

    String shipNode = GeneralUtils.extractAttribute(input, getProperty(SHIP_NODE_XPATH, DEFAULT_SHIP_NODE_XPATH));
    // The node notification lookup runs before the date is parsed, so it happens even when parsing
    // then fails.
    Document nodeNotificationPeriodDetails = masterDataAPIUtils.getNodeNotificationPeriodList(env, shipNode);

    Date orderDate;

    try {
      orderDate = GeneralUtils.convertToDate(orderDateString);
    } catch (ParseException e) {
      LOGGER.warn(String.format("Failed to parse OrderDate value [%s]", orderDateString), e);
      return false;
    }

    // Elapsed time is truncated to whole minutes; an order date in the future gives a negative
    // value.
    long minutesPassed = TimeUnit.MILLISECONDS.toMinutes(new Date().getTime() - orderDate.getTime());
    int nodeNotificationPeriod =masterDataAPIUtils.getNodeNotificationPeriodMinNotificationTime(nodeNotificationPeriodDetails);
    // The notification period is in hours, so 2 becomes 120 minutes.
    long nodeNotificationPeriodMinutes = TimeUnit.HOURS.toMinutes(nodeNotificationPeriod);

    CitySprint citySprint = new CommonCodeAPIUtils().getCitySprintCarrierCodes(env,organizationCode);

    // Example: 90 minutes elapsed, 120 minutes of notification period, an SLA of 60 and a time
    // limit of 30 give 90 + 120 + 60 - 30 = 240.
    long totalMinutes = minutesPassed + nodeNotificationPeriodMinutes + citySprint.getCarrierSla()
        - citySprint.getAtgTimeLimit();

    boolean result = false;

    // The comparison is strict: with a breach value of 240, a total of 240 is not flagged and 241
    // is.
    if (totalMinutes > citySprint.getCarrierSlaBreach()) {
      LOGGER.verbose(String.format(CARRIER_BREACH_MSG, totalMinutes, citySprint.getCarrierSlaBreach()));
      result = true;
    }

    LOGGER.verbose(String.format("IsDeliveryRiskUK returning result [%s]", result));

    return result;
  }
}
