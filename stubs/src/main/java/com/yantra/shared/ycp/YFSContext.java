// Stand-in for the host platform's transaction context (stubs.StubEnvironment implements it).
package com.yantra.shared.ycp;

import java.sql.Connection;

public interface YFSContext {
	Connection getDBConnection();
}
