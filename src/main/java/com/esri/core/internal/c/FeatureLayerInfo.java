/*
 * Holds a layer's or table's description as read from a JSON object, and can lay a second object
 * over an existing description. Reading clones the base and then overwrites only the keys the new
 * object holds: text, number and flag keys one by one, arrays and nested objects as a whole. The
 * getters return the stored arrays and list themselves. Four setters let callers replace the
 * drawing info, scale range and extent after reading.
 */
package com.esri.core.internal.c;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

/**
 * The description of a feature layer or table, as its service (or a feature collection's layer
 * definition) gives it.
 */
public class FeatureLayerInfo implements Cloneable {
	private String type;
	private String capabilities;
	private String displayField;
	private MapGeometry extent;
	private Field[] fields;
	private Geometry.Type geometryType;
	private String globalIdField;
	private List<FeatureTemplate> templates;
	private FeatureType[] types;
	private String name;
	private double minScale;
	private double maxScale;
	private String objectIdField;
	private String typeIdField;
	private boolean hasAttachments;
	private DrawingInfo drawingInfo;
	private String definitionExpression;

	/** Reads a layer description object. */
	public static FeatureLayerInfo fromJson(JsonParser parser) throws Exception {
		return fromJson(parser, null);
	}

	/**
	 * Reads a layer description object over a copy of base: what the object gives replaces what
	 * base has.
	 */
	public static FeatureLayerInfo fromJson(JsonParser parser, FeatureLayerInfo base) throws Exception {
		// The clone keeps the base's runtime class, so a subclass instance passed as base comes
		// back as that subclass. The clone is shallow, so arrays and the template list are shared
		// with base until a key replaces them.
		FeatureLayerInfo info = base == null ? new FeatureLayerInfo() : (FeatureLayerInfo) base.clone();
		JsonNode n = JsonUtils.parseNode(parser);
		// A missing, null or non-object root is rejected before any field is touched.
		if (n == null || !n.isObject())
			throw new IllegalArgumentException("A layer description object is expected.");
		// Each text key keeps the base's value when the key is absent, so a partial object changes
		// only what it names.
		info.type = text(n, "type", info.type);
		info.capabilities = text(n, "capabilities", info.capabilities);
		info.displayField = text(n, "displayField", info.displayField);
		info.globalIdField = text(n, "globalIdField", info.globalIdField);
		info.name = text(n, "name", info.name);
		info.objectIdField = text(n, "objectIdField", info.objectIdField);
		info.typeIdField = text(n, "typeIdField", info.typeIdField);
		info.definitionExpression = text(n, "definitionExpression", info.definitionExpression);
		// path gives a missing node for an absent key, and asDouble and asBoolean return the given
		// default for it. So the base's values carry over, or 0 and false for a new description.
		info.minScale = n.path("minScale").asDouble(info.minScale);
		info.maxScale = n.path("maxScale").asDouble(info.maxScale);
		info.hasAttachments = n.path("hasAttachments").asBoolean(info.hasAttachments);
		// The service's name is matched against "esriGeometry" plus each enum constant's name,
		// ignoring case: a constant named POINT would match "esriGeometryPoint". With no match, or
		// no key, the previous type stays.
		if (n.has("geometryType"))
			for (Geometry.Type t : Geometry.Type.values())
				if (("esriGeometry" + t.name()).equalsIgnoreCase(n.get("geometryType").asText()))
					info.geometryType = t;
		// The extent node is written back to text so that the geometry engine can parse it
		// together with its spatial reference.
		if (n.path("extent").isObject())
			info.extent = GeometryEngine.jsonToGeometry(JsonUtils.parserFromString(n.get("extent").toString()));
		// Fields, types and templates are each replaced as a whole when their key holds an array.
		// Elements are read in order and are not merged with the base's.
		if (n.path("fields").isArray()) {
			info.fields = new Field[n.get("fields").size()];
			for (int i = 0; i < info.fields.length; i++)
				info.fields[i] = Field.fromJson(n.get("fields").get(i));
		}
		if (n.path("types").isArray()) {
			info.types = new FeatureType[n.get("types").size()];
			for (int i = 0; i < info.types.length; i++)
				info.types[i] = FeatureType.fromJson(n.get("types").get(i));
		}
		if (n.path("templates").isArray()) {
			info.templates = new ArrayList<FeatureTemplate>();
			for (JsonNode t : n.get("templates"))
				info.templates.add(FeatureTemplate.fromJson(t));
		}
		// Drawing info is created only when it holds a renderer object; otherwise the base's
		// drawing info is kept as is.
		if (n.path("drawingInfo").path("renderer").isObject()) {
			info.drawingInfo = new DrawingInfo();
			info.drawingInfo.setRenderer(JsonUtils.parseRenderer(JsonUtils.parserFromString(n.get("drawingInfo")
					.get("renderer").toString())));
		}
		return info;
	}

	/**
	 * Returns the default only when the key is absent; a present key is always read through
	 * JsonUtils.
	 */
	private static String text(JsonNode n, String key, String dflt) {
		return n.has(key) ? JsonUtils.getString(n, key) : dflt;
	}

	/** The type: "Feature Layer" or "Table". */
	public String getType() {
		return type;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public String getDisplayField() {
		return displayField;
	}

	/** The extent with its spatial reference. */
	public MapGeometry getExtent() {
		return extent;
	}

	public Field[] getFields() {
		return fields;
	}

	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public String getGlobalIdField() {
		return globalIdField;
	}

	public List<FeatureTemplate> getTemplates() {
		return templates;
	}

	public FeatureType[] getTypes() {
		return types;
	}

	public String getName() {
		return name;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public String getObjectIdField() {
		return objectIdField;
	}

	public String getTypeIdField() {
		return typeIdField;
	}

	public boolean hasAttachments() {
		return hasAttachments;
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/** The field of that name, or null. */
	public Field getField(String fieldName) {
		// Scans in order and returns the first field whose name equals fieldName exactly, case
		// included. Returns null when no fields were read.
		if (fields != null)
			for (Field field : fields)
				if (field.getName().equals(fieldName))
					return field;
		return null;
	}

	/** The type of that name, or null. */
	public FeatureType getFeatureType(String typeName) {
		// Runs the same scan over the types by name; with no types read, the result is null.
		if (types != null)
			for (FeatureType t : types)
				if (t.getName().equals(typeName))
					return t;
		return null;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}
}
