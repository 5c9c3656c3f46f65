package com.zenbetia.tools.tile;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.map.tile.CompactMapTileFile;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * @brief 瓦片导出基类
 * export builds the destination grid, writes the cache description, then asks the subclass for
 * every tile of the full extent at each requested scale and stores what comes back in compact
 * bundles under workDir/mapName.
 */
public abstract class ExportTile2Local {
	protected static double _dp = 25.40005080010163;

	protected String workDir = "";
	protected String mapName = "";
	protected String cachePath = "";

	protected TileMapParams srcMapParams = null;
	protected boolean b2Local = false;
	protected TileInfo tileInfo = null;
	protected Envelope fullExtent = null;
	protected int width = 256;
	protected int height = 256;
	protected int onLineStartLevel = 0;

	public int imageCount = 0;
	public int _hasExportTileCnt = 0;
	public String processMessage = "";

	/** Tile rectangles in the source's coordinates, keyed "level,row,col" by getImageRect. */
	protected Map<String, Envelope> _tileRectCache = new ConcurrentHashMap<String, Envelope>();

	private int maxThreadCnt = 1;

	public ExportTile2Local(String workDir, String mapName) throws EcityException {
		this.workDir = workDir;
		this.mapName = mapName;
		this.cachePath = workDir + "/" + mapName;
	}

	public void setMaxThreadCnt(int threadCnt) {
		this.maxThreadCnt = threadCnt;
	}

	/**
	 * The destination grid: one level per scale, its resolution from resolutions when given, else
	 * from the scale. An origin of (0, 0) means the full extent's top-left corner.
	 */
	public static TileInfo createTileInfo(TileMapParams desMapParams) {
		TileInfo info = new TileInfo();
		info.spatialReference.wkid = desMapParams.wkid;
		info.cols = desMapParams.width;
		info.rows = desMapParams.height;
		info.dpi = desMapParams.dpi;
		info.format = desMapParams.format;
		info.origin.x = desMapParams.xorigin;
		info.origin.y = desMapParams.yorigin;
		if (desMapParams.xorigin == 0 && desMapParams.yorigin == 0) {
			info.origin.x = desMapParams.fullExtent.xmin;
			info.origin.y = desMapParams.fullExtent.ymax;
		}
		for (int i = 0; i < desMapParams.scales.size(); i++) {
			TileLevel level = new TileLevel();
			level.level = i;
			level.scale = desMapParams.scales.get(i);
			level.resolution = i < desMapParams.resolutions.size() ? desMapParams.resolutions.get(i)
					: getResolutionByScale(level.scale, desMapParams.wkid);
			info.lods.add(level);
		}
		return info;
	}

	/**
	 * The first and last row and column of the tiles whose area overlaps envelope: startRow,
	 * endRow, startCol, endCol. A tile that only touches its bottom or right edge is left out; a
	 * point or a line still gets the tile it lies in.
	 */
	public static int[] getTileRange(TileInfo info, double tileWidth, double tileHeight, Envelope envelope) {
		int startRow = (int) Math.floor((info.origin.y - envelope.ymax) / tileHeight);
		int startCol = (int) Math.floor((envelope.xmin - info.origin.x) / tileWidth);
		return new int[] { startRow,
				Math.max(startRow, (int) Math.ceil((info.origin.y - envelope.ymin) / tileHeight) - 1), startCol,
				Math.max(startCol, (int) Math.ceil((envelope.xmax - info.origin.x) / tileWidth) - 1) };
	}

	/**
	 * Ground size of a pixel at scale: metres, or degrees for wkid 4326.
	 */
	public static double getResolutionByScale(double scale, int wkid) {
		double resolution = scale * _dp / 96 / 1000;
		if (wkid == 4326) {
			resolution = resolution / 111194.872221777;
		}
		return resolution;
	}

	protected double getResolutionByScale(double scale) {
		return getResolutionByScale(scale, tileInfo.spatialReference.wkid);
	}

	/**
	 * @brief 导出
	 * @param onLineStartLevel source level of destination level 0; negative to work it out
	 */
	public void export(TileMapParams desMapParams, TileMapParams srcMapParams, List<Double> scales,
			int onLineStartLevel, String exportMode, boolean b2Local) throws EcityException {
		this.srcMapParams = srcMapParams;
		this.b2Local = b2Local;
		this.tileInfo = createTileInfo(desMapParams);
		this.fullExtent = desMapParams.fullExtent;
		this.width = desMapParams.width;
		this.height = desMapParams.height;
		getResolutionsFromSrc();
		this.onLineStartLevel = onLineStartLevel < 0 ? getOnLineStartLevel(desMapParams) : onLineStartLevel;
		resizeRect(scales);
		getLevelImageRect(scales);
		new TileManager(cachePath).WriteTileInfo(tileInfo, fullExtent);
		wirteLog("开始导出 " + cachePath + " 共" + imageCount + "张");

		CompactMapTileFile compactFile = new CompactMapTileFile(cachePath);
		ExecutorService pool = Executors.newFixedThreadPool(maxThreadCnt);
		try {
			for (int level = 0; level < tileInfo.lods.size(); level++) {
				TileLevel levelInfo = tileInfo.lods.get(level);
				if (!scales.contains(levelInfo.scale))
					continue;
				double reslution = levelInfo.resolution;
				double tileWidth = width * reslution;
				double tileHeight = height * reslution;
				int[] range = getTileRange(tileInfo, tileWidth, tileHeight, fullExtent);
				List<Future<CompactMapTileFile.TileInfo>> jobs = new ArrayList<Future<CompactMapTileFile.TileInfo>>();
				for (int row = range[0]; row <= range[1]; row++) {
					for (int col = range[2]; col <= range[3]; col++) {
						getImageRect(level, row, col, tileWidth, tileHeight);
						final int l = level, r = row, c = col;
						jobs.add(pool.submit(() -> {
							CompactMapTileFile.TileInfo tile = new CompactMapTileFile.TileInfo();
							tile.row = r;
							tile.col = c;
							tile.data = getImageData(l, r, c, tileWidth, tileHeight, reslution);
							return tile;
						}));
					}
				}
				List<CompactMapTileFile.TileInfo> tiles = new ArrayList<CompactMapTileFile.TileInfo>();
				for (Future<CompactMapTileFile.TileInfo> job : jobs) {
					CompactMapTileFile.TileInfo tile = job.get();
					if (tile.data != null)
						tiles.add(tile);
				}
				compactFile.writeTiles(level, tiles);
				_tileRectCache.clear();
				wirteLog("第" + level + "级导出完成");
			}
		} catch (EcityException e) {
			throw e;
		} catch (Exception e) {
			throw new EcityException(e);
		} finally {
			pool.shutdown();
		}
		wirteLog("导出完成 " + _hasExportTileCnt + "/" + imageCount);
	}

	/**
	 * Takes the source's resolution for each level whose scale the source has too, when both are
	 * in one coordinate system and the source's resolution is in its units (within 1% of the
	 * level's own; Baidu's defaults give metres under 4326), so that their tiles line up exactly.
	 */
	protected void getResolutionsFromSrc() {
		if (srcMapParams == null || srcMapParams.wkid != tileInfo.spatialReference.wkid)
			return;
		for (TileLevel level : tileInfo.lods) {
			int i = srcMapParams.scales.indexOf(level.scale);
			if (i > -1 && i < srcMapParams.resolutions.size()
					&& Math.abs(srcMapParams.resolutions.get(i) / level.resolution - 1) < 0.01)
				level.resolution = srcMapParams.resolutions.get(i);
		}
	}

	protected abstract void resizeRect(List<Double> scales);

	protected abstract int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException;

	protected abstract int getOnLineStartLevel() throws EcityException;

	/**
	 * Counts the tiles of the full extent that export asks for at each of scales into imageCount.
	 */
	protected void getLevelImageRect(List<Double> scales) {
		for (TileLevel levelInfo : tileInfo.lods) {
			if (!scales.contains(levelInfo.scale))
				continue;
			int[] range = getTileRange(tileInfo, width * levelInfo.resolution, height * levelInfo.resolution, fullExtent);
			imageCount += (range[1] - range[0] + 1) * (range[3] - range[2] + 1);
		}
	}

	protected abstract void getImageRect(int level, int row, int col, double tileWidth, double tileHeight);

	public abstract byte[] getImageData(int level, int row, int col, double tileWidth, double tileHeigh,
			double reslution);

	protected synchronized void addHasExpotTileCnt() {
		_hasExportTileCnt++;
	}

	public void wirteLog(String message) {
		processMessage = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message;
		System.out.println(processMessage);
	}

	/**
	 * Returns the response body, or null when the request fails.
	 */
	public static byte[] getImageDataByUrl(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(30000);
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		} catch (Exception e) {
			System.out.println(url + " " + e.getMessage());
			return null;
		}
	}
}
