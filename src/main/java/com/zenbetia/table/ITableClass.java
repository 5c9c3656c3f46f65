package com.zenbetia.table;

import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.QueryFilter;

import java.util.List;

/**
 * 属性表: rows keyed by the OID column gid.
 */
public interface ITableClass {
	/** The rows the filter matches (all rows for a null filter), by gid. */
	List<Record> search(QueryFilter filter) throws EcityException;

	Record createRecord();

	/** Inserts the record and returns its new OID. */
	long append(Record record) throws EcityException;

	/** Writes the record's values into the row of that OID. */
	void update(long oid, Record record) throws EcityException;
}
