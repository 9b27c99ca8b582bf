/*
 * Returns one fixed symbol for every graphic and keeps an optional label and description, all read
 * from or written to the simple renderer JSON shape. Its static readSymbol and writeSymbol are
 * also used by ClassBreaksRenderer, so both renderers read and write symbols the same way.
 */
package com.esri.core.renderer;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

/**
 * One symbol for every graphic: {"type": "simple", "symbol", "label", "description"}.
 */
public class SimpleRenderer implements Renderer<Graphic> {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "simple";

	private final Symbol symbol;
	private String label;
	private String description;

	public SimpleRenderer(Symbol symbol) {
		this.symbol = symbol;
	}

	public SimpleRenderer(JsonNode node) {
		// The symbol is read through the other constructor because the field is final and this
		// call must come first.
		this(readSymbol(node, "symbol"));
		label = JsonUtils.getString(node, "label");
		description = JsonUtils.getString(node, "description");
	}

	public Symbol getSymbol(Graphic graphic) {
		// The graphic is never read, so even a null graphic gets the symbol.
		return symbol;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(writer);
		jgen.writeStartObject();
		JsonUtils.writeString(jgen, "type", TYPE);
		writeSymbol(jgen, "symbol", symbol);
		if (label != null)
			JsonUtils.writeString(jgen, "label", label);
		if (description != null)
			JsonUtils.writeString(jgen, "description", description);
		jgen.writeEndObject();
		jgen.close();
		return writer.toString();
	}

	/** Writes the symbol's JSON under the name, if there is a symbol. */
	static void writeSymbol(JsonGenerator jgen, String name, Symbol symbol) throws Exception {
		if (symbol != null) {
			jgen.writeFieldName(name);
			// The symbol's own JSON text is inserted as is, not quoted as a string.
			jgen.writeRawValue(symbol.toJson());
		}
	}

	/** The symbol under the name, or null. */
	static Symbol readSymbol(JsonNode node, String name) {
		JsonNode s = node.get(name);
		// A missing field or one that is not an object, such as null or a string, gives null;
		// traverse turns the subtree into a parser for SymbolHelper.
		return s != null && s.isObject() ? SymbolHelper.createSymbol(s.traverse()) : null;
	}
}
