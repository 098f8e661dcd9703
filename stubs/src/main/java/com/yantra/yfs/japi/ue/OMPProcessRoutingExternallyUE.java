// Stand-in for the host platform's user-exit interface OMPProcessRoutingExternallyUE.
package com.yantra.yfs.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface OMPProcessRoutingExternallyUE {
	Document processRoutingExternally(YFSEnvironment env, Document input) throws YFSUserExitException;
}
