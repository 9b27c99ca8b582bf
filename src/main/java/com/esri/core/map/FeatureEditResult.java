/*
 * Reads the outcome of one edit from a JSON tree into an object that has only getters.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * The outcome of one edit: {"objectId", "globalId", "success"}.
 */
public class FeatureEditResult {
	private int objectId;
	private String globalId;
	private boolean success;

	/** Reads an edit result object. */
	public static FeatureEditResult fromJson(JsonNode node) {
		FeatureEditResult r = new FeatureEditResult();
		// An absent id gives -1, and an absent success field reads as false, so a malformed result
		// looks like a failed edit.
		r.objectId = JsonUtils.getInt(node, "objectId", -1);
		r.globalId = JsonUtils.getString(node, "globalId");
		r.success = node.path("success").asBoolean();
		return r;
	}

	public int getObjectId() {
		return objectId;
	}

	public String getGlobalId() {
		return globalId;
	}

	public boolean isSuccess() {
		return success;
	}
}
