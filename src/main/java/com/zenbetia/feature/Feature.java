package com.zenbetia.feature;

import com.zenbetia.geometry.Geometry;
import com.zenbetia.table.Record;

/**
 * 要素: a record with a geometry.
 */
public class Feature extends Record {
	private Geometry geometry = null;

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/** The feature's attribute values. */
	public Record getAttribute() {
		return this;
	}
}
