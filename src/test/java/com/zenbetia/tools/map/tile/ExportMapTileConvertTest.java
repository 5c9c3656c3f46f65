package com.zenbetia.tools.map.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Point;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.coordinateconvert.ConvertBase;
import com.zenbetia.tools.coordinateconvert.ConvertBaseTest;
import com.zenbetia.tools.tile.ExportTile2Local;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.StandIn;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;
import com.zenbetia.tools.tile.image.CacheImage2LocalTest;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Reprojects a cache of CacheImage2LocalTest's picture with the seven parameters of
 * ExportMapabc2Local.main, and finds each region's colour where the conversion puts it.
 */
public class ExportMapTileConvertTest {

	/** Where the conversion of the given mode takes a source point. */
	static Point forward(ConvertBase convert, int mode, double x, double y) {
		if (mode == ExportMapTileConvert.CONVERT_MODE_LOC2BL)
			return convert.convert2BL(x, y);
		if (mode == ExportMapTileConvert.CONVERT_MODE_BL2LOC)
			return convert.convert2XY(x, y);
		return new Point(x, y);
	}

	/**
	 * The source picture lies at unit units a pixel with its top-left at (xmin, ymax), its tile
	 * origin margin units above and left of that; the new cache's level 0 is desRes units a pixel.
	 * Returns the colour of the new cache's level 0 at each source pixel of probes.
	 */
	static int[] convertAndCheck(int mode, boolean byPix, int srcWkid, int desWkid, double xmin, double ymax,
			double unit, double desRes, double margin, double[]... probes) throws Exception {
		String workDir = Files.createTempDirectory("convert").toString();
		String srcDir = CacheImage2LocalTest.exportPicture(workDir, "src", srcWkid, xmin, ymax, unit, margin);
		ConvertBase convert = new ConvertBase(ConvertBaseTest.sevenParams(0));

		Envelope extent = new Envelope();
		extent.xmin = extent.ymin = Double.MAX_VALUE;
		extent.xmax = extent.ymax = -Double.MAX_VALUE;
		for (double[] corner : new double[][] { { 0, 0 }, { 1200, 0 }, { 0, 680 }, { 1200, 680 } }) {
			Point p = forward(convert, mode, xmin + corner[0] * unit, ymax - corner[1] * unit);
			extent.xmin = Math.min(extent.xmin, p.x);
			extent.xmax = Math.max(extent.xmax, p.x);
			extent.ymin = Math.min(extent.ymin, p.y);
			extent.ymax = Math.max(extent.ymax, p.y);
		}
		TileManager src = new TileManager(srcDir);
		src.ReadTileInfo();
		TileMapParams des = new TileMapParams();
		des.wkid = desWkid;
		des.format = "png";
		des.dpi = 96;
		des.width = des.height = 256;
		des.fullExtent = extent;
		des.xorigin = extent.xmin - 10 * desRes;
		des.yorigin = extent.ymax + 10 * desRes;
		des.resolutions = new ArrayList<Double>();
		for (int i = 0; i < 3; i++) {
			des.scales.add(src.getTileInfo().lods.get(i).scale);
			des.resolutions.add(desRes / (1 << i));
		}
		ExportMapTileConvert export = new ExportMapTileConvert(workDir, "des", des, srcDir, mode, "", ConvertBaseTest.sevenParams(0),
				byPix);
		export.exportCompactTileOfPartMap(extent, Arrays.asList(des.scales.get(0)),
				EnumExportMode.enumExportMode_NewOverride);

		TileManager result = new TileManager(workDir + "/des");
		result.ReadTileInfo();
		TileInfo info = result.getTileInfo();
		double tileSize = 256 * desRes;
		double[][] points = new double[16 + probes.length][];
		for (int k = 0; k < points.length; k++)
			points[k] = k < 16 ? new double[] { 150 + 300 * (k / 4), 85 + 170 * (k % 4) } : probes[k - 16];
		int[] colours = new int[points.length];
		for (int k = 0; k < points.length; k++) {
			Point p = forward(convert, mode, xmin + points[k][0] * unit, ymax - points[k][1] * unit);
			int row = (int) ((info.origin.y - p.y) / tileSize);
			int col = (int) ((p.x - info.origin.x) / tileSize);
			int pixX = (int) ((p.x - info.origin.x - col * tileSize) / desRes);
			int pixY = (int) ((info.origin.y - p.y - row * tileSize) / desRes);
			byte[] tile = result.getCompactMapTile(0, row, col);
			colours[k] = ImageUtil.ByteToBufferedImage(tile).getRGB(pixX, pixY);
			if (k < 16)
				assertEquals("mode " + mode + " region " + k, CacheImage2LocalTest.colour(points[k][0], points[k][1]),
						colours[k]);
		}
		return Arrays.copyOfRange(colours, 16, colours.length);
	}

	@Test
	public void pixelModeMovesEverySourcePixelToItsNewPlace() throws Exception {
		convertAndCheck(ExportMapTileConvert.CONVERT_MODE_LOC2BL, true, 2437, 4326, 500000, 3500068, 0.1, 2e-6, 51.2);
		convertAndCheck(ExportMapTileConvert.CONVERT_MODE_BL2LOC, true, 4326, 2437, 120.5, 31.5, 1e-6, 0.25, 5.12e-4);
		convertAndCheck(ExportMapTileConvert.CONVERT_MODE_NULL, true, 2437, 2437, 500000, 3500068, 0.1, 0.2, 51.2);
	}

	/**
	 * Writes tiles as level 0 of the cache workDir/src: 64-pixel tiles at 1 unit a pixel over
	 * extent, its tile origin the extent's top-left corner. Returns the cache's grid.
	 */
	static TileMapParams writeSource(String workDir, Envelope extent, List<CompactMapTileFile.TileInfo> tiles)
			throws Exception {
		TileMapParams src = StandIn.grid(2437, extent, 0, extent.ymax, 1000);
		src.width = src.height = 64;
		src.resolutions.add(1.0);
		new TileManager(workDir + "/src").WriteTileInfo(ExportTile2Local.createTileInfo(src), src.fullExtent);
		new CompactMapTileFile(workDir + "/src").writeTiles(0, tiles);
		return src;
	}

	/**
	 * 2 x 10 source tiles of 64 pixels, the top row red and the bottom row blue, go into tiles of 8
	 * whose rows lie half a tile lower: the first row alone fills more than the 600 tiles held, so
	 * those along the seam are spilled to files before the bottom row meets them again.
	 */
	@Test
	public void pixelModeKeepsTheTilesItSpilledToFiles() throws Exception {
		List<CompactMapTileFile.TileInfo> tiles = new ArrayList<CompactMapTileFile.TileInfo>();
		for (int k = 0; k < 20; k++) {
			BufferedImage image = ImageUtil.createNullImage(64, 64);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(k < 10 ? java.awt.Color.RED : java.awt.Color.BLUE);
			g.fillRect(0, 0, 64, 64);
			CompactMapTileFile.TileInfo tile = new CompactMapTileFile.TileInfo();
			tile.row = k / 10;
			tile.col = k % 10;
			tile.data = ImageUtil.BufferedImageToByte(image, "png");
			tiles.add(tile);
		}
		String workDir = Files.createTempDirectory("convert").toString();
		TileMapParams src = writeSource(workDir, StandIn.box(0, 385, 639, 512), tiles);
		TileMapParams des = StandIn.grid(2437, src.fullExtent, 0, 512 + 4, 1000);
		des.width = des.height = 8;
		des.resolutions.add(1.0);
		new ExportMapTileConvert(workDir, "des", des, workDir + "/src", ExportMapTileConvert.CONVERT_MODE_NULL, "", null,
				true).exportCompactTileOfPartMap(des.fullExtent, des.scales, EnumExportMode.enumExportMode_NewOverride);
		// Tile (8, 0): source row 0's pixels above its middle, row 1's below.
		BufferedImage seam = ImageUtil.ByteToBufferedImage(new TileManager(workDir + "/des").getCompactMapTile(0, 8, 0));
		assertEquals(java.awt.Color.RED.getRGB(), seam.getRGB(0, 0));
		assertEquals(java.awt.Color.BLUE.getRGB(), seam.getRGB(0, 4));
	}

	/** Of 2 x 2 source tiles only (0, 0) is there: pixel mode writes that tile alone. */
	@Test
	public void pixelModeWritesNoTileWhereTheSourceHasNone() throws Exception {
		CompactMapTileFile.TileInfo tile = new CompactMapTileFile.TileInfo();
		tile.data = ImageUtil.BufferedImageToByte(ImageUtil.createNullImage(64, 64), "png");
		String workDir = Files.createTempDirectory("convert").toString();
		TileMapParams src = writeSource(workDir, StandIn.box(0, 1, 127, 128),
				new ArrayList<CompactMapTileFile.TileInfo>(Arrays.asList(tile)));
		new ExportMapTileConvert(workDir, "des", src, workDir + "/src", ExportMapTileConvert.CONVERT_MODE_NULL, "", null,
				true).exportCompactTileOfPartMap(src.fullExtent, src.scales, EnumExportMode.enumExportMode_NewOverride);
		TileManager des = new TileManager(workDir + "/des");
		assertNotNull(ImageUtil.ByteToBufferedImage(des.getCompactMapTile(0, 0, 0)));
		assertNull(ImageUtil.ByteToBufferedImage(des.getCompactMapTile(0, 1, 1)));
	}

	@Test
	public void rectModeReadsEachNewTileFromTheSourceArea() throws Exception {
		convertAndCheck(ExportMapTileConvert.CONVERT_MODE_LOC2BL, false, 2437, 4326, 500000, 3500068, 0.1, 2e-6, 51.2);
		convertAndCheck(ExportMapTileConvert.CONVERT_MODE_BL2LOC, false, 4326, 2437, 120.5, 31.5, 1e-6, 0.25, 5.12e-4);
		convertAndCheck(ExportMapTileConvert.CONVERT_MODE_NULL, false, 2437, 2437, 500000, 3500068, 0.1, 0.2, 51.2);
	}

	@Test
	public void rectModeShowsTheSourceAlongItsLeftAndTopEdges() throws Exception {
		// The source's tile origin is the picture's top-left, so the new tile 0/0/0 starts above and
		// left of it: 6 px inside and outside each edge, and 6 px left of a colour edge.
		int[] colours = convertAndCheck(ExportMapTileConvert.CONVERT_MODE_LOC2BL, false, 2437, 4326, 500000,
				3500068, 0.1, 2e-6, 0, new double[] { 6, 40 }, new double[] { -6, 40 }, new double[] { 294, 6 },
				new double[] { 294, -6 });
		assertEquals(CacheImage2LocalTest.colour(6, 40), colours[0]);
		assertEquals(0, colours[1]);
		assertEquals(CacheImage2LocalTest.colour(294, 6), colours[2]);
		assertEquals(0, colours[3]);
	}
}
