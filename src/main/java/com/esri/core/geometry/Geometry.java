/*
 * Abstract base that every shape implements: its Type drives the switches in the JSON and shape
 * operators, and queryEnvelope writes into an envelope the caller supplies instead of returning a
 * new one.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * The base class of all geometries.
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The kinds of geometry. */
	public enum Type {
		Unknown, Point, Envelope, Polyline, Polygon, MultiPoint
	}

	public abstract Type getType();

	/** True when the geometry has no coordinates. */
	public abstract boolean isEmpty();

	/** Sets the given envelope to the bounds of this geometry. */
	public abstract void queryEnvelope(Envelope env);

	public abstract Geometry copy();
}
