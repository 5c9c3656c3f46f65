package com.zenbetia.define.common;

/**
 * 属性字段描述 of a table: the column name is set as colname.
 */
public class AttField extends DbMetaField {
	public void setColname(String colname) {
		setName(colname);
	}
}
