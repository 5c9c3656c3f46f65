package com.zenbetia.tools.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.coordinateconvert.BaiduConvert;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.WGS2Google;
import com.zenbetia.tools.coordinateconvert.ConvertBaseTest;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.tile.baidu.ExportBaidu2Local;
import com.zenbetia.tools.tile.baidu.ExportBaiduAnno2Local;
import com.zenbetia.tools.tile.baidu.ExportBaiduImage2Local;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;
import com.zenbetia.tools.tile.google.ExportGoogle2Local;
import com.zenbetia.tools.tile.google.ExportGoogleAnno2Local;
import com.zenbetia.tools.tile.google.ExportGoogleImage2Local;
import com.zenbetia.tools.tile.image.CacheImage2LocalTest;
import com.zenbetia.tools.tile.mapabc.ExportMapabc2Local;
import com.zenbetia.tools.tile.mapabc.ExportMapabcAnno2Local;
import com.zenbetia.tools.tile.mapabc.ExportMapabcImage2Local;
import com.zenbetia.tools.tile.tdt.ExportTdt2Local;
import com.zenbetia.tools.tile.tdt.ExportTdtAnno2Local;
import com.zenbetia.tools.tile.tdt.ExportTdtImage2Local;
import com.zenbetia.tools.tile.tdt.ExportTdtImageAnno2Local;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.UnaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each tools.tile online exporter exports a small extent at two levels, in WGS 84 and, with
 * b2Local, in the demos' local plane; every tile shows the stand-in's pictures of its layer over
 * the tile's corners taken to the source's coordinates.
 */
public class OnlineExportTest {
	/**
	 * Its signature matches the exporters' constructors (work folder, map name, conversion
	 * parameters), so each constructor reference fits it.
	 */
	interface Maker {
		ExportTile2Local make(String workDir, String mapName, ConvertParams params) throws EcityException;
	}

	// Two of Baidu's own scales: its defaults' resolutions (in metres) must not become degrees.
	static final double SCALE0 = 25000, SCALE1 = 12500;
	/**
	 * The format takes col, row and level as its first three arguments; each case appends its
	 * layer as the fourth.
	 */
	static final String BAIDU = "http://online1.map.bdimg.com/tile/?qt=tile&x=%d&y=%d&z=%d&styles=";

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
	}

	/**
	 * WGS 84 is shifted by WGS2Google and then projected to Mercator, which are the coordinates
	 * the Google and Mapabc grids use.
	 */
	static Point mercator(Point p) {
		double[] gcj = WGS2Google.transform(p.getX(), p.getY());
		return ConvertBase.lonLat2Mercator(gcj[0], gcj[1]);
	}

	/**
	 * WGS 84 becomes Baidu's own lon/lat and then Baidu's plane coordinates.
	 */
	static Point baidu(Point p) {
		return BaiduConvert.convertLL2MC(BaiduConvert.getBaiduGpsPointByGps(p));
	}

	@Test
	public void eachExporterWritesItsLayersPicturesInWgs84AndInTheLocalPlane() throws Exception {
		TileMapParams google = ExportGoogle2Local.getGoogleDefaultTileMapParams();
		TileMapParams mapabc = ExportMapabc2Local.getMapabcDefaultTileMapParams();
		TileMapParams tdt = ExportTdt2Local.getTdtDefaultTileMapParams();
		TileMapParams baidu = ExportBaidu2Local.getBaiduDefaultTileMapParams();
		String gmap = "http://mt0.google.cn/vt/lyrs=%4$s&x=%d&y=%d&z=%d&s=";
		String autonavi = "http://webst01.is.autonavi.com/appmaptile?style=%4$s&x=%d&y=%d&z=%d";
		String tianditu = "http://t0.tianditu.com/DataServer?T=%4$s&X=%d&Y=%d&L=%d";
		String wmts = "http://t0.tianditu.cn/%4$s/wmts?TileCol=%d&TileRow=%d&TileMatrix=%d";
		// maker, source, layer, url, the source level of level 0
		Object[][] cases = {
				{ (Maker) ExportGoogle2Local::new, google, "m", gmap, 15 },
				{ (Maker) ExportGoogleAnno2Local::new, google, "h", gmap, 15 },
				{ (Maker) ExportGoogleImage2Local::new, google, "s", gmap, 15 },
				// ExportMapabc2Local asks without a style: the stand-in's road map (7)
				{ (Maker) ExportMapabc2Local::new, mapabc, "7", autonavi, 15 },
				{ (Maker) ExportMapabcAnno2Local::new, mapabc, "8", autonavi, 15 },
				{ (Maker) ExportMapabcImage2Local::new, mapabc, "6", autonavi, 15 },
				// the service counts levels from 1
				{ (Maker) ExportTdt2Local::new, tdt, "vec_c", tianditu, 14 },
				{ (Maker) ExportTdtAnno2Local::new, tdt, "cva_c", tianditu, 14 },
				{ (Maker) ExportTdtImage2Local::new, tdt, "img_c", wmts, 14 },
				{ (Maker) ExportTdtImageAnno2Local::new, tdt, "cia_c", wmts, 14 },
				{ (Maker) ExportBaidu2Local::new, baidu, "pl", BAIDU + "%4$s", 15 },
				{ (Maker) ExportBaiduAnno2Local::new, baidu, "sl", BAIDU + "%4$s", 15 },
				{ (Maker) ExportBaiduImage2Local::new, baidu, "sate",
						"http://shangetu1.map.bdimg.com/it/u=x=%d;y=%d;z=%d;type=%4$s&fm=46", 15 } };
		// The same seven parameters go to every exporter, so this converter undoes their local
		// plane when the tiles are checked.
		ConvertBase plane = new ConvertBase(ConvertBaseTest.sevenParams(0));
		for (boolean b2Local : new boolean[] { false, true }) {
			// Both grids have origin 0, 0 and the two Baidu scales; only the CRS and the extent
			// differ.
			TileMapParams des = b2Local ? StandIn.grid(2437, StandIn.box(500000, 3500000, 501500, 3501000), 0, 0, SCALE0, SCALE1)
					: StandIn.grid(4326, StandIn.box(113, 22.59, 113.02, 22.6), 0, 0, SCALE0, SCALE1);
			// Local-plane corners go back to WGS 84 here; WGS 84 corners pass through unchanged.
			UnaryOperator<Point> toWgs84 = p -> b2Local ? plane.convert2BL(p.getX(), p.getY()) : p;
			for (Object[] c : cases) {
				TileMapParams src = (TileMapParams) c[1];
				String cacheDir = Files.createTempDirectory("export").toString();
				ExportTile2Local export = ((Maker) c[0]).make(cacheDir, "map", ConvertBaseTest.sevenParams(0));
				export.setMaxThreadCnt(4);
				export.export(des, src, des.scales, -1, EnumExportMode.enumExportMode_NewOverride, b2Local);
				int start = (Integer) c[4];
				// onLineStartLevel is the source level the exporter chose for level 0 of des.
				assertEquals(c[2] + " " + b2Local, start, export.onLineStartLevel);
				// Baidu's grid has its origin at 0, 0 and rows that grow upward, so check gets 0,
				// 0 and up set instead of the source's origin.
				boolean up = src == baidu;
				// Tianditu takes WGS 84 directly, Baidu takes its own coordinates, and the rest
				// take Mercator.
				UnaryOperator<Point> toSource = p -> src == tdt ? toWgs84.apply(p)
						: up ? baidu(toWgs84.apply(p)) : mercator(toWgs84.apply(p));
				String url = (String) c[3];
				int tiles = check(cacheDir + "/map", des, toSource, up ? 0 : src.xorigin, up ? 0 : src.yorigin, up,
						level -> 256 * (up ? Math.pow(2, 18 - level) : src.resolutions.get(level)), start,
						(col, row, level) -> String.format(url, col, row, level + (src == tdt ? 1 : 0), c[2]));
				// The counts cover both levels; the local-plane extent needs fewer tiles than the
				// WGS 84 one.
				assertEquals(b2Local ? 5 : 8, tiles);
			}
		}
	}

	/**
	 * The one level is 0.8 of source level 10's tiles, 0.1 of one in from its corner, so tile
	 * (0, 0) lies inside source tile (0, 0): its bottom-right is the source's fill, not its border.
	 */
	@Test
	public void aTileInsideOneSourceTileIsCutFromIt() throws Exception {
		TileMapParams tdt = ExportTdt2Local.getTdtDefaultTileMapParams();
		// The source tile's side in degrees at level 10.
		double resolution = tdt.resolutions.get(10), span = 256 * resolution;
		// The origin of des sits 0.1 of a source tile in from the source's top-left corner.
		double x0 = tdt.xorigin + 0.1 * span, y0 = tdt.yorigin - 0.1 * span;
		TileMapParams des = StandIn.grid(4326, StandIn.box(x0 + 0.1 * span, y0 - 0.5 * span, x0 + 0.5 * span,
				y0 - 0.1 * span), x0, y0, 0.8 * tdt.scales.get(10));
		des.resolutions.add(0.8 * resolution);
		String workDir = Files.createTempDirectory("export").toString();
		new ExportTdt2Local(workDir, "map", null).export(des, tdt, des.scales, 10,
				EnumExportMode.enumExportMode_NewOverride, false);
		BufferedImage tile = ImageUtil.ByteToBufferedImage(new TileManager(workDir + "/map").getCompactMapTile(0, 0, 0));
		// L=11 is the service's name for level 10.
		int fill = StandIn.picture("http://t0.tianditu.com/DataServer?T=vec_c&X=0&Y=0&L=11").getRGB(128, 128);
		assertEquals(Integer.toHexString(fill), Integer.toHexString(tile.getRGB(255, 255)));
	}

	/** Exported again while the services can't be reached, each exporter keeps the tile it wrote. */
	@Test
	public void aFailedFetchKeepsTheTileInTheCache() throws Exception {
		Maker[] makers = { ExportGoogle2Local::new, ExportMapabc2Local::new, ExportTdt2Local::new, ExportBaidu2Local::new };
		TileMapParams[] sources = { ExportGoogle2Local.getGoogleDefaultTileMapParams(),
				ExportMapabc2Local.getMapabcDefaultTileMapParams(), ExportTdt2Local.getTdtDefaultTileMapParams(),
				ExportBaidu2Local.getBaiduDefaultTileMapParams() };
		TileMapParams des = StandIn.grid(4326, StandIn.box(113, 22.59, 113.02, 22.6), 0, 0, SCALE0);
		for (int k = 0; k < makers.length; k++) {
			String cacheDir = Files.createTempDirectory("export").toString();
			ExportTile2Local export = makers[k].make(cacheDir, "map", null);
			TileMapParams src = sources[k];
			// One lambda is used for both runs, so the second run repeats exactly the export that
			// wrote the tiles.
			StandIn.Export run = () -> export.export(des, src, des.scales, -1, EnumExportMode.enumExportMode_NewOverride,
					false);
			run.run();
			// The second run goes through a dead proxy port, and the tile from before it must
			// equal the tile after it.
			byte[][] tiles = StandIn.unreachable(cacheDir + "/map", run);
			assertArrayEquals(export.getClass().getSimpleName(), tiles[0], tiles[1]);
		}
	}

	/** ExportTdt2Local reads one point of the local cache at its fixed path, here in this folder. */
	@Test
	public void tdtReadsOnePointOfItsLocalCache() throws Exception {
		String path = "E:\\06data\\map\\cache\\tdt_jm";
		try {
			CacheImage2LocalTest.exportPicture(".", path, 4326, 100, 268, 0.1, 0);
			BufferedImage out = ImageUtil.createNullImage(2, 2);
			// An instance initializer in an anonymous subclass calls getImageDataByPix from inside
			// the exporter.
			new ExportTdt2Local(".", "map", null) {
				{
					getImageDataByPix(out, 2, 1, 1, 175.01, 210.01);
				}
			};
			assertEquals(CacheImage2LocalTest.colour(750.1, 579.9), out.getRGB(1, 1));
		} finally {
			new File(path + ".png").delete();
			try (java.util.stream.Stream<Path> files = Files.walk(new File(path).toPath())) {
				// Paths are sorted in reverse so each file is deleted before the folder that holds
				// it.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/**
	 * Checks every tile of the cache and the levels' resolutions (des gives none: from the scale,
	 * in degrees for 4326); returns the tiles' count.
	 */
	static int check(String cacheDir, TileMapParams des, UnaryOperator<Point> toSource, double x0, double y0,
			boolean up, java.util.function.IntToDoubleFunction span, int start, StandIn.TileUrl url) {
		TileManager manager = new TileManager(cacheDir);
		manager.ReadTileInfo();
		TileInfo info = manager.getTileInfo();
		int tiles = 0;
		for (int level = 0; level < 2; level++) {
			// The scale is turned into map units per pixel at 96 dpi and divided by a per-degree
			// factor when the CRS is 4326.
			double resolution = des.scales.get(level) * 25.40005080010163 / 96 / 1000
					/ (des.wkid == 4326 ? 111194.872221777 : 1);
			assertEquals(resolution, info.lods.get(level).resolution, resolution * 1e-12);
			double size = 256 * info.lods.get(level).resolution;
			// Both bounds are inclusive floors, so rows run down to the one holding the extent's
			// ymin and columns run across to the one holding its xmax.
			for (int row = 0; row <= (int) ((info.origin.y - des.fullExtent.ymin) / size); row++) {
				for (int col = 0; col <= (int) ((des.fullExtent.xmax - info.origin.x) / size); col++) {
					Envelope rect = new Envelope();
					BufferedImage tile = StandIn.tile(cacheDir, level, row, col, rect);
					Point min = toSource.apply(new Point(rect.xmin, rect.ymin));
					Point max = toSource.apply(new Point(rect.xmax, rect.ymax));
					Envelope source = new Envelope();
					source.xmin = min.getX();
					source.ymin = min.getY();
					source.xmax = max.getX();
					source.ymax = max.getY();
					// Each tile must have at least one sample compared, so each tile has to show
					// some source tile's fill.
					assertTrue(StandIn.check(tile, source, x0, y0, span.applyAsDouble(start + level), up,
							start + level, url).size() > 0);
					tiles++;
				}
			}
		}
		return tiles;
	}
}
