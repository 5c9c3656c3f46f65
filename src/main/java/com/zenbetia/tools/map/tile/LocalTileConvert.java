/*
 * Reprojects a local compact tile cache into another tile grid, one pixel at a time. For each
 * chosen level, every source tile inside the source full extent is read. Each of its pixels has
 * its map coordinate converted, is located in a destination tile and pixel, and is written into
 * that tile's image. Destination images are held in a bounded cache, and the oldest are spilled to
 * temporary PNG files. At the end of a level, the spilled and cached tiles are both written to the
 * destination compact file. The per-level fields must be set by convertSrc2Des before the locate
 * and getDesTile methods run, and setBaseMessage must be called first because logMessage writes
 * through it.
 */
package com.zenbetia.tools.map.tile;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.WGS2Google;
import com.zenbetia.tools.tile.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LocalTileConvert {

	public static int CONVERT_MODE_NULL = 0; // 无实际意义
	public static int CONVERT_MODE_LOC2BL = 2;// 平面坐标系转成bl大地坐标系WGS84
	public static int CONVERT_MODE_BL2LOC = 1;// bl大地坐标系WGS84转平面XY坐标系

	public static String SOURCE_GOOGLE = "google";
	public static String SOURCE_MAPABC = "mapabc"; // 有可能是火星坐标系
	public static String SOURCE_TDT = "tdt";
	public static String SOURCE_BAIDU = "baidu";
	public static String SOURCE_NULL = ""; // 表示WGS84

	/**
	 * Each instance keeps the source and destination it read.
	 */
	private TileManager srcTileManager = null;
	/**
	 * These defaults are replaced by the tile sizes read in the constructor.
	 */
	private int srcCols = 256, srcRows = 256;
	private TileInfo srcTileInfo = null;
	private Envelope srcFullExtent = null;

	private TileManager desTileManager = null;
	private int desCols = 256, desRows = 256;
	private TileInfo desTileInfo = null;
	private Envelope desFullExtent = null;

	private ConvertBase converter = null;
	private int convertMode = CONVERT_MODE_NULL;
	private String srcTileSource = SOURCE_NULL;
	private String srcPath = "";
	private String desPath = "";
	private CompactMapTileFile compactFile = null;
	private List<Double> exportScales = new ArrayList<Double>();

	private ExportMapTileBase baseMessage = null;

	/**
	 * 初始化源、目标切片及坐标转换参数
	 * 
	 * @param exportScales
	 *            要转换的比例尺
	 * @param srcPath
	 *            源切片路径
	 * @param desPath
	 *            目标切片路径
	 * @param convertBase
	 *            坐标转换器
	 * @param convertMode
	 *            转换模式
	 * @param srcTileSource
	 *            源地图来源
	 */
	public LocalTileConvert(List<Double> exportScales, String srcPath,
			String desPath, ConvertBase convertBase, int convertMode,
			String srcTileSource) {
		this.srcPath = srcPath;
		this.desPath = desPath;
		// Both paths must already hold a readable tile cache, because tile info is read from each
		// one right away.
		this.compactFile = new CompactMapTileFile(desPath);
		this.exportScales = exportScales;

		// 读取TileMap
		srcTileManager = new TileManager(srcPath);
		srcTileManager.ReadTileInfo();
		srcTileInfo = srcTileManager.getTileInfo();
		srcFullExtent = srcTileManager.getFullExtent();
		srcCols = srcTileInfo.cols;
		srcRows = srcTileInfo.rows;

		desTileManager = new TileManager(desPath);
		desTileManager.ReadTileInfo();
		desTileInfo = desTileManager.getTileInfo();
		desFullExtent = desTileManager.getFullExtent();
		desCols = desTileInfo.cols;
		desRows = desTileInfo.rows;

		converter = convertBase;
		this.convertMode = convertMode;
		this.srcTileSource = srcTileSource;
	}

	/**
	 * 坐标点转换
	 * 
	 * @param point
	 *            待转换点
	 */
	private Point convertPoint(Point point) throws Exception {
		// Any mode other than the two listed returns the point unchanged. For google or mapabc
		// sources, the source values are treated as Mercator. Going to the local grid, they are
		// unprojected and shifted to WGS84 first. Going the other way, the result is shifted and
		// projected back to Mercator.
		if (convertMode == CONVERT_MODE_BL2LOC) {
			// 若地图源是google或mapabc则先转一把
			if (SOURCE_GOOGLE.equalsIgnoreCase(srcTileSource)
					|| SOURCE_MAPABC.equalsIgnoreCase(srcTileSource)) {
				point = ConvertBase.Mercator2lonLat(point.getX(), point.getY());
				point = WGS2Google.google2WGS(point);
			}
			point = converter.convert2XY(point.getX(), point.getY());
		}
		else if (convertMode == CONVERT_MODE_LOC2BL) {
			point = converter.convert2BL(point.getX(), point.getY());
			if (SOURCE_GOOGLE.equalsIgnoreCase(srcTileSource)
					|| SOURCE_MAPABC.equalsIgnoreCase(srcTileSource)) {
				double[] minGoogle = WGS2Google.transform(point.getX(),
						point.getY());
				point = ConvertBase.lonLat2Mercator(minGoogle[0], minGoogle[1]);
			}

		}
		return point;
	}

	/**
	 * Per-level destination state. It is reset at the top of each level loop and read by
	 * locateDesTile, locateDesPixel and getDesTile.
	 */
	private TileLevel currentLevel = null;
	private double currentScale = 0;
	private double currentResolution = 0;
	private double desMapWidth = 0, desMapHeight = 0;
	private double desOriginX = 0, desOriginY = 0;
	/**
	 * Maximum number of tiles held in each of the two image caches.
	 */
	private int cacheSize = 600;
	
	/**
	 * 地图转换
	 * 
	 * @throws EcityException
	 */
	public void convertSrc2Des(int convertThreadCount) throws EcityException {

		// A scale matches only on exact equality with a source level's scale. Scales that match
		// nothing are ignored, and if none match, nothing is converted.
		List<Integer> levels = new ArrayList<Integer>();
		// 用比例尺的数组来判断要抽哪一级
		for (int i = 0; i < exportScales.size(); i++) {
			double scale = exportScales.get(i);
			for (int j = 0; j < srcTileInfo.lods.size(); j++) {
				if (srcTileInfo.lods.get(j).scale == scale) {
					levels.add(j);
					break;
				}
			}
		}
		if (levels.size() == 0) {
			return;
		}
		// Every index from the first matched level up to the last matched level is converted,
		// including any unmatched levels in between. The same index picks both the source and the
		// destination level.
		int first = levels.get(0);
		int end = levels.get(levels.size() - 1) + 1;
		for (int ii = first; ii < srcTileInfo.lods.size() && ii < end; ii++) {
			// Conversion stops once the destination has no level at this index.
			if (desTileInfo.lods.size() <= ii) {
				return;
			}

			// 当前目标层信息
			currentLevel = desTileInfo.lods.get(ii);
			currentResolution = currentLevel.resolution;
			// Ground width and height of one destination tile at this level.
			desMapWidth = desCols * currentResolution;
			desMapHeight = desRows * currentResolution;
			desOriginX = desTileInfo.origin.x;
			desOriginY = desTileInfo.origin.y;
			currentScale = currentLevel.scale;
			// 当前源层信息
			TileLevel levelInfo = srcTileInfo.lods.get(ii);
			int level = levelInfo.level;
			double reslution = levelInfo.resolution;
			double tileWidth = srcCols * reslution;
			double tileHeigh = srcRows * reslution;

			// Tile rows and columns that cover the source full extent. Truncation gives the first
			// and last tile, both inclusive.
			int startRow = (int) ((srcTileInfo.origin.y - srcFullExtent.ymax) / tileHeigh);
			int endRow = (int) ((srcTileInfo.origin.y - srcFullExtent.ymin) / tileHeigh);
			int startCol = (int) ((srcFullExtent.xmin - srcTileInfo.origin.x) / tileWidth);
			int endCol = (int) ((srcFullExtent.xmax - srcTileInfo.origin.x) / tileWidth);
			
			// Tiles are visited in blocks of 128 by 128. For example, 300 rows gives brs 2 and row
			// blocks 0-127, 128-255 and 256-299. An exact multiple of 128 leaves the last block
			// empty.
			int brs = (endRow-startRow+1)/128;
			int bls = (endCol-startCol+1)/128;

			int levelCnt = 0;
			for(int bi=0;bi<=brs;bi++){
				for(int bj=0;bj<=bls;bj++){
					for (int i = startRow + bi * 128; i < startRow + bi * 128 + 128 && i <= endRow; i++) {
						for (int j = startCol + bj * 128; j < startCol + bj * 128 + 128 && j <= endCol; j++) {
							levelCnt++;
							if (levelCnt % 100 == 0) {
								logMessage("第" + level + "级第" + levelCnt
										+ " 张图片坐标转换完成!");
							}
							BufferedImage srcImage = getSrcTile(level, i, j);
							// A source tile that isn't there has no pixels to move.
							if (srcImage == null) {
								continue;
							}
							try {
								writeSrcTilePixels(srcImage, reslution, i, j,
										tileWidth, tileHeigh);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			logMessage("第" + level + " 级坐标转换完成!");

			// Spilled tiles are read back and their temp files are deleted. getDesTile removes a
			// key from tempTileKeys when it reloads that tile, so no tile is written from both the
			// file and the cache.
			List<CompactMapTileFile.TileInfo> tiles = new ArrayList<CompactMapTileFile.TileInfo>();
			String key;
			for (int k = 0; k < tempTileKeys.size(); k++) {
				CompactMapTileFile.TileInfo tileInfo = new CompactMapTileFile.TileInfo();
				key = tempTileKeys.get(k);
				String[] arr = key.split(",");
				int row0 = Integer.valueOf(arr[1]);
				int col0 = Integer.valueOf(arr[2]);
				tileInfo.row = row0;
				tileInfo.col = col0;
				String fileName = desPath + "/temptile/" + key + ".png";
				try {
					BufferedImage tmp = ImageUtil
							.getBufferImageFromFile(fileName);
					tileInfo.data = ImageUtil
							.BufferedImageToByte(tmp, "png");
					(new File(fileName)).delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				tiles.add(tileInfo);
			}
			tempTileKeys.clear();
			compactFile.writeTiles(level, tiles);
			tiles.clear();
			// 写数据
			while (desCacheKeys.size() > 0) {
				BufferedImage tmp = desTileCache.get(desCacheKeys.get(0));
				if (tmp != null) {
					String[] arr = desCacheKeys.get(0).split(",");
					int row0 = Integer.valueOf(arr[1]);
					int col0 = Integer.valueOf(arr[2]);
					CompactMapTileFile.TileInfo tileInfo = new CompactMapTileFile.TileInfo();
					tileInfo.row = row0;
					tileInfo.col = col0;
					if (tmp != null) {
						tileInfo.data = ImageUtil.BufferedImageToByte(tmp,
								"png");
					}
					tiles.add(tileInfo);
				}

				desTileCache.remove(desCacheKeys.get(0));
				desCacheKeys.remove(0);
			}
			compactFile.writeTiles(level, tiles);
			logMessage("第" + level + " 级转换数据存储完成!");

		}
	}

	/**
	 * 输出信息
	 * 
	 * @param message
	 */
	private void logMessage(String message) {
		// Fails with a NullPointerException if setBaseMessage has not been called.
		String sDate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss")
				.format(new Date());
		baseMessage.processMessage = sDate + " " + message;
		System.out.println(sDate + " " + message);
	}

	/**
	 * 写入图片数据
	 * 
	 * @param srcImage
	 *            图片
	 * @param reslution
	 *            分辨率
	 * @param srcRow
	 *            图片所在行
	 * @param srcCol
	 *            图片所在列
	 * @param srcTileWidth
	 * @param srcTileHeight
	 */
	private void writeSrcTilePixels(BufferedImage srcImage, double reslution,
			int srcRow, int srcCol, double srcTileWidth, double srcTileHeight)
			throws Exception {
		// Ground coordinates of the source tile's top-left corner. Rows grow downward from the
		// origin's y.
		double tileXmin = srcTileInfo.origin.x
				+ srcCol * srcTileWidth;
		double tileYmax = srcTileInfo.origin.y - srcRow
				* srcTileHeight;

		for (int i = 0; i < srcRows; i++) {
			for (int j = 0; j < srcCols; j++) {
				try {
					int px = j;
					int py = i;

					double x = tileXmin + px * reslution;
					double y = tileYmax - py * reslution;

					// 坐标转换,这个坐标是计算出来的区域
					Point p0 = new Point();
					p0.setX(x);
					p0.setY(y);
					p0 = convertPoint(p0);

					// 定位到对应的切片行列号
					int[] pos = locateDesTile(p0.getX(), p0.getY());
					int row = pos[0];
					int col = pos[1];
					// 定位到对应的图片像素
					int[] pix0 = locateDesPixel(row, col, p0.getX(), p0.getY());

					BufferedImage desImage = getDesTile(row, col);

					// Later source pixels overwrite earlier ones that land on the same destination
					// pixel. Destination pixels that no source pixel reaches keep the content of
					// the image created by createNullImage.
					desImage.setRGB(pix0[0], pix0[1], srcImage.getRGB(px, py));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 定位到对应的目标切片行列号
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private int[] locateDesTile(double x, double y) {
		// For example, origin y 1000, resolution 1 and 256-pixel tiles give a tile height of 256.
		// Then y 500 lands in row (1000 - 500) / 256 = 1.95, truncated to 1.
		int row = (int) ((desOriginY - y) / desMapHeight);
		int col = (int) ((x - desOriginX) / desMapWidth);
		return new int[] { row, col };
	}

	/**
	 * 定位到目标切片内的像素位置
	 * 
	 * @param row
	 * @param col
	 * @param x
	 * @param y
	 * @return
	 */
	private int[] locateDesPixel(int row, int col, double x, double y) {
		// Continuing that example, row 1's top edge is 1000 - 256 = 744, so y 500 is pixel (744 -
		// 500) / 1 = 244.
		double srcXmin = desOriginX + col * desMapWidth;
		double srcYmax = desOriginY - row * desMapHeight;
		int pixX = Math.abs((int) ((x - srcXmin) / currentResolution));
		int pixY = Math.abs((int) ((srcYmax - y) / currentResolution));
		return new int[] { pixX, pixY };
	}

	/**
	 * desCacheKeys keeps the insertion order used for eviction. tempTileKeys lists the tiles of
	 * the current level that were spilled to temporary files.
	 */
	HashMap<String, BufferedImage> desTileCache = new HashMap<String, BufferedImage>();
	List<String> desCacheKeys = new ArrayList<String>();
	List<String> tempTileKeys = new ArrayList<String>();

	/**
	 * 读取目标瓦片，缓存满时将最早的瓦片写入临时文件
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	private synchronized BufferedImage getDesTile(int row, int col) throws IOException {
		// The key includes the level, so tiles from different levels never collide. The method is
		// synchronized because it changes the shared cache lists.
		String key = currentLevel.level + "," + row + "," + col;
		if (desTileCache.containsKey(key)) {
			return desTileCache.get(key);
		} else {
			BufferedImage bufferImage = ImageUtil.createNullImage(desCols,
					desRows);
			// A tile spilled to a temp file earlier in this level is read back, so its pixels
			// are kept.
			if (tempTileKeys.remove(key)) {
				File spilled = new File(desPath + "/temptile/" + key + ".png");
				bufferImage = ImageUtil.getBufferImageFromFile(spilled.getPath());
				spilled.delete();
			}

			desTileCache.put(key, bufferImage);
			desCacheKeys.add(key);

			// Evicts the oldest entry, first in first out. The tile just added is last in the
			// list, so it is not the one evicted.
			if (desCacheKeys.size() > cacheSize) {
				BufferedImage tmp = desTileCache.get(desCacheKeys.get(0));
				if (tmp != null) {
					// 写文件
					String fileName = desPath + "/temptile";
					File dirFile = new File(fileName);
					dirFile.mkdirs();
					fileName = desPath + "/temptile/" + desCacheKeys.get(0)
							+ ".png";
					File tileFile = new File(fileName);
					if (tileFile.exists()) {
						tileFile.delete();
					}
					ImageUtil.createFile(fileName,
							ImageUtil.BufferedImageToByte(tmp, "png"));

					tempTileKeys.add(desCacheKeys.get(0));
				}
				desTileCache.remove(desCacheKeys.get(0));
				desCacheKeys.remove(0);
			}

			return bufferImage;
		}
	}

	HashMap<String, BufferedImage> srcTileCache = new HashMap<String, BufferedImage>();
	List<String> srcCacheKeys = new ArrayList<String>();

	/**
	 * 读取源瓦片像素
	 * 
	 * @param level
	 * @param row
	 * @param col
	 * @return
	 */
	private synchronized BufferedImage getSrcTile(int level, int row, int col) {
		// Keeps a first-in-first-out cache of decoded source tiles. Evicted entries are simply
		// dropped, since they can be read again from the source.
		String key = level + "," + row + "," + col;
		if (srcTileCache.containsKey(key)) {
			return srcTileCache.get(key);
		} else {
			byte[] data = srcTileManager.getCompactMapTile(level, row, col);
			BufferedImage bufferImage = ImageUtil.ByteToBufferedImage(data);
			srcTileCache.put(key, bufferImage);
			srcCacheKeys.add(key);
			if (srcCacheKeys.size() > cacheSize) {
				srcTileCache.remove(srcCacheKeys.get(0));
				srcCacheKeys.remove(0);
			}
			return bufferImage;
		}
	}

	/**
	 * @param baseMessage
	 *            the baseMessage to set
	 */
	public void setBaseMessage(ExportMapTileBase baseMessage) {
		this.baseMessage = baseMessage;
	}

	/**
	 * @return the baseMessage
	 */
	public ExportMapTileBase getBaseMessage() {
		return baseMessage;
	}
}
