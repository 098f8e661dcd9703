// Stand-in for the host platform's API interface (stubs.StubApi implements it).
package com.yantra.interop.japi;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;

public interface YIFApi {
	Document invoke(YFSEnvironment env, String apiName, Document input);

	Document executeFlow(YFSEnvironment env, String serviceName, Document input);

	YFSEnvironment createEnvironment(Document environment);

	Document login(YFSEnvironment env, Document login);
}
