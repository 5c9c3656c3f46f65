/*
 * Builds map images for a projected rectangle by fetching 256-pixel square tiles from remote HTTP
 * hosts, stitching them and cropping the stitched image to the rectangle. getTileInfoByPoint lays
 * out the grid of tiles covering a pixel window centered on a point at a zoom level and stores it
 * in _tileDes together with offsetX and offsetY. The public methods project the rectangle corners
 * with toWindowPoint, turn them into a crop box inside that grid, download each tile through the
 * cached downloadTile, merge with ImageUtil, and crop and rescale with Thumbnails. Each
 * getTileInfoByPoint call overwrites _tileDes and the offsets, so a grid is only valid until the
 * next call on the same instance. getTileLevelByImageRect picks the level at which the rectangle
 * is nearest 256 pixels across, and getStaticImageByRect uses one static-image request instead of
 * tiles.
 */
package com.zenbetia.tools.tile.baidu;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.BaiduConvert;
import com.zenbetia.tools.tile.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Instances hold the last computed grid and a per-instance tile cache, so reusing one instance
 * lets repeated tile URLs be served from memory.
 */
public class GetTileByRect {

	
	/**
	 * Pixel size of the view window; offsetX and offsetY start at 0 and are subtracted from the
	 * half-size in getTileInfoByPoint, moving the window center away from the middle.
	 */
	public static class MapSize {
		public double width = 256;
		public double height = 256;
		public double offsetX = 0;
		public double offsetY = 0;
		public MapSize(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * One grid tile: row and col are tile indices, with row growing toward larger map y; url is
	 * where the tile is fetched; winPos is set by fillTile to the tile's top-left pixel relative
	 * to the window center, with y pointing down.
	 */
	private class TileDes {
		public int row = 0;
		public int col = 0;
		public String url = "";
		public Point winPos = new Point();
	}
	
	/**
	 * Demo run: builds the grid for a 512 by 256 window at level 11 around a fixed point and
	 * prints each tile's window position and URL in row order.
	 */
	public static void main(String[] args) {
		GetTileByRect tiler = new GetTileByRect();
		Envelope rect = new Envelope();
		rect.xmin = 12950006.13;
		rect.ymin = 4817478.28;
		rect.xmax = 12966232.55;
		rect.ymax = 4834369.46;
		
		Point center = new Point();
		center.setX(13426028.36);
		center.setY(3709013.38);
		
		MapSize mapSize = new MapSize(512, 256);
		tiler.getTileInfoByPoint(center, 11, mapSize);
		
		for (int i = 0; i < tiler._tileDes.length; i++) {
			for (int j = 0; j < tiler._tileDes[i].length; j++) {
				System.out.println(tiler._tileDes[i][j].winPos.getX() + "," + tiler._tileDes[i][j].winPos.getY() + "," + tiler._tileDes[i][j].url);
			}
		}
	}
	
	/**
	 * Map-tile hosts; tileUrl spreads tiles across them by |row + col| modulo the array length.
	 */
	private static final String[] TILE_HOSTS = {"http://online0.map.bdimg.com/tile/", "http://online1.map.bdimg.com/tile/", "http://online2.map.bdimg.com/tile/", "http://online3.map.bdimg.com/tile/", "http://online4.map.bdimg.com/tile/"};
	/**
	 * Hosts for the "image" tile type, chosen the same way.
	 */
	private static final String[] SATELLITE_HOSTS = {"http://shangetu0.map.bdimg.com/it/", "http://shangetu1.map.bdimg.com/it/", "http://shangetu2.map.bdimg.com/it/", "http://shangetu3.map.bdimg.com/it/", "http://shangetu4.map.bdimg.com/it/"};
	/**
	 * Pixel side of one source tile; resolution-based tile spans and stitched-image bounds derive
	 * from it.
	 */
	private int tileSize = 256;
	/**
	 * Set by getTileInfoByPoint to the distance from the window's left edge to its center, e.g.
	 * 128 for a 256-wide window; subtracted when locating the grid's top-left corner.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Selects the URL form in tileUrl; the fetch methods set it from their argument before
	 * building a grid, and it must not be null because tileUrl calls equalsIgnoreCase on it.
	 */
	private String tileType = "vector";
	/**
	 * Grid from the last getTileInfoByPoint call, indexed [row][col] from the top-left tile, so
	 * row 0 holds the largest tile row index.
	 */
	public TileDes[][] _tileDes = null;
	
	/**
	 * Crops each rectangle to its own square image, then puts the first four into a 2 by 2 mosaic
	 * with results 0 and 1 on top and 2 and 3 below; the list must therefore hold exactly one
	 * entry or at least four. A failure in any rectangle returns null for the whole call.
	 */
	public byte[] getTileByRect(List<Envelope> rects, int level, String tileType) {
		this.tileType = tileType;
		List<byte[]> resuts = new ArrayList<byte[]>();
		int minMapSize = 256;
		// Side of each cropped piece: one rectangle gives 256; four give 512 each, merged into a
		// 1024 by 1024 image.
		int minImageSize = (int)(minMapSize * Math.sqrt(rects.size()));
		for (int iR = 0; iR < rects.size(); iR++) {
			Envelope rect = rects.get(iR);
			Point center = new Point();
			center.setX((rect.xmin + rect.xmax) / 2);
			center.setY((rect.ymin + rect.ymax) / 2);
			
			// Starts with a one-tile window and widens it below only if the rectangle spills
			// outside the grid.
			MapSize mapSize = new MapSize(minMapSize, minMapSize);
			
			this.getTileInfoByPoint(center, level, mapSize);
			
			Point min = new Point();
			min.setX(rect.xmin);
			min.setY(rect.ymin);
			
			Point max = new Point();
			max.setX(rect.xmax);
			max.setY(rect.ymax);
			
			Point minWin = toWindowPoint(min, level, center, mapSize);
			Point maxWin = toWindowPoint(max, level, center, mapSize);
			
			int rows = _tileDes.length;
			int cols = _tileDes[0].length;
			
			Point leftTop = new Point();
			// Offset from the grid's top-left corner to the window's top-left corner: winPos is
			// relative to the center, and offsetX moves that to the window edge. At level 18 (1
			// unit per pixel), center x 1000 and a 256-wide window, the grid starts at column 3,
			// winPos x = 768 - 1000 = -232, so leftTop x = 232 - 128 = 104.
			leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
			leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
			
			// Window y points down, so the rectangle's ymax lands at maxWin's smaller y; that is
			// why cutMin takes its y from maxWin and cutMax from minWin. Continuing the example,
			// xmin 950 gives minWin x = 78 and cutMin x = 182, which is 950 - 768.
			Point cutMin = new Point();
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			
			Point cutMax = new Point();
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
			
			// A crop box outside the stitched grid means the window was too small; each offending
			// axis is doubled to 512 and the grid is rebuilt once, with no further check before
			// the clamping step.
			if (cutMin.getX() < 0 || cutMin.getY() < 0 || cutMax.getX() > cols * minMapSize || cutMax.getY() > rows * minMapSize) {
				
				if (cutMax.getX() > cols * minMapSize || cutMax.getY() > rows * minMapSize) {
					System.out.println("level:" + level + " out of right bottom rows:" + rows + " cols:" + cols + " right:" + cutMax.getX() + " bottom:" + cutMax.getY() + " x:" + center.getX() + " y:" + center.getY());
	    		}
				int width = minMapSize;
				int height = minMapSize;
				if (cutMin.getX() < 0 ||  cutMax.getX() > cols * minMapSize) {
					width = minMapSize * 2;
				}
				if (cutMin.getY() < 0 ||  cutMax.getY() > rows * minMapSize) {
					height = minMapSize * 2;
				}
				
				mapSize = new MapSize(width, height);
				this.getTileInfoByPoint(center, level, mapSize);
				minWin = toWindowPoint(min, level, center, mapSize);
				maxWin = toWindowPoint(max, level, center, mapSize);
				rows = _tileDes.length;
				cols = _tileDes[0].length;
				leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
				leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
				cutMin.setX(leftTop.getX() + minWin.getX());
				cutMin.setY(leftTop.getY() + maxWin.getY());
				cutMax.setX(leftTop.getX() + maxWin.getX());
				cutMax.setY(leftTop.getY() + minWin.getY());
			}
			
			// Size of the area to cut, in pixels at this level, taken before any clamping.
			int imageWidth = (int)(cutMax.getX() - cutMin.getX());
			int imageHeight = (int)(cutMax.getY() - cutMin.getY());
			
			byte[][][] datas = new byte[rows][cols][];
			// Tiles are fetched one at a time through the cache; a failed fetch leaves null in its
			// slot.
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					datas[i][j] = downloadTile(_tileDes[i][j].url);
				}
			}
			BufferedImage result = null;
			try {
				// Stitches the tiles, each tileSize square, in the same row and column order as
				// _tileDes.
				result = ImageUtil.mergeImage2BufferImage(this.tileSize, this.tileSize, "png", rows, cols, datas, 0);
			} catch (Exception e) {
				// Only the first tile's byte length is logged, as a hint of whether downloads
				// returned data.
				int dLen = 0;
				if (rows > 0 && cols > 0 && datas[0][0] != null) {
					dLen = datas[0][0].length;
				}
				System.out.println("level:" + level + " rows:" + rows + " cols:" + cols + " dLen:" + dLen + " x:" + center.getX() + " y:" + center.getY());
				return null;
			}
			
			// If the rebuilt grid still does not contain the crop box, the box is clamped to the
			// stitched image edges, so the piece shows less than the rectangle yet is still
			// stretched to full size below.
			if (cutMin.getX() < 0 || cutMin.getY() < 0 || cutMax.getX() > cols * this.tileSize || cutMax.getY() > rows * this.tileSize) {
				System.out.println("out of the winRect and level:" + level  + " left:" + cutMin.getX() + " top:" + cutMin.getY() + " width:" + imageWidth + " height:" + imageHeight + " x:" + center.getX() + " y:" + center.getY());
				if (cutMin.getX() < 0) {
					cutMin.setX(0);
				}
				if (cutMin.getY() < 0) {
					cutMin.setY(0);
				}
				if (cutMax.getX() > cols * minMapSize) {
					cutMax.setX(cols * minMapSize);
				}
				if (cutMax.getY() > rows * minMapSize) {
					cutMax.setY(rows * minMapSize);
				}
				imageWidth = (int) (cutMax.getX() - cutMin.getX());
				imageHeight = (int) (cutMax.getY() - cutMin.getY());
			}
			try {
				// keepAspectRatio(false) stretches the cut area to an exact minImageSize square,
				// so pieces with different aspect ratios still fill equal mosaic cells.
				result = Thumbnails.of(result).sourceRegion((int)cutMin.getX(), (int)cutMin.getY(), imageWidth, imageHeight).size(minImageSize, minImageSize).keepAspectRatio(false).asBufferedImage();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			resuts.add(ImageUtil.BufferedImageToByte(result, "png"));
		}
		// A single rectangle skips the mosaic.
		if (resuts.size() == 1) {
			return resuts.get(0);
		}
		// Fixed 2 by 2 layout: only the first four results are read.
		byte[][][] datas = new byte[2][2][];
		datas[0][0] = resuts.get(0);
		datas[0][1] = resuts.get(1);
		datas[1][0] = resuts.get(2);
		datas[1][1] = resuts.get(3);
		byte[] result = ImageUtil.mergeImage(minImageSize, minImageSize, "png", 2, 2, datas, 0);
		return result;
	}
	
	/**
	 * Single-rectangle form of the list method, with the same grow-once and clamp steps using 256
	 * and 512 windows; the output is stretched to one tileSize square, and null is returned when
	 * merging or cropping fails.
	 */
	public byte[] getTileByRectFromWholeWindow(Envelope rect, int level, String tileType) {
		this.tileType = tileType;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2);
		center.setY((rect.ymin + rect.ymax) / 2);
		
		MapSize mapSize = new MapSize(256, 256);
		this.getTileInfoByPoint(center, level, mapSize);
		
		Point min = new Point();
		min.setX(rect.xmin);
		min.setY(rect.ymin);
		
		Point max = new Point();
		max.setX(rect.xmax);
		max.setY(rect.ymax);
		
		Point minWin = toWindowPoint(min, level, center, mapSize);
		Point maxWin = toWindowPoint(max, level, center, mapSize);
		
		int rows = _tileDes.length;
		int cols = _tileDes[0].length;
		
		Point leftTop = new Point();
		leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
		leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
		
		Point cutMin = new Point();
		cutMin.setX(leftTop.getX() + minWin.getX());
		cutMin.setY(leftTop.getY() + maxWin.getY());
		
		Point cutMax = new Point();
		cutMax.setX(leftTop.getX() + maxWin.getX());
		cutMax.setY(leftTop.getY() + minWin.getY());
		
		if (cutMin.getX() < 0 || cutMin.getY() < 0 || cutMax.getX() > cols * this.tileSize || cutMax.getY() > rows * this.tileSize) {
			
			if (cutMax.getX() > cols * this.tileSize || cutMax.getY() > rows * this.tileSize) {
				System.out.println("level:" + level + " out of right bottom rows:" + rows + " cols:" + cols + " right:" + cutMax.getX() + " bottom:" + cutMax.getY() + " x:" + center.getX() + " y:" + center.getY());
    		}
			int width = 256;
			int height = 256;
			if (cutMin.getX() < 0 ||  cutMax.getX() > cols * this.tileSize) {
				width = 512;
			}
			if (cutMin.getY() < 0 ||  cutMax.getY() > rows * this.tileSize) {
				height = 512;
			}
			
			mapSize = new MapSize(width, height);
			this.getTileInfoByPoint(center, level, mapSize);
			minWin = toWindowPoint(min, level, center, mapSize);
			maxWin = toWindowPoint(max, level, center, mapSize);
			rows = _tileDes.length;
			cols = _tileDes[0].length;
			leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
			leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
		}
		
		int imageWidth = (int)(cutMax.getX() - cutMin.getX());
		int imageHeight = (int)(cutMax.getY() - cutMin.getY());
		
		byte[][][] datas = new byte[rows][cols][];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				datas[i][j] = downloadTile(_tileDes[i][j].url);
			}
		}
		BufferedImage result = null;
		try {
			result = ImageUtil.mergeImage2BufferImage(this.tileSize, this.tileSize, "png", rows, cols, datas, 0);
		} catch (Exception e) {
			int dLen = 0;
			if (rows > 0 && cols > 0 && datas[0][0] != null) {
				dLen = datas[0][0].length;
			}
			System.out.println("level:" + level + " rows:" + rows + " cols:" + cols + " dLen:" + dLen + " x:" + center.getX() + " y:" + center.getY());
			return null;
		}
		
		// Clamping keeps the region handed to Thumbnails.sourceRegion inside the stitched image.
		if (cutMin.getX() < 0 || cutMin.getY() < 0 || cutMax.getX() > cols * this.tileSize || cutMax.getY() > rows * this.tileSize) {
			System.out.println("out of the winRect and level:" + level  + " left:" + cutMin.getX() + " top:" + cutMin.getY() + " width:" + imageWidth + " height:" + imageHeight + " x:" + center.getX() + " y:" + center.getY());
			if (cutMin.getX() < 0) {
				cutMin.setX(0);
			}
			if (cutMin.getY() < 0) {
				cutMin.setY(0);
			}
			if (cutMax.getX() > cols * this.tileSize) {
				cutMax.setX(cols * this.tileSize);
			}
			if (cutMax.getY() > rows * this.tileSize) {
				cutMax.setY(rows * this.tileSize);
			}
			imageWidth = (int) (cutMax.getX() - cutMin.getX());
			imageHeight = (int) (cutMax.getY() - cutMin.getY());
		}
		try {
			result = Thumbnails.of(result).sourceRegion((int)cutMin.getX(), (int)cutMin.getY(), imageWidth, imageHeight).size(this.tileSize, this.tileSize).keepAspectRatio(false).asBufferedImage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ImageUtil.BufferedImageToByte(result, "png");
	}
	
	/**
	 * Uses a fixed 768 by 768 window with no retry: a crop box outside the grid returns null. Only
	 * the tiles the crop box touches are downloaded, not the whole grid.
	 */
	public byte[] getTileByRect(Envelope rect, int level, String tileType) {
		this.tileType = tileType;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2);
		center.setY((rect.ymin + rect.ymax) / 2);
		
		// With the center 24 pixels left of its tile's right edge, startX = c - ceil(408/256) = c
		// - 2 and endX = c + ceil(360/256) = c + 2, giving four columns.
		MapSize mapSize = new MapSize(768, 768);
		this.getTileInfoByPoint(center, level, mapSize);
		
		Point min = new Point();
		min.setX(rect.xmin);
		min.setY(rect.ymin);
		
		Point max = new Point();
		max.setX(rect.xmax);
		max.setY(rect.ymax);
		
		Point minWin = toWindowPoint(min, level, center, mapSize);
		Point maxWin = toWindowPoint(max, level, center, mapSize);
		
		int rows = _tileDes.length;
		int cols = _tileDes[0].length;
		
		Point leftTop = new Point();
		leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
		leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
		
		Point cutMin = new Point();
		cutMin.setX(leftTop.getX() + minWin.getX());
		cutMin.setY(leftTop.getY() + maxWin.getY());
		
		Point cutMax = new Point();
		cutMax.setX(leftTop.getX() + maxWin.getX());
		cutMax.setY(leftTop.getY() + minWin.getY());
		
		// Passing this check leaves cutMin non-negative, which also makes the int casts below act
		// as floor.
		if (cutMin.getX() < 0 || cutMin.getY() < 0 || cutMax.getX() > cols * this.tileSize || cutMax.getY() > rows * this.tileSize) {
			System.out.println("out of the winRect and level:" + level  + " left:" + cutMin.getX() + " top:" + cutMin.getY() + " x:" + center.getX() + " y:" + center.getY());
			return null;
		}
		
		// Tile index range touched by the box. Example: cutMin (300, 100) and cutMax (560, 360)
		// give columns 1 to 2 and rows 0 to 1, a 2 by 2 block.
		int startRow = (int)(cutMin.getY() / this.tileSize);
		int startCol = (int)(cutMin.getX() / this.tileSize);
		int endRow = (int)(cutMax.getY() / this.tileSize);
		int endCol = (int)(cutMax.getX() / this.tileSize);
		
		// Shifts the box into the sub-block's own pixels; the example becomes (44, 100) to (304,
		// 360).
		cutMin.setX(cutMin.getX() - startCol * this.tileSize);
		cutMax.setX(cutMax.getX() - startCol * this.tileSize);
		cutMin.setY(cutMin.getY() - startRow * this.tileSize);
		cutMax.setY(cutMax.getY() - startRow * this.tileSize);
		
		int imageWidth = (int)(cutMax.getX() - cutMin.getX());
		int imageHeight = (int)(cutMax.getY() - cutMin.getY());
		
		
		// From here rows and cols describe the sub-block, which later merging and cropping work on
		// alone.
		rows = endRow - startRow + 1;
		cols = endCol - startCol + 1;
		
		
		byte[][][] datas = new byte[rows][cols][];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				// Offsets by startRow and startCol to read the matching entries of the full grid.
				datas[i][j] = downloadTile(_tileDes[i + startRow][j + startCol].url);
			}
		}
		// No tile is made when no source tile came back, so a failed fetch writes no empty tile over
		// the one in the cache.
		if (ImageUtil.isAllNull(datas)) {
			return null;
		}
		BufferedImage result = null;
		try {
			result = ImageUtil.mergeImage2BufferImage(this.tileSize, this.tileSize, "png", rows, cols, datas, 0);
		} catch (Exception e) {
			int dLen = 0;
			if (rows > 0 && cols > 0 && datas[0][0] != null) {
				dLen = datas[0][0].length;
			}
			System.out.println("level:" + level + " rows:" + rows + " cols:" + cols + " dLen:" + dLen + " x:" + center.getX() + " y:" + center.getY());
			return null;
		}
		
		try {
			// The example's 260 by 260 area is stretched to a tileSize square.
			result = Thumbnails.of(result).sourceRegion((int)cutMin.getX(), (int)cutMin.getY(), imageWidth, imageHeight).size(this.tileSize, this.tileSize).keepAspectRatio(false).asBufferedImage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ImageUtil.BufferedImageToByte(result, "png");
	}
	
	/**
	 * Searches levels 0 to 20 for the one at which the rectangle's pixel size is nearest 256 by
	 * 256. Pixel size doubles with each level because resolution halves; while both sides stay at
	 * or below 256 it climbs, returning at once when both are within 50 of 256. At the first level
	 * where a side passes 256 it returns that level or the one before, whichever has the smaller
	 * summed distance from 256.
	 */
	public int getTileLevelByImageRect(Envelope rect) throws EcityException {
		int level = 0;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2);
		center.setY((rect.ymin + rect.ymax) / 2);
		// The grid is rebuilt at each level only to fill leftTop, which cancels in the width and
		// height below because both corners share it; the calls still overwrite _tileDes and the
		// offsets.
		MapSize mapSize = new MapSize(768, 768);
		int lastWidth = 0;
		int lastHeight = 0;
		while (level < 21) {
			this.getTileInfoByPoint(center, level, mapSize);
			
			Point min = new Point();
			min.setX(rect.xmin);
			min.setY(rect.ymin);
			
			Point max = new Point();
			max.setX(rect.xmax);
			max.setY(rect.ymax);
			
			Point minWin = toWindowPoint(min, level, center, mapSize);
			Point maxWin = toWindowPoint(max, level, center, mapSize);
			
			Point leftTop = new Point();
			leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
			leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
			
			Point cutMin = new Point();
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			
			Point cutMax = new Point();
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
			
			// Because toWindowPoint adds the same half-size to both corners, this is the
			// rectangle's extent divided by the resolution, with each corner rounded.
			int imageWidth = (int)(cutMax.getX() - cutMin.getX());
			int imageHeight = (int)(cutMax.getY() - cutMin.getY());
			
			if (imageWidth <= 256 && imageHeight <= 256) {
				if (Math.abs(imageWidth - 256) < 50 && Math.abs(imageHeight - 256) < 50) {
					System.out.println("baidu's level " + level + "," + imageWidth + "," + imageHeight);
					return level;
				}
				lastWidth = imageWidth;
				lastHeight = imageHeight;
				level++;
			} else {
				System.out.println("baidu's level " + level + "," + imageWidth + "," + imageHeight);
				// Example: 200 by 150 at one level scores 56 + 106 = 162; 400 by 300 at the next
				// scores 144 + 44 = 188, so the lower level is returned.
				int nowValue = Math.abs(imageWidth - 256) + Math.abs(imageHeight - 256);
				int lastValue = Math.abs(lastWidth - 256) + Math.abs(lastHeight - 256);
				if (nowValue > lastValue) {
					return level - 1;
				}
				return level;
			}
		}
		// Reached only after all 21 levels stayed at or below 256 pixels without a close match;
		// level is then 21, so the exception is thrown.
		if (level > 20) {
			throw new EcityException("无法找到对应的百度地图级别!");
		}
		return level;
	}
	
/**
 * Makes a tile-sized image from one static-image request: the grid and retry are computed as
 * elsewhere, but only the crop box's width and height are used, and those depend only on the
 * rectangle and level. The center is converted with BaiduConvert.convertMC2LL before the request.
 */
public byte[] getStaticImageByRect(Envelope rect, int level, String tileType) {
		this.tileType = tileType;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2);
		center.setY((rect.ymin + rect.ymax) / 2);
		
		MapSize mapSize = new MapSize(512, 512);
		this.getTileInfoByPoint(center, level, mapSize);
		
		Point min = new Point();
		min.setX(rect.xmin);
		min.setY(rect.ymin);
		
		Point max = new Point();
		max.setX(rect.xmax);
		max.setY(rect.ymax);
		
		Point minWin = toWindowPoint(min, level, center, mapSize);
		Point maxWin = toWindowPoint(max, level, center, mapSize);
		
		int rows = _tileDes.length;
		int cols = _tileDes[0].length;
		
		Point leftTop = new Point();
		leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
		leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
		
		Point cutMin = new Point();
		cutMin.setX(leftTop.getX() + minWin.getX());
		cutMin.setY(leftTop.getY() + maxWin.getY());
		
		Point cutMax = new Point();
		cutMax.setX(leftTop.getX() + maxWin.getX());
		cutMax.setY(leftTop.getY() + minWin.getY());
		
		if (cutMin.getX() < 0 || cutMin.getY() < 0 || cutMax.getX() > cols * 512 || cutMax.getY() > rows * 512) {
			
			if (cutMax.getX() > cols * 512 || cutMax.getY() > rows * 512) {
				System.out.println("level:" + level + " out of right bottom rows:" + rows + " cols:" + cols + " right:" + cutMax.getX() + " bottom:" + cutMax.getY() + " x:" + center.getX() + " y:" + center.getY());
	    	}
				int width = 512;
				int height = 512;
				if (cutMin.getX() < 0 ||  cutMax.getX() > cols * 512) {
					width = 1024;
				}
				if (cutMin.getY() < 0 ||  cutMax.getY() > rows * 512) {
					height = 1024;
				}
				
				mapSize = new MapSize(width, height);
				this.getTileInfoByPoint(center, level, mapSize);
				minWin = toWindowPoint(min, level, center, mapSize);
				maxWin = toWindowPoint(max, level, center, mapSize);
				rows = _tileDes.length;
				cols = _tileDes[0].length;
				leftTop.setX(-_tileDes[0][0].winPos.getX() - this.offsetX);
				leftTop.setY(-_tileDes[0][0].winPos.getY() - this.offsetY);
				cutMin.setX(leftTop.getX() + minWin.getX());
				cutMin.setY(leftTop.getY() + maxWin.getY());
				cutMax.setX(leftTop.getX() + maxWin.getX());
				cutMax.setY(leftTop.getY() + minWin.getY());
		}
		
		int imageWidth = (int)(cutMax.getX() - cutMin.getX());
		int imageHeight = (int)(cutMax.getY() - cutMin.getY());
		
		Point llPoint = BaiduConvert.convertMC2LL(center);
		// Asks for 80 extra rows; the crop below starts at row 40, keeping the middle imageHeight
		// rows and dropping 40 from both top and bottom.
		byte[] imageData = downloadStaticImage(level, llPoint.getX(), llPoint.getY(), imageWidth, imageHeight + 80);
		BufferedImage result = ImageUtil.ByteToBufferedImage(imageData);
		
		try {
			result = Thumbnails.of(result).sourceRegion(0, 40, imageWidth, imageHeight).size(this.tileSize, this.tileSize).keepAspectRatio(false).asBufferedImage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ImageUtil.BufferedImageToByte(result, "png");
	}
	
	/**
	 * Finds the center's tile and its pixel offset inside that tile, and extends in whole tiles to
	 * each window edge. It then fills each tile's position and URL, sorts the tiles top-down and
	 * left to right, and stores them as _tileDes.
	 */
	public void getTileInfoByPoint(Point center, int level, MapSize mapSize) {
		
		//计算分辨率 res = 2^(18 - level)
		double res = resolution(level);
		//计算当前级别一个瓦片的实际尺寸
		double span = tileMapSize(level);
		//定位中心点所在瓦片的列号
		int centerTileX = (int)Math.ceil(center.getX() / span);
		//定位中心点所在瓦片的行号
		int centerTileY = (int)Math.ceil(center.getY() / span);
		int px = this.tileSize;
		//瓦片行列号, 中心点在瓦片内的像素横坐标, 像素纵坐标
		int[] info ={centerTileX, centerTileY,
				(int)((center.getX() - centerTileX * span) / span * px),
				(int)((center.getY() - centerTileY * span) / span * px)};

		//计算窗口覆盖范围的起止瓦片行列号
		int startX = info[0] - (int)Math.ceil((mapSize.width / 2 - info[2]) / px);
		// Counts whole tiles from the center tile to each window edge, rounded up. info[2] and
		// info[3] lie in (-px, 0] because the center tile index comes from ceil.
		int startY = info[1] - (int)Math.ceil((mapSize.height / 2 - info[3]) / px);
		// Worked at level 18 (span 256), center x 1000, width 256: centerTileX = ceil(3.906) = 4,
		// info[2] = -24, startX = 4 - ceil(152/256) = 3 and endX = 4 + ceil(104/256) = 5. Columns
		// 3 and 4 then cover pixels 768 to 1280, enclosing the window 872 to 1128.
		int endX = info[0] + (int)Math.ceil((mapSize.width / 2 + info[2]) / px);
		
		// originY is 0 at this point, so its term in endY adds nothing; it gets the center's pixel
		// y only afterwards.
		double originY = 0d;
		int endY  = info[1] + (int)Math.ceil((mapSize.height / 2 + info[3]) / px) + (int)Math.ceil(originY / px);
		
		// Center in whole-world pixels at this level, with x negated; fillTile adds these to tile
		// pixel coordinates to make them relative to the center.
		double originX = -center.getX() / res;
		originY = center.getY() / res;
		
		int[] origin = {(int)Math.ceil(originX),(int)Math.ceil(originY)};
		double dx = -mapSize.offsetX + mapSize.width / 2;
		double dy = -mapSize.offsetY + mapSize.height / 2;
		
		// ceil(a + n) = ceil(a) + n for whole n, so when dx is whole this is just dx, e.g. 128 for
		// a 256-wide window with zero offset.
		this.offsetX = (int)(Math.ceil(originX + dx) - origin[0]);
		this.offsetY = (int)(Math.ceil(originY + dy) - origin[1]);
		List<TileDes> tiles = new ArrayList<TileDes>();
		
		
		// Built column by column; the final order comes from sortTiles below.
		for(int ii=startX; ii<endX; ii++) {
			
			for(int jj=startY; jj<endY; jj++) {
				TileDes des = new TileDes();
				des.row = jj;
				des.col = ii;
				tiles.add(des);
			}
		}
		
		for(int jj=0; jj<tiles.size(); jj++) {
			fillTile(tiles.get(jj), level, origin);
		}
		
		sortTiles(tiles);
		
		int rows = endY - startY;
		int cols = endX - startX;
		
		_tileDes = new TileDes[rows][cols];
		for(int ii=0; ii<tiles.size(); ii++) {
			// Row-major fill; relies on sortTiles having grouped each tile row's cols tiles
			// together, top row first.
			int row = ii / cols;
			int col = ii % cols;
			TileDes tile = tiles.get(ii);
			_tileDes[row][col] = tile;
		}
	}
	
	/**
	 * Two exchange-sort passes: first by winPos y ascending, which puts higher tile rows first
	 * because y points down; then, among tiles of the same row, by winPos x ascending. The second
	 * pass swaps only tiles of the same row, so the row grouping from the first pass stays intact.
	 */
	private void sortTiles(List<TileDes> tiles) {
		for(int i=0; i<tiles.size(); i++) {
			for (int j=i+1; j<tiles.size(); j++) {
				TileDes first = tiles.get(i);
				TileDes second = tiles.get(j);
				if (first.winPos.getY() > second.winPos.getY()) {
					tiles.set(i, second);
					tiles.set(j, first);
				}
			}
		}
		for(int i=0; i<tiles.size(); i++) {
			for (int j=i+1; j<tiles.size(); j++) {
				TileDes first = tiles.get(i);
				TileDes second = tiles.get(j);
				if (first.row == second.row && first.winPos.getX() > second.winPos.getX()) {
					tiles.set(i, second);
					tiles.set(j, first);
				}
			}
		}
	}
	
	/**
	 * Orders ascending by a weighted Manhattan distance to center, with y weighted 0.6 and x
	 * weighted 0.4.
	 */
	private void sortByDistance(List<int[]> points, int[] center) {
		//排序法
		for(int i=0; i<points.size(); i++) {
			for (int j=i+1; j<points.size(); j++) {
				int[] first = points.get(i);
				int[] second = points.get(j);
				// A positive flag means the first point is farther away, so the pair is swapped.
				double flag = 0.4 * Math.abs(first[0] - center[0]) + 0.6 * Math.abs(first[1] - center[1]) - (0.4 * Math.abs(second[0] - center[0]) + 0.6 * Math.abs(second[1] - center[1]));
				if (flag > 0) {
					points.set(i, second);
					points.set(j, first);
				}
			}
		}
	}
	
	/**
	 * Example at level 18 with center (1000, 500): origin is (-1000, 500), so column 3 gets x 768
	 * - 1000 = -232, and row 1 gets y -512 + 500 = -12, its top edge 12 pixels above the center.
	 */
	private void fillTile(TileDes des, int level, int[] origin) {
		int size = this.tileSize;
		//行列号转换为像素坐标(地图坐标)
		des.winPos.setX(des.col * size + origin[0]);
		//行列号转换为像素坐标(地图坐标)
		des.winPos.setY((-1 - des.row) * size + origin[1]);
		
		des.url = tileUrl(level, des.row, des.col);
	}
	
	/**
	 * Picks a host by |row + col| modulo the host count, e.g. row 3, col 4 uses index 2. "anno"
	 * differs from "vector" only in its style value, "image" uses the satellite hosts and its own
	 * query form, and any other type falls back to the vector form.
	 */
	private String tileUrl(int level, int row, int col) {
		if (this.tileType.equalsIgnoreCase("vector")) {
			String style = "pl";
			int scaler = 1;
			return (TILE_HOSTS[Math.abs(row + col) % TILE_HOSTS.length] + "?qt=tile&x=" + col + "&y=" + row + "&z=" + level + "&styles=" + style + "&scaler=" + scaler + "&udt=" + "20150528");
		} else if (this.tileType.equalsIgnoreCase("anno")) {
			String style = "sl";
			int scaler = 1;
			return (TILE_HOSTS[Math.abs(row + col) % TILE_HOSTS.length] + "?qt=tile&x=" + col + "&y=" + row + "&z=" + level + "&styles=" + style + "&scaler=" + scaler + "&udt=" + "20150528");
		} else if (this.tileType.equalsIgnoreCase("image")) {
			//http://shangetu1.map.bdimg.com/it/u=x=27;y=7;z=6;v=009;type=sate&fm=46&udt=20141015
			return (SATELLITE_HOSTS[Math.abs(row + col) % SATELLITE_HOSTS.length] + "u=x=" + col + ";y=" + row + ";z=" + level + ";v=009;type=sate&fm=46&udt=20141015");
		} else {
			String style = "pl";
			int scaler = 1;
			return (TILE_HOSTS[Math.abs(row + col) % TILE_HOSTS.length] + "?qt=tile&x=" + col + "&y=" + row + "&z=" + level + "&styles=" + style + "&scaler=" + scaler + "&udt=" + "20150528");
		}
	}
	
	/**
	 * Map units per pixel: 1 at level 18 and 128 at level 11, halving with each higher level.
	 */
	private double resolution(int level) {
		return Math.pow(2, 18 - level);
	}
	
	/**
	 * Map units covered by one tile side, e.g. 256 at level 18.
	 */
	private double tileMapSize(int level) {
		return this.resolution(level) * this.tileSize;
	}
	
	/**
	 * Maps a point to window pixels, with the center at (width/2, height/2) and y pointing down.
	 * Example: res 1, center (1000, 500), 256 square window: (950, 520) gives (78, 108).
	 */
	private Point toWindowPoint(Point mapPoint, int level, Point center, MapSize size) {
		double res = resolution(level);
		Point ret = new Point();
		ret.setX(Math.round((mapPoint.getX() - center.getX()) / res + size.width / 2));
		ret.setY(Math.round((center.getY() - mapPoint.getY()) / res + size.height / 2));
		return ret;
	}
	
	/**
	 * Inverse of toWindowPoint, without rounding.
	 */
	private Point toMapPoint(Point winPoint, int level, Point center, MapSize size) {
		double res = resolution(level);
		Point ret = new Point();
		ret.setX(center.getX() + res * (winPoint.getX() - size.width / 2));
		ret.setY(center.getY() - res * (winPoint.getY() - size.height / 2));
		return ret;
	}
	
	/**
	 * Per-instance cache of tile bytes keyed by URL; tileCacheKeys keeps insertion order for
	 * eviction.
	 */
	private HashMap<String, byte[]> tileCache = new HashMap<String, byte[]>();
	private List<String> tileCacheKeys = new ArrayList<String>();
	
	/**
	 * Synchronized on the instance so the cache map and key list change together. A hit returns
	 * the stored array itself; a miss fetches over HTTP, and only successful reads are cached, so
	 * a failure returns null and is tried again on the next request for that URL.
	 */
	private synchronized byte[] downloadTile(String tileUrl){
		
		byte[] imagedata = null;
		if (this.tileCache.containsKey(tileUrl)) {
			return this.tileCache.get(tileUrl);
		}
		try {			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			//用流去将url对应的地址的资源读到out这个输出流里面去
	        URL url = new URL(tileUrl);  
			HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setConnectTimeout(5 * 1000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36");
	        try (InputStream in = con.getInputStream()) {
	        	int length = 5 * 1000;
	        	byte[] bytes = new byte[length];
	        	int bytesRead = 0;
	        	// Reads in 5000-byte chunks until read reports no more data.
	        	while( (bytesRead = in.read(bytes, 0, length))>0 ){  
	        		out.write(bytes, 0, bytesRead);  
	        	}  
	        }
	        imagedata = out.toByteArray();
	        // Once more than 9000 keys are held, the 301 oldest (indices 300 down to 0) are
	        // dropped; counting down keeps the remaining indices from shifting before they are
	        // read.
	        if (tileCacheKeys.size() > 9000) {
	        	for (int i = 300; i >= 0; i--) {
	        		tileCache.remove(tileCacheKeys.get(i));
	        		tileCacheKeys.remove(i);
	        	}
	        }
	        this.tileCache.put(tileUrl, imagedata);
	        this.tileCacheKeys.add(tileUrl);
		} catch (Exception e) {
			System.out.println("get baidu tile fail:" + tileUrl + " error:" + e.getCause() + ":" + e.getMessage());
		} 
		return imagedata;
	}
	
	/**
	 * Fetches one static map image of the given pixel size, centered at (x, y) at the given zoom.
	 * Results are not cached; any failure prints the stack trace and returns null.
	 */
	private synchronized byte[] downloadStaticImage(int level, double x, double y, int width, int height){
		byte[] imagedata = null;
		try {
			String baseUrl = "http://api.map.baidu.com/staticimage?center=" + x + "," + y
					+ "&width=" + width + "&height=" + height
					+ "&zoom=" + level;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			//用流去将url对应的地址的资源读到out这个输出流里面去
	        URL url = new URL(baseUrl);  
			HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setConnectTimeout(5 * 1000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36");
	        try (InputStream in = con.getInputStream()) {
	        	int length = 5 * 1000;
	        	byte[] bytes = new byte[length];
	        	int bytesRead = 0;
	        	while( (bytesRead = in.read(bytes, 0, length))>0 ){  
	        		out.write(bytes, 0, bytesRead);  
	        	}  
	        }
	        imagedata = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imagedata;
	}
	
}
