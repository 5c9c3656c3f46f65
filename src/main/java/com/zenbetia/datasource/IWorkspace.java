package com.zenbetia.datasource;

import com.zenbetia.db.IECityDb;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.meta.IMetaManager;
import com.zenbetia.table.ITableClass;

/**
 * 工作空间: the tables and layers of one database, over one connection.
 */
public interface IWorkspace {
	/** Throws EcityException when the table doesn't exist. */
	ITableClass getTableClass(String name) throws EcityException;

	/** Throws EcityException when the table doesn't exist or has no geometry column. */
	IFeatureClass getFeatureClass(String name) throws EcityException;

	IECityDb getDb();

	IMetaManager getMetaManager();

	void startEdit() throws EcityException;

	void endEdit() throws EcityException;

	void rollbackEdit() throws EcityException;
}
