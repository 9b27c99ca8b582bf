package com.esri.core.internal.util;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Short-named JSON helpers of the feature layer.
 */
public final class b {
	private b() {
	}

	/** A parser over the text. */
	public static JsonParser c(String json) throws IOException {
		return JsonUtils.parserFromString(json);
	}

	/** The attributes as JSON. */
	public static String a(Map<String, Object> attributes) {
		return JsonUtils.mapToJson(attributes);
	}
}
