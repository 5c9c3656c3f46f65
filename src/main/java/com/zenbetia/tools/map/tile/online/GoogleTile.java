/*
 * Downloads online tiles by filling the local col, row and level into a fixed URL template and
 * returning the bytes from the inherited getImageDataByUrl. getGoogleDefaultTileMapParams supplies
 * a matching default grid: a square projected extent with its origin at the top-left corner and 20
 * levels, each half the previous scale.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.util.ArrayList;
import java.util.List;

public class GoogleTile extends ExportMapTileOnLine{

	public GoogleTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	/**
	 * The extent runs ±20037508.342787 on both axes with origin (xmin, ymax), and tiles are
	 * 256x256 png at 96 dpi. initExtent is the same Envelope object as fullExtent, so changing one
	 * changes the other.
	 */
	public static TileMapParams getGoogleDefaultTileMapParams(){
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
		
		double resolution = 156543.0339279992;
		double scale = 591657527.591552;
		List<Double> scales=new ArrayList<Double>();
		List<Double> resolutions=new ArrayList<Double>();
		scales.add(scale);
		resolutions.add(resolution);
		// Adds 19 halvings after the seed level for 20 levels in all; level 1 has resolution
		// 78271.5169639996 and level 19 about 0.2986.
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
		// 中文
		String urls = "http://mt"+col%4+".google.cn/vt/lyrs=m@226000000&hl=zh-CN&gl=cn&x="+col+"&y="+row+"&z="+level+"&s=Gali";
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
	

}
