/*
 * Writes a geometry into a buffer sized exactly for its shape type, using fixed offsets that
 * OperatorImportFromESRIShape reads back. Multi-part shapes begin with the type and a bounding
 * box, followed by counts, part starts and coordinates.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a geometry as a shapefile record body, little-endian: point (1), polyline (3), polygon
 * (5, rings closed) and multipoint (8). An envelope is written as a polygon of one ring.
 */
public class OperatorExportToESRIShape extends Operator {
	static final int POINT = 1, POLYLINE = 3, POLYGON = 5, MULTIPOINT = 8;

	/** Returns a heap buffer whose array is exactly the shape. */
	public ByteBuffer execute(int flags, Geometry geometry) {
		switch (geometry.getType()) {
		case Point:
			Point p = (Point) geometry;
			// A 4-byte type plus x and y as 8-byte doubles makes 20 bytes.
			return buffer(20).putInt(POINT).putDouble(p.getX()).putDouble(p.getY());
		case MultiPoint:
			MultiPoint m = (MultiPoint) geometry;
			// The 4-byte type, 32-byte box and 4-byte count make a 40-byte header, followed by 16
			// bytes per point.
			ByteBuffer b = box(buffer(40 + 16 * m.points.size()).putInt(MULTIPOINT), geometry)
					.putInt(m.points.size());
			for (Point q : m.points)
				b.putDouble(q.getX()).putDouble(q.getY());
			return b;
		case Envelope:
			// Written as one clockwise ring starting at the lower-left corner; an empty envelope
			// becomes a polygon with no rings.
			Envelope e = (Envelope) geometry;
			Polygon ring = new Polygon();
			if (!e.isEmpty()) {
				ring.startPath(e.getXMin(), e.getYMin());
				ring.lineTo(e.getXMin(), e.getYMax());
				ring.lineTo(e.getXMax(), e.getYMax());
				ring.lineTo(e.getXMax(), e.getYMin());
			}
			return execute(flags, ring);
		case Polyline:
		case Polygon:
			MultiPath mp = (MultiPath) geometry;
			boolean rings = mp instanceof Polygon;
			int parts = mp.getPathCount();
			// Each ring gets its first vertex repeated at the end, so two 4-vertex rings write 10
			// points.
			int points = mp.points.size() + (rings ? parts : 0);
			ByteBuffer s = box(buffer(44 + 4 * parts + 16 * points).putInt(rings ? POLYGON : POLYLINE),
					geometry).putInt(parts).putInt(points);
			// Ring starts shift by one for each earlier ring's closing vertex: the same two rings
			// start at 0 and 5.
			for (int i = 0; i < parts; i++)
				s.putInt(mp.getPathStart(i) + (rings ? i : 0));
			for (int i = 0; i < parts; i++) {
				for (int j = mp.getPathStart(i); j < mp.getPathEnd(i); j++)
					s.putDouble(mp.points.get(j).getX()).putDouble(mp.points.get(j).getY());
				if (rings) {
					Point first = mp.points.get(mp.getPathStart(i));
					s.putDouble(first.getX()).putDouble(first.getY());
				}
			}
			return s;
		default:
			throw new GeometryException("Unknown geometry type.");
		}
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer box(ByteBuffer b, Geometry g) {
		Envelope e = new Envelope();
		g.queryEnvelope(e);
		// A geometry with no vertices gets an all-zero box instead of NaN bounds.
		if (e.isEmpty())
			e.setCoords(0, 0, 0, 0);
		return b.putDouble(e.getXMin()).putDouble(e.getYMin()).putDouble(e.getXMax()).putDouble(e.getYMax());
	}
}
