/*
 * Reads a template's prototype attributes from a JSON tree into a map.
 */
package com.esri.core.map;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A template for new features: {"name", "prototype": {"attributes": {...}}}.
 */
public class FeatureTemplate {
	private Map<String, Object> prototype;

	/** Reads a template object. */
	public static FeatureTemplate fromJson(JsonNode node) {
		FeatureTemplate t = new FeatureTemplate();
		JsonNode attributes = node.path("prototype").get("attributes");
		// A missing prototype or missing attributes give an empty map; otherwise the node is
		// written to text and read back, so the template gets its own HashMap.
		t.prototype = attributes != null ? JsonUtils.jsonToMap(attributes.toString())
				: new HashMap<String, Object>();
		return t;
	}

	/** The attributes a new feature starts with. */
	public Map<String, Object> getPrototype() {
		return prototype;
	}
}
