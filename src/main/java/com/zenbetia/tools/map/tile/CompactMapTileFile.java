/*
 * Reads and writes map tiles in a bundled layout where each bundle covers a 128 by 128 block of
 * tile rows and columns at one level. Each bundle is a pair of files: a .bundle file of
 * length-prefixed tile records and a .bundlx index of 5-byte offsets after a 16-byte header.
 * getCompactTileFilePath maps a level, row and column to the base path the pair shares. writeTiles
 * groups pending tiles by block and rewrites each block's whole bundle, merging in tiles already
 * stored there, while getTile looks up one index entry and reads its record.
 */
package com.zenbetia.tools.map.tile;

import com.zenbetia.exception.EcityException;
import com.zenbetia.util.file.BufferedRandomAccessFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class CompactMapTileFile {
	/**
	 * One tile to write: row and col are level-wide tile indices, from which the block is found by
	 * dividing by 128, and data is written as is; null data is stored as an empty record.
	 */
	public static class TileInfo
	{
		public int row=0;
		public int col=0;
		public byte[] data=null;
	}
	
	public static void main(String args[]) {
	}

	/**
	 * Root directory; bundle files are placed under its _alllayers subdirectory by
	 * getCompactTileFilePath.
	 */
	private String mapDir = "";

	public CompactMapTileFile(String dir) {
		mapDir = dir;
	}

	/**
	 * 按bundle分组写入瓦片，写入后的瓦片从列表中移除
	 */
	public void writeTiles(int level, List<TileInfo> todoList)
			throws EcityException {
		// writeTileGroup reads the first list element, so an empty list must return here.
		if (todoList.size() == 0)
			return;

		writeTileGroup(level, todoList);

		// Each call removes at least the first remaining tile, since that tile always matches its
		// own block, so the loop ends once every block has been written.
		while (todoList.size() > 0) {
			writeTileGroup(level, todoList);
		}
	}

	private void writeTileGroup(int level, List<TileInfo> todoList)
			throws EcityException {
		// The first pending tile chooses the block; every other tile of the same block is written
		// in this same pass.
		String tileFilePath = getCompactTileFilePath(level, todoList.get(0).row,
				todoList.get(0).col);

		String bundlxName = tileFilePath + ".bundlx";
		String bundleName = tileFilePath + ".bundle";

		// Existing bundles are not edited in place: new content goes to these _temp files, which
		// replace the originals only after every record has been written.
		String bundleNameTemp = tileFilePath + "_temp.bundle";
		String bundlxNameTemp = tileFilePath + "_temp.bundlx";
		long[][] oldIndexData = null;

		BufferedRandomAccessFile bundleReadFileStream = null;
		BufferedRandomAccessFile bundleFileStream = null;
		BufferedRandomAccessFile bundlxFileStream = null;

		BufferedRandomAccessFile[] tempOutputs = new BufferedRandomAccessFile[2];
		boolean isNew = true;
		try {
			// For a new or incomplete pair, prepareFiles opens the real files with an empty index
			// already written, so records go straight into them and no old data is read.
			isNew = prepareFiles(bundleName, bundlxName,
					tempOutputs);

			if (isNew) {
				bundleFileStream = tempOutputs[1];
				bundlxFileStream = tempOutputs[0];
			} else {
				recreateFiles(bundleNameTemp, bundlxNameTemp,
						tempOutputs);
				bundleFileStream = tempOutputs[1];
				bundlxFileStream = tempOutputs[0];
				bundleReadFileStream = new BufferedRandomAccessFile(bundleName,
						"r");
				// The old index is loaded whole before writing so each cell without a new tile can
				// copy its old record.
				oldIndexData = GetIndexFromBundlxFile(bundlxName);
			}

			// 从 todoPoint中删除相关分组的点
			int br = todoList.get(0).row / 128;
			int bl = todoList.get(0).col / 128;
			
			HashMap<String,TileInfo> hsTile=new HashMap<String,TileInfo>();

			// Walking backwards keeps the indices of unvisited elements valid while removing. When
			// the list holds the same row and column twice, the element nearer the front is put
			// last and so wins.
			for (int i = todoList.size() - 1; i >= 0; i--) {
				TileInfo tileInfo = todoList.get(i);
				int br1 = tileInfo.row / 128;
				int bl1 = tileInfo.col / 128;
				if (br1 == br && bl1 == bl) {
					todoList.remove(i);
					hsTile.put(tileInfo.row+"_"+tileInfo.col, tileInfo);
				}
			}

			// Byte position of the next record in the new bundle; it starts at 0 because the
			// bundle has no header, so the block's first cell may legitimately have offset 0.
			int offsetLabel = 0;
			// Every one of the 16384 cells gets an index entry and a record, with or without data,
			// so offsets stay contiguous. Example: an empty first cell takes 4 bytes, so a
			// 1000-byte tile after it gets offset 4 and the next cell offset 1008.
			for (int i = 0; i < 128; i++) {
				for (int j = 0; j < 128; j++) {
					int tileRow=128 * br + i;
					int tileCol = 128 * bl + j;
					byte[] imagedata = null;
					String key=tileRow+"_"+tileCol;
					if(hsTile.containsKey(key) ==true )
					{
						imagedata = hsTile.get(key).data;
					}
					else if(!isNew)
					{
						// Cells not in this batch keep their previous content when the bundle
						// already existed.
						imagedata = this.getImageDataFromHisFile(
								bundleReadFileStream, i, j, oldIndexData);
					}					

					writeIndexEntry(bundlxFileStream, i, j, offsetLabel);

					if(imagedata == null)
					{
						// A missing tile is a zero length with no payload; getImageDataFromHisFile
						// treats length 0 as no tile.
						byte[] lengthBytes = toBytes(0);
						bundleFileStream.write(lengthBytes, 0, 4);	
						offsetLabel += 4;
					}
					else
					{
						byte[] lengthBytes = toBytes(imagedata.length);
						bundleFileStream.write(lengthBytes, 0, 4);

						bundleFileStream.write(imagedata, 0, imagedata.length);

						offsetLabel += (4 + imagedata.length);
					}
				}
			}

			// The write streams are closed before the swap so the temp files are complete when
			// renamed.
			bundleFileStream.close();
			bundlxFileStream.close();
			// oldIndexData is set only on the rewrite path, so this swap runs only when temp files
			// were used.
			if (oldIndexData != null) {
				bundleReadFileStream.close();
				File his = new File(bundleName);
				his.delete();
				his = new File(bundlxName);
				his.delete();
				(new File(bundleNameTemp)).renameTo(new File(bundleName));
				(new File(bundlxNameTemp)).renameTo(new File(bundlxName));
			}
		} catch (Exception e) {
			// Streams are closed before rethrowing; on the rewrite path the originals are deleted
			// only after all writes succeed, so a failure leaves them in place.
			try {
				if (bundleFileStream != null)
					bundleFileStream.close();
				if (bundlxFileStream != null)
					bundlxFileStream.close();
				if (bundleReadFileStream != null)
					bundleReadFileStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			throw new EcityException(e, "写文件出错!");
		}
	}

	private void writeIndexEntry(BufferedRandomAccessFile bundlxFileStream,
			int row, int col, int offset) throws IOException {
		// Column-major slot after the 16-byte header. Example: row 3, col 2 gives 16 + 5 * (2 *
		// 128 + 3) = 1311.
		long skip = 16 + 5 * (col * 128 + row);
		byte[] lenBytes = toBytes(offset);
		bundlxFileStream.seek(skip);
		// toBytes always returns 4 bytes, so this writes the little-endian offset plus a zero
		// fifth byte, filling the 5-byte entry.
		if (lenBytes.length < 5) {
			bundlxFileStream.write(lenBytes, 0, lenBytes.length);
			byte[] temp = { 0 };
			bundlxFileStream.write(temp);
		} else {
			bundlxFileStream.write(lenBytes, 0, 5);
		}
	}

	public byte[] getImageDataFromHisFile(
			BufferedRandomAccessFile bundleReadFileStream, int row, int col,
			long[][] indexData) throws IOException {
		byte[] result = null;
		try {
			// indexData is indexed [row][col], as built by GetIndexFromBundlxFile.
			long offset = indexData[row][col];

			// Offset 0 is a real position only for the block's first cell (row 0, col 0), whose
			// record starts the bundle; anywhere else it marks an entry never filled.
			if (offset <= 0 && row + col > 0) {
				return null;
			}

			byte[] lengthBytes = new byte[4];
			bundleReadFileStream.seek(offset);
			bundleReadFileStream.read(lengthBytes);

			// Record length is a 4-byte little-endian prefix, the same format toBytes writes.
			int length = (lengthBytes[0] & 0xFF) + (lengthBytes[1] & 0xFF)
					* 256 + (lengthBytes[2] & 0xFF) * 65536
					+ (lengthBytes[3] & 0xFF) * 16777216;
			// A zero length is an empty record; a length above the fixed limit is treated as no
			// tile rather than allocated.
			if (length <= 0 || length > 1580000000 + 5)
				return null;

			result = new byte[length];

			// The payload follows the prefix directly, so the stream is already at the data start.
			bundleReadFileStream.read(result);
			return result;
		} catch (Exception e) {
			// A read error is thrown, so a rewrite stops before the old bundle is replaced.
			e.printStackTrace();
			System.out.println("row:" + row + " col:" + col);
			throw e;
		}

	}

	/**
	 * Returns offsets as [row][col]. If the file is short, the remaining entries stay 0, which
	 * means empty. A read error is thrown.
	 */
	public long[][] GetIndexFromBundlxFile(String bundlxFile) throws IOException {
		// 得到原始索引
		long[][] indexData = new long[128][128];
		try (BufferedRandomAccessFile isBundlx = new BufferedRandomAccessFile(
				bundlxFile, "r")) {
			long size = isBundlx.length();
			// The outer loop walks columns and the inner loop rows, matching the column-major
			// layout, so each value is stored transposed into [row][col].
			for (int i = 0; i < 128; i++) {
				for (int j = 0; j < 128; j++) {
					long skip = 16 + 5 * (i * 128 + j);
					// An entry is read only if its first 4 bytes lie inside the file.
					if (size < skip + 4) {
						return indexData;
					}
					byte[] buffer = new byte[5];
					isBundlx.seek(skip);
					isBundlx.read(buffer);
					// Five little-endian bytes, weighted 1, 256, 65536, 16777216 and 4294967296.
					long offset = (buffer[0] & 0xFF) + (buffer[1] & 0xFF)
							* 256L + (buffer[2] & 0xFF) * 65536L
							+ (buffer[3] & 0xFF) * 16777216L
							+ (buffer[4] & 0xFFL) * 4294967296L;
					indexData[j][i] = offset;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return indexData;
	}

	/**
	 * 准备输出文件输出流:如果文件不存在或不完整则创建并在Bundlx中写空索引
	 * 
	 * @param bundleName
	 *            bundle文件
	 * @param bundlxName
	 *            bundlx文件
	 * @param outputs
	 *            数组参数，用于接收bundlx，bundle的打开文件输出流
	 * @return 是否为新建文件
	 */
	private boolean prepareFiles(String bundleName, String bundlxName,
			BufferedRandomAccessFile[] outputs) {
		BufferedRandomAccessFile bundleFileStream = null;
		BufferedRandomAccessFile bundlxFileStream = null;
		File bundleFile = null;
		File bundlxFile = null;

		boolean isNewFile = false;
		try {
			// 先检查bundlx，创建空的索引
			bundlxFile = new File(bundlxName);
			// Parent directories are created first so createNewFile can succeed for a new level or
			// block.
			bundlxFile.getParentFile().mkdirs();
			if (!bundlxFile.exists()) {
				bundlxFile.createNewFile();
				isNewFile = true;
			} else {
				FileInputStream isBundlx = new FileInputStream(bundlxFile);
				// Fewer than 17 available bytes is treated as an incomplete file, which is
				// recreated empty.
				if (isBundlx.available() < 17) {
					bundlxFile.delete();
					bundlxFile.createNewFile();
					isNewFile = true;
				}
				isBundlx.close();
			}

			boolean isNewBundle = false;
			// 再检查bundle，确保bundle和bundlx完整对应
			bundleFile = new File(bundleName);
			if (!bundleFile.exists()) {
				bundleFile.createNewFile();
				isNewBundle = true;
			} else {
				FileInputStream isBundle = new FileInputStream(bundleFile);
				if (isBundle.available() < 17) {
					bundleFile.delete();
					bundleFile.createNewFile();
					isNewBundle = true;
				}
				isBundle.close();
			}

			// If only one of the pair was recreated, the other is recreated too, since an old
			// index would not match a new bundle or the reverse. Example: a missing bundle beside
			// a valid bundlx makes both new.
			if (isNewBundle && !isNewFile) {
				bundlxFile.delete();
				bundlxFile.createNewFile();
				isNewFile = true;
			} else if (!isNewBundle && isNewFile) {
				bundleFile.delete();
				bundleFile.createNewFile();
				isNewBundle = true;
			}

			// 附加索引头
			if (isNewFile) {
				bundleFileStream = new BufferedRandomAccessFile(bundleFile,
						"rw");
				bundlxFileStream = new BufferedRandomAccessFile(bundlxFile, "rw");
				this.writeEmptyIndex(bundlxFileStream);
				// 返回参数
				outputs[0] = bundlxFileStream;
				outputs[1] = bundleFileStream;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Errors inside are printed rather than thrown, so the returned flag reflects the checks
		// that completed.
		return isNewFile;
	}

	/**
	 * 新建文件输出流
	 * 
	 * @param bundleName
	 *            bundle文件
	 * @param bundlxName
	 *            bundlx文件
	 * @param outputs
	 *            用于接收bundlx，bundle的备份文件输出流
	 */
	private void recreateFiles(String bundleName, String bundlxName,
			BufferedRandomAccessFile[] outputs) {
		BufferedRandomAccessFile bundleFileStream = null;
		BufferedRandomAccessFile bundlxFileStream = null;
		File bundleFile = null;
		File bundlxFile = null;

		try {
			// 先检查bundlx，创建空的索引
			bundlxFile = new File(bundlxName);
			// Leftover temp files are replaced so writing starts from empty files.
			if (bundlxFile.exists()) {
				bundlxFile.delete();
			}
			bundlxFile.createNewFile();

			// 再检查bundle，确保bundle和bundlx完整对应
			bundleFile = new File(bundleName);
			if (bundleFile.exists()) {
				bundleFile.delete();
			}
			bundleFile.createNewFile();

			bundleFileStream = new BufferedRandomAccessFile(bundleFile, "rw");
			bundlxFileStream = new BufferedRandomAccessFile(bundlxFile, "rw");

			this.writeEmptyIndex(bundlxFileStream);

			// 返回参数
			outputs[0] = bundlxFileStream;
			outputs[1] = bundleFileStream;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 写Bundlx空的索引
	 * 
	 * @param bundlxFileStream
	 *            bundlx打开文件流
	 * @throws IOException
	 */
	private void writeEmptyIndex(BufferedRandomAccessFile bundlxFileStream)
			throws IOException {
		// 文件头
		byte[] wipeHeaderData = { 0x03, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00,
				0x00, 0x00, 0x40, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00 };
		// The layout is 16 header bytes, 16384 five-byte zero entries and 16 trailer bytes, 81952
		// bytes in all; writeIndexEntry later overwrites entries in place by seeking.
		bundlxFileStream.write(wipeHeaderData, 0, wipeHeaderData.length);
		// 索引
		for (int i = 0; i < 128; i++) {
			for (int j = 0; j < 128; j++) {
				byte[] lenBytes = toBytes(0);
				if (lenBytes.length < 5) {
					bundlxFileStream.write(lenBytes, 0, lenBytes.length);
					byte[] temp = { 0 };
					bundlxFileStream.write(temp);
				} else {
					bundlxFileStream.write(lenBytes, 0, 5);
				}
			}
		}
		// 文件尾
		byte[] wipeEnderData = { 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00,
				0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		bundlxFileStream.write(wipeEnderData, 0, wipeEnderData.length);
	}

	/**
	 * 将整数转化成字节数组
	 * 
	 * @param x
	 *            输入整数
	 * @return byte[] 字节数组
	 */
	private byte[] toBytes(int x) {
		// Little-endian, lowest byte first. Example: 1008 (0x3F0) gives 0xF0, 0x03, 0x00, 0x00.
		byte[] bb = new byte[4];
		bb[3] = (byte) (x >> 24);
		bb[2] = (byte) (x >> 16);
		bb[1] = (byte) (x >> 8);
		bb[0] = (byte) (x >> 0);
		return bb;
	}

	/**
	 * 读取指定瓦片的数据
	 */
	public byte[] getTile(int level, int row, int col) throws EcityException {
		byte[] result = null;
		try {
			String tileFilePath = getCompactTileFilePath(level, row, col);

			String bundlxFileName = tileFilePath + ".bundlx";
			String bundleFileName = tileFilePath + ".bundle";

			// 读取bundlx索引
			File bundlxFile = new File(bundlxFileName);
			if (!bundlxFile.exists()) {
				throw new EcityException(bundlxFileName + " not exists!");
			}

			// Example: row 300, col 130 gives rGroup 256, cGroup 128 and index 128 * 2 + 44 = 300,
			// so the entry is read at 16 + 5 * 300 = 1516.
			int rGroup = 128 * (row / 128);
			int cGroup = 128 * (col / 128);
			int index = 128 * (col - cGroup) + (row - rGroup);

			BufferedRandomAccessFile isBundlx = new BufferedRandomAccessFile(
					bundlxFile);
			isBundlx.seek(16 + 5 * index);
			byte[] buffer = new byte[5];
			isBundlx.read(buffer);
			isBundlx.close();

			// Same 5-byte little-endian decoding as GetIndexFromBundlxFile.
			long offset = (buffer[0] & 0xFF) + (buffer[1] & 0xFF) * 256L
					+ (buffer[2] & 0xFF) * 65536L + (buffer[3] & 0xFF)
					* 16777216L + (buffer[4] & 0xFFL) * 4294967296L;

			BufferedRandomAccessFile isBundle = new BufferedRandomAccessFile(
					bundleFileName);
			isBundle.seek(offset);

			byte[] lengthBytes = new byte[4];
			isBundle.read(lengthBytes);

			int length = (lengthBytes[0] & 0xFF) + (lengthBytes[1] & 0xFF)
					* 256 + (lengthBytes[2] & 0xFF) * 65536
					+ (lengthBytes[3] & 0xFF) * 16777216;

			// An empty cell's length is 0 and yields an empty array, not null.
			result = new byte[length];
			isBundle.read(result);
			isBundle.close();
		} catch (Exception ex) {
			// Any failure, including a missing bundlx or bundle file, reaches the caller as an
			// EcityException.
			throw new EcityException(ex);
		}

		return result;
	}

	public String getCompactTileFilePath(int level, int row, int col) {
		String tileFilePath = null;

		try {
			// The level keeps its last two digits with a leading zero. Example: level 5 becomes
			// L05 and level 12 becomes L12.
			String l = "0" + level;
			int lLength = l.length();

			if (lLength > 2)
				l = l.substring(lLength - 2);

			l = "L" + l;

			// Row and column are rounded down to their block start and written as at least 4 hex
			// digits. Example: row 300, col 130 at level 5 give mapDir/_alllayers/L05/R0100C0080.
			int rGroup = 128 * (row / 128);
			String r = Integer.toHexString(rGroup);
			while (r.length() < 4)
				r = "0" + r;

			r = "R" + r;

			int cGroup = 128 * (col / 128);
			String c = Integer.toHexString(cGroup);
			while (c.length() < 4)
				c = "0" + c;

			c = "C" + c;

			tileFilePath = String.format("%s/%s/%s%s", this.mapDir
					+ "/_alllayers", l, r, c);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return tileFilePath;
	}
}
