/*
 * Serves map tiles from an ArcGIS tiled map service and remaps the zoom level before each tile
 * fetch, so several requested levels share the tiles of one service level. Column and row pass
 * through unchanged, so the bytes returned for (level, col, row) are those stored at (fetchLevel,
 * col, row). Every other member is a one-line call to the superclass member of the same name.
 */
package com.esri.android.VRMobile;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;

/**
 * Every method except getTile only calls the superclass. getTile replaces the requested level
 * before passing the call on.
 */
public class LogicaTiledMapServiceLayer  extends ArcGISTiledMapServiceLayer {
	private static final String TAG = "LogicaTiledLayer";

	public LogicaTiledMapServiceLayer(String url) {
		super(url);
	}

	public LogicaTiledMapServiceLayer(String url, UserCredentials credentials) {
		super(url, credentials);
	}

	/**
	 * cacheLayerInfo is forwarded as given; the two shorter constructors leave that choice to the
	 * superclass.
	 */
	public LogicaTiledMapServiceLayer(String url,
			UserCredentials credentials, boolean cacheLayerInfo) {
		super(url, credentials, cacheLayerInfo);
	}

	public ArcGISLayerInfo[] getAllLayers() {
		return super.getAllLayers();
	}

	public String getCapabilities() {
		return super.getCapabilities();
	}

	public ArcGISLayerInfo[] getLayers() {
		return super.getLayers();
	}

	public String getName() {
		return super.getName();
	}

	/**
	 * Called with the level to be drawn; only the level changes before the call is handed to the
	 * superclass.
	 */
	protected byte[] getTile(int level, int col, int row)
			throws Exception {
		int fetchLevel;
		// Levels 0 to 4 all read level 4, 7 reads 6, 9 reads 8, 12 reads 11 and 17 reads 16, while
		// 5, 6, 8, 10, 11 and 13 to 16 read their own level. For example, a request for level 2,
		// col 3, row 1 returns the tile at level 4, col 3, row 1.
		switch (level) {
		case 0: 
			fetchLevel = 4; 
			break;
		case 1: 
			fetchLevel = 4; 
			break;
		case 2: 
			fetchLevel = 4; 
			break;
		case 3: 
			fetchLevel = 4; 
			break;
		case 4: 
			fetchLevel = 4; 
			break;
		case 5: 
			fetchLevel = 5; 
			break;
		case 6: 
			fetchLevel = 6; 
			break;
		case 7: 
			fetchLevel = 6; 
			break;
		case 8: 
			fetchLevel = 8; 
			break;
		case 9: 
			fetchLevel = 8; 
			break;
		case 10: 
			fetchLevel = 10; 
			break;
		case 11: 
			fetchLevel = 11; 
			break;
		case 12: 
			fetchLevel = 11; 
			break;
		case 13: 
			fetchLevel = 13; 
			break;
		case 14: 
			fetchLevel = 14; 
			break;
		case 15: 
			fetchLevel = 15; 
			break;
		case 16: 
			fetchLevel = 16; 
			break;
		case 17: 
			fetchLevel = 16; 
			break;

		// Any level below 0 or above 17 also falls back to 4, so the fetch level always lies
		// between 4 and 16.
		default: 
			fetchLevel = 4; 
		}
		
		// Any exception from the superclass fetch reaches the caller unchanged.
		return super.getTile(fetchLevel, col, row);
	}

	protected void initLayer() {
		super.initLayer();
	}

	protected void cancelPendingTasks() {
		super.cancelPendingTasks();
	}

	protected void cancelRequest(int level, int col, int row) {
		super.cancelRequest(level, col, row);
	}

	protected long create() {
		return super.create();
	}

	public TiledServiceLayer.TileInfo getTileInfo() {
		return super.getTileInfo();
	}

	public void recycle() {
		super.recycle();
	}

	/**
	 * Same table as getTile, but the request goes on under the level asked for, so that the tile
	 * getTile fetches is kept at that level.
	 */
	protected void requestTile(int level, int col, int row) {
		int fetchLevel;
		// This table matches the one in getTile case for case, so any change to one must be made
		// in the other.
		switch (level) {
		case 0: 
			fetchLevel = 4; 
			break;
		case 1: 
			fetchLevel = 4; 
			break;
		case 2: 
			fetchLevel = 4; 
			break;
		case 3: 
			fetchLevel = 4; 
			break;
		case 4: 
			fetchLevel = 4; 
			break;
		case 5: 
			fetchLevel = 5; 
			break;
		case 6: 
			fetchLevel = 6; 
			break;
		case 7: 
			fetchLevel = 6; 
			break;
		case 8: 
			fetchLevel = 8; 
			break;
		case 9: 
			fetchLevel = 8; 
			break;
		case 10: 
			fetchLevel = 10; 
			break;
		case 11: 
			fetchLevel = 11; 
			break;
		case 12: 
			fetchLevel = 11; 
			break;
		case 13: 
			fetchLevel = 13; 
			break;
		case 14: 
			fetchLevel = 14; 
			break;
		case 15: 
			fetchLevel = 15; 
			break;
		case 16: 
			fetchLevel = 16; 
			break;
		case 17: 
			fetchLevel = 16; 
			break;
			
		default: 
			fetchLevel = 4; 
		}
		
		super.requestTile(level, col, row);
	}

	protected void setTileInfo(TiledServiceLayer.TileInfo tileInfo) {
		super.setTileInfo(tileInfo);
	}

	public void clearTiles() {
		super.clearTiles();
	}

	public float getBrightness() {
		return super.getBrightness();
	}

	public float getContrast() {
		return super.getContrast();
	}

	/**
	 * Returns the superclass value unchanged; the level table above is not applied here.
	 */
	public int getCurrentLevel() {
		return super.getCurrentLevel();
	}

	public float getGamma() {
		return super.getGamma();
	}

	public void setBrightness(float brightness) {
		super.setBrightness(brightness);
	}

	public void setContrast(float contrast) {
		super.setContrast(contrast);
	}

	public void setGamma(float gamma) {
		super.setGamma(gamma);
	}

	protected void changeStatus(OnStatusChangedListener.STATUS status) {
		super.changeStatus(status);
	}

	/**
	 * Forwarding keeps the superclass finalizer running when the layer is collected.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public SpatialReference getDefaultSpatialReference() {
		return super.getDefaultSpatialReference();
	}

	protected float getDpi() {
		return super.getDpi();
	}

	public Polygon getExtent() {
		return super.getExtent();
	}

	public Envelope getFullExtent() {
		return super.getFullExtent();
	}

	public int getHeight() {
		return super.getHeight();
	}

	protected Envelope getInitialExtent() {
		return super.getInitialExtent();
	}

	public float getOpacity() {
		return super.getOpacity();
	}

	public double getResolution() {
		return super.getResolution();
	}

	public SpatialReference getSpatialReference() {
		return super.getSpatialReference();
	}

	public String getTitle() {
		return super.getTitle();
	}

	public String getUrl() {
		return super.getUrl();
	}

	public int getUrlHashCode() {
		return super.getUrlHashCode();
	}

	public int getWidth() {
		return super.getWidth();
	}

	public boolean isInitialized() {
		return super.isInitialized();
	}

	public boolean isVisible() {
		return super.isVisible();
	}

	public boolean isWebMapBaselayer() {
		return super.isWebMapBaselayer();
	}

	/**
	 * The synchronized modifier makes calls to lock on one layer take that layer's monitor; unlock
	 * below is not synchronized.
	 */
	protected synchronized long lock() {
		return super.lock();
	}

	protected void setDefaultSpatialReference(SpatialReference defaultSpatialReference) {
		super.setDefaultSpatialReference(defaultSpatialReference);
	}

	protected void setFullExtent(Envelope extent) {
		super.setFullExtent(extent);
	}

	protected void setInitialExtent(Envelope e) {
		super.setInitialExtent(e);
	}

	public void setOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener) {
		super.setOnStatusChangedListener(onStatusChangedListener);
	}

	public void setOpacity(float opacity) {
		super.setOpacity(opacity);
	}

	public void setUrl(String url) {
		super.setUrl(url);
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	protected void unlock(long handle) {
		super.unlock(handle);
	}

	protected void updateSpatialReferenceStatus(int srStatus) {
		super.updateSpatialReferenceStatus(srStatus);
	}
}
