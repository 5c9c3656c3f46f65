package com.zenbetia.tools.coordinateconvert;

/**
 * 数据纠偏: only the type of a field of ExportBaidu2Local.
 */
public class OffsetByData {
}
