/*
 * Downloads online tiles in a geographic grid by filling col, row and level + 1 into a fixed URL
 * and returning the inherited getImageDataByUrl result; subclasses replace only the URL.
 * getTdtDefaultTileMapParams supplies a default grid: -180..180 by -90..90, origin (-180, 90), and
 * 18 levels, each half the previous one.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.util.ArrayList;
import java.util.List;

public class TdtTile extends ExportMapTileOnLine{

	public TdtTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	/**
	 * Uses 256x256 png tiles at 96 dpi. At level 0 a tile spans 256 × 0.703125 = 180 degrees, so
	 * two columns and one row cover the full extent.
	 */
	public static TileMapParams getTdtDefaultTileMapParams(){
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 4326;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = -180.0;
		tileMapParams.fullExtent.ymin = -90.0;
		tileMapParams.fullExtent.xmax = 180.0;
		tileMapParams.fullExtent.ymax = 90.0;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = -180.0;
		tileMapParams.yorigin = 90;
		tileMapParams.storage = "compact";
		
		double resolution = 0.703125;
		double scale = 295497593.05875003;
		List<Double> scales=new ArrayList<Double>();
		List<Double> resolutions=new ArrayList<Double>();
		scales.add(scale);
		resolutions.add(resolution);
		// i runs from 1 to 17, giving 18 levels in all; the resolution at level 17 is 0.703125 /
		// 2^17, about 5.36e-6.
		for(int i = 1; i < 18; i++){
			scale = scale/2;
			resolution = resolution/2;
			scales.add(scale);
			resolutions.add(resolution);
		}
		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;
		return tileMapParams;
	}
	
	
	/**
	 * synchronized, so concurrent calls on one instance download one at a time. The level is sent
	 * as level + 1, so local level 0 requests L=1.
	 */
	@Override
	protected synchronized byte[] getOnLineImageData(int level, int row, int col){
		byte[] imagedata = null;
		String urls	=	"http://t7.tianditu.com/DataServer?T=vec_c";
		urls	+=	"&X="	+col+"&"+"Y="+row+"&"+	"L="+(level*1+1);			
		imagedata	=	getImageDataByUrl(urls);
		return imagedata;
	}

}
