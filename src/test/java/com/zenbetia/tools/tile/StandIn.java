package com.zenbetia.tools.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import tileserver.StandInServer;

/**
 * Starts the stand-in server once per test run as the tile hosts' proxy, and checks written tiles
 * against the stand-in's own pictures of the source tiles.
 */
public class StandIn {
	/** The stand-in's map service. */
	public static String mapServer;
	private static HttpServer server;
	private static Map<String, Integer> fills = new ConcurrentHashMap<String, Integer>();

	/** The URL of source tile (col, row) at source level. */
	public interface TileUrl {
		String url(int col, int row, int level);
	}

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		System.setProperty("java.awt.headless", "true");
		server = StandInServer.start(0, "stubs/tileserver/mapserver.json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		mapServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/basemap/MapServer";
	}

	public interface Export {
		void run() throws Exception;
	}

	/**
	 * Runs export once as the tile hosts' proxy a port where nothing listens, so that every fetch
	 * fails, and returns tile 0/0/0 of cacheDir before and after it.
	 */
	public static byte[][] unreachable(String cacheDir, Export export) throws Exception {
		byte[] before = new TileManager(cacheDir).getCompactMapTile(0, 0, 0);
		assertNotNull(ImageUtil.ByteToBufferedImage(before));
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			export.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		return new byte[][] { before, new TileManager(cacheDir).getCompactMapTile(0, 0, 0) };
	}

	public static Envelope box(double xmin, double ymin, double xmax, double ymax) {
		Envelope e = new Envelope();
		e.xmin = xmin;
		e.ymin = ymin;
		e.xmax = xmax;
		e.ymax = ymax;
		return e;
	}

	public static TileMapParams grid(int wkid, Envelope extent, double xorigin, double yorigin, double... scales) {
		TileMapParams p = new TileMapParams();
		p.wkid = wkid;
		p.format = "png";
		p.dpi = 96;
		p.width = 256;
		p.height = 256;
		p.fullExtent = extent;
		p.xorigin = xorigin;
		p.yorigin = yorigin;
		for (double scale : scales)
			p.scales.add(scale);
		return p;
	}

	public static BufferedImage picture(String url) {
		BufferedImage image = ImageUtil.ByteToBufferedImage(ExportTile2Local.getImageDataByUrl(url));
		assertNotNull(url, image);
		return image;
	}

	/** The decoded tile of a written cache, and its envelope in the cache's grid. */
	public static BufferedImage tile(String cacheDir, int level, int row, int col, Envelope rect) {
		TileManager manager = new TileManager(cacheDir);
		manager.ReadTileInfo();
		TileInfo info = manager.getTileInfo();
		double span = info.cols * info.lods.get(level).resolution;
		rect.xmin = info.origin.x + col * span;
		rect.xmax = rect.xmin + span;
		rect.ymax = info.origin.y - row * span;
		rect.ymin = rect.ymax - span;
		BufferedImage image = ImageUtil.ByteToBufferedImage(manager.getCompactMapTile(level, row, col));
		assertNotNull(cacheDir + " " + level + "," + row + "," + col, image);
		return image;
	}

	/**
	 * Takes 16 x 16 sample pixels spread over tile, which shows rect (source coordinates, linear), to the
	 * source grid (origin x0, y0, tiles of span map units and 256 pixels, rows downward or, when
	 * up, upward from y0) and compares each sample that falls well inside a source tile's plain
	 * fill (below the address text) with that tile's fill colour. Returns the source tiles seen.
	 */
	public static Set<String> check(BufferedImage tile, Envelope rect, double x0, double y0, double span,
			boolean up, int level, TileUrl source) {
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				int px = (2 * j + 1) * tile.getWidth() / 32, py = (2 * i + 1) * tile.getHeight() / 32;
				double x = rect.xmin + (px + 0.5) / tile.getWidth() * (rect.xmax - rect.xmin);
				double y = rect.ymax - (py + 0.5) / tile.getHeight() * (rect.ymax - rect.ymin);
				double fx = (x - x0) / span, fy = up ? (y - y0) / span : (y0 - y) / span;
				int col = (int) Math.floor(fx), row = (int) Math.floor(fy);
				double sx = (fx - col) * 256, sy = (up ? 1 - (fy - row) : fy - row) * 256;
				if (sx < 8 || sx > 248 || sy < 40 || sy > 248)
					continue;
				String url = source.url(col, row, level);
				int fill = fills.computeIfAbsent(url, u -> picture(u).getRGB(128, 128));
				assertEquals(url + " at " + px + "," + py, Integer.toHexString(fill),
						Integer.toHexString(tile.getRGB(px, py)));
				seen.add(url);
			}
		}
		return seen;
	}
}
