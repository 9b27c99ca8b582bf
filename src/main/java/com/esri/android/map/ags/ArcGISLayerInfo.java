/*
 * Holds a sub-layer's parent id, fixed at construction; callers treat a negative id as top level.
 */
package com.esri.android.map.ags;

/**
 * A sub-layer of a map service.
 */
public class ArcGISLayerInfo {
	private final int parentLayerId;

	public ArcGISLayerInfo(int parentLayerId) {
		this.parentLayerId = parentLayerId;
	}

	/** The id of the group layer holding this one, -1 for a top-level layer. */
	public int getParentLayerId() {
		return parentLayerId;
	}
}
