/*
 * Checks GeometryEngine's conversions and operations against answers worked out by hand:
 * projection between geographic and Mercator references, JSON and shapefile-record round trips,
 * nearest-point searches and polygon overlays. The static helpers build small fixtures, an open
 * square ring and a polyline from flat x,y pairs. json() gives the serialized text that tests
 * compare geometries by, in place of object equality. No test shares mutable state with another.
 */
package com.esri.core.geometry;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of GeometryEngine on small known cases, with the native stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class GeometryEngineTest {
	static final SpatialReference WGS84 = SpatialReference.create(4326), WEB = SpatialReference.create(3857),
			MERC = SpatialReference.create(3395);

	/**
	 * Traces one ring from (x, y) up, across and down through the four corners and leaves it open.
	 * The JSON and shape writers close it, as the five-point ring in jsonRoundTrips shows.
	 */
	static Polygon square(double x, double y, double size) {
		Polygon p = new Polygon();
		p.startPath(x, y);
		p.lineTo(x, y + size);
		p.lineTo(x + size, y + size);
		p.lineTo(x + size, y);
		return p;
	}

	/**
	 * Reads the values as x,y pairs in order. An odd count makes xy[i + 1] run past the end and
	 * throw ArrayIndexOutOfBoundsException, and so do fewer than two values.
	 */
	static Polyline line(double... xy) {
		Polyline l = new Polyline();
		l.startPath(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			l.lineTo(xy[i], xy[i + 1]);
		return l;
	}

	/**
	 * Serializes with a null reference, giving the text that geometries are compared by.
	 */
	static String json(Geometry g) {
		return GeometryEngine.geometryToJson(null, g);
	}

	static void assertXY(double x, double y, Point p, double tol) {
		assertEquals(x, p.getX(), tol);
		assertEquals(y, p.getY(), tol);
	}

	@Test
	public void projectsPointsEnvelopesAndLines() {
		// 5 degrees times 6378137·π/180 (about 111319.49 m per degree) gives x = 556597.45. The
		// three-argument overload takes plain longitude and latitude and yields the same x as
		// projecting from WGS84, but a different northing under MERC than under WEB.
		assertXY(556597.45, 6800125.45, (Point) GeometryEngine.project(new Point(5, 52), WGS84, WEB), 0.01);
		assertXY(556597.45, 6766432.49, GeometryEngine.project(5, 52, MERC), 0.01);
		// 102100 is web mercator; no reference means no projection
		Point p = new Point(556597.45, 6800125.45);
		assertXY(5, 52, (Point) GeometryEngine.project(p, SpatialReference.create(102100), WGS84), 1e-6);
		// A null source reference hands back the very same object, unprojected.
		assertSame(p, GeometryEngine.project(p, null, WGS84));

		// Ten degrees of longitude gives ten times the per-degree metres, -1113194.91. Ten degrees
		// of latitude gives a slightly larger northing, 1118889.97.
		Envelope e = (Envelope) GeometryEngine.project(new Envelope(-10, -10, 10, 10), WGS84, WEB);
		assertEquals(-1113194.91, e.getXMin(), 0.01);
		assertEquals(1118889.97, e.getYMax(), 0.01);

		// Going from WEB to MERC keeps x and moves y from 6800125.45 to 6766432.49, the same pair
		// reached from 5,52 above. The origin stays at the origin.
		Polyline l = (Polyline) GeometryEngine.project(line(556597.45, 6800125.45, 0, 0), WEB, MERC);
		assertEquals(2, l.getPointCount());
		assertXY(556597.45, 6766432.49, l.getPoint(0), 0.01);
		assertXY(0, 0, l.getPoint(1), 1e-6);
	}

	@Test
	public void jsonRoundTrips() throws Exception {
		// The second path, a small triangle inside the square, makes this a polygon with two
		// rings.
		Polygon donut = square(0, 0, 10);
		donut.startPath(2, 2);
		donut.lineTo(4, 2);
		donut.lineTo(4, 4);
		MultiPoint mp = new MultiPoint();
		mp.add(1, 2);
		mp.add(3, 4);
		Geometry[] all = { new Point(1.5, -2), new Envelope(1, 2, 3, 4), mp, line(0, 0, 1, 1, 2, 0), donut };
		for (Geometry g : all) {
			String json = GeometryEngine.geometryToJson(WEB, g);
			// Reading the JSON back and writing it again must give identical text, and the wkid
			// must survive as the spatial reference.
			MapGeometry back = GeometryEngine.jsonToGeometry(new JsonFactory().createJsonParser(json));
			assertEquals(json, GeometryEngine.geometryToJson(WEB, back.getGeometry()));
			assertEquals(WEB, back.getSpatialReference());
		}
		// Doubles are always written with a decimal part, so -2 comes out as -2.0.
		assertEquals("{\"x\":1.5,\"y\":-2.0,\"spatialReference\":{\"wkid\":3857}}", GeometryEngine.geometryToJson(WEB, all[0]));
		// This overload takes a bare wkid. Rings are written closed, with the first point repeated
		// as the fifth.
		assertTrue(GeometryEngine.geometryToJson(4326, donut).contains("[[0.0,0.0],[0.0,10.0],[10.0,10.0],[10.0,0.0],[0.0,0.0]]"));

		// a geometry inside a document: the parser goes on after it; a wkt reference is kept
		JsonParser parser = new JsonFactory().createJsonParser(
				"{\"extent\":{\"xmin\":1,\"ymin\":2,\"xmax\":3,\"ymax\":4,\"spatialReference\":{\"wkt\":\"GEOGCS[x]\"}},\"next\":1}");
		// The three tokens are the outer START_OBJECT, the "extent" field name and the envelope's
		// own START_OBJECT. jsonToGeometry is called with the parser on that opening brace.
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
		assertEquals(json(new Envelope(1, 2, 3, 4)), json(mg.getGeometry()));
		assertEquals(SpatialReference.create("GEOGCS[x]"), mg.getSpatialReference());
		// A single further token reaches "next", so jsonToGeometry stopped on the envelope's
		// closing brace and not past it.
		parser.nextToken();
		assertEquals("next", parser.getCurrentName());
	}

	@Test
	public void shapeRoundTrips() {
		MultiPoint mp = new MultiPoint();
		mp.add(1, 2);
		mp.add(3, 4);
		Polygon two = square(0, 0, 1);
		two.startPath(5, 5);
		two.lineTo(6, 5);
		two.lineTo(6, 6);
		Geometry[] all = { new Point(1.5, -2), mp, line(0, 0, 1, 1, 2, 0), two };
		// With Type.Unknown, the type is taken from the record itself.
		for (Geometry g : all)
			assertEquals(json(g), json(GeometryEngine.geometryFromEsriShape(GeometryEngine.geometryToEsriShape(g), Geometry.Type.Unknown)));

		// the shapefile record layout: a polygon's rings are closed, little-endian
		ByteBuffer b = ByteBuffer.wrap(GeometryEngine.geometryToEsriShape(two)).order(ByteOrder.LITTLE_ENDIAN);
		// The square closes to 5 points and the triangle to 4, giving 9. The record holds 44
		// header bytes (type, a 32-byte box, part count, point count), 2 four-byte part starts and
		// 9 points of two 8-byte doubles: 196 bytes.
		assertEquals(44 + 2 * 4 + 9 * 16, b.capacity());
		// Offset 0 holds the shape type and 36 the part count. 40 holds the point count, and 48
		// the second part's start index, 5, right after the closed square's points.
		assertEquals(5, b.getInt(0));
		assertEquals(2, b.getInt(36));
		assertEquals(9, b.getInt(40));
		assertEquals(5, b.getInt(48));
		// an envelope goes as a polygon and comes back as an envelope when asked for one
		byte[] env = GeometryEngine.geometryToEsriShape(new Envelope(1, 2, 3, 4));
		assertEquals(Geometry.Type.Polygon, GeometryEngine.geometryFromEsriShape(env, Geometry.Type.Unknown).getType());
		assertEquals(json(new Envelope(1, 2, 3, 4)), json(GeometryEngine.geometryFromEsriShape(env, Geometry.Type.Envelope)));
	}

	@Test
	public void aCallerReadsTheNearestCoordinateItsIndexAndDistance() {
		// (3,4) drops onto the first segment at (3,0), 4 away. Vertex index 0 is that segment's
		// start vertex.
		Proximity2DResult r = GeometryEngine.getNearestCoordinate(line(0, 0, 10, 0, 10, 10), new Point(3, 4), false);
		assertEquals(3, r.getCoordinate().getX(), 1e-9);
		assertEquals(0, r.getCoordinate().getY(), 1e-9);
		assertEquals(0, r.getVertexIndex());
		assertEquals(4, r.getDistance(), 1e-9);
		// The distances from (9,4) are √97≈9.85 to (0,0), √17≈4.12 to (10,0) and √37≈6.08 to
		// (10,10), so vertex 1 wins.
		r = GeometryEngine.getNearestVertex(line(0, 0, 10, 0, 10, 10), new Point(9, 4));
		assertEquals(1, r.getVertexIndex());
		assertEquals(Math.hypot(1, 4), r.getDistance(), 1e-9);
	}

	@Test
	public void overlays() {
		Polygon a = square(0, 0, 2), b = square(1, 1, 2);
		// Squares 0..2 and 1..3 overlap in the unit square 1..2. GeometryEngine.equals compares
		// shapes, not objects, so the envelope matches the polygon result.
		assertTrue(GeometryEngine.equals(GeometryEngine.intersect(a, b, WEB), new Envelope(1, 1, 2, 2), WEB));
		Geometry diff = GeometryEngine.difference(a, b, WEB);
		// Removing b leaves an L shape; adding back the overlap square must restore a exactly.
		assertTrue(GeometryEngine.equals(GeometryEngine.union(new Geometry[] { diff, square(1, 1, 1) }, WEB), a, WEB));

		// The line y = 1 from x = -1 to 3 is cut at the envelope's sides, leaving (0,1) to (2,1),
		// two points.
		Polyline clipped = (Polyline) GeometryEngine.clip(line(-1, 1, 3, 1), new Envelope(0, 0, 2, 2), WEB);
		assertEquals(2, clipped.getPointCount());
	}
}
