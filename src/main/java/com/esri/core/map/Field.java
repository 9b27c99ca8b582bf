package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A field of a feature layer or feature set: {"name", "type", "alias"}.
 */
public class Field {
	private String name;
	private String type;
	private String alias;

	/** Reads a field object. */
	public static Field fromJson(JsonNode node) {
		Field f = new Field();
		f.name = JsonUtils.getString(node, "name");
		f.type = JsonUtils.getString(node, "type");
		f.alias = JsonUtils.getString(node, "alias");
		return f;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAlias() {
		return alias;
	}
}
