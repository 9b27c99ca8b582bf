package com.esri.core.geometry;

/**
 * The answer of a proximity search: the coordinate found (a), its vertex or segment index (b) and
 * its distance from the search point (c).
 */
public class Proximity2DResult {
	Point2D a = new Point2D();
	int b;
	double c;

	public Proximity2DResult() {
	}
}
