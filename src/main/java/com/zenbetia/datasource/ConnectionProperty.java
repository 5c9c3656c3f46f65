package com.zenbetia.datasource;

import com.zenbetia.define.common.DB_INFO;

/**
 * 连接参数: the connection mode ("gdb") and the database.
 */
public class ConnectionProperty {
	public String connectionmode = "";
	public DB_INFO dbInfo = null;
}
