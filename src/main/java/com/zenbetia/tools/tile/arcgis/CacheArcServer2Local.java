/*
 * Copies cached map tiles from a tiled map service to local storage by filling in the per-tile
 * hooks that ExportTile2Local's export calls. A static helper builds TileMapParams from a
 * DefaultOption: it asks the service for its JSON description to get the spatial reference and
 * full extent, and derives the scale list by halving from a minimum scale. The level hook adds up
 * tile counts into imageCount. The tile hooks cache each tile's envelope under "level,row,col",
 * fetch its bytes from the service's tile path and bump the shared export counter. The demo main
 * runs a CacheArcgisTile2Local export and polls that counter from a second thread.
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

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CacheArcServer2Local extends ExportTile2Local
{

	/**
	 * Builds a five-level target pyramid (288571.868… halved four times, down to about 18035.7),
	 * loads the source parameters through CacheArcgisTile2Local's url-based helper, and then
	 * exports with at most five worker threads before starting a progress thread.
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
			// If the helper fails, the stack trace is printed and main returns before any exporter
			// is built.
			tileSrcMapParams = CacheArcgisTile2Local.getArcgisDefaultTileMapParams(serverUrl);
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

		// These parameters only reach the exporter's constructor, which builds a ConvertBase from
		// them when they are non-null.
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

			// The monitor reads the static convert, lastExportTileCnt and tempCount fields every
			// 10 seconds while export runs.
			Runnable openThread = new Runnable()
			{
				public void run()
				{
					while (true)
					{
						try
						{
							// Any change in the exported count resets the idle counter, so only
							// polls without progress count toward the stop limit.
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
							// Truncates to two decimals: 1234 of 5000 tiles gives 24.68 (2468.0 /
							// 100.0).
							process = (int) (process * 100) / 100.0;
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String now = formatter.format(new java.util.Date());
							System.out.println(now + " " + process + "%," + convert._hasExportTileCnt + "/"
									+ convert.imageCount);
							// The run counts as finished once at most 20 tiles remain uncounted.
							if (convert._hasExportTileCnt >= convert.imageCount - 20)
							{
								break;
							}
							Thread.sleep(10 * 1000);
						}
						catch (InterruptedException e)
						{
							// An interrupt is printed and polling carries on.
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
	 * These statics are shared between main and the monitor thread: the exporter, the last count
	 * seen and the number of polls since it changed.
	 */
	public static CacheArcgisTile2Local convert = null;
	public static int lastExportTileCnt = 0;
	public static int tempCount = 0;

	public CacheArcServer2Local(String workDir, String mapName, ConvertParams convertParams, String serverUrl)
			throws EcityException
	{
		super(workDir, mapName);
		if (convertParams != null)
		{
			converter = new ConvertBase(convertParams);
		}
		// the query part of the url is taken as the access token
		this.serverUrl = serverUrl;
		// Everything after the first '?' becomes the token and the rest becomes the base url, so
		// "s?abc" gives base "s" and token "abc". Without a '?' the token stays empty.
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

	public void addAServer(String serverUrl)
	{

	}

	/**
	 * Needs converter to be set, which happens only when the constructor got non-null
	 * ConvertParams.
	 */
	private Point convertPoint(Point point)
	{
		Point ret = converter.convert2BL(point.getX(), point.getY());
		return ret;
	}

	/**
	 * Default tile size, dpi and format used by getArcgisDefaultTileMapParams. Both scales default
	 * to 0, so callers must set them.
	 */
	public static class DefaultOption
	{
		public int width = 256;
		public int height = 256;
		public int dpi = 96;
		public double maxScale = 0;
		public double minScale = 0;
		public String format = "png";
		public String serverUrl = "";
	}

	/**
	 * Appends f=json to the url: "u" becomes "u?f=json", and "u?a=1" becomes "u?a=1&f=json". It
	 * then reads the wkid and full extent from the reply and takes the size, dpi and format from
	 * the option.
	 */
	public static TileMapParams getArcgisDefaultTileMapParams(DefaultOption option) throws EcityException,
			JSONException
	{
		String serverUrl = option.serverUrl;
		// A null or empty url is rejected before any request is made.
		if (serverUrl == null || serverUrl.length() == 0)
		{
			throw new HttpException("the map's url is null!");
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

		// The reply must contain spatialReference.wkid and a fullExtent with all four bounds. If
		// either is missing, a JSONException is thrown.
		JSONObject spatialReference = resultJSON.getJSONObject("spatialReference");
		int wkid = spatialReference.getInt("wkid");

		JSONObject fullExtentJSON = resultJSON.getJSONObject("fullExtent");

		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = wkid;
		tileMapParams.format = option.format;
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = fullExtentJSON.getDouble("xmin");
		tileMapParams.fullExtent.ymin = fullExtentJSON.getDouble("ymin");
		tileMapParams.fullExtent.xmax = fullExtentJSON.getDouble("xmax");
		tileMapParams.fullExtent.ymax = fullExtentJSON.getDouble("ymax");
		// initExtent is the same Envelope object as fullExtent, so a change to one shows in the
		// other.
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = option.dpi;
		tileMapParams.height = option.height;
		tileMapParams.width = option.width;
		tileMapParams.storage = "compact";

		List<Double> scales = new ArrayList<Double>();
		List<Double> resolutions = new ArrayList<Double>();

		double scale = 0;
		// The integer ratio must be a power of two: min 288000 and max 36000 give 8, which passes.
		// A ratio of 3 throws, and a ratio of 0 passes because 0 & -1 is 0.
		int num = (int) (option.minScale / option.maxScale);
		if ((num & (num - 1)) != 0)
		{
			throw new EcityException("最小比例应该是最大比例的2的N次方");
		}
		int i = 0;
		// Halves from minScale until a scale falls below maxScale, and that scale is kept too.
		// With 288000 and 36000 the list is 288000, 144000, 72000, 36000, 18000.
		do
		{
			scale = option.minScale / Math.pow(2, i);
			// Resolution is proportional to scale: each halving of the scale halves the
			// resolution.
			double resolution = ((_dp / 96.0) * scale) / (1.0 * 1000);
			if (wkid == 4326)
			{
				// metres to degrees
				resolution = resolution / 111194.872221777;
			}

			scales.add(scale);
			resolutions.add(resolution);
			i++;
		}
		while (!(scale < option.maxScale));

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

		// Each requested scale is mapped to the index of the first lod whose scale is exactly
		// equal. A scale with no exact match is skipped.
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
			// imageCount is added to, not reset, so each call adds to the earlier total.
			for (int ii = 0; ii < levels.size(); ii++)
			{
				int il = levels.get(ii);

				TileLevel levelInfo = lods.get(il);
				double reslution = levelInfo.resolution;

				// The tiles of the whole full extent that export asks for are counted at every
				// level. With the origin at its top-left, 50001.187 by 38104.386 map units with
				// 256-pixel tiles at resolution 10 gives 20 columns by 15 rows, 300 tiles.
				int[] range = getTileRange(tileInfo, width * reslution, height * reslution, fullExtent);
				// The range holds the first and last row at indexes 0 and 1, and the first and
				// last column at indexes 2 and 3. Both ends are inclusive, hence the +1.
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
		// Rows count downward from the origin: with origin (0, 1000) and 100-unit tiles, row 2 col
		// 3 covers x 300..400 and y 700..800.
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
			// The counter goes up before the fetch, so a failed tile still advances the progress
			// the monitor sees.
			addHasExpotTileCnt();
			byte[] imagedata = null;
			// The tile path is base/tile/level/row/col, with ?token= added only when the
			// constructor found a query part.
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
			// Any failure is printed and reported as a null tile instead of being thrown.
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

			// Lines are joined without separators. That does not change JSON content, and the
			// reader is closed by try-with-resources.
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
			// Every failure, from a bad url to a read error, reaches the caller as an
			// EcityException.
			throw new EcityException(e);
		}
	}

	/**
	 * Holds a server url, its parameters and a used flag.
	 */
	public static class ServerClient
	{
		public String serverUrl = "";
		public String serverParams = "";
		public boolean used = false;
	}

	private List<ServerClient> serverClients = new ArrayList<ServerClient>();

}
