/*
 * Shared vertex storage for lines and polygons: one flat list of points plus, for each path, the
 * index where it begins, so a path runs up to the next path's start. The exporters and importers
 * read these lists directly.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * The base of Polyline and Polygon: vertices in paths (rings for a polygon).
 */
public abstract class MultiPath extends Geometry {
	private static final long serialVersionUID = 1L;

	/**
	 * A path's end is implicit, so the starts must stay ascending and within the point list.
	 */
	final ArrayList<Point> points = new ArrayList<Point>();
	/** the index of the first vertex of each path */
	final ArrayList<Integer> starts = new ArrayList<Integer>();

	/** Starts a new path at the point. */
	public void startPath(Point p) {
		startPath(p.getX(), p.getY());
	}

	public void startPath(double x, double y) {
		starts.add(points.size());
		points.add(new Point(x, y));
	}

	/** Adds a segment from the last vertex to the point. */
	public void lineTo(Point p) {
		lineTo(p.getX(), p.getY());
	}

	public void lineTo(double x, double y) {
		// Without an earlier startPath, the first lineTo opens path 0 at index 0.
		if (starts.isEmpty())
			starts.add(0);
		points.add(new Point(x, y));
	}

	/** Paths are stored open; a polygon's rings count as closed. */
	public void closeAllPaths() {
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		// Returns a copy, so changing it leaves the stored vertex unchanged.
		return (Point) points.get(index).copy();
	}

	public int getPathCount() {
		return starts.size();
	}

	public int getPathStart(int path) {
		return starts.get(path);
	}

	public int getPathEnd(int path) {
		// The end is exclusive: after startPath A, lineTo B, startPath C, starts is [0,2], so path
		// 0 covers indexes 0-1 and path 1 covers index 2.
		return path + 1 < starts.size() ? starts.get(path + 1) : points.size();
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// Reset first, so a geometry with no vertices yields an empty envelope.
		env.setEmpty();
		for (Point p : points)
			env.merge(p);
	}

	/** Copies the paths of this geometry into the other. */
	<T extends MultiPath> T copyTo(T other) {
		// Appends to other's lists, so other should be new; the starts stay valid because the
		// indexes are copied unchanged.
		for (Point p : points)
			other.points.add((Point) p.copy());
		other.starts.addAll(starts);
		return other;
	}
}
