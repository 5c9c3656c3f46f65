/*
 * Runs a single update pass over a fixed local connection. init creates any missing tables, using
 * srid 2434 for the rectangle layer, and then every document is processed once, regardless of
 * execMode, timing or poll.
 */
package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.datasource.ConnectionProperty;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datasource.WorkspaceFactory;
import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.map.tile.ITileLogger;

import java.util.List;

import org.codehaus.jettison.json.JSONException;

public class testTimer 
{
	public static void main(String[] args ) 
	{
		IWorkspace workspace = createWorkspace();
		TileUpdateCfgManager cfgManager = new TileUpdateCfgManager(workspace, 2434);
		ITileLogger tileLogger = new testTest.TempLogger();
		try 
		{
			// init runs first so the reads below find their tables; if it or the load throws, no
			// document is processed.
			cfgManager.init();
			List<TileUpdateDocInfo> docs = cfgManager.getTileUpdateDocInfo();
			for (TileUpdateDocInfo doc : docs)
			{
				//更新范围
				try 
				{
					CreateUpdateRect createUpdateRect = new CreateUpdateRect(workspace, tileLogger);
					createUpdateRect.createRect(doc);
					TileUpdateByRect tileUpdateByRect = new TileUpdateByRect(workspace, tileLogger);
					tileUpdateByRect.updateTileByDoc(doc);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		} 
		catch (EcityException e) 
		{
			e.printStackTrace();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	private static IWorkspace createWorkspace()
	{
		ConnectionProperty conn = new ConnectionProperty();
		//用gdb的方式
		conn.connectionmode = "gdb";
		//参数信息
		conn.dbInfo = new DB_INFO("sql", "127.0.0.1:1433:cszls0506","sa", "<password>", 1, 2);
		IWorkspace workspace = null;
		try
		{
			// A connection failure is printed and null is returned, so the calls in main then fail
			// on a null workspace.
			workspace = WorkspaceFactory.getWorkspace(conn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return workspace;
	}
}
