package com.zenbetia.tools.tile;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片工具: encoding, decoding, merging and cutting of tile images.
 */
public class ImageUtil {

	/**
	 * Merges rows x cols tiles of width x height into one image; cell (i, j) is drawn at column j,
	 * row i, with space pixels between cells. Null or undecodable cells stay transparent.
	 */
	public static BufferedImage mergeImage2BufferImage(int width, int height, String format, int rows, int cols,
			byte[][][] datas, double space) {
		BufferedImage[][] images = new BufferedImage[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				images[i][j] = ByteToBufferedImage(datas[i][j]);
			}
		}
		return mergeImage2BufferImage(width, height, format, rows, cols, images, space);
	}

	public static BufferedImage mergeImage2BufferImage(int width, int height, String format, int rows, int cols,
			BufferedImage[][] datas, double space) {
		int gap = (int) space;
		BufferedImage result = createNullImage(cols * width + (cols - 1) * gap, rows * height + (rows - 1) * gap);
		Graphics2D g = result.createGraphics();
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				if (datas[i][j] != null)
					g.drawImage(datas[i][j], j * (width + gap), i * (height + gap), width, height, null);
			}
		}
		g.dispose();
		return result;
	}

	/**
	 * Whether no tile of datas is there, as when every one of their fetches failed.
	 */
	public static boolean isAllNull(byte[][][] datas) {
		for (byte[][] row : datas)
			for (byte[] data : row)
				if (data != null)
					return false;
		return true;
	}

	/**
	 * Draws srcImage onto outImage with its top-left corner at (px, py).
	 */
	public static void mergeImage2BufferImage(BufferedImage outImage, int px, int py, BufferedImage srcImage) {
		overImage2ToImage1(outImage, srcImage, px, py);
	}

	/**
	 * As mergeImage2BufferImage, encoded in format.
	 */
	public static byte[] mergeImage(int width, int height, String format, int rows, int cols, byte[][][] datas,
			double space) {
		return BufferedImageToByte(mergeImage2BufferImage(width, height, format, rows, cols, datas, space), format);
	}

	/**
	 * Draws image2 onto image1 with its top-left corner at (x, y) and returns image1.
	 */
	public static BufferedImage overImage2ToImage1(BufferedImage image1, BufferedImage image2, int x, int y) {
		Graphics2D g = image1.createGraphics();
		g.drawImage(image2, x, y, null);
		g.dispose();
		return image1;
	}

	/**
	 * Returns the encoded image, or null when image is null or can't be encoded.
	 */
	public static byte[] BufferedImageToByte(BufferedImage image, String format) {
		if (image == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the decoded image, or null for null, empty or undecodable data.
	 */
	public static BufferedImage ByteToBufferedImage(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A fully transparent image.
	 */
	public static BufferedImage createNullImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage getBufferImageFromFile(String fileName) throws FileNotFoundException, IOException {
		File file = new File(fileName);
		if (!file.exists())
			throw new FileNotFoundException(fileName);
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			throw new IOException("not an image: " + fileName);
		return image;
	}

	public static void createFile(String fileName, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the width x height region at (x, y) of the encoded image, or null when it can't be
	 * read.
	 */
	public static BufferedImage cutImageRetImage(byte[] data, int x, int y, int width, int height, String format) {
		BufferedImage image = ByteToBufferedImage(data);
		if (image == null)
			return null;
		BufferedImage result = createNullImage(width, height);
		return overImage2ToImage1(result, image.getSubimage(x, y, width, height), 0, 0);
	}
}
