/*
 * Stand-in for the native geometry library behind the native methods of GeometryEngineCore.
 * Geometries come and go as shape bytes, read and written with the project's own shape operator
 * (through GeometryEngine). Projection is handed on to proj4j (102100, 102113 and 900913 are 3857);
 * overlay, relations, buffer, distance and simplify to JTS; proximity and geodesic length are plain
 * arithmetic (Vincenty on WGS84).
 */
package standin.shadows;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.esri.core.geometry.GeometryEngineCore", isInAndroidSdk = false)
public class ShadowGeometryEngineCore {
	private static final GeometryFactory F = new GeometryFactory();
	private static final CRSFactory CRS = new CRSFactory();
	private static final Map<Integer, CoordinateReferenceSystem> SYSTEMS = new ConcurrentHashMap<>();
	private static final Pattern EPSG = Pattern.compile("AUTHORITY\\[\"EPSG\",\\s*\"?(\\d+)");

	// ---- projection

	/** The EPSG code of a reference: its wkid, or the last EPSG authority of its text. */
	static int code(int wkid, String wkt) {
		if (wkid <= 0 && wkt != null) {
			Matcher m = EPSG.matcher(wkt);
			while (m.find())
				wkid = Integer.parseInt(m.group(1));
		}
		return wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid;
	}

	/** Projects the x,y pairs of xy in place; false when a reference or a point can't be projected. */
	static boolean project(double[] xy, int inWkid, String inWkt, int outWkid, String outWkt) {
		int from = code(inWkid, inWkt), to = code(outWkid, outWkt);
		if (from == to)
			return from > 0 || (inWkt != null && inWkt.equals(outWkt));
		try {
			CoordinateTransform t = new CoordinateTransformFactory().createTransform(crs(from), crs(to));
			ProjCoordinate s = new ProjCoordinate(), d = new ProjCoordinate();
			for (int i = 0; i + 1 < xy.length; i += 2) {
				s.x = xy[i];
				s.y = xy[i + 1];
				t.transform(s, d);
				if (!Double.isFinite(d.x) || !Double.isFinite(d.y))
					return false;
				xy[i] = d.x;
				xy[i + 1] = d.y;
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static CoordinateReferenceSystem crs(int code) {
		return SYSTEMS.computeIfAbsent(code, c -> CRS.createFromName("EPSG:" + c));
	}

	@Implementation
	protected static double[] nativeProjectPoint(double x, double y, int inWkid, String inWkt, int outWkid,
			String outWkt) {
		double[] xy = { x, y };
		return project(xy, inWkid, inWkt, outWkid, outWkt) ? xy : null;
	}

	@Implementation
	protected static double[] nativeProjectEnvelope(double xmin, double ymin, double xmax, double ymax,
			int inWkid, String inWkt, int outWkid, String outWkt) {
		// the edges, densified, so that curved images of straight edges are covered
		int n = 16;
		double[] xy = new double[8 * n];
		for (int i = 0; i < n; i++) {
			double fx = xmin + (xmax - xmin) * i / n, fy = ymin + (ymax - ymin) * i / n;
			double[] edge = { fx, ymin, xmax, fy, xmax - fx + xmin, ymax, xmin, ymax - fy + ymin };
			System.arraycopy(edge, 0, xy, 8 * i, 8);
		}
		if (!project(xy, inWkid, inWkt, outWkid, outWkt))
			return null;
		double[] r = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < xy.length; i += 2) {
			r[0] = Math.min(r[0], xy[i]);
			r[1] = Math.min(r[1], xy[i + 1]);
			r[2] = Math.max(r[2], xy[i]);
			r[3] = Math.max(r[3], xy[i + 1]);
		}
		return r;
	}

	@Implementation
	protected static byte[] nativeProject(byte[] src, int inWkid, String inWkt, int outWkid, String outWkt) {
		Geometry g = decode(src);
		List<Point> vs = vertices(g);
		double[] xy = new double[2 * vs.size()];
		for (int i = 0; i < vs.size(); i++) {
			xy[2 * i] = vs.get(i).getX();
			xy[2 * i + 1] = vs.get(i).getY();
		}
		if (!project(xy, inWkid, inWkt, outWkid, outWkt))
			return null;
		if (g instanceof Point)
			return encode(g.isEmpty() ? g : new Point(xy[0], xy[1]));
		if (g instanceof MultiPoint) {
			MultiPoint m = new MultiPoint();
			for (int i = 0; i < xy.length; i += 2)
				m.add(xy[i], xy[i + 1]);
			return encode(m);
		}
		MultiPath mp = (MultiPath) g, out = g instanceof Polygon ? new Polygon() : new Polyline();
		for (int p = 0; p < mp.getPathCount(); p++)
			for (int i = mp.getPathStart(p); i < mp.getPathEnd(p); i++)
				if (i == mp.getPathStart(p))
					out.startPath(xy[2 * i], xy[2 * i + 1]);
				else
					out.lineTo(xy[2 * i], xy[2 * i + 1]);
		return encode(out);
	}

	// ---- shapes and JTS

	static Geometry decode(byte[] shape) {
		return GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.Unknown);
	}

	static byte[] encode(Geometry g) {
		return g == null ? null : GeometryEngine.geometryToEsriShape(g);
	}

	static List<Point> vertices(Geometry g) {
		List<Point> vs = new ArrayList<>();
		if (g instanceof Point) {
			if (!g.isEmpty())
				vs.add((Point) g);
		} else if (g instanceof MultiPoint) {
			for (int i = 0; i < ((MultiPoint) g).getPointCount(); i++)
				vs.add(((MultiPoint) g).getPoint(i));
		} else {
			for (int i = 0; i < ((MultiPath) g).getPointCount(); i++)
				vs.add(((MultiPath) g).getPoint(i));
		}
		return vs;
	}

	private static Coordinate[] path(MultiPath mp, int p, boolean close) {
		List<Coordinate> cs = new ArrayList<>();
		for (int i = mp.getPathStart(p); i < mp.getPathEnd(p); i++)
			cs.add(new Coordinate(mp.getPoint(i).getX(), mp.getPoint(i).getY()));
		if (close || cs.size() == 1)
			cs.add(cs.get(0).copy());
		return cs.toArray(new Coordinate[0]);
	}

	static org.locationtech.jts.geom.Geometry jts(byte[] shape) {
		Geometry g = decode(shape);
		if (g instanceof Point)
			return g.isEmpty() ? F.createPoint()
					: F.createPoint(new Coordinate(((Point) g).getX(), ((Point) g).getY()));
		if (g instanceof MultiPoint)
			return F.createMultiPointFromCoords(
					vertices(g).stream().map(p -> new Coordinate(p.getX(), p.getY())).toArray(Coordinate[]::new));
		MultiPath mp = (MultiPath) g;
		if (g instanceof Polyline) {
			LineString[] ls = new LineString[mp.getPathCount()];
			for (int p = 0; p < ls.length; p++)
				ls[p] = F.createLineString(path(mp, p, false));
			return ls.length == 1 ? ls[0] : F.createMultiLineString(ls);
		}
		// rings, largest first; a ring inside a shell is its hole, a ring inside a hole a new shell
		List<LinearRing> rings = new ArrayList<>();
		for (int p = 0; p < mp.getPathCount(); p++)
			if (mp.getPathEnd(p) - mp.getPathStart(p) >= 3)
				rings.add(F.createLinearRing(path(mp, p, true)));
		rings.sort(Comparator.comparingDouble((LinearRing r) -> -F.createPolygon(r).getArea()));
		List<LinearRing> shells = new ArrayList<>();
		List<List<LinearRing>> holes = new ArrayList<>();
		List<LinearRing> placed = new ArrayList<>();
		List<Integer> owner = new ArrayList<>();
		for (LinearRing r : rings) {
			int container = -1;
			for (int i = 0; i < placed.size(); i++)
				if (inside(r, placed.get(i)))
					container = i;
			if (container >= 0 && owner.get(container) < 0) {
				holes.get(shells.indexOf(placed.get(container))).add(r);
				owner.add(1);
			} else {
				shells.add(r);
				holes.add(new ArrayList<>());
				owner.add(-1);
			}
			placed.add(r);
		}
		org.locationtech.jts.geom.Polygon[] polys = new org.locationtech.jts.geom.Polygon[shells.size()];
		for (int i = 0; i < polys.length; i++)
			polys[i] = F.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
		return polys.length == 1 ? polys[0] : F.createMultiPolygon(polys);
	}

	/** Whether the first vertex of r off the boundary of ring lies inside ring. */
	private static boolean inside(LinearRing r, LinearRing ring) {
		for (Coordinate c : r.getCoordinates()) {
			int at = PointLocation.locateInRing(c, ring.getCoordinates());
			if (at != Location.BOUNDARY)
				return at == Location.INTERIOR;
		}
		return false;
	}

	private static void parts(org.locationtech.jts.geom.Geometry j, int dim,
			List<org.locationtech.jts.geom.Geometry> out) {
		if (j instanceof GeometryCollection) {
			for (int i = 0; i < j.getNumGeometries(); i++)
				parts(j.getGeometryN(i), dim, out);
		} else if (j.getDimension() == dim && !j.isEmpty()) {
			out.add(j);
		}
	}

	/** The highest-dimension parts of a JTS result as one geometry; outer rings clockwise. */
	static Geometry fromJts(org.locationtech.jts.geom.Geometry j) {
		int dim = j.getDimension();
		List<org.locationtech.jts.geom.Geometry> ps = new ArrayList<>();
		parts(j, dim, ps);
		if (dim <= 0) {
			if (j instanceof org.locationtech.jts.geom.Point)
				return j.isEmpty() ? new Point() : new Point(j.getCoordinate().x, j.getCoordinate().y);
			if (dim < 0)
				return null;
			MultiPoint m = new MultiPoint();
			for (org.locationtech.jts.geom.Geometry p : ps)
				m.add(p.getCoordinate().x, p.getCoordinate().y);
			return m;
		}
		MultiPath mp = dim == 1 ? new Polyline() : new Polygon();
		for (org.locationtech.jts.geom.Geometry p : ps) {
			if (dim == 1) {
				add(mp, p.getCoordinates(), false);
			} else {
				org.locationtech.jts.geom.Polygon poly = (org.locationtech.jts.geom.Polygon) p;
				add(mp, poly.getExteriorRing().getCoordinates(), false);
				for (int h = 0; h < poly.getNumInteriorRing(); h++)
					add(mp, poly.getInteriorRingN(h).getCoordinates(), true);
			}
		}
		return mp;
	}

	private static void add(MultiPath mp, Coordinate[] cs, boolean ccw) {
		int n = cs.length;
		boolean ring = mp instanceof Polygon;
		if (ring) {
			if (Orientation.isCCW(cs) != ccw) {
				cs = cs.clone();
				CoordinateArrays.reverse(cs);
			}
			n--; // the closing vertex
		}
		for (int i = 0; i < n; i++)
			if (i == 0)
				mp.startPath(cs[i].x, cs[i].y);
			else
				mp.lineTo(cs[i].x, cs[i].y);
	}

	private static byte[] answer(org.locationtech.jts.geom.Geometry j) {
		return encode(fromJts(j));
	}

	// ---- overlay, relations, buffer, simplify

	@Implementation
	protected static byte[] nativeUnion(byte[][] shapes, int wkid, String wkt) {
		// wkid and wkt are never read by the overlay, relation, distance or buffer natives, so JTS
		// works on the exact coordinates. The public GeometryEngine takes a tolerance from the
		// spatial reference, so two vertices a tolerance apart can count as equal or touching
		// there and not here.
		List<org.locationtech.jts.geom.Geometry> gs = new ArrayList<>();
		for (byte[] s : shapes)
			if (s != null)
				gs.add(jts(s));
		return gs.isEmpty() ? null : answer(UnaryUnionOp.union(gs));
	}

	@Implementation
	protected static byte[] nativeDifference(byte[] left, byte[] right, int wkid, String wkt) {
		return answer(jts(left).difference(jts(right)));
	}

	@Implementation
	protected static byte[][] nativeIntersection(byte[][] shapes, byte[] other, int wkid, String wkt) {
		byte[][] r = new byte[shapes.length][];
		for (int i = 0; i < shapes.length; i++)
			if (shapes[i] != null)
				r[i] = nativeIntersection(shapes[i], other, wkid, wkt);
		return r;
	}

	@Implementation
	protected static byte[] nativeIntersection(byte[] left, byte[] right, int wkid, String wkt) {
		return answer(jts(left).intersection(jts(right)));
	}

	@Implementation
	protected static boolean nativeWithin(byte[] left, byte[] right, int wkid, String wkt) {
		return jts(left).within(jts(right));
	}

	@Implementation
	protected static boolean nativeContains(byte[] left, byte[] right, int wkid, String wkt) {
		return jts(left).contains(jts(right));
	}

	@Implementation
	protected static boolean nativeCrosses(byte[] left, byte[] right, int wkid, String wkt) {
		return jts(left).crosses(jts(right));
	}

	@Implementation
	protected static boolean nativeTouches(byte[] left, byte[] right, int wkid, String wkt) {
		return jts(left).touches(jts(right));
	}

	@Implementation
	protected static boolean nativeEquals(byte[] left, byte[] right, int wkid, String wkt) {
		return jts(left).equalsTopo(jts(right));
	}

	@Implementation
	protected static double nativeDistance(byte[] left, byte[] right, int wkid, String wkt) {
		return jts(left).distance(jts(right));
	}

	@Implementation
	protected static byte[] nativeClip(byte[] src, double xmin, double ymin, double ymax, double xmax, int wkid,
			String wkt) {
		return answer(jts(src).intersection(F.toGeometry(new org.locationtech.jts.geom.Envelope(xmin, xmax, ymin, ymax))));
	}

	@Implementation
	protected static byte[][] nativeBuffer(byte[][] shapes, int wkid, String wkt, double[] distances,
			boolean union) {
		List<org.locationtech.jts.geom.Geometry> bs = new ArrayList<>();
		byte[][] r = new byte[shapes.length][];
		for (int i = 0; i < shapes.length; i++)
			if (shapes[i] != null) {
				org.locationtech.jts.geom.Geometry b = jts(shapes[i])
						.buffer(distances[Math.min(i, distances.length - 1)]);
				bs.add(b);
				r[i] = answer(b);
			}
		if (union)
			return bs.isEmpty() ? new byte[0][] : new byte[][] { answer(UnaryUnionOp.union(bs)) };
		return r;
	}

	@Implementation
	protected static byte[] nativeBuffer(byte[] shape, int wkid, String wkt, double distance) {
		return answer(jts(shape).buffer(distance));
	}

	@Implementation
	protected static byte[] nativeSimplify(byte[] shape, int wkid, String wkt) {
		org.locationtech.jts.geom.Geometry j = jts(shape);
		// repeated points go; rings are repaired and, on the way back, oriented
		return answer(j.getDimension() == 0 ? j.union() : GeometryFixer.fix(j));
	}

	@Implementation
	protected static boolean nativeIsSimpleAsFeature(byte[] shape, int wkid, String wkt) {
		org.locationtech.jts.geom.Geometry j = jts(shape);
		return j.getDimension() == 2 ? j.isValid() : j.isSimple();
	}

	// ---- proximity

	private static double[] hit(double x, double y, int index, double px, double py) {
		return new double[] { x, y, index, Math.hypot(x - px, y - py) };
	}

	@Implementation
	protected static double[] nativeGetNearestCoordinate(byte[] shape, double x, double y, boolean interior) {
		Geometry g = decode(shape);
		List<Point> vs = vertices(g);
		if (vs.isEmpty())
			return null;
		double[] best = null;
		if (!(g instanceof MultiPath)) {
			for (int i = 0; i < vs.size(); i++) {
				double[] h = hit(vs.get(i).getX(), vs.get(i).getY(), i, x, y);
				if (best == null || h[3] < best[3])
					best = h;
			}
			return best;
		}
		MultiPath mp = (MultiPath) g;
		boolean rings = g instanceof Polygon;
		for (int p = 0; p < mp.getPathCount(); p++) {
			int start = mp.getPathStart(p), end = mp.getPathEnd(p);
			// each segment by the index of its first vertex; a ring's last one closes it
			for (int i = start; i < Math.max(rings ? end : end - 1, start + 1); i++) {
				Point a = vs.get(i), b = vs.get(i + 1 < end ? i + 1 : start);
				double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), len = dx * dx + dy * dy;
				double t = len == 0 ? 0
						: Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len));
				double[] h = hit(a.getX() + t * dx, a.getY() + t * dy, i, x, y);
				if (best == null || h[3] < best[3])
					best = h;
			}
		}
		if (rings && interior && jts(shape).covers(F.createPoint(new Coordinate(x, y))))
			return new double[] { x, y, best[2], 0 };
		return best;
	}

	@Implementation
	protected static double[] nativeGetNearestVertex(byte[] shape, double x, double y) {
		double[][] all = nativeGetNearestVertices(shape, x, y, Double.MAX_VALUE, 1);
		return all.length == 0 ? null : all[0];
	}

	@Implementation
	protected static double[][] nativeGetNearestVertices(byte[] shape, double x, double y, double radius,
			int max) {
		List<Point> vs = vertices(decode(shape));
		List<double[]> hits = new ArrayList<>();
		for (int i = 0; i < vs.size(); i++) {
			double[] h = hit(vs.get(i).getX(), vs.get(i).getY(), i, x, y);
			if (h[3] <= radius)
				hits.add(h);
		}
		hits.sort(Comparator.comparingDouble(h -> h[3]));
		return hits.subList(0, Math.min(Math.max(max, 0), hits.size())).toArray(new double[0][]);
	}

	// ---- geodesic length

	@Implementation
	protected static double nativeGeodeticLength(byte[] shape, int wkid, String wkt, int unitOrdinal) {
		// unitOrdinal is never read, so the sum always comes out in metres on WGS84. The public
		// GeometryEngine.geodesicLength gives its result in the linear unit passed to it.
		Geometry g = decode(shape);
		if (!(g instanceof MultiPath))
			return 0;
		MultiPath mp = (MultiPath) g;
		double[] xy = new double[2 * mp.getPointCount()];
		for (int i = 0; i < mp.getPointCount(); i++) {
			xy[2 * i] = mp.getPoint(i).getX();
			xy[2 * i + 1] = mp.getPoint(i).getY();
		}
		// without a reference the coordinates are taken as WGS84 degrees
		if ((wkid > 0 || wkt != null) && !project(xy, wkid, wkt, 4326, null))
			return Double.NaN;
		double length = 0;
		for (int p = 0; p < mp.getPathCount(); p++) {
			int start = mp.getPathStart(p), end = mp.getPathEnd(p);
			for (int i = start + 1; i < end; i++)
				length += vincenty(xy[2 * i - 2], xy[2 * i - 1], xy[2 * i], xy[2 * i + 1]);
			if (g instanceof Polygon && end - start > 2)
				length += vincenty(xy[2 * end - 2], xy[2 * end - 1], xy[2 * start], xy[2 * start + 1]);
		}
		return length;
	}

	/** The distance in metres between two points on the WGS84 ellipsoid (Vincenty's inverse formula). */
	static double vincenty(double lon1, double lat1, double lon2, double lat2) {
		double a = 6378137, f = 1 / 298.257223563, b = a * (1 - f);
		double L = Math.toRadians(lon2 - lon1);
		double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
		double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
		double lambda = L, lambdaP, sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM;
		int iterations = 200;
		do {
			double sinL = Math.sin(lambda), cosL = Math.cos(lambda);
			sinSigma = Math.hypot(cosU2 * sinL, cosU1 * sinU2 - sinU1 * cosU2 * cosL);
			if (sinSigma == 0)
				return 0;
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosL;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinL / sinSigma;
			cos2Alpha = 1 - sinAlpha * sinAlpha;
			cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
			double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
			lambdaP = lambda;
			lambda = L + (1 - c) * f * sinAlpha
					* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - lambdaP) > 1e-12 && --iterations > 0);
		double uSq = cos2Alpha * (a * a - b * b) / (b * b);
		double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double dSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		return b * bigA * (sigma - dSigma);
	}
}
