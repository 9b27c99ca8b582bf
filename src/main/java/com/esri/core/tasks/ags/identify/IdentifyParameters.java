/*
 * Collects the inputs of a map service identify and turns them into the flat string map that
 * getParameters returns. The setters only store values and check nothing. Every conversion happens
 * in getParameters, so the extent must be set and the layer mode must be a valid index before it
 * is called, or it throws. The spatial reference does two jobs: it is written into the geometry's
 * JSON, and it is sent on its own as "sr" when present.
 */
package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.tasks.ags.query.QueryParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a map service identify: the geometry, the layers (layer mode 0 all, 1 visible,
 * 2 top), the tolerance in pixels, and the map extent, image size and dpi that the tolerance is
 * measured in.
 */
public class IdentifyParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;
	/**
	 * Indexed by layerMode, so only 0, 1 and 2 are valid. Any other value throws
	 * ArrayIndexOutOfBoundsException in getParameters.
	 */
	private static final String[] LAYER_MODES = { "all", "visible", "top" };
	private int[] layers;
	private int layerMode;
	private Envelope mapExtent;
	private SpatialReference spatialReference;
	/**
	 * Sent as the third number of imageDisplay unless setDPI changes it.
	 */
	private int dpi = 96;
	private int mapHeight;
	private int mapWidth;
	private int tolerance;
	private Geometry geometry;
	private boolean returnGeometry = true;

	public void setLayers(int[] layers) {
		this.layers = layers;
	}

	public void setLayerMode(int layerMode) {
		this.layerMode = layerMode;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	@Override
	public Map<String, String> getParameters() throws Exception {
		// A LinkedHashMap keeps the entries in the order they are put below.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("geometry", GeometryEngine.geometryToJson(spatialReference, geometry));
		p.put("geometryType", QueryParameters.geometryType(geometry));
		// Left out entirely when no spatial reference is set, rather than sent empty.
		if (spatialReference != null)
			p.put("sr", String.valueOf(spatialReference.getID()));
		// Builds the mode and an optional layer list. For example, mode 1 with layers {2, 5} gives
		// "visible:2,5". Null or empty layers give just "visible".
		StringBuilder l = new StringBuilder(LAYER_MODES[layerMode]);
		for (int i = 0; layers != null && i < layers.length; i++)
			l.append(i == 0 ? ":" : ",").append(layers[i]);
		p.put("layers", l.toString());
		p.put("tolerance", String.valueOf(tolerance));
		// Reads the extent directly, so a null extent throws a NullPointerException here. The
		// result is "xmin,ymin,xmax,ymax".
		p.put("mapExtent", mapExtent.getXMin() + "," + mapExtent.getYMin() + "," + mapExtent.getXMax() + ","
				+ mapExtent.getYMax());
		// Width, height and dpi in that order, for example "800,600,96" with the default dpi.
		p.put("imageDisplay", mapWidth + "," + mapHeight + "," + dpi);
		p.put("returnGeometry", String.valueOf(returnGeometry));
		return p;
	}

	@Override
	public boolean isSecure() {
		return false;
	}
}
