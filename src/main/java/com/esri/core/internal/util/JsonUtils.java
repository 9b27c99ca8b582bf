/*
 * Wraps one shared Jackson ObjectMapper for every step between JSON text, streaming parsers, trees
 * and maps, and gives field readers that fall back to a default or null instead of failing.
 * Renderer parsing chains these helpers: isObjectStart positions the parser, parseNode reads the
 * object into a tree, and getString picks the type that decides which renderer class is built.
 */
package com.esri.core.internal.util;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;

/**
 * JSON helpers over Jackson. Numbers in the int range are read back as Integer, larger ones as
 * Long, decimals as Double.
 */
public final class JsonUtils {
	/**
	 * One mapper serves all callers; its factory makes every parser and generator here, so they
	 * all share its settings.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	public static JsonParser parserFromString(String json) throws IOException {
		return MAPPER.getJsonFactory().createJsonParser(json);
	}

	/** A parser over the bytes, or null for null bytes. */
	public static JsonParser parserFromBytes(byte[] json) throws IOException {
		return json == null ? null : MAPPER.getJsonFactory().createJsonParser(json);
	}

	public static JsonGenerator createGenerator(Writer writer) throws IOException {
		return MAPPER.getJsonFactory().createJsonGenerator(writer);
	}

	/**
	 * True if the parser stands on the start of an object. A fresh parser is moved to its first
	 * token; an exhausted one gives false.
	 */
	public static boolean isObjectStart(JsonParser parser) throws IOException {
		// A parser that has not yet been advanced has no current token; stepping once puts it on
		// the first token, so callers may pass either a fresh parser or one already on
		// START_OBJECT.
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}

	/** True if both are given and have the same wkid, or without wkids the same WKT. */
	public static boolean isSameSpatialReference(SpatialReference a, SpatialReference b) {
		return a != null && a.equals(b);
	}

	/** Reads the value the parser stands on (or the next one) as a tree. */
	public static JsonNode parseNode(JsonParser parser) throws IOException {
		return MAPPER.readTree(parser);
	}

	public static float getFloat(JsonNode node, String name, float dflt) {
		JsonNode value = node.get(name);
		// A value stored as text, such as "1.5" in quotes, is not a number and gives dflt; a
		// number is read as a double and narrowed to float.
		return value != null && value.isNumber() ? (float) value.getDoubleValue() : dflt;
	}

	public static int getInt(JsonNode node, String name, int dflt) {
		JsonNode value = node.get(name);
		// Only numeric values count: a missing field, a JSON null or the text "7" all give dflt.
		return value != null && value.isNumber() ? value.getIntValue() : dflt;
	}

	/** The text of the field, or null if it is absent or null. */
	public static String getString(JsonNode node, String name) {
		JsonNode value = node.get(name);
		// An explicit JSON null is treated like a missing field, so callers never get the text
		// "null".
		return value == null || value.isNull() ? null : value.getValueAsText();
	}

	public static void writeString(JsonGenerator gen, String name, String value) throws IOException {
		gen.writeStringField(name, value);
	}

	public static void writeFloat(JsonGenerator gen, String name, float value) throws IOException {
		gen.writeNumberField(name, value);
	}

	public static void writeInt(JsonGenerator gen, String name, int value) throws IOException {
		gen.writeNumberField(name, value);
	}

	/** The map as a JSON object, or null if it cannot be written. */
	public static String mapToJson(Map<String, Object> map) {
		try {
			// Any write failure is swallowed, so callers must be ready for null.
			return MAPPER.writeValueAsString(map);
		} catch (IOException e) {
			return null;
		}
	}

	/** The JSON object as a HashMap; empty for null or unreadable text. */
	public static Map<String, Object> jsonToMap(String json) {
		if (json != null) {
			try {
				// The anonymous TypeReference keeps the HashMap<String, Object> type at runtime;
				// text that is not a JSON object fails to map and also ends in the empty map
				// below.
				return MAPPER.readValue(json, new TypeReference<HashMap<String, Object>>() {
				});
			} catch (IOException e) {
				// unreadable: no attributes
			}
		}
		// A new map on every call, so a caller can change it without touching anyone else's.
		return new HashMap<String, Object>();
	}

	/**
	 * The renderer the JSON object describes by its "type" (simple, uniqueValue, classBreaks),
	 * or null for another type.
	 */
	public static Renderer<?> parseRenderer(JsonParser parser) throws Exception {
		// A parser that is not on an object, including an exhausted one, gives null without
		// reading further.
		if (!isObjectStart(parser))
			return null;
		// Reading the tree consumes the whole object, leaving the parser on its END_OBJECT for the
		// caller's next step.
		JsonNode node = parseNode(parser);
		String type = getString(node, "type");
		if (SimpleRenderer.TYPE.equals(type))
			return new SimpleRenderer(node);
		if (UniqueValueRenderer.TYPE.equals(type))
			return new UniqueValueRenderer(node);
		if (ClassBreaksRenderer.TYPE.equals(type))
			return new ClassBreaksRenderer(node);
		// A missing type or one not matched above gives null rather than an error.
		return null;
	}
}
