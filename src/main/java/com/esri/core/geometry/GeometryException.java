/*
 * Unchecked error that the geometry operators throw, and that also wraps their IOExceptions.
 */
package com.esri.core.geometry;

/**
 * An error in a geometry operation.
 */
public class GeometryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GeometryException(String message) {
		super(message);
	}
}
