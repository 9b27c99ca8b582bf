/*
 * Holds a feature set as a geoprocessing value and writes it as the JSON that a record set or
 * feature set input takes. It reads the value back through FeatureSet.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.tasks.ags.query.QueryParameters;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPRecordSet: rows of attributes, held as a feature set.
 */
public class GPRecordSet extends GPParameter {

	private FeatureSet featureSet;

	public GPRecordSet(String paramName) {
		super(paramName);
	}

	public GPRecordSet(String paramName, FeatureSet featureSet) {
		super(paramName);
		this.featureSet = featureSet;
	}

	public FeatureSet getFeatureSet() {
		return featureSet;
	}

	/**
	 * Writes <code>{"features":[{"attributes":{..}}]}</code>, with each geometry too when the
	 * features have one.
	 */
	@Override
	public String generateValueParams() throws Exception {
		StringWriter out = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(out);
		gen.writeStartObject();
		// A null graphics array is written as an empty "features" list.
		Graphic[] graphics = featureSet.getGraphics() == null ? new Graphic[0] : featureSet.getGraphics();
		// The geometry type comes from the first graphic alone, so it is written only when that
		// graphic has a geometry. The spatial reference is written as its wkid.
		if (graphics.length > 0 && graphics[0].getGeometry() != null)
			gen.writeStringField("geometryType", QueryParameters.geometryType(graphics[0].getGeometry()));
		if (featureSet.getSpatialReference() != null) {
			gen.writeObjectFieldStart("spatialReference");
			gen.writeNumberField("wkid", featureSet.getSpatialReference().getID());
			gen.writeEndObject();
		}
		gen.writeArrayFieldStart("features");
		for (Graphic g : graphics) {
			gen.writeStartObject();
			// Graphics without a geometry get only attributes. Null attributes are written as an
			// empty object, so every feature has "attributes".
			if (g.getGeometry() != null) {
				gen.writeFieldName("geometry");
				// Each geometry is written in the feature set's spatial reference.
				gen.writeRawValue(GeometryEngine.geometryToJson(featureSet.getSpatialReference(), g.getGeometry()));
			}
			gen.writeFieldName("attributes");
			gen.writeRawValue(g.getAttributes() == null ? "{}" : JsonUtils.mapToJson(g.getAttributes()));
			gen.writeEndObject();
		}
		gen.writeEndArray();
		gen.writeEndObject();
		gen.close();
		return out.toString();
	}

	@Override
	void readValue(JsonNode node) throws Exception {
		featureSet = FeatureSet.fromJson(node.traverse(), false);
	}
}
