/*
 * Pairs a geometry with its spatial reference, as OperatorImportFromJson returns them; either may
 * be null, for instance when the JSON has no spatialReference member.
 */
package com.esri.core.geometry;

/**
 * A geometry with its spatial reference.
 */
public class MapGeometry {
	private Geometry geometry;
	private SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}
