/*
 * Treats a shortage as genuine only when the shortage reason code from the environment context
 * passes GeneralUtils.isValidString. The name, arguments, configured properties and input document
 * are only written to the verbose log and never affect the result.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.DataTransferUtils;
import com.zenvenia.om.common.GeneralUtils;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * A shortage is genuine when a shortage reason code is present in the environment context.
 */
public class IsGenuineShortageImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

  private static final YFCLogCategory LOG = YFCLogCategory.instance(IsGenuineShortageImpl.class);
  private Properties properties = new Properties();

  public boolean evaluateCondition(YFSEnvironment env, String name, Map arguments,
      Document input) {

    if(LOG.isVerboseEnabled()){
      LOG.verbose("Name:" + name);
      LOG.verbose("arguments:" +arguments);
      LOG.verbose("Properties:" + properties);
      if(input != null){

        LOG.verbose("Input Document:" + YFCDocument.getDocumentFor(input));
      }else{

        LOG.verbose("Input Document:" + input);
      }
    }
    // Starts as true and is cleared only when the reason code fails the validity check.
    boolean  IsGenuieneShortage = true;
    String shortPickReasonFromContext = DataTransferUtils.fetchShortageReasonCodeFromContext(env);

    if (!GeneralUtils.isValidString(shortPickReasonFromContext)) {


      IsGenuieneShortage = false;

    }
		LOG.verbose("Is Genuine Shortage:" + IsGenuieneShortage);
    return IsGenuieneShortage;
  }

  /**
   * A null map is ignored; entries accumulate across calls, and later values replace earlier ones
   * for the same key.
   */
  public void setProperties(Map map) {
    if (map != null) {
      properties.putAll(map);

    }
  }
}
