package com.zenbetia.meta;

import com.zenbetia.define.common.AttField;
import com.zenbetia.define.common.DbMetaField;
import com.zenbetia.define.common.DbMetaInfo;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.exception.EcityException;

import java.util.List;

/**
 * 元数据管理: creates tables and layers, each with the OID column gid.
 */
public interface IMetaManager {
	void createATableClass(DbMetaInfo metaInfo, List<AttField> attFields) throws EcityException;

	/** The field that geometryColumns names becomes a geometry column of its srid. */
	void createAFeatureClass(DbMetaInfo metaInfo, GEOMETRY_COLUMNS geometryColumns, List<DbMetaField> attFields)
			throws EcityException;
}
