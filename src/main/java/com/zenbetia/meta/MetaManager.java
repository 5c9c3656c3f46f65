/*
 * Builds one create table statement from a layer description and its fields and runs it in a
 * single call; table and feature classes differ only in whether a geometry field is named.
 */
package com.zenbetia.meta;

import com.zenbetia.db.IECityDb;
import com.zenbetia.define.common.AttField;
import com.zenbetia.define.common.DbMetaField;
import com.zenbetia.define.common.DbMetaInfo;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.exception.EcityException;

import java.util.List;

/**
 * Creates tables with create table: gid serial primary key, then each field with its type (a
 * character type with its precision as length).
 */
public class MetaManager implements IMetaManager {
	private IECityDb db;

	public MetaManager(IECityDb db) {
		this.db = db;
	}

	@Override
	public void createATableClass(DbMetaInfo metaInfo, List<AttField> attFields) throws EcityException {
		createTable(metaInfo, null, attFields);
	}

	@Override
	public void createAFeatureClass(DbMetaInfo metaInfo, GEOMETRY_COLUMNS geometryColumns, List<DbMetaField> attFields)
			throws EcityException {
		createTable(metaInfo, geometryColumns, attFields);
	}

	private void createTable(DbMetaInfo metaInfo, GEOMETRY_COLUMNS geometryColumns, List<? extends DbMetaField> fields)
			throws EcityException {
		String sql = "create table " + metaInfo.getCode() + " (gid serial primary key";
		for (DbMetaField field : fields) {
			sql += ", " + field.getName() + " ";
			// Only the field whose name matches f_geometry_column becomes a geometry column; a
			// null geometryColumns, as createATableClass passes, skips this.
			if (geometryColumns != null && field.getName().equals(geometryColumns.f_geometry_column)) {
				sql += "geometry(Geometry, " + geometryColumns.srid + ")";
			} else if (field.getDataTypeName().contains("char") && field.getPrecision() > 0) {
				sql += field.getDataTypeName() + "(" + field.getPrecision() + ")";
			} else {
				sql += field.getDataTypeName();
			}
		}
		db.executeSqlNoQuery(sql + ")");
	}
}
