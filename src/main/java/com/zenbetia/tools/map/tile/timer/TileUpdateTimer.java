/*
 * Schedules tile updates. Ticks come every five minutes, and each tick reads the current hour and
 * checks each document by execMode. Mode 0 runs once a day in its timing hour, mode 1 runs every
 * poll minutes, and mode 2 runs once in its timing hour for the life of the process. All run state
 * lives only in memory, so a restart clears it.
 */
package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.datasource.ConnectionProperty;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datasource.WorkspaceFactory;
import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.map.tile.ITileLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jettison.json.JSONException;

/**
 * Runs on a java.util.Timer, reloading all documents from the database on every tick and judging
 * each one by its own last run, kept under its docName.
 */
public class TileUpdateTimer 
{
	/**
	 * Needs four arguments; the Timer's thread is not a daemon, so the process keeps running after
	 * main returns.
	 */
	public static void main(String[] args ) throws EcityException
	{
		// args: dbType, url (host:port:database), user, password
		ConnectionProperty conn = new ConnectionProperty();
		conn.connectionmode = "gdb";
		conn.dbInfo = new DB_INFO(args[0], args[1], args[2], args[3], 1, 2);
		new TileUpdateTimer(WorkspaceFactory.getWorkspace(conn), new testTest.TempLogger()).start();
	}
	private Timer timer = null;
	private IWorkspace workspace = null;
	private List<TileUpdateDocInfo> docs = null;
	private ITileLogger tileLogger =  null;
	/**
	 * Holds epoch millis of each mode-1 document's last run; lastRunHour keeps the hour seen on
	 * the previous tick for every document, and executedOnce holds the mode-2 documents already
	 * run.
	 */
	private Map<String, Long> lastRunTime = new HashMap<String, Long>();
	private Map<String, Integer> lastRunHour = new HashMap<String, Integer>();
	private Set<String> executedOnce = new HashSet<String>();
	public TileUpdateTimer(IWorkspace workspace ,ITileLogger tileLogger) 
	{
		this.workspace = workspace;
		this.tileLogger = tileLogger;
	}
	public void reloadDocs() throws EcityException, JSONException
	{
		// srid 0 is enough because the read path never uses it; init is not called, so the
		// configuration tables must already exist.
		TileUpdateCfgManager cfgManager = new TileUpdateCfgManager(workspace, 0);
		this.docs = cfgManager.getTileUpdateDocInfo();
	}
	public void start()
	{
		timer = new Timer();
		//间隔是5分钟执行一次。
		timer.schedule(new ExecTask(), 60*1000,60*5000);
	}
	private void runDueDocs() throws EcityException, JSONException
	{
		long currentTime = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		// A reload on every tick lets saved changes take effect within one period; a load error
		// ends the tick before any document runs.
		reloadDocs();
		for (TileUpdateDocInfo doc : docs)
		{
			int execMode = doc.execMode;
			int timing = doc.timing;
			int poll = doc.poll;
			// Until the document first runs its lastRunTime is 0, so the elapsed minutes are huge
			// and mode 1 runs at once.
			long timeNumbers = (currentTime - lastRunTime.getOrDefault(doc.docName, 0L))/60000;
			if (execMode == 0)
			{
				// With timing 3, the first tick after 03:00 sees last hour 2 and runs, and later
				// ticks in that hour see 3 and skip; a document first seen during its hour runs at
				// once.
				if (lastRunHour.getOrDefault(doc.docName, -1) !=currentHour)
				{
					//判断是否是执行时间
					if (timing == currentHour)
					{
						updateDoc(doc);
					}
				}
			}
			else if (execMode == 1)
			{
				//轮询的方式,只要满足时间间隔就执行，间隔有偏差
				if (timeNumbers > (poll -5))
				{
					updateDoc(doc);
					// The time is recorded even if the update failed, since updateDoc catches its
					// own errors.
					lastRunTime.put(doc.docName, currentTime);
				}
			}
			else if (execMode == 2)
			{
				//只执行一次
				if (!executedOnce.contains(doc.docName))
				{
					if (timing == currentHour)
					{
						updateDoc(doc);
						// Marked whether or not the update succeeded.
						executedOnce.add(doc.docName);
					}
				}
			}
			// Recorded for every document in every mode; the mode-0 check compares against it.
			lastRunHour.put(doc.docName, currentHour);
		}
	}
	private void updateDoc(TileUpdateDocInfo doc)
	{
		//更新范围
		try 
		{
			// createRect runs before updateTileByDoc for the same document; an exception in
			// createRect skips updateTileByDoc and is only printed.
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
	
	class ExecTask extends TimerTask
	{

		@Override
		public void run() {
			try {
				// An exception escaping a TimerTask cancels the Timer and stops all later ticks,
				// so every error is caught here.
				runDueDocs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
