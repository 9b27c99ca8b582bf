/*
 * Holds a relationship query's settings and turns them into request parameters. Object ids, the
 * relationship id and returnGeometry are always sent; the other settings are sent only when set.
 */
package com.esri.core.internal.tasks.ags.query;

import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.ArrayUtil;

/**
 * The parameters of a query for the records related to some features through one relationship.
 */
public class RelationshipQueryParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	private int[] objectIds;
	/**
	 * Sent even if never set, as its default of 0.
	 */
	private int relationshipId;
	private String[] outFields;
	/**
	 * As in QueryParameters, only a positive offset is sent.
	 */
	private double maxAllowableOffset;
	private SpatialReference outSpatialReference;
	/**
	 * True by default, and always written to the map.
	 */
	private boolean returnGeometry = true;
	private String definitionExpression;

	public RelationshipQueryParameters() {
	}

	@Override
	public Map<String, String> getParameters() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The ids are sent joined with commas and the relationship id as a decimal string; for
		// example, ids {7, 9} with relationship 2 give objectIds "7,9" and relationshipId "2".
		map.put("objectIds", ArrayUtil.join(objectIds, ","));
		map.put("relationshipId", String.valueOf(relationshipId));
		if (outFields != null && outFields.length > 0)
			map.put("outFields", ArrayUtil.join(outFields, ","));
		// definitionExpression is sent when non-null, and outFields is sent only when it has at
		// least one entry.
		if (definitionExpression != null)
			map.put("definitionExpression", definitionExpression);
		map.put("returnGeometry", String.valueOf(returnGeometry));
		if (maxAllowableOffset > 0)
			map.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
		if (outSpatialReference != null)
			map.put("outSR", QueryParameters.srParameter(outSpatialReference));
		return map;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	public int[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}
}
