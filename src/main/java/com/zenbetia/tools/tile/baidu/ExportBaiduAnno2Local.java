/*
 * Exports Baidu tiles like ExportBaidu2Local but requests the "anno" tile type, set in the
 * constructor after the parent's setup.
 */
package com.zenbetia.tools.tile.baidu;

import com.zenbetia.exception.EcityException;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

/**
 * Baidu注记瓦片导出类
 * 
 *
 */
public class ExportBaiduAnno2Local extends ExportBaidu2Local
{
	public static void main(String[] args)
	{

	}

	public ExportBaiduAnno2Local(String workDir, String mapName,
			ConvertParams convertParams) throws EcityException
	{
		super(workDir, mapName, convertParams);
		this.tileType = "anno";
	}
}
