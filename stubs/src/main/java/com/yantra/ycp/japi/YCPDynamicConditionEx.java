// Stand-in for the host platform's dynamic condition interface.
package com.yantra.ycp.japi;

import java.util.Map;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;

public interface YCPDynamicConditionEx {
	boolean evaluateCondition(YFSEnvironment env, String name, Map mapData, Document input);

	void setProperties(Map properties);
}
