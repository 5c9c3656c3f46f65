/*
 * Copies cached map tiles from a tiled map service to local storage by filling in the per-tile
 * hooks that ExportTile2Local's export calls. A static helper reads the service's JSON description
 * and copies its spatial reference, full extent, tile size, dpi, origin and level list into
 * TileMapParams. The level hook adds up tile counts into imageCount. The tile hooks cache each
 * tile's envelope under "level,row,col", fetch its bytes from the service's tile path and bump the
 * shared export counter. The demo main sets up a five-level target pyramid, exports into it and
 * polls the counter from a second thread.
 */
package com.zenbetia.tools.tile.arcgis;

import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.coordinateconvert.define.SEVENPARAM;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;
import com.esri.schemas.arcgis._10.HttpException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CacheArcgisTile2Local extends ExportTile2Local
{

	/**
	 * Builds a target pyramid of five scales, each half the one before, then loads the source
	 * parameters from the service url. It exports with at most five worker threads and then starts
	 * a progress thread.
	 */
	public static void main(String[] args)
	{
		String workDir = "E:\\06data\\map";
		String mapName = "mapabc_cs_2437_02";
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 2437;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 479857.890;
		tileMapParams.fullExtent.ymin = 3485897.205;
		tileMapParams.fullExtent.xmax = 529859.077;
		tileMapParams.fullExtent.ymax = 3524001.591;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		tileMapParams.storage = "compact";

		double scale = 288571.8682214356;
		List<Double> scales = new ArrayList<Double>();
		scales.add(scale);
		for (int i = 1; i < 5; i++)
		{
			scale = scale / 2;
			scales.add(scale);
		}
		tileMapParams.scales = scales;

		String serverUrl = "";

		TileMapParams tileSrcMapParams = null;
		try
		{
			// An empty url ends in a failure here that is printed and ends the demo before any
			// export.
			tileSrcMapParams = getArcgisDefaultTileMapParams(serverUrl);
		}
		catch (EcityException e1)
		{
			e1.printStackTrace();
			return;
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return;
		}

		// Passed to the constructor, which builds a ConvertBase only from non-null parameters.
		ConvertParams convertParams = new ConvertParams();
		convertParams.m_ellipseType = 1;
		convertParams.m_middleLine = 120.75;
		convertParams.m_transType = 4;
		convertParams.m_rev = 0;
		convertParams.four_param = new FOURPARAM();
		convertParams.four_param.x_off = 0.0;
		convertParams.four_param.y_off = 0.0;
		convertParams.four_param.angle = 0.0;
		convertParams.four_param.m = 0.0;
		convertParams.seven_param = new SEVENPARAM();
		convertParams.seven_param.m = -10.631e-6;
		convertParams.seven_param.x_angle = -1.403425;
		convertParams.seven_param.x_off = 149.505;
		convertParams.seven_param.y_angle = 4.314675;
		convertParams.seven_param.y_off = 241.648;
		convertParams.seven_param.z_angle = -3.960116;
		convertParams.seven_param.z_off = 106.526;

		int onLineStartLevel = 11;
		try
		{
			convert = new CacheArcgisTile2Local(workDir, mapName, convertParams, ""

			);
			convert.setMaxThreadCnt(5);
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, onLineStartLevel,
					EnumExportMode.enumExportMode_NewOverride, true);

			// Every 10 seconds the monitor compares the shared export count with the last count it
			// saw.
			Runnable openThread = new Runnable()
			{
				public void run()
				{
					while (true)
					{
						try
						{
							// A changed count resets the idle counter, so only polls without
							// progress move toward the stop limit.
							if (lastExportTileCnt != convert._hasExportTileCnt)
							{
								lastExportTileCnt = convert._hasExportTileCnt;
								tempCount = 0;
							}
							tempCount++;
							// stop after about 40 minutes without progress
							if (tempCount > 2 * 60 * 2)
							{
								break;
							}

							double process = (double) convert._hasExportTileCnt * 100 / convert.imageCount;
							// Keeps two decimals by truncation: 1234 of 5000 gives 24.68.
							process = (int) (process * 100) / 100.0;
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String now = formatter.format(new java.util.Date());
							System.out.println(now + " " + process + "%," + convert._hasExportTileCnt + "/"
									+ convert.imageCount);
							// Polling stops once at most 20 tiles remain uncounted.
							if (convert._hasExportTileCnt >= convert.imageCount - 20)
							{
								break;
							}
							Thread.sleep(10 * 1000);
						}
						catch (InterruptedException e)
						{
							// An interrupt is printed and the loop keeps going.
							e.printStackTrace();
						}
					}
				}
			};

			Thread getExportProcess = new Thread(openThread, "getExportTdtTileProcess");
			getExportProcess.start();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Statics shared between main and the monitor thread: the exporter, the last count seen and
	 * the number of polls without change.
	 */
	public static CacheArcgisTile2Local convert = null;
	public static int lastExportTileCnt = 0;
	public static int tempCount = 0;

	public CacheArcgisTile2Local(String workDir, String mapName, ConvertParams convertParams, String serverUrl)
			throws EcityException
	{
		super(workDir, mapName);
		if (convertParams != null)
		{
			converter = new ConvertBase(convertParams);
		}
		// the query part of the url is taken as the access token
		this.serverUrl = serverUrl;
		// The text after the first '?' is kept as the token and the rest as the base url: "s?abc"
		// gives "s" and "abc".
		int idx = this.serverUrl.indexOf("?");
		if (idx > -1)
		{
			token = this.serverUrl.substring(idx + 1);
			this.serverUrl = this.serverUrl.substring(0, idx);
		}
	}

	private ConvertBase converter = null;
	private String serverUrl = "";
	private String token = "";

	/**
	 * Needs converter, which exists only when the constructor received ConvertParams.
	 */
	private Point convertPoint(Point point)
	{
		Point ret = converter.convert2BL(point.getX(), point.getY());
		return ret;
	}

	/**
	 * Adds f=json to the url: "u" becomes "u?f=json", and "u?a=1" becomes "u?a=1&f=json". Only
	 * null is rejected, so an empty url still goes to get and fails there.
	 */
	public static TileMapParams getArcgisDefaultTileMapParams(String serverUrl) throws EcityException, JSONException
	{
		if (serverUrl == null)
		{
			throw new HttpException("the map is not exsit!");
		}
		if (!serverUrl.contains("?"))
		{
			serverUrl = serverUrl + "?";
		}
		String f = "json";
		if (serverUrl.endsWith("?"))
		{
			serverUrl = serverUrl + "f=" + f;
		}
		else
		{
			serverUrl = serverUrl + "&f=" + f;
		}

		String result = get(serverUrl);
		JSONObject resultJSON = new JSONObject(result);

		// Each getJSONObject and getInt call here throws JSONException when its key is missing.
		JSONObject spatialReference = resultJSON.getJSONObject("spatialReference");
		int wkid = spatialReference.getInt("wkid");

		JSONObject tileInfoJSON = resultJSON.getJSONObject("tileInfo");
		JSONObject fullExtentJSON = resultJSON.getJSONObject("fullExtent");
		// fails if the service has no initial extent
		resultJSON.getJSONObject("initialExtent");

		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = wkid;
		tileMapParams.format = tileInfoJSON.getString("format");
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = fullExtentJSON.getDouble("xmin");
		tileMapParams.fullExtent.ymin = fullExtentJSON.getDouble("ymin");
		tileMapParams.fullExtent.xmax = fullExtentJSON.getDouble("xmax");
		tileMapParams.fullExtent.ymax = fullExtentJSON.getDouble("ymax");
		// initExtent refers to the same Envelope as fullExtent, not a copy.
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = tileInfoJSON.getInt("dpi");
		tileMapParams.height = tileInfoJSON.getInt("rows");
		tileMapParams.width = tileInfoJSON.getInt("cols");
		// The origin comes from tileInfo, and getImageRect measures tile columns and rows from it.
		tileMapParams.xorigin = tileInfoJSON.getJSONObject("origin").getDouble("x");
		tileMapParams.yorigin = tileInfoJSON.getJSONObject("origin").getDouble("y");
		// Storage is always compact, whatever the service reports.
		tileMapParams.storage = "compact";

		List<Double> scales = new ArrayList<Double>();
		List<Double> resolutions = new ArrayList<Double>();

		JSONArray arrayLods = tileInfoJSON.getJSONArray("lods");
		// Levels are copied in service order, with scales and resolutions at matching indexes.
		for (int i = 0; i < arrayLods.length(); i++)
		{
			double scale = arrayLods.getJSONObject(i).getDouble("scale");
			double resolution = arrayLods.getJSONObject(i).getDouble("resolution");

			scales.add(scale);
			resolutions.add(resolution);
		}

		tileMapParams.scales = scales;
		tileMapParams.resolutions = resolutions;
		return tileMapParams;
	}

	@Override
	protected void resizeRect(List<Double> scales)
	{

	}

	@Override
	protected int getOnLineStartLevel(TileMapParams desMapParams) throws EcityException
	{
		int returnLevel = 0;
		return returnLevel;
	}

	@Override
	protected int getOnLineStartLevel() throws EcityException
	{

		int returnLevel = 0;
		return returnLevel;
	}

	@Override
	protected void getLevelImageRect(List<Double> scales)
	{

		// Finds, for each requested scale, the first lod with exactly the same scale. Scales with
		// no exact match are left out.
		List<Integer> levels = new ArrayList<Integer>();

		for (int i = 0; i < scales.size(); i++)
		{
			double scale = scales.get(i);
			for (int j = 0; j < tileInfo.lods.size(); j++)
			{
				if (tileInfo.lods.get(j).scale == scale)
				{
					levels.add(j);
					break;
				}
			}
		}

		List<TileLevel> lods = tileInfo.lods;
		try
		{
			// Adds each level's tile count to imageCount without resetting it first.
			for (int ii = 0; ii < levels.size(); ii++)
			{
				int il = levels.get(ii);

				TileLevel levelInfo = lods.get(il);
				double reslution = levelInfo.resolution;

				// The tiles of the full extent that export asks for are counted at every level. With
				// the origin at its top-left, 50001.187 by 38104.386 units with 256-pixel tiles at
				// resolution 10 gives 20 by 15, 300 tiles.
				int[] range = getTileRange(tileInfo, width * reslution, height * reslution, fullExtent);
				// Indexes 0 and 1 are the first and last row, and 2 and 3 the first and last
				// column, both inclusive.
				int cols = range[3] - range[2] + 1;
				int rows = range[1] - range[0] + 1;
				imageCount += cols * rows;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void getImageRect(int level, int row, int col, double tileWidth, double tileHeight)
	{
		// Rows run downward from the origin: with origin (0, 1000) and 100-unit tiles, row 2 col 3
		// spans x 300..400 and y 700..800.
		Envelope rect = new Envelope();
		rect.xmin = tileInfo.origin.x + col * tileWidth;
		rect.ymin = tileInfo.origin.y - (row + 1) * tileHeight;
		rect.xmax = tileInfo.origin.x + (col + 1) * tileWidth;
		rect.ymax = tileInfo.origin.y - row * tileHeight;
		_tileRectCache.put(level + "," + row + "," + col, rect);
	}

	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth, double tileHeigh, double reslution)
	{
		try
		{
			// Counting happens before the request, so failed tiles are still counted as progress.
			addHasExpotTileCnt();
			byte[] imagedata = null;
			// The tile path is base/tile/level/row/col, plus ?token= when a token was split off.
			String url = serverUrl + "/tile/" + level + "/" + row + "/" + col;
			if (token.length() > 0)
			{
				url = url + "?token=" + token;
			}
			imagedata = getImageDataByUrl(url);
			return imagedata;
		}
		catch (Exception e)
		{
			// Errors are printed and the tile comes back as null.
			e.printStackTrace();
			return null;
		}
	}

	public static String get(String svrUrl) throws EcityException
	{
		String result = "";

		try
		{
			URL url = new URL(svrUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "text/xml");
			con.setRequestProperty("Charset", "UTF-8");

			// The response is read as UTF-8 and its lines are joined without separators.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8")))
			{
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					result += line;
				}
			}
			return result;
		}
		catch (Exception e)
		{
			// Any failure is rethrown wrapped in an EcityException.
			throw new EcityException(e);
		}
	}

}
