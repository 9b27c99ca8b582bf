/*
 * Builds a geometry's JSON text with a Jackson generator writing to a string writer. The
 * geometry's Type decides which members are written, an optional spatialReference member follows,
 * and the writer's text is returned once the generator is closed.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Writes a geometry as a JSON object (x/y, points, paths, rings or xmin/ymin/xmax/ymax) with the
 * spatialReference {wkid | wkt} when one is given.
 */
public class OperatorExportToJson extends Operator {
	/**
	 * One factory is shared by all calls; each call creates its own generator.
	 */
	private static final JsonFactory factory = new JsonFactory();

	public String execute(SpatialReference sr, Geometry geometry) {
		StringWriter w = new StringWriter();
		try {
			JsonGenerator g = factory.createJsonGenerator(w);
			g.writeStartObject();
			switch (geometry.getType()) {
			case Point:
				Point p = (Point) geometry;
				// Empty coordinates are written as null rather than NaN.
				if (p.isEmpty()) {
					g.writeNullField("x");
					g.writeNullField("y");
				} else {
					g.writeNumberField("x", p.getX());
					g.writeNumberField("y", p.getY());
				}
				break;
			case Envelope:
				Envelope e = (Envelope) geometry;
				// An empty envelope is written as a lone null xmin, which OperatorImportFromJson
				// reads back as an empty envelope.
				if (e.isEmpty()) {
					g.writeNullField("xmin");
				} else {
					g.writeNumberField("xmin", e.getXMin());
					g.writeNumberField("ymin", e.getYMin());
					g.writeNumberField("xmax", e.getXMax());
					g.writeNumberField("ymax", e.getYMax());
				}
				break;
			case MultiPoint:
				g.writeArrayFieldStart("points");
				for (Point q : ((MultiPoint) geometry).points)
					write(g, q);
				g.writeEndArray();
				break;
			case Polyline:
			case Polygon:
				MultiPath mp = (MultiPath) geometry;
				boolean rings = mp instanceof Polygon;
				// Whether the geometry is a Polygon or a Polyline decides both the member name and
				// whether each path is closed.
				g.writeArrayFieldStart(rings ? "rings" : "paths");
				for (int i = 0; i < mp.getPathCount(); i++) {
					g.writeStartArray();
					for (int j = mp.getPathStart(i); j < mp.getPathEnd(i); j++)
						write(g, mp.points.get(j));
					// a ring ends on its first vertex
					if (rings)
						write(g, mp.points.get(mp.getPathStart(i)));
					g.writeEndArray();
				}
				g.writeEndArray();
				break;
			default:
				throw new GeometryException("Unknown geometry type.");
			}
			if (sr != null) {
				g.writeObjectFieldStart("spatialReference");
				// An id above 0 wins; a text-only reference, whose id is 0, writes its wkt
				// instead.
				if (sr.getID() > 0)
					g.writeNumberField("wkid", sr.getID());
				else
					g.writeStringField("wkt", sr.getText());
				g.writeEndObject();
			}
			g.writeEndObject();
			// Closing flushes the generator into the writer before the text is read.
			g.close();
		} catch (IOException ex) {
			// Writer failures surface as an unchecked GeometryException with the same message.
			throw new GeometryException(ex.getMessage());
		}
		return w.toString();
	}

	private static void write(JsonGenerator g, Point p) throws IOException {
		g.writeStartArray();
		g.writeNumber(p.getX());
		g.writeNumber(p.getY());
		g.writeEndArray();
	}
}
