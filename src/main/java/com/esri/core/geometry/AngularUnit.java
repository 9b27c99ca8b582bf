/*
 * Degree unit: DEGREE is the only id accepted, and its factor of pi/180 radians per degree feeds
 * Unit.convertUnits.
 */
package com.esri.core.geometry;

/**
 * A unit of angle: the unit of a geographic spatial reference.
 */
public class AngularUnit extends Unit {
	private static final long serialVersionUID = 1L;

	public static final int DEGREE = 9102;

	public AngularUnit(int wkid) {
		super(wkid, Math.PI / 180);
		if (wkid != DEGREE)
			throw new IllegalArgumentException("Unknown angular unit " + wkid);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.Angular;
	}
}
