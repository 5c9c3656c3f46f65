/*
 * Axis-aligned box; addPoint only widens it, so a box to be filled must start inverted, as
 * Geometry.getEnvelope sets it.
 */
package com.zenbetia.geometry;

/**
 * 矩形范围
 */
public class Envelope extends Geometry {
	public double xmin = 0;
	public double ymin = 0;
	public double xmax = 0;
	public double ymax = 0;

	@Override
	protected void addTo(Envelope envelope) {
		envelope.addPoint(xmin, ymin);
		envelope.addPoint(xmax, ymax);
	}

	void addPoint(double x, double y) {
		xmin = Math.min(xmin, x);
		ymin = Math.min(ymin, y);
		xmax = Math.max(xmax, x);
		ymax = Math.max(ymax, y);
	}
}
