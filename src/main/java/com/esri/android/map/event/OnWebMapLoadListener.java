package com.esri.android.map.event;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Listener for the loading of a WebMap into a MapView.
 */
public interface OnWebMapLoadListener extends OnMapEventListener {

	/**
	 * Called when a layer of the WebMap has been added to the map.
	 */
	void onWebMapLayerAdd(MapView mapView, WebMap webMap, WebMapLayer webMapLayer, Layer layer,
			UserCredentials credentials);

	/**
	 * Called when the WebMap or one of its layers fails to load.
	 * 
	 * @return what the loading does next, or null to stop it
	 */
	MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView, WebMap webMap,
			WebMapLayer webMapLayer, Layer layer, Throwable error, UserCredentials credentials);
}
