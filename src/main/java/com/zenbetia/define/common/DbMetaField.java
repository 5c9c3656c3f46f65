package com.zenbetia.define.common;

/**
 * 字段描述: a column's name, alias, data type name and precision (the length of a character
 * type).
 */
public class DbMetaField {
	private String name = "";
	private String alias = "";
	private String dataTypeName = "";
	private int precision = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}
}
