/*
 * Overrides only TdtTile's download to request another layer from the same kind of DataServer URL,
 * keeping TdtTile's level shift.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.tile.define.TileMapParams;

public class TdtAnnoTile extends TdtTile{

	public TdtAnnoTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	@Override
	protected byte[] getOnLineImageData(int level, int row, int col){
		byte[] imagedata = null;
		String urls	=	"http://t4.tianditu.com/DataServer?T=cva_c";
		// The level is sent one higher than the local level, so local level 0 becomes L=1; X and Y
		// carry col and row unchanged.
		urls	+=	"&X="	+col+"&"+"Y="+row+"&"+	"L="+(level*1+1);			
		imagedata	=	getImageDataByUrl(urls);
		return imagedata;
	}
	

}
