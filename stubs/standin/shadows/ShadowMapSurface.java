/*
 * Stand-in for the native map engine behind MapSurface's native methods: one map per handle in
 * MapEngine, with its view, layers and spatial reference. Nothing is drawn: a render or a swatch
 * fills the bitmap with the background colour.
 */
package standin.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.shadows.MapEngine.MapState;

@Implements(className = "com.esri.android.map.MapSurface", isInAndroidSdk = false)
public class ShadowMapSurface extends ShadowGLSurfaceView {
	@RealObject
	GLSurfaceView surface;

	@Implementation
	protected long nativeMapCreate(String cachePath, int width, int height, float xdpi, int osVersion) {
		long handle = MapEngine.newHandle();
		MapEngine.maps.put(handle, new MapState(handle, surface, width, height, xdpi));
		return handle;
	}

	@Implementation
	protected void nativeMapRelease(long handle) {
		MapEngine.maps.remove(handle);
	}

	@Implementation
	protected boolean nativeMapRenderToFile(long handle, float offsetX, float offsetY, Bitmap bitmap) {
		MapState map = MapEngine.map(handle);
		if (map != null)
			bitmap.eraseColor(map.background);
		return map != null;
	}

	@Implementation
	protected void nativeMapPan(long handle, float offsetX, float offsetY) {
		MapEngine.map(handle).pan(offsetX, offsetY);
	}

	@Implementation
	protected double nativeMapGetScale(long handle) {
		MapState map = MapEngine.map(handle);
		return map.resolution * map.dpi * map.inchesPerUnit();
	}

	@Implementation
	protected void nativeMapSetScale(long handle, double scale) {
		MapState map = MapEngine.map(handle);
		map.setResolution(scale / (map.dpi * map.inchesPerUnit()));
	}

	@Implementation
	protected float[] nativeMapToScreenPoint(long handle, double x, double y) {
		return MapEngine.map(handle).toScreen(x, y);
	}

	@Implementation
	protected double[] nativeMapToMapPoint(long handle, float x, float y) {
		return MapEngine.map(handle).toMap(x, y);
	}

	@Implementation
	protected void nativeMapSetMapAnchor(long handle, double x, double y) {
		MapState map = MapEngine.map(handle);
		map.anchorSet = true;
		map.setCenter(x, y);
	}

	@Implementation
	protected void nativeMapSetResolution(long handle, double resolution) {
		MapState map = MapEngine.map(handle);
		map.resolutionSet = true;
		map.setResolution(resolution);
	}

	@Implementation
	protected void nativeMapZoomAt(long handle, double factor, float x, float y) {
		MapEngine.map(handle).zoomAt(factor, x, y);
	}

	@Implementation
	protected double nativeMapGetResolution(long handle) {
		return MapEngine.map(handle).resolution;
	}

	@Implementation
	protected double[] nativeMapGetMaxExtent(long handle) {
		return MapEngine.map(handle).layersExtent();
	}

	@Implementation
	protected double[] nativeMapGetMapAnchor(long handle) {
		MapState map = MapEngine.map(handle);
		return new double[] { map.cx, map.cy };
	}

	@Implementation
	protected String[] nativeMapGetSpatialReference(long handle) {
		MapState map = MapEngine.map(handle);
		return map.srInitialized ? new String[] { String.valueOf(map.wkid), map.wkt } : null;
	}

	@Implementation
	protected int nativeMapAddLayer(long handle, long layer, int index) {
		MapState map = MapEngine.map(handle);
		if (index < 0 || index > map.layers.size())
			index = map.layers.size();
		map.layers.add(index, layer);
		map.post();
		return index;
	}

	@Implementation
	protected void nativeMapRemoveLayerAtIndex(long handle, long layer, int index) {
		MapState map = MapEngine.map(handle);
		map.layers.remove(layer);
		map.reported.remove(layer);
	}

	@Implementation
	protected void nativeMapSetOrientationAt(long handle, double angle, float x, float y) {
		MapEngine.map(handle).rotateAt(angle, x, y);
	}

	@Implementation
	protected double nativeMapGetOrientation(long handle) {
		return MapEngine.map(handle).rotation;
	}

	@Implementation
	protected void nativeMapSetOrientation(long handle, double angle) {
		MapState map = MapEngine.map(handle);
		map.rotateAt(angle, map.width() / 2f, map.height() / 2f);
	}

	@Implementation
	protected void nativeSetMinResolution(long handle, double resolution) {
		MapEngine.map(handle).minResolution = resolution;
	}

	@Implementation
	protected void nativeSetMaxResolution(long handle, double resolution) {
		MapEngine.map(handle).maxResolution = resolution;
	}

	@Implementation
	protected double nativeGetMinResolution(long handle) {
		return MapEngine.map(handle).minResolution;
	}

	@Implementation
	protected double nativeGetMaxResolution(long handle) {
		return MapEngine.map(handle).maxResolution;
	}

	/** Colours come as {r, g, b, a}; the first one is the background. */
	@Implementation
	protected void nativeSetBackground(long handle, int[] start, int[] end, float angle, float position) {
		MapEngine.map(handle).background = Color.argb(start[3], start[0], start[1], start[2]);
	}

	@Implementation
	protected boolean nativeSetSpatialReference(long handle, int wkid, String wkt, double xmin, double ymin,
			double xmax, double ymax) {
		final MapState map = MapEngine.map(handle);
		map.initialize(wkid, wkt, new double[] { xmin, ymin, xmax, ymax });
		map.post();
		return true;
	}

	/** Draws a frame at once: the bitmap of a pending off-screen request is filled. */
	@Implementation
	protected void nativeForceRedraw(long handle) {
		ReflectionHelpers.callInstanceMethod(surface, "onDrawFrame",
				ClassParameter.from(javax.microedition.khronos.opengles.GL10.class, null));
	}

	/** The colour comes with red and blue swapped. */
	@Implementation
	protected void nativeCreateGraphicImage(long handle, String symbolJson, int color, Bitmap bitmap, byte[] shape) {
		// The symbol JSON and the shape are ignored, so the swatch is a flat fill of the one
		// colour; the real engine draws the symbol into the bitmap.
		bitmap.eraseColor(Color.argb(Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color)));
	}

	@Implementation
	protected void nativeCreateGraphicImages(long handle, int count, String[] symbolJson, Object[] shapes,
			int width, int height, int color, Bitmap[] bitmaps) {
		for (int i = 0; i < count; i++)
			nativeCreateGraphicImage(handle, symbolJson[i], color, bitmaps[i], (byte[]) shapes[i]);
	}

	@Implementation
	protected void nativeMapSetExtent(long handle, double minx, double miny, double maxx, double maxy) {
		MapState map = MapEngine.map(handle);
		map.anchorSet = map.resolutionSet = true;
		map.fit(new double[] { minx, miny, maxx, maxy });
	}

	@Implementation
	protected double[] nativeQueryExtent(long handle) {
		return MapEngine.map(handle).extent();
	}

	/** The map's own layer for the device position, made on first use. */
	@Implementation
	protected long nativeGetGPSLayer(long handle) {
		MapState map = MapEngine.map(handle);
		if (map.gpsLayer == 0)
			map.gpsLayer = MapEngine.layer(MapEngine.newHandle()).handle;
		return map.gpsLayer;
	}

	/** The lock token is the map handle, which the render is given. */
	@Implementation
	protected long nativeLock(long handle) {
		return handle;
	}
}
