/*
 * Gives each relationship direction a lowercase label, which toString returns in place of the
 * constant name.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Defines the possible directions of a relationship.
 * 
 */
public enum PortalRelationshipDirection {
	FORWARD("forward"),
	REVERSE("reverse");

	String label;

	private PortalRelationshipDirection(String label) {
		this.label = label;
	}

	@Override
	public final String toString() {
		return label;
	}

	/**
	 * Compares labels case-sensitively, so "Forward" matches nothing; unmatched or null text
	 * yields null.
	 */
	private static PortalRelationshipDirection fromString(String text) {
		for (PortalRelationshipDirection s : EnumSet
				.allOf(PortalRelationshipDirection.class)) {
			if (s.toString().equals(text)) {
				return s;
			}
		}
		return null;
	}
}
