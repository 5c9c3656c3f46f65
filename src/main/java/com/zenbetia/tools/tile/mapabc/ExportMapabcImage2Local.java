/*
 * Follows the parent's export path and changes only the download: tiles are requested with style=6
 * from a separate set of four hosts. Rectangle conversion, level offset, stitching and cropping
 * are all inherited.
 */
package com.zenbetia.tools.tile.mapabc;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

/**
 * @brief 下载mapabc影像切片到本地的任务规则类
 */
public class ExportMapabcImage2Local extends ExportMapabc2Local {
	
	public static void main(String[] args) {
		
	}

	public ExportMapabcImage2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException
	{
		super(workDir, mapName, convertParams);
	}
	
	/**
	 * @brief 下载mapabc影像切片
	 * @param level
	 *            图层级别
	 * @param row
	 *            切片号(行)
	 * @param col
	 *            切片号(列)
	 */
	@Override
	protected byte[] getMapabcImageData(int level, int row, int col) {
		byte[] imagedata = null;
		String[] subsomains = new String[]{"webst01","webst02","webst03","webst04"};
		// Hosts rotate by (level + col + row) mod 4 as in the parent. The query lists x, y and z
		// in that order, and z is the source level passed in.
		String subdomain = subsomains[(level + col + row) % subsomains.length ];
		String urls = "http://" + subdomain +".is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=6&x="
			+ col + "&y=" + row
			+ "&z=" + level;
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
}
