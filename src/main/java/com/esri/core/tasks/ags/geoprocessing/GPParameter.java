/*
 * Base of the geoprocessing value types: each subclass turns its value into request text and reads
 * it back from JSON. createFromJson parses one object and finds the data type from the declared
 * "dataType" or by probing the value's keys. It then builds the matching subclass through create
 * and lets that subclass read its value.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A named input or output value of a geoprocessing task. The subclasses hold the values of the
 * service's data types (GPString, GPLong, GPFeatureRecordSetLayer ...).
 */
public abstract class GPParameter {

	private String paramName;

	protected GPParameter(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}

	/**
	 * The value as it is sent in the request's form field of this parameter's name.
	 */
	public abstract String generateValueParams() throws Exception;

	/**
	 * Reads the value from the JSON the service gives for it.
	 */
	abstract void readValue(JsonNode value) throws Exception;

	/**
	 * Creates a parameter from a result <code>{"paramName":..,"dataType":..,"value":..}</code>, or
	 * from a raw object value (a task's default value, which has no name and no type). The parser may
	 * be before the object or on its start; the object is consumed through its end.
	 */
	public static GPParameter createFromJson(JsonParser parser) throws Exception {
		JsonNode node = JsonUtils.parseNode(parser);
		if (node == null || !node.isObject())
			return null;
		JsonNode value = node;
		String type = null;
		// Either key marks the wrapped result form. A raw value keeps node as its value and gets
		// no name, since path("paramName") then yields null.
		if (node.has("dataType") || node.has("paramName")) {
			type = node.path("dataType").getTextValue();
			value = node.path("value");
		}
		// A "mapImage" key wins over any declared type. Without a type, keys are probed in order.
		// "format" is tried before "url", so {"url":..,"format":"tif"} becomes GPRasterData, and
		// only a bare url becomes GPDataFile. A value with none of these keys becomes GPString.
		if (value.has("mapImage"))
			type = "GPMapImage";
		else if (type == null)
			type = value.has("distance") ? "GPLinearUnit" : value.has("features") ? (value
					.has("geometryType") ? "GPFeatureRecordSetLayer" : "GPRecordSet") : value
					.has("format") ? "GPRasterData" : value.has("url") ? "GPDataFile" : "GPString";
		GPParameter p = create(type, node.path("paramName").getTextValue());
		p.readValue(value);
		return p;
	}

	/**
	 * Any unlisted or null type name falls back to GPString.
	 */
	private static GPParameter create(String type, String name) {
		if ("GPBoolean".equals(type))
			return new GPBoolean(name);
		if ("GPDataFile".equals(type))
			return new GPDataFile(name);
		if ("GPDate".equals(type))
			return new GPDate(name);
		if ("GPDouble".equals(type))
			return new GPDouble(name);
		if ("GPFeatureRecordSetLayer".equals(type))
			return new GPFeatureRecordSetLayer(name);
		if ("GPLinearUnit".equals(type))
			return new GPLinearUnit(name);
		if ("GPLong".equals(type))
			return new GPLong(name);
		if ("GPMapImage".equals(type))
			return new GPMapImage(name);
		if ("GPRasterData".equals(type))
			return new GPRasterData(name);
		if ("GPRasterDataLayer".equals(type))
			return new GPRasterDataLayer(name);
		if ("GPRecordSet".equals(type))
			return new GPRecordSet(name);
		return new GPString(name);
	}
}
