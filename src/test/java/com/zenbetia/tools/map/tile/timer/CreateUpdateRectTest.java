package com.zenbetia.tools.map.tile.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.db.IECityDb;
import com.zenbetia.feature.Feature;
import com.zenbetia.geometry.Envelope;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tileserver.StandInServer;

/**
 * Update rectangles on the database path. createRect reads the service description (layer ids)
 * from docUrl on either path, so the stand-in map server runs.
 */
public class CreateUpdateRectTest
{
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = StandInServer.start(0, "stubs/tileserver/mapserver.json");
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/**
	 * A and B, edited within the window, overlap each other and the pending rectangle: the three
	 * become one; the overlapping rectangle being exported (hasoper 1) stays as it is; C lies
	 * inside the done rectangle (2), which stays, and gets a pending rectangle of its own; D was
	 * edited before the window.
	 */
	@Test
	public void createRectFromDatabase() throws Exception
	{
		IWorkspace workspace = TileUpdateCfgManagerTest.workspace();
		TileUpdateCfgManager manager = new TileUpdateCfgManager(workspace, 2437);
		manager.init();
		IECityDb db = workspace.getDb();
		db.executeSqlNoQuery("create table net_nod (gid serial primary key, crttime timestamp, modtime timestamp, geom geometry(Point, 2437))");
		db.executeSqlNoQuery("insert into net_nod (crttime, modtime, geom) values"
				+ " (localtimestamp - interval '30 days', localtimestamp - interval '1 hour', 'SRID=2437;POINT(500000 3500000)'),"
				+ " (localtimestamp - interval '1 hour', null, 'SRID=2437;POINT(500003 3500003)'),"
				+ " (localtimestamp - interval '1 hour', null, 'SRID=2437;POINT(520000 3520000)'),"
				+ " (localtimestamp - interval '2 days', localtimestamp - interval '2 days', 'SRID=2437;POINT(600000 3600000)')");
		TileUpdateDocInfo doc = new TileUpdateDocInfo();
		doc.docName = "db";
		doc.srid = 2437;
		doc.dataTimeLength = 24;
		doc.docUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/basemap/MapServer";
		doc.dbInfo = db.getDbInfo();
		doc.featureCfgs.add(manager.getNetFCfgInfo("net"));
		manager.saveTileUpdateDocInfo(doc);
		db.executeSqlNoQuery("insert into tileupdate_rect (glid, hasoper, addtime, geom)"
				+ " select gid, h, localtimestamp, st_makeenvelope(x1, y1, x2, y2, 2437) from tileupdate_cfg,"
				+ " (values (0, 499990, 3499990, 500002, 3500002), (1, 500006, 3500006, 500020, 3500020),"
				+ " (2, 519000, 3519000, 521000, 3521000)) r(h, x1, y1, x2, y2)");

		new CreateUpdateRect(workspace, new testTest.TempLogger()).createRect(manager.getTileUpdateDocInfo().get(0));

		List<Feature> rects = workspace.getFeatureClass("tileupdate_rect").search(null);
		assertEquals(4, rects.size());
		assertEquals(1, rects.get(0).getIntValue("hasoper"));
		assertEquals(2, rects.get(1).getIntValue("hasoper"));
		assertEquals(0, rects.get(2).getIntValue("hasoper"));
		Envelope merged = rects.get(2).getGeometry().getEnvelope(0);
		assertArrayEquals(new double[] { 499990, 3499990, 500008.00001, 3500008.00001 },
				new double[] { merged.xmin, merged.ymin, merged.xmax, merged.ymax }, 1e-6);
		assertEquals(0, rects.get(3).getIntValue("hasoper"));
		Envelope c = rects.get(3).getGeometry().getEnvelope(0);
		assertArrayEquals(new double[] { 519994.99999, 3519994.99999, 520005.00001, 3520005.00001 },
				new double[] { c.xmin, c.ymin, c.xmax, c.ymax }, 1e-6);
	}
}
