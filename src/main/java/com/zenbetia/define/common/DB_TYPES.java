package com.zenbetia.define.common;

/**
 * A data type the database lists: its name and its precision (the storage length in bytes, 0 for
 * a type of varying length).
 */
public class DB_TYPES {
	public String name = "";
	public int presicion = 0;
}
