/*
 * Holds a line's color and width and converts them to and from JSON.
 */
package com.esri.core.symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A line of one color and width.
 */
public class SimpleLineSymbol implements Symbol {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "esriSLS";

	private int color;
	private float width;

	public SimpleLineSymbol(int color, float width) {
		this.color = color;
		this.width = width;
	}

	public SimpleLineSymbol(JsonNode node) {
		color = JsonUtils.getInt(node, "color", 0);
		// A missing "width" reads as 1, while a missing "color" reads as 0. toJson always writes
		// both, so a round trip fills in these defaults.
		width = JsonUtils.getFloat(node, "width", 1);
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		JsonUtils.writeInt(jgen, "color", color);
		JsonUtils.writeFloat(jgen, "width", width);
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
