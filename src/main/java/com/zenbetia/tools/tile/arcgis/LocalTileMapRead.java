/*
 * Reads tiles from a local tile store through a shared TileManager and maps map coordinates (x, y)
 * to a tile row/column and a pixel offset inside that tile. init loads the tiling metadata into
 * static fields, and setCurrentLevel must then be called so the per-level fields used by
 * cacheSrcTilePixPos and getImageDataFromCache are set. Those two form a two-pass pipeline: first
 * record which source tile pixel feeds each output pixel, then copy the pixels. Methods taking a
 * level argument compute their own tile sizes but overwrite currentScale and currentResolution as
 * they go. Two bounded caches, one for decoded images and one for raw bytes, each keep at most
 * 9000 tiles.
 */
package com.zenbetia.tools.tile.arcgis;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.define.map.TileLevel;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.tile.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

public class LocalTileMapRead {
	public static synchronized void init(String tilePath) {
		// The path comparison ignores case, so calling again with the same path skips reloading
		// the tile metadata.
		if (tilePath.equalsIgnoreCase(currentTilePath))
			return;
		currentTilePath = tilePath;
		tileManager = new TileManager(tilePath);
		tileManager.ReadTileInfo();
		tileInfo = tileManager.getTileInfo();
		fullExtent = tileManager.getFullExtent();
		tileCols = tileInfo.cols;
		tileRows = tileInfo.rows;
	}

	private static String currentTilePath = "";
	private static TileManager tileManager = null;
	/**
	 * 256 is used only until init replaces it with the pixel size from the tile metadata.
	 */
	private static int tileCols = 256;
	private static int tileRows = 256;
	private static TileInfo tileInfo = null;
	private static Envelope fullExtent = null;
	private TileLevel currentLevel = null;
	private double currentScale = 0;// 当前比例尺
	private double currentResolution = 0;// 当前分辨率
	private double tileWidth = 0;
	private double tileHeight = 0;
	private double originX = 0;
	private double originY = 0;
	/**
	 * A tile's ground size is its pixel size times the level resolution; for example, 256 columns
	 * at resolution 0.5 give a tileWidth of 128 map units.
	 */
	public void setCurrentLevel(int level) {
		List<TileLevel> lods = tileInfo.lods;
		currentLevel = lods.get(level);
		currentScale = currentLevel.scale;
		currentResolution = currentLevel.resolution;
		tileWidth = tileCols * currentResolution;
		tileHeight = tileRows * currentResolution;
		originX = tileInfo.origin.x;
		originY = tileInfo.origin.y;
	}

	public class TileSrcInfo {
		int row = 0;
		int col = 0;
		int pixX=0;
		int pixY=0;
	}

	public HashMap<String, TileSrcInfo> mapTileSrcInfo = new HashMap<String, TileSrcInfo>();

	/**
	 * Example with origin (0,100), 128-unit tiles and resolution 0.5: point (200,40) gives row 0
	 * and col 1, so the pixel is (144,120); it is stored under the output pixel key "px,py".
	 */
	public void cacheSrcTilePixPos(int px, int py, double x, double y) {
		int[] pos = getTileRowColByXy(x, y);
		int row = pos[0];
		int col = pos[1];
		int[] pix0 = computePixelInTile(row, col, x, y);
		TileSrcInfo srcInfo = new TileSrcInfo();
		srcInfo.row=row;
		srcInfo.col=col;
		srcInfo.pixX=pix0[0];
		srcInfo.pixY=pix0[1];
		mapTileSrcInfo.put(px + "," + py, srcInfo);
	}

	/**
	 * Pixels are visited row by row, and a tile is fetched again only when the tile changes from
	 * the previous pixel, so runs of pixels from the same tile reuse one image. Every pixel in the
	 * width by height area must first be registered through cacheSrcTilePixPos.
	 */
	public void getImageDataFromCache(BufferedImage outImage,int width,int height) {
		int lastRow=-1;
		int lastCol=-1;
		BufferedImage bufferImage=null;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int py = i;
				int px = j;
				TileSrcInfo srcInfo = null;
				try{
					srcInfo = mapTileSrcInfo.get(px + "," + py);
					if(lastRow!=srcInfo.row||lastCol!=srcInfo.col) {						
						bufferImage=getCompactMapTileImage(currentLevel.level, srcInfo.row, srcInfo.col);
					} 
					// A missing tile leaves its pixels blank.
					if(bufferImage!=null)
					outImage.setRGB(px, py, bufferImage.getRGB(srcInfo.pixX, srcInfo.pixY));
				} catch (Exception e) {
					System.out.println(currentLevel.level+","+srcInfo.row+","+srcInfo.col+","+srcInfo.pixX+","+ srcInfo.pixY);
					e.printStackTrace();
				}
				lastRow= srcInfo.row;
				lastCol= srcInfo.col;
			}
		}
	}

	/*
	 * 通过x,y获取瓦片所在行号列号
	 */
	public int[] getTileRowColByXy(double x, double y) {
		// Rows count downward from the origin because y falls as row rises; the (int) cast
		// truncates toward zero.
		int row = (int) ((originY - y) / tileHeight);
		int col = (int) ((x - originX) / tileWidth);
		return new int[] { row, col };
	}

	/**
	 * 通过地理坐标和行列号计算瓦片上的像素点
	 */
	private int[] computePixelInTile(int row, int col, double x, double y) {
		double srcXmin = originX + col * tileWidth;
		double srcYmax = originY - row * tileHeight;
		int pixX = Math.abs((int) ((x - srcXmin) / currentResolution));
		int pixY = Math.abs((int) ((srcYmax - y) / currentResolution));
		return new int[] { pixX, pixY };
	}

	HashMap<String,BufferedImage> imageCache=new HashMap<String,BufferedImage>();
	List<String> imageCacheKeys=new ArrayList<String>();
	/**
	 * Keys are "level,row,col". Whatever ImageUtil returns is stored, so later requests for that
	 * key return it without reading the tile again.
	 */
	public BufferedImage getCompactMapTileImage(int level,int row,int col) {
		String key = level + "," + row + "," + col;
		if(imageCache.containsKey(key)) {
			return imageCache.get(key);
		}
		byte[] data=tileManager.getCompactMapTile(level,row,col);
		BufferedImage bufferImage = ImageUtil.ByteToBufferedImage(data);
		imageCache.put(key,bufferImage);
		imageCacheKeys.add(key);
		// Eviction follows insertion order, not use, so a tile that is read often can still be
		// dropped.
		if(imageCacheKeys.size()>9000) {
			imageCache.remove(imageCacheKeys.get(0));
			imageCacheKeys.remove(0);
		}
		return bufferImage;
	}

	/**
	 * Returns the single pixel at (x, y) as a 1x1 image cut from its tile.
	 */
	public BufferedImage getTileDataByXy(int level, double x, double y) {
		int rowcol[] = getTileRowColByXy(level, x, y);
		int row = rowcol[0];
		int col = rowcol[1];
		byte[] data = getCompactMapTile(level, row, col);
		int[] pix0 = getPixPositionAtTile(level, x, y);
		BufferedImage result = ImageUtil.cutImageRetImage(data, pix0[0], pix0[1], 1, 1, "png");
		return result;
	}

	/**
	 * 通过x,y获取瓦片所在行号列号
	 */
	public int[] getTileRowColByXy(int level, double x, double y) {
		List<TileLevel> lods = tileInfo.lods;
		TileLevel levelInfo = lods.get(level);
		// These assignments replace the values set by setCurrentLevel, which computePixelInTile
		// reads.
		currentScale = levelInfo.scale;
		currentResolution = levelInfo.resolution;
		double tileWidth = tileCols * currentResolution;
		double tileHeigh = tileRows * currentResolution;
		int row = (int) ((tileInfo.origin.y - y) / tileHeigh);
		int col = (int) ((x - tileInfo.origin.x) / tileWidth);
		return new int[] { row, col };
	}

	/**
	 * Loads the one to four tiles under the corners of the box from (x, y) to (x1, y1) and merges
	 * them into a mosaic of up to 2x2 tiles. The mosaic is then cropped from the pixel offset of
	 * (x, y) and scaled to w by h, ignoring aspect ratio.
	 */
	public BufferedImage getTileDataByXy(int level, int w, int h, double x, double y, double x1, double y1) {
		int[] rowcol00 = getTileRowColByXy(level, x, y);
		int[] rowcol01 = getTileRowColByXy(level, x1, y);
		int[] rowcol10 = getTileRowColByXy(level, x, y1);
		int[] rowcol11 = getTileRowColByXy(level, x1, y1);
		int rows = 1;
		int cols = 1;
		if (rowcol00[0] != rowcol10[0]) {
			rows = 2;
		}
		if (rowcol00[1] != rowcol01[1]) {
			cols = 2;
		}
		byte[][][] datas = new byte[rows][cols][];
		datas[0][0] = getCompactMapTile(level, rowcol00[0], rowcol00[1]);
		if (cols > 1) {
			datas[0][1] = getCompactMapTile(level, rowcol01[0], rowcol01[1]);
		}
		if (rows > 1) {
			datas[1][0] = getCompactMapTile(level, rowcol10[0], rowcol10[1]);
			if (cols > 1) {
				datas[1][1] = getCompactMapTile(level, rowcol11[0], rowcol11[1]);
			}
		}
		BufferedImage result = ImageUtil.mergeImage2BufferImage(tileCols, tileRows, "png", rows, cols, datas, 0);
		int[] pix0 = getPixPositionAtTile(level, x, y);
		// Converts map units to pixels; for example, a 64-unit span at resolution 0.5 is 128
		// pixels.
		int imageWidth = Math.abs((int) ((x1 - x) / currentResolution));
		int imageHeight = Math.abs((int) ((y - y1) / currentResolution));
		// Clips the crop to the mosaic: an offset of 200 plus a width of 100 inside one 256-pixel
		// tile becomes a width of 56.
		if (imageWidth + pix0[0] > tileCols * cols) {
			imageWidth = tileCols * cols - pix0[0];
		}
		if (imageHeight + pix0[1] > tileRows * rows) {
			imageHeight = tileRows * rows - pix0[1];
		}
		try {
			// If Thumbnails throws IOException, the uncropped mosaic is returned.
			result = Thumbnails.of(result).sourceRegion(pix0[0], pix0[1], imageWidth, imageHeight).size(w, h)
					.keepAspectRatio(false).asBufferedImage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int[] getPixPositionAtTile(int level, double x, double y) {
		TileLevel levelInfo = tileInfo.lods.get(level);
		currentScale = levelInfo.scale;
		currentResolution = levelInfo.resolution;
		double tileWidth = tileCols * currentResolution;
		double tileHeigh = tileRows * currentResolution;
		int row = (int) ((tileInfo.origin.y - y) / tileHeigh);
		int col = (int) ((x - tileInfo.origin.x) / tileWidth);
		double srcXmin = tileInfo.origin.x + col * tileWidth;
		double srcYmax = tileInfo.origin.y - row * tileHeigh;
		int pixX = (int) ((x - srcXmin) / currentResolution);
		int pixY = (int) ((srcYmax - y) / currentResolution);
		return new int[] { pixX, pixY };
	}

	HashMap<String,byte[]> byteCache=new HashMap<String,byte[]>();
	List<String> byteCacheKeys=new ArrayList<String>();
	/**
	 * Uses the same key format and insertion-order eviction as the image cache, but holds
	 * undecoded bytes separately.
	 */
	public byte[] getCompactMapTile(int level,int row,int col) {
		String key = level + "," + row + "," + col;
		if(byteCache.containsKey(key)) {
			return byteCache.get(key);
		}
		byte[] data=tileManager.getCompactMapTile(level,row,col);
		byteCache.put(key,data);
		byteCacheKeys.add(key);
		if(byteCacheKeys.size()>9000) {
			byteCache.remove(byteCacheKeys.get(0));
			byteCacheKeys.remove(0);
		}
		return data;
	}

}
