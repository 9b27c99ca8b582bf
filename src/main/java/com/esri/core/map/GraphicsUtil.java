/*
 * Reads the package-level spatial reference of graphics and fills text symbols from their
 * attributes, for graphics read from a feature set.
 */
package com.esri.core.map;

import java.util.Map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.TextSymbol;

/**
 * Helpers on graphics read from feature sets.
 */
public final class GraphicsUtil {
	private GraphicsUtil() {
	}

	/** The spatial reference of the feature set the graphic was read from, or null. */
	public static SpatialReference getSpatialReference(Graphic graphic) {
		return graphic == null ? null : graphic.spatialReference;
	}

	/**
	 * Gives each text symbol of the set the text of its graphic's "TEXT" attribute (any case),
	 * where the graphic has one.
	 */
	public static void updateTextSymbolsText(FeatureSet featureSet) {
		if (featureSet == null || featureSet.getGraphics() == null)
			return;
		for (Graphic g : featureSet.getGraphics()) {
			if (!(g.getSymbol() instanceof TextSymbol))
				continue;
			// Every attribute named TEXT in any case is applied in the map's iteration order, so
			// with both "Text" and "TEXT" the last one met wins; a number such as 42 becomes "42".
			for (Map.Entry<String, Object> e : g.getAttributes().entrySet())
				if ("TEXT".equalsIgnoreCase(e.getKey()) && e.getValue() != null)
					((TextSymbol) g.getSymbol()).setText(e.getValue().toString());
		}
	}
}
