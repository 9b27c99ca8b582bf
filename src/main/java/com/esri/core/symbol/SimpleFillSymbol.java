/*
 * Holds a fill color and an optional outline, read from and written to JSON, with the outline
 * nested as a full line symbol.
 */
package com.esri.core.symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * An area filled with one color, with an optional outline.
 */
public class SimpleFillSymbol implements Symbol {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "esriSFS";

	private int color;
	private SimpleLineSymbol outline;

	public SimpleFillSymbol(int color) {
		this.color = color;
	}

	public SimpleFillSymbol(JsonNode node) {
		color = JsonUtils.getInt(node, "color", 0);
		// Only an object "outline" is read. A missing, null or other-typed value leaves no
		// outline, and toJson then omits the field.
		JsonNode line = node.get("outline");
		if (line != null && line.isObject())
			outline = new SimpleLineSymbol(line);
	}

	public void setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		JsonUtils.writeInt(jgen, "color", color);
		if (outline != null) {
			jgen.writeFieldName("outline");
			// Embeds the outline's complete JSON, including its own "type".
			jgen.writeRawValue(outline.toJson());
		}
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
