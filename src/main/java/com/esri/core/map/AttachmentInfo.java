/*
 * Reads an attachment's id, name and content type from a JSON tree into an object that has only
 * getters.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.util.JsonUtils;

/**
 * A file attached to a feature: {"id", "name", "contentType", "size"}.
 */
public class AttachmentInfo {
	private int id;
	private String name;
	private String contentType;

	/** Reads an attachment info object. */
	public static AttachmentInfo fromJson(JsonNode node) {
		AttachmentInfo a = new AttachmentInfo();
		// An absent or non-numeric id becomes -1, and absent names and content types stay null.
		a.id = JsonUtils.getInt(node, "id", -1);
		a.name = JsonUtils.getString(node, "name");
		a.contentType = JsonUtils.getString(node, "contentType");
		return a;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}
}
