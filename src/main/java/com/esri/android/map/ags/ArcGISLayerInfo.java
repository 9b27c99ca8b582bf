package com.esri.android.map.ags;

/**
 * A sub-layer of a map service.
 */
public class ArcGISLayerInfo {
	private final int id;
	private final String name;
	private final int parentLayerId;

	public ArcGISLayerInfo(int id, String name, int parentLayerId) {
		this.id = id;
		this.name = name;
		this.parentLayerId = parentLayerId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The id of the group layer holding this one, -1 for a top-level layer. */
	public int getParentLayerId() {
		return parentLayerId;
	}
}
