/*
 * Picks one of two inbox checks by condition name: "Check_Status" compares the root Status with
 * ExtnAddrTransReport, and "Check_User" compares the root AssignedToUserId with
 * ExtnAssignedUserId. Both checks read the root attribute directly and the extended attribute from
 * the first Extn element found in the document. Any other condition name evaluates to true.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inbox conditions: compares the inbox status with its extended status, or the
 * assigned user with its extended assigned user.
 */

public class InboxConditionImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

  private static final YFCLogCategory LOG = YFCLogCategory.instance(InboxConditionImpl.class);
  private Properties properties = new Properties();

  //inbox elements
  private static final String EXTNADDRTRANSREPORT  = "ExtnAddrTransReport";
  private static final String STATUS  = "Status";
  private static final String ASSIGNEDTOUSERID  = "AssignedToUserId";
  private static final String EXTNASSIGNEDUSERID  = "ExtnAssignedUserId";

  private static final String CONDITION_NAME_CHECK_STATUS = "Check_Status";
  private static final String CONDITION_NAME_CHECK_USER = "Check_User";
  private static final String STATUS_CLOSED = "CLOSED";
  private static final String ADMIN_USER_ID = "admin";

  public boolean evaluateCondition(YFSEnvironment env, String name, Map arguments,
      Document input) {

    if(LOG.isVerboseEnabled()){
      LOG.verbose("Name:" + name);
      if(input != null){

        LOG.verbose("Input Document:" + YFCDocument.getDocumentFor(input));
      }
    }

    // Starts as true, so a condition name matching neither constant passes.
    boolean result = true;
    if (CONDITION_NAME_CHECK_STATUS.equals(name)) {

      result = isStatusEqual( env, input);

    }else if(CONDITION_NAME_CHECK_USER.equals(name)){

      result = isSameUserAssigned(env, input);
    }
    LOG.debug("InboxConditionImpl result: " + result);

    return result;

  }

  private boolean isStatusEqual(YFSEnvironment env, Document input) {

    Element eleRoot = input.getDocumentElement();

    // getElementsByTagName searches the whole tree in document order, so item(0) is the first Extn
    // at any depth, not necessarily a child of the root.
    Element eElement = (Element) input.getElementsByTagName("Extn").item(0);

    String status = eleRoot.getAttribute(STATUS);

    String extnAddrTransReport = eElement.getAttribute(EXTNADDRTRANSREPORT);

    LOG.debug("Status :"+status);
    LOG.debug("extnAddrTransReport: "+extnAddrTransReport);

    // DOM getAttribute returns "" for a missing attribute, so two missing attributes compare
    // equal; Status="OPEN" with no ExtnAddrTransReport compares "OPEN" to "" and gives false.
    return Objects.equals(status, extnAddrTransReport);
  }

  private boolean isSameUserAssigned(YFSEnvironment env, Document input) {

    Element eleRoot = input.getDocumentElement();

    Element eElement = (Element) input.getElementsByTagName("Extn").item(0);

    String assignedUserId = eleRoot.getAttribute(ASSIGNEDTOUSERID);

    LOG.debug("assignedUserId : "+assignedUserId);

    String extnAssignedUserId = eElement.getAttribute(EXTNASSIGNEDUSERID);

    LOG.debug("extnAssignedUserId : "+extnAssignedUserId);

    // A CLOSED inbox passes regardless of who it is assigned to.
    boolean isClosed = STATUS_CLOSED.equals(eleRoot.getAttribute("Status"));
    // An absent ExtnAssignedUserId also reads as "", so AssignedToUserId="admin" with no extended
    // user counts as the initial assignment and passes.
    boolean isInitialAssignment = Objects.equals(assignedUserId, ADMIN_USER_ID) && Objects.equals(extnAssignedUserId, "");

    if (isClosed || isInitialAssignment) {
      return true;
    } else {
      // Otherwise the match is exact and case-sensitive: "jsmith" against "JSmith" is false.
      return Objects.equals(assignedUserId, extnAssignedUserId);
    }

  }

  public void setProperties(Map map) {
    if (map != null) {
      properties.putAll(map);

    }

  }
}
