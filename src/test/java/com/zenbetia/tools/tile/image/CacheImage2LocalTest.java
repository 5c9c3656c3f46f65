/*
 * Builds one shared cache from a drawn picture at 0.1 map units a pixel, with its tile origin at
 * the picture's top-left. It checks that tiles, the tile info and both local readers give the
 * picture's colour at each map point, and computes each expected colour through at and colour. Two
 * tests build small caches of their own instead: one for an extent that doesn't fit the picture,
 * and one for an extent of exactly whole tiles.
 */
package com.zenbetia.tools.tile.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.map.tile.LocalTileRead;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.arcgis.LocalTileMapRead;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cuts a 1200 x 680 picture of 4 x 4 coloured regions over x 100..220, y 200..268 (0.1 units a
 * pixel) into a cache, then reads the cache back every way the toolkit reads one.
 */
public class CacheImage2LocalTest {
	/**
	 * Folder of the shared cache, set by export before any test reads it.
	 */
	static String cacheDir;

	/** The picture's colour at its pixel (px, py): 4 x 4 regions of 300 x 170 pixels. */
	public static int colour(double px, double py) {
		// Red steps by 60 per 300-pixel column and green by 60 per 170-pixel row, both starting
		// from 40; blue is always 0x80. For example, pixel (1000, 500) is region (3, 2), with red
		// 220 and green 160.
		return 0xFF000000 | (40 + 60 * (int) (px / 300)) << 16 | (40 + 60 * (int) (py / 170)) << 8 | 0x80;
	}

	/** This test's picture colour at map (x, y). */
	static int at(double x, double y) {
		// x counts right from 100 and y down from 268, at ten pixels a unit: at(175, 210) is pixel
		// (750, 580), region (2, 3).
		return colour((x - 100) * 10, (268 - y) * 10);
	}

	/**
	 * Cuts the picture, at unit map units a pixel, into levels 0..2 of a cache with CacheImage2Local;
	 * a margin puts the tile origin that far above and left of the picture. Returns the cache folder.
	 */
	public static String exportPicture(String workDir, String mapName, int wkid, double xmin, double ymax,
			double unit, double margin) throws Exception {
		BufferedImage picture = new BufferedImage(1200, 680, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 680; y++)
			for (int x = 0; x < 1200; x++)
				picture.setRGB(x, y, colour(x, y));
		File png = new File(workDir, mapName + ".png");
		ImageIO.write(picture, "png", png);
		CacheImage2Local.DefaultTileOption option = new CacheImage2Local.DefaultTileOption();
		option.wkid = wkid;
		option.scales = 3;
		option.xmin = xmin;
		// The extent is the picture laid out at unit a pixel: with unit 0.1 and corner (100, 268),
		// it runs over x 100..220 and y 200..268.
		option.ymin = ymax - 680 * unit;
		option.xmax = xmin + 1200 * unit;
		option.ymax = ymax;
		TileMapParams params = CacheImage2Local.getImageDefaultTileMapParams(option);
		// With margin 0 the computed origin is kept; the shared cache shows it at (100, 268).
		if (margin > 0) {
			params.xorigin = xmin - margin;
			params.yorigin = ymax + margin;
		}
		CacheImage2Local export = new CacheImage2Local(workDir, mapName, png.getPath());
		export.setMaxThreadCnt(2);
		export.export(params, params, params.scales, 0, EnumExportMode.enumExportMode_NewOverride, false);
		return workDir + "/" + mapName;
	}

	@BeforeClass
	public static void export() throws Exception {
		cacheDir = exportPicture(Files.createTempDirectory("image").toString(), "picture", 4326, 100, 268, 0.1, 0);
	}

	@Test
	public void tilesShowThePictureWhereItLies() {
		TileManager manager = new TileManager(cacheDir);
		manager.ReadTileInfo();
		TileInfo info = manager.getTileInfo();
		assertEquals(100, info.origin.x, 0);
		assertEquals(268, info.origin.y, 0);
		assertEquals(3, info.lods.size());
		// Level 0 tiles span 25.6 units (0.1 a pixel) and level 2 tiles span 6.4 (0.025 a pixel).
		assertEquals(0.025, info.lods.get(2).resolution, 1e-12);
		assertEquals(2, info.lods.get(2).level);
		assertEquals("png", info.format);
		assertEquals(220, manager.getFullExtent().xmax, 0);
		// Level 0: tile (1, 2) starts at x 100 + 2 * 25.6, y 268 - 25.6; level 2: tile (7, 5).
		BufferedImage tile = ImageUtil.ByteToBufferedImage(manager.getCompactMapTile(0, 1, 2));
		// Pixel 100's centre is 100.5 × 0.1 = 10.05 units into the tile; in the level 2 tile, 122
		// × 0.025 = 3.05.
		assertEquals(at(151.2 + 10.05, 242.4 - 10.05), tile.getRGB(100, 100));
		tile = ImageUtil.ByteToBufferedImage(manager.getCompactMapTile(2, 7, 5));
		assertEquals(at(100 + 32 + 3.05, 268 - 44.8 - 3.05), tile.getRGB(122, 122));
	}

	@Test
	public void anExtentOfUnequalResolutionsWritesNoTiles() throws Exception {
		String workDir = Files.createTempDirectory("image").toString();
		BufferedImage picture = new BufferedImage(1200, 680, BufferedImage.TYPE_INT_ARGB);
		ImageIO.write(picture, "png", new File(workDir, "p.png"));
		CacheImage2Local.DefaultTileOption option = new CacheImage2Local.DefaultTileOption();
		option.scales = 2;
		option.xmax = 120;
		option.ymax = 100;
		// This extent doesn't give equal units a pixel for the 1200 x 680 picture, and the export
		// is expected to write nothing, so (0, 0, 0) reads back null.
		TileMapParams params = CacheImage2Local.getImageDefaultTileMapParams(option);
		new CacheImage2Local(workDir, "p", workDir + "/p.png").export(params, params, params.scales, 0,
				EnumExportMode.enumExportMode_NewOverride, false);
		assertNull(new TileManager(workDir + "/p").getCompactMapTile(0, 0, 0));
	}

	@Test
	public void anExtentOfWholeTilesExportsExactlyItsTiles() throws Exception {
		String workDir = Files.createTempDirectory("image").toString();
		BufferedImage picture = new BufferedImage(1024, 512, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 512; y++)
			for (int x = 0; x < 1024; x++)
				picture.setRGB(x, y, colour(x, y));
		ImageIO.write(picture, "png", new File(workDir, "w.png"));
		CacheImage2Local.DefaultTileOption option = new CacheImage2Local.DefaultTileOption();
		option.wkid = 3857;
		option.scales = 1;
		option.level0Width = 1024;
		option.xmax = 10240;
		option.ymax = 5120;
		TileMapParams params = CacheImage2Local.getImageDefaultTileMapParams(option);
		CacheImage2Local export = new CacheImage2Local(workDir, "w", workDir + "/w.png");
		export.export(params, params, params.scales, 0, EnumExportMode.enumExportMode_NewOverride, false);
		// 1024 x 512 pixels make 4 x 2 tiles of 256 pixels, so eight images are cut and eight
		// tiles written.
		assertEquals(8, export.imageCount);
		assertEquals(8, export._hasExportTileCnt);
		TileManager manager = new TileManager(workDir + "/w");
		// Tile row 1, column 3 starts at picture pixel (768, 256), so its pixel (232, 244) is
		// picture pixel (1000, 500). Row 2 and column 4 lie outside the grid and read back as
		// empty arrays, not null.
		assertEquals(colour(1000, 500), ImageUtil.ByteToBufferedImage(manager.getCompactMapTile(0, 1, 3)).getRGB(232, 244));
		assertEquals(0, manager.getCompactMapTile(0, 2, 0).length);
		assertEquals(0, manager.getCompactMapTile(0, 0, 4).length);
	}

	@Test
	public void localTileReadGivesAnAreaAsOneTileAndMapsPixels() {
		LocalTileRead.init(cacheDir);
		Envelope rect = new Envelope();
		rect.xmin = 140;
		rect.xmax = 140 + 51.2;
		rect.ymax = 250;
		rect.ymin = 250 - 51.2;
		// 51.2 units over a 256-pixel picture is 0.2 units a pixel, so pixel 25 lies 5 units right
		// of 140 and 5 units down from 250, and pixel 225 lies 45 units from each.
		BufferedImage area = ImageUtil.ByteToBufferedImage(new LocalTileRead().getImageByRect(rect, 1));
		assertEquals(256, area.getWidth());
		assertEquals(at(140 + 5, 250 - 5), area.getRGB(25, 25));
		assertEquals(at(140 + 45, 250 - 45), area.getRGB(225, 225));

		LocalTileRead read = new LocalTileRead();
		read.setCurrentLevel(0);
		// Each cached point gives the map position for the output pixel named by the first two
		// arguments. The expected colours use rounded positions, which fall in the same picture
		// regions.
		read.cacheSrcTilePixPos(0, 0, 105.05, 203.05);
		read.cacheSrcTilePixPos(1, 0, 215.05, 265.05);
		BufferedImage out = ImageUtil.createNullImage(2, 1);
		read.getImageDataFromCache(out, 2, 1);
		assertEquals(at(105, 203), out.getRGB(0, 0));
		assertEquals(at(215, 265), out.getRGB(1, 0));
	}

	@Test
	public void localTileMapReadGivesPixelsAndRegionsByCoordinate() {
		LocalTileMapRead.init(cacheDir);
		LocalTileMapRead read = new LocalTileMapRead();
		assertEquals(at(175.01, 210.01), read.getTileDataByXy(2, 175.01, 210.01).getRGB(0, 0));
		// A 64 x 64 picture of x 120..150 and y 260 down to 230 is about 0.47 units a pixel. Pixel
		// 4 lies near (121.9, 258.1) and pixel 60 near (148.1, 231.9); the assertions round these
		// to whole units in the same regions.
		BufferedImage region = read.getTileDataByXy(0, 64, 64, 120, 260, 150, 230);
		assertEquals(64, region.getWidth());
		assertEquals(at(122, 258), region.getRGB(4, 4));
		assertEquals(at(148, 232), region.getRGB(60, 60));

		read.setCurrentLevel(2);
		// At level 2 the cached point is read from that level's tiles into the single output
		// pixel.
		read.cacheSrcTilePixPos(0, 0, 101.01, 201.01);
		BufferedImage out = ImageUtil.createNullImage(1, 1);
		read.getImageDataFromCache(out, 1, 1);
		assertEquals(at(101, 201), out.getRGB(0, 0));
	}
}
