/*
 * Overrides only TdtTile's download to request a layer through a WMTS GetTile URL instead of the
 * DataServer form, keeping the same row, column and level handling.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.tile.define.TileMapParams;

public class TdtImageAnnoTile extends TdtTile{

	public TdtImageAnnoTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	@Override
	protected byte[] getOnLineImageData(int level, int row, int col){
		byte[] imagedata = null;
		// TileMatrix is level + 1, so local level 4 requests matrix 5, while TileRow and TileCol
		// are passed unchanged, matching the shift in TdtTile.
		String urls	=	"http://t2.tianditu.cn/cia_c/wmts?LAYER=cia&service=wmts&tileMatrixSet=c&request="
					+"GetTile&version=1.0.0&TileMatrix="+(level*1+1)+"&TileRow="+row+"&TileCol="+col+"&style=default&format=tiles";
		imagedata	=	getImageDataByUrl(urls);
		return imagedata;
	}
	

}
