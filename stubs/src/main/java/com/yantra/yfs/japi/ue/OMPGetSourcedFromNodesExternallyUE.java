// Stand-in for the host platform's user-exit interface OMPGetSourcedFromNodesExternallyUE.
package com.yantra.yfs.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface OMPGetSourcedFromNodesExternallyUE {
	Document getSourcedFromNodesExternally(YFSEnvironment env, Document input) throws YFSUserExitException;
}
