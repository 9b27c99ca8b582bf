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

	/** The coordinate found. */
	public Point getCoordinate() {
		return new Point(a.a, a.b);
	}

	/** The index of the vertex found, or of the start of the segment the coordinate lies on. */
	public int getVertexIndex() {
		return b;
	}

	/** The distance of the coordinate from the search point. */
	public double getDistance() {
		return c;
	}
}
