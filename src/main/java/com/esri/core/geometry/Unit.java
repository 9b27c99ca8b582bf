/*
 * Abstract unit whose factor to a base unit turns every conversion into one multiply and one
 * divide; only units of the same UnitType can convert.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A unit of measure: linear (to metres) or angular (to radians).
 */
public abstract class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The kinds of unit. */
	public enum UnitType {
		Linear, Angular
	}

	private final int id;
	/** base units (metres or radians) per unit */
	final double factor;

	Unit(int id, double factor) {
		this.id = id;
		this.factor = factor;
	}

	public int getID() {
		return id;
	}

	public abstract UnitType getUnitType();

	/** Converts count values of src from one unit to the other into dst. */
	public static void convertUnits(double[] src, int count, Unit from, Unit to, double[] dst) {
		// count must not exceed either array's length, and dst may be the same array as src.
		for (int i = 0; i < count; i++)
			dst[i] = convertUnits(src[i], from, to);
	}

	public static double convertUnits(double value, Unit from, Unit to) {
		if (from.getUnitType() != to.getUnitType())
			throw new GeometryException("The units are not of the same unit type.");
		// Converts through the base unit: 2.5 kilometres to metres is 2.5 * 1000 / 1 = 2500.
		return value * from.factor / to.factor;
	}
}
