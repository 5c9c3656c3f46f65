/*
 * Wraps one tile request as a `Callable`, so tiles can be produced on an executor: `call` asks the
 * exporter for the tile's bytes and returns them with the tile's row and column.
 */
package com.zenbetia.tools.map.tile;

import java.util.concurrent.Callable;

public class TileMakeJob implements Callable<TileMakeJob.Result> {

	public static class Result {

		/**
		 * 瓦片数据的行列号
		 */
		public  int row=0;
		public int col=0;
		/**
		 * 瓦片的数据
		 */
		public byte[] data=null;

	}

	private ExportMapTileBase exporter=null;
	private int level = 0;
	private int row = 0;
	private int col = 0;
	private double tileWidth = 0;
	private double tileHeigh = 0;
	private double reslution = 0;

	public TileMakeJob(ExportMapTileBase tileObject, int level, int row, int col, double tileWidth, double tileHeigh,
			double reslution) {
		this.exporter=tileObject;
		this.level = level;
		this.row = row;
		this.col = col;
		this.tileWidth = tileWidth;
		this.tileHeigh = tileHeigh;
		this.reslution = reslution;

	}

	

	@Override
	public Result call() {
		Result ret = new Result();
		// Any exception is printed and yields a `Result` with row and col left at 0 and data null.
		// An exporter returning null gives a `Result` with row and col set and null data.
		try {
			byte[] data = exporter.getImageData(level, row, col, tileWidth, tileHeigh, reslution);
			
			ret.col = col;
			ret.row = row;
			ret.data = data;
		} catch (Exception e) {
			System.out.println(level + "," + row + "," + col + " " + e.getMessage());
			
		}
		return ret;

	}


}
