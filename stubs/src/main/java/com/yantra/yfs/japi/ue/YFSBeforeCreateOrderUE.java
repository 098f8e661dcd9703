// Stand-in for the host platform's user-exit interface YFSBeforeCreateOrderUE.
package com.yantra.yfs.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface YFSBeforeCreateOrderUE {
	String beforeCreateOrder(YFSEnvironment env, String input) throws YFSUserExitException;

	Document beforeCreateOrder(YFSEnvironment env, Document input) throws YFSUserExitException;
}
