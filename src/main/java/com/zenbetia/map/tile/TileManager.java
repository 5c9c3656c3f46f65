/*
 * Reads and writes a tile cache's two XML description files and fetches tiles through
 * CompactMapTileFile; ReadTileInfo or WriteTileInfo must run before getTileInfo and getFullExtent
 * return anything but null, while tile reads need only the folder given to the constructor.
 */
package com.zenbetia.map.tile;

import com.zenbetia.define.map.TileInfo;
import com.zenbetia.define.map.TileLevel;
import com.zenbetia.exception.EcityException;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.CompactMapTileFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a tile cache folder: its description conf.xml (tile origin, tile size, DPI, format,
 * storage and the levels), its full extent conf.cdi, and its tiles in compact bundles under
 * _alllayers. WriteTileInfo writes the two description files for an exporter.
 */
public class TileManager {
	private String cacheDir = "";
	private TileInfo tileInfo = null;
	private Envelope fullExtent = null;
	private CompactMapTileFile compactFile = null;

	public TileManager(String cacheDir) {
		this.cacheDir = cacheDir;
		// The bundle reader works on the same cache folder given here.
		this.compactFile = new CompactMapTileFile(cacheDir);
	}

	/**
	 * Loads conf.xml and conf.cdi. A missing or unreadable description is printed and leaves
	 * getTileInfo and getFullExtent null.
	 */
	public void ReadTileInfo() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The same factory later builds the parser for conf.cdi; a missing file throws and is
			// caught below.
			Element conf = factory.newDocumentBuilder().parse(new File(cacheDir, "conf.xml")).getDocumentElement();
			TileInfo info = new TileInfo();
			// Each tag is found by its first occurrence anywhere under the root, so WKID, X and Y
			// come from the first such elements; integer values are parsed as doubles and
			// truncated.
			info.spatialReference.wkid = (int) number(conf, "WKID");
			info.origin.x = number(conf, "X");
			info.origin.y = number(conf, "Y");
			info.cols = (int) number(conf, "TileCols");
			info.rows = (int) number(conf, "TileRows");
			info.dpi = (int) number(conf, "DPI");
			info.format = text(conf, "CacheTileFormat");
			NodeList lods = conf.getElementsByTagName("LODInfo");
			for (int i = 0; i < lods.getLength(); i++) {
				Element lod = (Element) lods.item(i);
				TileLevel level = new TileLevel();
				// Within one LODInfo element the lookup is scoped to that element, so each level
				// reads its own values.
				level.level = (int) number(lod, "LevelID");
				level.scale = number(lod, "Scale");
				level.resolution = number(lod, "Resolution");
				info.lods.add(level);
			}
			Element cdi = factory.newDocumentBuilder().parse(new File(cacheDir, "conf.cdi")).getDocumentElement();
			Envelope extent = new Envelope();
			extent.xmin = number(cdi, "XMin");
			extent.ymin = number(cdi, "YMin");
			extent.xmax = number(cdi, "XMax");
			extent.ymax = number(cdi, "YMax");
			// Fields are set only after both files parse, so a failure leaves the previous state
			// in place.
			tileInfo = info;
			fullExtent = extent;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String text(Element parent, String tag) {
		// A missing tag makes item(0) null and throws NullPointerException, which ReadTileInfo's
		// catch turns into a printed trace.
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static double number(Element parent, String tag) {
		return Double.parseDouble(text(parent, tag));
	}

	/**
	 * Writes conf.xml and conf.cdi into the cache folder, creating it.
	 */
	public void WriteTileInfo(TileInfo info, Envelope extent) throws EcityException {
		// Numbers are written with Java's default text, e.g. a scale of 500 as 500.0, which number
		// parses back.
		StringBuilder lods = new StringBuilder();
		for (TileLevel level : info.lods) {
			lods.append("<LODInfo><LevelID>" + level.level + "</LevelID><Scale>" + level.scale
					+ "</Scale><Resolution>" + level.resolution + "</Resolution></LODInfo>");
		}
		String conf = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CacheInfo><TileCacheInfo>"
				+ "<SpatialReference><WKID>" + info.spatialReference.wkid + "</WKID></SpatialReference>"
				+ "<TileOrigin><X>" + info.origin.x + "</X><Y>" + info.origin.y + "</Y></TileOrigin>"
				+ "<TileCols>" + info.cols + "</TileCols><TileRows>" + info.rows + "</TileRows><DPI>" + info.dpi
				+ "</DPI><LODInfos>" + lods + "</LODInfos></TileCacheInfo>"
				+ "<TileImageInfo><CacheTileFormat>" + info.format + "</CacheTileFormat></TileImageInfo>"
				+ "<CacheStorageInfo><StorageFormat>esriMapCacheStorageModeCompact</StorageFormat>"
				+ "<PacketSize>128</PacketSize></CacheStorageInfo></CacheInfo>\n";
		String cdi = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<EnvelopeN><XMin>" + extent.xmin + "</XMin><YMin>"
				+ extent.ymin + "</YMin><XMax>" + extent.xmax + "</XMax><YMax>" + extent.ymax + "</YMax>"
				+ "<SpatialReference><WKID>" + info.spatialReference.wkid + "</WKID></SpatialReference></EnvelopeN>\n";
		// If the folder can't be created, opening the streams below throws IOException, reported
		// as EcityException.
		new File(cacheDir).mkdirs();
		try (FileOutputStream confOut = new FileOutputStream(new File(cacheDir, "conf.xml"));
				FileOutputStream cdiOut = new FileOutputStream(new File(cacheDir, "conf.cdi"))) {
			confOut.write(conf.getBytes(StandardCharsets.UTF_8));
			cdiOut.write(cdi.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new EcityException(e, "写缓存描述出错!");
		}
		// The manager takes the written description only after both files are written.
		tileInfo = info;
		fullExtent = extent;
	}

	public TileInfo getTileInfo() {
		return tileInfo;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	/**
	 * Returns the tile's bytes; null when its row or column is negative or its bundle doesn't
	 * exist, empty when its slot is empty.
	 */
	public byte[] getCompactMapTile(int level, int row, int col) {
		// Negative indexes return null before any file is read.
		if (row < 0 || col < 0)
			return null;
		try {
			return compactFile.getTile(level, row, col);
		} catch (EcityException e) {
			return null;
		}
	}
}
