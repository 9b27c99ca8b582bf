/*
 * Stand-in for the map engine's dynamic map service layer (the natives of
 * ArcGISDynamicMapServiceLayer): a layer handle in MapEngine, and on initialization the extent the
 * layer covers, after which the map holding it hears of it. Nothing is drawn.
 */
package standin.shadows;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ArcGISDynamicMapServiceLayer.class, isInAndroidSdk = false)
public class ShadowArcGISDynamicMapServiceLayer extends ShadowLayer {

	@Implementation
	protected long nativeCreateLayer() {
		return MapEngine.layer(MapEngine.newHandle()).handle;
	}

	@Implementation
	protected void nativeInitialize(long handle, int wkid, String wkt, double xMin, double yMin, double xMax,
			double yMax) {
		MapEngine.layer(handle).fullExtent = new double[] { xMin, yMin, xMax, yMax };
		MapEngine.layerInitialized(handle);
	}
}
