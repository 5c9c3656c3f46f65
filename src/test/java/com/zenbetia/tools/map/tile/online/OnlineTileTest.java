package com.zenbetia.tools.map.tile.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.coordinateconvert.BaiduConvert;
import com.zenbetia.tools.map.tile.ExportMapTileOnLine;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.StandIn;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each online exporter writes a few tiles at two levels through exportCompactTileOfPartMap;
 * every tile shows the stand-in's pictures of its layer at the addresses it covers.
 */
public class OnlineTileTest {
	interface Maker {
		ExportMapTileOnLine make(String workDir, String mapName, TileMapParams des, TileMapParams src)
				throws EcityException;
	}

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
	}

	/**
	 * Exports envelope at both levels of des from src and checks each tile against the source
	 * grid (origin and resolutions of grid, rows upward when up), level 0 of des being source
	 * level start; rect takes a tile's envelope to the source's coordinates. Returns the fewest
	 * source tiles a tile showed.
	 */
	static int exportAndCheck(Maker maker, TileMapParams des, TileMapParams src, Envelope envelope, TileMapParams grid,
			int start, boolean up, UnaryOperator<Envelope> rect, StandIn.TileUrl url) throws Exception {
		String workDir = Files.createTempDirectory("online").toString();
		ExportMapTileOnLine export = maker.make(workDir, "map", des, src);
		export.setMaxThreadCnt(4);
		export.exportCompactTileOfPartMap(envelope, des.scales, EnumExportMode.enumExportMode_NewOverride);
		TileManager manager = new TileManager(workDir + "/map");
		manager.ReadTileInfo();
		TileInfo info = manager.getTileInfo();
		int fewest = Integer.MAX_VALUE;
		for (int level = 0; level < 2; level++) {
			double span = 256 * info.lods.get(level).resolution;
			for (int row = (int) Math.floor((info.origin.y - envelope.ymax) / span); row <= (int) Math
					.floor((info.origin.y - envelope.ymin) / span); row++) {
				for (int col = (int) Math.floor((envelope.xmin - info.origin.x) / span); col <= (int) Math
						.floor((envelope.xmax - info.origin.x) / span); col++) {
					Envelope tileRect = new Envelope();
					BufferedImage tile = StandIn.tile(workDir + "/map", level, row, col, tileRect);
					fewest = Math.min(fewest, StandIn.check(tile, rect.apply(tileRect), grid.xorigin, grid.yorigin,
							256 * grid.resolutions.get(start + level), up, start + level, url).size());
				}
			}
		}
		assertTrue(fewest > 0);
		return fewest;
	}

	@Test
	public void googleMapabcAndTdtTilesAreTheSourcePicturesMergedAndCropped() throws Exception {
		TileMapParams google = GoogleTile.getGoogleDefaultTileMapParams();
		TileMapParams mapabc = MapabcTile.getMapabcDefaultTileMapParams();
		TileMapParams tdt = TdtTile.getTdtDefaultTileMapParams();
		// Origins 0.3 of a level-1 tile off the source's: every tile merges and crops source tiles.
		double shift = 0.3 * 256 * google.resolutions.get(13);
		TileMapParams mercator = StandIn.grid(102113, google.fullExtent, google.xorigin + shift, google.yorigin - shift,
				google.scales.get(12), google.scales.get(13));
		shift = 0.3 * 256 * tdt.resolutions.get(11);
		TileMapParams degrees = StandIn.grid(4326, tdt.fullExtent, tdt.xorigin + shift, tdt.yorigin - shift,
				tdt.scales.get(10), tdt.scales.get(11));
		String autonavi = "http://webst01.is.autonavi.com/appmaptile?style=";
		String tianditu = "http://t0.tianditu.com/DataServer?T=%s&X=%d&Y=%d&L=%d";
		String wmts = "http://t0.tianditu.cn/%s/wmts?TileCol=%d&TileRow=%d&TileMatrix=%d";
		// maker, source, source level of level 0, url of source tile (col, row, level)
		String gmap = "http://mt0.google.cn/vt/lyrs=%s&x=%d&y=%d&z=%d&s=";
		Object[][] cases = { { (Maker) GoogleTile::new, google, 12, gmap.replace("%s", "m") },
				{ (Maker) GoogleAnnoTile::new, google, 12, gmap.replace("%s", "h") },
				{ (Maker) GoogleImageTile::new, google, 12, gmap.replace("%s", "s") },
				{ (Maker) MapabcTile::new, mapabc, 12, autonavi + "7&x=%d&y=%d&z=%d" },
				{ (Maker) MapabcAnnoTile::new, mapabc, 12, autonavi + "8&x=%d&y=%d&z=%d" },
				{ (Maker) MapabcImageTile::new, mapabc, 12, autonavi + "6&x=%d&y=%d&z=%d" },
				// the service counts levels from 1 (below)
				{ (Maker) TdtTile::new, tdt, 10, tianditu.replace("%s", "vec_c") },
				{ (Maker) TdtAnnoTile::new, tdt, 10, tianditu.replace("%s", "cva_c") },
				{ (Maker) TdtImageTile::new, tdt, 10, wmts.replace("%s", "img_c") },
				{ (Maker) TdtImageAnnoTile::new, tdt, 10, wmts.replace("%s", "cia_c") } };
		for (Object[] c : cases) {
			TileMapParams src = (TileMapParams) c[1];
			String url = (String) c[3];
			int seen = exportAndCheck((Maker) c[0], src == tdt ? degrees : mercator, src,
					src == tdt ? StandIn.box(113, 22.5, 113.05, 22.55) : StandIn.box(12580000, 2580000, 12585000, 2585000), src,
					(Integer) c[2], false, r -> r,
					(col, row, level) -> String.format(url, col, row, level + (src == tdt ? 1 : 0)));
			assertTrue(url, seen > 1);
		}
	}

	/**
	 * Level 1 is 0.8 of a source tile 0.1 of one in from its corner, so tile (0, 0) lies inside
	 * source tile (0, 0): its bottom-right is the source's fill, not its border.
	 */
	@Test
	public void aTileInsideOneSourceTileIsCutFromIt() throws Exception {
		TileMapParams google = GoogleTile.getGoogleDefaultTileMapParams();
		double span = 256 * google.resolutions.get(13);
		TileMapParams des = StandIn.grid(102113, google.fullExtent, google.xorigin + 0.1 * span,
				google.yorigin - 0.1 * span, 0.8 * google.scales.get(12), 0.8 * google.scales.get(13));
		String workDir = Files.createTempDirectory("online").toString();
		double x = google.xorigin + 0.3 * span, y = google.yorigin - 0.3 * span;
		new GoogleTile(workDir, "map", des, google).exportCompactTileOfPartMap(StandIn.box(x, y - 1, x + 1, y),
				des.scales.subList(1, 2), EnumExportMode.enumExportMode_NewOverride);
		BufferedImage tile = ImageUtil.ByteToBufferedImage(new TileManager(workDir + "/map").getCompactMapTile(1, 0, 0));
		int fill = StandIn.picture("http://mt0.google.cn/vt/lyrs=m&x=0&y=0&z=13&s=").getRGB(128, 128);
		assertEquals(Integer.toHexString(fill), Integer.toHexString(tile.getRGB(255, 255)));
	}

	/** Exported again while the services can't be reached, each exporter keeps the tile it wrote. */
	@Test
	public void aFailedFetchKeepsTheTileInTheCache() throws Exception {
		TileMapParams des = StandIn.grid(4326, StandIn.box(113, 22.59, 113.02, 22.6), 0, 0, 25000);
		Object[][] cases = { { (Maker) TdtTile::new, TdtTile.getTdtDefaultTileMapParams() },
				{ (Maker) BaiduTile::new, BaiduTile.getBaiduDefaultTileMapParams() } };
		for (Object[] c : cases) {
			String workDir = Files.createTempDirectory("online").toString();
			ExportMapTileOnLine export = ((Maker) c[0]).make(workDir, "map", des, (TileMapParams) c[1]);
			StandIn.Export run = () -> export.exportCompactTileOfPartMap(des.fullExtent, des.scales,
					EnumExportMode.enumExportMode_NewOverride);
			run.run();
			byte[][] tiles = StandIn.unreachable(workDir + "/map", run);
			assertArrayEquals(export.getClass().getSimpleName(), tiles[0], tiles[1]);
		}
	}

	@Test
	public void baiduTilesAreTheSourcePicturesOfTheirRectangleInBaiduMercator() throws Exception {
		// 30000 is about 7.9 Baidu Mercator units a pixel here: Baidu level 15 (8 a pixel).
		TileMapParams des = StandIn.grid(4326, StandIn.box(113, 22.55, 113.05, 22.6), 0, 0, 60000, 30000);
		// The Baidu grid: 2^(18 - level) units a pixel, rows upward from 0.
		TileMapParams baidu = StandIn.grid(0, null, 0, 0);
		for (int level = 0; level < 20; level++)
			baidu.resolutions.add(Math.pow(2, 18 - level));
		UnaryOperator<Envelope> mercator = r -> {
			Point min = BaiduConvert.convertLL2MC(BaiduConvert.getBaiduGpsPointByGps(new Point(r.xmin, r.ymin)));
			Point max = BaiduConvert.convertLL2MC(BaiduConvert.getBaiduGpsPointByGps(new Point(r.xmax, r.ymax)));
			return StandIn.box(min.getX(), min.getY(), max.getX(), max.getY());
		};
		String tile = "http://online1.map.bdimg.com/tile/?qt=tile&x=%d&y=%d&z=%d&styles=";
		Object[][] cases = { { (Maker) BaiduTile::new, tile + "pl" }, { (Maker) BaiduAnnoTile::new, tile + "sl" },
				{ (Maker) BaiduImageTile::new, "http://shangetu1.map.bdimg.com/it/u=x=%d;y=%d;z=%d;type=sate&fm=46" } };
		for (Object[] c : cases) {
			exportAndCheck((Maker) c[0], des, BaiduTile.getBaiduDefaultTileMapParams(),
					StandIn.box(113.005, 22.565, 113.02, 22.58), baidu, 14, true, mercator,
					(col, row, level) -> String.format((String) c[1], col, row, level));
		}
	}
}
