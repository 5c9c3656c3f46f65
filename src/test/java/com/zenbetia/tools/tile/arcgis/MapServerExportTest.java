package com.zenbetia.tools.tile.arcgis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.schemas.arcgis._10.HttpException;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.map.tile.arcgis.ArcServerTile;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.StandIn;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tileserver.StandInServer;

/**
 * Exports from the stand-in's map service (origin at its extent's top-left, levels
 * halving from scale 288571.87); every tile written is the service's own tile of that level, row
 * and column.
 */
public class MapServerExportTest {
	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
	}

	/**
	 * Counts the tiles over area at the two levels from level whose bytes (or decoded pixels) are
	 * the service's tile of that level, row and column.
	 */
	static int sameAsService(String cacheDir, int level, Envelope area, boolean pixels) {
		TileManager manager = new TileManager(cacheDir);
		manager.ReadTileInfo();
		double x0 = manager.getTileInfo().origin.x, y0 = manager.getTileInfo().origin.y;
		int count = 0;
		for (int l = level; l < level + 2; l++) {
			double span = 256 * manager.getTileInfo().lods.get(l).resolution;
			for (int row = (int) ((y0 - area.ymax) / span); row <= (int) ((y0 - area.ymin) / span); row++) {
				for (int col = (int) ((area.xmin - x0) / span); col <= (int) ((area.xmax - x0) / span); col++) {
					String tile = StandIn.mapServer + "/tile/" + l + "/" + row + "/" + col;
					byte[] written = manager.getCompactMapTile(l, row, col);
					if (pixels) {
						BufferedImage expected = StandIn.picture(tile);
						BufferedImage image = ImageUtil.ByteToBufferedImage(written);
						assertEquals(256, image.getWidth());
						for (int y = 0; y < 256; y++)
							for (int x = 0; x < 256; x++)
								assertEquals(tile + " " + x + "," + y, expected.getRGB(x, y), image.getRGB(x, y));
					} else {
						assertArrayEquals(tile, ExportTile2Local.getImageDataByUrl(tile), written);
					}
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void arcServerTileSlicesTheServicesExportIntoItsTiles() throws Exception {
		TileMapParams params = ArcServerTile.getArcgisDefaultTileMapParams(StandIn.mapServer);
		assertEquals(8, params.scales.size());
		String workDir = Files.createTempDirectory("arcserver").toString();
		ArcServerTile export = new ArcServerTile(workDir, "arc", params, StandIn.mapServer);
		export.setMaxThreadCnt(2);
		Envelope area = StandIn.box(500000, 3500000, 503000, 3502000);
		export.exportCompactTileOfPartMap(area, params.scales.subList(2, 4), EnumExportMode.enumExportMode_NewOverride);
		assertEquals(1 + 2, sameAsService(workDir + "/arc", 2, area, true));
		try {
			ArcServerTile.getArcgisDefaultTileMapParams(null);
			fail();
		} catch (HttpException e) {
			assertEquals("the map is not exsit!", e.getMessage());
		}
	}

	@Test
	public void aFailedExportLeavesNoSlicedTilesToTheNext() throws Exception {
		HttpServer server = StandInServer.start(0, "stubs/tileserver/mapserver.json");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/basemap/MapServer";
		TileMapParams params = ArcServerTile.getArcgisDefaultTileMapParams(url);
		String workDir = Files.createTempDirectory("arcserver").toString();
		ArcServerTile export = new ArcServerTile(workDir, "arc", params, url);
		// A file where level 0's folder goes makes writing fail after tile (0, 0) and its
		// neighbours were sliced.
		File level0 = new File(workDir + "/arc/_alllayers/L00");
		level0.getParentFile().mkdirs();
		level0.createNewFile();
		double x = params.xorigin + 1, y = params.yorigin - 1, span = 256 * params.resolutions.get(0);
		List<Double> scale0 = params.scales.subList(0, 1);
		try {
			export.exportCompactTileOfPartMap(StandIn.box(x, y - 1, x + 1, y), scale0, EnumExportMode.enumExportMode_NewOverride);
			fail();
		} catch (EcityException e) {
		}
		level0.delete();
		server.stop(0);
		// With the service gone, the next export can write tile (0, 1) only from those slices, and it
		// fails as that tile's picture can't be had.
		Envelope tile01 = StandIn.box(x + span, y - 1, x + span + 1, y);
		try {
			export.exportCompactTileOfPartMap(tile01, scale0, EnumExportMode.enumExportMode_NewOverride);
			fail();
		} catch (EcityException e) {
			assertEquals("1 tiles failed", e.getMessage());
		}
		assertNull(new TileManager(workDir + "/arc").getCompactMapTile(0, 0, 1));
	}

	@Test
	public void cachedTileExportersCopyTheServicesTiles() throws Exception {
		TileMapParams params = CacheArcgisTile2Local.getArcgisDefaultTileMapParams(StandIn.mapServer);
		String workDir = Files.createTempDirectory("cache").toString();
		CacheArcgisTile2Local export = new CacheArcgisTile2Local(workDir, "arcgis", null, StandIn.mapServer);
		// levels 0 and 1 over the service's extent: 3 x 2 and 6 x 4 tiles
		export.export(params, params, params.scales.subList(0, 2), 0, EnumExportMode.enumExportMode_NewOverride, false);
		assertEquals(30, sameAsService(workDir + "/arcgis", 0, params.fullExtent, false));

		CacheArcServer2Local.DefaultOption option = new CacheArcServer2Local.DefaultOption();
		option.serverUrl = StandIn.mapServer;
		option.minScale = 288571.8682214356;
		option.maxScale = option.minScale / 8;
		params = CacheArcServer2Local.getArcgisDefaultTileMapParams(option);
		// Halving down to the first scale below maxScale: levels 0 to 4 of the service.
		assertEquals(5, params.scales.size());
		new CacheArcServer2Local(workDir, "arcserver", null, StandIn.mapServer).export(params, params,
				params.scales.subList(0, 2), 0, EnumExportMode.enumExportMode_NewOverride, false);
		assertEquals(30, sameAsService(workDir + "/arcserver", 0, params.fullExtent, false));
		option.maxScale = option.minScale / 3;
		try {
			CacheArcServer2Local.getArcgisDefaultTileMapParams(option);
			fail();
		} catch (EcityException e) {
			assertEquals("最小比例应该是最大比例的2的N次方", e.getMessage());
		}
	}
}
