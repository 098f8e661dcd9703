// Stand-in for the host platform's user-exit interface OMPGetSourcingCorrectionsUE.
package com.yantra.yfs.japi.ue;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSUserExitException;

public interface OMPGetSourcingCorrectionsUE {
	Document getSourcingCorrections(YFSEnvironment env, Document input) throws YFSUserExitException;
}
