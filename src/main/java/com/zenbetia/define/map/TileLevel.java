package com.zenbetia.define.map;

/**
 * 切片级别: level is the level's index in TileInfo.lods.
 */
public class TileLevel {
	public int level = 0;
	public double scale = 0;
	public double resolution = 0;
}
