/*
 * Holds the settings of a layer query and turns them into the request's name/value parameters.
 * getParameters writes only the settings that are set, in a fixed order, and always writes
 * returnGeometry and returnIdsOnly. Spatial references become a wkid or a JSON wkt, and a geometry
 * becomes its JSON plus its type name. equals and hashCode cover every field and compare arrays by
 * content.
 */
package com.esri.core.internal.tasks.ags.query;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.ArrayUtil;
import com.esri.core.tasks.SpatialRelationship;

/**
 * The parameters of a query on a layer: each one set goes into the request; geometries are
 * returned and the relationship is intersects unless set otherwise.
 */
public class QueryParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	/**
	 * where and text are each sent only when non-null.
	 */
	private String where;
	private String text;
	private Geometry geometry;
	/**
	 * The relationship is sent only together with a geometry; without a geometry it is not written
	 * at all.
	 */
	private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
	private SpatialReference outSpatialReference;
	private SpatialReference inSpatialReference;
	private String[] outFields;
	private int[] objectIds;
	/**
	 * A value of zero or below means unset: only a positive offset reaches the request.
	 */
	private double maxAllowableOffset;
	private int maxFeatures;
	private boolean returnGeometry = true;
	private boolean returnIdsOnly;

	public QueryParameters() {
	}

	@Override
	public Map<String, String> getParameters() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (where != null)
			map.put("where", where);
		if (text != null)
			map.put("text", text);
		// Object ids and out fields are sent joined with commas; a null or empty array is left
		// out.
		if (objectIds != null && objectIds.length > 0)
			map.put("objectIds", ArrayUtil.join(objectIds, ","));
		// The geometry, its type name and the spatial relationship are written together, so none
		// of them appears without the others.
		if (geometry != null) {
			map.put("geometry", GeometryEngine.geometryToJson(null, geometry));
			map.put("geometryType", geometryType(geometry));
			map.put("spatialRel", spatialRelationship.getValue());
		}
		if (inSpatialReference != null)
			map.put("inSR", srParameter(inSpatialReference));
		if (outFields != null && outFields.length > 0)
			map.put("outFields", ArrayUtil.join(outFields, ","));
		// Always sent, and true by default, so the request states the choice either way.
		map.put("returnGeometry", String.valueOf(returnGeometry));
		if (outSpatialReference != null)
			map.put("outSR", srParameter(outSpatialReference));
		// Also always sent, and false unless set.
		map.put("returnIdsOnly", String.valueOf(returnIdsOnly));
		if (maxAllowableOffset > 0)
			map.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
		return map;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	/** A spatial reference as a request parameter: its wkid, or its wkt as JSON. */
	static String srParameter(SpatialReference sr) {
		// A positive wkid wins; for example, id 4326 gives "4326". Otherwise the WKT text is
		// wrapped as {"wkt":"..."}, escaping backslashes first and quotes second, so the backslash
		// added before a quote is not doubled.
		return sr.getID() > 0 ? String.valueOf(sr.getID())
				: "{\"wkt\":\"" + sr.getText().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}

	/**
	 * Maps the geometry's type to the geometryType name the request uses; every type not listed is
	 * sent as esriGeometryEnvelope.
	 */
	public static String geometryType(Geometry geometry) {
		switch (geometry.getType()) {
		case Point:
			return "esriGeometryPoint";
		case MultiPoint:
			return "esriGeometryMultipoint";
		case Polyline:
			return "esriGeometryPolyline";
		case Polygon:
			return "esriGeometryPolygon";
		default:
			return "esriGeometryEnvelope";
		}
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public SpatialReference getInSpatialReference() {
		return inSpatialReference;
	}

	public void setInSpatialReference(SpatialReference inSpatialReference) {
		this.inSpatialReference = inSpatialReference;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public int[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(int[] objectIds) {
		this.objectIds = objectIds;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public int getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(int maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public boolean isReturnIdsOnly() {
		return returnIdsOnly;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	@Override
	public int hashCode() {
		// Arrays are hashed by content, matching equals, which compares them with Arrays.equals;
		// two parameter sets with equal field values get the same hash.
		return Objects.hash(where, text, geometry, spatialRelationship, outSpatialReference, inSpatialReference,
				Arrays.hashCode(outFields), Arrays.hashCode(objectIds), maxAllowableOffset, maxFeatures,
				returnGeometry, returnIdsOnly);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The classes must match exactly, so a FeatureLayerQueryParameters never equals a plain
		// QueryParameters with the same fields.
		if (obj == null || getClass() != obj.getClass())
			return false;
		QueryParameters o = (QueryParameters) obj;
		return Objects.equals(where, o.where) && Objects.equals(text, o.text) && Objects.equals(geometry, o.geometry)
				&& spatialRelationship == o.spatialRelationship
				&& Objects.equals(outSpatialReference, o.outSpatialReference)
				&& Objects.equals(inSpatialReference, o.inSpatialReference) && Arrays.equals(outFields, o.outFields)
				&& Arrays.equals(objectIds, o.objectIds) && maxAllowableOffset == o.maxAllowableOffset
				&& maxFeatures == o.maxFeatures && returnGeometry == o.returnGeometry
				&& returnIdsOnly == o.returnIdsOnly;
	}
}
