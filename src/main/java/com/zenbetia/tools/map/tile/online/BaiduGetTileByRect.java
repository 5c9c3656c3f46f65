/*
 * Builds map images for a projected rectangle by laying out a grid of 256-pixel web tiles around
 * the rectangle's centre, downloading them, stitching them and cropping the result.
 * getTileInfoByPoint fills the shared _tileDes grid and offsetX/offsetY, and toWindowPoint turns
 * the rectangle's corners into window pixels. Together these give the cut box inside the stitched
 * mosaic, which ImageUtil merges and Thumbnailator crops and scales. Downloads go through a
 * URL-keyed in-memory cache. Tile URLs are built during getTileInfoByPoint from currentTileType,
 * so the fetching methods set that field before laying out the grid.
 */
package com.zenbetia.tools.map.tile.online;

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
 * Keeps per-call layout state in instance fields (_tileDes, offsetX, offsetY, currentTileType), so
 * each result depends on the most recent getTileInfoByPoint call on the same object.
 */
public class BaiduGetTileByRect {

	/**
	 * Lays out a 512x256 window at level 11 and prints each tile's winPos and URL in row-major
	 * order, north row first.
	 */
	public static void main(String[] args) {
		BaiduGetTileByRect g = new BaiduGetTileByRect();
		Envelope rect = new Envelope();
		rect.xmin = 12950006.130000;
		rect.ymin = 4817478.280000;
		rect.xmax = 12966232.550000;
		rect.ymax = 4834369.460000;
		Point center = new Point();
		center.setX(13426028.36);
		center.setY(3709013.38);
		MapSize mapSize = new MapSize(512, 256);
		g.getTileInfoByPoint(center, 11, mapSize);
		for (int i = 0; i < g._tileDes.length; i++) {
			for (int j = 0; j < g._tileDes[i].length; j++) {
				System.out.println(g._tileDes[i][j].winPos.getX() + ","
						+ g._tileDes[i][j].winPos.getY() + ","
						+ g._tileDes[i][j].url);
			}
		}
	}

	/**
	 * Window size in pixels. offsetX/offsetY move the window centre away from the map centre in
	 * getTileInfoByPoint; the constructor leaves them at 0.
	 */
	public static class MapSize {
		public double width = 256.0D;
		public double height = 256.0D;
		public double offsetX = 0.0D;
		public double offsetY = 0.0D;

		public MapSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * One grid cell: tile column and row indices, the top-left corner relative to the centre
	 * pixel, and the download URL. locateTile fills the last two.
	 */
	private class TileDes {
		public int row = 0;
		public int col = 0;
		public String url = "";
		public Point winPos = new Point();
	}

	/**
	 * Tile hosts for the vector and annotation styles; getTileUrl picks one by |row + col| mod 5
	 * to spread neighbouring tiles across hosts.
	 */
	private static final String[] TILE_HOSTS = {
			"http://online0.map.bdimg.com/tile/",
			"http://online1.map.bdimg.com/tile/",
			"http://online2.map.bdimg.com/tile/",
			"http://online3.map.bdimg.com/tile/",
			"http://online4.map.bdimg.com/tile/" };
	private static final String[] IMAGE_TILE_HOSTS = {
			"http://shangetu0.map.bdimg.com/it/",
			"http://shangetu1.map.bdimg.com/it/",
			"http://shangetu2.map.bdimg.com/it/",
			"http://shangetu3.map.bdimg.com/it/",
			"http://shangetu4.map.bdimg.com/it/" };

	/**
	 * Set by getTileInfoByPoint to the distance from the window's left and top edges to the
	 * centre, for example 128 for a 256-wide window. leftTop below subtracts it to find where the
	 * window starts inside the mosaic.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * Renders each rectangle to a square of 256 * sqrt(n) pixels, so one rect gives 256 and four
	 * give 512. With one rect its PNG is returned as is; otherwise the first four results are
	 * placed in a 2x2 mosaic in list order, row by row. A failed merge or crop returns null for
	 * the whole call.
	 */
	public byte[] getTileByRect(List<Envelope> rects, int level, String tileType) {
		this.currentTileType = tileType;
		List<byte[]> resuts = new ArrayList<byte[]>();
		int minMapSize = 256;
		// The (int) cast truncates: for n = 4 the side is 512, and for n = 2 it is 362.
		int minImageSize = (int) (minMapSize * Math.sqrt(rects.size()));
		for (int iR = 0; iR < rects.size(); iR++) {
			Envelope rect = rects.get(iR);
			Point center = new Point();
			center.setX((rect.xmin + rect.xmax) / 2.0D);
			center.setY((rect.ymin + rect.ymax) / 2.0D);
			MapSize mapSize = new MapSize(minMapSize, minMapSize);
			getTileInfoByPoint(center, level, mapSize);
			Point min = new Point();
			min.setX(rect.xmin);
			min.setY(rect.ymin);
			Point max = new Point();
			max.setX(rect.xmax);
			max.setY(rect.ymax);

			Point minWin = toWindowPoint(min, level, center, mapSize);
			Point maxWin = toWindowPoint(max, level, center, mapSize);
			int rows = this._tileDes.length;
			int cols = this._tileDes[0].length;
			Point leftTop = new Point();
			// leftTop is the window's top-left corner measured from the top-left of tile [0][0].
			// With the main example at level 11, tile 409 starts 186 px left of the centre, so
			// leftTop.x = 186 - 128 = 58.
			leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
			leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
			Point cutMin = new Point();
			// Window y grows downward, so the rectangle's top (ymax) gives the smaller y, and
			// maxWin supplies cutMin's y while minWin supplies cutMax's y.
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			Point cutMax = new Point();
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
			// If the cut box spills past the laid-out grid, the window is doubled to 512 along
			// each axis that overflowed, and the layout and cut box are computed again.
			if ((cutMin.getX() < 0) || (cutMin.getY() < 0)
					|| (cutMax.getX() > cols * minMapSize)
					|| (cutMax.getY() > rows * minMapSize)) {
				if ((cutMax.getX() > cols * minMapSize)
						|| (cutMax.getY() > rows * minMapSize)) {
					System.out.println("level:" + level
							+ " out of right bottom rows:" + rows + " cols:"
							+ cols + " right:" + cutMax.getX() + " bottom:"
							+ cutMax.getY() + " x:" + center.getX() + " y:"
							+ center.getY());
				}
				int width = minMapSize;
				int height = minMapSize;
				if ((cutMin.getX() < 0) || (cutMax.getX() > cols * minMapSize))
					width = minMapSize * 2;
				if ((cutMin.getY() < 0) || (cutMax.getY() > rows * minMapSize))
					height = minMapSize * 2;
				mapSize = new MapSize(width, height);
				// This replaces _tileDes and offsetX/offsetY, so rows, cols and leftTop must be
				// read again from the new layout.
				getTileInfoByPoint(center, level, mapSize);
				minWin = toWindowPoint(min, level, center, mapSize);
				maxWin = toWindowPoint(max, level, center, mapSize);
				rows = this._tileDes.length;
				cols = this._tileDes[0].length;
				leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
				leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
				cutMin.setX(leftTop.getX() + minWin.getX());
				cutMin.setY(leftTop.getY() + maxWin.getY());
				cutMax.setX(leftTop.getX() + maxWin.getX());
				cutMax.setY(leftTop.getY() + minWin.getY());
			}
			int imageWidth = (int) (cutMax.getX() - cutMin.getX());
			int imageHeight = (int) (cutMax.getY() - cutMin.getY());
			// Downloads every tile in the grid, not only those under the cut box; a failed
			// download leaves null in its slot.
			byte[][][] datas = new byte[rows][cols][];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					datas[i][j] = downloadTile(this._tileDes[i][j].url);
				}
			}

			BufferedImage result = null;
			try {
				result = ImageUtil.mergeImage2BufferImage(this.tileSize,
						this.tileSize, "png", rows, cols, datas, 0.0D);
			} catch (Exception e) {
				// Logs the grid size and the byte length of the first tile for diagnosis.
				// Returning null abandons every rectangle in the list, not just this one.
				int dLen = 0;
				if ((rows > 0) && (cols > 0) && (datas[0][0] != null))
					dLen = datas[0][0].length;
				System.out.println("level:" + level + " rows:" + rows
						+ " cols:" + cols + " dLen:" + dLen + " x:" + center.getX()
						+ " y:" + center.getY());
				return null;
			}

			// If the box still overflows after enlarging, it is clamped to the mosaic edges, so
			// the output covers less than the requested rectangle but is still stretched to full
			// size.
			if ((cutMin.getX() < 0)
					|| (cutMin.getY() < 0)
					|| (cutMax.getX() > cols * this.tileSize)
					|| (cutMax.getY() > rows * this.tileSize)) {
				System.out.println("out of the winRect and level:" + level
						+ " left:" + cutMin.getX() + " top:" + cutMin.getY()
						+ " width:" + imageWidth + " height:" + imageHeight
						+ " x:" + center.getX() + " y:" + center.getY());
				if (cutMin.getX() < 0)
					cutMin.setX(0);
				if (cutMin.getY() < 0)
					cutMin.setY(0);
				if (cutMax.getX() > cols * minMapSize)
					cutMax.setX(cols * minMapSize);
				if (cutMax.getY() > rows * minMapSize)
					cutMax.setY(rows * minMapSize);
				imageWidth = (int) (cutMax.getX() - cutMin.getX());
				imageHeight = (int) (cutMax.getY() - cutMin.getY());
			}
			// keepAspectRatio(false) stretches the cut region to the exact square, even when the
			// rectangle's pixel box is not square.
			try {
				result = Thumbnails.of(result)
						.sourceRegion((int) cutMin.getX(),
								(int) cutMin.getY(), imageWidth, imageHeight)
						.size(minImageSize, minImageSize).keepAspectRatio(false)
						.asBufferedImage();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			resuts.add(ImageUtil.BufferedImageToByte(result, "png"));
		}
		if (resuts.size() == 1)
			return resuts.get(0);

		// With more than one rectangle, at least four results are needed; results beyond the
		// fourth are not used.
		byte[][][] datas = new byte[2][2][];
		datas[0][0] = resuts.get(0);
		datas[0][1] = resuts.get(1);
		datas[1][0] = resuts.get(2);
		datas[1][1] = resuts.get(3);
		byte[] result = ImageUtil.mergeImage(minImageSize, minImageSize, "png",
				2, 2, datas, 0.0D);
		return result;
	}

	/**
	 * Same cut-and-crop steps as the list version for one rectangle: start with a 256x256 window,
	 * widen any overflowing axis to 512, download the whole grid, merge it, clamp, then crop and
	 * scale to one 256x256 PNG. Returns null if merging or cropping fails.
	 */
	public byte[] getTileByRectFromWholeWindow(Envelope rect, int level, String tileType) {
		this.currentTileType = tileType;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2.0D);
		center.setY((rect.ymin + rect.ymax) / 2.0D);
		MapSize mapSize = new MapSize(256, 256);
		getTileInfoByPoint(center, level, mapSize);
		Point min = new Point();
		min.setX(rect.xmin);
		min.setY(rect.ymin);
		Point max = new Point();
		max.setX(rect.xmax);
		max.setY(rect.ymax);

		Point minWin = toWindowPoint(min, level, center, mapSize);
		Point maxWin = toWindowPoint(max, level, center, mapSize);
		int rows = this._tileDes.length;
		int cols = this._tileDes[0].length;
		Point leftTop = new Point();
		leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
		leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
		Point cutMin = new Point();
		cutMin.setX(leftTop.getX() + minWin.getX());
		cutMin.setY(leftTop.getY() + maxWin.getY());
		Point cutMax = new Point();
		cutMax.setX(leftTop.getX() + maxWin.getX());
		cutMax.setY(leftTop.getY() + minWin.getY());
		// Bounds are compared with cols * tileSize, and tileSize is 256 here.
		if ((cutMin.getX() < 0) || (cutMin.getY() < 0)
				|| (cutMax.getX() > cols * this.tileSize) || (cutMax.getY() > rows * this.tileSize)) {
			if ((cutMax.getX() > cols * this.tileSize)
					|| (cutMax.getY() > rows * this.tileSize)) {
				System.out.println("level:" + level
						+ " out of right bottom rows:" + rows + " cols:" + cols
						+ " right:" + cutMax.getX() + " bottom:"
						+ cutMax.getY() + " x:" + center.getX() + " y:" + center.getY());
			}
			int width = 256;
			int height = 256;
			if ((cutMin.getX() < 0) || (cutMax.getX() > cols * this.tileSize))
				width = 512;
			if ((cutMin.getY() < 0) || (cutMax.getY() > rows * this.tileSize))
				height = 512;
			mapSize = new MapSize(width, height);
			getTileInfoByPoint(center, level, mapSize);
			minWin = toWindowPoint(min, level, center, mapSize);
			maxWin = toWindowPoint(max, level, center, mapSize);
			rows = this._tileDes.length;
			cols = this._tileDes[0].length;
			leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
			leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
		}
		// imageWidth and imageHeight are the cut size in pixels at this level; the crop scales
		// that region to 256x256 whatever its size.
		int imageWidth = (int) (cutMax.getX() - cutMin.getX());
		int imageHeight = (int) (cutMax.getY() - cutMin.getY());
		byte[][][] datas = new byte[rows][cols][];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				datas[i][j] = downloadTile(this._tileDes[i][j].url);
			}
		}

		BufferedImage result = null;
		try {
			result = ImageUtil.mergeImage2BufferImage(this.tileSize,
					this.tileSize, "png", rows, cols, datas, 0.0D);
		} catch (Exception e) {
			int dLen = 0;
			if ((rows > 0) && (cols > 0) && (datas[0][0] != null))
				dLen = datas[0][0].length;
			System.out.println("level:" + level + " rows:" + rows + " cols:"
					+ cols + " dLen:" + dLen + " x:" + center.getX() + " y:"
					+ center.getY());
			return null;
		}

		// Any overflow left after the second layout is logged and clamped to the mosaic edges
		// before cropping.
		if ((cutMin.getX() < 0) || (cutMin.getY() < 0)
				|| (cutMax.getX() > cols * this.tileSize) || (cutMax.getY() > rows * this.tileSize)) {
			System.out.println("out of the winRect and level:" + level
					+ " left:" + cutMin.getX() + " top:" + cutMin.getY()
					+ " width:" + imageWidth + " height:" + imageHeight
					+ " x:" + center.getX() + " y:" + center.getY());
			if (cutMin.getX() < 0)
				cutMin.setX(0);
			if (cutMin.getY() < 0)
				cutMin.setY(0);
			if (cutMax.getX() > cols * this.tileSize)
				cutMax.setX(cols * this.tileSize);
			if (cutMax.getY() > rows * this.tileSize)
				cutMax.setY(rows * this.tileSize);
			imageWidth = (int) (cutMax.getX() - cutMin.getX());
			imageHeight = (int) (cutMax.getY() - cutMin.getY());
		}
		try {
			result = Thumbnails.of(result)
					.sourceRegion((int) cutMin.getX(), (int) cutMin.getY(),
							imageWidth, imageHeight).size(this.tileSize, this.tileSize)
					.keepAspectRatio(false).asBufferedImage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return ImageUtil.BufferedImageToByte(result, "png");
	}

	/**
	 * Uses a fixed 768x768 window and fetches only the tiles under the cut box. It returns null
	 * when the box does not fit in that grid, when no tile downloads, or when merging or cropping
	 * fails.
	 */
	public byte[] getTileByRect(Envelope rect, int level, String tileType) {
		this.currentTileType = tileType;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2.0D);
		center.setY((rect.ymin + rect.ymax) / 2.0D);
		// 768 pixels gives three or more tiles on each axis, so a box up to about one tile wide
		// around the centre fits inside the grid.
		MapSize mapSize = new MapSize(768, 768);
		getTileInfoByPoint(center, level, mapSize);
		Point min = new Point();
		min.setX(rect.xmin);
		min.setY(rect.ymin);
		Point max = new Point();
		max.setX(rect.xmax);
		max.setY(rect.ymax);

		Point minWin = toWindowPoint(min, level, center, mapSize);
		Point maxWin = toWindowPoint(max, level, center, mapSize);
		int rows = this._tileDes.length;
		int cols = this._tileDes[0].length;
		Point leftTop = new Point();
		leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
		leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
		Point cutMin = new Point();
		cutMin.setX(leftTop.getX() + minWin.getX());
		cutMin.setY(leftTop.getY() + maxWin.getY());
		Point cutMax = new Point();
		cutMax.setX(leftTop.getX() + maxWin.getX());
		cutMax.setY(leftTop.getY() + minWin.getY());
		if ((cutMin.getX() < 0) || (cutMin.getY() < 0)
				|| (cutMax.getX() > cols * this.tileSize) || (cutMax.getY() > rows * this.tileSize)) {
			System.out.println("out of the winRect and level:" + level
					+ " left:" + cutMin.getX() + " top:" + cutMin.getY()
					+ " x:" + center.getX() + " y:" + center.getY());
			return null;
		}

		// only the tiles covering the cut rectangle are fetched
		int startRow = (int) (cutMin.getY() / this.tileSize);
		int startCol = (int) (cutMin.getX() / this.tileSize);
		int endRow = (int) (cutMax.getY() / this.tileSize);
		int endCol = (int) (cutMax.getX() / this.tileSize);

		// Shifts the cut box into the sub-mosaic's own coordinates. Example: cut (300, 520)-(556,
		// 776) gives startCol 1, endCol 2, startRow 2, endRow 3, so a 2x2 sub-grid with the box at
		// (44, 8)-(300, 264).
		cutMin.setX(cutMin.getX() - startCol * this.tileSize);
		cutMax.setX(cutMax.getX() - startCol * this.tileSize);
		cutMin.setY(cutMin.getY() - startRow * this.tileSize);
		cutMax.setY(cutMax.getY() - startRow * this.tileSize);
		int imageWidth = (int) (cutMax.getX() - cutMin.getX());
		int imageHeight = (int) (cutMax.getY() - cutMin.getY());
		rows = endRow - startRow + 1;
		cols = endCol - startCol + 1;
		// _tileDes is indexed with the start offsets, because the full 768 layout is still stored
		// there.
		byte[][][] datas = new byte[rows][cols][];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				datas[i][j] = downloadTile(this._tileDes[(i + startRow)][(j + startCol)].url);
			}
		}
		// No tile is made when no source tile came back, so a failed fetch writes no empty tile over
		// the one in the cache.
		if (ImageUtil.isAllNull(datas)) {
			return null;
		}

		BufferedImage result = null;
		try {
			result = ImageUtil.mergeImage2BufferImage(this.tileSize,
					this.tileSize, "png", rows, cols, datas, 0.0D);
		} catch (Exception e) {
			int dLen = 0;
			if ((rows > 0) && (cols > 0) && (datas[0][0] != null))
				dLen = datas[0][0].length;
			System.out.println("level:" + level + " rows:" + rows + " cols:"
					+ cols + " dLen:" + dLen + " x:" + center.getX() + " y:"
					+ center.getY());
			return null;
		}

		try {
			result = Thumbnails.of(result)
					.sourceRegion((int) cutMin.getX(), (int) cutMin.getY(),
							imageWidth, imageHeight).size(this.tileSize, this.tileSize)
					.keepAspectRatio(false).asBufferedImage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return ImageUtil.BufferedImageToByte(result, "png");
	}

	/**
	 * Finds the zoom level at which the rectangle's pixel box is closest to 256x256. Each level
	 * halves the resolution, so the box doubles on each step. It rebuilds the shared grid at each
	 * level, so _tileDes afterwards reflects the last level tried. Throws EcityException if no
	 * level up to 20 qualifies.
	 */
	public int getTileLevelByImageRect(Envelope rect) throws EcityException {
		int level = 0;

		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2.0D);
		center.setY((rect.ymin + rect.ymax) / 2.0D);

		// The 768 window only serves to compute the cut box; no tiles are fetched here.
		MapSize mapSize = new MapSize(768, 768);
		int lastWidth = 0;
		int lastHeight = 0;
		while (level < 21) {
			getTileInfoByPoint(center, level, mapSize);
			Point min = new Point();
			min.setX(rect.xmin);
			min.setY(rect.ymin);
			Point max = new Point();
			max.setX(rect.xmax);
			max.setY(rect.ymax);

			Point minWin = toWindowPoint(min, level, center, mapSize);
			Point maxWin = toWindowPoint(max, level, center, mapSize);
			Point leftTop = new Point();
			leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
			leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
			Point cutMin = new Point();
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			Point cutMax = new Point();
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
			int imageWidth = (int) (cutMax.getX() - cutMin.getX());
			int imageHeight = (int) (cutMax.getY() - cutMin.getY());
			// The first level where either side passes 256 is compared with the previous level.
			// Example: a box of 200x200 at level L is 400x400 at L+1. The score is 288 at L+1 and
			// 112 at L, so level goes back to L.
			if ((imageWidth > 256) || (imageHeight > 256)) {
				System.out.println("baidu's level " + level + ","
						+ imageWidth + "," + imageHeight);
				int nowValue = Math.abs(imageWidth - 256)
						+ Math.abs(imageHeight - 256);
				int lastValue = Math.abs(lastWidth - 256)
						+ Math.abs(lastHeight - 256);
				if (nowValue > lastValue)
					level--;
				break;
			}
			// A box within 50 px of 256 on both sides, for example 230x280, is accepted at once
			// without comparing neighbours.
			if ((Math.abs(imageWidth - 256) < 50)
					&& (Math.abs(imageHeight - 256) < 50)) {
				System.out.println("baidu's level " + level + ","
						+ imageWidth + "," + imageHeight);
				break;
			}
			lastWidth = imageWidth;
			lastHeight = imageHeight;
			level++;
		}

		// Reached only when the loop ran to 21 without a break.
		if (level > 20) {
			throw new EcityException("无法找到对应的百度地图级别!");
		}
		return level;
	}

	/**
	 * Gets one image from the static-image endpoint instead of tiles. The tile layout is used only
	 * to measure the cut box in pixels, which sets the requested width and height. The result is
	 * cropped to that box and scaled to 256x256 PNG.
	 */
	public byte[] getStaticImageByRect(Envelope rect, int level, String tileType) {
		this.currentTileType = tileType;
		Point center = new Point();
		center.setX((rect.xmin + rect.xmax) / 2.0D);
		center.setY((rect.ymin + rect.ymax) / 2.0D);
		// Bounds here are compared with multiples of 512, and an overflowing axis is widened to
		// 1024 before the cut size is measured again.
		MapSize mapSize = new MapSize(512, 512);
		getTileInfoByPoint(center, level, mapSize);
		Point min = new Point();
		min.setX(rect.xmin);
		min.setY(rect.ymin);
		Point max = new Point();
		max.setX(rect.xmax);
		max.setY(rect.ymax);

		Point minWin = toWindowPoint(min, level, center, mapSize);
		Point maxWin = toWindowPoint(max, level, center, mapSize);
		int rows = this._tileDes.length;
		int cols = this._tileDes[0].length;
		Point leftTop = new Point();
		leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
		leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
		Point cutMin = new Point();
		cutMin.setX(leftTop.getX() + minWin.getX());
		cutMin.setY(leftTop.getY() + maxWin.getY());
		Point cutMax = new Point();
		cutMax.setX(leftTop.getX() + maxWin.getX());
		cutMax.setY(leftTop.getY() + minWin.getY());
		if ((cutMin.getX() < 0) || (cutMin.getY() < 0)
				|| (cutMax.getX() > cols * 512) || (cutMax.getY() > rows * 512)) {
			if ((cutMax.getX() > cols * 512)
					|| (cutMax.getY() > rows * 512)) {
				System.out.println("level:" + level
						+ " out of right bottom rows:" + rows + " cols:" + cols
						+ " right:" + cutMax.getX() + " bottom:"
						+ cutMax.getY() + " x:" + center.getX() + " y:" + center.getY());
			}
			int width = 512;
			int height = 512;
			if ((cutMin.getX() < 0) || (cutMax.getX() > cols * 512))
				width = 1024;
			if ((cutMin.getY() < 0) || (cutMax.getY() > rows * 512))
				height = 1024;
			mapSize = new MapSize(width, height);
			getTileInfoByPoint(center, level, mapSize);
			minWin = toWindowPoint(min, level, center, mapSize);
			maxWin = toWindowPoint(max, level, center, mapSize);
			rows = this._tileDes.length;
			cols = this._tileDes[0].length;
			leftTop.setX(-(this._tileDes[0][0].winPos.getX()) - this.offsetX);
			leftTop.setY(-(this._tileDes[0][0].winPos.getY()) - this.offsetY);
			cutMin.setX(leftTop.getX() + minWin.getX());
			cutMin.setY(leftTop.getY() + maxWin.getY());
			cutMax.setX(leftTop.getX() + maxWin.getX());
			cutMax.setY(leftTop.getY() + minWin.getY());
		}
		int imageWidth = (int) (cutMax.getX() - cutMin.getX());
		int imageHeight = (int) (cutMax.getY() - cutMin.getY());
		// The static image is centred on center converted by BaiduConvert.convertMC2LL, and its
		// size is the cut size in pixels at this level.
		Point llPoint = BaiduConvert.convertMC2LL(center);
		// request 40px extra above and below, then crop them off
		byte[] imageData = downloadStaticImage(level, llPoint.getX(),
				llPoint.getY(), imageWidth, imageHeight + 80);
		BufferedImage result = ImageUtil.ByteToBufferedImage(imageData);
		try {
			// Starts the crop 40 px down, which removes the extra top strip requested above. The
			// strip below falls outside the imageHeight region.
			result = Thumbnails.of(result)
					.sourceRegion(0, 40, imageWidth, imageHeight)
					.size(this.tileSize, this.tileSize).keepAspectRatio(false)
					.asBufferedImage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return ImageUtil.BufferedImageToByte(result, "png");
	}

	/**
	 * Tile grid from the last getTileInfoByPoint call, indexed [row][col] with row 0 northernmost
	 * and column 0 westernmost. Callers rely on [0][0] being the top-left tile.
	 */
	public TileDes[][] _tileDes = null;
	/**
	 * Pixel edge of one tile; the grid, URLs and merge all assume this value.
	 */
	private int tileSize = 256;

	/**
	 * Lays out the tile grid for a mapSize.width x mapSize.height pixel window centred on center.
	 * It stores the grid in _tileDes (row 0 northernmost, column 0 westernmost) and the window
	 * shift in offsetX/offsetY. Each call replaces all three, so callers must read them before the
	 * next call.
	 */
	public void getTileInfoByPoint(Point center, int level, MapSize mapSize) {
		// res is map units per pixel, and span is the map units covered by one tile at this level.
		double res = getResolution(level);
		double span = getTileWorldSize(level);
		// The ceil makes centerInfo[2] and [3] the pixel offset of center from the tile's far
		// edge, always in (-256, 0]. Example at level 11 (tile = 32768 units): x = 13426028.36
		// gives tileX 410 and an offset of (13426028.36 - 13434880) / 32768 * 256, about -69.
		int tileX = (int) Math.ceil(center.getX() / span);
		int tileY = (int) Math.ceil(center.getY() / span);
		int tileSize = this.tileSize;
		int[] centerInfo = {
				tileX,
				tileY,
				(int) ((center.getX() - tileX * span) / span * tileSize),
				(int) ((center.getY() - tileY * span) / span * tileSize) };
		// Counts whole tiles needed on each side of the centre tile. Example from main at level 11
		// with a 256-wide window: offset -69 gives minCol 410 - ceil(197/256) = 409 and maxCol 410
		// + ceil(59/256) = 411, so columns 409 and 410.
		int minCol = centerInfo[0]
				- (int) Math.ceil((mapSize.width / 2.0D - centerInfo[2])
						/ tileSize);
		int minRow = centerInfo[1]
				- (int) Math.ceil((mapSize.height / 2.0D - centerInfo[3])
						/ tileSize);
		// maxCol and maxRow are exclusive bounds, so cols = maxCol - minCol and rows = maxRow -
		// minRow.
		int maxCol = centerInfo[0]
				+ (int) Math.ceil((mapSize.width / 2.0D + centerInfo[2])
						/ tileSize);
		double topMerc = 0.0D;
		int maxRow = centerInfo[1]
				+ (int) Math.ceil((mapSize.height / 2.0D + centerInfo[3])
						/ tileSize) + 0;
		// originTile is center in pixels at this level, with x negated. locateTile adds it, so
		// each winPos is the tile's top-left corner measured from center, x to the right and y
		// downward.
		double leftMerc = -center.getX() / res;
		topMerc = center.getY() / res;
		int[] originTile = { (int) Math.ceil(leftMerc),
				(int) Math.ceil(topMerc) };
		// xShift and yShift are the window's half-size, minus any MapSize offset. Because
		// originTile is ceil(leftMerc), offsetX equals xShift when xShift is a whole number.
		double xShift = -mapSize.offsetX + mapSize.width / 2.0D;
		double yShift = -mapSize.offsetY + mapSize.height / 2.0D;
		this.offsetX = ((int) (Math.ceil(leftMerc + xShift) - originTile[0]));
		this.offsetY = ((int) (Math.ceil(topMerc + yShift) - originTile[1]));
		List<TileDes> tiles = new ArrayList<TileDes>();

		// Tiles are gathered column by column here. sortTiles reorders them so that the row-major
		// fill below lines up.
		for (int col = minCol; col < maxCol; col++) {
			for (int row = minRow; row < maxRow; row++) {
				TileDes tile = new TileDes();
				tile.row = row;
				tile.col = col;
				tiles.add(tile);
			}

		}

		for (int k = 0; k < tiles.size(); k++) {
			locateTile(tiles.get(k), level, originTile);
		}

		// After sorting, the list is north to south and, within a row, west to east. Filling idx /
		// cols and idx % cols then puts each tile at its grid position.
		sortTiles(tiles);

		int rows = maxRow - minRow;
		int cols = maxCol - minCol;
		this._tileDes = new TileDes[rows][cols];
		for (int idx = 0; idx < tiles.size(); idx++) {
			int row = idx / cols;
			int col = idx % cols;
			TileDes tile = tiles.get(idx);
			this._tileDes[row][col] = tile;
		}
	}

	/**
	 * Sorts in two exchange passes, each comparing every pair. The first orders by winPos.y, so
	 * northern rows come first since y grows downward. The second swaps only pairs in the same
	 * tile row, ordering them by winPos.x. The second pass keeps the row grouping from the first.
	 */
	private void sortTiles(List<TileDes> tiles) {
		for (int i = 0; i < tiles.size(); i++) {
			for (int j = i + 1; j < tiles.size(); j++) {
				TileDes first = tiles.get(i);
				TileDes second = tiles.get(j);
				if (first.winPos.getY() > second.winPos.getY()) {
					tiles.set(i, second);
					tiles.set(j, first);
				}
			}
		}
		for (int i = 0; i < tiles.size(); i++) {
			for (int j = i + 1; j < tiles.size(); j++) {
				TileDes first = tiles.get(i);
				TileDes second = tiles.get(j);
				if ((first.row == second.row) && (first.winPos.getX() > second.winPos.getX())) {
					tiles.set(i, second);
					tiles.set(j, first);
				}
			}
		}
	}

	/**
	 * Sorts ascending by 0.4 * |dx| + 0.6 * |dy| from center, so vertical offset weighs more;
	 * e.g. (3, 0) scores 1.2 and (0, 3) scores 1.8.
	 */
	private void sortByDistance(List<int[]> points, int[] center) {
		for (int i = 0; i < points.size(); i++) {
			for (int j = i + 1; j < points.size(); j++) {
				int[] first = points.get(i);
				int[] second = points.get(j);
				double flag = 0.4D * Math.abs(first[0] - center[0]) + 0.6D
						* Math.abs(first[1] - center[1]) - (0.4D
						* Math.abs(second[0] - center[0]) + 0.6D
						* Math.abs(second[1] - center[1]));
				if (flag > 0.0D) {
					points.set(i, second);
					points.set(j, first);
				}
			}
		}
	}

	/**
	 * winPos.x is the tile's left pixel minus the centre pixel. winPos.y is how far below the
	 * centre the tile's top edge lies, because tile row r has its top at pixel (r + 1) * size with
	 * y upward.
	 */
	private void locateTile(TileDes tile, int level, int[] origin) {
		int size = this.tileSize;
		tile.winPos.setX(tile.col * size + origin[0]);
		tile.winPos.setY((-1 - tile.row) * size + origin[1]);
		tile.url = getTileUrl(level, tile.row, tile.col);
	}

	private String currentTileType = "vector";

	/**
	 * Builds the URL for the current tile type. "anno" differs from "vector" only in its style
	 * parameter, and "image" uses the satellite hosts. Any other value falls back to the vector
	 * URL. Math.abs keeps the host index valid when row + col is negative; for example row 112,
	 * col 409 gives 521 mod 5 = 1.
	 */
	private String getTileUrl(int level, int row, int col) {
		if (this.currentTileType.equalsIgnoreCase("vector")) {
			String style = "pl";
			int scaler = 1;
			return TILE_HOSTS[(Math.abs(row + col) % TILE_HOSTS.length)]
					+ "?qt=tile&x=" + col + "&y=" + row + "&z=" + level
					+ "&styles=" + style + "&scaler=" + scaler
					+ "&udt=20150528";
		}

		if (this.currentTileType.equalsIgnoreCase("anno")) {
			String style = "sl";
			int scaler = 1;
			return TILE_HOSTS[(Math.abs(row + col) % TILE_HOSTS.length)]
					+ "?qt=tile&x=" + col + "&y=" + row + "&z=" + level
					+ "&styles=" + style + "&scaler=" + scaler
					+ "&udt=20150528";
		}

		if (this.currentTileType.equalsIgnoreCase("image")) {
			return IMAGE_TILE_HOSTS[(Math.abs(row + col) % IMAGE_TILE_HOSTS.length)]
					+ "u=x=" + col + ";y=" + row + ";z=" + level + ";v=" + "009"
					+ ";type=sate&fm=46&udt=20141015";
		}

		String style = "pl";
		int scaler = 1;
		return TILE_HOSTS[(Math.abs(row + col) % TILE_HOSTS.length)]
				+ "?qt=tile&x=" + col + "&y=" + row + "&z=" + level
				+ "&styles=" + style + "&scaler=" + scaler + "&udt=20150528";
	}

	/**
	 * Map units per pixel: 1 at level 18, doubling for each level below. Level 11 gives 128, so a
	 * tile there spans 32768 units.
	 */
	private double getResolution(int level) {
		return Math.pow(2.0D, 18 - level);
	}

	private double getTileWorldSize(int level) {
		return this.tileSize * getResolution(level);
	}

	/**
	 * Pixel position in a window of the given size centred on centerMc, with origin at the
	 * top-left and y downward, rounded to whole pixels.
	 */
	private Point toWindowPoint(Point mapPoint, int level, Point centerMc, MapSize size) {
		double res = getResolution(level);
		Point ret = new Point();
		ret.setX(Math.round((mapPoint.getX() - centerMc.getX()) / res + size.width / 2.0D));
		ret.setY(Math.round((centerMc.getY() - mapPoint.getY()) / res + size.height / 2.0D));
		return ret;
	}

	/**
	 * Inverse of toWindowPoint without rounding: a window pixel goes back to map coordinates, with
	 * y flipped so that moving down the window lowers map y.
	 */
	private Point toMapPoint(Point winPoint, int level, Point centerMc, MapSize size) {
		double res = getResolution(level);
		Point ret = new Point();
		ret.setX(centerMc.getX() + res * (winPoint.getX() - size.width / 2.0D));
		ret.setY(centerMc.getY() - res * (winPoint.getY() - size.height / 2.0D));
		return ret;
	}

	/**
	 * URL-to-bytes cache. cacheKeys records insertion order so that eviction removes the oldest
	 * entries first; both are guarded by cacheLock.
	 */
	private HashMap<String, byte[]> tileCache = new HashMap<String, byte[]>();
	private List<String> cacheKeys = new ArrayList<String>();
	private Object cacheLock = new Object();

	/**
	 * Returns cached bytes for a URL it has seen. Otherwise it does a GET with a 5-second connect
	 * timeout, caches the result and returns it. A failure is logged and returns null, which is
	 * not cached, so a later call tries again. The cached array itself is returned to every
	 * caller.
	 */
	private synchronized byte[] downloadTile(String tileUrl) {
		byte[] imagedata = null;
		synchronized (this.cacheLock) {
			if (this.tileCache.containsKey(tileUrl)) {
				return this.tileCache.get(tileUrl);
			}

		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			URL url = new URL(tileUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setConnectTimeout(5000);
			con.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36");
			// Reads in 5000-byte chunks until read returns 0 or -1; try-with-resources closes the
			// stream even when reading throws.
			try (InputStream in = con.getInputStream()) {
				int length = 5000;
				byte[] bytes = new byte[length];
				int bytesRead = 0;
				while ((bytesRead = in.read(bytes, 0, length)) > 0) {
					out.write(bytes, 0, bytesRead);
				}
			}
			imagedata = out.toByteArray();
			synchronized (this.cacheLock) {
				// drop the oldest entries once the cache grows too large
				if (this.cacheKeys.size() > 9000) {
					// Once more than 9000 keys are held, the 301 oldest are evicted. Removing from
					// index 300 down to 0 keeps the positions still to be removed from shifting.
					for (int i = 300; i >= 0; i--) {
						this.tileCache.remove(this.cacheKeys.get(i));
						this.cacheKeys.remove(i);
					}
				}
				this.tileCache.put(tileUrl, imagedata);
				this.cacheKeys.add(tileUrl);
			}
		} catch (Exception e) {
			System.out.println("get baidu tile fail:" + tileUrl + " error:"
					+ e.getCause() + ":" + e.getMessage());
		}
		return imagedata;
	}

	/**
	 * Fetches one static map of the given pixel size, centred on x,y at the zoom level. Results
	 * are not cached, and any failure prints the stack trace and returns null.
	 */
	private synchronized byte[] downloadStaticImage(int level, double x,
			double y, int width, int height) {
		byte[] imagedata = null;
		try {
			String baseUrl = "http://api.map.baidu.com/staticimage?center=" + x
					+ "," + y + "&width=" + width + "&height=" + height
					+ "&zoom=" + level;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			URL url = new URL(baseUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setConnectTimeout(5000);
			con.setRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36");
			try (InputStream in = con.getInputStream()) {
				int length = 5000;
				byte[] bytes = new byte[length];
				int bytesRead = 0;
				while ((bytesRead = in.read(bytes, 0, length)) > 0) {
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
