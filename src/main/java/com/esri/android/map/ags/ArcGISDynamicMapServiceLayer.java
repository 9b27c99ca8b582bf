/*
 * Turns a map service's description into layer settings. When the constructor's flag is true,
 * initLayer is started in the background. It loads the description unless one is already held,
 * copies the spatial reference, extents and name, and then initialises the native layer. Success
 * and failure are both reported through changeStatus.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.info.MapServiceInfo;
import com.esri.core.internal.rest.ags.MapServiceInfoTask;
import com.esri.core.io.UserCredentials;

/**
 * A layer drawing the sub-layers of a map service as one image for the view. Its spatial
 * reference and extents come from the service's description.
 */
public class ArcGISDynamicMapServiceLayer extends Layer {

	/**
	 * @param initLayer
	 *            true starts loading the service description at once; false leaves the start to
	 *            the caller
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers, UserCredentials credentials,
			boolean initLayer) {
		setUrl(url);
		setCredentials(credentials);
		if (initLayer)
			initLayerInBackground();
	}

	@Override
	protected void initLayer() {
		try {
			// A description already held is reused, so the service is asked only once.
			if (serviceInfo == null)
				serviceInfo = loadServiceInfo(new MapServiceInfoTask(getUrl(), credentials));
			MapServiceInfo info = (MapServiceInfo) serviceInfo;
			SpatialReference sr = info.getSpatialReference();
			Envelope full = info.getFullExtent();
			setDefaultSpatialReference(sr);
			setFullExtent(full);
			setInitialExtent(info.getInitialExtent());
			// A name the caller set is kept; only a missing one comes from the service.
			if (getName() == null)
				setName(info.getMapName());
			// The native layer gets both the spatial reference's id and its text, plus the full
			// extent's corners.
			nativeInitialize(nativeHandle, sr.getID(), sr.getText(), full.getXMin(), full.getYMin(), full.getXMax(),
					full.getYMax());
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to initialize the dynamic map service layer " + getUrl(), e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
		}
	}

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	native long nativeCreateLayer();

	native void nativeInitialize(long handle, int wkid, String wkt, double xMin, double yMin, double xMax,
			double yMax);
}
