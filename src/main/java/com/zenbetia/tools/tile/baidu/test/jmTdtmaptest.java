/*
 * Builds a 256×256 PNG tile pyramid definition in WKID 4326 over a fixed extent and exports it
 * with ExportTdt2Local, using that exporter's default source parameters and 8 threads, into
 * workDir under mapName. After export returns, a background thread prints the progress every 10
 * seconds. It stops once the exported count is within 20 of imageCount, or after 240 polls in a
 * row in which the count did not change.
 */
package com.zenbetia.tools.tile.baidu.test;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;
import com.zenbetia.tools.tile.tdt.ExportTdt2Local;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class jmTdtmaptest {

	/**
	 * Assigned in main before the monitor thread starts, so the thread sees the instance; it stays
	 * null if the constructor throws.
	 */
	public static ExportTdt2Local convert = null;
	/**
	 * Only the monitor thread uses this and tempCount: tempCount counts polls since this value
	 * last changed and goes back to 0 whenever the count moves.
	 */
	public static int lastExportTileCnt = 0;
	public static int tempCount = 0;
	public static void main(String[] args) {
		
		String workDir = "E:\\06data\\map\\newTest";
		String mapName = "tdt_jm_4326_old";
		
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
		// Each pass halves the previous scale, giving five levels: 128000, 64000, 32000, 16000,
		// 8000.
		for(int i = 1; i < 5; ++i) {
			maxScale = maxScale / 2;
			scales.add(maxScale);
		}
		tileMapParams.scales = scales;
		
		//网络地图的参数，包括图片宽高，图片格式及分辨率、坐标系、地图范围
		TileMapParams tileSrcMapParams = ExportTdt2Local.getTdtDefaultTileMapParams();
		int onLineStartLevel = -1;//不拉取在线影像
		try {
			convert = new ExportTdt2Local(workDir, mapName, null);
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
							// Truncates rather than rounds to two decimals, so 1234 of 5000 gives
							// 24.68 and 24.689 would also give 24.68.
							per = (int)(per*100)/100.0;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							System.out.println(df.format(new Date()) +" "+per+"%,"+convert._hasExportTileCnt+"/"+convert.imageCount);
							// The loop ends 20 tiles short of the total, so a few tiles that never
							// arrive end the loop here rather than at the stall limit.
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
