// Stand-in for the host platform's older dynamic condition interface (only named as a class literal).
package com.yantra.ycp.japi;

public interface YCPDynamicCondition {
}
