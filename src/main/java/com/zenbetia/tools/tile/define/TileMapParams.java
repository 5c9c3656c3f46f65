package com.zenbetia.tools.tile.define;

import com.zenbetia.geometry.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * @demo
 * 地图基础参数(摘要信息)
 */
public class TileMapParams {
	// tile存储类型 compact
	public String storage = "compact";
	
	// 瓦片结构 
	public List<Double> scales = new ArrayList<Double>();
	// 瓦片结构 
	public List<Double> resolutions = new ArrayList<Double>();
	
	// 切片原点 x y
	public double xorigin = 0;
	/**
	 * Origin is the grid's top-left corner. Rows count downward from yorigin and columns rightward
	 * from xorigin.
	 */
	public double yorigin = 0;
	
	// 分辨率(Dots Per Inch)
	public int dpi;
	// 图片瓦片宽
	public int width;
	// 图片瓦片高
	public int height;
	// 默认地图图片格式 png jpg
	public String format;
	
	// 地图范围
	public Envelope fullExtent;
	// 地图初始化时的显示范围
	public Envelope initExtent;
	
	// 参考系
	public int wkid = 0;
}
