package com.zenbetia.geometry;

/**
 * 点: x is easting or longitude, y northing or latitude.
 */
public class Point extends Geometry {
	public double x = 0;
	public double y = 0;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	protected void addTo(Envelope envelope) {
		envelope.addPoint(x, y);
	}
}
