/*
 * Cuts one local raster image into fixed-size tiles for a pyramid of levels whose resolution
 * halves at each step. The constructor loads the image and records its pixel size. getImageRect
 * turns a level, row and column into a map rectangle and stores it in _tileRectCache. getImageData
 * reads that rectangle back, maps it to a pixel window through _pixelsPerUnit, then crops and
 * rescales it to a PNG tile. getImageDefaultTileMapParams builds matching tile parameters from a
 * DefaultTileOption, and getLevelImageRect totals the tile count for the chosen scales.
 */
package com.zenbetia.tools.tile.image;

import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

import org.codehaus.jettison.json.JSONException;

/**
 * @brief 将原始img格式缓存导出到本地
 * 说明：输入缓存范围，默认图像分辨率，输出256*256瓦片缓存
 *
 */
public class CacheImage2Local extends ExportTile2Local {
	
	/**
	 * Loads the image during construction, so an I/O failure while reading it surfaces here,
	 * wrapped in EcityException.
	 */
	public CacheImage2Local(String workDir, String mapName, String imagePath) throws EcityException {
		super(workDir, mapName);
		_imagePath = imagePath;
		loadImage();
	}
	
	
	/**
	 * @brief 默认参数
	 * 
	 */
	public static class DefaultTileOption{
		public int wkid = 4326;//图像的坐标为wgs84
		public int width = 256;//输出切片大小
		public int height = 256;
		public int scales = 8;//缓存级数
		/**
		 * Together with the x extent this sets the level 0 resolution; see
		 * getImageDefaultTileMapParams.
		 */
		public int level0Width = 1200;//0级图像总宽度
		public int level0Height = 680;//0级图像总高度
		/**
		 * Extent in source image coordinates. Left at 0 it gives a zero width and so a zero
		 * resolution at every level.
		 */
		public double xmin = 0;//原始图像范围，源图坐标系
		public double ymin = 0;
		public double xmax = 0;
		public double ymax = 0;
		public String format = "png";
	}
	
	/**
	 * Fills a TileMapParams with the option's extent and tile size, a fixed 96 dpi, origin (0,0)
	 * and compact storage, then derives one scale and one resolution per level.
	 */
	public static TileMapParams getImageDefaultTileMapParams(DefaultTileOption option) throws EcityException, JSONException
	{
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = option.wkid;
		tileMapParams.format = option.format;
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = option.xmin;
		tileMapParams.fullExtent.ymin = option.ymin;
		tileMapParams.fullExtent.xmax = option.xmax;
		tileMapParams.fullExtent.ymax = option.ymax;
		// initExtent is the same Envelope object as fullExtent, so a change to one is seen through
		// the other.
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = option.height;
		tileMapParams.width = option.width;
		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		tileMapParams.storage = "compact";
		List<Double> scales = new ArrayList<Double>();
		List<Double> resolutions = new ArrayList<Double>();
		
		// Level 0 resolution is extent width divided by level0Width pixels, and each later level
		// halves both resolution and scale. Example: xmin 0, xmax 120 and level0Width 1200 give
		// 0.1 units per pixel at level 0 and 0.0125 at level 3.
		double dx = option.xmax - option.xmin;
		int level0Width = option.level0Width;
		double resolution0 = dx/level0Width;//0级分辨率
		double scale0 = (resolution0*1000)/(_dp/96.0);//0级比例
		for(int i=0; i<option.scales; i++)
		{
			double scale = scale0/Math.pow(2, i);
			double resolution = resolution0/Math.pow(2, i);
			scales.add(scale);
			resolutions.add(resolution);
		}
		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;
		
		return tileMapParams;
	}
	
	private String _imagePath = "";
	private int _imageWidth = 0;
	private int _imageHeight = 0;
	/**
	 * Stays 0 until checkResolution succeeds on the first getImageData call.
	 */
	private double _pixelsPerUnit = 0;//1个单位里包含多少像素
	private BufferedImage _image = null;
	
	
	private void loadImage() throws EcityException{
		try {
			_image = ImageUtil.getBufferImageFromFile(_imagePath);
		} catch (FileNotFoundException e) {
			throw new EcityException(e);
		} catch (IOException e) {
			throw new EcityException(e);
		}
		_imageWidth = _image.getWidth();
		_imageHeight = _image.getHeight();
	}
	
	
	@Override
	protected void resizeRect(List<Double> scales) {
		
	}

	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams)
			throws EcityException {
		int returnLevel = 0;
		return returnLevel;
	}

	@Override
	protected int getOnLineStartLevel() throws EcityException {
		int returnLevel = 0;
		return returnLevel;
	}
	
	/**
	 * @param scales 要缓存级别的比例尺集合
	 * 获取待输出的图像范围（要缓存的总图像个数）
	 */
	@Override
	protected void getLevelImageRect(List<Double> scales)
	{
		// Maps each requested scale to the index of the lod with an exactly equal scale. A scale
		// with no exact match is skipped and adds no tiles.
		List<Integer> levels = new ArrayList<Integer>();
		for(int i = 0; i<scales.size(); i++)
		{
			double scale = scales.get(i);
			for(int j=0; j<tileInfo.lods.size(); j++)
			{
				if (tileInfo.lods.get(j).scale == scale)
				{
					levels.add(j);
					break;
				}
			}
		}
		List<TileLevel> lods = tileInfo.lods;
		try{
			for(int ii = 0; ii<levels.size(); ii++)
			{
				int il = levels.get(ii);
				TileLevel levelInfo =lods.get(il);
				double reslution = levelInfo.resolution;//分辨率
				double mapWidth = fullExtent.xmax - fullExtent.xmin;
				double mapHeight = fullExtent.ymax - fullExtent.ymin;
				
				// Counts round up, so a partial tile at the edge counts as a whole one. Example:
				// 120 units at 0.1 units per pixel with 256-pixel tiles gives ceil(4.69) = 5
				// columns.
				int cols = (int) Math.ceil(mapWidth / width / reslution);
				int rows = (int) Math.ceil(mapHeight / height / reslution);
				// Adds to whatever imageCount already holds.
				imageCount += cols * rows;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * @param level 比例尺集合索引（集合从大到小排列）
	 * @param row
	 * @param col
	 * @param tileWidth
	 * @param tileHeight
	 * 通过输入的行列号，得到瓦片的地理范围（wgs84（图像经纬度范围））
	 * 缓存的正式算法
	 */
	@Override
	protected void getImageRect(int level, int row, int col, double tileWidth, double tileHeight)
	{
		// Rows grow downward from the tile origin, so row r spans from origin.y - (r+1)*tileHeight
		// up to origin.y - r*tileHeight.
		Envelope rect = new Envelope();
		rect.xmin = tileInfo.origin.x+col * tileWidth; 
		rect.ymin = tileInfo.origin.y- (row + 1) * tileHeight;
		rect.xmax = tileInfo.origin.x+ (col + 1) * tileWidth;
		rect.ymax = tileInfo.origin.y- row * tileHeight;
		_tileRectCache.put(level + "," + row + "," + col, rect);//当前位置缓存
	}
	
	/**
	 * @param level 比例尺集合索引（集合从大到小排列），待输出的级别
	 * @param row 待输出的行号（第几行）
	 * @param col 待输出的列号（第几列）
	 * @param tileWidth 待输出的图片宽，同 getImageRect
	 * @param tileHeigh 待输出的图片高，同 getImageRect
	 * @param reslution 分辨率
	 * @return byte[] 根据入参输出的字节数据
	 */
	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth,  double tileHeigh, double reslution)
	{
		try {
			// Retried on each tile until it succeeds. A resolution mismatch throws, and the outer
			// catch turns that into a null tile.
			if(_pixelsPerUnit == 0){
				checkResolution();
			}
			// The counter rises before the tile is built, so tiles that later fail are still
			// counted.
			addHasExpotTileCnt();
			byte[] imagedata = null;
			getImageRect(level, row, col, tileWidth, tileHeigh);
			Envelope rect = _tileRectCache.get(level + "," + row + "," + col);
			
			// Pixel window of the tile in the source image: x is measured from the left of
			// fullExtent, and y downward from its top because image rows run downward. Example: at
			// 10 pixels per unit, a rect 25.6 units wide starting 5 units right of xmin gives x0 =
			// 50 and x1 = 306.
			int x0 = (int)((rect.xmin - fullExtent.xmin)*_pixelsPerUnit);
			int x1 = (int)((rect.xmax - fullExtent.xmin)*_pixelsPerUnit);
			int y0 = (int)((fullExtent.ymax - rect.ymax)*_pixelsPerUnit);
			int y1 = (int)((fullExtent.ymax - rect.ymin)*_pixelsPerUnit);
			int cutWidth = x1 - x0;
			int cutHeight = y1 - y0;	
			
			BufferedImage result =  null;
			int sizeWidth = width;
			int sizeHeight = height;
			// A tile that starts at or past the right or bottom image edge is returned as a blank
			// PNG.
			if(x0 >= _imageWidth || y0 >= _imageHeight){
				result =  ImageUtil.createNullImage(width, height);
				imagedata = ImageUtil.BufferedImageToByte(result, "png");
				return imagedata;
			}
			// dx and dy keep the unclipped window size, and flag marks that part of the window
			// lies outside the image.
			boolean flag = false;
			int dx = cutWidth;
			int dy = cutHeight;
			if(x1 > _imageWidth){
				flag = true;
				cutWidth = _imageWidth - x0;
			}
			if(y1 > _imageHeight){
				flag = true;
				cutHeight = _imageHeight - y0;
			}
			int dx0 = 0;
			int dy0 = 0;
			// A negative start moves the crop to the image edge and shifts the pasted piece by the
			// same amount. Example: x0 = -50 with cutWidth 256 crops 206 pixels and pastes them at
			// dx0 = 50.
			if(x0 < 0){
				flag = true;
				cutWidth += x0;
				dx0 = -x0;
				x0 = 0;
			}
			if(y0 < 0){
				flag = true;
				cutHeight += y0;
				dy0 = -y0;
				y0 = 0;
			}
			if(flag)
			{
				try {
					result =  Thumbnails.of(_image).sourceRegion(x0,y0,cutWidth,cutHeight).size(cutWidth,cutHeight).keepAspectRatio(false).asBufferedImage();
					// Pasting the clipped piece onto a blank canvas of the full window size keeps
					// the tile's geometry before it is scaled to sizeWidth by sizeHeight.
					BufferedImage image1 =  ImageUtil.createNullImage(dx, dy);
					result = ImageUtil.overImage2ToImage1(image1, result, dx0, dy0);
					result =  Thumbnails.of(result).size(sizeWidth,sizeHeight).keepAspectRatio(false).asBufferedImage();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				try {
					// The window lies wholly inside the image, so it is cropped and scaled
					// straight to the tile size without keeping aspect ratio.
					result =  Thumbnails.of(_image).sourceRegion(x0,y0,cutWidth,cutHeight).size(sizeWidth,sizeHeight).keepAspectRatio(false).asBufferedImage();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			imagedata = ImageUtil.BufferedImageToByte(result, "png");
			return imagedata;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Requires the x and y resolutions to differ by no more than 0.01 units per pixel. Example:
	 * 120 by 68 units over 1200 by 680 pixels gives 0.1 both ways and 10 pixels per unit.
	 */
	private void checkResolution() throws EcityException{
		double dx = fullExtent.xmax - fullExtent.xmin;
		double dy = fullExtent.ymax - fullExtent.ymin;
		double resx = dx/_imageWidth;
		double resy = dy/_imageHeight;
		if(Math.abs(resx -resy)>0.01){
			throw new EcityException("输入范围不对，应保持横轴和纵轴的分辨率一致!");
		}
		_pixelsPerUnit = 1 / resx;
	}

	public static void main(String[] argv)
	{
		
	}
}
