/*
 * Reads a class-breaks renderer from a JSON tree, keeps its classes sorted by their maximum, and
 * picks a symbol by finding the first class whose maximum is not below the graphic's value. toJson
 * writes the same shape back, so a renderer read from JSON and written again keeps its classes,
 * now in ascending order, and keeps its default symbol and label.
 */
package com.esri.core.renderer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

/**
 * A symbol per class of a numeric field, else the default symbol: {"type": "classBreaks",
 * "field", "minValue", "defaultSymbol", "defaultLabel", "classBreakInfos": [{"classMaxValue",
 * "label", "description", "symbol"}]}. A class holds the values above the previous class's
 * maximum (the first class: from minValue) up to its own maximum.
 */
public class ClassBreaksRenderer implements Renderer<Graphic> {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "classBreaks";

	/** One class: its maximum, label, description and symbol. */
	private static final class ClassBreak implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		double max;
		String label;
		String description;
		Symbol symbol;
	}

	private String field;
	/**
	 * Negative infinity means no minValue was given, so no value is cut off at the low end and
	 * none is written back.
	 */
	private double minValue = Double.NEGATIVE_INFINITY;
	private Symbol defaultSymbol;
	private String defaultLabel;
	private final List<ClassBreak> breaks = new ArrayList<ClassBreak>();

	public ClassBreaksRenderer(JsonNode node) {
		field = JsonUtils.getString(node, "field");
		JsonNode min = node.get("minValue");
		if (min != null && min.isNumber())
			minValue = min.getDoubleValue();
		defaultSymbol = SimpleRenderer.readSymbol(node, "defaultSymbol");
		defaultLabel = JsonUtils.getString(node, "defaultLabel");
		for (JsonNode info : node.path("classBreakInfos")) {
			ClassBreak b = new ClassBreak();
			// A class without a numeric classMaxValue gets 0 as its maximum.
			b.max = info.path("classMaxValue").asDouble();
			b.label = JsonUtils.getString(info, "label");
			b.description = JsonUtils.getString(info, "description");
			b.symbol = SimpleRenderer.readSymbol(info, "symbol");
			breaks.add(b);
		}
		// Sorting by maximum lets getSymbol stop at the first class that fits; the sort is stable,
		// so among equal maxima the first one in the JSON always wins.
		Collections.sort(breaks, new Comparator<ClassBreak>() {
			@Override
			public int compare(ClassBreak a, ClassBreak b) {
				return Double.compare(a.max, b.max);
			}
		});
	}

	/** The symbol of the class the graphic's value falls in, else the default symbol. */
	public Symbol getSymbol(Graphic graphic) {
		// A graphic without the field, or with a value that is not a Number, such as the text "5",
		// gets the default symbol.
		Object v = graphic == null || field == null ? null : graphic.getAttributeValue(field);
		if (v instanceof Number) {
			double value = ((Number) v).doubleValue();
			// With minValue 0 and maxima 10 and 20, the value 15 passes 10, fits 20 and gets the
			// second symbol; 25 fits no class and -1 is below minValue, so both get the default,
			// as does NaN, which fails every comparison.
			if (value >= minValue)
				for (ClassBreak b : breaks)
					if (value <= b.max)
						return b.symbol;
		}
		return defaultSymbol;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		if (field != null)
			JsonUtils.writeString(jgen, "field", field);
		if (minValue != Double.NEGATIVE_INFINITY)
			jgen.writeNumberField("minValue", minValue);
		// Null symbols are left out, which readSymbol reads back as null.
		SimpleRenderer.writeSymbol(jgen, "defaultSymbol", defaultSymbol);
		if (defaultLabel != null)
			JsonUtils.writeString(jgen, "defaultLabel", defaultLabel);
		jgen.writeArrayFieldStart("classBreakInfos");
		for (ClassBreak b : breaks) {
			jgen.writeStartObject();
			jgen.writeNumberField("classMaxValue", b.max);
			if (b.label != null)
				JsonUtils.writeString(jgen, "label", b.label);
			if (b.description != null)
				JsonUtils.writeString(jgen, "description", b.description);
			SimpleRenderer.writeSymbol(jgen, "symbol", b.symbol);
			jgen.writeEndObject();
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
