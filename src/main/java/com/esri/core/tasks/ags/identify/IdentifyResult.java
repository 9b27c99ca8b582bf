/*
 * Wraps the attribute map of one identified feature, storing and returning the same map reference
 * it was given.
 */
package com.esri.core.tasks.ags.identify;

import java.util.Map;

/**
 * One feature found by an identify: its attributes.
 */
public class IdentifyResult {
	private final Map<String, Object> attributes;

	IdentifyResult(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
