/*
 * Holds one string parameter value, given at construction or read from a JSON node, and returns it
 * unchanged as the value sent in a request.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPString.
 */
public class GPString extends GPParameter {

	private String value;

	public GPString(String paramName) {
		super(paramName);
	}

	public GPString(String paramName, String value) {
		super(paramName);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String generateValueParams() {
		return value;
	}

	@Override
	void readValue(JsonNode node) {
		// A JSON null and a missing node both leave the value null. Any other node, a number
		// included, is stored as its text form.
		value = node.isNull() || node.isMissingNode() ? null : node.asText();
	}
}
