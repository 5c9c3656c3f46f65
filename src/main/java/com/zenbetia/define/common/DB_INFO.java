package com.zenbetia.define.common;

/**
 * 数据库连接信息. url is host:port:database; min and max are the pool sizes the caller asks for
 * (a workspace keeps one connection).
 */
public class DB_INFO {
	private String dbType;
	private String url;
	private String user;
	private String psw;
	private int min;
	private int max;

	public DB_INFO(String dbType, String url, String user, String psw, int min, int max) {
		this.dbType = dbType;
		this.url = url;
		this.user = user;
		this.psw = psw;
		this.min = min;
		this.max = max;
	}

	public String getDbType() {
		return dbType;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPsw() {
		return psw;
	}
}
