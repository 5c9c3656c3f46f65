/*
 * Fetches source tiles through a WMTS GetTile request for another layer, with TileRow, TileCol and
 * TileMatrix set to the row, the column and level + 1. All other export steps come from
 * ExportTdt2Local, and main does nothing.
 */
package com.zenbetia.tools.tile.tdt;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

public class ExportTdtImageAnno2Local extends ExportTdt2Local {
	public static void main(String[] args) {
	}

	public ExportTdtImageAnno2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException{
		super(workDir, mapName,convertParams);
	}

	@Override
	protected byte[] getTdtImageData(int level, int row, int col) {
		byte[] imagedata = null;
		String urls = "http://t2.tianditu.cn/cia_c/wmts?LAYER=cia&service=wmts&tileMatrixSet=c&request=GetTile&version=1.0.0&TileMatrix=" + (level * 1 + 1) + "&TileRow=" + row + "&TileCol=" + col + "&style=default&format=tiles";
		imagedata = getImageDataByUrl(urls);

		return imagedata;
	}
}
