// Stand-in for the host platform's user-exit interface YDMBeforeChangeShipment.
package com.yantra.ydm.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface YDMBeforeChangeShipment {
	Document beforeChangeShipment(YFSEnvironment env, Document input) throws YFSUserExitException;
}
