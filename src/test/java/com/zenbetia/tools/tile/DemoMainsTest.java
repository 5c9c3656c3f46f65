package com.zenbetia.tools.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenbetia.map.tile.TileManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The demo mains run to their end in a scratch folder (their "E:\\06data\\map" is a folder name
 * there), the tile hosts reached through the stand-in.
 */
public class DemoMainsTest {
	@BeforeClass
	public static void start() throws Exception {
		StandIn.start();
	}

	/** Runs main of the class in folder dir; returns what it printed. */
	static String run(String mainClass, File dir) throws Exception {
		File log = new File(dir, "out.log");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass)
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(mainClass + " ended", process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	@Test
	public void demosRunToTheirEnd() throws Exception {
		// An empty server url: the error is printed and the run ends before any export.
		for (String demo : new String[] { "arcgis.CacheArcgisTile2Local", "arcgis.CacheArcServer2Local" }) {
			String printed = run("com.zenbetia.tools.tile." + demo, Files.createTempDirectory("demo").toFile());
			assertTrue(printed, printed.contains("EcityException: no protocol: ?f=json"));
			assertFalse(printed, printed.contains("开始导出"));
		}
		// Baidu imagery of Ningbo at six of Baidu's own scales
		File dir = Files.createTempDirectory("demo").toFile();
		String printed = run("com.zenbetia.tools.tile.baidu.ExportBaidu2Local", dir);
		assertTrue(printed, printed.contains("100.0%,214/214"));
		TileManager cache = new TileManager(new File(dir, "E:\\06data\\map/baidu_nb_4326").getPath());
		cache.ReadTileInfo();
		assertEquals(6, cache.getTileInfo().lods.size());
		assertEquals(256, ImageUtil.ByteToBufferedImage(cache.getCompactMapTile(5, 3, 5)).getWidth());
	}
}
