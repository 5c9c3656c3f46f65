/*
 * Binds a database table to Record rows: the superclass gets Record::new, and createRecord returns
 * a new Record on each call.
 */
package com.zenbetia.table;

import com.zenbetia.db.ECityDb;
import com.zenbetia.exception.EcityException;

/**
 * A table of the database.
 */
public class TableClass extends DataClass<Record> implements ITableClass {
	public TableClass(ECityDb db, String name) throws EcityException {
		super(db, name, Record::new);
	}

	@Override
	public Record createRecord() {
		return new Record();
	}
}
