/*
 * Stand-in for the map engine's graphics layer (the natives of GraphicsLayer, also reached by
 * ArcGISFeatureLayer): one store of graphics per layer handle (symbol JSON, shape bytes,
 * attributes JSON, info template JSON, visibility), the renderer JSON and the scale range; the
 * hit test turns the screen point into map coordinates through the view of the map holding the
 * layer. Nothing is drawn.
 */
package standin.shadows;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.esri.android.map.GraphicsLayer", isInAndroidSdk = false)
public class ShadowGraphicsLayer extends ShadowLayer {
	/** The store of each graphics layer handle (ArcGISFeatureLayer's stand-in reads the same). */
	public static final Map<Long, Store> STORES = new ConcurrentHashMap<Long, Store>();

	/** One graphic as the engine keeps it. */
	public static final class Entry {
		public String symbol;
		public byte[] shape;
		public String infoTemplate;
		public String attributes;
		public boolean visible = true;
	}

	/** The graphics of one layer, in drawing order, with the layer's renderer and scale range. */
	public static final class Store {
		public final Map<Integer, Entry> graphics = new LinkedHashMap<Integer, Entry>();
		public String renderer;
		public double minScale, maxScale;
		private int nextUid;

		public synchronized int add(String symbol, byte[] shape, String info, String attributes) {
			Entry e = new Entry();
			e.symbol = symbol;
			e.shape = shape;
			e.infoTemplate = info;
			e.attributes = attributes;
			graphics.put(nextUid, e);
			return nextUid++;
		}

		public synchronized Entry get(int uid) {
			return graphics.get(uid);
		}
	}

	/** The store of the handle, or null for handle 0. */
	public static Store store(long handle) {
		return handle == 0 ? null : STORES.computeIfAbsent(handle, h -> new Store());
	}

	@Implementation
	protected long nativeCreateLayer() {
		long h = MapEngine.newHandle();
		store(h);
		return h;
	}

	@Implementation
	protected void nativeInitialize(long h, String wkt, int wkid, double xmin, double ymin, double xmax,
			double ymax) {
		Store s = store(h);
		if (s == null)
			return;
		MapEngine.layer(h).fullExtent = xmin == 0 && ymin == 0 && xmax == 0 && ymax == 0 ? null
				: new double[] { xmin, ymin, xmax, ymax };
		MapEngine.layerInitialized(h);
	}

	@Implementation
	protected int nativeAddGraphic(long h, String symbol, byte[] shape, String info, String attributes) {
		Store s = store(h);
		return s == null ? -1 : s.add(symbol, shape, info, attributes);
	}

	@Implementation
	protected int[] nativeAddGraphics(long h, ByteBuffer[] symbols, byte[][] shapes, ByteBuffer[] infos,
			ByteBuffer[] attributes) {
		Store s = store(h);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; s != null && i < shapes.length; i++) {
			if (symbols[i] == null && shapes[i] == null && infos[i] == null && attributes[i] == null)
				continue;
			ids.add(s.add(text(symbols[i]), shapes[i], text(infos[i]), text(attributes[i])));
		}
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** A NUL-terminated string in a direct buffer whose position is left at its end. */
	private static String text(ByteBuffer b) {
		if (b == null)
			return null;
		int n = 0;
		while (n < b.capacity() && b.get(n) != 0)
			n++;
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++)
			bytes[i] = b.get(i);
		return new String(bytes);
	}

	@Implementation
	protected byte[] nativeGetGeometry(long h, int uid) {
		Entry e = entry(h, uid);
		return e == null ? null : e.shape;
	}

	@Implementation
	protected String nativeGetSymbol(long h, int uid) {
		Entry e = entry(h, uid);
		return e == null ? null : e.symbol;
	}

	@Implementation
	protected String nativeGetAttributes(long h, int uid) {
		Entry e = entry(h, uid);
		return e == null ? null : e.attributes;
	}

	@Implementation
	protected String nativeGetInfoTemplate(long h, int uid) {
		Entry e = entry(h, uid);
		return e == null ? null : e.infoTemplate;
	}

	private static Entry entry(long h, int uid) {
		Store s = store(h);
		return s == null ? null : s.get(uid);
	}

	@Implementation
	protected int[] nativeGetGraphics(long h) {
		Store s = store(h);
		if (s == null)
			return new int[0];
		synchronized (s) {
			return s.graphics.keySet().stream().mapToInt(Integer::intValue).toArray();
		}
	}

	@Implementation
	protected int nativeGetNumberOfGraphics(long h) {
		Store s = store(h);
		if (s == null)
			return 0;
		synchronized (s) {
			return s.graphics.size();
		}
	}

	@Implementation
	protected double nativeGetMaxScale(long h) {
		Store s = store(h);
		return s == null ? 0 : s.maxScale;
	}

	@Implementation
	protected double nativeGetMinScale(long h) {
		Store s = store(h);
		return s == null ? 0 : s.minScale;
	}

	@Implementation
	protected void nativeSetMaxScale(long h, double value) {
		Store s = store(h);
		if (s != null)
			s.maxScale = value;
	}

	@Implementation
	protected void nativeSetMinScale(long h, double value) {
		Store s = store(h);
		if (s != null)
			s.minScale = value;
	}

	@Implementation
	protected byte[] nativeGetRenderer(long h) {
		Store s = store(h);
		return s == null || s.renderer == null ? null : s.renderer.getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected boolean nativeSetRenderer(long h, String json) {
		Store s = store(h);
		if (s == null)
			return false;
		s.renderer = json;
		return true;
	}

	@Implementation
	protected void nativeUpdateGraphic(long h, int uid, String symbol, byte[] shape, String info, String attributes) {
		Entry e = entry(h, uid);
		if (e != null) {
			e.symbol = symbol;
			e.shape = shape;
			e.infoTemplate = info;
			e.attributes = attributes;
		}
	}

	@Implementation
	protected void nativeUpdateGraphicGeometry(long h, int uid, byte[] shape) {
		Entry e = entry(h, uid);
		if (e != null)
			e.shape = shape;
	}

	@Implementation
	protected void nativeUpdateGraphicSymbol(long h, int uid, String symbol) {
		Entry e = entry(h, uid);
		if (e != null)
			e.symbol = symbol;
	}

	@Implementation
	protected void nativeUpdateGraphicAttributes(long h, int uid, String attributes) {
		Entry e = entry(h, uid);
		if (e != null)
			e.attributes = attributes;
	}

	@Implementation
	protected void nativeUpdateGraphicInfoTemplate(long h, int uid, String info) {
		Entry e = entry(h, uid);
		if (e != null)
			e.infoTemplate = info;
	}

	@Implementation
	protected void nativeSetGraphicVisible(long h, int uid, boolean visible) {
		Entry e = entry(h, uid);
		if (e != null)
			e.visible = visible;
	}

	@Implementation
	protected void nativeRemoveAll(long h) {
		Store s = store(h);
		if (s != null)
			synchronized (s) {
				s.graphics.clear();
			}
	}

	@Implementation
	protected void nativeRemoveGraphicById(long h, int uid) {
		Store s = store(h);
		if (s != null)
			synchronized (s) {
				s.graphics.remove(uid);
			}
	}

	@Implementation
	protected void nativeMoveAllGraphics(long h, double fromX, double fromY, double toX, double toY) {
		Store s = store(h);
		if (s == null)
			return;
		synchronized (s) {
			for (Entry e : s.graphics.values())
				if (e.shape != null)
					e.shape = GeometryEngine.geometryToEsriShape(translate(read(e.shape), toX - fromX, toY - fromY));
		}
	}

	/** A point goes to (x, y); any other geometry is shifted so its envelope's centre does. */
	@Implementation
	protected void nativeMoveGraphic(long h, int uid, double x, double y) {
		Entry e = entry(h, uid);
		if (e == null || e.shape == null)
			return;
		Geometry g = read(e.shape);
		Envelope env = new Envelope();
		g.queryEnvelope(env);
		Point c = env.getCenter();
		e.shape = GeometryEngine.geometryToEsriShape(translate(g, x - c.getX(), y - c.getY()));
	}

	/** The uids of the visible graphics within tolerance pixels of the screen point, top first. */
	@Implementation
	protected int[] nativeGetGraphicsAt(long h, double x, double y, int tolerance, int limit) {
		Store s = store(h);
		MapEngine.MapState map = MapEngine.mapOf(h);
		if (s == null || map == null)
			return new int[0];
		double[] p = map.toMap(x, y);
		double reach = tolerance * map.resolution();
		List<Integer> hits = new ArrayList<Integer>();
		synchronized (s) {
			List<Integer> uids = new ArrayList<Integer>(s.graphics.keySet());
			for (int i = uids.size() - 1; i >= 0 && (limit < 0 || hits.size() < limit); i--) {
				Entry e = s.graphics.get(uids.get(i));
				// Only the stored shape is measured against the reach, so a marker or a wide line
				// symbol does not widen the hit area; the real engine hits graphics as they are
				// drawn, symbol size included.
				if (e.visible && e.shape != null && distance(read(e.shape), p[0], p[1]) <= reach)
					hits.add(uids.get(i));
			}
		}
		return hits.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	@Implementation
	protected void nativeRelease(long h) {
		STORES.remove(h);
		super.nativeRelease(h);
	}

	private static Geometry read(byte[] shape) {
		return GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.Unknown);
	}

	static Geometry translate(Geometry g, double dx, double dy) {
		if (g instanceof Point)
			return new Point(((Point) g).getX() + dx, ((Point) g).getY() + dy);
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			return new Envelope(e.getXMin() + dx, e.getYMin() + dy, e.getXMax() + dx, e.getYMax() + dy);
		}
		if (g instanceof MultiPoint) {
			MultiPoint m = (MultiPoint) g, out = new MultiPoint();
			for (int i = 0; i < m.getPointCount(); i++)
				out.add(m.getPoint(i).getX() + dx, m.getPoint(i).getY() + dy);
			return out;
		}
		MultiPath m = (MultiPath) g, out = g instanceof Polygon ? new Polygon() : new Polyline();
		for (int path = 0; path < m.getPathCount(); path++)
			for (int i = m.getPathStart(path); i < m.getPathEnd(path); i++) {
				Point p = m.getPoint(i);
				if (i == m.getPathStart(path))
					out.startPath(p.getX() + dx, p.getY() + dy);
				else
					out.lineTo(p.getX() + dx, p.getY() + dy);
			}
		return out;
	}

	/** The distance in map units from (x, y) to the geometry; 0 inside an area. */
	static double distance(Geometry g, double x, double y) {
		if (g.isEmpty())
			return Double.MAX_VALUE;
		if (g instanceof Point)
			return Math.hypot(((Point) g).getX() - x, ((Point) g).getY() - y);
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			return Math.hypot(Math.max(0, Math.max(e.getXMin() - x, x - e.getXMax())),
					Math.max(0, Math.max(e.getYMin() - y, y - e.getYMax())));
		}
		double d = Double.MAX_VALUE;
		if (g instanceof MultiPoint) {
			MultiPoint m = (MultiPoint) g;
			for (int i = 0; i < m.getPointCount(); i++)
				d = Math.min(d, Math.hypot(m.getPoint(i).getX() - x, m.getPoint(i).getY() - y));
			return d;
		}
		MultiPath m = (MultiPath) g;
		boolean area = g instanceof Polygon, inside = false;
		for (int path = 0; path < m.getPathCount(); path++) {
			int start = m.getPathStart(path), end = m.getPathEnd(path);
			for (int i = start; i < end; i++) {
				if (!area && i == end - 1)
					break;
				Point a = m.getPoint(i), b = m.getPoint(i + 1 < end ? i + 1 : start);
				d = Math.min(d, segment(a.getX(), a.getY(), b.getX(), b.getY(), x, y));
				if ((a.getY() > y) != (b.getY() > y)
						&& x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX())
					inside = !inside;
			}
			if (end - start == 1)
				d = Math.min(d, Math.hypot(m.getPoint(start).getX() - x, m.getPoint(start).getY() - y));
		}
		return area && inside ? 0 : d;
	}

	private static double segment(double ax, double ay, double bx, double by, double x, double y) {
		double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
		return Math.hypot(ax + t * dx - x, ay + t * dy - y);
	}
}
