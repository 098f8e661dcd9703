// Stand-in for the host platform's user-exit interface YCDBeforeConfirmShipmentOfRecordCustomerPickUE.
package com.yantra.pca.ycd.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface YCDBeforeConfirmShipmentOfRecordCustomerPickUE {
	Document beforeConfirmShipmentOfRecordCustomerPick(YFSEnvironment env, Document input) throws YFSUserExitException;
}
