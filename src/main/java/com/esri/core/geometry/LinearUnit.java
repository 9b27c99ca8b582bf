package com.esri.core.geometry;

/**
 * A unit of length, known by its well-known id.
 */
public class LinearUnit extends Unit {
	private static final long serialVersionUID = 1L;

	public static final int METER = 9001;
	public static final int FOOT = 9002;
	public static final int US_SURVEY_FOOT = 9003;
	public static final int NAUTICAL_MILE = 9030;
	public static final int KILOMETER = 9036;
	public static final int STATUTE_MILE = 9093;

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
		case FOOT:
			return 0.3048;
		case US_SURVEY_FOOT:
			return 1200.0 / 3937;
		case NAUTICAL_MILE:
			return 1852;
		case KILOMETER:
			return 1000;
		case STATUTE_MILE:
			return 1609.344;
		default:
			throw new IllegalArgumentException("Unknown linear unit " + wkid);
		}
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.Linear;
	}

	public double convertFromMeters(double metres) {
		return metres / factor;
	}
}
