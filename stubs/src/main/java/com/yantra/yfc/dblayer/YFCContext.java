// Stand-in for the host platform's database-layer context: a marker (stubs.StubEnvironment implements it).
package com.yantra.yfc.dblayer;

public interface YFCContext {
}
