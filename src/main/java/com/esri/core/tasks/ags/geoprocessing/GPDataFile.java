/*
 * Carries a file URL, sent as the one-key JSON object {"url": ...}. When the read value has no
 * text "url", the URL stays null.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPDataFile: the URL of a file.
 */
public class GPDataFile extends GPParameter {

	private String url;

	public GPDataFile(String paramName) {
		super(paramName);
	}

	@Override
	public String generateValueParams() {
		return JsonUtils.mapToJson(Collections.<String, Object> singletonMap("url", url));
	}

	@Override
	void readValue(JsonNode node) {
		url = node.path("url").getTextValue();
	}
}
