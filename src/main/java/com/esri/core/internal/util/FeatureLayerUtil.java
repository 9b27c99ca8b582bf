/*
 * Compares two spatial references through the first one's equals; a null first argument gives
 * false before equals is reached.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.SpatialReference;

/**
 * The spatial reference helper of the feature layer.
 */
public final class FeatureLayerUtil {
	private FeatureLayerUtil() {
	}

	/** True if both are the same spatial reference; false if either is null. */
	public static boolean sameSpatialReference(SpatialReference x, SpatialReference y) {
		return x != null && x.equals(y);
	}
}
