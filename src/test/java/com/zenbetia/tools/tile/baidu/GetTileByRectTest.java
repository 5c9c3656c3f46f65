/*
 * Checks two rectangle readers against the same expectations: each joins the tiles over one
 * square, or a 2 x 2 block of squares, into a picture of the asked size. Each picks level 15 for a
 * 2048-unit square and 14 for a 3000-unit one, and each one's main prints a 3 x 2 grid of tile
 * offsets and addresses. check cuts a returned picture into one cell per rectangle and passes each
 * cell to StandIn.check.
 */
package com.zenbetia.tools.tile.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.online.BaiduGetTileByRect;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two Baidu rectangle readers give the Baidu tiles' pictures over a Baidu Mercator
 * rectangle (level 15: 8 units a pixel, tiles of 2048 units counted from 0, rows upward).
 */
public class GetTileByRectTest {
	/**
	 * Address patterns for the vector and satellite tiles; check fills them with column, row and
	 * level, in that order.
	 */
	static final String TILE = "http://online1.map.bdimg.com/tile/?qt=tile&x=%d&y=%d&z=%d&styles=pl";
	static final String IMAGE = "http://shangetu1.map.bdimg.com/it/u=x=%d;y=%d;z=%d;type=sate&fm=46";

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
	}

	/** A 2048-unit square (256 pixels at level 15) whose corner is x, y. */
	static Envelope square(double x, double y) {
		Envelope rect = new Envelope();
		rect.xmin = x;
		rect.ymin = y;
		rect.xmax = x + 2048;
		rect.ymax = y + 2048;
		return rect;
	}

	/**
	 * Rectangles fill the cells row by row, two to a row: index 0 is top-left, 1 top-right, 2
	 * bottom-left and 3 bottom-right. A single rectangle takes the whole picture, and with size
	 * 1024 and four rectangles each cell is 512 pixels.
	 */
	static void check(byte[] data, int size, List<Envelope> rects, String url) {
		BufferedImage image = ImageUtil.ByteToBufferedImage(data);
		assertEquals(size, image.getWidth());
		assertEquals(size, image.getHeight());
		int cell = rects.size() == 1 ? size : size / 2;
		for (int i = 0; i < rects.size(); i++) {
			BufferedImage part = image.getSubimage(i % 2 * cell, i / 2 * cell, cell, cell);
			assertTrue(StandIn.check(part, rects.get(i), 0, 0, 2048, true, 15,
					(col, row, level) -> String.format(url, col, row, level)).size() > 1);
		}
	}

	@Test
	public void bothReadersGiveTheTilesOverARectangleAndFindItsLevel() throws Exception {
		// Neither corner lies on a tile boundary: 12582000.5 / 2048 is about 6143.55 and
		// 2580700.25 / 2048 about 1260.1, so each square straddles two tile columns and two tile
		// rows. four is in check's cell order, so four.subList(2, 3) is square(x, y) itself.
		double x = 12582000.5, y = 2580700.25;
		List<Envelope> four = Arrays.asList(square(x, y + 2048), square(x + 2048, y + 2048), square(x, y),
				square(x + 2048, y));
		GetTileByRect tiles = new GetTileByRect();
		check(tiles.getTileByRect(square(x, y), 15, "vector"), 256, four.subList(2, 3), TILE);
		check(tiles.getTileByRect(four, 15, "image"), 1024, four, IMAGE);
		assertEquals(15, tiles.getTileLevelByImageRect(square(x, y)));
		assertEquals(14, tiles.getTileLevelByImageRect(box(x, y, 3000)));

		BaiduGetTileByRect baidu = new BaiduGetTileByRect();
		check(baidu.getTileByRect(square(x, y), 15, "image"), 256, four.subList(2, 3), IMAGE);
		check(baidu.getTileByRect(four, 15, "vector"), 1024, four, TILE);
		assertEquals(15, baidu.getTileLevelByImageRect(square(x, y)));
		assertEquals(14, baidu.getTileLevelByImageRect(box(x, y, 3000)));
	}

	static Envelope box(double x, double y, double size) {
		Envelope rect = square(x, y);
		rect.xmax = x + size;
		rect.ymax = y + size;
		return rect;
	}

	@Test
	public void theMainsPrintTheirGrids() {
		// 512 x 256 pixels about (13426028.36, 3709013.38) at level 11: columns 408-410, rows 113
		// and 112, each tile's top-left corner in pixels from that point.
		PrintStream out = System.out;
		for (Runnable main : new Runnable[] { () -> GetTileByRect.main(null), () -> BaiduGetTileByRect.main(null) }) {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Output goes to a capture and is restored in finally, so a failing main still leaves
			// System.out as it was.
			System.setOut(new PrintStream(printed, true));
			try {
				main.run();
			} finally {
				System.setOut(out);
			}
			// The six lines are the 3 x 2 tiles with row 113 first; the last line's host differs
			// from the first's.
			String[] lines = printed.toString().trim().split("\\R");
			assertEquals(6, lines.length);
			assertEquals("-442.0,-207.0,http://online1.map.bdimg.com/tile/?qt=tile&x=408&y=113&z=11&styles=pl"
					+ "&scaler=1&udt=20150528", lines[0]);
			assertTrue(lines[5].startsWith("70.0,49.0,http://online2.map.bdimg.com/tile/?qt=tile&x=410&y=112&z=11&"));
		}
	}
}
