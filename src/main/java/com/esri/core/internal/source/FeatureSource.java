/*
 * Describes a feature source by its name, fields and feature types, and holds no feature data
 * itself.
 */
package com.esri.core.internal.source;

import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

/**
 * A source of features that a popup describes: its name, fields and feature types.
 */
public interface FeatureSource {
	String getName();

	Field[] getFields();

	FeatureType[] getFeatureTypes();
}
