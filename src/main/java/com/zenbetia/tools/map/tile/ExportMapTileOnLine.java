/*
 * Builds one destination tile from the tiles of a second tile scheme with a different set of
 * scales. The constructor works out a level offset between the two schemes once, from the middle
 * destination scale. getImageData maps the destination tile's extent onto the source grid at the
 * shifted level and fetches each source tile it touches. It then either returns one whole tile
 * unchanged, or merges the tiles, crops the covered region and scales it to the tile size.
 */
package com.zenbetia.tools.map.tile;

import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.tile.ImageUtil;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.coobird.thumbnailator.Thumbnails;

public class ExportMapTileOnLine extends ExportMapTileBase {

	public ExportMapTileOnLine(String workDir, String mapName,
			TileMapParams desMapParams, TileMapParams srcMapParams)
			throws EcityException {
		super(workDir, mapName, desMapParams);
		// Must be set before the next line, since getOnLineStartLevel reads the source scale list
		// from this field.
		this.srcMapParams = srcMapParams;
		onLineStartLevel = getOnLineStartLevel(desMapParams);
	}

	private TileMapParams srcMapParams = null;

	protected int onLineStartLevel = 0;

	/**
	 * Takes the middle destination scale and finds the first source scale below it, then keeps
	 * whichever of that level and the one before is nearer. For example, source scales 1000, 500,
	 * 250, 125 and a middle scale of 300 give level 2, because 50 is closer than 200. If no source
	 * scale is below, the level stays 0.
	 */
	protected int getOnLineStartLevel(TileMapParams desMapParams)
			throws EcityException {
		int returnLevel = 0;
		int iNumber = desMapParams.scales.size() / 2;
		// 获取中间层的比例尺
		double scale = desMapParams.scales.get(iNumber);
		double lastScale = 0;
		for (int i = 0; i < srcMapParams.scales.size(); i++) {
			double tempScale = srcMapParams.scales.get(i);
			if (tempScale < scale) {
				if (Math.abs(tempScale - scale) > Math.abs(lastScale - scale)) {
					returnLevel = i - 1;
				} else {
					returnLevel = i;
				}
				break;
			} else {
				lastScale = tempScale;
			}
		}
		// Turns the matched level into an offset. For example, 10 destination scales put the
		// middle at index 5, so level 2 becomes -3, and that is added to each destination level.
		returnLevel = returnLevel - iNumber;
		return returnLevel;
	}

	protected byte[] getOnLineImageData(int level, int row, int col) {
		return null;
	}

	@Override
	public byte[] getImageData(int level, int row, int col, double tileWidth,
			double tileHeigh, double reslution) {
		try {
			Envelope rect = getImageRect(level, row, col, tileWidth, tileHeigh);

			// From here on, level is an index into the source scheme, not the destination scheme.
			level += onLineStartLevel;
			double resolutionGps = srcMapParams.resolutions.get(level);
			double xorigin = srcMapParams.xorigin;
			double yorigin = srcMapParams.yorigin;
			// 按GPS定位
			double startRow0 = (yorigin - rect.ymax) / (height * resolutionGps);
			double startCol0 = (rect.xmin - xorigin) / (width * resolutionGps);
			double endRow0 = (yorigin - rect.ymin) / (height * resolutionGps);
			double endCol0 = (rect.xmax - xorigin) / (width * resolutionGps);

			// Casting truncates the positions to the first and last source tiles touched. rows and
			// cols count them inclusively.
			int startRow = (int) ((yorigin - rect.ymax) / (height * resolutionGps));
			int endRow = (int) ((yorigin - rect.ymin) / (height * resolutionGps));
			int startCol = (int) ((rect.xmin - xorigin) / (width * resolutionGps));
			int endCol = (int) ((rect.xmax - xorigin) / (width * resolutionGps));
			int rows = endRow - startRow + 1;
			int cols = endCol - startCol + 1;

			// 获取图片数据
			byte[][][] datas = new byte[rows][cols][];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					datas[i][j] = getOnLineImageData(level, i + startRow, j
							+ startCol);
				}
			}
			// No tile is made when no source tile came back, so a failed fetch writes no empty tile over
			// the one in the cache.
			if (ImageUtil.isAllNull(datas)) {
				return null;
			}
			// A single source tile that the rect covers whole is returned as is, with no merge, crop
			// or resize.
			if (rows == 1 && cols == 1 && Math.round((endCol0 - startCol0) * width) == width
					&& Math.round((endRow0 - startRow0) * height) == height) {
				return datas[0][0];
			}
			// 合并图片数据
			BufferedImage result = ImageUtil.mergeImage2BufferImage(width,
					height, "png", rows, cols, datas, 0);
			// Pixel margins to trim from the merged image. For example, a width of 256 with
			// startCol0 2.25 and endCol0 3.75 gives 2 columns, cutX 64, cutX1 192 and imageWidth
			// 512 - 64 - 64 = 384.
			int cutX = (int) ((startCol0 - startCol) * width);
			int cutY = (int) ((startRow0 - startRow) * height);
			int cutX1 = (int) ((endCol0 - endCol) * width);
			int cutY1 = (int) ((endRow0 - endRow) * height);
			int imageWidth = cols * width - cutX - (width - cutX1);
			int imageHeight = rows * height - cutY - (height - cutY1);
			// If cropping fails, the uncropped merged image is encoded and returned instead.
			try {
				// 切图
				result = Thumbnails
						.of(result)
						.sourceRegion(cutX, cutY, imageWidth, imageHeight)
						.size(width, height).keepAspectRatio(false)
						.asBufferedImage();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ImageUtil.BufferedImageToByte(result, "png");
		} catch (Exception e) {
			// Any failure, including a shifted level outside the source list, is printed and gives
			// a null tile.
			e.printStackTrace();
			return null;
		}

	}
}
