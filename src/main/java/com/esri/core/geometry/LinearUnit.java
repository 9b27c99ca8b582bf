/*
 * Length unit whose factor is metres per unit, taken from the id for METER and KILOMETER or passed
 * in directly for a unit read from text.
 */
package com.esri.core.geometry;

/**
 * A unit of length, known by its well-known id.
 */
public class LinearUnit extends Unit {
	private static final long serialVersionUID = 1L;

	public static final int METER = 9001;
	public static final int KILOMETER = 9036;

	public LinearUnit(int wkid) {
		super(wkid, metres(wkid));
	}

	LinearUnit(int wkid, double metresPerUnit) {
		super(wkid, metresPerUnit);
	}

	private static double metres(int wkid) {
		switch (wkid) {
		case METER:
			return 1;
		case KILOMETER:
			return 1000;
		default:
			throw new IllegalArgumentException("Unknown linear unit " + wkid);
		}
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.Linear;
	}

	public double convertFromMeters(double metres) {
		// Divides by metres per unit: 1500 metres in kilometres is 1500 / 1000 = 1.5.
		return metres / factor;
	}
}
