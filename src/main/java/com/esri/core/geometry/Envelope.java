/*
 * Rectangle geometry stored as four doubles, with bounds set exactly as given. Min may exceed max
 * until normalize swaps them, and width, height and center are recomputed from the bounds on every
 * call.
 */
package com.esri.core.geometry;

/**
 * An axis-aligned rectangle; empty while its bounds are NaN.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/**
	 * Splits the size evenly around the center: center (10,10) with width 4 and height 2 gives
	 * (8,9)-(12,11).
	 */
	public Envelope(Point center, double width, double height) {
		setCoords(center.getX() - width / 2, center.getY() - height / 2,
				center.getX() + width / 2, center.getY() + height / 2);
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/**
	 * Package-private reset, used before bounds are accumulated with merge.
	 */
	void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	/**
	 * NaN when empty, and negative when the bounds are not normalized.
	 */
	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getLowerRight() {
		return new Point(xmax, ymin);
	}

	public Point getUpperLeft() {
		return new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	public Point getCenter() {
		return new Point((xmin + xmax) / 2, (ymin + ymax) / 2);
	}

	/** Swaps the bounds where min is greater than max. */
	public void normalize() {
		// For example, (5,0,1,2) becomes (1,0,5,2).
		if (xmin > xmax) {
			double t = xmin; xmin = xmax; xmax = t;
		}
		if (ymin > ymax) {
			double t = ymin; ymin = ymax; ymax = t;
		}
	}

	/** Whether this envelope and the other overlap; neither is changed. */
	public boolean intersect(Envelope other) {
		if (isEmpty() || other == null || other.isEmpty())
			return false;
		// Bounds are inclusive, so touching edges count: the x ranges [0,1] and [1,2] overlap.
		return xmin <= other.xmax && other.xmin <= xmax && ymin <= other.ymax && other.ymin <= ymax;
	}

	/** Grows this envelope to take in the point. */
	void merge(Point p) {
		if (p.isEmpty())
			return;
		// The first point gives a zero-size box at that point; later points only widen it.
		if (isEmpty())
			setCoords(p.getX(), p.getY(), p.getX(), p.getY());
		else
			setCoords(Math.min(xmin, p.getX()), Math.min(ymin, p.getY()),
					Math.max(xmax, p.getX()), Math.max(ymax, p.getY()));
	}

	@Override
	public Type getType() {
		return Type.Envelope;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setCoords(xmin, ymin, xmax, ymax);
	}

	@Override
	public Geometry copy() {
		return new Envelope(xmin, ymin, xmax, ymax);
	}
}
