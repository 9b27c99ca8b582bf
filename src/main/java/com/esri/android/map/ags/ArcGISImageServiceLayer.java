/*
 * Sets up an image service layer from its description. When the constructor's flag is true,
 * initLayer is started in the background and fetches the description unless it is already held.
 * The one extent of the description serves as the full extent and as the native layer's bounds,
 * and no initial extent is set. changeStatus reports the outcome either way.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.info.ImageServiceInfo;
import com.esri.core.internal.rest.ags.ImageServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;

/**
 * A layer drawing an image service as one image for the view. Its spatial reference and extent
 * come from the service's description.
 */
public class ArcGISImageServiceLayer extends Layer {

	/**
	 * @param initLayer
	 *            true starts loading the service description at once; false leaves the start to
	 *            the caller
	 */
	public ArcGISImageServiceLayer(String url, ImageServiceParameters parameters, UserCredentials credentials,
			boolean initLayer) {
		setUrl(url);
		setCredentials(credentials);
		if (initLayer)
			initLayerInBackground();
	}

	@Override
	protected void initLayer() {
		try {
			// Reuses a description already held instead of asking the service again.
			if (serviceInfo == null)
				serviceInfo = loadServiceInfo(new ImageServiceInfoTask(getUrl(), credentials));
			ImageServiceInfo info = (ImageServiceInfo) serviceInfo;
			SpatialReference sr = info.getSpatialReference();
			Envelope extent = info.getExtent();
			setDefaultSpatialReference(sr);
			setFullExtent(extent);
			// Only a layer without a name takes the service's name.
			if (getName() == null)
				setName(info.getName());
			nativeInitialize(nativeHandle, sr.getID(), sr.getText(), extent.getXMin(), extent.getYMin(),
					extent.getXMax(), extent.getYMax());
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to initialize the image service layer " + getUrl(), e);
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
