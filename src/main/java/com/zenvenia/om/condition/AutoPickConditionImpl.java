/*
 * Returns true when DataTransferUtils.isAutoPick reports the environment as marked for auto pick;
 * the name, arguments, configured properties and input document are only written to the verbose
 * log and never affect the result. setProperties merges the configured properties into an instance
 * Properties object that the verbose log prints.
 */
package com.zenvenia.om.condition;

import com.zenvenia.om.api.AbstractCustomAPI;
import com.zenvenia.om.api.DataTransferUtils;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Checks whether the current transaction has been marked as auto pick.
 */

public class AutoPickConditionImpl extends AbstractCustomAPI implements YCPDynamicConditionEx {

  private static final YFCLogCategory LOG = YFCLogCategory.instance(AutoPickConditionImpl.class);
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
    boolean markedAsAutoPick = DataTransferUtils.isAutoPick(env);
    LOG.verbose("Result markedAsAutoPick:" + markedAsAutoPick);

    return markedAsAutoPick;
  }

  /**
   * A null map is ignored; repeated calls accumulate entries, and a later value replaces an
   * earlier one for the same key.
   */
  public void setProperties(Map map) {
    if (map != null) {
      properties.putAll(map);

    }

  }
}
