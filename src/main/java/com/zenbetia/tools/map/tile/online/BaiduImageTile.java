/*
 * Identical to BaiduTile except that the constructor sets tileType to "image".
 * BaiduTile.getImageData passes that value to BaiduGetTileByRect for every tile.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.tile.define.TileMapParams;

public class BaiduImageTile extends BaiduTile {

	public BaiduImageTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
		tileType = "image";
	}

}
