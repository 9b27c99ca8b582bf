/*
 * Holds a stack of symbols read from a JSON "symbols" array and writes them back in the same
 * order, each layer embedded as that symbol's own JSON.
 */
package com.esri.core.symbol;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * Symbols drawn one over the other, listed bottom first under "symbols".
 */
public class MultiLayerSymbol implements Symbol {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "esriMLS";

	private final List<Symbol> symbols = new ArrayList<Symbol>();

	/** Reads the layers; one that cannot be read fails the whole symbol. */
	public MultiLayerSymbol(JsonNode node) throws Exception {
		// A missing or empty "symbols" gives no layers, and toJson then writes "symbols":[].
		for (JsonNode layer : node.path("symbols")) {
			Symbol s = SymbolHelper.createSymbol(layer.traverse());
			if (s == null)
				throw new IllegalArgumentException("Unreadable symbol layer: " + layer);
			symbols.add(s);
		}
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		jgen.writeArrayFieldStart("symbols");
		for (Symbol s : symbols)
			jgen.writeRawValue(s.toJson());
		jgen.writeEndArray();
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}
}
