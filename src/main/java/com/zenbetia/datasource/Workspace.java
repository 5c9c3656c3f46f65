/*
 * Hands out table, feature and metadata objects built on this workspace's one ECityDb, and maps an
 * edit onto that connection's transaction, so statements they run on it between startEdit and
 * endEdit or rollbackEdit commit or roll back together.
 */
package com.zenbetia.datasource;

import com.zenbetia.db.ECityDb;
import com.zenbetia.db.IECityDb;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.FeatureClass;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.meta.IMetaManager;
import com.zenbetia.meta.MetaManager;
import com.zenbetia.table.ITableClass;
import com.zenbetia.table.TableClass;

/**
 * The workspace of one database connection; an edit is a transaction on it.
 */
public class Workspace implements IWorkspace {
	private ECityDb db;

	public Workspace(ECityDb db) {
		this.db = db;
	}

	/**
	 * A new TableClass on each call; it is built with a query to the database, so a missing table
	 * fails here.
	 */
	@Override
	public ITableClass getTableClass(String name) throws EcityException {
		return new TableClass(db, name);
	}

	@Override
	public IFeatureClass getFeatureClass(String name) throws EcityException {
		return new FeatureClass(db, name);
	}

	@Override
	public IECityDb getDb() {
		return db;
	}

	@Override
	public IMetaManager getMetaManager() {
		return new MetaManager(db);
	}

	@Override
	public void startEdit() throws EcityException {
		db.beginTransaction();
	}

	@Override
	public void endEdit() throws EcityException {
		db.commitTransaction();
	}

	@Override
	public void rollbackEdit() throws EcityException {
		db.rollbackTransaction();
	}
}
