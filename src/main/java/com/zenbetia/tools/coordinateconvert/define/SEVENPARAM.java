package com.zenbetia.tools.coordinateconvert.define;

/**
 * 七参数 (Bursa-Wolf) of geocentric coordinates: offsets in metres, rotations in arc seconds,
 * m the scale ratio (the scale factor is 1 + m).
 */
public class SEVENPARAM {
	public double x_off = 0;
	public double y_off = 0;
	public double z_off = 0;
	public double x_angle = 0;
	public double y_angle = 0;
	public double z_angle = 0;
	public double m = 0;
}
