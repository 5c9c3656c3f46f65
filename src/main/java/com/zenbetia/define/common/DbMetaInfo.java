/*
 * Describes a layer to be created: table code, layer name, type, geometry type and srid; only code
 * can be read back here, and MetaManager uses it as the table name.
 */
package com.zenbetia.define.common;

/**
 * 图层(表)描述: code is the table name.
 */
public class DbMetaInfo {
	private String code = "";
	private String layername = "";
	private int type = 0;
	private int geometrytype = 0;
	private int srid = 0;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLayername(String layername) {
		this.layername = layername;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setGeometrytype(int geometrytype) {
		this.geometrytype = geometrytype;
	}

	public void setSrid(int srid) {
		this.srid = srid;
	}
}
