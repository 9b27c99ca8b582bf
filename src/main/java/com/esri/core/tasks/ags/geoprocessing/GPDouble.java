/*
 * Carries a double sent in String.valueOf form, so 2.0 is sent as "2.0" and 1e10 as "1.0E10".
 * Reading uses Jackson's asDouble, which gives 0.0 when it cannot convert.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPDouble.
 */
public class GPDouble extends GPParameter {

	private double value;

	public GPDouble(String paramName) {
		super(paramName);
	}

	public GPDouble(String paramName, double value) {
		super(paramName);
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(value);
	}

	@Override
	void readValue(JsonNode node) {
		value = node.asDouble();
	}
}
