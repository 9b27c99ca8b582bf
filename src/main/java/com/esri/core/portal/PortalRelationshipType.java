/*
 * Lists the relationship types between portal items; each label equals its constant's own name,
 * and toString returns it.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Defines the possible relationship types between portal items.
 * 
 */
public enum PortalRelationshipType {
	FeaturedItems2Item("FeaturedItems2Item"),
	WMA2Code("WMA2Code"),
	Map2Service("Map2Service"),
	Service2Data("Service2Data"),
	MobileApp2Code("MobileApp2Code"),
	Map2FeatureCollection("Map2FeatureCollection");

	String label;

	private PortalRelationshipType(String label) {
		this.label = label;
	}

	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Scans every constant for an exact, case-sensitive label match, returning null when the text,
	 * including null, matches none.
	 */
	private static PortalRelationshipType fromString(String text) {
		for (PortalRelationshipType s : EnumSet
				.allOf(PortalRelationshipType.class)) {
			if (s.toString().equals(text)) {
				return s;
			}
		}
		return null;
	}
}
