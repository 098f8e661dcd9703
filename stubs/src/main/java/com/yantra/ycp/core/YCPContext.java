// Stand-in for the host platform's context with database sequences (stubs.StubEnvironment implements it).
package com.yantra.ycp.core;

public interface YCPContext {
	long getNextDBSeqNo(String sequenceName);
}
