/*
 * MultiPath whose paths are read as rings: the exporters repeat each first vertex to close a ring,
 * and the importers drop it.
 */
package com.esri.core.geometry;

/**
 * An area bounded by one or more rings.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.Polygon;
	}

	@Override
	public Geometry copy() {
		return copyTo(new Polygon());
	}
}
