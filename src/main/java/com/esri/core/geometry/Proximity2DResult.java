/*
 * Holds a proximity search's answer in package-private fields that are set directly; the getters
 * only read them.
 */
package com.esri.core.geometry;

/**
 * The answer of a proximity search: the coordinate found, its vertex or segment index and its
 * distance from the search point.
 */
public class Proximity2DResult {
	Point2D coordinate = new Point2D();
	int vertexIndex;
	double distance;

	public Proximity2DResult() {
	}

	/** The coordinate found. */
	public Point getCoordinate() {
		// Each call builds a new Point, so changing it leaves the result unchanged.
		return new Point(coordinate.x, coordinate.y);
	}

	/** The index of the vertex found, or of the start of the segment the coordinate lies on. */
	public int getVertexIndex() {
		return vertexIndex;
	}

	/** The distance of the coordinate from the search point. */
	public double getDistance() {
		return distance;
	}
}
