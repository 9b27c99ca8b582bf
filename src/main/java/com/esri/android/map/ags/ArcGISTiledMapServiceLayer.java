/*
 * Loads a map service's description once into the tiled layer. It copies the spatial reference,
 * extents, tiling scheme, sub-layer list, capabilities and name, and builds a security handler
 * from the url and credentials. Only then does it hand over to TiledServiceLayer's initLayer. Each
 * tile is later fetched with that handler.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.internal.http.request.SecurityHandler;
import com.esri.core.internal.info.MapServiceInfo;
import com.esri.core.internal.rest.ags.MapServiceInfoTask;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer showing the cached tiles of a map service. Its spatial reference, extents and tiling
 * scheme come from the service's description; each tile is fetched from
 * <code>&lt;url&gt;/tile/&lt;level&gt;/&lt;row&gt;/&lt;col&gt;</code>.
 */
public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {
	private ArcGISLayerInfo[] allLayers;
	private String capabilities;
	private SecurityHandler securityHandler;

	public ArcGISTiledMapServiceLayer(String url) {
		// Uses no credentials; this constructor and the next both start loading at once.
		this(url, null);
	}

	public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials) {
		this(url, credentials, true);
	}

	/**
	 * @param initLayer
	 *            true starts loading the service description at once; false leaves the start to
	 *            the caller
	 */
	public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials, boolean initLayer) {
		super(url);
		setCredentials(credentials);
		if (initLayer)
			initLayerInBackground();
	}

	/** All sub-layers of the service. */
	public ArcGISLayerInfo[] getAllLayers() {
		return allLayers;
	}

	/** The top-level sub-layers of the service. */
	public ArcGISLayerInfo[] getLayers() {
		// Null until initLayer has run. Each call builds a new array of the sub-layers whose
		// parent id is negative.
		if (allLayers == null)
			return null;
		List<ArcGISLayerInfo> top = new ArrayList<ArcGISLayerInfo>();
		for (ArcGISLayerInfo l : allLayers) {
			if (l.getParentLayerId() < 0)
				top.add(l);
		}
		return top.toArray(new ArcGISLayerInfo[top.size()]);
	}

	public String getCapabilities() {
		return capabilities;
	}

	@Override
	protected void initLayer() {
		try {
			if (serviceInfo == null)
				serviceInfo = loadServiceInfo(new MapServiceInfoTask(getUrl(), credentials));
			MapServiceInfo info = (MapServiceInfo) serviceInfo;
			// Built from the same url and credentials; getTile sends every tile request with it.
			securityHandler = SecurityHandler.create(getUrl(), credentials);
			setDefaultSpatialReference(info.getSpatialReference());
			setFullExtent(info.getFullExtent());
			setInitialExtent(info.getInitialExtent());
			setTileInfo(info.getTileInfo());
			allLayers = info.getLayers();
			capabilities = info.getCapabilities();
			if (getName() == null)
				setName(info.getMapName());
			// Called last, so the tiling scheme and extents are set before the base class
			// initialises.
			super.initLayer();
		} catch (Exception e) {
			Log.e("ArcGIS", "Failed to initialize the tiled map service layer " + getUrl(), e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
		}
	}

	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		// The path puts the row before the column: level 3, column 5, row 2 becomes url +
		// /tile/3/2/5.
		return com.esri.core.internal.b.a.RawRequest.get(getUrl() + "/tile/" + level + "/" + row + "/" + col, null,
				securityHandler).readAllBytes();
	}
}
