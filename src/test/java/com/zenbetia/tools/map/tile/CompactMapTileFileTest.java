/*
 * Writes tiles into compact bundle files under a level directory and reads them back through
 * getTile, including a rewrite of one slot and reads of empty slots. It also pins how
 * getCompactTileFilePath names bundles.
 */
package com.zenbetia.tools.map.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CompactMapTileFileTest {

	private static CompactMapTileFile.TileInfo tile(int row, int col, String text) {
		CompactMapTileFile.TileInfo tile = new CompactMapTileFile.TileInfo();
		tile.row = row;
		tile.col = col;
		tile.data = text.getBytes();
		return tile;
	}

	@Test
	public void writesTwoBundlesRewritesOneAndReadsBack() throws Exception {
		String dir = Files.createTempDirectory("bundle").toString();
		CompactMapTileFile file = new CompactMapTileFile(dir);
		List<CompactMapTileFile.TileInfo> tiles = new ArrayList<CompactMapTileFile.TileInfo>();
		tiles.add(tile(0, 0, "r0c0"));
		tiles.add(tile(2, 1, "r2c1-first"));
		tiles.add(tile(127, 127, "r127c127"));
		tiles.add(tile(130, 5, "second bundle"));
		file.writeTiles(3, tiles);
		// writeTiles consumes the list and leaves it empty, so the same list can be refilled for
		// the second write.
		assertEquals(0, tiles.size());
		// Rows 0 to 127 share one bundle and row 130 starts the next, so the four tiles make two
		// files.
		assertEquals(2, new File(dir, "_alllayers/L03").list((d, n) -> n.endsWith(".bundle")).length);

		// Rewrites one slot of the first bundle: the other slots keep their tiles.
		tiles.add(tile(2, 1, "r2c1-second, longer"));
		file.writeTiles(3, tiles);

		assertArrayEquals("r0c0".getBytes(), file.getTile(3, 0, 0));
		assertArrayEquals("r2c1-second, longer".getBytes(), file.getTile(3, 2, 1));
		assertArrayEquals("r127c127".getBytes(), file.getTile(3, 127, 127));
		assertArrayEquals("second bundle".getBytes(), file.getTile(3, 130, 5));
		// An empty slot in a bundle that exists reads as a zero-length array, not null.
		assertEquals(0, file.getTile(3, 1, 2).length);
		assertEquals(0, file.getTile(3, 131, 5).length);
	}

	@Test
	public void bundleNamesFollowLevelRowAndColumnGroups() {
		CompactMapTileFile file = new CompactMapTileFile("c");
		// Row 300 and column 129 fall in the groups that start at 256 and 128, written in hex as
		// 0100 and 0080.
		assertEquals("c/_alllayers/L05/R0100C0080", file.getCompactTileFilePath(5, 300, 129));
		assertEquals("c/_alllayers/L23/R0000C0000", file.getCompactTileFilePath(123, 127, 0));
	}
}
