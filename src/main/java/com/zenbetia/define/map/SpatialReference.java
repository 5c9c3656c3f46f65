/*
 * Carries a coordinate system code, the wkid, with geometries and tiles.
 */
package com.zenbetia.define.map;

/**
 * 空间参考
 */
public class SpatialReference {
	public int wkid = 0;
}
