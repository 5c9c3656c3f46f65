/*
 * Checks the coordinate conversions that the tile exporters chain together: ConvertBase's seven-
 * and four-parameter transforms between a local plane and degrees, with m_rev choosing the
 * direction, Web Mercator, and the WGS2Google and BaiduConvert offsets. Most tests convert forward
 * and back and require the start point again within a tolerance. A few also pin fixed values.
 * sevenParams is public and is shared with ExportMapTileConvertTest.
 */
package com.zenbetia.tools.coordinateconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zenbetia.geometry.Point;
import com.zenbetia.tools.coordinateconvert.define.ConvertParams;
import com.zenbetia.tools.coordinateconvert.define.FOURPARAM;
import com.zenbetia.tools.coordinateconvert.define.SEVENPARAM;

public class ConvertBaseTest {

	// ExportMapabc2Local.main's parameters
	private static ConvertBase seven(int rev) {
		return new ConvertBase(sevenParams(rev));
	}

	public static ConvertParams sevenParams(int rev) {
		ConvertParams p = new ConvertParams();
		p.m_ellipseType = 1;
		p.m_middleLine = 120.75;
		p.m_transType = 4;
		p.m_rev = rev;
		p.seven_param = new SEVENPARAM();
		p.seven_param.m = -0.00001063100;
		p.seven_param.x_angle = -1.403425;
		p.seven_param.x_off = 149.505000;
		p.seven_param.y_angle = 4.314675;
		p.seven_param.y_off = 241.648000;
		p.seven_param.z_angle = -3.960116;
		p.seven_param.z_off = 106.526000;
		return p;
	}

	// lygtest.main's parameters
	private static ConvertBase four(int rev) {
		ConvertParams p = new ConvertParams();
		p.m_ellipseType = 1;
		p.m_middleLine = 119.25;
		p.m_transType = 9;
		p.m_rev = rev;
		p.four_param = new FOURPARAM();
		p.four_param.x_off = -3783374.6142;
		p.four_param.y_off = -483566.0784;
		p.four_param.angle = 0.0010506889417692448;
		p.four_param.m = 0.99997038537795;
		return new ConvertBase(p);
	}

	/** Local plane -> WGS 84 -> GCJ-02 -> Web Mercator and back, as the exporters chain them. */
	@Test
	public void localToMercatorAndBack() {
		ConvertBase cb = seven(0);
		Point bl = cb.convert2BL(479857.89, 3485897.205);
		assertEquals(120.54, bl.getX(), 0.01);
		assertEquals(31.50, bl.getY(), 0.01);
		double[] gcj = WGS2Google.transform(bl.getX(), bl.getY());
		Point merc = ConvertBase.lonLat2Mercator(gcj[0], gcj[1]);
		// The return leg undoes each step in reverse order: Mercator to degrees, GCJ-02 to WGS 84,
		// then convert2XY back to the plane.
		Point back = WGS2Google.google2WGS(ConvertBase.Mercator2lonLat(merc.getX(), merc.getY()));
		back = cb.convert2XY(back.getX(), back.getY());
		// The 0.001 tolerance is 1 mm, so the whole chain of six conversions must lose less than
		// that.
		assertEquals(479857.89, back.getX(), 0.001);
		assertEquals(3485897.205, back.getY(), 0.001);
	}

	@Test
	public void sevenParamsRevSwitchesDirection() {
		assertRevSwitches(seven(0), seven(1), 479857.89, 3485897.205);
	}

	@Test
	public void fourParamsRevSwitchesDirection() {
		assertRevSwitches(four(0), four(1), 17165.662, 54277.596);
		// lygtest's cache (rev 1) lies in Lianyungang
		Point bl = four(1).convert2BL(17165.662, 54277.596);
		assertEquals(119.2, bl.getX(), 0.05);
		assertEquals(34.7, bl.getY(), 0.05);
	}

	// rev 0 and rev 1 give different points, and each convert2XY undoes its convert2BL within 1 mm
	private static void assertRevSwitches(ConvertBase rev0, ConvertBase rev1, double x, double y) {
		Point a = rev0.convert2BL(x, y);
		Point b = rev1.convert2BL(x, y);
		// The summed longitude and latitude gap must exceed 1e-4 degrees, so m_rev has to change
		// the result and cannot be ignored.
		assertTrue(Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY()) > 1e-4);
		for (ConvertBase cb : new ConvertBase[] { rev0, rev1 }) {
			Point bl = cb.convert2BL(x, y);
			Point xy = cb.convert2XY(bl.getX(), bl.getY());
			assertEquals(x, xy.getX(), 0.001);
			assertEquals(y, xy.getY(), 0.001);
		}
	}

	@Test
	public void webMercator() {
		// Longitude 180 on the equator maps to x = 20037508.34, half the equator's length on Web
		// Mercator's 6378137 m sphere, with y = 0.
		Point p = ConvertBase.lonLat2Mercator(180, 0);
		assertEquals(20037508.34, p.getX(), 0.01);
		assertEquals(0, p.getY(), 1e-6);
		// At the square's corner, y = 20037508.34 maps back to latitude 85.0511288, Web Mercator's
		// latitude limit.
		p = ConvertBase.Mercator2lonLat(20037508.34, 20037508.34);
		assertEquals(180, p.getX(), 1e-6);
		assertEquals(85.0511288, p.getY(), 1e-6);
	}

	@Test
	public void gcj02Offset() {
		// This point shifts by about 0.0062 degrees in longitude and 0.0014 in latitude, and
		// google2WGS must undo that to 1e-6.
		double[] g = WGS2Google.transform(116.404, 39.915);
		assertEquals(116.41024449916938, g[0], 1e-9);
		assertEquals(39.91640428150164, g[1], 1e-9);
		Point w = WGS2Google.google2WGS(new Point(g[0], g[1]));
		assertEquals(116.404, w.getX(), 1e-6);
		assertEquals(39.915, w.getY(), 1e-6);
		// outside China there is no offset
		g = WGS2Google.transform(2.35, 48.85);
		// A tolerance of 0 demands exactly the input back, not merely a nearby point.
		assertEquals(2.35, g[0], 0);
		assertEquals(48.85, g[1], 0);
	}

	@Test
	public void baidu() {
		// GCJ-02 (116.404, 39.915) is BD-09 (116.41036949371029, 39.92133699351022)
		Point bd = BaiduConvert.getBaiduGpsPointByGps(WGS2Google.google2WGS(new Point(116.404, 39.915)));
		// The BD-09 value is reached from the GCJ-02 point by way of WGS 84: google2WGS first,
		// then getBaiduGpsPointByGps.
		assertEquals(116.41036949371029, bd.getX(), 1e-8);
		assertEquals(39.92133699351022, bd.getY(), 1e-8);
		Point mc = BaiduConvert.convertLL2MC(new Point(116.404, 39.915));
		assertEquals(12958175.00, mc.getX(), 0.01);
		assertEquals(4825923.77, mc.getY(), 0.01);
		Point ll = BaiduConvert.convertMC2LL(mc);
		assertEquals(116.404, ll.getX(), 1e-6);
		assertEquals(39.915, ll.getY(), 1e-6);
		// southern hemisphere, another band
		mc = BaiduConvert.convertLL2MC(new Point(-58.4, -34.6));
		ll = BaiduConvert.convertMC2LL(mc);
		assertEquals(-58.4, ll.getX(), 1e-6);
		assertEquals(-34.6, ll.getY(), 1e-6);
	}
}
