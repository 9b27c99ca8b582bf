/*
 * Copies the settings of a Query into QueryParameters once, at construction; setting new values on
 * the Query afterwards does not change these parameters.
 */
package com.esri.core.internal.tasks.a.a;

import com.esri.core.internal.tasks.ags.query.QueryParameters;
import com.esri.core.tasks.ags.query.Query;

/**
 * The parameters of a feature layer's query, copied from a Query.
 */
public class FeatureLayerQueryParameters extends QueryParameters {
	private static final long serialVersionUID = 1L;

	/**
	 * The query is read at once, so it must not be null.
	 */
	public FeatureLayerQueryParameters(Query query) {
		setWhere(query.getWhere());
		setText(query.getText());
		setGeometry(query.getGeometry());
		setSpatialRelationship(query.getSpatialRelationship());
		setOutSpatialReference(query.getOutSpatialReference());
		setInSpatialReference(query.getInSpatialReference());
		setOutFields(query.getOutFields());
		setObjectIds(query.getObjectIds());
		setMaxAllowableOffset(query.getMaxAllowableOffset());
		setMaxFeatures(query.getMaxFeatures());
		setReturnGeometry(query.isReturnGeometry());
		setReturnIdsOnly(query.isReturnIdsOnly());
	}
}
