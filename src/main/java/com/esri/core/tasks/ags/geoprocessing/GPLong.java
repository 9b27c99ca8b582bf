/*
 * Carries a long, sent in decimal through String.valueOf and read with Jackson's asLong, which
 * gives 0 when it cannot convert the node.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPLong.
 */
public class GPLong extends GPParameter {

	private long value;

	public GPLong(String paramName) {
		super(paramName);
	}

	public GPLong(String paramName, long value) {
		super(paramName);
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(value);
	}

	@Override
	void readValue(JsonNode node) {
		value = node.asLong();
	}
}
