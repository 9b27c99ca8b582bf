/*
 * Stand-in for the map engine's tile store of a tiled layer (the native of TiledLayer): clearing
 * drops the layer's tiles, and the tiles in view are asked for again.
 */
package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Clearing only acts on handles registered as tiled service layers.
 */
@Implements(className = "com.esri.android.map.TiledLayer", isInAndroidSdk = false)
public class ShadowTiledLayer extends ShadowLayer {

	@Implementation
	protected void nativeClearTiles(long handle) {
		ShadowTiledServiceLayer layer = ShadowTiledServiceLayer.of(handle);
		MapEngine.MapState map = MapEngine.mapOf(handle);
		if (layer != null)
			layer.clear(map, handle);
	}
}
