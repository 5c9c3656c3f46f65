/*
 * Reads map tiles from a local compact tile cache and turns them into new images. The static
 * `init` loads a `TileManager` and its tile info for one path, and every instance shares that
 * state, so `init` must run before any instance method. `setCurrentLevel` then fixes the level
 * geometry that the coordinate and pixel methods read. An image is built in one of two ways: a
 * pixel-to-source-pixel table filled by `cacheSrcTilePixPos` and replayed by
 * `getImageDataFromCache`, or `getImageByRect`, which merges, crops and resizes tiles to one tile
 * size. Decoded tiles pass through a per-instance cache in `getCompactMapTileImage`.
 */
package com.zenbetia.tools.map.tile;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.define.map.TileLevel;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.map.tile.TileManager;
import com.zenbetia.tools.tile.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.coobird.thumbnailator.Thumbnails;

public class LocalTileRead{


 /**
  * A path equal to the current one, ignoring case, is not reloaded; a different path replaces the
  * tile manager and tile size for all instances. The 256 defaults of `tileCols` and `tileRows`
  * hold only until the first call.
  */
 public static synchronized void init(String tilePath){
		if(tilePath.equalsIgnoreCase(currentPath)) return;
		
		currentPath=tilePath;
		tileManager=new TileManager(tilePath);
		tileManager.ReadTileInfo();
		tileInfo=tileManager.getTileInfo();
		fullExtent=tileManager.getFullExtent();
		tileCols=tileInfo.cols;
		tileRows=tileInfo.rows;
		
	}
 
 public TileInfo getTileInfo (){
	 
	 return tileInfo;
  }
 private static String currentPath="";
	private static TileManager tileManager = null;
	private static int tileCols=256;
	private static int tileRows=256;
	private static TileInfo tileInfo = null;
	private static Envelope fullExtent = null;
	private TileLevel currentLevel=null;
	private double levelScale=0;
	private double levelResolution=0;
	private double tileMapWidth=0;
	private double tileMapHeight=0;
	private double originX=0;
	private double originY=0;

	/**
	 * `level` is an index into the `lods` list. `tileMapWidth` is the map width one tile covers:
	 * 256 columns at resolution 0.5 gives 128 units.
	 */
	public void  setCurrentLevel(int level){
		List< TileLevel> lods=tileInfo.lods;
		  currentLevel=lods.get(level);
		  levelScale=currentLevel.scale;
		  levelResolution=currentLevel.resolution;
		  tileMapWidth=tileCols*levelResolution;
		  tileMapHeight=tileRows*levelResolution;
		  originX=tileInfo.origin.x;
		  originY=tileInfo.origin.y;
		
	}
	
	public class TileSrcInfo{
		int srcRow=0;
		int srcCol=0;
		int pixX=0;
		int pixY=0;
	}
	  public HashMap<String,TileSrcInfo> mapTileSrcInfo=new HashMap<String,TileSrcInfo>();
		
		/**
		 * Records, under the key "px,py", which tile and which pixel inside it the map point (x,
		 * y) falls on, for later use by `getImageDataFromCache`.
		 */
		public void cacheSrcTilePixPos(int px,int py, double x, double y){
			
			int[] pos=getTileRowColByXy( x, y);
			int row=pos[0];
			int col=pos[1];
			int[]  pix0=calcSrcPixel(row,col, x,y);
			TileSrcInfo srcInfo=new TileSrcInfo();
			srcInfo.srcRow=row;
			srcInfo.srcCol=col;
			srcInfo.pixX=pix0[0];
			srcInfo.pixY=pix0[1];
			mapTileSrcInfo.put(px+","+py, srcInfo);
		}
		/**
		 * Walks output pixels row by row and looks up each one's entry in `mapTileSrcInfo`. It
		 * fetches a tile only when the row or column differs from the previous pixel's, so runs
		 * within one tile reuse `bufferImage`. A pixel whose tile image is null is left unchanged.
		 */
		public void getImageDataFromCache(BufferedImage outImage,int width,int height){
			
			int py=0;
			int px=0;
			int lastRow=-1;
			int lastCol=-1;
			BufferedImage bufferImage=null;
			for(int i=0;i<height;i++){
				for(int j=0;j<width;j++){
					py=i;
					px=j;
					TileSrcInfo srcInfo=null;
					try{
					 srcInfo=mapTileSrcInfo.get(px+","+py);
					if(lastRow!=srcInfo.srcRow||lastCol!=srcInfo.srcCol){
						 bufferImage=getCompactMapTileImage(currentLevel.level, srcInfo.srcRow, srcInfo.srcCol);
					}
					if(bufferImage!=null)
					outImage.setRGB(px, py, bufferImage.getRGB(srcInfo.pixX, srcInfo.pixY));
					}catch(Exception e){
						
						System.out.println(currentLevel.level+","+srcInfo.srcRow+","+srcInfo.srcCol+","+srcInfo.pixX+","+srcInfo.pixY);
						e.printStackTrace();
					}
					lastRow=srcInfo.srcRow;
					lastCol=srcInfo.srcCol;
					
				}
			}
		}
		/**
		 * The int cast truncates toward zero, so a point up to one tile above or left of the
		 * origin gives 0, not -1.
		 */
		public int[] getTileRowColByXy( double x, double y) {
			int row = (int) ((originY - y) / tileMapHeight);
			int col = (int) ((x - originX) / tileMapWidth);
			return new int[] { row, col };
		}
		private int[] calcSrcPixel( int row, int col, double x, double y) {

			double srcXmin = originX + col * tileMapWidth;
			double srcYmax = originY - row * tileMapHeight;
			// With originX 0, tileMapWidth 128 and resolution 0.5, x = 300 gives col 2, srcXmin
			// 256 and pixX 88.
			int pixX = (int) ((x - srcXmin) / levelResolution);
			int pixY = (int) ((srcYmax - y) / levelResolution);
			return new int[] { Math.abs(pixX), Math.abs(pixY) };

		}
		/**
		 * With 256-pixel tiles, resolution 1, origin x 0 and a rect spanning x 128..384, startCol0
		 * is 0.5 and endCol0 is 1.5. That gives columns 0..1, so two tiles are fetched per row.
		 */
		public byte[] getImageByRect(Envelope rect,int level){
			
			setCurrentLevel(level);
			double xorigin=originX;
			double yorigin=originY;
            double startRow0=(yorigin-rect.ymax)/(tileRows*levelResolution);
            double startCol0=(rect.xmin-xorigin)/(tileCols*levelResolution);
            double endRow0=(yorigin-rect.ymin)/(tileRows*levelResolution);
            double endCol0=(rect.xmax-xorigin)/(tileCols*levelResolution);
			
            int startRow=(int) Math.floor((yorigin-rect.ymax)/(tileRows*levelResolution));
            int endRow=(int) Math.floor((yorigin-rect.ymin)/(tileRows*levelResolution));
			int startCol=(int) Math.floor((rect.xmin-xorigin)/(tileCols*levelResolution));
			int endCol=(int) Math.floor((rect.xmax-xorigin)/(tileCols*levelResolution));
			int rows=endRow-startRow+1;
			int cols=endCol-startCol+1;
			
			BufferedImage[][] datas=new BufferedImage[rows][cols];
			for(int i=0;i<rows;i++){
				for(int j=0;j<cols;j++){
					datas[i][j]=getCompactMapTileImage(level, i+startRow, j+startCol);
				}
			}
			// A single tile that the rectangle covers whole is returned as is, without cropping or
			// resizing.
			if(rows==1&&cols==1&&Math.round((endCol0-startCol0)*tileCols)==tileCols&&Math.round((endRow0-startRow0)*tileRows)==tileRows){
				return ImageUtil.BufferedImageToByte(datas[0][0], "png");
			}else {
				BufferedImage result=ImageUtil.mergeImage2BufferImage(tileCols, tileRows, "png", rows, cols, datas, 0);
				// The cut values are pixel offsets of the rect inside its first and last tiles. In
				// the example above, cutX 128 and cutX1 128 give imageWidth 2*256-128-(256-128) =
				// 256.
				int cutX=(int) ((startCol0-startCol)*tileCols);
				int cutY=(int) ((startRow0-startRow)*tileRows);
				int cutX1=(int) ((endCol0-endCol)*tileCols);
				int cutY1=(int) ((endRow0-endRow)*tileRows);
				int imageWidth=cols*tileCols-cutX-(tileCols-cutX1);
				int imageHeight=rows*tileRows-cutY-(tileRows-cutY1);
				  try {
					// Crops the rect's region out of the merged image and stretches it to exactly
					// tileCols x tileRows, ignoring aspect ratio. On IOException, the uncropped
					// merged image is encoded instead.
					result=Thumbnails.of(result).sourceRegion(cutX,cutY,imageWidth,imageHeight).size(tileCols, tileRows).keepAspectRatio(false).asBufferedImage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				 return ImageUtil.BufferedImageToByte(result, "png");
			}
			 

		}
		
		HashMap<String,BufferedImage> tileCache=new HashMap<String,BufferedImage>();
		List<String> cacheKeys=new ArrayList<String>();
		
		/**
		 * The key is "level,row,col". Entries are evicted in insertion order once there are more
		 * than 9000, and hits do not refresh that order. Whatever the byte-to-image conversion
		 * returns is stored, null included, and then returned on later hits.
		 */
		public synchronized BufferedImage getCompactMapTileImage(int level,int row,int col){
			
			String key=level+","+row+","+col;
			if(tileCache.containsKey(key)) return tileCache.get(key);
			byte[] data = tileManager.getCompactMapTile(level, row, col);
			BufferedImage bufferImage = ImageUtil.ByteToBufferedImage(data);
			tileCache.put(key, bufferImage);
			cacheKeys.add(key);
			if(cacheKeys.size()>9000){
			tileCache.remove(cacheKeys.get(0));
			cacheKeys.remove(0);
			}
		
			return bufferImage;
		}
	
}
