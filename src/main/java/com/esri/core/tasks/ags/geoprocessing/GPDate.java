/*
 * Carries a date, sent as its millisecond count in decimal, so 1000 ms gives "1000". Anything but
 * a number, such as text or a null node, reads as a null date.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Date;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPDate, sent and read as milliseconds since 1970.
 */
public class GPDate extends GPParameter {

	private Date value;

	public GPDate(String paramName) {
		super(paramName);
	}

	public GPDate(String paramName, Date value) {
		super(paramName);
		this.value = value;
	}

	public Date getValue() {
		return value;
	}

	@Override
	public String generateValueParams() {
		return String.valueOf(value.getTime());
	}

	@Override
	void readValue(JsonNode node) {
		value = node.isNumber() ? new Date(node.asLong()) : null;
	}
}
