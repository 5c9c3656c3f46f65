/*
 * Builds SQL for one table and runs it on the shared connection: the constructor checks the table
 * exists, search reads rows into records from the supplier, append inserts values plus an optional
 * geometry box and returns gid, update writes values by gid. Subclasses set geometryColumn and
 * srid and override the two hooks.
 */
package com.zenbetia.table;

import com.zenbetia.db.ECityDb;
import com.zenbetia.define.map.SpatialReference;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.QueryFilter;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The rows of one table, keyed by gid, which TableClass and FeatureClass share. A table with a
 * geometry column reads a row's geometry as its envelope, filters by bounding box and writes an
 * envelope as a polygon, all in the column's srid.
 */
public abstract class DataClass<T extends Record> {
	protected ECityDb db;
	protected String name;
	protected String geometryColumn = null;
	protected int srid = 0;
	/**
	 * Makes the empty row each search result is read into, so results have the subclass's row
	 * type.
	 */
	private Supplier<T> creator;

	protected DataClass(ECityDb db, String name, Supplier<T> creator) throws EcityException {
		this.db = db;
		this.name = name;
		this.creator = creator;
		List<Object> params = new ArrayList<Object>();
		params.add(name);
		// to_regclass gives null for a name with no relation instead of failing, which the check
		// below reports.
		try (PreparedStatement statement = prepare("select to_regclass(?)", params); ResultSet rs = statement.executeQuery()) {
			if (!rs.next() || rs.getString(1) == null) {
				throw new EcityException("table " + name + " doesn't exist");
			}
		} catch (SQLException e) {
			throw new EcityException(e, name + ": " + e.getMessage());
		}
	}

	/** Hands a row's geometry, read as its envelope, to the row. */
	protected void readGeometry(T row, Envelope envelope) {
	}

	/** The geometry to write with a row, or null. */
	protected Geometry writeGeometry(T row) {
		return null;
	}

	public List<T> search(QueryFilter filter) throws EcityException {
		List<T> rows = new ArrayList<T>();
		List<Object> params = new ArrayList<Object>();
		// Geometry is read only for a table with a geometry column, and only with no filter or a
		// filter asking for it.
		boolean withGeometry = geometryColumn != null && (filter == null || filter.isReturnGeometry());
		String sql = "select *";
		if (withGeometry) {
			// The four bound columns come after select *, so they are the last four of the result.
			sql += ", st_xmin(" + geometryColumn + "), st_ymin(" + geometryColumn + "), st_xmax(" + geometryColumn
					+ "), st_ymax(" + geometryColumn + ")";
		}
		sql += " from " + name + " where true";
		if (filter != null && filter.getWhere() != null && filter.getWhere().length() > 0) {
			sql += " and (" + filter.getWhere() + ")";
		}
		// && compares bounding boxes only; a filter geometry is ignored when the table has no
		// geometry column.
		if (filter != null && filter.getGeometry() != null && geometryColumn != null) {
			sql += " and " + geometryColumn + " && st_makeenvelope(?, ?, ?, ?, ?)";
			addEnvelope(params, filter.getGeometry());
		}
		sql += " order by gid";
		if (filter != null && filter.getPagesize() > 0) {
			sql += " limit ? offset ?";
			params.add(filter.getPagesize());
			// Pages count from 1, e.g. pageno 3 and pagesize 20 give limit 20 offset 40.
			params.add((filter.getPageno() - 1) * filter.getPagesize());
		}
		try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData metaData = rs.getMetaData();
			// Reading stops before the four bound columns, so they never become values.
			int count = metaData.getColumnCount() - (withGeometry ? 4 : 0);
			while (rs.next()) {
				T row = creator.get();
				for (int i = 1; i <= count; i++) {
					String column = metaData.getColumnLabel(i);
					// gid becomes the OID, not a value, and the raw geometry column is skipped, so
					// neither is written back by append or update.
					if (column.equals("gid")) {
						row.setOID(rs.getLong(i));
					} else if (!column.equals(geometryColumn)) {
						row.setValue(column, rs.getObject(i));
					}
				}
				// A null geometry gives no envelope and leaves the row's geometry as it was
				// created.
				if (withGeometry && rs.getObject(count + 1) != null) {
					Envelope envelope = new Envelope();
					envelope.xmin = rs.getDouble(count + 1);
					envelope.ymin = rs.getDouble(count + 2);
					envelope.xmax = rs.getDouble(count + 3);
					envelope.ymax = rs.getDouble(count + 4);
					envelope.spatialReference = new SpatialReference();
					envelope.spatialReference.wkid = srid;
					readGeometry(row, envelope);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new EcityException(e, sql + ": " + e.getMessage());
		}
		return rows;
	}

	public long append(T row) throws EcityException {
		List<Object> params = new ArrayList<Object>();
		String columns = "";
		String marks = "";
		// Values keep insertion order, so columns, marks and params line up one to one.
		for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
			columns += (columns.isEmpty() ? "" : ", ") + value.getKey();
			marks += (marks.isEmpty() ? "" : ", ") + "?";
			params.add(value.getValue());
		}
		Geometry geometry = writeGeometry(row);
		// The geometry is stored as its bounding box polygon in the column's srid, not as its own
		// shape.
		if (geometry != null) {
			columns += (columns.isEmpty() ? "" : ", ") + geometryColumn;
			marks += (marks.isEmpty() ? "" : ", ") + "st_makeenvelope(?, ?, ?, ?, ?)";
			addEnvelope(params, geometry);
		}
		String sql = "insert into " + name + " (" + columns + ") values (" + marks + ") returning gid";
		try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
			// returning gid yields one row holding the new key.
			rs.next();
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new EcityException(e, sql + ": " + e.getMessage());
		}
	}

	/** Writes the row's values (not its geometry) into the row of that OID. */
	public void update(long oid, T row) throws EcityException {
		List<Object> params = new ArrayList<Object>();
		String sets = "";
		for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
			sets += (sets.isEmpty() ? "" : ", ") + value.getKey() + " = ?";
			params.add(value.getValue());
		}
		// The OID is bound last to match the final ? in where gid = ?.
		params.add(oid);
		String sql = "update " + name + " set " + sets + " where gid = ?";
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new EcityException(e, sql + ": " + e.getMessage());
		}
	}

	/** The geometry's bounding box and the column's srid, for st_makeenvelope. */
	private void addEnvelope(List<Object> params, Geometry geometry) {
		// No tolerance is added, and the srid is the column's, whatever the geometry's own
		// reference says.
		Envelope envelope = geometry.getEnvelope(0);
		params.add(envelope.xmin);
		params.add(envelope.ymin);
		params.add(envelope.xmax);
		params.add(envelope.ymax);
		params.add(srid);
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		// The statement is returned open, so each caller closes it in its try-with-resources;
		// parameters bind from index 1.
		PreparedStatement statement = db.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}
}
