/*
 * Single-vertex geometry whose NaN defaults keep a no-argument Point empty until both x and y are
 * set; the setters change it in place.
 */
package com.esri.core.geometry;

/**
 * A location with x and y; empty while its coordinates are NaN.
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.Point;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// An empty point leaves the envelope empty; otherwise the envelope is the zero-size box at
		// the point.
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(x, y, x, y);
	}

	@Override
	public Geometry copy() {
		return new Point(x, y);
	}
}
