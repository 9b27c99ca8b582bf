/*
 * Common type of all symbols, each of which renders itself to its JSON form.
 */
package com.esri.core.symbol;

import java.io.Serializable;

/**
 * How a graphic is drawn. Each symbol reads and writes its JSON form, whose "type" names its
 * kind (see {@link SymbolHelper}).
 */
public interface Symbol extends Serializable {
	String toJson() throws Exception;
}
