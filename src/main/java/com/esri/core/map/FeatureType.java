/*
 * Reads a subtype's name and its templates from a JSON tree, building each template with
 * FeatureTemplate.fromJson.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A feature subtype of a layer: {"id", "name", "templates": [...]}.
 */
public class FeatureType {
	private String name;
	private FeatureTemplate[] templates;

	/** Reads a type object. */
	public static FeatureType fromJson(JsonNode node) {
		FeatureType t = new FeatureType();
		t.name = JsonUtils.getString(node, "name");
		JsonNode templates = node.path("templates");
		// A missing templates field has size 0, so the array is empty rather than null.
		t.templates = new FeatureTemplate[templates.size()];
		for (int i = 0; i < t.templates.length; i++)
			t.templates[i] = FeatureTemplate.fromJson(templates.get(i));
		return t;
	}

	public String getName() {
		return name;
	}

	public FeatureTemplate[] getTemplates() {
		return templates;
	}
}
