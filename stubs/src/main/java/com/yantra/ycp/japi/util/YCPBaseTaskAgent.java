// Stand-in for the host platform's task-queue agent base class: the host calls executeTask.
package com.yantra.ycp.japi.util;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;

public abstract class YCPBaseTaskAgent {
	public abstract Document executeTask(YFSEnvironment env, Document task) throws Exception;
}
