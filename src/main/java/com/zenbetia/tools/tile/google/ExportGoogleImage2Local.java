/*
 * Works like the parent export except that source tiles come from another layer URL; the level,
 * row and col passed to getGoogleImageData are already in the source grid.
 */
package com.zenbetia.tools.tile.google;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

/**
 * @demo
 * 用于导出谷歌缓存到本地目录。
 * 支持坐标偏移的导出。
 */
public class ExportGoogleImage2Local extends ExportGoogle2Local{
	public ExportGoogleImage2Local(String workDir, String mapName,
			ConvertParams convertParams) throws EcityException {
		super(workDir, mapName, convertParams);
	}

	public static void main(String[] args) {
		
	}
	
	@Override
	protected byte[] getGoogleImageData(int level, int row, int col) {
		byte[] imagedata = null;
		String urls = "http://mt" + col%4 + ".google.cn/vt/lyrs=s@157&hl=zh-CN&gl=cn&x=" + col + "&y="+ row + "&z=" + level + "&s=";
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
}
