/*
 * Exports Baidu tiles into a local tile cache by mapping each local tile onto a Baidu Mercator
 * rectangle. For a tile at level, row and column, getImageData looks up the rectangle in
 * _tileRectCache and fills it through getImageRect when it is absent. getImageRect builds the
 * tile's corners from the tiling origin and the tile size, converts them to GPS with convertBase
 * when b2Local is set, shifts them to Baidu GPS and projects them to Baidu Mercator, caching each
 * projected corner in gpsPointCache. The level requested from GetTileByRect is the local level
 * plus onLineStartLevel, and the getOnLineStartLevel overrides estimate that offset by projecting
 * one tile of a middle level.
 */
package com.zenbetia.tools.tile.baidu;

import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.BaiduConvert;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.OffsetByData;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.coordinateconvert.define.SEVENPARAM;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Baidu瓦片导出类
 * 
 * 
 */
public class ExportBaidu2Local extends ExportTile2Local
{
	/**
	 * Shared handle for main and its progress thread; main assigns it before the thread starts.
	 */
	public static ExportBaidu2Local convert = null;

	/**
	 * Last export count seen by the progress thread; together with tempCount it detects a stalled
	 * export.
	 */
	public static int lastExportTileCnt = 0;
	/**
	 * Consecutive polls without progress; the thread stops after more than 240 of them, which is
	 * about 40 minutes at one poll every 10 seconds.
	 */
	public static int tempCount = 0;

	// 测试方法
	public static void main(String[] args)
	{
		String workDir = "E:\\06data\\map";
		String mapName = "baidu_nb_4326";

		// 地图可见extent
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 4326;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();

		// 宁波
		tileMapParams.fullExtent.xmin = 122.015001;
		tileMapParams.fullExtent.ymin = 29.850012;
		tileMapParams.fullExtent.xmax = 122.095003;
		tileMapParams.fullExtent.ymax = 29.952222;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0d;
		tileMapParams.yorigin = 0d;
		tileMapParams.storage = "compact";

		// Six scales, each half the previous one: 400000, 200000, 100000, 50000, 25000 and 12500.
		double scale = 400000.0;
		List<Double> scales = new ArrayList<Double>();
		scales.add(scale);
		for (int i = 1; i < 6; ++i)
		{
			scale /= 2;
			scales.add(scale);
		}
		tileMapParams.scales = scales;
		TileMapParams tileSrcMapParams = getBaiduDefaultTileMapParams();

		// 坐标转换
		ConvertParams pConConvertParams = new ConvertParams();
		pConConvertParams.m_ellipseType = 1;
		pConConvertParams.m_middleLine = 120.75;
		pConConvertParams.m_transType = 4;
		pConConvertParams.m_rev = 0;
		// 四参数
		pConConvertParams.four_param = new FOURPARAM();
		pConConvertParams.four_param.x_off = 0;
		pConConvertParams.four_param.y_off = 0;
		pConConvertParams.four_param.angle = 0;
		pConConvertParams.four_param.m = 0;
		// 七参数
		pConConvertParams.seven_param = new SEVENPARAM();
		pConConvertParams.seven_param.m = -1.0631e-05;// 尺度
		pConConvertParams.seven_param.x_angle = -1.403425;
		pConConvertParams.seven_param.x_off = 149.505;
		pConConvertParams.seven_param.y_angle = 4.314675;
		pConConvertParams.seven_param.y_off = 241.648;
		pConConvertParams.seven_param.z_angle = -3.960116;
		pConConvertParams.seven_param.z_off = 106.526;

		int onLineStartLevel = -1;

		try
		{
			 // The image subclass sets tileType to "image", so this run requests image tiles.
			 convert = new ExportBaiduImage2Local(workDir, mapName,
					pConConvertParams);
			convert.setMaxThreadCnt(5);
			// 导出,获取要导出的瓦片对应的图像矩形

			// 新建
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, onLineStartLevel, EnumExportMode.enumExportMode_NewOverride, false);

			// 打印瓦片进度
			Runnable o = new Runnable()
			{
				public void run()
				{
					while (true)
					{
						try
						{
							// Any change in the count resets the stall counter.
							if (lastExportTileCnt != convert._hasExportTileCnt)
							{
								lastExportTileCnt = convert._hasExportTileCnt;
								tempCount = 0;
							}
							tempCount += 1;
							if (tempCount > 240)
							{
								return;
							}

							double process = 0;
							// Percent done, truncated to two decimals: 1 of 3 gives 33.333…, then
							// 3333, then 33.33.
							process = (double) convert._hasExportTileCnt * 100 / convert.imageCount;
							process = (int) (process * 100) / 100.0;
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String now = sdf.format(new Date());
							System.out.println(now + " " + process + "%," + convert._hasExportTileCnt + "/" + convert.imageCount);
							// Stops once the count is within 20 tiles of imageCount, not only at
							// exact completion.
							if (convert._hasExportTileCnt >= (convert.imageCount - 20))
							{
								return;
							}
							Thread.sleep(10000);
						}
						catch (InterruptedException e)
						{
							// An interrupt is printed and polling continues, so it does not end
							// the thread.
							e.printStackTrace();
						}
					}

				}
			};
			Thread t = new Thread(o, "getExportBaiduTileProcess");
			t.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Describes the Baidu source tiling: a whole-world 4326 extent with origin at the top-left
	 * (-180, 90) and 20 levels whose scale and resolution halve at each step.
	 */
	public static TileMapParams getBaiduDefaultTileMapParams()
	{
		TileMapParams _tileMapParams = new TileMapParams();
		_tileMapParams.wkid = 4326;
		_tileMapParams.format = "png";
		_tileMapParams.fullExtent = new Envelope();
		_tileMapParams.fullExtent.xmin = -180d;
		_tileMapParams.fullExtent.ymin = -90d;
		_tileMapParams.fullExtent.xmax = 180d;
		_tileMapParams.fullExtent.ymax = 90d;

		_tileMapParams.initExtent = _tileMapParams.fullExtent;
		_tileMapParams.dpi = 96;
		_tileMapParams.height = 256;
		_tileMapParams.width = 256;
		_tileMapParams.xorigin = -180d;
		_tileMapParams.yorigin = 90d;
		_tileMapParams.storage = "compact";

		double resolution = 216747.10016086724;
		double scale = 819200000;
		List<Double> scales = new ArrayList<Double>();
		List<Double> resolutions = new ArrayList<Double>();
		scales.add(scale);
		resolutions.add(resolution);
		// After 19 halvings the last scale is 819200000 / 2^19 = 1562.5.
		for (int i = 1; i < 20; ++i)
		{
			scale /= 2;
			resolution /= 2;
			scales.add(scale);
			resolutions.add(resolution);
		}
		_tileMapParams.scales = scales;
		_tileMapParams.resolutions = resolutions;
		return _tileMapParams;
	}

	// 设置信息
	private ConvertBase convertBase = null;
	private OffsetByData offsetByData = null;

	/**
	 * Tile type string passed to GetTileByRect; subclasses replace it in their constructors after
	 * super runs.
	 */
	protected String tileType = "vector";

	public ExportBaidu2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException
	{
		super(workDir, mapName);

		// Without params convertBase stays null, and toLocalPoint dereferences it, so converting
		// to local needs params.
		if (convertParams != null)
		{
			convertBase = new ConvertBase(convertParams);
		}
	}

	/**
	 * Converts a map-coordinate point to geographic coordinates through convertBase.convert2BL;
	 * only the input's coordinates are read.
	 */
	private Point toLocalPoint(Point point)
	{
		Point pRetPoint = null;

		double x = point.getX();
		double y = point.getY();

		// 根据转换参数进行转换
		pRetPoint = convertBase.convert2BL(x, y);

		return pRetPoint;
	}

	// 根据第一张瓦片矩形计算在线起始级别
	private int computeStartLevel(double orgX, double orgY, double tileWidth,
			double tileHeight) throws EcityException
	{
		// Takes the tile one column right of and one row below the origin, projects its corners to
		// Baidu Mercator in the same way as getImageRect, and asks
		// GetTileByRect.getTileLevelByImageRect for the level of that rectangle.
		int returnLevel = 0;

		try
		{
			Point min = null;
			Point max = null;
			Point minGps = null;
			Point maxGps = null;

			Envelope rect = new Envelope();
			Envelope tileEnv = new Envelope();
			// 计算空间矩形（用本地坐标系）

			tileEnv.xmin = orgX + 1.0 * tileWidth;
			// Example: origin (0, 0) and tile size 10 give x from 10 to 20 and y from -20 to -10.
			tileEnv.ymin = orgY - 2.0 * tileHeight;
			tileEnv.xmax = orgX + 2.0 * tileWidth;
			tileEnv.ymax = orgY - 1.0 * tileHeight;

			min = new Point();
			max = new Point();
			min.setX(tileEnv.xmin);
			min.setY(tileEnv.ymin);
			max.setX(tileEnv.xmax);
			max.setY(tileEnv.ymax);
			minGps = min;
			maxGps = max;

			// 这里获取得到的点为地图坐标系，需要转换到gps坐标系
			if (b2Local)
			{
				maxGps = toLocalPoint(max);
				minGps = toLocalPoint(min);
			}

			// 这里由gps坐标点获取百度坐标点
			minGps = BaiduConvert.getBaiduGpsPointByGps(minGps);
			// 这里由gps坐标点获取百度墨卡托点
			min = BaiduConvert.convertLL2MC(minGps);

			maxGps = BaiduConvert.getBaiduGpsPointByGps(maxGps);
			max = BaiduConvert.convertLL2MC(maxGps);

			rect.xmin = min.getX();
			rect.ymin = min.getY();
			rect.xmax = max.getX();
			rect.ymax = max.getY();
			GetTileByRect g = new GetTileByRect();
			returnLevel = g.getTileLevelByImageRect(rect);
		}
		catch (Exception e)
		{
			// Any failure, including one from the conversions, is rethrown wrapped in
			// EcityException.
			throw new EcityException(e);
		}

		return returnLevel;
	}

	/**
	 * Uses the middle target scale and the top-left of the target extent; with 6 scales the index
	 * is 3, so an online level of 15 found there yields 12 for local level 0.
	 */
	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException
	{
		int returnLevel = 0;

		int iNumber = desMapParams.scales.size() / 2;
		double scale = desMapParams.scales.get(iNumber);
		double resolution = getResolutionByScale(scale);

		double orgX = desMapParams.fullExtent.xmin;
		double orgY = desMapParams.fullExtent.ymax;
		// The tile size is fixed at 256 pixels here, not taken from the width and height fields.
		double tileWidth = 256 * resolution;
		double tileHeight = 256 * resolution;

		returnLevel = computeStartLevel(orgX, orgY, tileWidth, tileHeight);

		returnLevel -= iNumber;

		return returnLevel;
	}

	/**
	 * Same estimate as the overload above, but taken from tileInfo's lods and origin.
	 */
	@Override
	protected int getOnLineStartLevel() throws EcityException
	{
		int returnLevel = 0;
		// 获取地图中间的级别的分辨率
		int iNumber = tileInfo.lods.size() / 2;
		double scale = tileInfo.lods.get(iNumber).scale;
		double resolution = getResolutionByScale(scale);

		// 根据此分辨率计算第一张瓦片矩形
		double orgX = tileInfo.origin.x;
		double orgY = tileInfo.origin.y;
		double tileWidth = 256 * resolution;
		double tileHeight = 256 * resolution;

		returnLevel = computeStartLevel(orgX, orgY, tileWidth, tileHeight);
		// 计算对应imageInfo.lods中的级别
		returnLevel -= iNumber;

		return returnLevel;
	}

	/**
	 * Empty override, so no rectangle resizing happens for Baidu exports.
	 */
	@Override
	protected void resizeRect(List<Double> scales)
	{

	}

	@Override
	protected void getLevelImageRect(List<Double> scales)
	{
		// Maps each requested scale to the index of the lod with exactly that scale; a scale with
		// no exact match is skipped.
		List<Integer> levels = new ArrayList<Integer>();
		for (int i = 0; i < scales.size(); ++i)
		{
			double scale = scales.get(i);
			for (int j = 0; j < tileInfo.lods.size(); ++j)
			{
				if (tileInfo.lods.get(j).scale == scale)
				{
					levels.add(j);
					break;
				}
			}
		}

		List<TileLevel> lods = tileInfo.lods;
		// 遍历要导出的level
		try
		{
			// imageCount is only added to in this method, never reset.
			for (int ii = 0; ii < levels.size(); ++ii)
			{
				int il = levels.get(ii);
				TileLevel levelInfo = lods.get(il);
				double reslution = levelInfo.resolution;

				// 每一级瓦片矩形
				double tileWidth = width * reslution;
				double tileHeight = height * reslution;

				// Tile count per level: the rows and columns that export asks for.
				int[] range = getTileRange(tileInfo, tileWidth, tileHeight, fullExtent);
				// Indices 0–1 bound the rows and 2–3 the columns, both inclusive: range {0, 3, 2,
				// 5} adds 4 × 4 = 16 tiles.
				int cols = range[3] - range[2] + 1;
				int rows = range[1] - range[0] + 1;

				imageCount += cols * rows;
			}
		}
		catch (Exception e)
		{
			// A failure is printed and leaves imageCount holding the levels counted before it.
			e.printStackTrace();

		}
	}

	
	/**
	 * Appends the unprojected corners of one tile, converted to GPS when b2Local is set, to
	 * points, skipping any corner whose key is already in gpsPointCache; exceptions are dropped
	 * silently.
	 */
	protected void getLocalPoint(List<Point> points, int level, int row, int col, double tileWidth, double tileHeight)
	{
		try
		{
			// 获取图像矩形RECT
			Envelope tileEnv = new Envelope();
			Point min = null;
			Point max = null;
			Point minGps = null;
			Point maxGps = null;

			// Row 0 is at the top: y decreases as row grows, while x increases with col.
			tileEnv.xmin = tileInfo.origin.x + col * tileWidth;
			tileEnv.ymin = tileInfo.origin.y - (row + 1) * tileHeight;
			tileEnv.xmax = tileInfo.origin.x + (col + 1) * tileWidth;
			tileEnv.ymax = tileInfo.origin.y - row * tileHeight;

			min = new Point();
			max = new Point();
			min.setX(tileEnv.xmin);
			min.setY(tileEnv.ymin);
			max.setX(tileEnv.xmax);
			max.setY(tileEnv.ymax);
			minGps = min;
			maxGps = max;
			
			// 这里获取得到的点为地图坐标系，需要转换到gps坐标系
			if (b2Local)
			{
				maxGps = toLocalPoint(max);
				minGps = toLocalPoint(min);
			}
			
			// Keys are built from the unconverted corner coordinates, in the same form
			// getImageRect uses.
			String keyMin = tileEnv.xmin + "," + tileEnv.ymin;
			String keyMax = tileEnv.xmax + "," + tileEnv.ymax;
			if(!gpsPointCache.containsKey(keyMin))
			{
				points.add(minGps);
			}
			
			if(!gpsPointCache.containsKey(keyMax))
			{
				points.add(maxGps);
			}
		}
		catch (Exception e)
		{

		}
		
	}
	
	
	/**
	 * Maps a corner's map coordinates to its Baidu Mercator point; a tile's max corner is the min
	 * corner of the tile one column right and one row up, so that projection is reused.
	 */
	private HashMap<String, Point> gpsPointCache = new HashMap<String, Point>();

	// 获取图像RECT(本地坐标转gps，再转百度墨卡托)
	// Synchronized because gpsPointCache is a plain HashMap, and getImageData may call this from
	// the export's worker threads.
	@Override
	protected synchronized void getImageRect(int level, int row, int col, double tileWidth, double tileHeiht)
	{
		try
		{
			// 获取图像矩形RECT
			Envelope rect = new Envelope();
			Envelope tileEnv = new Envelope();
			Point min = null;
			Point max = null;
			Point minGps = null;
			Point maxGps = null;

			// With origin (-180, 90) and a 10 × 10 tile, row 1 col 2 spans x -160 to -150 and y 70
			// to 80.
			tileEnv.xmin = tileInfo.origin.x + col * tileWidth;
			tileEnv.ymin = tileInfo.origin.y - (row + 1) * tileHeiht;
			tileEnv.xmax = tileInfo.origin.x + (col + 1) * tileWidth;
			tileEnv.ymax = tileInfo.origin.y - row * tileHeiht;

			min = new Point();
			max = new Point();
			min.setX(tileEnv.xmin);
			min.setY(tileEnv.ymin);
			max.setX(tileEnv.xmax);
			max.setY(tileEnv.ymax);
			minGps = min;
			maxGps = max;

			// 这里获取得到的点为地图坐标系，需要转换到gps坐标系
			if (b2Local)
			{
				maxGps = toLocalPoint(max);
				minGps = toLocalPoint(min);
			}

			String keyMin = tileEnv.xmin + "," + tileEnv.ymin;
			String keyMax = tileEnv.xmax + "," + tileEnv.ymax;
			// A cache hit reuses the projected point and skips both Baidu conversions.
			if (gpsPointCache.containsKey(keyMin))
			{
				min = gpsPointCache.get(keyMin);
			} else
			{
				// 这里由gps坐标点获取百度坐标点
				minGps = BaiduConvert.getBaiduGpsPointByGps(minGps);
				// 这里由gps坐标点获取百度墨卡托点
				min = BaiduConvert.convertLL2MC(minGps);
				gpsPointCache.put(keyMin, min);
			}

			if (gpsPointCache.containsKey(keyMax))
			{
				max = gpsPointCache.get(keyMax);
			} else
			{
				maxGps = BaiduConvert.getBaiduGpsPointByGps(maxGps);
				max = BaiduConvert.convertLL2MC(maxGps);
				gpsPointCache.put(keyMax, max);
			}

			// rect therefore holds Baidu Mercator coordinates, not local ones.
			rect.xmin = min.getX();
			rect.ymin = min.getY();
			rect.xmax = max.getX();
			rect.ymax = max.getY();

			// If anything above throws, it is printed and nothing is stored. getImageData then
			// passes a null rect on.
			_tileRectCache.put(level + "," + row + "," + col, rect);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth,
			double tileHeigh, double reslution)
	{
		try
		{
			// The key "level,row,col" matches the one getImageRect stores under.
			Envelope rect = _tileRectCache.get(level + "," + row + "," + col);
			if (rect == null)
			{
				getImageRect(level, row, col, tileWidth, tileHeigh);
				rect = _tileRectCache.get(level + "," + row + "," + col);
			}
			// Counted before the fetch, so a failed fetch still advances progress.
			addHasExpotTileCnt();
			// 显示导出进度
			if (_hasExportTileCnt % 300 == 0 && imageCount > 0)
			{
				// Logs every 300th tile; 600 of 2400 logs 25.0.
				wirteLog(_hasExportTileCnt + "/" + imageCount + " "
						+ _hasExportTileCnt * 1.0 / imageCount * 100
						+ " level:" + level + " row:" + row + " col:" + col);
			}

			// Only the requested level is shifted: local level 2 with an offset of 12 asks for
			// online level 14, while the cache key above keeps the local level.
			level = level + onLineStartLevel;
			// 调用百度瓦片获取类，返回byte数组
			GetTileByRect g = new GetTileByRect();
			return g.getTileByRect(rect, level, tileType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any failure is printed and yields null instead of image bytes.
		return null;

	}
	

}
