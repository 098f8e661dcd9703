// Stand-in for the host platform's agent base class: the host calls getJobs, then executeJob per job.
package com.yantra.ycp.japi.util;

import java.util.List;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;

public abstract class YCPBaseAgent {
	public abstract List getJobs(YFSEnvironment env, Document criteria, Document lastMessage) throws Exception;

	public abstract void executeJob(YFSEnvironment env, Document job) throws Exception;
}
