package com.esri.core.internal.util;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

/**
 * JSON and spatial reference helpers of the feature layer.
 */
public final class FeatureLayerUtil {
	private FeatureLayerUtil() {
	}

	/** A parser over the text. */
	public static JsonParser parserFromString(String json) throws IOException {
		return JsonUtils.parserFromString(json);
	}

	/** The symbol the JSON object describes, or null. */
	public static Symbol createSymbol(JsonParser parser) {
		return SymbolHelper.createSymbol(parser);
	}

	/** True if both are the same spatial reference; false if either is null. */
	public static boolean sameSpatialReference(SpatialReference x, SpatialReference y) {
		return x != null && x.equals(y);
	}

	/** The attributes as JSON. */
	public static String attributesToJson(Map<String, Object> attributes) {
		return JsonUtils.mapToJson(attributes);
	}
}
