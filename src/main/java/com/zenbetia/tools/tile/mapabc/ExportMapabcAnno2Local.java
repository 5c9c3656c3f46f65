/*
 * Downloads tiles with style=8 in the query from a different set of four hosts than its parent.
 * Every other step of the export, from rectangle conversion to cropping, is inherited unchanged.
 */
package com.zenbetia.tools.tile.mapabc;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

public class ExportMapabcAnno2Local extends ExportMapabc2Local {

	public static void main(String[] args) {

	}

	public ExportMapabcAnno2Local(String workDir, String mapName, ConvertParams convertParams) throws EcityException {
		super(workDir, mapName, convertParams);
	}

	@Override
	protected byte[] getMapabcImageData(int level, int row, int col) {
		byte[] imagedata = null;
		String[] subsomains = new String[]{"webst01","webst02","webst03","webst04"};
		// Chooses the host with the same (level + col + row) mod 4 rule as the parent.
		String subdomain = subsomains[(level + col + row) % subsomains.length];
		String urls = "http://" + subdomain + ".is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8&z="
				   + level + "&x=" + col + "&y=" + row;
		imagedata = getImageDataByUrl(urls);
		return imagedata;
	}
}
