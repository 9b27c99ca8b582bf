/*
 * Stand-in for the map engine's tiled layer (the natives of TiledServiceLayer): it keeps the
 * tiling scheme that nativeInitialize is given and the tile images that nativeSetTile hands over,
 * and, as the engine does, asks the layer for the tiles that cover the view (requestTile) at the
 * level whose resolution is nearest the view's, and cancels those no longer in view. The engine
 * stand-in of the map calls viewChanged when the view of a map holding the layer is set or
 * changes. Nothing is drawn.
 */
package standin.shadows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Layers live in a static map keyed by handle, and the class registers with MapEngine once, when
 * it loads, to hear view changes, which walk every layer of the map and its children recursively.
 * The covering pass keeps the set of keys it asked for. A tile is requested only if it was not
 * asked for at the previous view and does not already hold image bytes. A tile asked for earlier
 * that has left the view is cancelled unless something, even an empty marker, was stored for it.
 * Clearing empties both sets so the next cover asks anew.
 */
@Implements(className = "com.esri.android.map.TiledServiceLayer", isInAndroidSdk = false)
public class ShadowTiledServiceLayer extends ShadowTiledLayer {
	/** The tiled layers by handle. */
	static final Map<Long, ShadowTiledServiceLayer> LAYERS = new ConcurrentHashMap<Long, ShadowTiledServiceLayer>();

	@RealObject
	private Object real;

	/** What nativeInitialize was given; levels is 0 until then. */
	public int levels, tileWidth, tileHeight;
	public double originX, originY;
	public double[] fullExtent, resolutions;
	/** The tile images by "level/col/row"; an empty array marks a settled tile without image. */
	public final Map<String, byte[]> tiles = new ConcurrentHashMap<String, byte[]>();
	/** The tiles asked for at the last view. */
	private Set<String> wanted = new HashSet<String>();

	static {
		MapEngine.viewChanged.add(ShadowTiledServiceLayer::viewChanged);
	}

	/** The stand-in of the layer with the handle, or null. */
	public static ShadowTiledServiceLayer of(long handle) {
		return LAYERS.get(handle);
	}

	@Implementation
	protected long nativeCreateLayer() {
		long h = MapEngine.newHandle();
		LAYERS.put(h, this);
		return h;
	}

	@Implementation
	protected boolean nativeInitialize(long h, int wkid, String wkt, double oX, double oY, double fXMin,
			double fYMin, double fXMax, double fYMax, double[] scales, double[] resolutions, int nLev, int dpi,
			int tileW, int tileH) {
		if (nLev <= 0 || scales == null || resolutions == null || scales.length < nLev || resolutions.length < nLev
				|| tileW <= 0 || tileH <= 0 || !(fXMax > fXMin) || !(fYMax > fYMin))
			return false;
		this.originX = oX;
		this.originY = oY;
		this.fullExtent = new double[] { fXMin, fYMin, fXMax, fYMax };
		this.resolutions = resolutions.clone();
		this.tileWidth = tileW;
		this.tileHeight = tileH;
		this.levels = nLev;
		MapEngine.layer(h).fullExtent = fullExtent;
		MapEngine.layerInitialized(h);
		return true;
	}

	@Implementation
	protected void nativeSetTile(long h, int level, int col, int row, byte[] bytes, int size) {
		tiles.put(level + "/" + col + "/" + row, Arrays.copyOf(bytes, size));
	}

	@Override
	@Implementation
	protected void nativeRelease(long h) {
		LAYERS.remove(h);
		super.nativeRelease(h);
	}

	/** The view of the map is set or changed: each tiled layer on it asks for the tiles in view. */
	static void viewChanged(MapEngine.MapState map) {
		if (map.srInitialized)
			for (long h : map.layers())
				viewChanged(map, h);
	}

	private static void viewChanged(MapEngine.MapState map, long h) {
		ShadowTiledServiceLayer s = LAYERS.get(h);
		if (s != null) {
			double[] e = map.extent();
			s.cover(e[0], e[1], e[2], e[3], map.resolution());
		}
		for (long child : MapEngine.layer(h).children)
			viewChanged(map, child);
	}

	/** Drops the tiles; those in the map's view, if it has one, are asked for again. */
	synchronized void clear(MapEngine.MapState map, long handle) {
		tiles.clear();
		wanted.clear();
		if (map != null && map.srInitialized)
			viewChanged(map, handle);
	}

	private synchronized void cover(double xmin, double ymin, double xmax, double ymax, double resolution) {
		if (levels == 0 || !(resolution > 0))
			return;
		int level = 0;
		for (int i = 1; i < levels; i++)
			if (Math.abs(Math.log(resolutions[i] / resolution)) < Math.abs(Math.log(resolutions[level] / resolution)))
				level = i;
		double x0 = Math.max(xmin, fullExtent[0]), y0 = Math.max(ymin, fullExtent[1]);
		double x1 = Math.min(xmax, fullExtent[2]), y1 = Math.min(ymax, fullExtent[3]);
		Set<String> now = new HashSet<String>();
		if (x1 > x0 && y1 > y0) {
			double tw = tileWidth * resolutions[level], th = tileHeight * resolutions[level];
			int c0 = (int) Math.floor((x0 - originX) / tw), c1 = (int) Math.ceil((x1 - originX) / tw) - 1;
			int r0 = (int) Math.floor((originY - y1) / th), r1 = (int) Math.ceil((originY - y0) / th) - 1;
			for (int col = c0; col <= c1; col++)
				for (int row = r0; row <= r1; row++) {
					String key = level + "/" + col + "/" + row;
					now.add(key);
					if (!wanted.contains(key) && !(tiles.containsKey(key) && tiles.get(key).length > 0))
						call("requestTile", level, col, row);
				}
		}
		for (String key : wanted) {
			if (!now.contains(key) && !tiles.containsKey(key)) {
				String[] k = key.split("/");
				call("cancelRequest", Integer.parseInt(k[0]), Integer.parseInt(k[1]), Integer.parseInt(k[2]));
			}
		}
		wanted = now;
	}

	private void call(String method, int level, int col, int row) {
		ReflectionHelpers.callInstanceMethod(real, method, ClassParameter.from(int.class, level),
				ClassParameter.from(int.class, col), ClassParameter.from(int.class, row));
	}
}
