/*
 * Builds destination map tiles from a local source tile cache whose coordinates differ from the
 * destination grid, by mapping destination positions into the source system through ConvertBase
 * and, for google or mapabc sources, a Mercator step. The path is chosen by createTileByPix: when
 * false, getImageData converts each tile's extent and has LocalTileRead fetch the source image for
 * it. When true, getImageData returns null and afterExport hands the whole conversion to
 * LocalTileConvert with the stored thread count. convertPointForward and convertPointBackward
 * apply the same chain in opposite directions.
 */
package com.zenbetia.tools.map.tile;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.WGS2Google;
import com.zenbetia.tools.coordinateconvert.define.ConvertParaPolynomial;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.util.List;

public class ExportMapTileConvert extends ExportMapTileBase {
	public static int CONVERT_MODE_NULL = 0;
	public static int CONVERT_MODE_BL2LOC = 1;
	public static int CONVERT_MODE_LOC2BL = 2;
	public static String SOURCE_GOOGLE = "google";
	public static String SOURCE_MAPABC="mapabc";
	public static String SOURCE_TDT="tdt";
	public static String SOURCE_BAIDU="baidu";
	public static String SOURCE_NULL = "";

	private List<ConvertParaPolynomial> paraPolynomials = null;
	private boolean createTileByPix = true;
	private ConvertBase convertBase = null;
	/**
	 * One of the CONVERT_MODE values; any value other than BL2LOC or LOC2BL leaves points
	 * unchanged in both conversions.
	 */
	private int convertMode = 0;
	/**
	 * Compared case-insensitively; only google and mapabc add the Mercator step.
	 */
	private String srcTileSource = SOURCE_NULL;
	private String srcTilePath = "";

	/**
	 * Thread count for afterExport's conversion; the base class itself is given 1 by
	 * setMaxThreadCnt.
	 */
	private int threadCount=1;

	public ExportMapTileConvert(String workDir, String mapName,
			TileMapParams desMapParams, String srcTilePath, int convertMode,
			String srcTileSrc, ConvertParams convertParams)
			throws EcityException {
		super(workDir, mapName, desMapParams);

		// convertParams is needed whenever convertMode is BL2LOC or LOC2BL, since both modes call
		// convertBase.
		if (convertParams != null) {
			this.convertBase = new ConvertBase(convertParams);
		}
		this.convertMode = convertMode;
		this.srcTileSource = srcTileSrc;
		this.srcTilePath = srcTilePath;
		// LocalTileRead.init is called statically with the source path on each construction,
		// before any tile is read.
		LocalTileRead.init(srcTilePath);
	}

	public ExportMapTileConvert(String workDir, String mapName,
			TileMapParams desMapParams, String srcTilePath, int convertMode,
			String srcTileSrc, ConvertParams convertParams,
			boolean isCreateTileByPix) throws EcityException {
		super(workDir, mapName, desMapParams);

		if (convertParams != null) {
			this.convertBase = new ConvertBase(convertParams);
		}
		this.convertMode = convertMode;
		this.srcTileSource = srcTileSrc;
		// Differs from the first constructor only in letting per-pixel mode be switched off; that
		// constructor keeps the default of true.
		this.createTileByPix = isCreateTileByPix;
		this.srcTilePath = srcTilePath;
		LocalTileRead.init(srcTilePath);
	}

	public ExportMapTileConvert(String workDir, String mapName,
			TileMapParams desMapParams, String srcTilePath, int convertMode,
			String srcTileSrc, ConvertParams convertParams,
			List<ConvertParaPolynomial> paraPolynomials,
			boolean isCreateTileByPix) throws EcityException {
		super(workDir, mapName, desMapParams);

		if (convertParams != null) {
			this.convertBase = new ConvertBase(convertParams);
		}
		this.convertMode = convertMode;
		this.srcTileSource = srcTileSrc;
		this.createTileByPix = isCreateTileByPix;
		this.paraPolynomials = paraPolynomials;
		this.srcTilePath =  srcTilePath;
		LocalTileRead.init(srcTilePath);
	}

	private Point convertPointForward(Point point) throws Exception {
		// Destination to source: the point goes through convert2BL, then, for google or mapabc
		// sources, through WGS2Google.transform and lonLat2Mercator.
		if (this.convertMode == ExportMapTileConvert.CONVERT_MODE_BL2LOC) {

			// 本地坐标转经纬度
			point = this.convertBase.convert2BL(point.getX(), point.getY());

			if (ExportMapTileConvert.SOURCE_GOOGLE
					.equalsIgnoreCase(this.srcTileSource)
					|| ExportMapTileConvert.SOURCE_MAPABC
							.equalsIgnoreCase(this.srcTileSource)) {
				double[] minGoogle = WGS2Google.transform(point.getX(),
						point.getY());
				point = ConvertBase.lonLat2Mercator(minGoogle[0], minGoogle[1]);
			}
		} else if (this.convertMode == ExportMapTileConvert.CONVERT_MODE_LOC2BL) {
			// 转换后经纬度转原电子地图
			if (ExportMapTileConvert.SOURCE_GOOGLE
					.equalsIgnoreCase(this.srcTileSource)
					|| ExportMapTileConvert.SOURCE_MAPABC
							.equalsIgnoreCase(this.srcTileSource)) {

				// In LOC2BL the Mercator step is undone first for google or mapabc sources, and
				// convert2XY runs last.
				point = ConvertBase.Mercator2lonLat(point.getX(), point.getY());
				point = WGS2Google.google2WGS(point);
			}

			// 经纬度转电子地图
			point = this.convertBase.convert2XY(point.getX(), point.getY());
		}

		return point;
	}

	/**
	 * Inverse of convertPointForward: each mode runs the other mode's chain, in the order that
	 * undoes it.
	 */
	private Point convertPointBackward(Point point) throws Exception {
		if (this.convertMode == ExportMapTileConvert.CONVERT_MODE_BL2LOC) {

			if (ExportMapTileConvert.SOURCE_GOOGLE
					.equalsIgnoreCase(this.srcTileSource)
					|| ExportMapTileConvert.SOURCE_MAPABC
							.equalsIgnoreCase(this.srcTileSource)) {
				point = ConvertBase.Mercator2lonLat(point.getX(), point.getY());
				point = WGS2Google.google2WGS(point);
			}

			// 经纬度转本地坐标
			point = this.convertBase.convert2XY(point.getX(), point.getY());
		} else if (this.convertMode == ExportMapTileConvert.CONVERT_MODE_LOC2BL) {

			// 电子转经纬度
			point = this.convertBase.convert2BL(point.getX(), point.getY());

			if (ExportMapTileConvert.SOURCE_GOOGLE
					.equalsIgnoreCase(this.srcTileSource)
					|| ExportMapTileConvert.SOURCE_MAPABC
							.equalsIgnoreCase(this.srcTileSource)) {
				double[] minGoogle = WGS2Google.transform(point.getX(),
						point.getY());
				point = ConvertBase.lonLat2Mercator(minGoogle[0], minGoogle[1]);
			}
		}

		return point;
	}

	protected byte[] getImageDataByPix(int level, int row, int col,
			double tileWidth, double tileHeigh, double reslution) {
		try {
			// Top-left corner of the tile; y falls as row grows. Each pixel is sampled at its own
			// top-left corner, so with resolution 0.5 pixel (2, 3) maps to (tileXmin + 1, tileYmax
			// - 1.5).
			double tileXmin = this.tileInfo.origin.x + col * tileWidth;
			double tileYmax = this.tileInfo.origin.y - row * tileHeigh;

			BufferedImage outImage = ImageUtil.createNullImage(this.width,
					this.height);
			LocalTileRead localTile = new LocalTileRead();
			localTile.setCurrentLevel(level);
			// The source position cache is cleared so positions from an earlier tile do not carry
			// into this one.
			localTile.mapTileSrcInfo.clear();
			for (int i = 0; i < this.height; i++) {
				for (int j = 0; j < this.width; j++) {
					int px = j;
					int py = i;
					double x = tileXmin + px * reslution;
					double y = tileYmax - py * reslution;
					Point point = new Point();
					point.setX(x);
					point.setY(y);

					// Each pixel is mapped into source coordinates on its own, so the output
					// follows the transformation pixel by pixel at the cost of one conversion
					// each.
					point = this.convertPointForward(point);

					localTile.cacheSrcTilePixPos(px, py, point.getX(),
							point.getY());
				}
			}

			// 获取切好的图片
			localTile.getImageDataFromCache(outImage, this.width, this.height);
			return ImageUtil.BufferedImageToByte(outImage, "png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure is printed and returns null.
		return null;
	}
	@Override
	public void setMaxThreadCnt(int threadCnt) {
		super.setMaxThreadCnt(1);
		this.threadCount=threadCnt;
	}
	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth,
			double tileHeigh, double reslution) {

		// Only the extent-based path produces an image here; in per-pixel mode null is returned
		// and the tiles are made later in afterExport.
		if (!createTileByPix) {
			// 地图范围
			Envelope rect = this.getImageRect(level, row, col, tileWidth,
					tileHeigh);
			LocalTileRead localTile= new LocalTileRead();
			return localTile.getImageByRect(rect, level);
		}

		return null;
	}

	@Override
	protected Envelope getImageRect(int level, int row, int col,
			double tileWidth, double tileHeight) {
		// 经纬度
		Envelope rect = new Envelope();

		// 本地坐标
		Envelope tileEnv = new Envelope();

		// Destination tile extent with rows counting downward from the origin. Example: origin (0,
		// 100), tile size 10, row 2, col 3 gives x from 30 to 40 and y from 70 to 80.
		tileEnv.xmin = this.tileInfo.origin.x + col * tileWidth;
		tileEnv.ymin = this.tileInfo.origin.y - (row + 1) * tileHeight;
		tileEnv.xmax = this.tileInfo.origin.x + (col + 1) * tileWidth;
		tileEnv.ymax = this.tileInfo.origin.y - row * tileHeight;

		// 经纬度
		Point min = new Point();
		Point max = new Point();
		min.setX(tileEnv.xmin);
		min.setY(tileEnv.ymin);
		max.setX(tileEnv.xmax);
		max.setY(tileEnv.ymax);

		try {
			// Only the lower-left and upper-right corners are converted and the result is their
			// box; if conversion fails, the unconverted corners are used.
			min = this.convertPointForward(min);
			max = this.convertPointForward(max);
		} catch (Exception e) {
			e.printStackTrace();
		}

		rect.xmin = min.getX();
		rect.xmax = max.getX();
		rect.ymin = min.getY();
		rect.ymax = max.getY();
		return rect;
	}

	public void setCreateTileByPix(boolean isCreateTileByPix) {
		this.createTileByPix = isCreateTileByPix;
	}

	public boolean isCreateTileByPix() {
		return this.createTileByPix;
	}

	@Override
	protected void afterExport() throws EcityException {
		// 没有开启此模式不执行裁图
		if (this.createTileByPix == false)
			return;

		// Per-pixel mode does all its work here after the base export, converting the source cache
		// into cachePath for every export scale.
		wirteLog("开始坐标转换");
		LocalTileConvert convert = new LocalTileConvert(this.exportScales,
				this.srcTilePath, this.cachePath,
				this.convertBase, this.convertMode, this.srcTileSource);
		convert.setBaseMessage(this);
		convert.convertSrc2Des(this.threadCount);
		wirteLog("完成坐标转换");
	}

}
