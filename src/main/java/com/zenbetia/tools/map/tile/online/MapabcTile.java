/*
 * Downloads online tiles from a single fixed host by filling level, col and row into the URL, with
 * no coordinate conversion. getMapabcDefaultTileMapParams offers a matching default grid: a square
 * projected extent, origin at its top-left corner, and 20 levels that halve in scale.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.util.ArrayList;
import java.util.List;

public class MapabcTile extends ExportMapTileOnLine{

	public MapabcTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	/**
	 * Uses the same layout as the other square projected defaults: ±20037508.342787 on both axes,
	 * origin (xmin, ymax), and 256x256 png at 96 dpi. initExtent shares the fullExtent object.
	 */
	public static TileMapParams getMapabcDefaultTileMapParams(){
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 102113;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = -20037508.342787;
		tileMapParams.fullExtent.ymin = -20037508.342787;
		tileMapParams.fullExtent.xmax = 20037508.342787;
		tileMapParams.fullExtent.ymax = 20037508.342787;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = -20037508.342787;
		tileMapParams.yorigin = 20037508.342787;
		tileMapParams.storage = "compact";
		
		double resolution = 156543.033928;
		double scale = 591657527.591555;
		List<Double> scales=new ArrayList<Double>();
		List<Double> resolutions=new ArrayList<Double>();
		scales.add(scale);
		resolutions.add(resolution);
		// Adds 19 halvings after the seed for 20 levels in all; level 1 has resolution
		// 78271.516964 and scale 295828763.7957775.
		for(int i = 1; i < 20; i++){
			scale = scale/2;
			resolution = resolution/2;
			scales.add(scale);
			resolutions.add(resolution);
		}
		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;
		return tileMapParams;
	}
	
	@Override
	protected byte[] getOnLineImageData(int level, int row, int col){
		byte[] imagedata = null;
		// Unlike MapabcAnnoTile and MapabcImageTile, the host here is fixed rather than rotated by
		// tile position.
		String urls = "http://webrd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=7&z="+level+"&x="+col+"&y="+row;
		imagedata = getImageDataByUrl(urls);	
		return imagedata;
	}
	

}
