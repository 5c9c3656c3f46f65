package com.zenbetia.db;

import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.define.common.DB_TYPES;
import com.zenbetia.exception.EcityException;

import java.util.List;

/**
 * 数据库访问: one connection; SQL runs in autocommit mode unless a transaction is open.
 */
public interface IECityDb {
	/** Runs a statement that returns no rows, and returns the count of rows it changed. */
	int executeSqlNoQuery(String sql) throws EcityException;

	void beginTransaction() throws EcityException;

	void commitTransaction() throws EcityException;

	void rollbackTransaction() throws EcityException;

	DB_INFO getDbInfo() throws EcityException;

	/** The data types the database has. */
	List<DB_TYPES> getDbTypes() throws EcityException;
}
