package com.zenbetia.tools.coordinateconvert.define;

/**
 * 转换参数: the local plane system and its link to WGS 84 (see ConvertBase).
 */
public class ConvertParams {
	// 椭球: WGS 84 = 1 (and any value not below), Beijing 1954 = 2, Xian 1980 = 3, CGCS2000 = 4
	public int m_ellipseType = 0;
	// 中央子午线 (degrees)
	public double m_middleLine = 0;
	// 转换类型: 4 seven parameters, 9 four parameters, any other none
	public int m_transType = 0;
	// 0: the parameters take the local system to WGS 84; 1: WGS 84 to the local system
	public int m_rev = 0;
	public FOURPARAM four_param = null;
	public SEVENPARAM seven_param = null;
}
