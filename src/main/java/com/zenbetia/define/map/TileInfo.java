package com.zenbetia.define.map;

import com.zenbetia.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 切片方案: origin is the grid's top-left corner, cols and rows a tile's pixel size.
 */
public class TileInfo {
	public Point origin = new Point();
	public List<TileLevel> lods = new ArrayList<TileLevel>();
	public int cols = 256;
	public int rows = 256;
	public int dpi = 96;
	public String format = "png";
	public SpatialReference spatialReference = new SpatialReference();
}
