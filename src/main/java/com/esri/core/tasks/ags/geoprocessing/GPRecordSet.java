package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;

public class GPRecordSet extends GPParameter {

	public GPRecordSet(String paramName) {
		super(paramName);
	}

	@Override
	public String generateValueParams() {
		return null;
	}

	@Override
	void readValue(JsonNode node) {
	}
}
