/*
 * Downloads one layer of online tiles by filling the local col, row and level straight into a
 * fixed URL template, with no coordinate conversion, and returns the bytes from the inherited
 * getImageDataByUrl.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.define.TileMapParams;

public class GoogleImageTile extends ExportMapTileOnLine{

	public GoogleImageTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	@Override
	protected byte[] getOnLineImageData(int level, int row, int col){
		byte[] imagedata = null;
		// 中文
		String urls = "http://mt"+col%4+".google.cn/vt/lyrs=s@157&hl=zh-CN&gl=cn&x="+col+"&y="+row+"&z="+level+"&s=";
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}

}
