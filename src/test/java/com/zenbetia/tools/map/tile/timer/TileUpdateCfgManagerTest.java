/*
 * Tests TileUpdateCfgManager against a PostgreSQL workspace. workspace() connects and drops the
 * tile-update tables, so each test starts with none of them and init must create them.
 * initSaveLoadDelete runs init, save, load, save again and delete in that order on one document,
 * checking that its fields and feature configs survive the round trip and that its number stays
 * fixed. base64LineWrapped needs no database and checks only the encoding of feature configs.
 */
package com.zenbetia.tools.map.tile.timer;

import static org.junit.Assert.assertEquals;

import com.zenbetia.datasource.ConnectionProperty;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datasource.WorkspaceFactory;
import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.exception.EcityException;

import java.util.List;

import org.junit.Test;

/**
 * The tile-update configuration against the test database that .ci/pg-setup.sh makes
 * (-Dtiletest.db=host:port:database moves it).
 */
public class TileUpdateCfgManagerTest
{
	/** A workspace on the test database, without the tables the tests make. */
	static IWorkspace workspace() throws EcityException
	{
		// The system property gives host:port:database, and the test database is the default when
		// it is not set.
		return workspace(System.getProperty("tiletest.db", "127.0.0.1:1433:tiletest"));
	}

	static IWorkspace workspace(String url) throws EcityException
	{
		ConnectionProperty conn = new ConnectionProperty();
		conn.connectionmode = "gdb";
		conn.dbInfo = new DB_INFO("postgresql", url, "sa", "<password>", 1, 2);
		IWorkspace workspace = WorkspaceFactory.getWorkspace(conn);
		// net_nod is dropped too because CreateUpdateRectTest creates it in the same database.
		workspace.getDb().executeSqlNoQuery("drop table if exists tileupdate_cfg, tileupdate_cfg_f, tileupdate_rect, net_nod");
		return workspace;
	}

	@Test
	public void initSaveLoadDelete() throws Exception
	{
		IWorkspace workspace = workspace();
		TileUpdateCfgManager manager = new TileUpdateCfgManager(workspace, 2437);
		manager.init();
		workspace.getTableClass("tileupdate_cfg");
		workspace.getTableClass("tileupdate_cfg_f");
		workspace.getFeatureClass("tileupdate_rect");

		TileUpdateDocInfo doc = new TileUpdateDocInfo();
		doc.docName = "doc";
		doc.cachePath = "/tmp/cache";
		doc.dbInfo = new DB_INFO("sql", "127.0.0.1:1433:db", "user", "psw", 1, 2);
		doc.featureCfgs.add(manager.getNetFCfgInfo("net"));
		TileUpdateDocInfo.FeatureCfg pipe = new TileUpdateDocInfo.FeatureCfg();
		pipe.className = "管线";
		// The 200-character condition is compared after loading, so a long updateWhere must come
		// back whole from its stored form.
		pipe.updateWhere = "note = '" + "x".repeat(200) + "'";
		doc.featureCfgs.add(pipe);
		manager.saveTileUpdateDocInfo(doc);
		// docNo is assigned when the document is saved and is read back here to follow the same
		// document through the later steps.
		long docNo = manager.getTileUpdateDocInfo().get(0).docNo;
		assertEquals(2, manager.getTileUpdateDocInfo().get(0).featureCfgs.size());

		// again: the tables and the saved document stay
		manager.init();
		assertEquals(docNo, manager.getTileUpdateDocInfo().get(0).docNo);

		// Saving the same object again with one config fewer must update the stored document: one
		// document, the same docNo, one row in tileupdate_cfg_f.
		doc.featureCfgs.remove(0);
		doc.poll = 10;
		manager.saveTileUpdateDocInfo(doc);
		List<TileUpdateDocInfo> docs = manager.getTileUpdateDocInfo();
		assertEquals(1, docs.size());
		TileUpdateDocInfo loaded = docs.get(0);
		assertEquals(docNo, loaded.docNo);
		assertEquals(10, loaded.poll);
		assertEquals("/tmp/cache", loaded.cachePath);
		assertEquals("127.0.0.1:1433:db", loaded.dbInfo.getUrl());
		assertEquals(1, loaded.featureCfgs.size());
		assertEquals("管线", loaded.featureCfgs.get(0).className);
		assertEquals(pipe.updateWhere, loaded.featureCfgs.get(0).updateWhere);
		assertEquals(1, workspace.getTableClass("tileupdate_cfg_f").search(null).size());

		// Deleting by number must also remove the document's rows in tileupdate_cfg_f.
		manager.deleteTileDocInfo(docNo);
		assertEquals(0, manager.getTileUpdateDocInfo().size());
		assertEquals(0, workspace.getTableClass("tileupdate_cfg_f").search(null).size());
	}

	/** Feature configs are wrapped at 76 characters, and those stored with "\n" breaks still read. */
	@Test
	public void base64LineWrapped()
	{
		// A null workspace and srid 0 are enough because only the encoding methods are used.
		TileUpdateCfgManager manager = new TileUpdateCfgManager(null, 0);
		String json = "{\"className\":\"管线\",\"updateWhere\":\"" + "x".repeat(100) + "\"}";
		String encoded = manager.getBase64(json);
		assertEquals(76, encoded.indexOf("\r\n"));
		// Swapping each CRLF for a bare LF checks that decoding accepts either kind of break.
		assertEquals(json, manager.getFromBase64(encoded.replace("\r\n", "\n")));
	}
}
