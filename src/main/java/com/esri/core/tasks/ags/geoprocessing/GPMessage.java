/*
 * Reads the messages of a task or job result into an array of type and description pairs.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

/**
 * A message of a geoprocessing task or job: its type (for example "esriJobMessageTypeError") and
 * description.
 */
public class GPMessage {

	private String type;
	private String description;

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads a <code>[{"type":..,"description":..}]</code> array; null when there is none.
	 */
	static GPMessage[] fromJson(JsonNode array) {
		// Any non-array, including a missing field, gives null rather than an empty array. A
		// missing type or description in an element reads as null.
		if (!array.isArray())
			return null;
		GPMessage[] messages = new GPMessage[array.size()];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = new GPMessage();
			messages[i].type = array.get(i).path("type").getTextValue();
			messages[i].description = array.get(i).path("description").getTextValue();
		}
		return messages;
	}
}
