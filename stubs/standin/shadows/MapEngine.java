/*
 * Stand-in for the state of the native map engine: the maps and layers behind the native handles,
 * shared by the stand-ins of MapSurface, Layer and GroupLayer, and reachable by those of the
 * other layer kinds. Nothing is drawn. Each map's view (size from its view, centre, resolution,
 * rotation, resolution limits, spatial reference) is real, with the screen/map arithmetic, and the
 * engine calls back into Java as the native one does: the map is initialized when its first layer
 * with a spatial reference is there, and each layer on an initialized map hears
 * updateSpatialReferenceStatus(1), on the main looper. Java objects are reached by reflection, as
 * native code reaches them.
 */
package standin.shadows;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MapEngine {
	private static final AtomicLong handles = new AtomicLong(0x1000);
	static final Map<Long, MapState> maps = new ConcurrentHashMap<>();
	static final Map<Long, LayerState> layers = new ConcurrentHashMap<>();
	/** Told after the view of a map is set or changes, or a layer joins it. */
	public static final List<Consumer<MapState>> viewChanged = new CopyOnWriteArrayList<>();

	private MapEngine() {
	}

	/** A new native handle, never 0. */
	public static long newHandle() {
		return handles.incrementAndGet();
	}

	public static MapState map(long handle) {
		return maps.get(handle);
	}

	/** The state of a layer handle, made on first use. */
	public static LayerState layer(long handle) {
		return layers.computeIfAbsent(handle, LayerState::new);
	}

	/** The map that holds the layer, directly or in a group, or null. */
	public static MapState mapOf(long layerHandle) {
		for (MapState map : maps.values()) {
			for (long h : map.layers) {
				if (h == layerHandle || layer(h).holds(layerHandle))
					return map;
			}
		}
		return null;
	}

	/**
	 * A layer kind's stand-in calls this when the layer has its spatial reference and extent; the
	 * map holding it then initializes from it and reports it as loaded.
	 */
	public static void layerInitialized(long layerHandle) {
		layer(layerHandle).initialized = true;
		MapState map = mapOf(layerHandle);
		if (map != null)
			map.post();
	}

	/** A native layer: what the engine keeps of it. */
	public static final class LayerState {
		public final long handle;
		public volatile String name;
		public volatile double[] initialExtent;
		/** the extent the layer was initialized with, or null */
		public volatile double[] fullExtent;
		volatile boolean initialized;
		/** the children of a group */
		final List<Long> children = new CopyOnWriteArrayList<>();

		LayerState(long handle) {
			this.handle = handle;
		}

		boolean holds(long handle) {
			for (long h : children) {
				if (h == handle || layer(h).holds(handle))
					return true;
			}
			return false;
		}
	}

	/** A native map: its view and its layers. */
	public static final class MapState {
		public final long handle;
		final View surface;
		final int createWidth;
		final int createHeight;
		public final float dpi;
		double cx;
		double cy;
		double resolution = 1;
		/** degrees clockwise */
		double rotation;
		double minResolution = Double.NaN;
		double maxResolution = Double.NaN;
		boolean anchorSet;
		boolean resolutionSet;
		double[] srExtent;
		int wkid;
		String wkt;
		volatile boolean srInitialized;
		final List<Long> layers = new CopyOnWriteArrayList<>();
		final Set<Long> reported = ConcurrentHashMap.newKeySet();
		int background = 0xFFFFFFFF;
		long gpsLayer;

		MapState(long handle, View surface, int width, int height, float dpi) {
			this.handle = handle;
			this.surface = surface;
			this.createWidth = width;
			this.createHeight = height;
			this.dpi = dpi;
		}

		/** Width in pixels: the view's once it is laid out. */
		public int width() {
			return surface.getWidth() > 0 ? surface.getWidth() : createWidth;
		}

		public int height() {
			return surface.getHeight() > 0 ? surface.getHeight() : createHeight;
		}

		/** Map units per pixel. */
		public double resolution() {
			return resolution;
		}

		/** The layer handles of the map, bottom first. */
		public List<Long> layers() {
			return layers;
		}

		/** Screen point (y down) of a map point. */
		public float[] toScreen(double x, double y) {
			double mx = (x - cx) / resolution;
			double my = (cy - y) / resolution;
			double a = Math.toRadians(rotation);
			return new float[] { (float) (width() / 2.0 + mx * Math.cos(a) - my * Math.sin(a)),
					(float) (height() / 2.0 + mx * Math.sin(a) + my * Math.cos(a)) };
		}

		/** Map point of a screen point (y down). */
		public double[] toMap(double sx, double sy) {
			double[] d = offset(sx - width() / 2.0, sy - height() / 2.0, rotation);
			return new double[] { cx + d[0], cy + d[1] };
		}

		/** The map vector of a screen vector at the given rotation. */
		private double[] offset(double dx, double dy, double degrees) {
			double a = Math.toRadians(degrees);
			return new double[] { (dx * Math.cos(a) + dy * Math.sin(a)) * resolution,
					(dx * Math.sin(a) - dy * Math.cos(a)) * resolution };
		}

		/** The visible extent: xmin, ymin, xmax, ymax of the screen's corners. */
		public double[] extent() {
			double[] e = null;
			for (double[] c : new double[][] { toMap(0, 0), toMap(width(), 0), toMap(0, height()),
					toMap(width(), height()) })
				e = union(e, new double[] { c[0], c[1], c[0], c[1] });
			return e;
		}

		void setCenter(double x, double y) {
			cx = x;
			cy = y;
			changed();
		}

		void setResolution(double r) {
			if (!Double.isNaN(minResolution) && minResolution > 0)
				r = Math.max(r, minResolution);
			if (!Double.isNaN(maxResolution) && maxResolution > 0)
				r = Math.min(r, maxResolution);
			if (r > 0 && !Double.isInfinite(r))
				resolution = r;
			changed();
		}

		/** Centres the extent and fits it into the view. */
		void fit(double[] e) {
			cx = (e[0] + e[2]) / 2;
			cy = (e[1] + e[3]) / 2;
			setResolution(Math.max((e[2] - e[0]) / width(), (e[3] - e[1]) / height()));
		}

		/** Moves the content with a finger motion of (dx, dy) pixels. */
		void pan(double dx, double dy) {
			double[] c = toMap(width() / 2.0 - dx, height() / 2.0 - dy);
			setCenter(c[0], c[1]);
		}

		/** Divides the resolution by the factor; the map point under the pixel stays. */
		void zoomAt(double factor, double px, double py) {
			double[] p = toMap(px, py);
			double old = resolution;
			setResolution(resolution / factor);
			double k = resolution / old;
			setCenter(p[0] + (cx - p[0]) * k, p[1] + (cy - p[1]) * k);
		}

		/** Turns the map to the angle; the map point under the pixel stays. */
		void rotateAt(double degrees, double px, double py) {
			double[] p = toMap(px, py);
			rotation = ((degrees % 360) + 360) % 360;
			double[] d = offset(px - width() / 2.0, py - height() / 2.0, rotation);
			setCenter(p[0] - d[0], p[1] - d[1]);
		}

		/** Inches per map unit: a degree along the equator or a metre. */
		double inchesPerUnit() {
			boolean geographic = wkid == 4326 || (wkid <= 0 && wkt != null && wkt.startsWith("GEOGCS"));
			return geographic ? 39.37 * 6378137 * Math.PI / 180 : 39.37;
		}

		/** The union of the full extents of the map's layers, or the extent it was set up with. */
		double[] layersExtent() {
			double[] e = null;
			for (Object l : javaLayers(false))
				e = union(e, extentOf(call(l, "getFullExtent")));
			return e != null ? e : srExtent;
		}

		/** The Java layers of the map, those in groups too if nested is true. */
		List<Object> javaLayers(boolean nested) {
			List<Object> result = new ArrayList<>();
			List<?> list = ReflectionHelpers.getField(surface, "layers");
			synchronized (list) {
				for (Object l : list)
					add(result, l, nested);
			}
			return result;
		}

		private static void add(List<Object> result, Object l, boolean nested) {
			result.add(l);
			if (nested && !layer(id(l)).children.isEmpty())
				for (Object child : (Object[]) call(l, "getLayers"))
					add(result, child, true);
		}

		/** Runs the engine's calls back into Java on the main looper. */
		void post() {
			new Handler(Looper.getMainLooper()).post(this::sync);
		}

		/**
		 * The layers in order, once ready, initialize the map with the first spatial reference among
		 * them; then every ready layer on the map hears, once, that its spatial reference is settled.
		 */
		private void sync() {
			if (!maps.containsKey(handle))
				return;
			if (!srInitialized) {
				for (Object l : javaLayers(false)) {
					if (!ready(l))
						break;
					SpatialReference sr = call(l, "getDefaultSpatialReference");
					if (sr != null && ready(l)) {
						double[] initial = layer(id(l)).initialExtent;
						initialize(sr.getID(), sr.getText(), initial != null ? initial : extentOf(call(l, "getFullExtent")));
						break;
					}
				}
			}
			if (srInitialized) {
				for (Object l : javaLayers(true)) {
					if (ready(l) && reported.add(id(l)))
						ReflectionHelpers.callInstanceMethod(l, "updateSpatialReferenceStatus",
								ClassParameter.from(int.class, 1));
				}
			}
			changed();
		}

		private static boolean ready(Object l) {
			return (Boolean) call(l, "isInitialized") || layer(id(l)).initialized;
		}

		/** Takes the spatial reference; a view not set before is fitted to the extent. */
		void initialize(int wkid, String wkt, double[] extent) {
			this.wkid = wkid;
			this.wkt = wkt;
			this.srExtent = extent;
			if (extent != null) {
				double x = cx, y = cy, r = resolution;
				fit(extent);
				if (anchorSet)
					setCenter(x, y);
				if (resolutionSet)
					setResolution(r);
			}
			srInitialized = true;
			ReflectionHelpers.callInstanceMethod(surface, "spatialReferenceInitialized");
		}

		private void changed() {
			for (Consumer<MapState> c : viewChanged)
				c.accept(this);
		}
	}

	/** Calls a method without parameters of a Java object. */
	static <T> T call(Object o, String method) {
		return ReflectionHelpers.callInstanceMethod(o, method);
	}

	/** The handle of a Java layer. */
	static long id(Object layer) {
		return (Long) call(layer, "getID");
	}

	static double[] extentOf(Object envelope) {
		Envelope e = (Envelope) envelope;
		return e == null || e.isEmpty() ? null : new double[] { e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax() };
	}

	static double[] union(double[] a, double[] b) {
		if (a == null || b == null)
			return a == null ? b : a;
		return new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3]) };
	}
}
