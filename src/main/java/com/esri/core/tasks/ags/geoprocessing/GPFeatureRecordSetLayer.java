/*
 * Adds nothing to GPRecordSet's writing and reading. createFromJson picks this type when a
 * "features" value also carries "geometryType".
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.map.FeatureSet;

/**
 * A geoprocessing parameter of the data type GPFeatureRecordSetLayer: features with geometries,
 * held as a feature set.
 */
public class GPFeatureRecordSetLayer extends GPRecordSet {

	public GPFeatureRecordSetLayer(String paramName) {
		super(paramName);
	}

	public GPFeatureRecordSetLayer(String paramName, FeatureSet featureSet) {
		super(paramName, featureSet);
	}
}
