/*
 * Carries a boolean geoprocessing value, sent as "true" or "false" and read with Jackson's
 * asBoolean, which gives false for nodes it cannot convert.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPBoolean.
 */
public class GPBoolean extends GPParameter {

	private boolean value;

	public GPBoolean(String paramName) {
		super(paramName);
	}

	public GPBoolean(String paramName, boolean value) {
		super(paramName);
		this.value = value;
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(value);
	}

	@Override
	void readValue(JsonNode node) {
		value = node.asBoolean();
	}
}
