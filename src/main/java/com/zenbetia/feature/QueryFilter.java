package com.zenbetia.feature;

import com.zenbetia.geometry.Geometry;

/**
 * 查询条件: a where clause, a geometry whose bounding box the rows' geometries must meet, and a
 * page (pageno from 1; pagesize 0 reads all rows).
 */
public class QueryFilter {
	private String where = null;
	private Geometry geometry = null;
	private int spatialRel = 0;
	private boolean returnGeometry = true;
	private int pageno = 1;
	private int pagesize = 0;

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setSpatialRel(int spatialRel) {
		this.spatialRel = spatialRel;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public int getPageno() {
		return pageno;
	}

	public void setPageno(int pageno) {
		this.pageno = pageno;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}
}
