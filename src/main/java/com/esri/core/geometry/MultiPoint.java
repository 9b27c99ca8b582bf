/*
 * List of points in which add stores a new Point built from the given coordinates, while getPoint
 * and copy hand out copies, so no stored point is ever shared with a caller.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * A set of points.
 */
public class MultiPoint extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point> points = new ArrayList<Point>();

	public void add(Point p) {
		add(p.getX(), p.getY());
	}

	public void add(double x, double y) {
		points.add(new Point(x, y));
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		return (Point) points.get(index).copy();
	}

	@Override
	public Type getType() {
		return Type.MultiPoint;
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// A set with no points leaves the envelope empty.
		env.setEmpty();
		for (Point p : points)
			env.merge(p);
	}

	@Override
	public Geometry copy() {
		MultiPoint m = new MultiPoint();
		for (Point p : points)
			m.add(p);
		return m;
	}
}
