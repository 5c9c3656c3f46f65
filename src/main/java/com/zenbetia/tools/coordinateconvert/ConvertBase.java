package com.zenbetia.tools.coordinateconvert;

import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;

/**
 * 坐标转换: local plane (x easting, y northing) <-> WGS 84 (lon, lat). The plane is a
 * Gauss-Krueger projection (scale 1, false easting 500000) about m_middleLine on the ellipsoid
 * m_ellipseType names. m_transType 4 links the local datum to WGS 84 by the seven parameters,
 * 9 links the planes by the four parameters, any other value has no transform step.
 */
public class ConvertBase {
	// Web Mercator sphere
	private static final double EARTH_RADIUS = 6378137.0;
	private static final double FALSE_EASTING = 500000.0;
	private static final double SEC2RAD = Math.PI / 648000.0;
	private static final double[] WGS84 = { 6378137.0, 1 / 298.257223563 };

	private ConvertParams params = null;
	// a and f of the local ellipsoid
	private double[] ellipse = null;

	public ConvertBase(ConvertParams convertParams) {
		this.params = convertParams;
		switch (convertParams.m_ellipseType) {
		case 2: // Beijing 1954 (Krassovsky)
			ellipse = new double[] { 6378245.0, 1 / 298.3 };
			break;
		case 3: // Xian 1980
			ellipse = new double[] { 6378140.0, 1 / 298.257 };
			break;
		case 4: // CGCS2000
			ellipse = new double[] { 6378137.0, 1 / 298.257222101 };
			break;
		default: // WGS 84
			ellipse = WGS84;
		}
	}

	/**
	 * Local plane point to WGS 84 (lon, lat).
	 */
	public Point convert2BL(double x, double y) {
		if (params.m_transType == 9) {
			double[] p = (params.m_rev == 0) ? fourParam(x, y) : fourParamInverse(x, y);
			x = p[0];
			y = p[1];
		}
		double[] bl = gkInverse(x, y, ellipse);
		if (params.m_transType == 4) {
			bl = datum(bl[0], bl[1], true);
		}
		return new Point(bl[0], bl[1]);
	}

	/**
	 * WGS 84 (lon, lat) to the local plane point; the exact inverse of convert2BL.
	 */
	public Point convert2XY(double lon, double lat) {
		if (params.m_transType == 4) {
			double[] bl = datum(lon, lat, false);
			lon = bl[0];
			lat = bl[1];
		}
		double[] p = gkForward(lon, lat, ellipse);
		if (params.m_transType == 9) {
			p = (params.m_rev == 0) ? fourParamInverse(p[0], p[1]) : fourParam(p[0], p[1]);
		}
		return new Point(p[0], p[1]);
	}

	public static Point lonLat2Mercator(double lon, double lat) {
		double x = lon * Math.PI / 180 * EARTH_RADIUS;
		double y = Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360)) * EARTH_RADIUS;
		return new Point(x, y);
	}

	public static Point Mercator2lonLat(double x, double y) {
		double lon = x / EARTH_RADIUS * 180 / Math.PI;
		double lat = (2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2) * 180 / Math.PI;
		return new Point(lon, lat);
	}

	// four parameters as given: north' = x_off + m (north cos - east sin), east' = y_off + m (north sin + east cos)
	private double[] fourParam(double east, double north) {
		double c = Math.cos(params.four_param.angle);
		double s = Math.sin(params.four_param.angle);
		double m = params.four_param.m;
		return new double[] { params.four_param.y_off + m * (north * s + east * c),
				params.four_param.x_off + m * (north * c - east * s) };
	}

	private double[] fourParamInverse(double east, double north) {
		double c = Math.cos(params.four_param.angle);
		double s = Math.sin(params.four_param.angle);
		double m = params.four_param.m;
		double dn = north - params.four_param.x_off;
		double de = east - params.four_param.y_off;
		return new double[] { (-dn * s + de * c) / m, (dn * c + de * s) / m };
	}

	/**
	 * Seven-parameter datum change of a point on the ellipsoid surface, to WGS 84 (toWgs) or to
	 * the local datum. The parameters' own direction (local to WGS 84 for m_rev 0) is applied
	 * directly, the other one is its inverse found by iteration.
	 */
	private double[] datum(double lon, double lat, boolean toWgs) {
		double[] from = (params.m_rev == 0) ? ellipse : WGS84;
		double[] to = (params.m_rev == 0) ? WGS84 : ellipse;
		if (toWgs == (params.m_rev == 0)) {
			return bursaWolf(lon, lat, from, to);
		}
		double[] ret = { lon, lat };
		for (int i = 0; i < 20; i++) {
			double[] p = bursaWolf(ret[0], ret[1], from, to);
			double dLon = lon - p[0];
			double dLat = lat - p[1];
			ret[0] += dLon;
			ret[1] += dLat;
			if (Math.abs(dLon) < 1e-12 && Math.abs(dLat) < 1e-12) {
				break;
			}
		}
		return ret;
	}

	private double[] bursaWolf(double lon, double lat, double[] from, double[] to) {
		double[] p = toXYZ(lon, lat, from);
		double k = 1 + params.seven_param.m;
		double ex = params.seven_param.x_angle * SEC2RAD;
		double ey = params.seven_param.y_angle * SEC2RAD;
		double ez = params.seven_param.z_angle * SEC2RAD;
		double x = params.seven_param.x_off + k * p[0] + ez * p[1] - ey * p[2];
		double y = params.seven_param.y_off + k * p[1] - ez * p[0] + ex * p[2];
		double z = params.seven_param.z_off + k * p[2] + ey * p[0] - ex * p[1];
		return toBL(x, y, z, to);
	}

	// geocentric coordinates of (lon, lat) at height 0
	private static double[] toXYZ(double lon, double lat, double[] e) {
		double e2 = e[1] * (2 - e[1]);
		double b = Math.toRadians(lat);
		double l = Math.toRadians(lon);
		double n = e[0] / Math.sqrt(1 - e2 * Math.sin(b) * Math.sin(b));
		return new double[] { n * Math.cos(b) * Math.cos(l), n * Math.cos(b) * Math.sin(l),
				n * (1 - e2) * Math.sin(b) };
	}

	// (lon, lat) of a geocentric point, its height dropped
	private static double[] toBL(double x, double y, double z, double[] e) {
		double e2 = e[1] * (2 - e[1]);
		double p = Math.sqrt(x * x + y * y);
		double b = Math.atan2(z, p * (1 - e2));
		for (int i = 0; i < 10; i++) {
			double n = e[0] / Math.sqrt(1 - e2 * Math.sin(b) * Math.sin(b));
			double h = p / Math.cos(b) - n;
			b = Math.atan2(z, p * (1 - e2 * n / (n + h)));
		}
		return new double[] { Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(b) };
	}

	// Krueger series (to n^4) of the transverse Mercator: returns (easting, northing)
	private double[] gkForward(double lon, double lat, double[] e) {
		double n = e[1] / (2 - e[1]);
		double e2 = e[1] * (2 - e[1]);
		double b = Math.toRadians(lat);
		double l = Math.toRadians(lon - params.m_middleLine);
		double s2 = Math.sin(b) * Math.sin(b);
		double conf = b - Math.sin(b) * Math.cos(b) * (e2 + (5 * e2 * e2 - e2 * e2 * e2) / 6 * s2
				+ (104 * Math.pow(e2, 3) - 45 * Math.pow(e2, 4)) / 120 * s2 * s2
				+ 1237 * Math.pow(e2, 4) / 1260 * s2 * s2 * s2);
		double xi = Math.atan(Math.tan(conf) / Math.cos(l));
		double eta = atanh(Math.cos(conf) * Math.sin(l));
		double[] beta = { n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16 + 41 * Math.pow(n, 4) / 180,
				13 * n * n / 48 - 3 * n * n * n / 5 + 557 * Math.pow(n, 4) / 1440,
				61 * n * n * n / 240 - 103 * Math.pow(n, 4) / 140, 49561 * Math.pow(n, 4) / 161280 };
		double x = xi;
		double y = eta;
		for (int j = 1; j <= 4; j++) {
			x += beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			y += beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double a = rectifyingRadius(e[0], n);
		return new double[] { a * y + FALSE_EASTING, a * x };
	}

	// inverse of gkForward: returns (lon, lat)
	private double[] gkInverse(double easting, double northing, double[] e) {
		double n = e[1] / (2 - e[1]);
		double e2 = e[1] * (2 - e[1]);
		double a = rectifyingRadius(e[0], n);
		double xi = northing / a;
		double eta = (easting - FALSE_EASTING) / a;
		double[] delta = { n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96 - Math.pow(n, 4) / 360,
				n * n / 48 + n * n * n / 15 - 437 * Math.pow(n, 4) / 1440,
				17 * n * n * n / 480 - 37 * Math.pow(n, 4) / 840, 4397 * Math.pow(n, 4) / 161280 };
		double xi1 = xi;
		double eta1 = eta;
		for (int j = 1; j <= 4; j++) {
			xi1 -= delta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= delta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double conf = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
		double l = Math.atan(Math.sinh(eta1) / Math.cos(xi1));
		double s2 = Math.sin(conf) * Math.sin(conf);
		double b = conf + Math.sin(conf) * Math.cos(conf) * ((e2 + e2 * e2 + Math.pow(e2, 3) + Math.pow(e2, 4))
				- (7 * e2 * e2 + 17 * Math.pow(e2, 3) + 30 * Math.pow(e2, 4)) / 6 * s2
				+ (224 * Math.pow(e2, 3) + 889 * Math.pow(e2, 4)) / 120 * s2 * s2
				- 4279 * Math.pow(e2, 4) / 1260 * s2 * s2 * s2);
		return new double[] { params.m_middleLine + Math.toDegrees(l), Math.toDegrees(b) };
	}

	private static double rectifyingRadius(double a, double n) {
		return a / (1 + n) * (1 + n * n / 4 + Math.pow(n, 4) / 64);
	}

	private static double atanh(double v) {
		return 0.5 * Math.log((1 + v) / (1 - v));
	}
}
