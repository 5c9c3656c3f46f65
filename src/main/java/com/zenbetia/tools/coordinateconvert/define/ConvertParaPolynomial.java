package com.zenbetia.tools.coordinateconvert.define;

/**
 * 多项式转换参数: only the element type of ExportMapTileConvert's list.
 */
public class ConvertParaPolynomial {
}
