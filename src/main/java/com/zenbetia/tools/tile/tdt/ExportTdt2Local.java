/*
 * Builds a local tile cache for a target tile grid by resampling tiles fetched from an online
 * geographic tile grid. For each target tile, getImageRect computes the tile's bounds, converts
 * its corners through ConvertBase when b2Local is set, and caches the result under
 * "level,row,col". getImageData reads that entry, shifts the level by onLineStartLevel, fetches
 * the covering source tiles through getTdtImageData, then crops and scales them into one tile.
 * getOnLineStartLevel derives that shift by matching the middle target scale to the nearest source
 * scale. Subclasses change only the request that getTdtImageData makes.
 */
package com.zenbetia.tools.tile.tdt;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.coordinateconvert.define.SEVENPARAM;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.arcgis.LocalTileMapRead;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

public class ExportTdt2Local extends ExportTile2Local {
	/**
	 * Runs one export with a target grid in wkid 2437 that has five scales, each half the one
	 * before. The source is the default geographic grid, the conversion parameters are set up
	 * below, and a fixed start level of 10 is passed to export.
	 */
	public static void main(String[] args) {
		String workDir = "E:\\06data\\map";

		String mapName = "tdt_cs_2437_02";
		
		TileMapParams tileMapParams = new TileMapParams();
		
		
		tileMapParams.wkid = 2437;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 479857.890;
		tileMapParams.fullExtent.ymin = 3485897.205;
		tileMapParams.fullExtent.xmax = 529859.077;
		tileMapParams.fullExtent.ymax = 3524001.591;

		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;

		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		
		tileMapParams.storage="compact";

		//2437
		double scale = 288571.8682214356;
		List<Double> scales = new ArrayList<>();
		scales.add(scale);
		// The loop runs for i = 1 to 4, so it adds four halvings to the first scale and the list
		// ends up with five entries.
		for (int i = 1; i < 5; i++) {
			scale = scale / 2;
			scales.add(scale);
		}
		tileMapParams.scales = scales;
		
		TileMapParams srcTileMapParams = getTdtDefaultTileMapParams();

		ConvertParams convertParams = new ConvertParams();
		convertParams.m_ellipseType = 1;//参考椭球
		convertParams.m_middleLine = 120.75;
		convertParams.m_transType = 4;//7参
		convertParams.m_rev = 0;//正转换
		
		convertParams.four_param = new FOURPARAM();
		convertParams.four_param.x_off = 0;
		convertParams.four_param.y_off = 0;
		convertParams.four_param.angle = 0;
		convertParams.four_param.m = 0;
		
		
		convertParams.seven_param = new SEVENPARAM();
		convertParams.seven_param.m = -0.0000106310;
		convertParams.seven_param.x_angle = -1.403425;
		convertParams.seven_param.x_off = 149.505;
		convertParams.seven_param.y_angle = 4.314675;
		convertParams.seven_param.y_off = 241.648;
		convertParams.seven_param.z_angle = -3.960116;
		convertParams.seven_param.z_off = 106.526;
		
		int onLineStartLevel = 10;
		try {
			ExportTdt2Local convert = new ExportTdt2Local(workDir, mapName, convertParams);
			convert.setMaxThreadCnt(5);
			convert.export(tileMapParams, srcTileMapParams, tileMapParams.scales, onLineStartLevel, EnumExportMode.enumExportMode_NewOverride, true);
		} catch (EcityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stays null when the constructor gets null ConvertParams. convertPoint uses it directly, so
	 * such an instance can only export with b2Local false.
	 */
	private ConvertBase convertBase = null;

	public ExportTdt2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException {
		super(workDir, mapName);
		if (convertParams != null) {
			convertBase = new ConvertBase(convertParams);
		}
	}
	
	/**
	 * Returns ConvertBase.convert2BL for the point's x and y. Callers replace their point with
	 * this result only when b2Local is set.
	 */
	private Point convertPoint(Point point) {
		Point ret = convertBase.convert2BL(point.getX(), point.getY());
		return ret;
	}
	
	/**
	 * Builds the source grid: wkid 4326, a full extent of ±180 by ±90, an origin at the top-left
	 * corner (-180, 90), 256-pixel tiles and 18 levels.
	 */
	public static TileMapParams getTdtDefaultTileMapParams() {
		TileMapParams tileMapParams = new TileMapParams();

		tileMapParams.wkid = 4326;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = -180;
		tileMapParams.fullExtent.ymin = -90;
		tileMapParams.fullExtent.xmax = 180;
		tileMapParams.fullExtent.ymax = 90;

		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;

		tileMapParams.xorigin = -180;
		tileMapParams.yorigin = 90;

		tileMapParams.storage="compact";

		double resolution = 0.70312500000000;
		double scale = 295497593.058750066;
		List<Double> scales = new ArrayList<>();
		List<Double> resolutions = new ArrayList<>();
		scales.add(scale);
		resolutions.add(resolution);
		// The loop runs for i = 1 to 17, giving 18 levels in all. Each level has half the scale
		// and half the resolution of the one above it, so index i of both lists describes the same
		// level.
		for (int i = 1; i < 18; i++) {
			scale = scale / 2;
			resolution = resolution / 2;
			scales.add(scale);
			resolutions.add(resolution);
		}
		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;
		return tileMapParams;
	}
	
	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException {
		int returnLevel = 0;
		
		int iNumber = desMapParams.scales.size() / 2;
		double scale = desMapParams.scales.get(iNumber).doubleValue();
		
		double lastScale = 0;
		// Source scales fall as the index rises, so the first entry below the middle target scale
		// marks the crossing. That entry and the previous one (lastScale) are compared, and the
		// nearer one wins; a tie goes to level i.
		for (int i = 0; i < srcMapParams.scales.size(); i++) {
			double tempScale = (srcMapParams.scales.get(i)).doubleValue();
			
			if (!(tempScale < scale)) {
				lastScale = tempScale;
				continue;
			}else{
				if (Math.abs(tempScale-scale) > Math.abs(lastScale-scale)) {
					returnLevel = i-1;
				}else{
					returnLevel = i;
				}
				
				break;
			}
		}
		
		// Subtracting iNumber turns the matched source level into an offset that is added to every
		// target level. For example, five target scales give iNumber 2, and a match at source
		// level 12 returns 10.
		returnLevel = returnLevel - iNumber;
		
		return returnLevel;
	}
	
	@Override
	protected int getOnLineStartLevel() throws EcityException {
		int returnLevel = 0;
		
		
		int iNumber = tileInfo.lods.size() / 2;
		double scale = tileInfo.lods.get(iNumber).scale;
		
		double lastScale = 0;
		for (int i = 0; i < srcMapParams.scales.size(); i++) {
			double tempScale = (srcMapParams.scales.get(i)).doubleValue();
			
			if (!(tempScale < scale)) {
				lastScale = tempScale;
				continue;
			}else{
				if (Math.abs(tempScale-scale) > Math.abs(lastScale-scale)) {
					returnLevel = i-1;
				}else{
					returnLevel = i;
				}
				
				break;
			}
		}
		
		returnLevel = returnLevel - iNumber;
		
		return returnLevel;
	}
	
	@Override
	protected void getResolutionsFromSrc() {
	}
	
	@Override
	protected void resizeRect(List<Double> scales) {
		
		return;
	}
	
	@Override
	protected void getImageRect(int level,int row,int col,double tileWidth,double tileHeight) {
		Envelope rect = new Envelope();
		Envelope tileEnv = new Envelope();
		tileEnv.xmin = tileInfo.origin.x + col * tileWidth;
		// Rows count downward from the origin, so row r spans from origin.y-(r+1)*tileHeight up to
		// origin.y-r*tileHeight. For example, row 0 with a tileHeight of 100 covers origin.y-100
		// to origin.y.
		tileEnv.ymin = tileInfo.origin.y - (row+1) * tileHeight;
		tileEnv.xmax = tileInfo.origin.x + (col+1) * tileWidth;
		tileEnv.ymax = tileInfo.origin.y - (row) * tileHeight;		
		
		Point min = new Point();
		Point max = new Point();

		min.setX(tileEnv.xmin);
		min.setY(tileEnv.ymin);
		max.setX(tileEnv.xmax);
		max.setY(tileEnv.ymax);
		

		// Only the two corners are converted, and the cached rect is built from the converted min
		// and max, so it is in source-grid coordinates.
		if (b2Local) {
			min = convertPoint(min);
			max = convertPoint(max);

		}
		
		rect.xmin = min.getX();
		rect.xmax = max.getX();
		rect.ymin = min.getY();
		rect.ymax = max.getY();
		
		
		// This key must match the lookup in getImageData, which reads the entry instead of
		// recomputing the bounds.
		_tileRectCache.put(level+","+row+","+col, rect);
		
		return;
	}
	
	/**
	 * Looks up the source tile under one point and merges it into outImage at pixel (px, py). When
	 * the lookup returns null, the method logs and leaves outImage unchanged.
	 */
	protected void getImageDataByPix(BufferedImage outImage, int level, int px, int py,
			double x, double y ) {

		Point startPoint = new Point();

		startPoint.setX(x);
		startPoint.setY(y);

		if (b2Local) {
			startPoint = convertPoint(startPoint);

		}

	   // The reader is created on first use, after LocalTileMapRead.init has been given the cache
	   // path, and is then reused by both overloads.
	   if (tileMapRead == null) {
		   LocalTileMapRead.init(LOCAL_CACHE_PATH);
		   tileMapRead = new LocalTileMapRead();
	   }

		BufferedImage srcData = tileMapRead.getTileDataByXy(level, startPoint.getX(), startPoint.getY());
		if (null == srcData) {
			System.out.println("" + level + "," + startPoint.getX() + "," + startPoint.getY() + " is null");
			return;
		}
		
		ImageUtil.mergeImage2BufferImage(outImage,px,py,srcData);
		
		return;
	}
	
	/**
	 * Works like the single-point version, but converts both corners and asks the reader for a w×h
	 * image spanning them.
	 */
	protected void getImageDataByPix(BufferedImage outImage, int w , int h ,int level, int px, int py,
			double x, double y , int px1, int py1,double x1, double y1) {

		Point startPoint = new Point();
		Point endPoint = new Point();

		startPoint.setX(x);
		startPoint.setY(y);
		endPoint.setX(x1);
		endPoint.setY(y1);

		if (b2Local) {
			startPoint = convertPoint(startPoint);
			endPoint = convertPoint(endPoint);
		}
		
		if (tileMapRead == null) {
			LocalTileMapRead.init(LOCAL_CACHE_PATH);
			tileMapRead = new LocalTileMapRead();
	   }

		BufferedImage srcData = tileMapRead.getTileDataByXy(level, w ,h ,startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY()); 
		
		if (null == srcData) {
			System.out.println("" + level + "," + startPoint.getX() + "," + startPoint.getY() + " is null");
			return;
		}
		
		ImageUtil.mergeImage2BufferImage(outImage,px,py,srcData);
		
		return;
	}

	private boolean enabled = true;
	private LocalTileMapRead tileMapRead = null;
	/** The local cache that the pixel readers read. */
	private static final String LOCAL_CACHE_PATH = "E:\\06data\\map\\cache\\tdt_jm";
	
	/**
	 * Builds a tile pixel by pixel. Each pixel's map position is converted and registered with a
	 * reader, then getImageDataFromCache fills the image in one pass. Any exception yields null.
	 */
	protected byte[] getImageDataByPix(int level,int row,int col,double tileWidth,double tileHeigh,double reslution) {
		byte[] outdatas = null;
		try {
			//  获取切片的经纬度范围
			double tileXmin = tileInfo.origin.x + col * tileWidth;
			double tileYmax = tileInfo.origin.y - row * tileHeigh;
			// 输出结果
			BufferedImage outImage = ImageUtil.createNullImage(this.width, this.height);
			
			// 遍历所有的像素点
			{
				// 切片读文件
				LocalTileMapRead.init(LOCAL_CACHE_PATH);
				// A new reader is made on each call and its mapTileSrcInfo is cleared, so pixel
				// positions from earlier tiles do not mix in.
				LocalTileMapRead localArcgisTile = new LocalTileMapRead();
				localArcgisTile.setCurrentLevel(level);
				localArcgisTile.mapTileSrcInfo.clear();
				for(int i=0;i<this.height; i++)
				{
					for(int j=0;j<this.width; j++)
					{
						int py = i;
						int px = j;
						// Pixel (px, py) lies px*reslution east of and py*reslution south of the
						// tile's top-left corner. For example, px 10 at a reslution of 2 lies 20
						// units east of tileXmin.
						double x = tileXmin + px * reslution;
						double y = tileYmax - py * reslution;
						
						Point p0 = new Point();
						p0.setX(x);
						p0.setY(y);
						
						if (b2Local) {
								p0 = convertPoint(p0);
						}
						// 将切片的像素添加到缓存
						localArcgisTile.cacheSrcTilePixPos(px, py, p0.getX(), p0.getY());
					}
				}
				// 从缓存中读取数据到image
				localArcgisTile.getImageDataFromCache(outImage, width, height);
				
			}
		  
		    outdatas = ImageUtil.BufferedImageToByte(outImage, "png");
			
		} catch (Exception e) {
			e.printStackTrace();
			outdatas = null;
		}
		
		return outdatas;
	}

	/**
	 * Maps one target tile onto source tiles. It shifts the level by onLineStartLevel and covers
	 * the cached rect with source rows and cols. It fetches and merges those tiles, crops to rect
	 * and scales back to width × height. Any exception is printed and yields null.
	 */
	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth, double tileHeigh, double reslution) {
		byte[]      outdatas = null;
		
		try {
			
			// This is null when getImageRect has not run for the key. The NullPointerException
			// that follows is caught below and yields null.
			Envelope rect = _tileRectCache.get(level+","+row+","+col);
			
			addHasExpotTileCnt();
			// Logs progress every 300 tiles, and only when imageCount is above zero, so the
			// percentage never divides by zero.
			if (_hasExportTileCnt %300 == 0 && imageCount > 0) {
				wirteLog(_hasExportTileCnt + "/" + imageCount + " " +_hasExportTileCnt*1.0/imageCount *100+" level:"+ level + " row:" + row + " col:"+col );
			}
			
			double resolutionGps;
			double xorigin;
			double yorigin;
			
			// After the shift, level indexes srcMapParams.resolutions and is also passed to
			// getTdtImageData. If it is out of range, the exception is caught and yields null.
			level = level + onLineStartLevel;
			resolutionGps = srcMapParams.resolutions.get(level);
			xorigin = srcMapParams.xorigin;
			yorigin = srcMapParams.yorigin;
			
				// These are fractional source row and column positions of the rect's edges, which
				// are kept for the crop offsets below.
				double startRow0 = (yorigin - rect.ymax) / (this.height * resolutionGps);
				double startCol0 = (rect.xmin - xorigin) / (this.width * resolutionGps);
				double endRow0 = (yorigin - rect.ymin) / (this.height * resolutionGps);
				double endCol0 = (rect.xmax - xorigin) / (this.width * resolutionGps);

			int startRow = (int) ((yorigin - rect.ymax) / (this.height * resolutionGps));
			int endRow = (int) ((yorigin - rect.ymin) / (this.height * resolutionGps));
			int startCol = (int) ((rect.xmin - xorigin) / (this.width * resolutionGps));
			int endCol = (int) ((rect.xmax - xorigin) / (this.width * resolutionGps));

			// Both counts are inclusive. A rect running from column 3.25 to 4.5 needs columns 3
			// and 4, so cols is 2.
			int rows = endRow - startRow + 1;
			int cols = endCol - startCol + 1;
			
			byte[][][] datas = new byte[rows][cols][];
			

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {

					datas[i][j] = getTdtImageData(level, i + startRow, j + startCol);
				}
			}
			// No tile is made when no source tile came back, so a failed fetch writes no empty tile over
			// the one in the cache.
			if (ImageUtil.isAllNull(datas)) {
				return null;
			}

			// A single source tile that the rect covers whole is returned as fetched, without
			// cropping or resizing.
			if (rows == 1 && cols == 1 && Math.round((endCol0 - startCol0) * this.width) == this.width
					&& Math.round((endRow0 - startRow0) * this.height) == this.height) {
				outdatas = datas[0][0];
			} else {
				BufferedImage image = ImageUtil.mergeImage2BufferImage(this.width, this.height, "png", rows, cols, datas, 0);

				// Offsets are the fractional parts scaled to pixels. With startCol0 3.25, endCol0
				// 4.5 and a width of 256, cutX is 64, cutX1 is 128 and the region width is
				// 512-64-128 = 320, which equals (4.5-3.25)*256.
				int cutX = (int) ((startCol0 - startCol) * this.width);
				int cutY = (int) ((startRow0 - startRow) * this.height) ;

				int cutX1 = (int) ((endCol0 - endCol) * this.width) ;
				int cutY1 = (int) ((endRow0 - endRow) * this.height);
				
				int width = cols * this.width - cutX - (this.width-cutX1);
				int height = rows * this.height - cutY - (this.height-cutY1);
				
				try {
					// keepAspectRatio(false) stretches the cropped region to exactly width×height.
					// If an IOException is thrown, the uncropped mosaic is encoded instead.
					image = Thumbnails.of(image).sourceRegion(cutX, cutY, width, height).size(this.width, this.height).keepAspectRatio(false).asBufferedImage();
				} catch (IOException e) {
					e.printStackTrace();
				}

				outdatas = ImageUtil.BufferedImageToByte(image, "png");
			}

			return outdatas;
		} catch (Exception e) {
			e.printStackTrace();
			outdatas = null;
		} 
		
		return outdatas;
		
	}
	
	/**
	 * The method is synchronized, so fetches on one instance run one at a time. The level is sent
	 * as level + 1, X carries the column and Y carries the row.
	 */
	protected synchronized byte[] getTdtImageData(int level, int row, int col) {
		byte[] imagedata = null;

		String urls = "http://t7.tianditu.com/DataServer?T=vec_c";

		urls = urls + "&X=" + col + "&" + "Y=" + row + "&" + "L=" + (level * 1 + 1);

		imagedata = getImageDataByUrl(urls);

		return imagedata;
	}

}
