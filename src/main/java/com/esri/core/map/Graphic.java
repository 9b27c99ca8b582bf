/*
 * Bundles a geometry, symbol, attribute map and info template into an object whose references
 * never change after construction. The package-level spatialReference is the one field left open:
 * FeatureSet.fromJson sets it and GraphicsUtil reads it.
 */
package com.esri.core.map;

import java.util.HashMap;
import java.util.Map;

import com.esri.android.map.InfoTemplate;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

/**
 * A geometry with its symbol, attributes and info template. A graphic read back from a layer
 * carries the uid the layer gave it; a new one has uid -1.
 */
public class Graphic {
	private final int uid;
	private final Geometry geometry;
	private final Symbol symbol;
	private final Map<String, Object> attributes;
	private final InfoTemplate infoTemplate;
	/** The spatial reference of the feature set the graphic was read from, if any. */
	SpatialReference spatialReference;

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, InfoTemplate infoTemplate) {
		this(-1, geometry, symbol, attributes, infoTemplate);
	}

	public Graphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
			InfoTemplate infoTemplate) {
		this.uid = uid;
		this.geometry = geometry;
		this.symbol = symbol;
		// A null map is replaced by an empty one, so getAttributes and getAttributeValue never
		// meet null; a given map is kept as is, and later changes to it show here.
		this.attributes = attributes != null ? attributes : new HashMap<String, Object>();
		this.infoTemplate = infoTemplate;
	}

	public int getUid() {
		return uid;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	/** The attribute map itself, not a copy. */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

	public InfoTemplate getInfoTemplate() {
		return infoTemplate;
	}
}
