// Stand-in for the host platform's environment interface (stubs.StubEnvironment implements it).
package com.yantra.yfs.japi;

import java.util.Map;

import org.w3c.dom.Document;

public interface YFSEnvironment {
	String getUserId();

	String getProgId();

	String getAdapterName();

	String getResourceId();

	String getSystemName();

	Object getTxnObject(String name);

	void setTxnObject(String name, Object value);

	Map getTxnObjectMap();

	void setApiTemplate(String apiName, Document template);

	void setApiTemplate(String apiName, String fileName);

	void clearApiTemplate(String apiName);

	boolean isRollbackOnly();

	void setRollbackOnly(boolean rollbackOnly);
}
