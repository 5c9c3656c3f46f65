package com.zenbetia.tools.coordinateconvert.define;

/**
 * 四参数 on the plane, in surveying axes (x north, y east): offsets in metres, angle in
 * radians, m the scale factor.
 */
public class FOURPARAM {
	public double x_off = 0;
	public double y_off = 0;
	public double angle = 0;
	public double m = 0;
}
