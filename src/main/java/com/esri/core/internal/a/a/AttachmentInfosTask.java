/*
 * Lists a feature's attachments. It builds the URL from the service URL and the parameters' object
 * id, sends only f=json and any token, and reads each entry of the answer's attachmentInfos array
 * into an AttachmentInfo.
 */
package com.esri.core.internal.a.a;

import org.codehaus.jackson.JsonNode;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

/**
 * Lists the attachments of a feature ({url}/{objectId}/attachments).
 */
public class AttachmentInfosTask extends ServiceTask<AttachmentInfo[]> {
	private static final long serialVersionUID = 1L;

	public AttachmentInfosTask(AttachmentParameters params, String url, UserCredentials credentials, TaskListener<AttachmentInfo[]> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public AttachmentInfo[] execute() throws Exception {
		// The object id goes into the path rather than the query, so the parameters must be an
		// AttachmentParameters. A missing attachmentInfos key yields a size-0 node and so an empty
		// array.
		JsonNode infos = JsonUtils.parseNode(JsonRequest.execute(serviceUrl + "/" + ((AttachmentParameters) parameters).objectId
				+ "/attachments", null, createSecurityHandler())).path("attachmentInfos");
		AttachmentInfo[] result = new AttachmentInfo[infos.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = AttachmentInfo.fromJson(infos.get(i));
		return result;
	}
}
