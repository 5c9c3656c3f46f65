/*
 * Parses map-server JSON geometries and computes bounding boxes: Point and Envelope keep their own
 * coordinates, every other kind keeps one flat vertex list from all its parts, and each adds
 * itself to an envelope through addTo.
 */
package com.zenbetia.geometry;

import com.zenbetia.define.map.SpatialReference;
import com.zenbetia.exception.EcityException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * 几何对象. getInstance reads the map server's JSON geometries: point {x,y}, multipoint
 * {points}, polyline {paths}, polygon {rings} and envelope {xmin,ymin,xmax,ymax}.
 */
public class Geometry {
	public SpatialReference spatialReference = null;

	/** The parts' vertices, for multipoints, polylines and polygons. */
	private List<double[]> vertices = new ArrayList<double[]>();

	/**
	 * Returns the bounding box, grown by tolerance on each side.
	 */
	public Envelope getEnvelope(double tolerance) {
		Envelope envelope = new Envelope();
		// Bounds start inverted so the first point added sets all four; with no vertices the box
		// stays inverted, xmin MAX_VALUE and xmax -MAX_VALUE, before tolerance.
		envelope.xmin = Double.MAX_VALUE;
		envelope.ymin = Double.MAX_VALUE;
		envelope.xmax = -Double.MAX_VALUE;
		envelope.ymax = -Double.MAX_VALUE;
		addTo(envelope);
		envelope.xmin -= tolerance;
		envelope.ymin -= tolerance;
		envelope.xmax += tolerance;
		envelope.ymax += tolerance;
		envelope.spatialReference = spatialReference;
		return envelope;
	}

	protected void addTo(Envelope envelope) {
		for (double[] vertex : vertices) {
			envelope.addPoint(vertex[0], vertex[1]);
		}
	}

	public static Geometry getInstance(String json, int srid) throws EcityException {
		try {
			JSONObject object = new JSONObject(json);
			Geometry geometry;
			// Keys decide the kind in this order, so an object with both xmin and x becomes an
			// envelope.
			if (object.has("xmin")) {
				Envelope envelope = new Envelope();
				envelope.xmin = object.getDouble("xmin");
				envelope.ymin = object.getDouble("ymin");
				envelope.xmax = object.getDouble("xmax");
				envelope.ymax = object.getDouble("ymax");
				geometry = envelope;
			} else if (object.has("x")) {
				geometry = new Point(object.getDouble("x"), object.getDouble("y"));
			} else {
				geometry = new Geometry();
				String key = object.has("points") ? "points" : object.has("paths") ? "paths" : "rings";
				JSONArray parts = object.getJSONArray(key);
				// A multipoint's points is one list of pairs, so it is wrapped as a single part,
				// e.g. [[1,2],[3,4]] becomes [[[1,2],[3,4]]], and the loops below read all three
				// kinds alike.
				if (key.equals("points")) {
					JSONArray wrapped = new JSONArray();
					wrapped.put(parts);
					parts = wrapped;
				}
				for (int i = 0; i < parts.length(); i++) {
					JSONArray part = parts.getJSONArray(i);
					for (int j = 0; j < part.length(); j++) {
						JSONArray xy = part.getJSONArray(j);
						geometry.vertices.add(new double[] { xy.getDouble(0), xy.getDouble(1) });
					}
				}
			}
			// The srid argument sets the reference, whatever the JSON holds.
			geometry.spatialReference = new SpatialReference();
			geometry.spatialReference.wkid = srid;
			return geometry;
		} catch (JSONException e) {
			throw new EcityException(e, "geometry: " + json);
		}
	}
}
