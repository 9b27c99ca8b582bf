/*
 * Reads a feature set in one streaming pass over a JSON object and exposes its graphics, fields,
 * spatial reference and object ids through plain getters and setters. Each feature's geometry,
 * attributes and optional symbol go to the geometry engine, the mapper and the symbol helper in
 * turn. The set's spatial reference is copied onto every graphic only after the whole object is
 * read.
 */
package com.esri.core.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

/**
 * Features with their fields and spatial reference, as a query or a feature collection gives
 * them: {"geometryType", "spatialReference", "fields": [...], "features": [{"geometry",
 * "attributes", "symbol"}], "objectIds": [...]}.
 */
public class FeatureSet {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Graphic[] graphics;
	private SpatialReference spatialReference;
	private List<Field> fields;
	private Integer[] objectIds;

	public FeatureSet() {
	}

	/**
	 * Reads a feature set object, from its START_OBJECT (or a fresh parser) through its
	 * END_OBJECT. Each feature's own symbol is read when withSymbols is true.
	 */
	@SuppressWarnings("unchecked")
	public static FeatureSet fromJson(JsonParser parser, boolean withSymbols) throws Exception {
		FeatureSet fs = new FeatureSet();
		// Input that is not on an object gives an empty set with all fields null.
		if (!JsonUtils.isObjectStart(parser))
			return fs;
		List<Graphic> graphics = null;
		// Each turn reads one name and steps onto its value; every branch must leave the parser on
		// the value's last token, so the next nextToken gives the next name or the closing
		// END_OBJECT.
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			JsonToken value = parser.nextToken();
			if ("features".equals(name) && value == JsonToken.START_ARRAY) {
				// An empty features array gives an empty graphics array, while a missing one
				// leaves graphics null.
				graphics = new ArrayList<Graphic>();
				// Each object in the array is one feature, and the array's END_ARRAY ends the
				// loop.
				while (parser.nextToken() == JsonToken.START_OBJECT) {
					Geometry geometry = null;
					Symbol symbol = null;
					Map<String, Object> attributes = null;
					while (parser.nextToken() == JsonToken.FIELD_NAME) {
						String part = parser.getCurrentName();
						JsonToken partValue = parser.nextToken();
						// A null part is skipped before its name is looked at, so "geometry": null
						// leaves the graphic without geometry.
						if (partValue == JsonToken.VALUE_NULL) {
							continue;
						} else if ("geometry".equals(part)) {
							MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
							geometry = mg != null ? mg.getGeometry() : null;
						} else if ("attributes".equals(part)) {
							attributes = MAPPER.readValue(parser, HashMap.class);
						} else if ("symbol".equals(part) && withSymbols) {
							symbol = SymbolHelper.createSymbol(parser);
						} else {
							// Unknown parts, and symbols when withSymbols is false, are skipped
							// whole, nested objects included.
							parser.skipChildren();
						}
					}
					// Graphics read from a feature set get uid -1 and no info template.
					graphics.add(new Graphic(geometry, symbol, attributes, null));
				}
			} else if ("fields".equals(name) && value == JsonToken.START_ARRAY) {
				fs.fields = new ArrayList<Field>();
				for (JsonNode field : JsonUtils.parseNode(parser))
					fs.fields.add(Field.fromJson(field));
			} else if ("spatialReference".equals(name) && value == JsonToken.START_OBJECT) {
				JsonNode sr = JsonUtils.parseNode(parser);
				// A wkid above 0 wins, so {"wkid": 4326} gives SpatialReference.create(4326); a
				// missing or zero wkid falls back to the wkt text.
				int wkid = JsonUtils.getInt(sr, "wkid", 0);
				fs.spatialReference = wkid > 0 ? SpatialReference.create(wkid)
						: SpatialReference.create(JsonUtils.getString(sr, "wkt"));
			} else if ("objectIds".equals(name) && value == JsonToken.START_ARRAY) {
				List<Integer> ids = new ArrayList<Integer>();
				// Reads plain integers until the array closes, so [3, 7] gives {3, 7}.
				while (parser.nextToken() != JsonToken.END_ARRAY)
					ids.add(parser.getIntValue());
				fs.objectIds = ids.toArray(new Integer[0]);
			} else {
				// A known name with an unexpected value type, such as "fields": null, lands here
				// and is ignored.
				parser.skipChildren();
			}
		}
		if (graphics != null) {
			// The spatial reference may come after the features in the JSON, so the graphics
			// receive it only once the whole object has been read.
			for (Graphic g : graphics)
				g.spatialReference = fs.spatialReference;
			fs.graphics = graphics.toArray(new Graphic[0]);
		}
		return fs;
	}

	public Graphic[] getGraphics() {
		return graphics;
	}

	public void setGraphics(Graphic[] graphics) {
		this.graphics = graphics;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	/** The object ids of an ids-only answer, else null. */
	public Integer[] getObjectIds() {
		return objectIds;
	}
}
