// Stand-in for the host platform's database connection holder.
package com.yantra.yfs.japi;

import java.sql.Connection;

public interface YFSConnectionHolder {
	Connection getDBConnection();
}
