/*
 * Opens one JDBC connection when constructed and runs every statement, transaction and type
 * listing on it; table objects built over this instance use the same connection, so a transaction
 * begun here covers their statements too.
 */
package com.zenbetia.db;

import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.define.common.DB_TYPES;
import com.zenbetia.exception.EcityException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC to PostgreSQL with PostGIS, whatever DB_INFO's dbType names (it stands in for the SQL
 * Server and Oracle databases). stringtype=unspecified lets string values reach integer and
 * timestamp columns.
 */
public class ECityDb implements IECityDb {
	private DB_INFO dbInfo;
	private Connection connection;

	public ECityDb(DB_INFO dbInfo) throws EcityException {
		this.dbInfo = dbInfo;
		String[] parts = dbInfo.getUrl().split(":");
		String url = "jdbc:postgresql://" + parts[0] + ":" + parts[1] + "/" + parts[2] + "?stringtype=unspecified";
		try {
			connection = DriverManager.getConnection(url, dbInfo.getUser(), dbInfo.getPsw());
		} catch (SQLException e) {
			throw new EcityException(e, "connect to " + dbInfo.getUrl() + ": " + e.getMessage());
		}
	}

	public Connection getConnection() {
		return connection;
	}

	@Override
	public int executeSqlNoQuery(String sql) throws EcityException {
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate(sql);
		} catch (SQLException e) {
			throw new EcityException(e, sql + ": " + e.getMessage());
		}
	}

	@Override
	public void beginTransaction() throws EcityException {
		try {
			// Turning autocommit off opens the transaction; statements on this connection then
			// wait for commit or rollback.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new EcityException(e);
		}
	}

	@Override
	public void commitTransaction() throws EcityException {
		try {
			connection.commit();
			// Autocommit is restored so later statements outside an edit commit on their own
			// again.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new EcityException(e);
		}
	}

	@Override
	public void rollbackTransaction() throws EcityException {
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new EcityException(e);
		}
	}

	@Override
	public DB_INFO getDbInfo() {
		return dbInfo;
	}

	@Override
	public List<DB_TYPES> getDbTypes() throws EcityException {
		List<DB_TYPES> dbTypes = new ArrayList<DB_TYPES>();
		// Lists PostgreSQL base types in oid order; typlen is -1 or -2 for varying-length types,
		// which greatest turns into 0.
		String sql = "select format_type(oid, null), greatest(typlen, 0) from pg_type where typtype = 'b' order by oid";
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				DB_TYPES dbType = new DB_TYPES();
				dbType.name = rs.getString(1);
				dbType.presicion = rs.getInt(2);
				dbTypes.add(dbType);
			}
		} catch (SQLException e) {
			throw new EcityException(e);
		}
		return dbTypes;
	}
}
