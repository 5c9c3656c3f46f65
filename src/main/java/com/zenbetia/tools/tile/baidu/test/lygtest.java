/*
 * Exports a 256×256 PNG tile pyramid in WKID 2437 through ExportBaiduImage2Local, using one
 * thread. The exporter receives ConvertParams with a four-parameter transform, and true is passed
 * as export's last argument. The extent is given in the units of that coordinate system, not in
 * degrees. After export returns, a monitor thread prints progress every 10 seconds. It stops
 * within 20 tiles of imageCount, or after 240 polls in which the count did not change.
 */
package com.zenbetia.tools.tile.baidu.test;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.tile.baidu.ExportBaidu2Local;
import com.zenbetia.tools.tile.baidu.ExportBaiduImage2Local;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class lygtest {

	/**
	 * Declared as ExportBaidu2Local but holds an ExportBaiduImage2Local, so the monitor reads the
	 * inherited _hasExportTileCnt and imageCount.
	 */
	public static ExportBaidu2Local convert = null;
	public static int lastExportTileCnt = 0;
	/**
	 * Counts monitor polls since the exported count last changed; it is reset whenever
	 * lastExportTileCnt is updated.
	 */
	public static int tempCount = 0;
	public static void main(String[] args) {
		
		String workDir = "E:\\06data\\map";
		String mapName = "baidu_lyg_2437";
		
		//用户规定的最终的瓦片地图的参数
		TileMapParams tileMapParams = new TileMapParams();
		tileMapParams.wkid = 2437;
		tileMapParams.format = "png";
		tileMapParams.fullExtent = new Envelope();
		tileMapParams.fullExtent.xmin = 17165.662;
		tileMapParams.fullExtent.ymin = 54277.596;
		tileMapParams.fullExtent.xmax = 30997.365;
		tileMapParams.fullExtent.ymax = 63784.464;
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
		// Five halvings give six scales: 128000, 64000, 32000, 16000, 8000 and 4000.
		for(int i = 1; i < 6; ++i) {
			maxScale = maxScale / 2;
			scales.add(maxScale);
		}
		tileMapParams.scales = scales;
		
		//网络地图的参数，包括图片宽高，图片格式及分辨率、坐标系、地图范围
		TileMapParams tileSrcMapParams = ExportBaidu2Local.getBaiduDefaultTileMapParams();
		
		// These values are passed to the exporter's constructor; the numeric codes are used as
		// given.
		ConvertParams convertParams = new ConvertParams();
		convertParams.m_ellipseType = 1;
		convertParams.m_middleLine = 119.25;
		convertParams.m_transType = 9;
		convertParams.m_rev = 1;
		// Offsets, angle and m are filled into one FOURPARAM object, which convertParams must hold
		// before it goes to the constructor.
		convertParams.four_param =new FOURPARAM();
		convertParams.four_param.x_off = -3783374.6142;
		convertParams.four_param.y_off = -483566.0784;
		convertParams.four_param.angle = 0.0010506889417692448;
		convertParams.four_param.m = 0.99997038537795;
		
		int onLineStartLevel = -1;//不拉取在线影像
		try {
			convert = new ExportBaiduImage2Local(workDir, mapName, convertParams);
			convert.setMaxThreadCnt(1);
			// Unlike the other runs here, the final flag is true; what it changes is decided
			// inside export.
			convert.export(tileMapParams, tileSrcMapParams, tileMapParams.scales, onLineStartLevel, EnumExportMode.enumExportMode_NewOverride, true);
			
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
							// Truncates to two decimals: 333 of 1000 gives 33.3 and 1 of 3 gives
							// 33.33.
							per = (int)(per*100)/100.0;
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							System.out.println(df.format(new Date()) +" "+per+"%,"+convert._hasExportTileCnt+"/"+convert.imageCount);
							// Ends the loop 20 tiles short of the total, so a small remainder that
							// never arrives ends it here.
							if(convert._hasExportTileCnt >= (convert.imageCount - 20)) {
								break; 
							}
							Thread.sleep(10*1000);
						} catch (InterruptedException e) {
							// An interrupt is printed and polling continues, so it does not end
							// the loop.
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
