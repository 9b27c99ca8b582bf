package com.esri.core.geometry;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of GeometryEngine on small known cases, with the native stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class GeometryEngineTest {
	static final SpatialReference WGS84 = SpatialReference.create(4326), WEB = SpatialReference.create(3857),
			MERC = SpatialReference.create(3395);

	static Polygon square(double x, double y, double size) {
		Polygon p = new Polygon();
		p.startPath(x, y);
		p.lineTo(x, y + size);
		p.lineTo(x + size, y + size);
		p.lineTo(x + size, y);
		return p;
	}

	static Polyline line(double... xy) {
		Polyline l = new Polyline();
		l.startPath(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			l.lineTo(xy[i], xy[i + 1]);
		return l;
	}

	/** Twice the area of a ring, positive when counterclockwise. */
	static double signedArea(MultiPath m, int path) {
		double a = 0;
		for (int i = m.getPathStart(path), n = m.getPathEnd(path); i < n; i++) {
			Point p = m.getPoint(i), q = m.getPoint(i + 1 < n ? i + 1 : m.getPathStart(path));
			a += p.getX() * q.getY() - q.getX() * p.getY();
		}
		return a;
	}

	static String json(Geometry g) {
		return GeometryEngine.geometryToJson(null, g);
	}

	static void assertXY(double x, double y, Point p, double tol) {
		assertEquals(x, p.getX(), tol);
		assertEquals(y, p.getY(), tol);
	}

	@Test
	public void projectsPointsEnvelopesAndLines() {
		assertXY(556597.45, 6800125.45, (Point) GeometryEngine.project(new Point(5, 52), WGS84, WEB), 0.01);
		assertXY(556597.45, 6766432.49, GeometryEngine.project(5, 52, MERC), 0.01);
		// 102100 is web mercator; no reference means no projection
		Point p = new Point(556597.45, 6800125.45);
		assertXY(5, 52, (Point) GeometryEngine.project(p, SpatialReference.create(102100), WGS84), 1e-6);
		assertSame(p, GeometryEngine.project(p, null, WGS84));

		Envelope e = (Envelope) GeometryEngine.project(new Envelope(-10, -10, 10, 10), WGS84, WEB);
		assertEquals(-1113194.91, e.getXMin(), 0.01);
		assertEquals(1118889.97, e.getYMax(), 0.01);

		Polyline l = (Polyline) GeometryEngine.project(line(556597.45, 6800125.45, 0, 0), WEB, MERC);
		assertEquals(2, l.getPointCount());
		assertXY(556597.45, 6766432.49, l.getPoint(0), 0.01);
		assertXY(0, 0, l.getPoint(1), 1e-6);
	}

	@Test
	public void jsonRoundTrips() throws Exception {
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
			MapGeometry back = GeometryEngine.jsonToGeometry(new JsonFactory().createJsonParser(json));
			assertEquals(json, GeometryEngine.geometryToJson(WEB, back.getGeometry()));
			assertEquals(WEB, back.getSpatialReference());
		}
		assertEquals("{\"x\":1.5,\"y\":-2.0,\"spatialReference\":{\"wkid\":3857}}", GeometryEngine.geometryToJson(WEB, all[0]));
		assertTrue(GeometryEngine.geometryToJson(4326, donut).contains("[[0.0,0.0],[0.0,10.0],[10.0,10.0],[10.0,0.0],[0.0,0.0]]"));

		// a geometry inside a document: the parser is left on its END_OBJECT; a wkt reference is kept
		JsonParser parser = new JsonFactory().createJsonParser(
				"{\"extent\":{\"xmin\":1,\"ymin\":2,\"xmax\":3,\"ymax\":4,\"spatialReference\":{\"wkt\":\"GEOGCS[x]\"}},\"next\":1}");
		parser.nextToken();
		parser.nextToken();
		parser.nextToken();
		MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
		assertEquals(json(new Envelope(1, 2, 3, 4)), json(mg.getGeometry()));
		assertEquals(SpatialReference.create("GEOGCS[x]"), mg.getSpatialReference());
		assertEquals(JsonToken.END_OBJECT, parser.getCurrentToken());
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
		for (Geometry g : all)
			assertEquals(json(g), json(GeometryEngine.geometryFromEsriShape(GeometryEngine.geometryToEsriShape(g), Geometry.Type.Unknown)));

		// the shapefile record layout: a polygon's rings are closed, little-endian
		ByteBuffer b = ByteBuffer.wrap(GeometryEngine.geometryToEsriShape(two)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + 2 * 4 + 9 * 16, b.capacity());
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
		Proximity2DResult r = GeometryEngine.getNearestCoordinate(line(0, 0, 10, 0, 10, 10), new Point(3, 4), false);
		assertEquals(3, r.getCoordinate().getX(), 1e-9);
		assertEquals(0, r.getCoordinate().getY(), 1e-9);
		assertEquals(0, r.getVertexIndex());
		assertEquals(4, r.getDistance(), 1e-9);
		r = GeometryEngine.getNearestVertex(line(0, 0, 10, 0, 10, 10), new Point(9, 4));
		assertEquals(1, r.getVertexIndex());
		assertEquals(Math.hypot(1, 4), r.getDistance(), 1e-9);
	}

	@Test
	public void overlays() {
		Polygon a = square(0, 0, 2), b = square(1, 1, 2);
		Polygon ell = new Polygon();
		ell.startPath(0, 0);
		ell.lineTo(0, 2);
		ell.lineTo(1, 2);
		ell.lineTo(1, 3);
		ell.lineTo(3, 3);
		ell.lineTo(3, 1);
		ell.lineTo(2, 1);
		ell.lineTo(2, 0);
		Geometry union = GeometryEngine.union(new Geometry[] { a, null, b }, WEB);
		assertTrue(GeometryEngine.equals(union, ell, WEB));
		assertTrue(GeometryEngine.equals(GeometryEngine.intersect(a, b, WEB), new Envelope(1, 1, 2, 2), WEB));
		Geometry diff = GeometryEngine.difference(a, b, WEB);
		assertTrue(GeometryEngine.equals(GeometryEngine.union(new Geometry[] { diff, square(1, 1, 1) }, WEB), a, WEB));
		assertFalse(GeometryEngine.equals(diff, a, WEB));

		Polyline clipped = (Polyline) GeometryEngine.clip(line(-1, 1, 3, 1), new Envelope(0, 0, 2, 2), WEB);
		assertEquals(2, clipped.getPointCount());
		assertEquals(0, clipped.getPoint(0).getX() + clipped.getPoint(1).getX() - 2, 1e-9);

		// simplify: a bow tie becomes two rings, outer rings clockwise; repeated vertices go
		Polygon bowtie = new Polygon();
		bowtie.startPath(0, 0);
		bowtie.lineTo(2, 2);
		bowtie.lineTo(2, 0);
		bowtie.lineTo(0, 2);
		Polygon simple = (Polygon) GeometryEngine.simplify(bowtie, WEB);
		assertEquals(2, simple.getPathCount());
		assertTrue(GeometryEngine.equals(simple, GeometryEngine.union(new Geometry[] { simple }, WEB), WEB));
		for (int i = 0; i < 2; i++)
			assertTrue(signedArea(simple, i) < 0);
		assertEquals(2, ((Polyline) GeometryEngine.simplify(line(0, 0, 0, 0, 1, 0), WEB)).getPointCount());
	}

	@Test
	public void buffers() {
		Polygon circle = GeometryEngine.buffer(new Point(0, 0), WEB, 1, new LinearUnit(LinearUnit.KILOMETER));
		Envelope e = new Envelope();
		circle.queryEnvelope(e);
		assertEquals(-1000, e.getXMin(), 1e-6);
		assertEquals(1000, e.getYMax(), 1e-6);
		Polygon[] merged = GeometryEngine.buffer(new Geometry[] { new Point(0, 0), new Point(1, 0) }, WEB,
				new double[] { 1, 1 }, null, true);
		assertEquals(1, merged.length);
		assertTrue(GeometryEngine.contains(merged[0], line(-0.9, 0, 1.9, 0), WEB));
		// a unit needs a reference of the same unit type
		try {
			GeometryEngine.buffer(new Point(0, 0), null, 1, new LinearUnit(LinearUnit.METER));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			GeometryEngine.buffer(new Point(0, 0), WGS84, 1, new LinearUnit(LinearUnit.METER));
			fail();
		} catch (GeometryException expected) {
		}
	}

	@Test
	public void relationsAndDistance() {
		Polygon a = square(0, 0, 2);
		assertTrue(GeometryEngine.within(new Point(1, 1), a, WEB));
		assertFalse(GeometryEngine.within(a, new Point(1, 1), WEB));
		assertTrue(GeometryEngine.contains(a, new Point(1, 1), WEB));
		assertTrue(GeometryEngine.crosses(line(1, 1, 3, 1), a, WEB));
		assertTrue(GeometryEngine.touches(a, square(2, 0, 2), WEB));
		assertFalse(GeometryEngine.touches(a, square(1, 0, 2), WEB));
		assertTrue(GeometryEngine.equals(a, new Envelope(0, 0, 2, 2), WEB));
		assertEquals(3, GeometryEngine.distance(new Point(5, 1), a, WEB), 1e-9);
		try {
			GeometryEngine.distance(null, a, WEB);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void proximity() {
		Proximity2DResult r = GeometryEngine.getNearestCoordinate(line(0, 0, 10, 0, 10, 10), new Point(3, 4), false);
		assertEquals(3, r.a.a, 1e-9);
		assertEquals(0, r.a.b, 1e-9);
		assertEquals(0, r.b);
		assertEquals(4, r.c, 1e-9);
		Polygon a = square(0, 0, 4);
		assertEquals(0, GeometryEngine.getNearestCoordinate(a, new Point(1, 2), true).c, 0);
		assertEquals(1, GeometryEngine.getNearestCoordinate(a, new Point(1, 2), false).c, 1e-9);
		r = GeometryEngine.getNearestVertex(line(0, 0, 10, 0, 10, 10), new Point(9, 4));
		assertEquals(1, r.b);
		assertEquals(Math.hypot(1, 4), r.c, 1e-9);
		Proximity2DResult[] rs = GeometryEngine.getNearestVertices(line(0, 0, 10, 0, 10, 10), new Point(9, 4), 7, 5);
		assertEquals(2, rs.length);
		assertEquals(1, rs[0].b);
		assertEquals(2, rs[1].b);
	}

	@Test
	public void geodesicLength() {
		// one degree of longitude on the equator of WGS84
		assertEquals(111319.49, GeometryEngine.geodesicLength(line(0, 0, 1, 0), WGS84, null), 0.01);
		Geometry web = GeometryEngine.project(line(0, 0, 1, 0), WGS84, WEB);
		assertEquals(111.31949, GeometryEngine.geodesicLength(web, WEB, new LinearUnit(LinearUnit.KILOMETER)), 1e-5);
	}
}
