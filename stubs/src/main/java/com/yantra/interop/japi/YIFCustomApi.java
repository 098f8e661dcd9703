// Stand-in for the host platform's custom API interface.
package com.yantra.interop.japi;

import java.util.Properties;

public interface YIFCustomApi {
	void setProperties(Properties properties) throws Exception;
}
