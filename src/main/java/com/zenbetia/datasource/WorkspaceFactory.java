package com.zenbetia.datasource;

import com.zenbetia.db.ECityDb;
import com.zenbetia.exception.EcityException;

/**
 * Opens the workspace of a connection property's database.
 */
public class WorkspaceFactory {
	public static IWorkspace getWorkspace(ConnectionProperty connectionProperty) throws EcityException {
		return new Workspace(new ECityDb(connectionProperty.dbInfo));
	}
}
