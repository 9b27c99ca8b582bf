/*
 * Stand-in for the native layer behind Layer's native methods: its state in MapEngine, by handle.
 */
package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.esri.android.map.Layer", isInAndroidSdk = false)
public class ShadowLayer {

	@Implementation
	protected double[] navtiveGetInitialExtent(long handle) {
		return MapEngine.layer(handle).initialExtent;
	}

	@Implementation
	protected void nativeSetInitialExtent(long handle, double xMin, double yMin, double xMax, double yMax) {
		MapEngine.layer(handle).initialExtent = new double[] { xMin, yMin, xMax, yMax };
	}

	@Implementation
	protected double[] nativeGetFullExtent(long handle) {
		return MapEngine.layer(handle).fullExtent;
	}

	@Implementation
	protected void nativeRelease(long handle) {
		MapEngine.layers.remove(handle);
	}

	@Implementation
	protected void nativeSetName(long handle, String name) {
		MapEngine.layer(handle).name = name;
	}

	/** The lock token is the layer handle. */
	@Implementation
	protected long nativeLock(long handle) {
		// No lock is actually held: the token comes back at once, so callers never wait on each
		// other.
		return handle;
	}
}
