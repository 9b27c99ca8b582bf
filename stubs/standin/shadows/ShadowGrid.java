/*
 * Stand-in for the native grid of a map behind Grid's native methods: kept with the map in
 * MapEngine; nothing is drawn.
 */
package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.shadows.MapEngine.MapState;

@Implements(className = "com.esri.android.map.Grid", isInAndroidSdk = false)
public class ShadowGrid {

	@Implementation
	protected static void nativeSetGridType(long map, int gridType) {
		MapState state = MapEngine.map(map);
		if (state != null)
			state.gridType = gridType;
	}

	@Implementation
	protected static void nativeSetGridVisibility(long map, boolean visible) {
		MapState state = MapEngine.map(map);
		if (state != null)
			state.gridVisible = visible;
	}
}
