package com.esri.core.internal.util;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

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

	/** The symbol the JSON object describes, or null. */
	public static Symbol f(JsonParser parser) {
		return SymbolHelper.createSymbol(parser);
	}

	/** True if both are the same spatial reference; false if either is null. */
	public static boolean a(SpatialReference x, SpatialReference y) {
		return x != null && x.equals(y);
	}

	/** The attributes as JSON. */
	public static String a(Map<String, Object> attributes) {
		return JsonUtils.mapToJson(attributes);
	}
}
