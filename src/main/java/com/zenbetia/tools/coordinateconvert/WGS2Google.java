/*
 * Shifts WGS 84 lon/lat into GCJ-02 and back. transform evaluates metre offsets about (105, 35),
 * turns them into degrees with the ellipsoid's meridian and parallel radii, and adds them.
 * google2WGS inverts transform by fixed-point iteration. Points outside a lon/lat rectangle pass
 * through unchanged.
 */
package com.zenbetia.tools.coordinateconvert;

import com.zenbetia.geometry.Point;

/**
 * WGS 84 <-> GCJ-02 (the offset the Chinese online maps use), by the published algorithm.
 */
public class WGS2Google {
	/**
	 * Semi-major axis in metres and squared eccentricity of the ellipsoid that those radii are
	 * taken on.
	 */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * WGS 84 (lon, lat) to GCJ-02 {lon, lat}; points outside China stay as they are.
	 */
	public static double[] transform(double wgLon, double wgLat) {
		if (outOfChina(wgLon, wgLat)) {
			return new double[] { wgLon, wgLat };
		}
		double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
		double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
		double radLat = wgLat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Dividing by radius × π / 180 turns metres into degrees: latitude uses the meridian
		// radius a(1 − e²)/(1 − e² sin²φ)^1.5, longitude the parallel radius a cos φ / √(1 − e²
		// sin²φ).
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { wgLon + dLon, wgLat + dLat };
	}

	/**
	 * GCJ-02 point to WGS 84, the inverse of transform found by iteration.
	 */
	public static Point google2WGS(Point point) {
		double lon = point.getX();
		double lat = point.getY();
		for (int i = 0; i < 30; i++) {
			double[] g = transform(lon, lat);
			double dLon = g[0] - point.getX();
			double dLat = g[1] - point.getY();
			// Each round moves the guess back by the forward image's error. It ends after 30
			// rounds or once both errors are under 1e-10 degrees; outside the rectangle the first
			// error is already zero.
			lon -= dLon;
			lat -= dLat;
			if (Math.abs(dLon) < 1e-10 && Math.abs(dLat) < 1e-10) {
				break;
			}
		}
		return new Point(lon, lat);
	}

	private static boolean outOfChina(double lon, double lat) {
		// The edges count as inside, so a longitude of exactly 72.004 is still shifted.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
