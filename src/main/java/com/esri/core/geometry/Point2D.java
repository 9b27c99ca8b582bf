/*
 * Mutable coordinate pair, held inside Proximity2DResult for the coordinate found.
 */
package com.esri.core.geometry;

/**
 * A plain coordinate pair.
 */
class Point2D {
	double x;
	double y;
}
