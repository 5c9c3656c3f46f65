/*
 * Base for exporters whose subclasses supply tile images through getImageData. The constructor
 * fixes the grid, origin and tile size from desMapParams. exportCompactTileOfPartMap writes the
 * cache description, then for each level with a requested scale finds the tiles over the envelope
 * and makes them on a pool of maxThreadCnt threads. It gathers the results in submission order and
 * writes each level in one call. afterExport runs only when every level has succeeded.
 */
package com.zenbetia.tools.map.tile;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.arcgis.CacheArcgisTile2Local;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the map tile exporters: the destination grid is built from desMapParams at once, and
 * exportCompactTileOfPartMap runs a TileMakeJob for every tile of an envelope and stores the
 * results in compact bundles under workDir/mapName.
 */
public abstract class ExportMapTileBase {
	protected String cachePath = "";
	protected TileMapParams desMapParams = null;
	protected TileInfo tileInfo = null;
	protected Envelope fullExtent = null;
	protected int width = 256;
	protected int height = 256;
	/**
	 * Each export call sets this to the caller's own list.
	 */
	protected List<Double> exportScales = new ArrayList<Double>();

	/**
	 * Neither counter is reset here, so both grow across export calls. _hasExportTileCnt also
	 * counts jobs that returned no data, so a call that succeeds adds the same amount to both.
	 */
	public int imageCount = 0;
	public int _hasExportTileCnt = 0;
	public String processMessage = "";

	/**
	 * Read when an export starts. A value below 1 makes Executors.newFixedThreadPool throw
	 * IllegalArgumentException before the try block, so it is not wrapped.
	 */
	private int maxThreadCnt = 1;

	public ExportMapTileBase(String workDir, String mapName, TileMapParams desMapParams) throws EcityException {
		this.cachePath = workDir + "/" + mapName;
		this.desMapParams = desMapParams;
		this.tileInfo = ExportTile2Local.createTileInfo(desMapParams);
		this.fullExtent = desMapParams.fullExtent;
		this.width = desMapParams.width;
		this.height = desMapParams.height;
	}

	public void setMaxThreadCnt(int threadCnt) {
		this.maxThreadCnt = threadCnt;
	}

	protected double getResolutionByScale(double scale) {
		return ExportTile2Local.getResolutionByScale(scale, desMapParams.wkid);
	}

	/**
	 * Exports the tiles that meet envelope at each of scales, replacing those already stored.
	 */
	public void exportCompactTileOfPartMap(Envelope envelope, List<Double> scales, String exportMode)
			throws EcityException {
		this.exportScales = scales;
		new TileManager(cachePath).WriteTileInfo(tileInfo, fullExtent);
		CompactMapTileFile compactFile = new CompactMapTileFile(cachePath);
		ExecutorService pool = Executors.newFixedThreadPool(maxThreadCnt);
		try {
			for (int level = 0; level < tileInfo.lods.size(); level++) {
				TileLevel levelInfo = tileInfo.lods.get(level);
				// List.contains compares Double values exactly, so a scale that differs in its
				// last digit skips its level. When no scale matches, only the cache description is
				// written.
				if (!scales.contains(levelInfo.scale))
					continue;
				double reslution = levelInfo.resolution;
				double tileWidth = width * reslution;
				double tileHeight = height * reslution;
				int[] range = ExportTile2Local.getTileRange(tileInfo, tileWidth, tileHeight, envelope);
				// Range bounds are inclusive: rows 2..4 and cols 10..11 add 3 × 2 = 6.
				imageCount += (range[1] - range[0] + 1) * (range[3] - range[2] + 1);
				List<Future<TileMakeJob.Result>> jobs = new ArrayList<Future<TileMakeJob.Result>>();
				for (int row = range[0]; row <= range[1]; row++) {
					for (int col = range[2]; col <= range[3]; col++) {
						// All jobs of a level are queued before any result is read, so up to
						// maxThreadCnt tiles are made at once.
						jobs.add(pool.submit(new TileMakeJob(this, level, row, col, tileWidth, tileHeight, reslution)));
					}
				}
				List<CompactMapTileFile.TileInfo> tiles = new ArrayList<CompactMapTileFile.TileInfo>();
				for (Future<TileMakeJob.Result> job : jobs) {
					// get blocks until that tile is done. A job's failure arrives as
					// ExecutionException, is wrapped below, and stops the remaining levels.
					TileMakeJob.Result result = job.get();
					_hasExportTileCnt++;
					if (result.data == null)
						continue;
					CompactMapTileFile.TileInfo tile = new CompactMapTileFile.TileInfo();
					tile.row = result.row;
					tile.col = result.col;
					tile.data = result.data;
					tiles.add(tile);
				}
				compactFile.writeTiles(level, tiles);
				wirteLog("第" + level + "级导出完成 " + _hasExportTileCnt + "/" + imageCount);
			}
		} catch (EcityException e) {
			throw e;
		} catch (Exception e) {
			throw new EcityException(e);
		} finally {
			// shutdown refuses new work but lets jobs already queued finish.
			pool.shutdown();
		}
		afterExport();
	}

	public abstract byte[] getImageData(int level, int row, int col, double tileWidth, double tileHeigh,
			double reslution);

	/**
	 * The tile's envelope in the destination's coordinates.
	 */
	protected Envelope getImageRect(int level, int row, int col, double tileWidth, double tileHeight) {
		Envelope rect = new Envelope();
		rect.xmin = tileInfo.origin.x + col * tileWidth;
		// Rows grow downward from origin.y and columns rightward from origin.x. With origin (0,
		// 1000) and 100-unit tiles, row 2, col 3 spans x 300..400 and y 700..800.
		rect.ymin = tileInfo.origin.y - (row + 1) * tileHeight;
		rect.xmax = tileInfo.origin.x + (col + 1) * tileWidth;
		rect.ymax = tileInfo.origin.y - row * tileHeight;
		return rect;
	}

	protected void afterExport() throws EcityException {
	}

	public void wirteLog(String message) {
		processMessage = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + " "
				+ message;
		System.out.println(processMessage);
	}

	public static byte[] getImageDataByUrl(String url) {
		return ExportTile2Local.getImageDataByUrl(url);
	}

	/**
	 * Returns the response body as text.
	 */
	public static String get(String url) throws EcityException {
		return CacheArcgisTile2Local.get(url);
	}
}
