/*
 * Stand-in for the native group layer behind GroupLayer's native methods: the child handles of
 * each group in MapEngine, in order, and the group behind each add-graphics-layer callback.
 */
package standin.shadows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import standin.shadows.MapEngine.MapState;

@Implements(className = "com.esri.android.map.GroupLayer", isInAndroidSdk = false)
public class ShadowGroupLayer extends ShadowLayer {
	@RealObject
	Object group;

	@Implementation
	protected long nativeCreateLayer() {
		return MapEngine.layer(MapEngine.newHandle()).handle;
	}

	/** The group behind each add-graphics-layer callback handle, for the engine to call back. */
	static final Map<Long, Object> addGraphicsLayerRequesters = new ConcurrentHashMap<>();

	@Implementation
	protected long nativeCreateAddGraphicLayerRequestCallback() {
		long handle = MapEngine.newHandle();
		addGraphicsLayerRequesters.put(handle, group);
		return handle;
	}

	@Implementation
	protected int nativeAddLayer(long handle, long child) {
		List<Long> children = MapEngine.layer(handle).children;
		children.add(child);
		added(handle);
		return children.size() - 1;
	}

	/** An index past the end appends. */
	@Implementation
	protected boolean nativeInsertLayer(long handle, long child, int index) {
		List<Long> children = MapEngine.layer(handle).children;
		if (index < 0)
			return false;
		children.add(Math.min(index, children.size()), child);
		added(handle);
		return true;
	}

	/** A child added to a group on a map is reported to the map. */
	private static void added(long handle) {
		MapState map = MapEngine.mapOf(handle);
		if (map != null)
			map.post();
	}

	@Implementation
	protected void nativeClear(long handle) {
		MapEngine.layer(handle).children.clear();
	}

	@Implementation
	protected void nativeRemoveLayer(long handle, int index) {
		List<Long> children = MapEngine.layer(handle).children;
		if (index >= 0 && index < children.size())
			children.remove(index);
	}

	@Implementation
	protected int nativeLayerCount(long handle) {
		return MapEngine.layer(handle).children.size();
	}

	@Implementation
	protected boolean nativeQueryLayerByName(long handle, long child, String name) {
		return MapEngine.layer(handle).children.contains(child) && name.equalsIgnoreCase(MapEngine.layer(child).name);
	}

	@Implementation
	protected boolean nativeQueryLayerByIndex(long handle, long child, int index) {
		List<Long> children = MapEngine.layer(handle).children;
		return index >= 0 && index < children.size() && children.get(index) == child;
	}

	/** The union of the children's full extents. */
	@Implementation
	protected double[] nativeGetGroupLayerFullExtent(long handle) {
		double[] extent = null;
		for (Object child : (Object[]) MapEngine.call(group, "getLayers"))
			extent = MapEngine.union(extent, MapEngine.extentOf(MapEngine.call(child, "getFullExtent")));
		return extent;
	}

	@Implementation
	protected boolean nativeCheckSpatialReference(long handle, int wkid, String wkt) {
		// The wkid and wkt are ignored and every check passes, so a child of any spatial reference
		// is accepted into the group; the real group layer compares the child's spatial reference
		// with the group's.
		return true;
	}
}
