/*
 * Defines a 256×256 PNG tile pyramid in WKID 4326 over a fixed extent and exports it with
 * ExportBaidu2Local, using the Baidu default source parameters and 8 threads. Once export returns,
 * a separate thread logs a timestamped percentage and count every 10 seconds. Polling ends when
 * the count is within 20 of imageCount, or after 240 consecutive polls with no change in the
 * count.
 */
package com.zenbetia.tools.tile.baidu.test;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.tile.baidu.ExportBaidu2Local;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class jmmaptest {

	/**
	 * Set in main before the monitor thread is created, so the thread can read its counters; it
	 * remains null if construction fails.
	 */
	public static ExportBaidu2Local convert = null;
	/**
	 * Used only by the monitor thread: this holds the last count seen, and tempCount counts polls
	 * since that count last changed.
	 */
	public static int lastExportTileCnt = 0;
	public static int tempCount = 0;
	public static void main(String[] args) {
		
		String workDir = "E:\\06data\\map";
		String mapName = "baidu_jm_4326";
		
		//用户规定的最终的瓦片地图的参数
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 4326;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 112.9491550292856;
		tileMapParams.fullExtent.ymin = 22.503255839788824;
		tileMapParams.fullExtent.xmax = 113.1853789694813;
		tileMapParams.fullExtent.ymax = 22.674905080685505;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		tileMapParams.storage = "compact";
		double maxScale = 128000;
		List<Double> scales = new ArrayList<Double>();
		scales.add(maxScale);
		// Four halvings after the first entry give five scales: 128000, 64000, 32000, 16000 and
		// 8000.
		for(int i = 1; i < 5; ++i) {
			maxScale = maxScale / 2;
			scales.add(maxScale);
		}
		tileMapParams.scales = scales;
		
		//网络地图的参数，包括图片宽高，图片格式及分辨率、坐标系、地图范围
		TileMapParams tileSrcMapParams = ExportBaidu2Local.getBaiduDefaultTileMapParams();
		int onLineStartLevel = -1;//不拉取在线影像
		try {
			convert = new ExportBaidu2Local(workDir, mapName, null);
			convert.setMaxThreadCnt(8);
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, onLineStartLevel, EnumExportMode.enumExportMode_NewOverride, false);
			
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					while(true) {
						try {
							if(lastExportTileCnt != convert._hasExportTileCnt) {
								lastExportTileCnt = convert._hasExportTileCnt;
								tempCount = 0;
							}
							tempCount++;
							if(tempCount>240) {
								//40分钟都没拉下来
								break;
							}
							double per = convert._hasExportTileCnt * 100.0 / convert.imageCount;
							// Keeps two decimals by truncation: 2500 of 7000 is 35.714…, which
							// prints as 35.71.
							per = (int)(per*100)/100.0;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							System.out.println(df.format(new Date()) +" "+per+"%,"+convert._hasExportTileCnt+"/"+convert.imageCount);
							// Ending within 20 of imageCount means a few tiles that never arrive
							// end the loop here instead of at the stall limit.
							if(convert._hasExportTileCnt >= (convert.imageCount - 20)) {
								break; 
							}
							Thread.sleep(10*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			new Thread(r,"getExportBaiduTileProcess").start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
