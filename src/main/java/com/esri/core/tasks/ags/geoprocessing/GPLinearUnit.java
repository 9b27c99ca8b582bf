/*
 * Carries a distance and its unit name, sent and read as a JSON object.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPLinearUnit: a distance and its units (for example
 * "esriMeters").
 */
public class GPLinearUnit extends GPParameter {

	private double distance;
	private String units;

	public GPLinearUnit(String paramName) {
		super(paramName);
	}

	public GPLinearUnit(String paramName, double distance, String units) {
		super(paramName);
		this.distance = distance;
		this.units = units;
	}

	public double getDistance() {
		return distance;
	}

	public String getUnits() {
		return units;
	}

	@Override
	public String generateValueParams() {
		// LinkedHashMap keeps "distance" before "units" in the written JSON.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("distance", distance);
		map.put("units", units);
		return JsonUtils.mapToJson(map);
	}

	@Override
	void readValue(JsonNode node) {
		// A missing "distance" reads as 0.0 and a missing "units" as null.
		distance = node.path("distance").asDouble();
		units = node.path("units").getTextValue();
	}
}
