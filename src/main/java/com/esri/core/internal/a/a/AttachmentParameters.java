/*
 * Holds what attachment requests need: the feature's object id, which the tasks put into the URL
 * path; a file with its MIME type; and the ids to delete, which are the only value that reaches
 * the query map.
 */
package com.esri.core.internal.a.a;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.ArrayUtil;

/**
 * The parameters of an attachment request: the feature, and the file to add or the ids of the
 * attachments to delete.
 */
public class AttachmentParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	int objectId;
	File file;
	/**
	 * Applies whenever no other type is set.
	 */
	String mimeType = "application/octet-stream";
	int[] attachmentIds;

	public AttachmentParameters() {
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setAttachmentIds(int[] attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	/**
	 * Only the attachment ids become a request parameter, joined with ","; with no ids set the map
	 * is empty. The object id, file and MIME type never appear in this map.
	 */
	@Override
	public Map<String, String> getParameters() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (attachmentIds != null)
			map.put("attachmentIds", ArrayUtil.join(attachmentIds, ","));
		return map;
	}

	@Override
	public boolean isSecure() {
		return true;
	}
}
