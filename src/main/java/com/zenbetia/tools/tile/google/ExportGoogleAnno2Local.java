/*
 * Reuses the parent's whole rect-matching, merge and crop pipeline and only swaps the tile URL for
 * a different layer; as in the parent, col%4 picks one of the hosts mt0 to mt3.
 */
package com.zenbetia.tools.tile.google;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

public class ExportGoogleAnno2Local extends ExportGoogle2Local{
	public static void main(String[] args) {
		
	}
	
	public ExportGoogleAnno2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException {
		super(workDir, mapName, convertParams);
	}
	
	@Override
	protected byte[] getGoogleImageData(int level, int row, int col) {
		byte[] imagedata = null;
		String urls = "http://mt" + col%4 + ".google.cn/vt/lyrs=h@177000000&hl=zh-CN&gl=cn&x=" + col + "&y="+ row + "&z=" + level + "&s=";
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
}
