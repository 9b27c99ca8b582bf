package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryParameters;

/**
 * Encapsulates the parameters used for querying the features matching a
 * relationship query from a layer in a map service.
 * 
 */
public class RelationshipQuery {

	/**
	 * Final and set in the constructor, so never null, unlike the field in Query. Every accessor
	 * delegates here.
	 */
	private final RelationshipQueryParameters params;

	/**
	 * RelationshipQuery constructor
	 */
	public RelationshipQuery() {
		// Each query gets its own parameter object. Fields not set here take the defaults
		// RelationshipQueryParameters gives.
		params = new RelationshipQueryParameters();
	}

	/**
	 * Gets the parameter object for execution.
	 * 
	 * @return the parameter object for execution.
	 */
	final RelationshipQueryParameters getParams() {
		// Returns the held object itself, so later setter calls change what a caller already got.
		return params;
	}

	/**
	 * Sets the object ids of the features to be queried.
	 * 
	 * @param objectIds
	 *            ids of the features to be queried.
	 */
	public void setObjectIds(int[] objectIds) {
		params.setObjectIds(objectIds);
	}

	/**
	 * Gets the object ids of the features to be queried.
	 * 
	 * @return the object ids.
	 */
	public int[] getObjectIds() {
		return params.getObjectIds();
	}

	/**
	 * Sets the id of the relationship to be queried.
	 * 
	 * @param id
	 *            of the relationship to be queried.
	 */
	public void setRelationshipId(int id) {
		// Selects which relationship is followed. The same id keys the map returned by
		// executeRelationshipQuery.
		params.setRelationshipId(id);
	}

	/**
	 * Gets the id of the relationship to be queried.
	 * 
	 * @return the id of the relationship to be queried.
	 */
	public int getRelationshipId() {
		return params.getRelationshipId();
	}

	/**
	 * Sets the list of fields from the related table or layer to be included in
	 * the returned feature set.
	 * 
	 * @param outFields
	 *            the fields to be included in the returned feature set.
	 */
	public void setOutFields(String[] outFields) {
		params.setOutFields(outFields);
	}

	/**
	 * Gets the list of fields from the related table or layer to be included in
	 * the returned feature set.
	 * 
	 * @return the fields to be included in the returned feature set.
	 */
	public String[] getOutFields() {
		return params.getOutFields();
	}

	/**
	 * Sets the max offset between the new generalized geometry and the
	 * ungeneralized geometry.
	 * 
	 * @param offset
	 *            the offset value.
	 */
	public void setMaxAllowableOffset(double offset) {
		params.setMaxAllowableOffset(offset);
	}

	/**
	 * Gets the max offset between the new generalized geometry and the
	 * ungeneralized geometry.
	 * 
	 * @return the offset value.
	 */
	public double getMaxAllowableOffset() {
		return params.getMaxAllowableOffset();
	}

	/**
	 * Gets the output spatial reference.
	 * 
	 * @return the spatial reference.
	 */
	public SpatialReference getOutSpatialReference() {
		return params.getOutSpatialReference();
	}

	/**
	 * Sets the output spatial reference.
	 * 
	 * @param outSR
	 *            the spatial reference.
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		params.setOutSpatialReference(outSR);
	}

	/**
	 * Sets whether return result includes geometry.
	 * 
	 * @param returnGeometry
	 *            the flag indicates geometry will be returned for this query.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Returns true if indicates geometry will be returned for this query.
	 * 
	 * @return geometry returned for this query if true.
	 */
	public boolean isReturnGeometry() {
		return params.isReturnGeometry();
	}

	/**
	 * The definition expression to be applied to the related table or layer.
	 * 
	 * @param defintionExpression
	 *            the definition expression to be applied.
	 */
	public void setDefinitionExpression(String defintionExpression) {
		params.setDefinitionExpression(defintionExpression);
	}

	/**
	 * Gets the definition expression to be applied to the related table or
	 * layer.
	 * 
	 * @return definition the expression to be applied.
	 */
	public String getDefintionExpression() {
		// The public getter is named getDefintionExpression. It reads the value stored through
		// setDefinitionExpression.
		return params.getDefinitionExpression();
	}

}
