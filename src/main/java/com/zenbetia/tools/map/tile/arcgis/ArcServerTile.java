/*
 * Exports map tiles from an ArcGIS REST map service by asking it for large pictures and slicing
 * them into tiles. `getArcgisDefaultTileMapParams` reads the service's JSON description into
 * `TileMapParams`. `getImageData` serves a tile from a per-instance cache of sliced tiles, or else
 * requests one 1024-pixel picture covering a block of tiles starting at the requested one, slices
 * it, caches every slice and returns its own. `exportCompactTileOfPartMap` wraps the base export,
 * resets the failure count first, empties the cache afterwards and fails the whole export if any
 * tile failed. Cache and counter are guarded by `cacheLock`.
 */
package com.zenbetia.tools.map.tile.arcgis;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.ExportMapTileBase;
import com.zenbetia.tools.tile.define.TileMapParams;
import com.esri.schemas.arcgis._10.HttpException;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ArcServerTile  extends ExportMapTileBase {

	private String serverUrl="";
	public ArcServerTile(String workDir,String mapName,TileMapParams desMapParams,String serverUrl) throws EcityException{
	      super( workDir,mapName,desMapParams);
	      this.serverUrl=serverUrl;
	}
	
	/**
	 * Side of each requested picture in pixels; with 256-pixel tiles, one request covers 4 x 4 =
	 * 16 tiles.
	 */
	private int maxImageSize=1024;
	/**
	 * 获取ArcGIS的参数配置
	 * @param serverUrl
	 * @return
	 * @throws EcityException
	 * @throws JSONException 
	 */
	public static TileMapParams getArcgisDefaultTileMapParams(String serverUrl) throws EcityException, JSONException{
		
		if (serverUrl == null) {
			throw new HttpException("the map is not exsit!");
		}
		if(!serverUrl.contains("?")) serverUrl+="?";
		String f="json";
		if(serverUrl.endsWith("?")) serverUrl+="f="+f;
		else  serverUrl+="&f="+f;
		String result=get(serverUrl);
		TileMapParams tileMapParams=new TileMapParams();
		JSONObject resultJSON=new JSONObject(result);
		JSONObject spatialReference=resultJSON.getJSONObject("spatialReference");
		int wkid=spatialReference.getInt("wkid");
		JSONObject fullExtentJSON=resultJSON.getJSONObject("fullExtent");
		
		tileMapParams.wkid=wkid;
		tileMapParams.fullExtent=new Envelope();
		tileMapParams.fullExtent.xmin=fullExtentJSON.getDouble("xmin");
		tileMapParams.fullExtent.ymin=fullExtentJSON.getDouble("ymin");
		tileMapParams.fullExtent.xmax=fullExtentJSON.getDouble("xmax");
		tileMapParams.fullExtent.ymax=fullExtentJSON.getDouble("ymax");
		// `initExtent` refers to the same `Envelope` object as `fullExtent`, so changing one
		// changes the other.
		tileMapParams.initExtent=tileMapParams.fullExtent;
		// A service without tile info yields only the wkid and extents; format, dpi, tile size,
		// origin and levels stay at their defaults.
		if(!resultJSON.has("tileInfo")) return tileMapParams;
		JSONObject tileInfoJSON=resultJSON.getJSONObject("tileInfo");
		tileMapParams.format=tileInfoJSON.getString("format");
		tileMapParams.dpi=tileInfoJSON.getInt("dpi");
		tileMapParams.height=tileInfoJSON.getInt("rows");
		tileMapParams.width=tileInfoJSON.getInt("cols");
		tileMapParams.xorigin=tileInfoJSON.getJSONObject("origin").getDouble("x");
		tileMapParams.yorigin=tileInfoJSON.getJSONObject("origin").getDouble("y");
		tileMapParams.storage="compact";
		List<Double> scales=new ArrayList<Double>();
		List<Double> resolutions=new ArrayList<Double>();
		
		JSONArray arrayLods=tileInfoJSON.getJSONArray("lods");
		// Scales and resolutions are kept in the service's lod order, so index i of each list
		// belongs to the same level.
		for(int i=0;i<arrayLods.length();i++){
			double scale=arrayLods.getJSONObject(i).getDouble("scale");
			double resolution=arrayLods.getJSONObject(i).getDouble("resolution");
			scales.add(scale);
			resolutions.add(resolution);
		}
		tileMapParams.scales=scales;
		tileMapParams.resolutions=resolutions;
		return tileMapParams;
	}

	/**
	 * Each instance keeps its own cache, emptied when each export ends or fails, so an export uses
	 * only tiles sliced from its own service's pictures during that export. It holds sliced tiles
	 * keyed "level_row_col" and is only touched while holding cacheLock.
	 */
	private HashMap<String,byte[]> tileDataCache=new HashMap<String,byte[]>();
	/**
	 * Tile keys in insertion order, used to evict the oldest slice when the cache grows past 900.
	 */
	private List<String> cacheKeys=new ArrayList<String>();
	private Object cacheLock=new Object();
	/** Tiles of the current export whose picture could not be had, counted while holding cacheLock. */
	private int failedTileCnt=0;
	/**
	 * Returns the encoded tile, or null on any failure, after counting it in `failedTileCnt`.
	 * `width` and `height` are the tile size in pixels, while `tileWidth` and `tileHeigh` are the
	 * map units one tile covers.
	 */
	@Override
	public byte[] getImageData(int level,int row, int col, double tileWidth, double tileHeigh,
			double reslution){
	byte[] imagedata = null;
	try{	
		String key=level+"_"+row+"_"+col;
		synchronized(cacheLock){
		// A hit removes the entry, so each sliced tile is handed out once; the clone gives the
		// caller its own array.
		if (tileDataCache.containsKey(key)) {
				
				imagedata = tileDataCache.get(key).clone();
				tileDataCache.remove(key);
				cacheKeys.remove(key);
				return imagedata;
	
			}
		}
		
		// Tiles per picture in each direction, by integer division: 1024 / 256 = 4. A tile wider
		// than 1024 pixels gives 0, which leaves nothing sliced and ends in "getMap fail".
		int widthcount=maxImageSize / width;
		int heightcount=maxImageSize / height;
		

		Envelope tileEnv = new Envelope();
		tileEnv.xmin = tileInfo.origin.x + col * tileWidth;
		// The envelope starts at the requested tile and spans heightcount rows downward and
		// widthcount columns rightward. With heightcount 4 and row 10, ymin is origin.y -
		// 14*tileHeigh and ymax is origin.y - 10*tileHeigh.
		tileEnv.ymin = tileInfo.origin.y - (row+heightcount) * tileHeigh;
		tileEnv.xmax = tileInfo.origin.x + (col+widthcount) * tileWidth;
		tileEnv.ymax = tileInfo.origin.y - row * tileHeigh;
		
		imagedata=buildTileImage(tileEnv, maxImageSize, maxImageSize);
	      
             // 切片图片
           try {
             // Any format containing "png", in any case, is read and written as "png"; other
             // formats are passed to ImageIO as given.
             String format= tileInfo.format.toLowerCase().indexOf("png")>-1?"png":tileInfo.format;
             Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
             ImageReader reader = readers.next();
                     ByteArrayInputStream in = new ByteArrayInputStream(imagedata);     
                     ImageInputStream iis = ImageIO.createImageInputStream(in);  
                     reader.setInput(iis);  
                     for (int i=0; i < heightcount; i++) {
                             int t_row = row+i;
                            	 for (int j=0; j < widthcount; j++) {
                                     int t_col = col+j;

                                             ImageReadParam param = reader.getDefaultReadParam();    
                                             // Slice (i, j) starts at pixel (j*width, i*height):
                                             // with 256-pixel tiles, i = 1 and j = 2 read the
                                             // region at (512, 256).
                                             Rectangle rect = new Rectangle(j*width, i*height, width, height);    
                                             param.setSourceRegion(rect); 
                                             BufferedImage bi = reader.read(0,param);
                                             ByteArrayOutputStream out = new ByteArrayOutputStream();
                                 
                                             try {
                                                     ImageIO.write(bi, format, out);
                                             }catch (IOException e) {
                                           throw new HttpException("ImageIO.write fail"+e.getMessage());
                                             } 
                                             byte[] tempData = out.toByteArray();
                                             synchronized(cacheLock){
                                            	 // Before each insertion, more than 900 entries evict
                                            	 // the oldest key recorded in `cacheKeys`.
                                            	 if (tileDataCache.size() > 900) {
                                            		 String tempKey=cacheKeys.get(0);
         										tileDataCache.remove(tempKey);
         										cacheKeys.remove(0);
         									}
                            				  String tileKey = level + "_" + t_row + "_"+t_col;
                            				  tileDataCache.put(tileKey,
                            				              tempData);
                            				  cacheKeys.add(tileKey);
                            			  
                                             }
                            	 }
                     }
                     iis.close();
                     reader.dispose();
           } catch (IOException e) {
                   throw new EcityException("clip image fail"+e.getMessage());
           }
     	synchronized(cacheLock){
     		// The requested tile is taken from the slices just cached. If it is absent, for
     		// example evicted by other threads' inserts, the exception below is caught at the end
     		// and counted as a failure.
     		if (tileDataCache.containsKey(key)) {
				imagedata = tileDataCache.get(key).clone();
				tileDataCache.remove(key);
				cacheKeys.remove(key);
			
     			
     		}else{
        		throw new EcityException("getMap fail");
     		}
     	}
     			
			
	

}catch(Exception e){
	e.printStackTrace();
	synchronized(cacheLock){
		failedTileCnt++;
	}
	return null;
}
		return imagedata;
	}
	@Override
	public void exportCompactTileOfPartMap(Envelope envelope, List<Double> scales, String exportMode)
			throws EcityException {
		// The count starts at zero for each export. The `finally` empties the cache even when the
		// base export throws, so no slices carry over to the next export.
		synchronized(cacheLock){
			failedTileCnt=0;
		}
		try {
			super.exportCompactTileOfPartMap(envelope, scales, exportMode);
		} finally {
			synchronized(cacheLock){
				tileDataCache.clear();
				cacheKeys.clear();
			}
		}
		// The tiles that came are written; a tile that failed fails the export, so a caller such
		// as TileUpdateByRect exports the area again.
		if (failedTileCnt > 0) {
			throw new EcityException(failedTileCnt + " tiles failed");
		}
	}
	/**
	 * 生成图片
	 * @param tileEnv
	 * @param width
	 * @param height
	 * @return
	 */
	private byte[] buildTileImage(Envelope tileEnv,
			int width,int height) {
		byte[] data = null;
		// Builds an export request: the bbox in the service's wkid, a size of width and height
		// joined by "%2C" (an encoded comma), the tile format, transparency and dpi. "f=image"
		// asks the service to answer with the image bytes themselves.
		String url = serverUrl;
		if(!url.contains("?")) url+="?";
		url += "&bbox="+tileEnv.xmin+","+tileEnv.ymin+","+tileEnv.xmax+","+tileEnv.ymax;
		url += "&size="+width+"%2C"+height+"&bboxSR="+tileInfo.spatialReference.wkid;
		url +="&format="+tileInfo.format+"&transparent=true&dpi="+tileInfo.dpi+"&f=image";
		data=downloadImage(url);	
				
		return data;
		
	}
	
	 /**
	  * Sends a GET with a 5-second connect timeout and reads the whole response into memory in
	  * 5000-byte chunks. Any exception is printed and gives null.
	  */
	 private byte[] downloadImage(String mapServerUrl) {
		 try {
	      ByteArrayOutputStream out = new ByteArrayOutputStream();
	      URL url = new URL(mapServerUrl);
	      HttpURLConnection con = (HttpURLConnection) url .openConnection();
	      con.setDoOutput(true);
	      con.setRequestMethod("GET");
	      con.setConnectTimeout(5000);
	      con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36");  
	      try (InputStream in = con.getInputStream()) {
	        byte[] bytes = new byte[5000];
	        int bytesRead = 0;
	        while ((bytesRead = in.read(bytes, 0, bytes.length)) > 0) {
	          out.write(bytes, 0, bytesRead);
	        }
	      }
	      return out.toByteArray();
	     
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		return null;
	   
	  
	 }







}
