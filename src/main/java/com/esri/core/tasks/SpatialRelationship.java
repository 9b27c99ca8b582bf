/*
 * Lists the spatial relationships a query can request, each with the string a service request
 * sends for it.
 */
package com.esri.core.tasks;

/**
 * The spatial relationship a query tests between its geometry and each feature's geometry.
 */
public enum SpatialRelationship {
	INTERSECTS("esriSpatialRelIntersects");

	private final String value;

	SpatialRelationship(String value) {
		this.value = value;
	}

	/** The value a service request carries. */
	public String getValue() {
		return value;
	}
}
