package com.zenbetia.define.map;

/**
 * 几何字段描述, as the geometry_columns view of a spatial database holds it.
 */
public class GEOMETRY_COLUMNS {
	public int coord_dimension = 2;
	public String f_geometry_column = "";
	public String f_table_name = "";
	public int srid = 0;
	public int type = 0;
}
