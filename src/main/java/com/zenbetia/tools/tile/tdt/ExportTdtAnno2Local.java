/*
 * Changes only which layer getTdtImageData requests from the tile service. Grid matching,
 * coordinate conversion, cropping and scaling all come from ExportTdt2Local, and main does
 * nothing.
 */
package com.zenbetia.tools.tile.tdt;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

/**
 * 注记
 */
public class ExportTdtAnno2Local extends ExportTdt2Local {
	public static void main(String[] args) {
	}

	public ExportTdtAnno2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException{
		super(workDir, mapName,convertParams);
	}

	/**
	 * Uses the parent's request form: X is the column, Y is the row, and the level is sent as
	 * level + 1.
	 */
	@Override
	protected byte[] getTdtImageData(int level, int row, int col) {
		byte[] imagedata = null;

		String urls = "http://t4.tianditu.com/DataServer?T=cva_c";

		urls = urls + "&X=" + col + "&" + "Y=" + row + "&" + "L=" + (level * 1 + 1);

		imagedata = getImageDataByUrl(urls);

		return imagedata;
	}
}
