/*
 * Exports tiles from an online source whose tiles are addressed in BaiduConvert's projected
 * coordinates rather than by the local row and column. For each local tile, getImageData asks
 * getImageRect for the tile's corners, which go through BaiduConvert.getBaiduGpsPointByGps and
 * then convertLL2MC, with results memoised in pointCache. The resulting rectangle, a shifted level
 * and tileType go to BaiduGetTileByRect. getOnLineStartLevel probes one tile at the middle local
 * scale to find which remote level matches it. getBaiduDefaultTileMapParams supplies a default
 * geographic grid.
 */
package com.zenbetia.tools.map.tile.online;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.BaiduConvert;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaiduTile extends ExportMapTileOnLine{

	public BaiduTile(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams, srcMapParams);
	}
	
	/**
	 * Layer name passed to BaiduGetTileByRect.getTileByRect. Subclasses overwrite it in their
	 * constructors after super returns, so it stays "vector" only for a plain BaiduTile.
	 */
	protected String tileType = "vector";

	/**
	 * Builds a default geographic grid: extent -180..180 by -90..90, origin at the top-left corner
	 * (-180, 90), 256x256 png tiles at 96 dpi, and 20 levels in which each scale and resolution is
	 * half the previous one.
	 */
	public static TileMapParams getBaiduDefaultTileMapParams(){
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
		
		double resolution = 216747.10016086724;
		double scale = 8.192E08;
		List<Double> scales=new ArrayList<Double>();
		List<Double> resolutions=new ArrayList<Double>();
		scales.add(scale);
		resolutions.add(resolution);
		// i runs from 1 to 19, adding 19 levels after the seed level for 20 in all; for example,
		// level 1 gets scale 4.096E08 and level 2 gets 2.048E08.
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

	/**
	 * Works out the remote level that local level 0 corresponds to. It takes the middle local
	 * scale (index size/2), builds a tile of that resolution from the top-left of fullExtent, and
	 * asks getLevelByExtent which remote level that tile matches, then subtracts the index. For
	 * example, 20 scales give index 10; if the probe matches remote level 13 the result is 3, so
	 * local level 10 maps to 13.
	 */
	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException {
		int returnLevel = 0;
		int iNumber = desMapParams.scales.size()/2;
		double scale = desMapParams.scales.get(iNumber);
		double resolution =  getResolutionByScale(scale);
		double orgX = desMapParams.fullExtent.xmin;
		double orgY = desMapParams.fullExtent.ymax;
		// The 256-pixel tile size is fixed here rather than read from desMapParams.width or
		// height.
		double tileWidth = 256.0*resolution;
		double tileHeight = 256.0*resolution;
		returnLevel = getLevelByExtent(orgX, orgY, tileWidth, tileHeight);
		returnLevel = returnLevel - iNumber;
		return returnLevel;
	}
	
	/**
	 * Takes the tile one column right and one row down from (orgX, orgY), that is the second tile
	 * on both axes, converts its corners to BaiduConvert projected coordinates, and returns the
	 * level BaiduGetTileByRect assigns to that rectangle. Any exception is rethrown wrapped in
	 * EcityException.
	 */
	private int getLevelByExtent(double orgX, double orgY,double tileWidth,double tileHeight) throws EcityException{
		int returnLevel = 0;
		try{
			Envelope rect = new Envelope();
			Envelope tileEnv = new Envelope();
			tileEnv.xmin = orgX + 1 * tileWidth;
			tileEnv.ymin = orgY - 2* tileHeight;
			tileEnv.xmax = orgX + 2* tileWidth;
			tileEnv.ymax = orgY - 1* tileHeight;
			Point min = new Point();
			Point max = new Point();
			min.setX(tileEnv.xmin);
			min.setY(tileEnv.ymin);
			max.setX(tileEnv.xmax);
			max.setY(tileEnv.ymax);
			Point maxGps = max;
			Point minGps = min;
			// Each corner must pass through getBaiduGpsPointByGps before convertLL2MC, the same
			// order getImageRect uses, so the probe rectangle is measured the same way as real
			// tiles.
			minGps = BaiduConvert.getBaiduGpsPointByGps(minGps);
			min = BaiduConvert.convertLL2MC(minGps);
			maxGps = BaiduConvert.getBaiduGpsPointByGps(maxGps);
			max = BaiduConvert.convertLL2MC(maxGps);
			rect.xmin = min.getX();
			rect.ymin = min.getY();
			rect.xmax = max.getX();
			rect.ymax = max.getY();
			BaiduGetTileByRect g = new BaiduGetTileByRect();
			returnLevel = g.getTileLevelByImageRect(rect);
		}catch (Exception e) {
			throw new EcityException(e);
		}
		return returnLevel;
	}

	/**
	 * Adds the lower-left and upper-right corners of tile (row, col), still unconverted, to points
	 * when pointCache has no entry under their "x,y" key yet. It uses the same corner formulas and
	 * keys as getImageRect, so it gathers exactly the corners getImageRect would still have to
	 * convert.
	 */
	protected void getLocalPoint(List<Point> points,int level, int row, int col,double tileWidth, double tileHeight) {
		try {
			Envelope tileEnv = new Envelope();
			tileEnv.xmin = tileInfo.origin.x + col * (tileWidth);
			tileEnv.ymin = tileInfo.origin.y - (row+1)* (tileHeight);
			tileEnv.xmax = tileInfo.origin.x + (col + 1)* (tileWidth);
			tileEnv.ymax = tileInfo.origin.y - (row)* (tileHeight);
			Point min = new Point();
			Point max = new Point();
			min.setX(tileEnv.xmin);
			min.setY(tileEnv.ymin);
			max.setX(tileEnv.xmax);
			max.setY(tileEnv.ymax);
			Point maxGps = max;
			Point minGps = min;
			String keyMin = tileEnv.xmin+","+tileEnv.ymin;
			String keyMax = tileEnv.xmax+","+tileEnv.ymax;
			if(!pointCache.containsKey(keyMin)){
				points.add(minGps);
			}
			if(!pointCache.containsKey(keyMax)){
				points.add(maxGps);
			}
		} catch (Exception e) {
		}
	}
	
	
	// converted Baidu Mercator points keyed by "x,y" of the source corner
	private HashMap<String,Point> pointCache = new HashMap<String,Point>();
	/**
	 * Returns the bounds of tile (row, col) converted to BaiduConvert projected coordinates. Rows
	 * grow downward from tileInfo.origin: with origin (-180, 90) and 1x1 tiles, row 2 col 3 spans
	 * x -177..-176 and y 87..88. synchronized serialises access to pointCache. On an exception the
	 * stack trace is printed and the partly filled rect is returned.
	 */
	@Override
	protected synchronized Envelope getImageRect(int level, int row, int col,double tileWidth, double tileHeight) {
		Envelope rect = new Envelope();
		try {
			Envelope tileEnv = new Envelope();
			tileEnv.xmin = tileInfo.origin.x + col * (tileWidth);
			tileEnv.ymin = tileInfo.origin.y - (row+1)* (tileHeight);
			tileEnv.xmax = tileInfo.origin.x + (col + 1)* (tileWidth);
			tileEnv.ymax = tileInfo.origin.y - (row)* (tileHeight);
			Point min = new Point();
			Point max = new Point();
			min.setX(tileEnv.xmin);
			min.setY(tileEnv.ymin);
			max.setX(tileEnv.xmax);
			max.setY(tileEnv.ymax);
			Point maxGps = max;
			Point minGps = min;
			// Keys are the unconverted corner coordinates as text, so equal doubles hit one entry.
			// The lower-left of (row, col) equals the upper-right of (row+1, col-1), so diagonal
			// neighbours share one conversion.
			String keyMin = tileEnv.xmin+","+tileEnv.ymin;
			String keyMax = tileEnv.xmax+","+tileEnv.ymax;
			if(pointCache.containsKey(keyMin)){
				min =pointCache.get(keyMin);
			}else{
				minGps = BaiduConvert.getBaiduGpsPointByGps(minGps);
				min = BaiduConvert.convertLL2MC(minGps);
				pointCache.put(keyMin, min);
			}
			if(pointCache.containsKey(keyMax)){
				max =pointCache.get(keyMax);
			}else{
				maxGps = BaiduConvert.getBaiduGpsPointByGps(maxGps);
				max = BaiduConvert.convertLL2MC(maxGps);
				pointCache.put(keyMax, max);
			}
			rect.xmin = min.getX();
			rect.ymin = min.getY();
			rect.xmax = max.getX();
			rect.ymax = max.getY();
		} catch (Exception e) {
			e.printStackTrace();
		}return rect;
	}
	
	
	/**
	 * Fetches the image for one local tile. It computes the converted rectangle, logs progress
	 * every 300 exported tiles, shifts the level by onLineStartLevel, and downloads through
	 * BaiduGetTileByRect using tileType. If anything throws, it prints the stack trace and returns
	 * null.
	 */
	@Override
	public byte[] getImageData(int level, int row, int col,double tileWidth, double tileHeigh,double reslution){
		try {			
			Envelope rect = getImageRect(level, row, col, tileWidth, tileHeigh);
			// The log line shows count/total and a percentage; for example, 600 of 2000 logs
			// "600/2000 30.0 ...". A count of 0 also logs, since 0 % 300 is 0, and imageCount > 0
			// keeps the percentage finite.
			if (_hasExportTileCnt % 300 == 0 && imageCount>0) {
				wirteLog(_hasExportTileCnt + "/" + imageCount + " "
						+ _hasExportTileCnt * 1.0 / imageCount * 100 + " "
						+ "level:" + level + " row:" + row + " col:" + col);
			}
			// Converts the local level to the remote level; getImageRect above was given the
			// unshifted level.
			level = level+onLineStartLevel;
			BaiduGetTileByRect g = new BaiduGetTileByRect();
			byte[] data = g.getTileByRect(rect, level, tileType);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
