/*
 * Turns graphics to add or update, and object ids to delete, into the string form fields of an
 * applyEdits request, writing the geometries in the spatial reference set beforehand.
 */
package com.esri.core.internal.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.ArrayUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;

/**
 * The parameters of applyEdits: the features to add, the object ids to delete, the features to
 * update, with geometries in the given spatial reference.
 */
public class ApplyEditsParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	public Graphic[] adds;
	public int[] deletes;
	public Graphic[] updates;
	/**
	 * Read only when getParameters runs, so it must be set before that call.
	 */
	private SpatialReference spatialReference;

	public ApplyEditsParameters() {
	}

	/** The spatial reference of the geometries sent. */
	public void setSpatialReference(SpatialReference sr) {
		spatialReference = sr;
	}

	@Override
	public Map<String, String> getParameters() {
		// Insertion order is kept as adds, updates, deletes; null or empty arrays are left out, so
		// a request with no edits gives an empty map.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (adds != null && adds.length > 0)
			map.put("adds", features(adds));
		if (updates != null && updates.length > 0)
			map.put("updates", features(updates));
		if (deletes != null && deletes.length > 0)
			map.put("deletes", ArrayUtil.join(deletes, ","));
		return map;
	}

	/** The graphics as [{"geometry": ..., "attributes": ...}, ...]. */
	private String features(Graphic[] graphics) {
		StringBuilder sb = new StringBuilder("[");
		for (Graphic g : graphics) {
			// The length is 1 only right after the opening bracket, so every feature except the
			// first gets a comma before it.
			sb.append(sb.length() > 1 ? "," : "").append("{");
			// A graphic without a geometry sends only its attributes, and null attributes are sent
			// as an empty object.
			if (g.getGeometry() != null)
				sb.append("\"geometry\":").append(GeometryEngine.geometryToJson(spatialReference, g.getGeometry()))
						.append(",");
			sb.append("\"attributes\":")
					.append(g.getAttributes() == null ? "{}" : JsonUtils.mapToJson(g.getAttributes())).append("}");
		}
		return sb.append("]").toString();
	}

	@Override
	public boolean isSecure() {
		return true;
	}
}
