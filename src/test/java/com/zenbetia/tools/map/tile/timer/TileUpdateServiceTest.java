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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tileserver.StandInServer;

/**
 * Update rectangles on the map-server path, their export and the timer service: the edited
 * features of the stand-in's layer valve become rectangles, and their tiles are exported from the
 * stand-in's map service. The stand-in also serves its copy "east", whose tile origin lies 1000 m
 * further east.
 */
public class TileUpdateServiceTest
{
	private static HttpServer server;
	private static String docUrl;

	@BeforeClass
	public static void startServer() throws Exception
	{
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/tileserver/mapserver.json")), StandardCharsets.UTF_8));
		JSONObject east = new JSONObject(data.getJSONObject("basemap").toString());
		JSONObject origin = east.getJSONObject("tileInfo").getJSONObject("origin");
		origin.put("x", origin.getDouble("x") + 1000);
		Path file = Files.createTempFile("services", ".json");
		Files.write(file, data.put("east", east).toString().getBytes(StandardCharsets.UTF_8));
		server = StandInServer.start(0, file.toString());
		docUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/basemap/MapServer";
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/** Saves a document on the valve layer of the stand-in, read through the map server. */
	static TileUpdateDocInfo saveDoc(IWorkspace workspace, String docName, int execMode, int timing) throws Exception
	{
		TileUpdateCfgManager manager = new TileUpdateCfgManager(workspace, 2437);
		manager.init();
		TileUpdateDocInfo doc = new TileUpdateDocInfo();
		doc.docName = docName;
		doc.cachePath = Files.createTempDirectory("update").toString();
		doc.docUrl = docUrl;
		doc.srid = 2437;
		doc.dataTimeLength = 24;
		doc.execMode = execMode;
		doc.timing = timing;
		// No database of its own: the edited features come from the map server.
		doc.dbInfo = new DB_INFO(null, null, null, null, 1, 2);
		TileUpdateDocInfo.FeatureCfg valve = new TileUpdateDocInfo.FeatureCfg();
		valve.className = "valve";
		valve.updateWhere = "EDITTIME > '{datetime}'";
		doc.featureCfgs.add(valve);
		manager.saveTileUpdateDocInfo(doc);
		for (TileUpdateDocInfo saved : manager.getTileUpdateDocInfo())
			if (saved.docName.equals(docName))
				return saved;
		return null;
	}

	/** The exported tile at level 7, row, col of the document is its service's own. */
	static void assertTileExported(TileUpdateDocInfo doc, int row, int col) throws Exception
	{
		byte[] tile = new TileManager(doc.cachePath + "/" + doc.docName).getCompactMapTile(7, row, col);
		BufferedImage expected = ImageUtil.ByteToBufferedImage(ExportMapTileBase.getImageDataByUrl(doc.docUrl + "/tile/7/" + row + "/" + col));
		BufferedImage actual = ImageUtil.ByteToBufferedImage(tile);
		for (int i = 0; i < 256; i += 15)
			assertEquals(expected.getRGB(i, 255 - i), actual.getRGB(i, 255 - i));
	}

	/** The exported tile of valve 1 (490000, 3495000) at level 7 is the stand-in's own. */
	static void assertValveTileExported(TileUpdateDocInfo doc) throws Exception
	{
		assertTileExported(doc, 189, 66);
	}

	@Test
	public void editedFeaturesOfTheMapServerAreExported() throws Exception
	{
		IWorkspace workspace = TileUpdateCfgManagerTest.workspace();
		TileUpdateDocInfo doc = saveDoc(workspace, "basemap", 0, 0);
		new CreateUpdateRect(workspace, new testTest.TempLogger()).createRect(doc);
		List<Feature> rects = workspace.getFeatureClass("tileupdate_rect").search(null);
		assertEquals(3, rects.size());
		Envelope first = rects.get(0).getGeometry().getEnvelope(0);
		assertArrayEquals(new double[] { 489994.99999, 3494994.99999, 490005.00001, 3495005.00001 },
				new double[] { first.xmin, first.ymin, first.xmax, first.ymax }, 1e-6);

		// An export that fails (no such service) puts its rectangles back to pending.
		doc.docUrl = docUrl.replace("basemap", "gone");
		new TileUpdateByRect(workspace, new testTest.TempLogger()).updateTileByDoc(doc);
		for (Feature rect : workspace.getFeatureClass("tileupdate_rect").search(null))
			assertEquals(0, rect.getIntValue("hasoper"));
		doc.docUrl = docUrl;
		new TileUpdateByRect(workspace, new testTest.TempLogger()).updateTileByDoc(doc);
		for (Feature rect : workspace.getFeatureClass("tileupdate_rect").search(null))
			assertEquals(2, rect.getIntValue("hasoper"));
		assertValveTileExported(doc);
	}

	/** A daily, a polling and a run-once document, all due, run on one tick of the timer. */
	@Test
	public void everyDueDocumentRunsOnOneTick() throws Exception
	{
		IWorkspace workspace = TileUpdateCfgManagerTest.workspace();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		List<TileUpdateDocInfo> docs = Arrays.asList(saveDoc(workspace, "daily", 0, hour), saveDoc(workspace, "poll", 1, 0),
				saveDoc(workspace, "once", 2, hour));
		new TileUpdateTimer(workspace, new testTest.TempLogger()).new ExecTask().run();
		for (TileUpdateDocInfo doc : docs)
			assertValveTileExported(doc);
	}

	/**
	 * Valve 1's block of tiles sliced from basemap at level 7 (rows 189-192, cols 66-69) reaches
	 * east's tile (189, 68), exported next: it must be east's own.
	 */
	@Test
	public void eachExportUsesItsOwnServicesTiles() throws Exception
	{
		TileUpdateByRect update = new TileUpdateByRect(null, new testTest.TempLogger());
		TileUpdateDocInfo[] docs = new TileUpdateDocInfo[2];
		double[] xs = { 490000, 480857.89 + 68.5 * 256 * 0.5964957773685463 };
		for (int i = 0; i < 2; i++)
		{
			docs[i] = new TileUpdateDocInfo();
			docs[i].docName = i == 0 ? "basemap" : "east";
			docs[i].cachePath = Files.createTempDirectory("update").toString();
			docs[i].docUrl = docUrl.replace("basemap", docs[i].docName);
			Envelope envelope = new Envelope();
			envelope.xmin = xs[i] - 5;
			envelope.xmax = xs[i] + 5;
			envelope.ymin = 3494995;
			envelope.ymax = 3495005;
			update.updateTileByRect(docs[i], envelope);
		}
		assertValveTileExported(docs[0]);
		assertTileExported(docs[1], 189, 68);
	}

	/** testTimer and TileUpdateTimer run against the fixed database 127.0.0.1:1433 cszls0506. */
	@Test(timeout = 200000)
	public void timersExport() throws Exception
	{
		IWorkspace workspace = TileUpdateCfgManagerTest.workspace("127.0.0.1:1433:cszls0506");
		TileUpdateDocInfo doc = saveDoc(workspace, "basemap", 1, 0);
		testTimer.main(new String[0]);
		assertValveTileExported(doc);

		workspace = TileUpdateCfgManagerTest.workspace("127.0.0.1:1433:cszls0506");
		doc = saveDoc(workspace, "basemap", 1, 0);
		TileUpdateTimer.main(new String[] { "sql", "127.0.0.1:1433:cszls0506", "sa", "<password>" });
		String bundle = doc.cachePath + "/basemap/_alllayers/L07";
		while (!new java.io.File(bundle).exists())
			Thread.sleep(1000);
		Thread.sleep(5000);
		assertValveTileExported(doc);
	}
}
