package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParameters;
import com.esri.core.tasks.SpatialRelationship;

/**
 * Encapsulates the parameters used for querying features.
 * 
 */
public class Query {
	/**
	 * Every accessor delegates here, so Query holds no state of its own. The field is
	 * package-private and not final, so equals and hashCode allow for null.
	 */
	QueryParameters params;

    /**
	 * Creates Query.
	 * 
	 */
	public Query() {
		// Each Query gets its own parameter object, with the defaults QueryParameters gives.
		params = new QueryParameters();
	}

	/**
	 * Gets parameters for execution.
	 * 
	 * @return the query parameters
	 */
    final QueryParameters getParams() {
        // Returns the held object itself, so later setter calls on this Query change what a caller
        // already got.
        return params;
	}

	/**
	 * Gets current where clause.
	 * 
	 * @return where clause
	 */
	public String getWhere() {
		return params.getWhere();
	}

	/**
	 * Sets where clause.
	 * 
	 * @param where
	 *            where clause
	 */
	public void setWhere(String where) {
		params.setWhere(where);
	}

	/**
	 * Gets current quick search text.
	 * 
	 * @return quick search text
	 */
	public String getText() {
		return params.getText();
	}

	/**
	 * Sets quick search text
	 * 
	 * @param text
	 *            quick search text
	 */
	public void setText(String text) {
		params.setText(text);
	}

	/**
	 * Gets current filter geometry.
	 * 
	 * @return geometry
	 */
	public Geometry getGeometry() {
		return params.getGeometry();
	}

	/**
	 * Sets a filter geometry.
	 * 
	 * @param geometry
	 *            the filter geometry
	 */
	public void setGeometry(Geometry geometry) {
		params.setGeometry(geometry);
	}

	/**
	 * Gets spatial filter relationship. See
	 * {@link SpatialRelationship} for more information.
	 * 
	 * @return spatial relationship
	 */
	public SpatialRelationship getSpatialRelationship() {
		return params.getSpatialRelationship();
	}

	/**
	 * Sets the spatial relationship to perform when a filter geometry is
	 * specified.
	 * 
	 * @param spatialRelationship
	 *            Relationship between the geometry and the geometry in each
	 *            feature in the dataset
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		params.setSpatialRelationship(spatialRelationship);
	}

	/**
	 * Gets output spatial reference.
	 * 
	 * @return the spatial reference
	 */
	public SpatialReference getOutSpatialReference() {
		return params.getOutSpatialReference();
	}

	/**
	 * Sets the output spatial reference.
	 * 
	 * @param outSR
	 *            the output spatial reference
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		params.setOutSpatialReference(outSR);
	}

	/**
	 * Gets in spatial reference.
	 * 
	 * @return the in spatial reference.
	 */
	public SpatialReference getInSpatialReference() {
		return params.getInSpatialReference();
	}

	/**
	 * Sets in spatial reference.
	 * 
	 * @param inSR
	 *            the in spatial reference.
	 */
	public void setInSpatialReference(SpatialReference inSR) {
		params.setInSpatialReference(inSR);
	}

	/**
	 * Sets whether return result includes geometry.
	 * 
	 * @param returnGeometry
	 *            return result includes geometry if true.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Gets whether return result includes geometry.
	 * 
	 * @return return result includes geometry if true.
	 */
	public boolean isReturnGeometry() {
		return params.isReturnGeometry();
	}

	/**
	 * Sets fields to be returned with the result set.
	 * 
	 * @param outFields
	 *            fields to be returned.
	 */
	public void setOutFields(String[] outFields) {
		params.setOutFields(outFields);
	}

	/**
	 * Gets fields to be returned with the result set.
	 * 
	 * @return fields to be returned.
	 */
	public String[] getOutFields() {
		return params.getOutFields();
	}

	/**
	 * Sets object ids.
	 * 
	 * @param objectIds
	 *            object ids to set.
	 */
	public void setObjectIds(int[] objectIds) {
		params.setObjectIds(objectIds);
	}

	/**
	 * Gets object ids.
	 * 
	 * @return object ids
	 */
	public int[] getObjectIds() {
		return params.getObjectIds();
	}

	/**
	 * Sets whether return result includes only ids.
	 * 
	 * @param returnIdsOnly
	 *            only returns features' ids if true.
	 */
	public void setReturnIdsOnly(boolean returnIdsOnly) {
		params.setReturnIdsOnly(returnIdsOnly);
	}

	/**
	 * Gets whether return result includes only ids.
	 * 
	 * @return return result includes only ids if true.
	 */
	public boolean isReturnIdsOnly() {
		return params.isReturnIdsOnly();
	}

	/**
	 * Sets the maximum allowable offset used for generalizing geometries
	 * returned by the query.
	 * 
	 * @param maxAllowableOffset
	 *            max allowable offset.
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
	 * Gets the maximum allowable offset used for generalizing geometries
	 * returned by the query.
	 * 
	 * @return max allowable offset.
	 */
	public double getMaxAllowableOffset() {
		return params.getMaxAllowableOffset();
	}

	/**
	 * Gets maximum number of results to be returned.
	 * 
	 * @return number of results
	 */
	public int getMaxFeatures() {
		return params.getMaxFeatures();
	}

	/**
	 * Sets maximum number of results to be returned.
	 * 
	 * @param maxFeatures
	 *            number of results.
	 */
	public void setMaxFeatures(int maxFeatures) {
		params.setMaxFeatures(maxFeatures);
	}

	@Override
	public int hashCode() {
        // The hash depends only on params, matching equals. For example, null params gives 31 * 1
        // + 0 = 31. Correctness rests on QueryParameters keeping its own equals and hashCode
        // consistent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.params == null) ? 0 : this.params.hashCode());
        return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals a plain Query, even
		// with equal params.
		if (getClass() != obj.getClass())
			return false;
		Query other = (Query) obj;
        // Null params on both sides counts as equal.
        if (params == null) {
            if (other.params != null)
                return false;
        } else if (!params.equals(other.params))
            return false;
		return true;
	}
}
