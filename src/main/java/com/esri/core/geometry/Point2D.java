package com.esri.core.geometry;

/**
 * A plain coordinate pair: a is x, b is y.
 */
class Point2D {
	double a;
	double b;
}
