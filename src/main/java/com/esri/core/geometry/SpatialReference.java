/*
 * Immutable coordinate-system identity built through the two create methods, one taking an id and
 * one taking text; getUnit derives the coordinate unit from whichever of the two is set.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A coordinate system, known by its well-known id or by its well-known text. Two references are
 * equal when their ids (or, without ids, their texts) are.
 */
public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int wkid;
	private final String wkt;

	private SpatialReference(int wkid, String wkt) {
		this.wkid = wkid;
		this.wkt = wkt;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid, null);
	}

	public static SpatialReference create(String wkt) {
		return new SpatialReference(0, wkt);
	}

	/** The well-known id, 0 when known only by text. */
	public int getID() {
		return wkid;
	}

	/** The well-known text, null when known only by id. */
	public String getText() {
		return wkt;
	}

	/**
	 * The unit of the coordinates: degrees for a geographic reference, else the last UNIT of the
	 * text, else metres.
	 */
	public Unit getUnit() {
		// Ids in the three ranges give degrees and any other positive id gives metres; for
		// example, 4500 gives degrees and 3000 gives metres.
		if (wkid > 0)
			return (wkid >= 4000 && wkid < 5000) || (wkid >= 37000 && wkid < 38000)
					|| (wkid >= 104000 && wkid < 105000) ? new AngularUnit(AngularUnit.DEGREE)
					: new LinearUnit(LinearUnit.METER);
		if (wkt != null && wkt.trim().startsWith("GEOGCS"))
			return new AngularUnit(AngularUnit.DEGREE);
		int i = wkt == null ? -1 : wkt.lastIndexOf("UNIT[");
		if (i >= 0) {
			// Splits the text after the last UNIT[ at commas and closing brackets: UNIT["U",2.5]
			// gives the parts "U" and 2.5, which makes 2.5 metres per unit.
			String[] parts = wkt.substring(i + 5).split("[,\\]]");
			try {
				// A missing or non-numeric second part throws, and the catch leaves the result at
				// metres.
				return new LinearUnit(0, Double.parseDouble(parts[1].trim()));
			} catch (RuntimeException e) {
				// not a number: metres
			}
		}
		return new LinearUnit(LinearUnit.METER);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpatialReference))
			return false;
		SpatialReference sr = (SpatialReference) o;
		// Any positive id decides on its own, so an id reference never equals a text-only one.
		if (wkid > 0 || sr.wkid > 0)
			return wkid == sr.wkid;
		return wkt == null ? sr.wkt == null : wkt.equals(sr.wkt);
	}

	@Override
	public int hashCode() {
		// Matches equals: the id when there is one, otherwise the text's hash, or 0 when there is
		// no text.
		return wkid > 0 || wkt == null ? wkid : wkt.hashCode();
	}
}
