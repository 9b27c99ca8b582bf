/*
 * Reads only a field's name from a JSON tree; an absent or null name stays null.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A field of a feature layer or feature set, known by its "name".
 */
public class Field {
	private String name;

	/** Reads a field object. */
	public static Field fromJson(JsonNode node) {
		Field f = new Field();
		f.name = JsonUtils.getString(node, "name");
		return f;
	}

	public String getName() {
		return name;
	}
}
