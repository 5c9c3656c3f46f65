package com.zenbetia.table;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 记录: a row's OID (its gid) and its column values by name.
 */
public class Record {
	private long oid = 0;
	private Map<String, Object> values = new LinkedHashMap<String, Object>();

	public long getOID() {
		return oid;
	}

	void setOID(long oid) {
		this.oid = oid;
	}

	Map<String, Object> getValues() {
		return values;
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	/** Null for a null or missing value. */
	public String getStringValue(String name) {
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}

	/** 0 for a null or missing value. */
	public int getIntValue(String name) {
		Object value = values.get(name);
		if (value == null) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public int getInt(String name) {
		return getIntValue(name);
	}
}
