/*
 * Builds each tile of a local destination grid from online source tiles on a 256-pixel Web
 * Mercator pyramid. For each destination tile, getImageRect first turns the tile's envelope into
 * source Mercator coordinates, optionally through ConvertBase, and caches it under
 * "level,row,col". getImageData later reads that rect and fetches every source tile it touches
 * through getGoogleImageData. It then merges them, crops to the rect and rescales the result to
 * one tile. getOnLineStartLevel gives the offset that is added to a destination level to pick the
 * source level, and subclasses change only the fetch URL.
 */
package com.zenbetia.tools.tile.google;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.WGS2Google;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

/**
 * @demo
 * 用于导出谷歌缓存到本地目录。
 * 支持坐标偏移的导出。
 */
public class ExportGoogle2Local extends ExportTile2Local{
	public static void main(String[] args) {
	}

	@Override
	protected void resizeRect(List<Double> scales) {
		
	}
	
	/**
	 * Null unless the constructor got convertParams; convertToBL dereferences it, so an export
	 * without parameters must not request the local-to-BL conversion.
	 */
	private ConvertBase convertBase = null;
	
	public ExportGoogle2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException {
		super(workDir, mapName);
		if(convertParams != null){
			convertBase = new ConvertBase(convertParams);
		}
	}
	
	private Point convertToBL(Point point){
		Point ret = convertBase.convert2BL(point.getX(), point.getY());
		return ret;
	}
	
	/**
	 * Builds the default source grid: a square extent of ±20037508.342787 with the origin at its
	 * top-left corner, 256×256 tiles at 96 dpi, and 20 levels (indices 0–19), each halving the
	 * scale and resolution of the one before. For example, level 1 has resolution 78271.5169639996
	 * and scale 295828763.795776. A new object is returned on every call.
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
		
		List<Double> scales = new ArrayList<Double>();
		List<Double> resolutions = new ArrayList<Double>();
		
		scales.add(scale);
		resolutions.add(resolution);

		for (int i = 1; i < 20; i++){
			scale /= 2;
			resolution /= 2;
			scales.add(scale);
			resolutions.add(resolution);
		}

		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;
		return tileMapParams;
	}
	
	/**
	 * 取得要导出的瓦片对应google 的等级
	 * @param desMapParams
	 * @return
	 * @throws EcityException 
	 */
	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException {	
		// Takes the middle destination scale (index size/2, e.g. 2 for five scales) and finds the
		// first source scale smaller than it. It keeps that source level or the one before,
		// whichever is closer. Subtracting iNumber turns this match into the offset for
		// destination level 0. If no source scale is smaller, the result is -iNumber.
		int returnLevel = 0;
		int iNumber = desMapParams.scales.size()/2;
		double scale = desMapParams.scales.get(iNumber);
		
		double lastScale = 0;
		for (int i = 0; i < srcMapParams.scales.size(); i++){
			double tempScale = srcMapParams.scales.get(i);
			if (tempScale < scale){
				if (Math.abs(tempScale - scale) > Math.abs(lastScale - scale)){
					returnLevel = i-1;
				}
				else{
					returnLevel = i;
				}
				break;
			}
			lastScale = tempScale;
		}
		
		returnLevel = returnLevel - iNumber;
		return returnLevel;
	}

	/**
	 * 取得要导出的瓦片对应google 的等级
	 * @return
	 * @throws EcityException 
	 */
	@Override
	protected int getOnLineStartLevel() throws EcityException {	
		// Same matching as the overload above, but the middle scale comes from tileInfo.lods
		// instead of a TileMapParams.
		int returnLevel = 0;
		int iNumber = tileInfo.lods.size()/2;
		double scale = tileInfo.lods.get(iNumber).scale;
		
		double lastScale = 0;
		for (int i = 0; i < srcMapParams.scales.size(); i++){
			double tempScale = srcMapParams.scales.get(i);
			if (tempScale < scale){
				if (Math.abs(tempScale - scale) > Math.abs(lastScale - scale)){
					returnLevel = i-1;
				}
				else{
					returnLevel = i;
				}
				break;
			}
			lastScale = tempScale;
		}
		
		returnLevel = returnLevel - iNumber;
		return returnLevel;
	}

	@Override
	protected void getImageRect(int level, int row, int col, double tileWidth,
			double tileHeight) {
		Envelope rect = new Envelope();
		// 获取原始的坐标
		Envelope tileEnv = new Envelope();
		// Rows count downward from the origin: with origin (0,0), tile size 100, row 3 and col 2,
		// the envelope is x 200 to 300 and y -400 to -300.
		tileEnv.xmin = tileInfo.origin.x + col * tileWidth;
		tileEnv.ymin = tileInfo.origin.y - (row + 1) * tileHeight;
		tileEnv.xmax = tileInfo.origin.x + (col + 1) * tileWidth;
		tileEnv.ymax = tileInfo.origin.y - row * tileHeight;
		
		// 克拉索夫和WGS的转换
		Point min = new Point();
		Point max = new Point();
		min.setX(tileEnv.xmin);
		min.setY(tileEnv.ymin);
		max.setX(tileEnv.xmax);
		max.setY(tileEnv.ymax);
		
		// Only the two corners are converted, so the result stays an axis-aligned rect in source
		// Mercator units.
		if(b2Local){
			min = convertToBL(min);
			max = convertToBL(max);
		}
		
		// GPS转换为GOOGLE
		double[] minGoogle = WGS2Google.transform(min.getX(), min.getY());
		double[] maxGoogle = WGS2Google.transform(max.getX(), max.getY());
		min = ConvertBase.lonLat2Mercator(minGoogle[0], minGoogle[1]);
		max = ConvertBase.lonLat2Mercator(maxGoogle[0], maxGoogle[1]);
		
		rect.xmin = min.getX();
		rect.xmax = max.getX();
		rect.ymin = min.getY();
		rect.ymax = max.getY();
		
		// getImageData reads this key, so this method must have run first for the same level, row
		// and col.
		_tileRectCache.put(level + "," + row + "," + col, rect);		
	}

	/* 
	 * 获取地图的图片数据
	 */
	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth, double tileHeigh, double reslution) {
		try{
			Envelope rect = _tileRectCache.get(level + "," + row + "," + col);
			
			// 记录日志
			addHasExpotTileCnt();
			// Logs every 300th exported tile with its percent of imageCount; the imageCount > 0
			// check keeps the percent from dividing by zero.
			if (_hasExportTileCnt % 300 == 0 && imageCount > 0){
				wirteLog(_hasExportTileCnt + "/" + imageCount + " " + _hasExportTileCnt*1.0/imageCount*100 + " level:" + level + " row:" + row + " col:" + col);
			}
			
			// Turns the destination level into the source level whose resolution sizes the source
			// grid below.
			level += onLineStartLevel;
			double resolutionGps = srcMapParams.resolutions.get(level);
			double xorigin = srcMapParams.xorigin;
			double yorigin = srcMapParams.yorigin;
			
			// Fractional source tile positions of the rect; the origin is top-left, so rows grow
			// as y decreases.
			double startRow0 = (yorigin - rect.ymax) / (height * resolutionGps);
			double startCol0 = (rect.xmin - xorigin) / (width * resolutionGps);
			double endRow0 = (yorigin - rect.ymin) / (height * resolutionGps);
			double endCol0 = (rect.xmax - xorigin) / (width * resolutionGps);
			
			int startRow = (int)((yorigin - rect.ymax) / (height * resolutionGps));
			int endRow = (int)((yorigin - rect.ymin) / (height * resolutionGps));
			int startCol = (int)((rect.xmin - xorigin) / (width * resolutionGps));
			int endCol = (int)((rect.xmax - xorigin) / (width * resolutionGps));
			
			// Counts the source tiles the rect overlaps in each direction, including both edge
			// tiles.
			int rows = endRow - startRow + 1;
			int cols = endCol - startCol + 1;
			
			byte[][][] datas = new byte[rows][cols][];
			for(int i = 0; i < rows; ++i){
				for(int j = 0; j < cols; ++j){
					datas[i][j] = getGoogleImageData(level, i + startRow, j + startCol);
				}
			}
			// No tile is made when no source tile came back, so a failed fetch writes no empty tile over
			// the one in the cache.
			if(ImageUtil.isAllNull(datas)){
				return null;
			}
			
			// A single tile that the rect covers whole is returned as fetched, with no crop or
			// resize.
			if(rows == 1 && cols == 1 && Math.round((endCol0 - startCol0) * width) == width
					&& Math.round((endRow0 - startRow0) * height) == height){
				return datas[0][0];
			}
			
			BufferedImage result = ImageUtil.mergeImage2BufferImage(width, height, "png", rows, cols, datas, 0);
			
			// Pixel offsets inside the merged mosaic. With width 256, startCol0 10.25 and endCol0
			// 11.5 give startCol 10, endCol 11, cutX 64 and cutX1 128. imageWidth is then 2*256 -
			// 64 - (256 - 128) = 320, which equals (11.5 - 10.25) * 256.
			int cutX = (int)((startCol0 - startCol) * width);
			int cutY = (int)((startRow0 - startRow) * height);
			int cutX1 = (int)((endCol0 - endCol) * width);
			int cutY1 = (int)((endRow0 - endRow) * height);
			
			int imageWidth = cols * width - cutX - (width - cutX1);
			int imageHeight = rows * height - cutY - (height - cutY1);
			
			try {
				// Crops the rect's region and stretches it to exactly width × height, ignoring
				// aspect ratio; if Thumbnails throws, the uncropped mosaic is encoded instead.
				result = Thumbnails.of(result)
				.sourceRegion(cutX, cutY, imageWidth,imageHeight)
				.size(width, height)
				.keepAspectRatio(false)
				.asBufferedImage();  
				
			} catch (IOException e) {
				e.printStackTrace();
			}  
			
			return ImageUtil.BufferedImageToByte(result, "png");
		}
		catch(Exception ex){
			// Any failure is printed and yields null for this tile, including a rect missing from
			// the cache.
			ex.printStackTrace();
			return null;
		}
	}
	
	protected byte[] getGoogleImageData(int level, int row, int col) {
		byte[] imagedata = null;
		// col%4 spreads requests over the hosts mt0 to mt3; z is the source level after the
		// offset.
		String urls = "http://mt" + col%4 + ".google.cn/vt/lyrs=m@226000000&hl=zh-CN&gl=cn&x=" + col + "&y="+ row + "&z=" + level + "&s=Gali";
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
}
