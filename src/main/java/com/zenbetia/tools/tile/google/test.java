/*
 * Manual runners that set up a destination grid and start an export against the default source
 * pyramid through ExportGoogle2Local. Each then starts a thread that prints progress every ten
 * seconds. main runs only testGpsWorld. The static fields are shared between the runner and that
 * progress thread.
 */
package com.zenbetia.tools.tile.google;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.coordinateconvert.define.SEVENPARAM;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @demo
 * 工具类测试
 */
public class test {
	/**
	 * The progress thread reads _hasExportTileCnt and imageCount through it, so it must be set
	 * before that thread starts.
	 */
	public static ExportGoogle2Local convert = null;
	/**
	 * Tile count seen at the previous poll; when the current count differs, tempCount is reset.
	 */
	public static int lastExportTileCnt = 0;
	
	/**
	 * Polls since progress last changed; above 240, about 40 minutes at one poll per 10 s, the
	 * monitor stops.
	 */
	public static int tempCount = 0;
	protected static double _dp = 25.40005080010163;
	
	public static void main(String[] args) {	
		testGpsWorld();
	}
	
	public static void testGpsWorld(){
		// 定义输出目录 
		String workDir = "E:\\06data\\map\\cache";
		
		// 定义输出地图名称
		String mapName = "g_w_gps";
		
		TileMapParams tileMapParams = new TileMapParams();
		
		// 参考系为WGS84
		tileMapParams.wkid = 4326;
		tileMapParams.format = "png";
		
		// 一般默认为world即可
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = -170;
		tileMapParams.fullExtent.ymin = -70;
		tileMapParams.fullExtent.xmax = 170;
		tileMapParams.fullExtent.ymax = 70;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		
		tileMapParams.storage = "compact";
		
		// 获取指定长度的比例尺等级
		double scale = ExportGoogle2Local.getGoogleDefaultTileMapParams().scales.get(2);
		
		List<Double> scales = new ArrayList<Double>();
		scales.add(scale);
		for (int i = 1; i < 4; i++){
			scale /= 2;
			scales.add(scale);
		}

		tileMapParams.scales = scales;
		
		// 源文件切片
		TileMapParams tileSrcMapParams = ExportGoogle2Local.getGoogleDefaultTileMapParams();
		// Passed unchanged to export together with null convert parameters and false as the last
		// argument, so no ConvertBase exists for this run.
		int onLineStartLevel = -1;
		try{
			convert = new ExportGoogle2Local(workDir, mapName, null);
			convert.setMaxThreadCnt(1);//导出线程数
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, 
					onLineStartLevel, EnumExportMode.enumExportMode_NewOverride, false);
			
			// 线程中执行	
			Runnable openThread = new Runnable() {
				@Override
				public void run() {
					// The outer loop restarts polling if sleep is interrupted; the thread ends
					// only through the returns below.
					while(true){
						try {
							while(true){
								if(lastExportTileCnt != convert._hasExportTileCnt){
									lastExportTileCnt = convert._hasExportTileCnt;
									tempCount = 0;
								}
								
								tempCount++;
								if(tempCount > 240){
									return;
								}
								
								// Percent truncated to two decimals: 1 of 3 tiles gives 33.333…,
								// then 3333, then 33.33.
								double process = convert._hasExportTileCnt * 100.0 / convert.imageCount;
								process = (int)(process * 100) / 100.0;
								
								String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								System.out.println(now + " " + process + "%," + convert._hasExportTileCnt + "/" + convert.imageCount);
								// Stops once within 20 tiles of the total, so the last few tiles
								// are not waited for.
								if(convert._hasExportTileCnt >= convert.imageCount - 20){
									return;
								}
								
								Thread.sleep(10 * 1000);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};

			new Thread(openThread, "getExportTileProcess").start();
		}
		catch(Exception ex){
            ex.printStackTrace();
		}
	}
	
	public static void testLocalCs(){
		// 定义输出目录 
		String workDir = "E:\\06data\\map\\cache";
		
		// 定义输出地图名称
		String mapName = "google_cs_2437_02";
		
		TileMapParams tileMapParams = new TileMapParams();
		
		// 参考系
		tileMapParams.wkid = 2437;
		tileMapParams.format = "png";
		
		// 地图范围
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 479857.89;
		tileMapParams.fullExtent.ymin = 3485897.205;
		tileMapParams.fullExtent.xmax = 529859.077;
		tileMapParams.fullExtent.ymax = 3524001.591;
		tileMapParams.initExtent = tileMapParams.fullExtent;
		
		tileMapParams.dpi = 96;
		tileMapParams.height = 256;
		tileMapParams.width = 256;
		tileMapParams.xorigin = 0;
		tileMapParams.yorigin = 0;
		
		tileMapParams.storage = "compact";
		
		// 获取指定长度的比例尺等级
		double scale = 288571.86822143560;
		
		List<Double> scales = new ArrayList<Double>();
		scales.add(scale);
		// Five destination scales starting at 288571.86822143560, each half the one before.
		for (int i = 1; i < 5; i++){
			scale /= 2;
			scales.add(scale);
		}

		tileMapParams.scales = scales;
		
		// 源文件切片
		TileMapParams tileSrcMapParams = ExportGoogle2Local.getGoogleDefaultTileMapParams();
		// These parameters reach ConvertBase in the constructor; this run passes them with true as
		// export's last argument, whereas testGpsWorld passes null and false.
		ConvertParams convertParams = new ConvertParams();
		convertParams.m_ellipseType = 1;
		convertParams.m_middleLine = 120.75;
		convertParams.m_transType = 4;
		convertParams.m_rev = 0;
		
		convertParams.four_param = new FOURPARAM();
		convertParams.four_param.x_off = 0;
		convertParams.four_param.y_off = 0;
		convertParams.four_param.angle = 0;
		convertParams.four_param.m = 0;
		
		convertParams.seven_param = new SEVENPARAM();
		convertParams.seven_param.m = -1.0631e-05;
		convertParams.seven_param.x_angle = -1.403425;
		convertParams.seven_param.x_off = 149.505;
		convertParams.seven_param.y_angle = 4.314675;
		convertParams.seven_param.y_off = 241.648;
		convertParams.seven_param.z_angle = -3.960116;
		convertParams.seven_param.z_off = 106.526;
		
		// Passed to export as the start level offset; 13 - 2 equals 11.
		int onLineStartLevel = 13 - 2; 
		try{
			convert = new ExportGoogle2Local(workDir, mapName, convertParams);
			convert.setMaxThreadCnt(5);//导出线程数
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, 
					onLineStartLevel, EnumExportMode.enumExportMode_NewOverride, true);
			
			// 线程中执行	
			Runnable openThread = new Runnable() {
				@Override
				public void run() {
					// Same progress monitor as in testGpsWorld: 10 s polls, stopping after 240
					// idle polls or once within 20 tiles of the total.
					while(true){
						try {
							while(true){
								if(lastExportTileCnt != convert._hasExportTileCnt){
									lastExportTileCnt = convert._hasExportTileCnt;
									tempCount = 0;
								}
								
								tempCount++;
								if(tempCount > 240){
									return;
								}
								
								double process = convert._hasExportTileCnt * 100.0 / convert.imageCount;
								process = (int)(process * 100) / 100.0;
								
								String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								System.out.println(now + " " + process + "%," + convert._hasExportTileCnt + "/" + convert.imageCount);
								if(convert._hasExportTileCnt >= convert.imageCount - 20){
									return;
								}
								
								Thread.sleep(10 * 1000);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};

			new Thread(openThread, "getExportTileProcess").start();
		}
		catch(Exception ex){
            ex.printStackTrace();
		}
	}
}
