/*
 * Downloads one style of online tiles by filling col, row and level into a URL template and
 * returning the result of the inherited getImageDataByUrl. The host rotates over four subdomains
 * according to the tile's position.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.define.TileMapParams;

public class MapabcImageTile extends ExportMapTileOnLine{

	public MapabcImageTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	@Override
	protected byte[] getOnLineImageData(int level, int row, int col){
		byte[] imagedata = null;
		String[] subsomains = { "webst01", "webst02", "webst03", "webst04"};
		// The index (level + col + row) % 4 spreads tiles over the four hosts; for example, level
		// 5, col 1, row 0 gives 6 % 4 = 2, the third entry.
		String subdomain = subsomains[(level + col + row) % subsomains.length];
		String urls = "http://"+ subdomain+ ".is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=6&x="+col+"&y="+row+"&z="+level;
		imagedata = getImageDataByUrl(urls);	
		return imagedata;
	}

}
