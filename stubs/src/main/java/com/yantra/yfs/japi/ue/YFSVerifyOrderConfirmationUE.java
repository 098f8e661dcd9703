// Stand-in for the host platform's user-exit interface YFSVerifyOrderConfirmationUE.
package com.yantra.yfs.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface YFSVerifyOrderConfirmationUE {
	void verifyOrderConfirmation(YFSEnvironment env, Document input) throws YFSUserExitException;

	Document verifyReturnOrderConfirmation(YFSEnvironment env, Document input) throws YFSUserExitException;
}
