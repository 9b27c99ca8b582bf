/*
 * Turns a geometry JSON object into a MapGeometry. The parser must be on the object's start or
 * just before it; the object is read into a tree, and the geometry kind is chosen by which member
 * the object has.
 */
package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads a geometry JSON object (x/y, points, paths, rings or xmin/ymin/xmax/ymax) with its
 * optional spatialReference {wkid | wkt}. The parser goes on after the object.
 */
public class OperatorImportFromJson extends Operator {

	public MapGeometry execute(Geometry.Type type, JsonParser parser) {
		try {
			// A fresh parser has no current token yet, so one step moves it onto the object.
			if (parser.getCurrentToken() == null)
				parser.nextToken();
			if (parser.getCurrentToken() != JsonToken.START_OBJECT)
				throw new GeometryException("A geometry JSON object is expected.");
			JsonNode node = JsonUtils.parseNode(parser);
			return new MapGeometry(geometry(node), spatialReference(node.get("spatialReference")));
		} catch (IOException e) {
			throw new GeometryException(e.getMessage());
		}
	}

	/**
	 * Members are tried in the order x, xmin, points, paths, rings; the first one present decides,
	 * and an object with none of them gives a null geometry.
	 */
	private static Geometry geometry(JsonNode n) {
		if (n.has("x")) {
			Point p = new Point();
			// A null or non-numeric x or y leaves the point empty (NaN).
			if (n.get("x").isNumber() && n.path("y").isNumber()) {
				p.setX(n.get("x").asDouble());
				p.setY(n.get("y").asDouble());
			}
			return p;
		}
		if (n.has("xmin")) {
			Envelope e = new Envelope();
			// Only xmin is checked; a null xmin, as OperatorExportToJson writes for an empty
			// envelope, leaves the envelope empty.
			if (n.get("xmin").isNumber())
				e.setCoords(n.get("xmin").asDouble(), n.path("ymin").asDouble(), n.path("xmax").asDouble(),
						n.path("ymax").asDouble());
			return e;
		}
		if (n.has("points")) {
			MultiPoint m = new MultiPoint();
			for (JsonNode c : n.get("points"))
				m.add(c.get(0).asDouble(), c.get(1).asDouble());
			return m;
		}
		if (n.has("paths"))
			return paths(n.get("paths"), new Polyline());
		if (n.has("rings"))
			return paths(n.get("rings"), new Polygon());
		return null;
	}

	private static MultiPath paths(JsonNode paths, MultiPath mp) {
		for (JsonNode path : paths) {
			// Each inner array starts a new path, and an empty one adds nothing; a ring's first
			// and last positions are compared as JSON values.
			int count = path.size();
			// a ring repeats its first vertex at the end; it is stored once
			if (mp instanceof Polygon && count > 1 && path.get(0).equals(path.get(count - 1)))
				count--;
			for (int i = 0; i < count; i++) {
				double x = path.get(i).get(0).asDouble(), y = path.get(i).get(1).asDouble();
				if (i == 0)
					mp.startPath(x, y);
				else
					mp.lineTo(x, y);
			}
		}
		return mp;
	}

	private static SpatialReference spatialReference(JsonNode sr) {
		if (sr == null || !sr.isObject())
			return null;
		// wkid is tried before wkt; an object with neither, or a value that is not an object,
		// gives no spatial reference.
		if (sr.path("wkid").isNumber())
			return SpatialReference.create(sr.get("wkid").asInt());
		if (sr.path("wkt").isTextual())
			return SpatialReference.create(sr.get("wkt").asText());
		return null;
	}
}
