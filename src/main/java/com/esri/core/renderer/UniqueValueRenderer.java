/*
 * Chooses a graphic's symbol from a key built from up to three of its attribute values, and reads
 * and writes that renderer as JSON. The JSON constructor fills two maps keyed by each info's
 * value, one for label and description and one for the symbol. getSymbol builds the key with text
 * and the delimiter and falls back to the default symbol. toJson walks the symbol map to write the
 * infos back in the order they were read.
 */
package com.esri.core.renderer;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

/**
 * A symbol per value of one to three fields, else the default symbol: {"type": "uniqueValue",
 * "field1", "field2", "field3", "fieldDelimiter", "defaultSymbol", "defaultLabel",
 * "uniqueValueInfos": [{"value", "label", "description", "symbol"}]}. With several fields the
 * value is the fields' values joined by the delimiter.
 */
public class UniqueValueRenderer implements Renderer<Graphic> {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "uniqueValue";

	private String field1;
	private String field2;
	private String field3;
	private String fieldDelimiter = ",";
	private Symbol defaultSymbol;
	private String defaultLabel;
	/** The value infos by value, in their order: {label, description} and the symbol. */
	private final Map<String, String[]> texts = new LinkedHashMap<String, String[]>();
	/**
	 * Keyed exactly like texts: the constructor puts into both for every info, so toJson always
	 * finds a texts entry for each key here. A repeated value overwrites both entries but keeps
	 * its first position.
	 */
	private final Map<String, Symbol> symbols = new LinkedHashMap<String, Symbol>();

	public UniqueValueRenderer() {
	}

	public UniqueValueRenderer(JsonNode node) throws Exception {
		field1 = JsonUtils.getString(node, "field1");
		field2 = JsonUtils.getString(node, "field2");
		field3 = JsonUtils.getString(node, "field3");
		// Without a "fieldDelimiter" the "," default stays.
		if (JsonUtils.getString(node, "fieldDelimiter") != null)
			fieldDelimiter = JsonUtils.getString(node, "fieldDelimiter");
		defaultSymbol = SimpleRenderer.readSymbol(node, "defaultSymbol");
		defaultLabel = JsonUtils.getString(node, "defaultLabel");
		for (JsonNode info : node.path("uniqueValueInfos")) {
			String value = JsonUtils.getString(info, "value");
			texts.put(value, new String[] { JsonUtils.getString(info, "label"),
					JsonUtils.getString(info, "description") });
			symbols.put(value, SimpleRenderer.readSymbol(info, "symbol"));
		}
	}

	/** The symbol of the graphic's value, else the default symbol. */
	public Symbol getSymbol(Graphic graphic) {
		String value = null;
		// Example: field1 "A" = 1.0 and field2 "B" = "x", with delimiter ",", give "1" and then
		// "1,x". Any null attribute makes the key null, and a null key falls to the default
		// symbol. field3 is joined whenever it is set, even when field2 is not. Without field1
		// nothing is looked up.
		if (graphic != null && field1 != null) {
			value = text(graphic.getAttributeValue(field1));
			if (field2 != null && value != null) {
				String v2 = text(graphic.getAttributeValue(field2));
				value = v2 == null ? null : value + fieldDelimiter + v2;
			}
			if (field3 != null && value != null) {
				String v3 = text(graphic.getAttributeValue(field3));
				value = v3 == null ? null : value + fieldDelimiter + v3;
			}
		}
		Symbol s = value != null ? symbols.get(value) : null;
		return s != null ? s : defaultSymbol;
	}

	/** A value as the JSON writes it: whole numbers without a fraction. */
	static String text(Object v) {
		// Only Double and Float are changed, so 3.0 gives "3" while 2.5 stays "2.5" and an Integer
		// 3 already gives "3". NaN fails the rint comparison and infinities are excluded, so both
		// fall through to toString.
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d))
				return Long.toString((long) d);
		}
		return v == null ? null : v.toString();
	}

	public String getField1() {
		return field1;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public String getField2() {
		return field2;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public String getField3() {
		return field3;
	}

	public void setField3(String field3) {
		this.field3 = field3;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		if (field1 != null)
			JsonUtils.writeString(jgen, "field1", field1);
		if (field2 != null)
			JsonUtils.writeString(jgen, "field2", field2);
		if (field3 != null)
			JsonUtils.writeString(jgen, "field3", field3);
		JsonUtils.writeString(jgen, "fieldDelimiter", fieldDelimiter);
		SimpleRenderer.writeSymbol(jgen, "defaultSymbol", defaultSymbol);
		if (defaultLabel != null)
			JsonUtils.writeString(jgen, "defaultLabel", defaultLabel);
		jgen.writeArrayFieldStart("uniqueValueInfos");
		// Iterating the symbol map writes the infos in read order. A null label or description is
		// left out of the info.
		for (Map.Entry<String, Symbol> e : symbols.entrySet()) {
			jgen.writeStartObject();
			JsonUtils.writeString(jgen, "value", e.getKey());
			String[] t = texts.get(e.getKey());
			if (t[0] != null)
				JsonUtils.writeString(jgen, "label", t[0]);
			if (t[1] != null)
				JsonUtils.writeString(jgen, "description", t[1]);
			SimpleRenderer.writeSymbol(jgen, "symbol", e.getValue());
			jgen.writeEndObject();
		}
		jgen.writeEndArray();
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
