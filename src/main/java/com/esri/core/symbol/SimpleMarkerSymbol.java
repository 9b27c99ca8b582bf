/*
 * Holds a shape marker's style, color and size and reads and writes them as JSON, followed by the
 * marker angle and offsets. The size is also stored as the marker's width and height.
 */
package com.esri.core.symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A marker drawn as a simple shape of one color; its size is its width and height.
 */
public class SimpleMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "esriSMS";

	/** The shapes, by their JSON names. */
	public enum STYLE {
		CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE("esriSMSSquare"),
		TRIANGLE("esriSMSTriangle"), X("esriSMSX");

		final String json;

		STYLE(String json) {
			this.json = json;
		}
	}

	private int color;
	private int size;
	private STYLE style;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.size = size;
		this.style = style;
		// Mirrors size into width and height, so MarkerSymbol's equals and hashCode take it into
		// account.
		setWidth(size);
		setHeight(size);
	}

	public SimpleMarkerSymbol(JsonNode node) {
		super(node);
		color = JsonUtils.getInt(node, "color", 0);
		size = JsonUtils.getInt(node, "size", 0);
		String name = JsonUtils.getString(node, "style");
		// A missing or unknown style name matches no constant and leaves style null, and toJson
		// then leaves "style" out. The names are distinct, so at most one constant matches.
		for (STYLE s : STYLE.values())
			if (s.json.equals(name))
				style = s;
		setWidth(size);
		setHeight(size);
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		if (style != null)
			JsonUtils.writeString(jgen, "style", style.json);
		JsonUtils.writeInt(jgen, "color", color);
		JsonUtils.writeInt(jgen, "size", size);
		writeMarkerProperties(jgen);
		writeOffsets(jgen);
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
