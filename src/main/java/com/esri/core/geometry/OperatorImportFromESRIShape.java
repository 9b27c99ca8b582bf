/*
 * Reads every field at a fixed offset, so the buffer's position does not matter, and builds the
 * geometry named by the type code at offset 0.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Reads a shapefile record body (little-endian) written by OperatorExportToESRIShape. With the
 * Envelope type the bounds of the shape are returned.
 */
public class OperatorImportFromESRIShape extends Operator {

	public Geometry execute(int flags, Geometry.Type type, ByteBuffer b) {
		Geometry g;
		int shapeType = b.getInt(0);
		switch (shapeType) {
		// Type 0 gives an empty Point.
		case 0:
			g = new Point();
			break;
		case OperatorExportToESRIShape.POINT:
			g = new Point(b.getDouble(4), b.getDouble(12));
			break;
		case OperatorExportToESRIShape.MULTIPOINT:
			MultiPoint m = new MultiPoint();
			// The count sits at 36, after the 4-byte type and 32-byte box, with x/y pairs starting
			// at 40.
			for (int i = 0, n = b.getInt(36); i < n; i++)
				m.add(b.getDouble(40 + 16 * i), b.getDouble(48 + 16 * i));
			g = m;
			break;
		case OperatorExportToESRIShape.POLYLINE:
		case OperatorExportToESRIShape.POLYGON:
			boolean rings = shapeType == OperatorExportToESRIShape.POLYGON;
			MultiPath mp = rings ? new Polygon() : new Polyline();
			// The part count is at 36 and the point count at 40, followed by one 4-byte start per
			// part and then 16-byte coordinate pairs at xy; two parts put xy at 52.
			int parts = b.getInt(36), points = b.getInt(40), xy = 44 + 4 * parts;
			for (int i = 0; i < parts; i++) {
				int start = b.getInt(44 + 4 * i);
				// The last part ends at the total point count.
				int end = i + 1 < parts ? b.getInt(48 + 4 * i) : points;
				// a closed ring is stored without its closing vertex
				if (rings && end - start > 1 && b.getDouble(xy + 16 * start) == b.getDouble(xy + 16 * (end - 1))
						&& b.getDouble(xy + 16 * start + 8) == b.getDouble(xy + 16 * (end - 1) + 8))
					end--;
				for (int j = start; j < end; j++) {
					double x = b.getDouble(xy + 16 * j), y = b.getDouble(xy + 16 * j + 8);
					if (j == start)
						mp.startPath(x, y);
					else
						mp.lineTo(x, y);
				}
			}
			g = mp;
			break;
		default:
			throw new GeometryException("Unknown shape type " + shapeType + ".");
		}
		// A request for an Envelope is answered with the bounds, so the vertices (0,0), (0,2),
		// (3,2) yield (0,0)-(3,2).
		if (type == Geometry.Type.Envelope && g.getType() != Geometry.Type.Envelope) {
			Envelope e = new Envelope();
			g.queryEnvelope(e);
			return e;
		}
		return g;
	}
}
