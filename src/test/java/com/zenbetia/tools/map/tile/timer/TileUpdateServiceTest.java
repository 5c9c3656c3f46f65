package com.zenbetia.tools.map.tile.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.feature.Feature;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.map.tile.ExportMapTileBase;
import com.zenbetia.tools.tile.ImageUtil;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tileserver.StandInServer;

/**
 * J15 on the map-server path, J16 and J17: the edited features of the stand-in's layer valve
 * become rectangles, and their tiles are exported from the stand-in's map service.
 */
public class TileUpdateServiceTest
{
	private static HttpServer server;
	private static String docUrl;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = StandInServer.start(0, "stubs/tileserver/mapserver.json");
		docUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/basemap/MapServer";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/** Saves a document on the valve layer of the stand-in, read through the map server. */
	static TileUpdateDocInfo saveDoc(IWorkspace workspace, int execMode) throws Exception
	{
		TileUpdateCfgManager manager = new TileUpdateCfgManager(workspace, 2437);
		manager.init();
		TileUpdateDocInfo doc = new TileUpdateDocInfo();
		doc.docName = "basemap";
		doc.cachePath = Files.createTempDirectory("update").toString();
		doc.docUrl = docUrl;
		doc.srid = 2437;
		doc.dataTimeLength = 24;
		doc.execMode = execMode;
		// No database of its own: the edited features come from the map server.
		doc.dbInfo = new DB_INFO(null, null, null, null, 1, 2);
		TileUpdateDocInfo.FeatureCfg valve = new TileUpdateDocInfo.FeatureCfg();
		valve.className = "valve";
		valve.updateWhere = "EDITTIME > '{datetime}'";
		doc.featureCfgs.add(valve);
		manager.saveTileUpdateDocInfo(doc);
		return manager.getTileUpdateDocInfo().get(0);
	}

	/** The exported tile of valve 1 (490000, 3495000) at level 7 is the stand-in's own. */
	static void assertValveTileExported(String cachePath) throws Exception
	{
		byte[] tile = new TileManager(cachePath + "/basemap").getCompactMapTile(7, 189, 66);
		BufferedImage expected = ImageUtil.ByteToBufferedImage(ExportMapTileBase.getImageDataByUrl(docUrl + "/tile/7/189/66"));
		BufferedImage actual = ImageUtil.ByteToBufferedImage(tile);
		for (int i = 0; i < 256; i += 15)
			assertEquals(expected.getRGB(i, 255 - i), actual.getRGB(i, 255 - i));
	}

	@Test
	public void editedFeaturesOfTheMapServerAreExported() throws Exception
	{
		IWorkspace workspace = TileUpdateCfgManagerTest.workspace();
		TileUpdateDocInfo doc = saveDoc(workspace, 0);
		new CreateUpdateRect(workspace, new testTest.TempLogger()).createRect(doc);
		List<Feature> rects = workspace.getFeatureClass("tileupdate_rect").search(null);
		assertEquals(3, rects.size());
		Envelope first = rects.get(0).getGeometry().getEnvelope(0);
		assertArrayEquals(new double[] { 489994.99999, 3494994.99999, 490005.00001, 3495005.00001 },
				new double[] { first.xmin, first.ymin, first.xmax, first.ymax }, 1e-6);

		new TileUpdateByRect(workspace, new testTest.TempLogger()).updateTileByDoc(doc);
		for (Feature rect : workspace.getFeatureClass("tileupdate_rect").search(null))
			assertEquals(2, rect.getIntValue("hasoper"));
		assertValveTileExported(doc.cachePath);
	}

	/** testTimer and TileUpdateTimer run against the fixed database 127.0.0.1:1433 cszls0506. */
	@Test(timeout = 200000)
	public void timersExport() throws Exception
	{
		IWorkspace workspace = TileUpdateCfgManagerTest.workspace("127.0.0.1:1433:cszls0506");
		TileUpdateDocInfo doc = saveDoc(workspace, 1);
		testTimer.main(new String[0]);
		assertValveTileExported(doc.cachePath);

		workspace = TileUpdateCfgManagerTest.workspace("127.0.0.1:1433:cszls0506");
		doc = saveDoc(workspace, 1);
		TileUpdateTimer.main(new String[] { "sql", "127.0.0.1:1433:cszls0506", "sa", "<password>" });
		String bundle = doc.cachePath + "/basemap/_alllayers/L07";
		while (!new java.io.File(bundle).exists())
			Thread.sleep(1000);
		Thread.sleep(5000);
		assertValveTileExported(doc.cachePath);
	}
}
