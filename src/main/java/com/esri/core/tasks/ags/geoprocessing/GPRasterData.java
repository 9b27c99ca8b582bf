/*
 * Carries a raster's URL and format, sent as a JSON object with "url" before "format" and read
 * back from the same keys. Either one reads as null when missing. GPRasterDataLayer reuses all of
 * this.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * A geoprocessing parameter of the data type GPRasterData: the URL of a raster and its format (for
 * example "tif").
 */
public class GPRasterData extends GPParameter {

	private String url;
	private String format;

	public GPRasterData(String paramName) {
		super(paramName);
	}

	@Override
	public String generateValueParams() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("url", url);
		map.put("format", format);
		return JsonUtils.mapToJson(map);
	}

	@Override
	void readValue(JsonNode node) {
		url = node.path("url").getTextValue();
		format = node.path("format").getTextValue();
	}
}
