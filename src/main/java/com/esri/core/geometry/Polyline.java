/*
 * MultiPath whose paths stay open: the exporters write the vertices as stored, with no closing
 * vertex.
 */
package com.esri.core.geometry;

/**
 * A line of one or more paths.
 */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.Polyline;
	}

	@Override
	public Geometry copy() {
		return copyTo(new Polyline());
	}
}
