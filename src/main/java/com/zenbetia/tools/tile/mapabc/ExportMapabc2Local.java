/*
 * Builds tiles for a custom tiling scheme by downloading tiles from a remote web-mercator tile
 * service and resampling them. For each destination tile, getImageRect computes its rectangle in
 * the destination scheme. When b2Local is set, it first converts the rectangle from local
 * projected coordinates to longitude and latitude with a ConvertBase. It then passes the corners
 * through WGS2Google and on to mercator metres, and stores the result in _tileRectCache.
 * getImageData reads that rectangle, shifts the level by onLineStartLevel, downloads every source
 * tile it overlaps through getMapabcImageData, stitches them, and crops and scales the mosaic to
 * one tile. getOnLineStartLevel derives that level offset by matching scales, and subclasses
 * override only the download URL.
 */
package com.zenbetia.tools.tile.mapabc;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.WGS2Google;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.coordinateconvert.define.SEVENPARAM;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

/**
 * @brief 下载mapabc切片并导出到本地，并进行相关坐标转换
 */
public class ExportMapabc2Local extends ExportTile2Local {
	/**
	 * Static handle shared with the progress thread started in main, which polls its counters.
	 */
	public static ExportMapabc2Local convert = null;
	/**
	 * Progress-thread state: the last tile count seen, and how many polls in a row it has stayed
	 * unchanged.
	 */
	public static int lastExportTileCnt = 0;
	public static int tempCount = 0;
	public static void main(String[] args) {
		//源投影文件信息，不可缺少，坐标转换时自动构造
		String workDir = "E:\\06data\\map";
		String mapName = "mapabc_cs_2437_02";
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 2437; // 坐标系
		tileMapParams.format = "png"; // png
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 479857.890000;
		tileMapParams.fullExtent.ymin = 3485897.205000;
		tileMapParams.fullExtent.xmax = 529859.077000;
		tileMapParams.fullExtent.ymax = 3524001.591000;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0; // 切片原点坐标
		tileMapParams.yorigin = 0;
		tileMapParams.storage = "compact";
		// Five destination scales: the starting one and four halvings of it.
		double scale = 288571.8682214356;
		List<Double> scales = new ArrayList<Double>();
		scales.add(scale);
		for (int i = 1; i < 5; i++) {
			scale /= 2;
			scales.add(scale);
		}
		tileMapParams.scales = scales;
		
		//mapabc信息
		TileMapParams tileSrcMapParams = getMapabcDefaultTileMapParams();
		
		// 输出到缓存目录方向单参数坐标转换相关参数
		ConvertParams convertParams = new ConvertParams();
		convertParams.m_ellipseType = 1;// 椭球类型信息 wgs84 = 1, beijing54,
		convertParams.m_middleLine = 120.75;// 中央子午线
		convertParams.m_transType = 4;// 转换类型 四参数 = 0,两次四参数= 1, 莫洛申斯基 = 2 三维坐标系7参数 = 3二维坐标系7参数= 4
		convertParams.m_rev = 0;// 参数反向
		convertParams.four_param = new FOURPARAM();
		convertParams.four_param.x_off = 0;
		convertParams.four_param.y_off = 0;
		convertParams.four_param.angle = 0;
		convertParams.four_param.m = 0;

		convertParams.seven_param = new SEVENPARAM();
		convertParams.seven_param.m = -0.00001063100;
		convertParams.seven_param.x_angle = -1.403425;
		convertParams.seven_param.x_off = 149.505000;
		convertParams.seven_param.y_angle = 4.314675;
		convertParams.seven_param.y_off = 241.648000;
		convertParams.seven_param.z_angle = -3.960116;
		convertParams.seven_param.z_off = 106.526000;
		// Matches the value getOnLineStartLevel computes for these five scales; see the trace
		// there.
		final int onLineStartLevel = 11;
		try {
			convert = new ExportMapabc2Local(workDir, mapName, convertParams);
			convert.setMaxThreadCnt(5);
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, onLineStartLevel,
					EnumExportMode.enumExportMode_NewOverride, true);
			
			// Polls every 10 seconds. It stops once the count has not moved for more than 240
			// polls (about 40 minutes), or once the count is within 20 tiles of imageCount.
			Runnable openThread = new Runnable() {
				public void run() {
					while (true) {
						try {
							if (lastExportTileCnt != convert._hasExportTileCnt){
								lastExportTileCnt = convert._hasExportTileCnt;
								tempCount = 0;
							}
							tempCount++;
							if (tempCount > 240){
								break;
							}
							double process = convert._hasExportTileCnt * 100.0 / convert.imageCount;
							// Truncates the percentage to two decimals. Example: 1234 of 5000
							// tiles gives 24.68.
							process = (int) (process * 100) / 100.0;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String now = df.format(new Date());
							System.out.println(now + " " + process + "%," + convert._hasExportTileCnt + "/" + convert.imageCount);
							if (convert._hasExportTileCnt >= convert.imageCount - 20){
								break;
							}
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			Thread tongbuThread = new Thread(openThread, "getExportTdtTileProcess");
			tongbuThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays null when no ConvertParams is given. In that case b2Local must be false, because
	 * getImageRect calls convertToBL whenever b2Local is set.
	 */
	private ConvertBase convertBase = null;

	/**
	 * @brief 构造方法
	 * @param workDir
	 *            缓存根目录
	 * @param mapName
	 *            地图文档名(导出到该子目录下)
	 * @throws EcityException
	 */
	public ExportMapabc2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException {
		super(workDir, mapName);
		if (convertParams != null) {
			convertBase = new ConvertBase(convertParams);
		}
	}

	private Point convertToBL(Point point) {
		Point ret = convertBase.convert2BL(point.getX(), point.getY());// 将本地坐标转换为经纬度坐标
		return ret;
	}

	/**
	 * @brief 获取mapabc切片源图的切片方案信息
	 * @return mapabc地图切片方案信息
	 */
	public static TileMapParams getMapabcDefaultTileMapParams() {
		// Source scheme: a square extent of ±20037508.342787 metres with the origin at its
		// top-left corner, 256-pixel tiles, and 20 levels starting at 156543.033928 per pixel,
		// each level halving the scale and resolution.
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

		double resolution = 156543.033928;
		double scale = 591657527.591555;
		List<Double> scales = new ArrayList<Double>();
		List<Double> resolutions = new ArrayList<Double>();
		scales.add(scale);
		resolutions.add(resolution);
		for (int i = 1; i < 20; i++) {
			scale /= 2;
			resolution /= 2;
			scales.add(scale);
			resolutions.add(resolution);
		}
		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;

		return tileMapParams;
	}

	@Override
	protected void resizeRect(List<Double> scales) {

	}

	/**
	 * @brief 源图级别与待导级别匹配
	 * @param desMapParams
	 *            待导出的切片参数信息
	 */
	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException {
		int returnLevel = 0;
		// Matches the middle destination scale (index size/2) to the nearest source scale, then
		// subtracts that index, so the result is the source level for destination level 0.
		// Example: five scales from 288571.868 give index 2 and scale 72142.97. Source level 14
		// (36111.9) is the first smaller one, but level 13 (72223.82) is closer, so the result is
		// 13 - 2 = 11.
		int iNumber = desMapParams.scales.size() / 2;
		double scale = desMapParams.scales.get(iNumber);
		double tempscale = 0;
		double lastScale = 0;
		for (int i = 0; i < srcMapParams.scales.size(); i++) {
			tempscale = srcMapParams.scales.get(i);
			if (tempscale < scale) {
				// Picks whichever is nearer, the first smaller source scale or the one before it.
				// If no source scale is smaller, returnLevel stays 0 and the result is -iNumber.
				if (Math.abs(tempscale - scale) > Math.abs(lastScale - scale)) {
					returnLevel = i - 1;
				} else {
					returnLevel = i;
				}
				break;
			}

			lastScale = tempscale;
		}
		returnLevel -= iNumber;
		return returnLevel;
	}

	/**
	 * @brief 通过源图的切片方案和自定义的方案进行比对，返回还需要从源图导的级数
	 * @return 还需要从源图导的级数
	 */
	@Override
	protected int getOnLineStartLevel() throws EcityException {
		int returnLevel = 0;
		// Same matching as the overload above, but it takes the destination scales from
		// tileInfo.lods.
		int iNumber = tileInfo.lods.size() / 2;
		double scale = tileInfo.lods.get(iNumber).scale;
		double tempscale = 0;
		double lastScale = 0;
		for (int i = 0; i < srcMapParams.scales.size(); i++) {
			tempscale = srcMapParams.scales.get(i);
			if (tempscale < scale) {
				if (Math.abs(tempscale - scale) > Math.abs(lastScale - scale)) {
					returnLevel = i - 1;
				} else {
					returnLevel = i;
				}
				break;
			}

			lastScale = tempscale;
		}
		returnLevel -= iNumber;
		return returnLevel;
	}

	/**
	 * @brief 获取输出切片的地理范围以及经纬范围
	 * @param level
	 *            图层级别
	 * @param row
	 *            切片号(行)
	 * @param col
	 *            切片号(列)
	 * @param tileWidth
	 *            切片宽
	 * @param tileHeight
	 *            切片高
	 */
	@Override
	protected void getImageRect(int level, int row, int col, double tileWidth, double tileHeight) {
		Envelope rect = new Envelope(); // WKID=102100
		Envelope tileEnv = new Envelope();
		// Rows count down from the origin, so row r spans from origin.y - (r+1)*tileHeight up to
		// origin.y - r*tileHeight.
		tileEnv.xmin = tileInfo.origin.x + col * tileWidth;
		tileEnv.ymin = tileInfo.origin.y - (row + 1) * tileHeight;
		tileEnv.xmax = tileInfo.origin.x + (col + 1) * tileWidth;
		tileEnv.ymax = tileInfo.origin.y - row * tileHeight;

		Point min = new Point();
		Point max = new Point();
		min.setX(tileEnv.xmin);
		min.setY(tileEnv.ymin);
		max.setX(tileEnv.xmax);
		max.setY(tileEnv.ymax);

		// When b2Local is set, tile coordinates are local projected values that must first become
		// longitude and latitude. Otherwise they go to WGS2Google as they are.
		if (b2Local) {
			min = convertToBL(min); // 本地坐标 --> WGS84
			max = convertToBL(max); // 本地坐标 --> WGS84
		}

		double[] minGoogle = WGS2Google.transform(min.getX(), min.getY()); // WGS84-->Google
		double[] maxGoogle = WGS2Google.transform(max.getX(), max.getY()); // WGS84-->Google
		min  = ConvertBase.lonLat2Mercator(minGoogle[0], minGoogle[1]); // Google --> WKID=102100
		max  = ConvertBase.lonLat2Mercator(maxGoogle[0], maxGoogle[1]); // Google --> WKID=102100

		// Only the two corners are converted, so the stored box is the axis-aligned box through
		// the converted corners.
		rect.xmin = min.getX();
		rect.xmax = max.getX();
		rect.ymin = min.getY();
		rect.ymax = max.getY();
		_tileRectCache.put(level + "," + row + "," + col, rect);
	}

	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth, double tileHeigh, double reslution) {
		try {
			// Reads the rectangle that getImageRect stored under the same key. If none was stored,
			// the null access throws, the catch below prints it, and the tile is null.
			Envelope rect = _tileRectCache.get(level + "," + row + "," + col);
			addHasExpotTileCnt();
			// Logs progress every 300 tiles, but not while imageCount is still 0.
			if (_hasExportTileCnt % 300 == 0 && imageCount > 0) {
				wirteLog(_hasExportTileCnt + "/" + imageCount + " " + _hasExportTileCnt * 1.0 / imageCount * 100
						 + " level:" + level + " row:" + row + " col:" + col);
			}

			// Adding onLineStartLevel to the destination level gives the source level whose
			// resolution and tile numbers are used below.
			level += onLineStartLevel;
			double resolutionGps = srcMapParams.resolutions.get(level);// 分辨率
			double xorigin = srcMapParams.xorigin;
			double yorigin = srcMapParams.yorigin;

			// Fractional source row and column of each rectangle edge. The integer parts name the
			// tiles to fetch, and the fractions become the crop offsets.
			double startRow0 = (yorigin - rect.ymax) / (height * resolutionGps);
			double startCol0 = (rect.xmin - xorigin) / (width * resolutionGps);
			double endRow0 = (yorigin - rect.ymin) / (height * resolutionGps);
			double endCol0 = (rect.xmax - xorigin) / (width * resolutionGps);

			int startRow = (int) ((yorigin - rect.ymax) / (height * resolutionGps));
			int endRow = (int) ((yorigin - rect.ymin) / (height * resolutionGps));
			int startCol = (int) ((rect.xmin - xorigin) / (width * resolutionGps));
			int endCol = (int) ((rect.xmax - xorigin) / (width * resolutionGps));

			// The ranges are inclusive: a rect spanning columns 10.25 to 11.25 needs source
			// columns 10 and 11.
			int rows = endRow - startRow + 1; // 切图行数
			int cols = endCol - startCol + 1; // 切图列数

			byte[][][] datas = new byte[rows][cols][];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					datas[i][j] = getMapabcImageData(level, i + startRow, j + startCol);
				}
			}
			// No tile is made when no source tile came back, so a failed fetch writes no empty tile over
			// the one in the cache.
			if (ImageUtil.isAllNull(datas)) {
				return null;
			}

			// A single source tile that the rect covers whole is returned as-is, without cropping
			// or resizing.
			if (rows == 1 && cols == 1 && Math.round((endCol0 - startCol0) * width) == width
					&& Math.round((endRow0 - startRow0) * height) == height) { // 一幅图
				return datas[0][0];
			}

			// Stitches rows by cols tiles into one mosaic, then crops from the fractional start to
			// the fractional end. Example with 256-pixel tiles and columns 10.25 to 11.25: cutX =
			// 64, cutX1 = 64, imageWidth = 512 - 64 - 192 = 256.
			BufferedImage result = ImageUtil.mergeImage2BufferImage(width, height, "png", rows, cols, datas, 0);
			int cutX = (int) ((startCol0 - startCol) * width);
			int cutY = (int) ((startRow0 - startRow) * height);
			int cutX1 = (int) ((endCol0 - endCol) * width);
			int cutY1 = (int) ((endRow0 - endRow) * height);

			int imageWidth = cols * width - cutX - (width - cutX1);
			int imageHeight = rows * height - cutY - (height - cutY1);
			try {
				// Scales the crop to the tile size without keeping aspect ratio. On IOException
				// the uncropped mosaic is encoded instead.
				result = Thumbnails.of(result).sourceRegion(cutX, cutY, imageWidth, imageHeight).size(width, height).keepAspectRatio(false).asBufferedImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ImageUtil.BufferedImageToByte(result, "png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @brief 根据行号列号下载固定源图的切片
	 * @param level
	 *            图层级别
	 * @param row
	 *            切片号(行)
	 * @param col
	 *            切片号(列)
	 * @return 切片内容
	 */
	protected byte[] getMapabcImageData(int level, int row, int col) {
		byte[] imagedata = null;
		String[] subsomains = new String[] { "emap0" ,"emap1","emap2","emap3"};
		// Spreads requests over four hosts by (level + col + row) mod 4. Example: level 11, col 3,
		// row 2 gives 16 mod 4 = 0, the first host.
		String subdomain = subsomains[(level + col + row) % subsomains.length];
		String urls = "http://" + subdomain + ".is.autonavi.com/appmaptile?&z=" + level + "&x=" + col
				   + "&y=" + row;
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
}
