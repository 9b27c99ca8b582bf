/*
 * Behaves exactly like GPRasterData; create builds it for the "GPRasterDataLayer" type name.
 */
package com.esri.core.tasks.ags.geoprocessing;

/**
 * A geoprocessing parameter of the data type GPRasterDataLayer, given as a raster's URL and format.
 */
public class GPRasterDataLayer extends GPRasterData {

	public GPRasterDataLayer(String paramName) {
		super(paramName);
	}
}
