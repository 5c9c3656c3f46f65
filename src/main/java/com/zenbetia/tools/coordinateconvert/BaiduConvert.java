/*
 * Converts BD-09 lon/lat to and from Baidu Mercator metres, and WGS 84 to BD-09. Each Mercator
 * direction picks one coefficient row by band, then convertor evaluates that row on absolute
 * values and restores the input's signs. The WGS 84 path runs WGS2Google.transform first, then
 * perturbs the result in polar form. Every member is static and no state is kept.
 */
package com.zenbetia.tools.coordinateconvert;

import com.zenbetia.geometry.Point;

/**
 * Baidu coordinates: the BD-09 offset and Baidu's own Mercator (BD-09 lon/lat <-> metres), by
 * the published piecewise-polynomial coefficients.
 */
public class BaiduConvert {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * Northing band lower bounds in metres, highest first; bound i selects MC2LL row i, and the
	 * final 0 matches any northing.
	 */
	private static final double[] MCBAND = { 12890594.86, 8362377.87, 5591021, 3481989.83, 1678043.12, 0 };
	/**
	 * Latitude band lower bounds in degrees, matched the same way against the LL2MC rows.
	 */
	private static final int[] LLBAND = { 75, 60, 45, 30, 15, 0 };
	/**
	 * Ten coefficients per row for convertor: two for x, seven for the y series, and the divisor
	 * of |y| last.
	 */
	private static final double[][] MC2LL = {
			{ 1.410526172116255e-8, 0.00000898305509648872, -1.9939833816331, 200.9824383106796, -187.2403703815547,
					91.6087516669843, -23.38765649603339, 2.57121317296198, -0.03801003308653, 17337981.2 },
			{ -7.435856389565537e-9, 0.000008983055097726239, -0.78625201886289, 96.32687599759846, -1.85204757529826,
					-59.36935905485877, 47.40033549296737, -16.50741931063887, 2.28786674699375, 10260144.86 },
			{ -3.030883460898826e-8, 0.00000898305509983578, 0.30071316287616, 59.74293618442277, 7.357984074871,
					-25.38371002664745, 13.45380521110908, -3.29883767235584, 0.32710905363475, 6856817.37 },
			{ -1.981981304930552e-8, 0.000008983055099779535, 0.03278182852591, 40.31678527705744, 0.65659298677277,
					-4.44255534477492, 0.85341911805263, 0.12923347998204, -0.04625736007561, 4482777.06 },
			{ 3.09191371068437e-9, 0.000008983055096812155, 0.00006995724062, 23.10934304144901, -0.00023663490511,
					-0.6321817810242, -0.00663494467273, 0.03430082397953, -0.00466043876332, 2555164.4 },
			{ 2.890871144776878e-9, 0.000008983055095805407, -3.068298e-8, 7.47137025468032, -0.00000353937994,
					-0.02145144861037, -0.00001234426596, 0.00010322952773, -0.00000323890364, 826088.5 } };
	private static final double[][] LL2MC = {
			{ -0.0015702102444, 111320.7020616939, 1704480524535203.0, -10338987376042340.0, 26112667856603880.0,
					-35149669176653700.0, 26595700718403920.0, -10725012454188240.0, 1800819912950474.0, 82.5 },
			{ 0.0008277824516172526, 111320.7020463578, 647795574.6671607, -4082003173.641316, 10774905663.51142,
					-15171875531.51559, 12053065338.62167, -5124939663.577472, 913311935.9512032, 67.5 },
			{ 0.00337398766765, 111320.7020202162, 4481351.045890365, -23393751.19931662, 79682215.47186455,
					-115964993.2797253, 97236711.15602145, -43661946.33752821, 8477230.501135234, 52.5 },
			{ 0.00220636496208, 111320.7020209128, 51751.86112841131, 3796837.749470245, 992013.7397791013,
					-1221952.21711287, 1340652.697009075, -620943.6990984312, 144416.9293806241, 37.5 },
			{ -0.0003441963504368392, 111320.7020576856, 278.2353980772752, 2485758.690035394, 6070.750963243378,
					54821.18345352118, 9540.606633304236, -2710.55326746645, 1405.483844121726, 22.5 },
			{ -0.0003218135878613132, 111320.7020701615, 0.00369383431289, 823725.6402795718, 0.46104986909093,
					2351.343141331292, 1.58060784298199, 8.77738589078284, 0.37238884252424, 7.45 } };

	/**
	 * BD-09 (lon, lat) to Baidu Mercator metres.
	 */
	public static Point convertLL2MC(Point point) {
		double lon = point.getX();
		// Wraps longitude by whole turns into [-180, 180], so 190 becomes -170.
		while (lon > 180) {
			lon -= 360;
		}
		while (lon < -180) {
			lon += 360;
		}
		// Clamped to [-74, 74] before the band search, so a latitude of 80 is treated as 74.
		double lat = Math.max(Math.min(point.getY(), 74), -74);
		double[] factor = LL2MC[LL2MC.length - 1];
		// The first bound that |lat| reaches wins: lat 40 fails 75, 60 and 45, then passes 30, so
		// row 3 with divisor 37.5 is used.
		for (int i = 0; i < LLBAND.length; i++) {
			if (Math.abs(lat) >= LLBAND[i]) {
				factor = LL2MC[i];
				break;
			}
		}
		return convertor(lon, lat, factor);
	}

	/**
	 * Baidu Mercator metres to BD-09 (lon, lat).
	 */
	public static Point convertMC2LL(Point point) {
		double[] factor = MC2LL[MC2LL.length - 1];
		// Same search on |northing|: 5,000,000 first passes at 3481989.83, which gives MC2LL row
		// 3.
		for (int i = 0; i < MCBAND.length; i++) {
			if (Math.abs(point.getY()) >= MCBAND[i]) {
				factor = MC2LL[i];
				break;
			}
		}
		return convertor(point.getX(), point.getY(), factor);
	}

	/**
	 * WGS 84 (GPS) point to BD-09: the GCJ-02 offset, then Baidu's offset on top of it.
	 */
	public static Point getBaiduGpsPointByGps(Point point) {
		double[] gcj = WGS2Google.transform(point.getX(), point.getY());
		double x = gcj[0];
		double y = gcj[1];
		// Radius z and angle theta are the GCJ-02 point in polar form; each is nudged by a small
		// periodic term before converting back and adding a fixed shift.
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new Point(z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006);
	}

	private static Point convertor(double x, double y, double[] f) {
		double retX = f[0] + f[1] * Math.abs(x);
		// x is linear in |x|; y is a degree-six polynomial in c = |y| / f[9].
		double c = Math.abs(y) / f[9];
		double retY = f[2] + f[3] * c + f[4] * c * c + f[5] * c * c * c + f[6] * c * c * c * c
				+ f[7] * c * c * c * c * c + f[8] * c * c * c * c * c * c;
		// Restoring the signs makes each axis odd, so negative inputs mirror positive ones.
		return new Point(x < 0 ? -retX : retX, y < 0 ? -retY : retY);
	}
}
