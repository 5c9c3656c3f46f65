/*
 * Exports a 256×256 PNG tile pyramid in WKID 4326 over a small extent using
 * ExportBaiduImage2Local, with no conversion parameters and one thread. There are seven scale
 * levels, starting at 400000. Once export returns, a monitor thread prints a timestamped
 * percentage every 10 seconds. It quits when the count reaches imageCount minus 20, or after 240
 * polls in which the count did not move.
 */
package com.zenbetia.tools.tile.baidu.test;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.tile.baidu.ExportBaidu2Local;
import com.zenbetia.tools.tile.baidu.ExportBaiduImage2Local;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class nbmaptest {

	/**
	 * Assigned an ExportBaiduImage2Local before the monitor thread starts, so the thread can read
	 * its counters.
	 */
	public static ExportBaidu2Local convert = null;
	public static int lastExportTileCnt = 0;
	/**
	 * Counts polls since lastExportTileCnt last changed; the monitor resets it to 0 on every
	 * change.
	 */
	public static int tempCount = 0;
	public static void main(String[] args) {
		
		String workDir = "E:\\06data\\map";
		String mapName = "baidu_nb_4326";
		
		//用户规定的最终的瓦片地图的参数
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 4326;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 122.015001;
		tileMapParams.fullExtent.ymin = 29.850012;
		tileMapParams.fullExtent.xmax = 122.095003;
		tileMapParams.fullExtent.ymax = 29.952222;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		tileMapParams.storage = "compact";
		double maxScale = 400000;
		List<Double> scales = new ArrayList<Double>();
		scales.add(maxScale);
		// Six halvings give seven scales: 400000, 200000, 100000, 50000, 25000, 12500 and 6250.
		for(int i = 1; i < 7; ++i) {
			maxScale = maxScale / 2;
			scales.add(maxScale);
		}
		tileMapParams.scales = scales;
		
		//网络地图的参数，包括图片宽高，图片格式及分辨率、坐标系、地图范围
		TileMapParams tileSrcMapParams = ExportBaidu2Local.getBaiduDefaultTileMapParams();
		int onLineStartLevel = -1;//不拉取在线影像
		try {
			convert = new ExportBaiduImage2Local(workDir, mapName, null);
			convert.setMaxThreadCnt(1);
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
							// Truncates to two decimals: 1 of 6 is 16.666…, which prints as 16.66.
							per = (int)(per*100)/100.0;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							System.out.println(df.format(new Date()) +" "+per+"%,"+convert._hasExportTileCnt+"/"+convert.imageCount);
							// Reaching imageCount minus 20 counts as finished, so the loop does
							// not wait for the last few tiles.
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
