/*
 * Lets each implementation choose the symbol for an item and write itself out as JSON text.
 */
package com.esri.core.renderer;

import java.io.Serializable;

import com.esri.core.symbol.Symbol;

/**
 * Picks the symbol of each item by its own rule; read back from JSON with
 * {@link com.esri.core.internal.util.JsonUtils#parseRenderer}.
 */
public interface Renderer<T> extends Serializable {
	Symbol getSymbol(T item);

	String toJson() throws Exception;
}
